/*
 * Immutable saved state: per-player stealth entries keyed by UUID, the sleep count policy, and an
 * unknownFields map carried alongside. Each with method returns a new instance.
 */
package games.dmg.spigotstealth;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record PersistentStealthState(
        Map<UUID, PlayerStealthState> players,
        SleepCountPolicy sleepCountPolicy,
        Map<String, Object> unknownFields) {
    public PersistentStealthState {
        // Map.copyOf rejects null keys and values and returns an unmodifiable map, so later
        // changes to the caller's map do not leak in.
        players = Map.copyOf(new LinkedHashMap<>(Objects.requireNonNull(players, "players")));
        Objects.requireNonNull(sleepCountPolicy, "sleepCountPolicy");
        unknownFields = Map.copyOf(new LinkedHashMap<>(Objects.requireNonNull(unknownFields, "unknownFields")));
    }

    public PersistentStealthState(Map<UUID, PlayerStealthState> players, Map<String, Object> unknownFields) {
        // Defaults the policy to EXCLUDE.
        this(players, SleepCountPolicy.EXCLUDE, unknownFields);
    }

    public PlayerStealthState player(UUID playerId) {
        // An absent player yields PlayerStealthState.empty without being added to players.
        return players.getOrDefault(playerId, PlayerStealthState.empty(playerId));
    }

    public PersistentStealthState withPlayer(PlayerStealthState player) {
        Map<UUID, PlayerStealthState> updated = new LinkedHashMap<>(players);
        // Replaces any existing entry with the same playerId.
        updated.put(player.playerId(), player);
        return new PersistentStealthState(updated, sleepCountPolicy, unknownFields);
    }

    public PersistentStealthState withSleepCountPolicy(SleepCountPolicy policy) {
        return new PersistentStealthState(players, policy, unknownFields);
    }
}
