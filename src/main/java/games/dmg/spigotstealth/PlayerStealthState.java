/*
 * Value record for one player's persisted fields. Each with-method returns a new record that
 * changes only the named fields and carries over every other field, including unknownFields. empty
 * gives a player with no name, zero progress, every flag false and no qualifyingSince.
 */
package games.dmg.spigotstealth;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Immutable saved state of one player. unknownFields holds persisted entries that have no field
 * of their own here.
 */
public record PlayerStealthState(
        UUID playerId,
        String lastKnownName,
        long accumulatedMillis,
        boolean unlocked,
        boolean preparedLogin,
        boolean concealed,
        Instant qualifyingSince,
        Map<String, Object> unknownFields) {
    public PlayerStealthState {
        // Only playerId and unknownFields are required. lastKnownName and qualifyingSince may be
        // null.
        Objects.requireNonNull(playerId, "playerId");
        // Map.copyOf yields an unmodifiable map that later changes to the caller's map cannot
        // affect. It also throws on null keys or values, so unknownFields can never hold a null.
        unknownFields = Map.copyOf(new LinkedHashMap<>(Objects.requireNonNull(unknownFields, "unknownFields")));
    }

    public static PlayerStealthState empty(UUID playerId) {
        return new PlayerStealthState(playerId, null, 0L, false, false, false, null, Map.of());
    }

    public PlayerStealthState withLastKnownName(String name) {
        return new PlayerStealthState(playerId, name, accumulatedMillis, unlocked, preparedLogin,
                concealed, qualifyingSince, unknownFields);
    }

    /**
     * Leaves qualifyingSince as it is. The tracking service clears it separately, by chaining
     * withQualifyingSince(null) when it stops.
     */
    public PlayerStealthState withProgress(long accumulatedMillis, boolean unlocked) {
        return new PlayerStealthState(playerId, lastKnownName, accumulatedMillis, unlocked,
                preparedLogin, concealed, qualifyingSince, unknownFields);
    }

    public PlayerStealthState withSession(boolean preparedLogin, boolean concealed) {
        return new PlayerStealthState(playerId, lastKnownName, accumulatedMillis, unlocked,
                preparedLogin, concealed, qualifyingSince, unknownFields);
    }

    public PlayerStealthState withQualifyingSince(Instant qualifyingSince) {
        return new PlayerStealthState(playerId, lastKnownName, accumulatedMillis, unlocked,
                preparedLogin, concealed, qualifyingSince, unknownFields);
    }
}
