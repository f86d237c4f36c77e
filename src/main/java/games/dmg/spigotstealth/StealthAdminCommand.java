/*
 * Handles /stealthadmin for senders with the admin permission. Tab completion suggests operations,
 * player names and fixed keywords that match what has been typed. Execution dispatches list and
 * sleepcount on the first argument, then requires a resolved player for status, grant and reset.
 * Grant, reset and sleepcount changes are saved asynchronously, and their callbacks go through
 * mainThread before replying and writing an audit line. A save failure only tells the sender to
 * check the server log and writes no audit line. Status replies at once from the current state.
 */
package games.dmg.spigotstealth;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** Persistent administrative controls for stealth progress and complete resets. */
public final class StealthAdminCommand implements CommandExecutor, TabCompleter {
    private static final String PERMISSION = "spigotstealth.admin";
    /**
     * The order of this list is the order in which completions are offered.
     */
    private static final List<String> OPERATIONS =
            List.of("status", "grant", "reset", "list", "sleepcount");

    private final StealthAdministrationService administration;
    private final KnownPlayerResolver resolver;
    private final Consumer<Runnable> mainThread;
    private final Consumer<String> auditLog;
    private final Duration unlockThreshold;

    public StealthAdminCommand(
            StealthAdministrationService administration,
            KnownPlayerResolver resolver,
            Consumer<Runnable> mainThread,
            Consumer<String> auditLog,
            Duration unlockThreshold) {
        this.administration = Objects.requireNonNull(administration, "administration");
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.mainThread = Objects.requireNonNull(mainThread, "mainThread");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
        this.unlockThreshold = Objects.requireNonNull(unlockThreshold, "unlockThreshold");
    }

    @Override
    public List<String> onTabComplete(
            CommandSender sender, Command command, String label, String[] arguments) {
        // Senders without permission get no suggestions, so the operation names are not revealed
        // to them.
        if (!sender.hasPermission(PERMISSION)) {
            return List.of();
        }
        if (arguments.length == 1) {
            return matching(OPERATIONS, arguments[0]);
        }

        // Lowercased so that, for example, "GRANT" completes the same way as "grant".
        String operation = arguments[0].toLowerCase(Locale.ROOT);
        if (arguments.length == 2) {
            if (List.of("status", "grant", "reset").contains(operation)) {
                return resolver.completeNames(arguments[1]);
            }
            if ("list".equals(operation)) {
                return matching(List.of("unlocked"), arguments[1]);
            }
            if ("sleepcount".equals(operation)) {
                return matching(List.of("status", "include", "exclude"), arguments[1]);
            }
        }
        // Only reset takes a third argument, the literal confirm.
        if (arguments.length == 3 && "reset".equals(operation)) {
            return matching(List.of("confirm"), arguments[2]);
        }
        return List.of();
    }

    /**
     * Only the typed prefix is lowercased, and each list passed here is already lowercase.
     * Example: "Gr" becomes "gr" and matches only "grant".
     */
    private static List<String> matching(List<String> candidates, String prefix) {
        String normalized = prefix.toLowerCase(Locale.ROOT);
        return candidates.stream().filter(candidate -> candidate.startsWith(normalized)).toList();
    }

    @Override
    public boolean onCommand(
            CommandSender sender, Command command, String label, String[] arguments) {
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage("You do not have permission to administer Spigot Stealth.");
            return true;
        }
        // list and sleepcount are handled before the two-argument check below, because a bare list
        // with one argument is valid.
        if (arguments.length > 0 && "sleepcount".equalsIgnoreCase(arguments[0])) {
            return sleepCount(sender, label, arguments);
        }
        if (arguments.length > 0 && "list".equalsIgnoreCase(arguments[0])) {
            if (arguments.length == 1) {
                List<String> names = administration.concealedOnlineNames();
                sender.sendMessage(names.isEmpty()
                        ? "No players are currently concealed."
                        : "Currently concealed: " + String.join(", ", names));
                return true;
            }
            if (arguments.length == 2 && "unlocked".equalsIgnoreCase(arguments[1])) {
                List<String> names = administration.unlockedPlayerNames();
                sender.sendMessage(names.isEmpty()
                        ? "No players have unlocked stealth."
                        : "Stealth unlocked: " + String.join(", ", names));
                return true;
            }
            sendUsage(sender, label);
            return true;
        }
        // Every remaining operation needs a player argument, so fewer than two arguments can only
        // get the usage text.
        if (arguments.length < 2) {
            sendUsage(sender, label);
            return true;
        }

