package games.dmg.spigotstealth;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static games.dmg.spigotstealth.StandInRun.assertPrinted;
import static games.dmg.spigotstealth.StandInRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rules of the resolver, the settings, the admin command and the masking listener. */
class RulesTest {
    @Test
    void resolverFindsByIdOrExactNameAndReportsAmbiguity() {
        UUID upper = UUID.randomUUID();
        UUID lower = UUID.randomUUID();
        UUID sam = UUID.randomUUID();
        // Alex and alex differ only in case, so a lookup that ignores case matches both of them.
        PersistentStealthState state = new PersistentStealthState(Map.of(
                upper, PlayerStealthState.empty(upper).withLastKnownName("Alex"),
                lower, PlayerStealthState.empty(lower).withLastKnownName("alex"),
                sam, PlayerStealthState.empty(sam).withLastKnownName("Sam")), Map.of());
        // The state supplier always returns this fixed state, and the second source supplies an
        // empty list.
        KnownPlayerResolver resolver = new KnownPlayerResolver(() -> state, List::of);

        // A UUID lookup returns the stored last known name, with null as the third component.
        assertEquals(new KnownPlayerResolver.KnownPlayer(upper, "Alex", null), resolver.resolve(upper.toString()).player());
        UUID unknownId = UUID.randomUUID();
        // A UUID with no stored entry still resolves, with a null name.
        assertNull(resolver.resolve(unknownId.toString()).player().name());
        // SAM matches the stored Sam because name matching ignores case.
        assertEquals(sam, resolver.resolve("SAM").player().playerId());
        assertEquals(KnownPlayerResolver.Status.AMBIGUOUS, resolver.resolve("ALEX").status());
        // Sa is a prefix, not an exact name, so nothing is found.
        assertEquals(KnownPlayerResolver.Status.NOT_FOUND, resolver.resolve("Sa").status());
        // Completion goes by prefix and ignores case; the two Alex entries do not start with s.
        assertEquals(List.of("Sam"), resolver.completeNames("s"));
    }

    @Test
    void settingsRejectMissingOrInvalidValues() {
        Map<String, Object> valid = Map.of(
                "unlock.threshold-seconds", 60, "messages.unlocked", "u", "messages.concealed", "c");
        assertEquals(Duration.ofMinutes(1), StealthSettings.from(valid).unlockThreshold());
        // Zero, a negative number, a fraction and a numeric string are each rejected, and the
        // error message must name the key.
        for (Object bad : new Object[] {0, -1, 1.5, "60"}) {
            Map<String, Object> values = new HashMap<>(valid);
            values.put("unlock.threshold-seconds", bad);
            assertTrue(assertThrows(IllegalArgumentException.class, () -> StealthSettings.from(values))
                    .getMessage().contains("unlock.threshold-seconds"));
        }
        Map<String, Object> missing = new HashMap<>(valid);
        // A missing message key is rejected as well, and the error names that key.
        missing.remove("messages.concealed");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> StealthSettings.from(missing))
                .getMessage().contains("messages.concealed"));
    }

    @Test
    void adminCommandRefusesAndExplainsBadInput(@TempDir Path folder) throws Exception {
        String usage = "[console] Usage: /stealthadmin <status <player|uuid>|grant <player|uuid>|reset <player|uuid>"
                + " confirm|list [unlocked]|sleepcount <status|include|exclude>>";
        List<String> printed = run(folder, "join bob", "cmd bob stealthadmin list", "cmd console stealthadmin",
                "cmd console stealthadmin sleepcount maybe", "cmd console stealthadmin frob bob",
                "cmd console stealthadmin status nobody");
        assertPrinted(printed, "[bob] You do not have permission to administer Spigot Stealth.",
                "[console] Unknown player. Use an exact known name or UUID.");
        // The usage line is printed three times: for the bare command, for the unknown sleepcount
        // option and for the unknown frob subcommand.
        assertEquals(3, printed.stream().filter(usage::equals).count(), printed::toString);
    }

    @Test
    void maskingKeepsAnUnsupportedPacketAndWarnsOnce() {
        List<String> warnings = new CopyOnWriteArrayList<>();
        ProtocolLibIdentityMaskingListener listener =
                new ProtocolLibIdentityMaskingListener(null, () -> Set.of("alice"), warnings::add);
        // The packet holds only an int, not the fields the listener would rewrite.
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.TAB_COMPLETE, 7);
        PacketEvent event = new PacketEvent(packet, null);
        listener.onPacketSending(event);
        // The same event is sent twice to show that the warning is not repeated.
        listener.onPacketSending(event);

        // The packet is left as it was, as the same instance.
        assertSame(packet, event.getPacket());
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).contains("TAB_COMPLETE"), warnings::toString);
    }
}
