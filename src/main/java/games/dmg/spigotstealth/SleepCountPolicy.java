/*
 * Whether concealed players count toward sleeping. The value is stored in lowercase and read back
 * case-insensitively, so "include" or "Include" give INCLUDE and a non-string gives EXCLUDE.
 */
package games.dmg.spigotstealth;

import java.util.Locale;

public enum SleepCountPolicy {
    INCLUDE,
    EXCLUDE;

    public static SleepCountPolicy fromPersisted(Object value) {
        if (value instanceof String text) {
            try {
                return SleepCountPolicy.valueOf(text.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // Unknown persisted values fall back to EXCLUDE.
            }
        }
        return EXCLUDE;
    }

    public String persistedValue() {
        return name().toLowerCase(Locale.ROOT);
    }
}
