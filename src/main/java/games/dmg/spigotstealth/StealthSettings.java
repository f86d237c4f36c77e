package games.dmg.spigotstealth;

import java.time.Duration;
import java.util.Map;

/** Settings read from config.yml. */
public record StealthSettings(Duration unlockThreshold, String unlockedMessage, String concealedMessage) {
    /**
     * Takes dotted keys, as getValues(true) gives them. A missing or wrongly typed value throws
     * IllegalArgumentException naming the key.
     */
    public static StealthSettings from(Map<String, Object> values) {
        Object seconds = values.get("unlock.threshold-seconds");
        if (!(seconds instanceof Integer || seconds instanceof Long) || ((Number) seconds).longValue() <= 0L) {
            throw new IllegalArgumentException("unlock.threshold-seconds must be a positive whole number");
        }
        return new StealthSettings(
                Duration.ofSeconds(((Number) seconds).longValue()),
                text(values, "messages.unlocked"),
                text(values, "messages.concealed"));
    }

    private static String text(Map<String, Object> values, String key) {
        if (values.get(key) instanceof String text) {
            return text;
        }
        throw new IllegalArgumentException(key + " must be text");
    }
}
