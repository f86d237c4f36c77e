/*
 * Starts the plugin in two phases: on enable it validates the config and starts loading the saved
 * state in the background, and only after that load succeeds does it build the services,
 * listeners, commands and timers on the main server thread. An invalid config or a failed load
 * disables the plugin and leaves the later fields null, so shutdown checks each one before using
 * it. Shutdown works in reverse: it removes packet listeners, reveals concealed players, waits for
 * progress tracking to stop, then closes the state manager. Three repeating tasks checkpoint
 * progress, refresh the identity presentation and save the whole state.
 */
package games.dmg.spigotstealth;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;

import java.nio.file.Path;
import java.time.Clock;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Bootstraps persistent configuration, state, visibility, and runtime identity services. */
public final class SpigotStealthPlugin extends JavaPlugin {
    /**
     * Stays pending until the repository load finishes, and every field below it stays null until
     * finishInitialization runs after that.
     */
    private CompletableFuture<StealthStateManager> stateManagerFuture;
    private StealthSettings settings;
    private QualifyingInvisibilityService progression;
    private StealthSessionService sessions;
    private IdentityPresentation identityPresentation;
    private ProtocolManager protocolManager;

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists, so a first run parses the defaults.
        saveDefaultConfig();
        try {
            // getValues(true) returns a deep map, so keys inside nested sections reach the parser
            // too.
            settings = StealthSettings.from(getConfig().getValues(true));
        } catch (IllegalArgumentException exception) {
            getLogger().severe("Invalid Spigot Stealth configuration: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            // Returning before the load starts leaves stateManagerFuture null, so onDisable closes
            // nothing.
            return;
        }

        Path stateFile = getDataFolder().toPath().resolve("state.yml");
        stateManagerFuture = StealthStateManager.load(new YamlStealthStateRepository(stateFile));
        // The completion callback may run on the loader's thread, so both outcomes are handed back
        // to the main thread through runTask before any Bukkit calls are made.
        stateManagerFuture.whenComplete((manager, failure) -> {
            if (failure != null) {
                getLogger().severe("Unable to load Spigot Stealth state: " + rootMessage(failure));
                getServer().getScheduler().runTask(this, () -> getServer().getPluginManager().disablePlugin(this));
                return;
            }
            getServer().getScheduler().runTask(this, () -> finishInitialization(manager));
        });
    }

    @Override
    public void onDisable() {
        // Unregister this plugin's packet listeners synchronously.
        if (protocolManager != null) {
            protocolManager.removePacketListeners(this);
        }

        // Reveal concealed players before progress is stopped and state is closed.
        if (identityPresentation != null && sessions != null) {
            for (Player player : getServer().getOnlinePlayers()) {
                if (sessions.isConcealed(player.getUniqueId())) {
                    identityPresentation.reveal(player);
                    sessions.endConcealment(player.getUniqueId());
                }
            }
        }

        // Wait for progress tracking to stop before the state manager is closed.
        if (progression != null) {
            // join blocks the server thread until the future returned by stopAll completes, so
            // tracking has ended before the manager is closed below.
            progression.stopAll().join();
        }
        // Closes only a manager that loaded successfully; a load still running at shutdown is not
        // waited for, and a failed load has nothing to close.
        if (stateManagerFuture != null
                && stateManagerFuture.isDone()
                && !stateManagerFuture.isCompletedExceptionally()) {
            stateManagerFuture.join().close();
        }
    }

    /**
     * Null when the configuration failed to parse.
     */
    public StealthSettings settings() {
        return settings;
    }

