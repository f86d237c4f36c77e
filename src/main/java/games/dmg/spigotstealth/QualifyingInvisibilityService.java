package games.dmg.spigotstealth;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Accumulates the time that invisible ("qualifying") players spend invisible. */
public final class QualifyingInvisibilityService {
    private final StealthStateManager stateManager;
    private final Duration unlockThreshold;
    private final LongSupplier nanoTime;
    private final Consumer<UUID> unlockNotifier;
    /** The nanoTime up to which each qualifying player's time is checkpointed. */
    private final Map<UUID, Long> checkpointedAt = new ConcurrentHashMap<>();

    public QualifyingInvisibilityService(
            StealthStateManager stateManager,
            Duration unlockThreshold,
            LongSupplier nanoTime,
            Consumer<UUID> unlockNotifier) {
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.unlockThreshold = Objects.requireNonNull(unlockThreshold, "unlockThreshold");
        this.nanoTime = Objects.requireNonNull(nanoTime, "nanoTime");
        this.unlockNotifier = Objects.requireNonNull(unlockNotifier, "unlockNotifier");
    }

    /** Does nothing for a player who is already tracked. */
    public void start(UUID playerId, Instant since) {
        if (checkpointedAt.putIfAbsent(playerId, nanoTime.getAsLong()) == null) {
            stateManager.update(state ->
                    state.withPlayer(state.player(playerId).withQualifyingSince(since)));
        }
    }

    public boolean isQualifying(UUID playerId) {
        return checkpointedAt.containsKey(playerId);
    }

    public Set<UUID> activePlayerIds() {
        return Set.copyOf(checkpointedAt.keySet());
    }

    /** The stored time plus what is not checkpointed yet. */
    public long currentAccumulatedMillis(UUID playerId) {
        Long since = checkpointedAt.get(playerId);
        long pending = since == null ? 0L : (nanoTime.getAsLong() - since) / 1_000_000L;
        return stateManager.snapshot().player(playerId).accumulatedMillis() + pending;
    }

    /**
     * Adds the time since the last checkpoint. Reaching the threshold unlocks the player, who is
     * notified once the unlock is saved.
     */
    public CompletableFuture<Void> checkpoint(UUID playerId) {
        return advance(playerId, false);
    }

    /** A last checkpoint, then tracking ends and qualifyingSince is cleared, in one save. */
    public CompletableFuture<Void> stop(UUID playerId) {
        return advance(playerId, true);
    }

    private CompletableFuture<Void> advance(UUID playerId, boolean stopping) {
        Long since = stopping ? checkpointedAt.remove(playerId) : checkpointedAt.get(playerId);
        if (since == null) {
            return CompletableFuture.completedFuture(null);
        }
        long elapsedMillis = (nanoTime.getAsLong() - since) / 1_000_000L;
        if (!stopping) {
            // Advanced by whole milliseconds only, so the remainder counts at the next checkpoint.
            checkpointedAt.put(playerId, since + elapsedMillis * 1_000_000L);
        }
        AtomicBoolean unlockedNow = new AtomicBoolean();
        CompletableFuture<Void> saved = stateManager.update(state -> {
            PlayerStealthState player = state.player(playerId);
            long total = player.accumulatedMillis() + elapsedMillis;
            unlockedNow.set(!player.unlocked() && total >= unlockThreshold.toMillis());
            PlayerStealthState progressed = player.withProgress(total, player.unlocked() || unlockedNow.get());
            return state.withPlayer(stopping ? progressed.withQualifyingSince(null) : progressed);
        });
        return unlockedNow.get() ? saved.thenRun(() -> unlockNotifier.accept(playerId)) : saved;
    }

    public CompletableFuture<Void> stopAll() {
        return CompletableFuture.allOf(activePlayerIds().stream()
                .map(this::stop)
                .toArray(CompletableFuture[]::new));
    }
}
