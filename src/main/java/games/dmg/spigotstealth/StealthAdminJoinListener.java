/*
 * On each join, tells a joining holder of the admin permission how many players are concealed.
 * When the joiner is one of them, it also tells every other online holder. It runs at MONITOR
 * priority, after handlers at other priorities have handled the join.
 */
package games.dmg.spigotstealth;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Disclose the concealed population only to staff entitled to see it. */
public final class StealthAdminJoinListener implements Listener {
    private static final String PERMISSION = "spigotstealth.admin";
    private static final String HINT = " Use /stealthadmin list to see who.";

    private final StealthSessionService sessions;
    private final Supplier<? extends Collection<? extends Player>> onlinePlayers;

    public StealthAdminJoinListener(
            StealthSessionService sessions,
            Supplier<? extends Collection<? extends Player>> onlinePlayers) {
        this.sessions = Objects.requireNonNull(sessions, "sessions");
        this.onlinePlayers = Objects.requireNonNull(onlinePlayers, "onlinePlayers");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player joining = event.getPlayer();
        // Read once so that both messages report the same count.
        Set<UUID> concealed = sessions.concealedPlayerIds();
        int count = concealed.size();
        if (count == 0) {
            return;
        }
        // Example: a count of 1 gives "1 player is", and 3 gives "3 players are".
        String quantity = count + (count == 1 ? " player is" : " players are");

        if (joining.hasPermission(PERMISSION)) {
            joining.sendMessage(
                    "[Stealth] " + quantity + " invisible." + HINT);
        }
        if (!concealed.contains(joining.getUniqueId())) {
            return;
        }
        // Tell the other online administrators that a concealed player joined.
        String notice = "[Stealth] An invisible player joined. " + quantity + " now invisible." + HINT;
        for (Player observer : onlinePlayers.get()) {
            // The joiner is skipped because, if permitted, they already got the summary above.
            if (!observer.getUniqueId().equals(joining.getUniqueId())
                    && observer.hasPermission(PERMISSION)) {
                observer.sendMessage(notice);
            }
        }
    }
}
