/* Stand-in server: the main scoreboard and its teams. */
package games.dmg.standin;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Unlike Bukkit, where calls on an unregistered team throw IllegalStateException, a team here
 * keeps working after unregister; it only leaves the map.
 */
final class StandInScoreboard implements Scoreboard {
    private final Map<String, StandInTeam> teams = new LinkedHashMap<>();

    @Override
    public Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team " + name + " already exists");
        }
        StandInTeam team = new StandInTeam(name);
        teams.put(name, team);
        return team;
    }

    /** The team that holds the entry, or null. */
    StandInTeam entryTeam(String entry) {
        return teams.values().stream().filter(team -> team.entries.contains(entry)).findFirst().orElse(null);
    }

    final class StandInTeam implements Team {
        private final String name;
        private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
        private final Set<String> entries = new LinkedHashSet<>();
        private String prefix = "";
        private String suffix = "";

        private StandInTeam(String name) {
            this.name = name;
        }

        @Override
        public void setOption(Option option, OptionStatus status) {
            options.put(option, status);
        }

        @Override
        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        @Override
        public void addEntry(String entry) {
            // An entry belongs to one team at a time.
            teams.values().forEach(team -> team.entries.remove(entry));
            entries.add(entry);
        }

        @Override
        public boolean removeEntry(String entry) {
            return entries.remove(entry);
        }

        @Override
        public void unregister() {
            teams.remove(name);
        }

        @Override
        public String toString() {
            return "prefix=" + prefix + " suffix=" + suffix + " options=" + options;
        }
    }
}
