/*
 * Conceals players by recording them in concealedPlayers, replacing their display name, optionally
 * marking them as ignored for sleeping, enrolling each in its own scoreboard team and removing
 * them from every other online player's tab list. reveal undoes each step from the saved previous
 * values. Each change to concealedPlayers is followed by publishNames, which swaps in a fresh
 * immutable name set through a volatile field so readers on other threads see a whole snapshot.
 * The three maps are plain LinkedHashMaps with no locking.
 */
package games.dmg.spigotstealth;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class BukkitIdentityPresentation implements IdentityPresentation {
    private final Supplier<? extends Collection<? extends Player>> onlinePlayers;
    private final Scoreboard scoreboard;
    private final TabListController tabLists;
    private final Supplier<SleepCountPolicy> sleepCountPolicy;
    /**
     * Keyed by UUID so repeated conceal calls for one player replace rather than duplicate; the
     * Player values feed publishNames and refreshSleepCountPolicy.
     */
    private final Map<UUID, Player> concealedPlayers = new LinkedHashMap<>();
    private final Map<UUID, Boolean> previousSleepingIgnored = new LinkedHashMap<>();
    private final Map<UUID, String> previousDisplayNames = new LinkedHashMap<>();

    /**
     * Replaced wholesale and never mutated, so a caller holding the returned set keeps a
     * consistent snapshot.
     */
    private volatile Set<String> concealedNames = Set.of();

    public Set<String> concealedNames() {
        return concealedNames;
    }

    private void publishNames() {
        concealedNames = concealedPlayers.values().stream()
                .map(Player::getName)
                .collect(Collectors.toUnmodifiableSet());
    }

    public BukkitIdentityPresentation(
            Supplier<? extends Collection<? extends Player>> onlinePlayers,
            Scoreboard scoreboard,
            TabListController tabLists) {
        // Defaults to EXCLUDE, so concealed players are marked as ignored for sleeping.
        this(onlinePlayers, scoreboard, tabLists, () -> SleepCountPolicy.EXCLUDE);
    }

    public BukkitIdentityPresentation(
            Supplier<? extends Collection<? extends Player>> onlinePlayers,
            Scoreboard scoreboard,
            TabListController tabLists,
            Supplier<SleepCountPolicy> sleepCountPolicy) {
        this.onlinePlayers = Objects.requireNonNull(onlinePlayers, "onlinePlayers");
        this.scoreboard = Objects.requireNonNull(scoreboard, "scoreboard");
        this.tabLists = Objects.requireNonNull(tabLists, "tabLists");
        this.sleepCountPolicy = Objects.requireNonNull(sleepCountPolicy, "sleepCountPolicy");
    }

    @Override
    public void conceal(Player player) {
        concealedPlayers.put(player.getUniqueId(), player);
        publishNames();
        // putIfAbsent keeps the name from the first conceal; overwriting on a second call would
        // save the replacement name, and reveal would restore that instead of the real one.
        previousDisplayNames.putIfAbsent(player.getUniqueId(), player.getDisplayName());
        player.setDisplayName("§kAnonymous§r");
        applySleepCountPolicy(player);

        // Reuses an existing team of the derived name, so conceal can run again for the same
        // player without registerNewTeam failing on a duplicate name.
        Team team = scoreboard.getTeam(teamName(player.getUniqueId()));
        if (team == null) {
            team = scoreboard.registerNewTeam(teamName(player.getUniqueId()));
        }
        team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.ALWAYS);
        team.setPrefix("§k");
        team.setSuffix("§r");
        team.addEntry(player.getName());

        // The concealed player keeps their own tab entry; every other online observer loses it.
        for (Player observer : onlinePlayers.get()) {
            if (!observer.getUniqueId().equals(player.getUniqueId())) {
                tabLists.remove(observer, player.getUniqueId());
            }
        }
    }

    @Override
    public void reveal(Player player) {
        boolean wasConcealed = concealedPlayers.remove(player.getUniqueId()) != null;
        publishNames();
        if (previousDisplayNames.containsKey(player.getUniqueId())) {
            player.setDisplayName(previousDisplayNames.remove(player.getUniqueId()));
        }
        // Restored whatever the current policy is, since a flag saved under EXCLUDE must be undone
        // even if the policy changed afterwards.
        restoreSleepingIgnored(player);

        Team team = scoreboard.getTeam(teamName(player.getUniqueId()));
        if (team != null) {
            // A leftover team also counts as concealed, so a player whose team outlived the
            // in-memory map still gets re-added to tab lists.
            wasConcealed = true;
            team.removeEntry(player.getName());
            team.unregister();
        }

        // Only previously concealed players are re-added to observers' tab lists.
        if (wasConcealed) {
            for (Player observer : onlinePlayers.get()) {
                if (!observer.getUniqueId().equals(player.getUniqueId())) {
                    tabLists.add(observer, player);
                }
            }
        }
    }

    @Override
    public void refreshForObserver(Player observer) {
        // Touches only this observer's tab list, unlike conceal, which walks all online players;
        // the observer's own entry is skipped.
        for (UUID concealedPlayerId : concealedPlayers.keySet()) {
            if (!observer.getUniqueId().equals(concealedPlayerId)) {
                tabLists.remove(observer, concealedPlayerId);
            }
        }
    }

    @Override
    public void refreshSleepCountPolicy() {
        // Applies the current policy to each concealed player, restoring saved flags when the
        // policy is now INCLUDE.
        for (Player player : concealedPlayers.values()) {
            applySleepCountPolicy(player);
        }
    }

    private void applySleepCountPolicy(Player player) {
        // The supplier is read on each call, so a changed policy takes effect here. Under EXCLUDE,
        // computeIfAbsent saves the pre-conceal flag only once, so repeated calls never save the
        // forced true value.
        if (sleepCountPolicy.get() == SleepCountPolicy.EXCLUDE) {
            previousSleepingIgnored.computeIfAbsent(player.getUniqueId(),
                    ignored -> player.isSleepingIgnored());
            player.setSleepingIgnored(true);
        } else {
            restoreSleepingIgnored(player);
        }
    }

    private void restoreSleepingIgnored(Player player) {
        // remove makes the restore one-shot: a second call finds null and leaves the flag alone.
        Boolean previous = previousSleepingIgnored.remove(player.getUniqueId());
        if (previous != null) {
            player.setSleepingIgnored(previous);
        }
    }

    /**
     * Example: UUID 123e4567-e89b-12d3-a456-426614174000 loses its dashes and keeps the first 11
     * hex digits, giving stlth123e4567e89, always 16 characters.
     */
    public static String teamName(UUID playerId) {
        return "stlth" + playerId.toString().replace("-", "").substring(0, 11);
    }
}
