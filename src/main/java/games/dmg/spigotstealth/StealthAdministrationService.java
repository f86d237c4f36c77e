/*
 * Carries out administrative changes through stateManager.update, which takes a function from the
 * old state to the new one. Since that function returns only a state, an AtomicBoolean records
 * whether anything changed and is read after the returned future completes. Reads come from the
 * current snapshot. Grant sends an unlock notice only when it actually unlocks someone. Reset
 * stops progress tracking, clears the stored record and reveals the target if they are online.
 */
package games.dmg.spigotstealth;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.entity.Player;

/**
 * Applies administrative progress changes to persistent state and visibility.
 */
public final class StealthAdministrationService {
    private final StealthStateManager stateManager;
    private final QualifyingInvisibilityService progression;
    private final IdentityPresentation presentation;
    private final Consumer<UUID> unlockNotifier;
    private final Supplier<? extends Collection<? extends Player>> onlinePlayers;

    public StealthAdministrationService(
            StealthStateManager stateManager,
            QualifyingInvisibilityService progression,
            IdentityPresentation presentation,
            Consumer<UUID> unlockNotifier,
            Supplier<? extends Collection<? extends Player>> onlinePlayers) {
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.progression = Objects.requireNonNull(progression, "progression");
        this.presentation = Objects.requireNonNull(presentation, "presentation");
        this.unlockNotifier = Objects.requireNonNull(unlockNotifier, "unlockNotifier");
        this.onlinePlayers = Objects.requireNonNull(onlinePlayers, "onlinePlayers");
    }

    public SleepCountPolicy sleepCountPolicy() {
        return stateManager.snapshot().sleepCountPolicy();
    }

    public CompletableFuture<ChangeResult> setSleepCountPolicy(SleepCountPolicy policy) {
        Objects.requireNonNull(policy, "policy");
        // Set inside the update function and read once the save completes; a lambda cannot assign
        // a local boolean, so an AtomicBoolean is used.
        AtomicBoolean changed = new AtomicBoolean();
        return stateManager.update(state -> {
            if (state.sleepCountPolicy() == policy) {
                // The policy is already set, so the state is returned as it is and changed stays
                // false.
                return state;
            }
            changed.set(true);
            return state.withSleepCountPolicy(policy);
        }).thenApply(ignored -> new ChangeResult(changed.get()));
    }

    public void refreshSleepCountPolicy() {
        presentation.refreshSleepCountPolicy();
    }

    public PlayerStatus status(UUID playerId) {
        PlayerStealthState player = stateManager.snapshot().player(playerId);
        return new PlayerStatus(
                progression.currentAccumulatedMillis(playerId),
                player.unlocked(),
                player.preparedLogin(),
                player.concealed(),
                progression.isQualifying(playerId));
    }

    public CompletableFuture<ChangeResult> grant(UUID playerId, String playerName) {
        AtomicBoolean changed = new AtomicBoolean();
        CompletableFuture<Void> saved = stateManager.update(state -> {
            // The last known name is refreshed even for an already unlocked player, so the stored
            // state can change while changed stays false.
            PlayerStealthState player = state.player(playerId).withLastKnownName(playerName);
            if (player.unlocked()) {
                return state.withPlayer(player);
            }
            changed.set(true);
            // Keeps the accumulated progress and only sets the unlocked flag.
            return state.withPlayer(player.withProgress(player.accumulatedMillis(), true));
        });
        return saved.thenApply(ignored -> {
            if (changed.get()) {
                // Notifies only after the save succeeds, on whichever thread completes the future.
                unlockNotifier.accept(playerId);
            }
            return new ChangeResult(changed.get());
        });
    }

    public CompletableFuture<Void> reset(UUID playerId, String playerName, Player onlinePlayer) {
        // Stopping and the state update both start before either finishes. The allOf future
        // completes only when both are done, and fails if either fails.
        CompletableFuture<Void> stopped = progression.stop(playerId);
        CompletableFuture<Void> reset = stateManager.update(state -> {
            PlayerStealthState player = state.player(playerId);
            // Progress goes to zero and all three flags go to false, while the player's
            // unknownFields are carried over unchanged.
            PlayerStealthState cleared = new PlayerStealthState(
                    playerId,
                    playerName,
                    0L,
                    false,
                    false,
                    false,
                    null,
                    player.unknownFields());
            return state.withPlayer(cleared);
        });
        if (onlinePlayer != null) {
            // The reveal happens right away, without waiting for the save or the stop to finish.
            presentation.reveal(onlinePlayer);
        }
        return CompletableFuture.allOf(stopped, reset);
    }

    public List<String> unlockedPlayerNames() {
        return stateManager.snapshot().players().entrySet().stream()
                .filter(entry -> entry.getValue().unlocked())
                .map(entry -> {
                    String name = entry.getValue().lastKnownName();
                    // A missing or blank stored name falls back to the UUID string, and all
                    // entries are sorted case-insensitively.
                    return name == null || name.isBlank() ? entry.getKey().toString() : name;
                })
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public List<String> concealedOnlineNames() {
        return onlinePlayers.get().stream()
                .filter(player -> stateManager.snapshot().player(player.getUniqueId()).concealed())
                .map(Player::getName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public record PlayerStatus(
            long accumulatedMillis,
            boolean unlocked,
            boolean preparedLogin,
            boolean concealed,
            boolean qualifyingNow) {}

    public record ChangeResult(boolean changed) {}
}
