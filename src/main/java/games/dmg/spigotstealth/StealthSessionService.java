/*
 * Tracks which online players are concealed and keeps each player's persisted session flags in
 * step through StealthStateManager. disconnect stops progression and sets prepared-login when the
 * player was qualifying and unlocked; login consumes that flag and turns it into the session's
 * concealed flag. Every state change goes through stateManager.update with a function from the old
 * state to the new one, and the returned future is handed back. The query methods count a player
 * as concealed only when the online set and the persisted concealed flag agree.
 */
package games.dmg.spigotstealth;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/** Coordinates stopping progression before saving and the concealment state applied at login. */
public final class StealthSessionService {
    private final StealthStateManager stateManager;
    private final QualifyingInvisibilityService progression;
    /**
     * Holds players between a concealed login and their disconnect or endConcealment.
     */
    private final Set<UUID> concealedOnlinePlayerIds = ConcurrentHashMap.newKeySet();

    public StealthSessionService(
        StealthStateManager stateManager, QualifyingInvisibilityService progression) {
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.progression = Objects.requireNonNull(progression, "progression");
    }

    /** Stops progression, then records whether the next login should be concealed. */
    public CompletableFuture<Void> disconnect(UUID playerId) {
        // Removed first, so isConcealed reports false for this player while the stop and the save
        // are still running.
        concealedOnlinePlayerIds.remove(playerId);
        // Read before stop is called, since stopping progression may change what isQualifying
        // reports.
        boolean qualifyingAtDisconnect = progression.isQualifying(playerId);
        // Both changes apply before this returns, so a login that follows at once is not
        // overwritten by them.
        return CompletableFuture.allOf(progression.stop(playerId),
            stateManager.update(state -> {
                PlayerStealthState player = state.player(playerId);
                // Both conditions are needed: a player who qualified but is not unlocked gets no
                // prepared login.
                boolean prepareNextLogin = qualifyingAtDisconnect && player.unlocked();
                // The concealed flag is always cleared on disconnect; only prepared-login carries
                // over to the next session.
                return state.withPlayer(player.withSession(prepareNextLogin, false));
            }));
    }

    /** Applies the prepared login state and reports whether the player joins concealed. */
    public LoginTransition login(UUID playerId, String playerName) {
        // The decision is made inside the update function and read right after update returns,
        // which relies on update applying the function before it returns.
        AtomicBoolean concealed = new AtomicBoolean();
        CompletableFuture<Void> saved = stateManager.update(state -> {
            PlayerStealthState player = state.player(playerId).withLastKnownName(playerName);
            boolean conceal = player.unlocked() && player.preparedLogin();
            concealed.set(conceal);
            // prepared-login is consumed here, so it conceals one login only; qualifyingSince is
            // reset to null at each login.
            return state.withPlayer(player.withSession(false, conceal).withQualifyingSince(null));
        });
        // The online set mirrors the concealed flag just computed, also removing a stale entry
        // from an earlier session.
        if (concealed.get()) {
            concealedOnlinePlayerIds.add(playerId);
        } else {
            concealedOnlinePlayerIds.remove(playerId);
        }
        return new LoginTransition(concealed.get(), saved);
    }

    /** Ends concealment for the player while keeping the prepared-login flag. */
    public CompletableFuture<Void> endConcealment(UUID playerId) {
        concealedOnlinePlayerIds.remove(playerId);
        return stateManager.update(state -> {
            PlayerStealthState player = state.player(playerId);
            // prepared-login is kept, so a player who was set to join concealed next time still
            // will.
            return state.withPlayer(player.withSession(player.preparedLogin(), false));
        });
    }

    public boolean isConcealed(UUID playerId) {
        // Both checks are required; a persisted concealed flag on a player missing from the online
        // set does not count.
        return concealedOnlinePlayerIds.contains(playerId)
            && stateManager.snapshot().player(playerId).concealed();
    }

    public Set<UUID> concealedPlayerIds() {
        // One snapshot is taken so every ID in the filter is judged against the same state.
        PersistentStealthState state = stateManager.snapshot();
        return concealedOnlinePlayerIds.stream()
            .filter(playerId -> state.player(playerId).concealed())
            .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * saved is the future returned by the update made at login.
     */
    public record LoginTransition(boolean concealed, CompletableFuture<Void> saved) {}
}
