/*
 * Tests YamlStealthStateRepository against state files written by hand in a temporary folder. A
 * load, save and load cycle must keep unknown keys, both at the top level and inside a player
 * entry, along with the qualifying-since instant. A player entry with any invalid field is skipped
 * when loading. YAML that cannot be parsed makes load throw IOException.
 */
package games.dmg.spigotstealth;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class YamlStealthStateRepositoryTest {
    @TempDir
    Path folder;

    @Test
    void roundTripKeepsNestedUnknownKeysAndQualifyingSince() throws IOException {
        Path file = folder.resolve("state.yml");
        // future is an unknown top-level section, and badges is an unknown nested section inside
        // the player entry.
        Files.writeString(file, "future:\n  nested: 1\nplayers:\n  " + UUID.randomUUID() + ":\n"
                + "    accumulated-millis: 5\n    unlocked: true\n    prepared-login: false\n    concealed: false\n"
                + "    qualifying-since: '2026-01-02T03:04:05Z'\n    badges:\n      gold: 2\n");
        YamlStealthStateRepository repository = new YamlStealthStateRepository(file);
        // The state is saved and then loaded again, so the assertions check what survived the
        // round trip.
        repository.save(repository.load());
        PersistentStealthState state = repository.load();

        PlayerStealthState player = state.players().values().iterator().next();
        assertEquals(Instant.parse("2026-01-02T03:04:05Z"), player.qualifyingSince());
        // Unknown sections come back as configuration sections, so they are turned into maps
        // before comparing them as strings.
        assertEquals("{gold=2}", String.valueOf(toMap(player.unknownFields().get("badges"))));
        assertEquals("{nested=1}", String.valueOf(toMap(state.unknownFields().get("future"))));
    }

    @Test
    void entriesWithABadFieldAreSkippedAndBadYamlFails() throws IOException {
        Path file = folder.resolve("state.yml");
        String good = "    accumulated-millis: 5\n    unlocked: true\n    prepared-login: false\n    concealed: false\n";
        // There are five entries: one valid, one with unlocked given as a string, one with
        // negative millis, one with an unparsable date, and one that is a number instead of a
        // section. Only the first is kept.
        Files.writeString(file, "players:\n"
                + "  " + UUID.randomUUID() + ":\n" + good
                + "  " + UUID.randomUUID() + ":\n" + good.replace("unlocked: true", "unlocked: 'yes'")
                + "  " + UUID.randomUUID() + ":\n" + good.replace("5", "-5")
                + "  " + UUID.randomUUID() + ":\n" + good + "    qualifying-since: yesterday\n"
                + "  " + UUID.randomUUID() + ": 3\n");
        assertEquals(1, new YamlStealthStateRepository(file).load().players().size());

        Files.writeString(file, "players: [unclosed\n");
        assertThrows(IOException.class, () -> new YamlStealthStateRepository(file).load());
    }

    private static Object toMap(Object section) {
        // getValues(false) returns only the section's direct keys, not deeper paths.
        return ((org.bukkit.configuration.ConfigurationSection) section).getValues(false);
    }
}
