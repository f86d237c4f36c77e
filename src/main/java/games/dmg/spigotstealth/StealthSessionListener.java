package games.dmg.spigotstealth;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Applies the prepared login state on join and records the next one on quit. */
public final class StealthSessionListener implements Listener {
    private final StealthSessionService sessions;
    private final IdentityPresentation identityPresentation;
    private final String concealedMessage;

    public StealthSessionListener(
            StealthSessionService sessions,
            IdentityPresentation identityPresentation,
            String concealedMessage) {
        this.sessions = Objects.requireNonNull(sessions, "sessions");
        this.identityPresentation = Objects.requireNonNull(identityPresentation, "identityPresentation");
        this.concealedMessage = Objects.requireNonNull(concealedMessage, "concealedMessage");
    }

    /** LOWEST, so the name is hidden before other handlers see it. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (sessions.login(player.getUniqueId(), player.getName()).concealed()) {
            identityPresentation.conceal(player);
            player.sendMessage(concealedMessage);
        } else {
            // Also clears a team left from an earlier run.
            identityPresentation.reveal(player);
        }
        // The newcomer's tab list leaves concealed players out.
        identityPresentation.refreshForObserver(player);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (sessions.isConcealed(player.getUniqueId())) {
            identityPresentation.reveal(player);
        }
        sessions.disconnect(player.getUniqueId());
    }
}
