/*
 * Handles the stealth command for the player who runs it. It reads the saved snapshot once and
 * combines it with the tracking service's live figures into one status line. Console and other
 * non-player senders get a refusal instead. Tab completion always returns an empty list.
 */
package games.dmg.spigotstealth;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Shows players their own stealth progress. */
public final class StealthCommand implements CommandExecutor, TabCompleter {
    private final StealthStateManager stateManager;
    private final QualifyingInvisibilityService progression;
    private final StealthSettings settings;

    public StealthCommand(
            StealthStateManager stateManager,
            QualifyingInvisibilityService progression,
            StealthSettings settings) {
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.progression = Objects.requireNonNull(progression, "progression");
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    @Override
    public boolean onCommand(
            CommandSender sender, Command command, String label, String[] arguments) {
        // Returning true after the refusal keeps Bukkit from also printing the command's usage
        // text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players have stealth progress.");
            return true;
        }
        UUID playerId = player.getUniqueId();
        PlayerStealthState state = stateManager.snapshot().player(playerId);
        sender.sendMessage(
                "progress=" + StealthProgressFormatter.duration(progression.currentAccumulatedMillis(playerId))
                        + "/" + StealthProgressFormatter.duration(settings.unlockThreshold().toMillis())
                        + " unlocked=" + yesNo(state.unlocked())
                        + " prepared=" + yesNo(state.preparedLogin())
                        + " qualifying=" + yesNo(progression.isQualifying(playerId)));
        return true;
    }

    /** An empty list, so the server's default completion of online names does not show. */
    @Override
    public List<String> onTabComplete(
            CommandSender sender, Command command, String label, String[] arguments) {
        return List.of();
    }

    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }
}
