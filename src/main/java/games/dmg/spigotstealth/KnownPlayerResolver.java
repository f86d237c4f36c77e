/*
 * Resolves a command argument to a player. It merges the stored last known names with the online
 * players into one map keyed by UUID, and it rebuilds that map on every call. An argument that
 * parses as a UUID is always FOUND. Any other argument is compared to the names with case ignored,
 * which gives FOUND, AMBIGUOUS or NOT_FOUND. completeNames filters the same map by prefix for tab
 * completion.
 */
package games.dmg.spigotstealth;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.entity.Player;

/** Finds players by UUID or exact name among online players and stored names. */
public final class KnownPlayerResolver {
    private final Supplier<PersistentStealthState> states;
    private final Supplier<? extends Collection<? extends Player>> onlinePlayers;

    public KnownPlayerResolver(
            Supplier<PersistentStealthState> states,
            Supplier<? extends Collection<? extends Player>> onlinePlayers) {
        this.states = Objects.requireNonNull(states, "states");
        this.onlinePlayers = Objects.requireNonNull(onlinePlayers, "onlinePlayers");
    }

    public Resolution resolve(String argument) {
        try {
            UUID playerId = UUID.fromString(argument);
            KnownPlayer known = knownPlayers().get(playerId);
            // A UUID that appears in neither source still resolves, as a KnownPlayer with a null
            // name and no online player.
            return new Resolution(Status.FOUND, known != null ? known : new KnownPlayer(playerId, null, null));
        } catch (IllegalArgumentException notUuid) {
            // Any other argument is an exact name.
        }
        // Case is ignored, so "ALICE" finds a player stored as "alice". Two different UUIDs that
        // share a name in any case give AMBIGUOUS rather than a guess.
        List<KnownPlayer> matches = knownPlayers().values().stream()
                .filter(player -> player.name().equalsIgnoreCase(argument))
                .toList();
        return switch (matches.size()) {
            case 0 -> new Resolution(Status.NOT_FOUND, null);
            case 1 -> new Resolution(Status.FOUND, matches.get(0));
            default -> new Resolution(Status.AMBIGUOUS, null);
        };
    }

    /** The distinct known names that start with the prefix, case ignored, sorted. */
    public List<String> completeNames(String prefix) {
        // Locale.ROOT keeps lower-casing independent of the server's default locale.
        String normalized = prefix.toLowerCase(Locale.ROOT);
        // distinct only drops names spelled identically, so "Bob" and "bob" under different ids
        // both appear.
        return knownPlayers().values().stream()
                .map(KnownPlayer::name)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(normalized))
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /** Online players win over the stored name of the same id. */
    private Map<UUID, KnownPlayer> knownPlayers() {
        // Stored entries are inserted first. An online player's put then replaces the stored entry
        // for the same id but keeps that entry's position in iteration order.
        Map<UUID, KnownPlayer> known = new LinkedHashMap<>();
        states.get().players().forEach((playerId, state) -> {
            // Stored players with no recorded name are skipped, so every name in this map is
            // non-null.
            if (state.lastKnownName() != null) {
                known.put(playerId, new KnownPlayer(playerId, state.lastKnownName(), null));
            }
        });
        for (Player player : onlinePlayers.get()) {
            known.put(player.getUniqueId(), new KnownPlayer(player.getUniqueId(), player.getName(), player));
        }
        return known;
    }

    public enum Status {
        FOUND,
        AMBIGUOUS,
        NOT_FOUND
    }

    /**
     * player is non-null only when status is FOUND.
     */
    public record Resolution(Status status, KnownPlayer player) {}

    /**
     * onlinePlayer is null for players known only from stored state. name is null only for an
     * unknown UUID returned by resolve.
     */
    public record KnownPlayer(UUID playerId, String name, Player onlinePlayer) {}
}
