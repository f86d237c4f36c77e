/*
 * Removes concealed players from the player list in Bukkit's server list ping event and leaves the
 * online count untouched.
 */
package games.dmg.spigotstealth;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;

public final class ServerListPingListener implements Listener {
    private final Supplier<Set<UUID>> concealedPlayerIds;

    public ServerListPingListener(Supplier<Set<UUID>> concealedPlayerIds) {
        this.concealedPlayerIds = Objects.requireNonNull(concealedPlayerIds, "concealedPlayerIds");
    }

    /**
     * HIGHEST priority runs after handlers at lower priorities, so players they leave in the list
     * are still filtered.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerListPing(ServerListPingEvent event) {
        Set<UUID> concealed = concealedPlayerIds.get();
        // Removal goes through the event's own iterator, which is how the event lets listeners
        // hide players from the response.
        Iterator<Player> sample = event.iterator();
        while (sample.hasNext()) {
            if (concealed.contains(sample.next().getUniqueId())) {
                sample.remove();
            }
        }
    }
}