        String operation = arguments[0].toLowerCase(Locale.ROOT);
        // The player is resolved before the operation is checked, so an unknown operation paired
        // with an unknown player reports the player error, not the usage text.
        KnownPlayerResolver.Resolution resolution = resolver.resolve(arguments[1]);
        if (resolution.status() != KnownPlayerResolver.Status.FOUND) {
            sender.sendMessage(resolution.status() == KnownPlayerResolver.Status.AMBIGUOUS
                    ? "That player name is ambiguous; use a UUID."
                    : "Unknown player. Use an exact known name or UUID.");
            return true;
        }
        KnownPlayerResolver.KnownPlayer target = resolution.player();
        return switch (operation) {
            case "status" -> status(sender, target);
            case "grant" -> grant(sender, target);
            case "reset" -> reset(sender, label, arguments, target);
            default -> {
                sendUsage(sender, label);
                yield true;
            }
        };
    }

    /**
     * Only the form "sleepcount <action>" with exactly two arguments is accepted.
     */
    private boolean sleepCount(CommandSender sender, String label, String[] arguments) {
        if (arguments.length != 2) {
            sendUsage(sender, label);
            return true;
        }
        String action = arguments[1].toLowerCase(Locale.ROOT);
        if ("status".equals(action)) {
            sender.sendMessage("Concealed players are "
                    + policyDescription(administration.sleepCountPolicy())
                    + " sleep-percentage calculations.");
            return true;
        }
        // null marks an action that is neither include nor exclude.
        SleepCountPolicy policy = switch (action) {
            case "include" -> SleepCountPolicy.INCLUDE;
            case "exclude" -> SleepCountPolicy.EXCLUDE;
            default -> null;
        };
        if (policy == null) {
            sendUsage(sender, label);
            return true;
        }
        // The save may complete on another thread, so the reply, the presentation refresh and the
        // audit line are queued through mainThread. The refresh runs even when the policy was
        // already set.
        administration.setSleepCountPolicy(policy).whenComplete((result, failure) -> mainThread.accept(() -> {
            if (failure != null) {
                sender.sendMessage("Unable to persist the sleep-count policy; check the server log.");
                return;
            }
            administration.refreshSleepCountPolicy();
            sender.sendMessage(result.changed()
                    ? "Concealed players are now " + policyDescription(policy)
                            + " sleep-percentage calculations."
                    : "Concealed players are already " + policyDescription(policy)
                            + " sleep-percentage calculations.");
            // Written only after the save succeeds, as key=value pairs, including whether anything
            // changed.
            auditLog.accept("stealthadmin sleepcount administrator=" + sender.getName()
                    + " policy=" + policy.persistedValue() + " changed=" + result.changed());
        }));
        return true;
    }

    private boolean status(CommandSender sender, KnownPlayerResolver.KnownPlayer target) {
        StealthAdministrationService.PlayerStatus status = administration.status(target.playerId());
        sender.sendMessage("Stealth status for " + displayName(target) + " (" + target.playerId() + "):");
        // Shows accumulated progress against the unlock threshold, with both values in
        // milliseconds formatted by StealthProgressFormatter, followed by four yes/no flags.
        sender.sendMessage(
                "progress=" + StealthProgressFormatter.duration(status.accumulatedMillis())
                        + "/" + StealthProgressFormatter.duration(unlockThreshold.toMillis())
                        + " unlocked=" + yesNo(status.unlocked())
                        + " prepared=" + yesNo(status.preparedLogin())
                        + " concealed=" + yesNo(status.concealed())
                        + " qualifying=" + yesNo(status.qualifyingNow()));
        return true;
    }

    private boolean grant(CommandSender sender, KnownPlayerResolver.KnownPlayer target) {
        CompletableFuture<StealthAdministrationService.ChangeResult> grant =
                administration.grant(target.playerId(), target.name());
        // Replies only after the grant is saved, so "granted" is never reported for a change that
        // failed to save.
        grant.whenComplete((result, failure) -> mainThread.accept(() -> {
            if (failure != null) {
                sender.sendMessage("Unable to persist the stealth grant; check the server log.");
                return;
            }
            sender.sendMessage(result.changed()
                    ? "Stealth unlock granted to " + displayName(target) + "."
                    : displayName(target) + " already has the stealth unlock.");
            auditLog.accept("stealthadmin grant administrator=" + sender.getName()
                    + " target=" + target.playerId() + " changed=" + result.changed());
        }));
        return true;
    }

    private boolean reset(
            CommandSender sender,
            String label,
            String[] arguments,
            KnownPlayerResolver.KnownPlayer target) {
        // A complete reset needs the literal third argument confirm. Without it, the sender is
        // shown the exact command to retype, using their own spelling of the player argument.
        if (arguments.length != 3 || !"confirm".equalsIgnoreCase(arguments[2])) {
            sender.sendMessage("Confirm the complete reset with /" + label + " reset "
                    + arguments[1] + " confirm");
            return true;
        }
        // onlinePlayer is null for an offline target, and the service then skips revealing anyone.
        administration.reset(target.playerId(), target.name(), target.onlinePlayer())
                .whenComplete((ignored, failure) -> mainThread.accept(() -> {
                    if (failure != null) {
                        sender.sendMessage("Unable to persist the stealth reset; check the server log.");
                        return;
                    }
                    sender.sendMessage("Stealth reset complete for " + displayName(target) + ".");
                    auditLog.accept("stealthadmin reset administrator=" + sender.getName()
                            + " target=" + target.playerId());
                }));
        return true;
    }

    private static void sendUsage(CommandSender sender, String label) {
        sender.sendMessage("Usage: /" + label
                + " <status <player|uuid>|grant <player|uuid>|reset <player|uuid>"
                + " confirm|list [unlocked]|sleepcount <status|include|exclude>>");
    }

    private static String displayName(KnownPlayerResolver.KnownPlayer player) {
        // A target known only by UUID has no name, so the UUID is shown instead.
        return player.name() == null ? player.playerId().toString() : player.name();
    }

    private static String policyDescription(SleepCountPolicy policy) {
        // Any value other than EXCLUDE is described as included.
        return policy == SleepCountPolicy.EXCLUDE ? "excluded from" : "included in";
    }

    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }
}
