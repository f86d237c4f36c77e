/*
 * Formats a millisecond count as hours:minutes:seconds for progress messages.
 */
package games.dmg.spigotstealth;

import java.util.Locale;

public final class StealthProgressFormatter {
    private StealthProgressFormatter() {
    }

    /** h:mm:ss, for example 3723000 gives "1:02:03". */
    public static String duration(long millis) {
        // Sub-second time is truncated, so 1999 gives 0:00:01. Hours are not wrapped, so 90000000
        // gives 25:00:00.
        long seconds = millis / 1000L;
        return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
    }
}
