/*
 * Notifies a player by UUID with a fixed message: accept hands a task to the mainThread consumer,
 * and that task looks the player up through the players function and sends the message only when a
 * player is returned, so nothing is sent if the lookup gives null.
 */
package games.dmg.spigotstealth;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.entity.Player;

/** Tells a player, when online, that stealth is unlocked. */
public final class BukkitUnlockNotifier implements Consumer<UUID> {
    private final Function<UUID, ? extends Player> players;
    private final Consumer<Runnable> mainThread;
    private final String message;

    public BukkitUnlockNotifier(
            Function<UUID, ? extends Player> players, Consumer<Runnable> mainThread, String message) {
        this.players = Objects.requireNonNull(players, "players");
        this.mainThread = Objects.requireNonNull(mainThread, "mainThread");
        this.message = Objects.requireNonNull(message, "message");
    }

    @Override
    public void accept(UUID playerId) {
        // The lookup happens inside the queued task rather than before it, so the null check
        // reflects the moment the task runs.
        mainThread.accept(() -> {
            Player player = players.apply(playerId);
            if (player != null) {
                player.sendMessage(message);
            }
        });
    }
}
