/*
 * Pure counterpart of the ping edits: adjust drops concealed ids from a sample list, keeping their
 * order, and subtracts the concealed count from the online total, leaving the maximum unchanged.
 */
package games.dmg.spigotstealth;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class ServerListPingVisibility {
    private ServerListPingVisibility() {
    }

    public static Snapshot adjust(
            int playersOnline,
            int playersMaximum,
            List<UUID> samplePlayerIds,
            Set<UUID> concealedPlayerIds) {
        Objects.requireNonNull(samplePlayerIds, "samplePlayerIds");
        Objects.requireNonNull(concealedPlayerIds, "concealedPlayerIds");

        List<UUID> visibleSample = samplePlayerIds.stream()
                .filter(playerId -> !concealedPlayerIds.contains(playerId))
                .toList();
        return new Snapshot(
                visibleOnlineCount(playersOnline, concealedPlayerIds.size()),
                playersMaximum,
                visibleSample);
    }

    /**
     * Floors at zero: 5 online with 2 concealed gives 3, and 1 online with 2 concealed gives 0
     * rather than -1.
     */
    public static int visibleOnlineCount(int playersOnline, int concealedPlayers) {
        return Math.max(0, playersOnline - concealedPlayers);
    }

    public record Snapshot(int playersOnline, int playersMaximum, List<UUID> samplePlayerIds) {
        public Snapshot {
            // List.copyOf makes the snapshot unmodifiable and rejects null ids.
            samplePlayerIds = List.copyOf(samplePlayerIds);
        }
    }
}
