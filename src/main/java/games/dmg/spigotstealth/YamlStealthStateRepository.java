/*
 * Reads and writes PersistentStealthState as a YAML file through Bukkit's YamlConfiguration. The
 * root holds schema-version, sleep-count-policy and a players section keyed by UUID strings, each
 * entry with six known fields. Keys outside the known sets are kept as unknown fields on load and
 * written back on save, so extra keys survive a load and save. A player entry that fails
 * validation is dropped instead of failing the whole load, and save writes a temporary sibling
 * file before moving it over the real one.
 */
package games.dmg.spigotstealth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Stores stealth state in a YAML file using Bukkit's YamlConfiguration. */
public final class YamlStealthStateRepository implements StealthStateRepository {
    /**
     * schema-version is listed as known so it is never copied into the unknown fields; save always
     * writes it as 1.
     */
    private static final Set<String> ROOT_FIELDS =
        Set.of("schema-version", "sleep-count-policy", "players");
    private static final Set<String> PLAYER_FIELDS = Set.of(
        "last-known-name", "accumulated-millis", "unlocked", "prepared-login", "concealed",
        "qualifying-since");
    private final Path stateFile;

    public YamlStealthStateRepository(Path stateFile) {
        this.stateFile = stateFile;
    }

    @Override
    public PersistentStealthState load() throws IOException {
        if (!Files.exists(stateFile)) {
            // A missing file is not an error and yields an empty state.
            return new PersistentStealthState(Map.of(), Map.of());
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(stateFile, StandardCharsets.UTF_8));
        } catch (InvalidConfigurationException exception) {
            // A YAML syntax error fails the whole load, unlike a bad player entry, which is only
            // skipped.
            throw new IOException("Invalid stealth state YAML", exception);
        }
        Map<String, Object> unknownRoot = unknownValues(yaml, ROOT_FIELDS);
        Map<UUID, PlayerStealthState> players = new LinkedHashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("players");
        if (section != null) {
            // getKeys(false) lists only the direct children, that is, one key per player.
            for (String key : section.getKeys(false)) {
                try {
                    UUID playerId = UUID.fromString(key);
                    ConfigurationSection playerSection = section.getConfigurationSection(key);
                    // A UUID key whose value is not a section is skipped without an error.
                    if (playerSection != null) {
                        // parsePlayer and UUID.fromString both signal bad data with
                        // IllegalArgumentException, which the catch below turns into dropping just
                        // this entry.
                        players.put(playerId, parsePlayer(playerId, playerSection));
                    }
                } catch (IllegalArgumentException ignored) {
                    // Entries with an invalid UUID key or invalid fields are skipped.
                }
            }
        }
        return new PersistentStealthState(
            players, SleepCountPolicy.fromPersisted(yaml.get("sleep-count-policy")),
            unknownRoot);
    }

    @Override
    public void save(PersistentStealthState state) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        // Unknown root keys are set first, so the known keys written after them win on any
        // collision.
        state.unknownFields().forEach(yaml::set);
        yaml.set("schema-version", 1);
        yaml.set("sleep-count-policy", state.sleepCountPolicy().persistedValue());
        for (PlayerStealthState player : state.players().values()) {
            String base = "players." + player.playerId() + ".";
            // Unknown player keys go first for the same reason: the six known fields written next
            // take precedence.
            player.unknownFields().forEach((key, value) -> yaml.set(base + key, value));
            yaml.set(base + "last-known-name", player.lastKnownName());
            yaml.set(base + "accumulated-millis", player.accumulatedMillis());
            yaml.set(base + "unlocked", player.unlocked());
            yaml.set(base + "prepared-login", player.preparedLogin());
            yaml.set(base + "concealed", player.concealed());
            // Setting null removes the key in Bukkit's configuration, and on load getString then
            // returns null, so a missing qualifying-since reads back as null.
            yaml.set(base + "qualifying-since",
                player.qualifyingSince() == null ? null : player.qualifyingSince().toString());
        }
        // toAbsolutePath gives a bare file name such as state.yml a parent directory to create.
        Path parent = stateFile.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // The temporary file sits in the same directory, for example state.yml.tmp, so the move
        // stays on one file system and can be atomic.
        Path temporary = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");
        Files.writeString(temporary, yaml.saveToString(), StandardCharsets.UTF_8);
        try {
            Files.move(temporary, stateFile, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            // If the file system cannot move atomically, a plain replacing move is used instead.
            Files.move(temporary, stateFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static PlayerStealthState parsePlayer(UUID playerId, ConfigurationSection section) {
        // Each required field throws IllegalArgumentException when it is missing or of the wrong
        // type, which drops the entry in load; last-known-name may be null.
        long accumulated = requireNonNegativeLong(section, "accumulated-millis");
        boolean unlocked = requireBoolean(section, "unlocked");
        boolean prepared = requireBoolean(section, "prepared-login");
        boolean concealed = requireBoolean(section, "concealed");
        String instantValue = section.getString("qualifying-since");
        Instant qualifyingSince = instantValue == null ? null : parseInstant(instantValue);
        return new PlayerStealthState(
            playerId, section.getString("last-known-name"), accumulated, unlocked, prepared,
            concealed, qualifyingSince, unknownValues(section, PLAYER_FIELDS));
    }

    private static long requireNonNegativeLong(ConfigurationSection section, String key) {
        Object value = section.get(key);
        // Any Number passes, so an Integer or a Long from YAML works; -5 or the string "12" is
        // rejected, and 1.5 is accepted and truncated to 1 by longValue.
        if (value instanceof Number number && number.longValue() >= 0L) {
            return number.longValue();
        }
        throw new IllegalArgumentException("Invalid " + key);
    }

    private static boolean requireBoolean(ConfigurationSection section, String key) {
        Object value = section.get(key);
        // Only a real YAML boolean passes; the string "true" is rejected.
        if (value instanceof Boolean booleanValue) {
            return booleanValue;
        }
        throw new IllegalArgumentException("Invalid " + key);
    }

    private static Instant parseInstant(String value) {
        try {
            // The value must be in the ISO instant form that Instant.toString writes in save.
            return Instant.parse(value);
        } catch (DateTimeParseException exception) {
            // The exception is rewrapped as IllegalArgumentException so that load's catch skips
            // this entry instead of failing.
            throw new IllegalArgumentException("Invalid RFC 3339 timestamp", exception);
        }
    }

    private static Map<String, Object> unknownValues(
        ConfigurationSection section, Set<String> knownFields) {
        Map<String, Object> unknown = new LinkedHashMap<>();
        // getValues(false) returns only top-level keys, so a nested unknown value is kept whole
        // under its top key.
        section.getValues(false).forEach((key, value) -> {
            if (!knownFields.contains(key)) {
                unknown.put(key, value);
            }
        });
        return unknown;
    }
}
