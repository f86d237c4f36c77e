/*
 * Integration tests, each driving one plug-in feature end to end. run takes the test's folder and
 * a script of console commands such as join, quit, effect, wait, cmd, tab, tablist, who, ping and
 * stop. Tests then assert on the printed lines and on the config.yml and state.yml left in the
 * folder. JUnit gives each test its own temporary folder. A second run on the same folder reads
 * what the first one saved, which is how restarts are exercised. Helpers such as alicePrepared,
 * player and write seed the files beforehand.
 */
package games.dmg.spigotstealth;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static games.dmg.spigotstealth.StandInRun.alicePrepared;
import static games.dmg.spigotstealth.StandInRun.assertPrinted;
import static games.dmg.spigotstealth.StandInRun.id;
import static games.dmg.spigotstealth.StandInRun.player;
import static games.dmg.spigotstealth.StandInRun.read;
import static games.dmg.spigotstealth.StandInRun.run;
import static games.dmg.spigotstealth.StandInRun.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job of the plug-in, run in the stand-in server through its console lines. */
class JobsTest {
    /**
     * These texts match the plug-in's default messages. Tests that write no config.yml, such as
     * grantUnlocksOnce and the concealed-join checks, expect them unchanged.
     */
    private static final String UNLOCKED = "Stealth unlocked: leave while invisible and you join concealed next time.";
    private static final String CONCEALED = "You joined concealed: other players see you as Anonymous.";

    @TempDir
    Path folder;

    @Test
    void enableWritesConfigAndStopRevealsAndSaves() throws Exception {
        // After 1.2 s invisible, stop must leave the saved state with concealed false, nonzero
        // accumulated progress and no qualifyingSince. This shows that shutdown reveals the player
        // and ends tracking in the saved file.
        alicePrepared(folder);
        List<String> printed = run(folder, "join alice", "effect alice invisibility on", "wait 1.2", "stop");
        assertPrinted(printed, "[INFO] [SpigotStealth] Spigot Stealth enabled", "[alice] " + CONCEALED);
        assertTrue(Files.exists(StandInRun.pluginFile(folder, "config.yml")));
        String state = read(folder, "state.yml");
        assertTrue(state.contains("concealed: false"), state);
        assertFalse(state.contains("accumulated-millis: 0") || state.contains("qualifying-since"), state);

        // A non-numeric threshold fails StealthSettings.from with the key named. The command must
        // then give no answer, shown by the absence of any progress line.
        write(folder, "config.yml", "unlock:\n  threshold-seconds: soon\nmessages:\n  unlocked: a\n  concealed: b\n");
        printed = run(folder, "join alice", "cmd alice stealth");
        assertPrinted(printed, "[SEVERE] [SpigotStealth] Invalid Spigot Stealth configuration: "
                + "unlock.threshold-seconds must be a positive whole number");
        assertFalse(printed.toString().contains("progress="), printed::toString);
    }

    @Test
    void invisibilityUnlocksOnceAndProgressSurvivesRestart() throws Exception {
        // A 1 s threshold with 2.5 s of invisibility crosses the limit well before the effect
        // ends. The single-message check holds because advance sets unlockedNow only while the
        // stored unlocked flag is still false.
        write(folder, "config.yml", "unlock:\n  threshold-seconds: 1\nmessages:\n  unlocked: '" + UNLOCKED
                + "'\n  concealed: x\n");
        List<String> printed = run(folder, "join alice", "effect alice invisibility on", "wait 2.5",
                "effect alice invisibility off", "wait 0.2");
        assertEquals(1, printed.stream().filter(("[alice] " + UNLOCKED)::equals).count(), printed::toString);
        assertTrue(read(folder, "state.yml").contains("unlocked: true"));

        printed = run(folder, "join alice", "cmd alice stealth");
        // After the restart, the saved progress of at least 2 s shows as 0:00:02 or more against
        // the 0:00:01 threshold. qualifying=no because turning the effect off stopped tracking and
        // the player is not invisible on rejoin.
        assertTrue(printed.stream().anyMatch(line -> line.matches(
                "\\[alice] progress=0:00:0[2-9]/0:00:01 unlocked=yes prepared=no qualifying=no")), printed::toString);
    }