    /**
     * Runs on the main thread once the state has loaded. The order is needed: progression is built
     * before sessions, and the protocol manager before the presentation and packet listeners that
     * use it.
     */
    private void finishInitialization(StealthStateManager manager) {
        // Given to components whose futures may complete on other threads, so their follow-up
        // Bukkit work is scheduled onto the main thread.
        Consumer<Runnable> mainThread =
                task -> getServer().getScheduler().runTask(this, task);
        BukkitUnlockNotifier notifier = new BukkitUnlockNotifier(
                getServer()::getPlayer,
                mainThread,
                settings.unlockedMessage());
        progression = new QualifyingInvisibilityService(
                manager,
                settings.unlockThreshold(),
                System::nanoTime,
                notifier);
        sessions = new StealthSessionService(manager, progression);
        protocolManager = ProtocolLibrary.getProtocolManager();
        BukkitIdentityPresentation bukkitPresentation = new BukkitIdentityPresentation(
                getServer()::getOnlinePlayers,
                Objects.requireNonNull(
                        getServer().getScoreboardManager(), "scoreboard manager").getMainScoreboard(),
                new ProtocolLibTabListController(protocolManager),
                () -> manager.snapshot().sleepCountPolicy());
        // The concrete type is kept in bukkitPresentation so its concealedNames method can feed
        // the masking listener.
        identityPresentation = bukkitPresentation;
        // Mask concealed identities in outgoing packets.
        protocolManager.addPacketListener(new ProtocolLibIdentityMaskingListener(
                this, bukkitPresentation::concealedNames, getLogger()::warning));
        protocolManager.addPacketListener(new ProtocolLibServerListPingListener(
                this, sessions::concealedPlayerIds, getLogger()::warning));

        getServer().getPluginManager().registerEvents(
                new ServerListPingListener(sessions::concealedPlayerIds), this);
        getServer().getPluginManager().registerEvents(
                new InvisibilityEffectListener(progression, Clock.systemUTC()), this);
        getServer().getPluginManager().registerEvents(new StealthSessionListener(
                        sessions, identityPresentation, settings.concealedMessage()),
                this);
        getServer().getPluginManager().registerEvents(
                new StealthAdminJoinListener(sessions, getServer()::getOnlinePlayers), this);

        PluginCommand stealthPluginCommand = Objects.requireNonNull(
                getCommand("stealth"), "stealth command");
        StealthCommand stealthCommand = new StealthCommand(manager, progression, settings);
        stealthPluginCommand.setExecutor(stealthCommand);
        stealthPluginCommand.setTabCompleter(stealthCommand);
        StealthAdministrationService administration = new StealthAdministrationService(
                manager, progression, identityPresentation, notifier, getServer()::getOnlinePlayers);
        KnownPlayerResolver resolver = new KnownPlayerResolver(
                manager::snapshot, getServer()::getOnlinePlayers);
        PluginCommand stealthAdminPluginCommand = Objects.requireNonNull(
                getCommand("stealthadmin"), "stealthadmin command");
        StealthAdminCommand stealthAdminCommand = new StealthAdminCommand(
                administration,
                resolver,
                mainThread,
                getLogger()::info,
                settings.unlockThreshold());
        stealthAdminPluginCommand.setExecutor(stealthAdminCommand);
        stealthAdminPluginCommand.setTabCompleter(stealthAdminCommand);

        // Checkpoint the progress of every active player once per second.
        getServer().getScheduler().runTaskTimer(
                this,
                ignored -> {
                    for (UUID playerId : progression.activePlayerIds()) {
                        logSaveFailure(progression.checkpoint(playerId));
                    }
                },
                20L,
                20L);
        // Refresh the identity presentation for every observer once per second.
        getServer().getScheduler().runTaskTimer(
                this,
                ignored -> {
                    for (Player observer : getServer().getOnlinePlayers()) {
                        identityPresentation.refreshForObserver(observer);
                    }
                },
                20L,
                20L);
        // 6,000 ticks is about five minutes at 20 ticks per second, so this full save runs
        // alongside the per-player checkpoints.
        getServer().getScheduler().runTaskTimer(
                this,
                ignored -> logSaveFailure(manager.save()),
                6_000L,
                6_000L);
        getLogger().info("Spigot Stealth enabled");
    }

    /**
     * Only logs failures; success is silent, and the future returned by exceptionally is
     * discarded.
     */
    private void logSaveFailure(CompletableFuture<Void> save) {
        save.exceptionally(failure -> {
            getLogger().severe("Unable to save Spigot Stealth state: " + rootMessage(failure));
            return null;
        });
    }

    /**
     * Unwraps nested CompletionException layers to reach the real cause. For example,
     * CompletionException(CompletionException(IOException("disk full"))) yields "disk full", and a
     * cause with a null message yields its simple class name.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }
}