    @Test
    void stealthShowsOwnProgressAndRefusesConsole() throws Exception {
        // With the default config, the threshold shows as 1:00:00. The console gets the refusal,
        // and tab completion prints an empty list.
        List<String> printed = run(folder, "join alice", "cmd alice stealth", "cmd console stealth", "tab alice stealth");
        assertPrinted(printed, "[alice] progress=0:00:00/1:00:00 unlocked=no prepared=no qualifying=no",
                "[console] Only players have stealth progress.", "[alice] tab: ");
    }

    @Test
    void unlockedPlayerWhoLeftInvisibleJoinsConcealed() throws Exception {
        write(folder, "state.yml", "players:\n" + player("alice", 0, true, false) + player("bob", 0, true, false));
        List<String> printed = run(folder, "join alice", "join bob", "effect alice invisibility on",
                "quit alice", "quit bob", "join bob", "join alice", "who alice", "who bob", "tablist bob",
                "join carol", "tablist carol", "tablist alice");
        assertPrinted(printed, "[alice] " + CONCEALED,
                "who alice: display=§kAnonymous§r team=[prefix=§k suffix=§r options={NAME_TAG_VISIBILITY=ALWAYS}]"
                        + " sleeping-ignored=true",
                "who bob: display=bob team=[none] sleeping-ignored=false",
                "tablist bob: bob", "tablist carol: bob, carol", "tablist alice: bob, alice, carol");
        assertFalse(printed.contains("[bob] " + CONCEALED));
    }

    @Test
    void concealedNamesAreMaskedInChatAnnouncementsAndSuggestions() throws Exception {
        alicePrepared(folder);
        List<String> printed = run(folder, "op bob", "join bob", "join alice", "chat alice hi", "say alice hello",
                "chat bob yo", "tab bob stealthadmin grant ");
        String anonymous = "{\"text\":\"Anonymous\",\"obfuscated\":true,\"hoverEvent\":null,\"clickEvent\":null,"
                + "\"insertion\":\"\"}";
        assertPrinted(printed, "[bob] <" + anonymous + "> hi",
                "[bob] {\"translate\":\"chat.type.announcement\",\"with\":[" + anonymous + ",{\"text\":\"hello\"}]}",
                "[bob] <{\"text\":\"bob\"}> yo", "[bob] tab: bob");
    }

    @Test
    void serverListLeavesConcealedPlayersOut() throws Exception {
        alicePrepared(folder);
        // The server-list ping counts and samples only the visible player, so online is 1.
        assertPrinted(run(folder, "join alice", "join bob", "ping"), "online=1 max=20 sample=[bob]");
    }

    @Test
    void staffAreToldAboutInvisiblePlayers() throws Exception {
        alicePrepared(folder);
        // An operator who is online when a concealed player joins gets the join notice. After
        // rejoining, the same operator gets the count-only notice instead.
        List<String> printed = run(folder, "op sam", "join sam", "join alice", "quit sam", "join sam");
        assertPrinted(printed,
                "[sam] [Stealth] An invisible player joined. 1 player is now invisible. Use /stealthadmin list to see who.",
                "[sam] [Stealth] 1 player is invisible. Use /stealthadmin list to see who.");
    }

    @Test
    void statusShowsAKnownPlayerByNameOrId() throws Exception {
        // The seeded 5000 ms shows as 0:00:05. The name lookup ignores case, so ALICE and the UUID
        // reach the same player, and the flag line must therefore appear twice.
        write(folder, "state.yml", "players:\n" + player("alice", 5_000, true, false));
        List<String> printed = run(folder, "cmd console stealthadmin status ALICE",
                "cmd console stealthadmin status " + id("alice"));
        String flags = "[console] progress=0:00:05/1:00:00 unlocked=yes prepared=no concealed=no qualifying=no";
        assertEquals(2, printed.stream().filter(flags::equals).count(), printed::toString);
        assertPrinted(printed, "[console] Stealth status for alice (" + id("alice") + "):");
    }

    @Test
    void grantUnlocksOnce() throws Exception {
        // The second grant must be refused. The waits give the saved unlock, and the notice sent
        // after it, time to arrive before the next command.
        List<String> printed = run(folder, "join alice", "cmd console stealthadmin grant alice", "wait 0.2",
                "cmd console stealthadmin grant alice", "wait 0.2");
        assertPrinted(printed, "[console] Stealth unlock granted to alice.", "[alice] " + UNLOCKED,
                "[console] alice already has the stealth unlock.");
        assertTrue(read(folder, "state.yml").contains("unlocked: true"));
    }

    @Test
    void resetAsksForConfirmThenClearsAndReveals() throws Exception {
        // reset without confirm only asks for confirmation. Once confirmed, alice reappears in
        // bob's tab list, shows her plain name, and has her saved progress and unlock zeroed.
        write(folder, "state.yml", "players:\n" + player("alice", 5_000, true, true));
        List<String> printed = run(folder, "join bob", "join alice", "cmd console stealthadmin reset alice",
                "cmd console stealthadmin reset alice confirm", "wait 0.2", "tablist bob", "who alice");
        assertPrinted(printed, "[console] Confirm the complete reset with /stealthadmin reset alice confirm",
                "[console] Stealth reset complete for alice.", "tablist bob: bob, alice",
                "who alice: display=alice team=[none] sleeping-ignored=false");
        assertTrue(read(folder, "state.yml").contains("accumulated-millis: 0\n    unlocked: false"));
    }

    @Test
    void listShowsConcealedAndUnlockedNames() throws Exception {
        // list with no argument shows only concealed players who are online. list unlocked reads
        // saved state, so it also names dave, who never joins.
        write(folder, "state.yml", "players:\n" + player("alice", 0, true, true) + player("dave", 0, true, false));
        assertPrinted(run(folder, "join alice", "join bob", "cmd console stealthadmin list",
                        "cmd console stealthadmin list unlocked"),
                "[console] Currently concealed: alice", "[console] Stealth unlocked: alice, dave");
    }

    @Test
    void sleepCountPolicyIsShownChangedAndApplied() throws Exception {
        alicePrepared(folder);
        // By default, concealed players are excluded from sleep counts. include switches the
        // policy, saves it as sleep-count-policy, and clears sleeping-ignored on alice right away.
        // The who output is read from the second-to-last printed line.
        List<String> printed = run(folder, "join alice", "cmd console stealthadmin sleepcount status",
                "cmd console stealthadmin sleepcount include", "wait 0.2", "who alice");
        assertPrinted(printed, "[console] Concealed players are excluded from sleep-percentage calculations.",
                "[console] Concealed players are now included in sleep-percentage calculations.");
        assertTrue(printed.get(printed.size() - 2).endsWith("sleeping-ignored=false"), printed::toString);
        assertTrue(read(folder, "state.yml").contains("sleep-count-policy: include"));
    }

    @Test
    void adminTabCompletionOffersOperationsNamesAndSubWords() throws Exception {
        // The expected completions are: subcommands starting with s; names after status; unlocked
        // after list; status, include and exclude after sleepcount; and confirm after reset's
        // name. The non-operator bob gets nothing.
        List<String> printed = run(folder, "op sam", "join sam", "join bob", "tab sam stealthadmin s",
                "tab sam stealthadmin status b", "tab sam stealthadmin list ", "tab sam stealthadmin sleepcount ",
                "tab sam stealthadmin reset bob c", "tab bob stealthadmin ");
        assertPrinted(printed, "[sam] tab: status, sleepcount", "[sam] tab: bob", "[sam] tab: unlocked",
                "[sam] tab: status, include, exclude", "[sam] tab: confirm", "[bob] tab: ");
    }

    @Test
    void stateFileKeepsUnknownKeysAndSkipsBadEntries() throws Exception {
        // An unknown root key and an unknown player key (nickname) must survive a rewrite. A
        // player entry whose key is not a UUID is dropped, and afterwards it does not count as
        // unlocked.
        write(folder, "state.yml", "custom-root: kept\nplayers:\n  not-a-uuid:\n    unlocked: true\n"
                + player("alice", 0, true, false) + "    nickname: shadow\n");
        run(folder, "join alice", "stop");
        String state = read(folder, "state.yml");
        assertTrue(state.contains("custom-root: kept") && state.contains("nickname: shadow"), state);
        assertFalse(state.contains("not-a-uuid"), state);
        assertPrinted(run(folder, "cmd console stealthadmin list unlocked"), "[console] Stealth unlocked: alice");
    }
}
