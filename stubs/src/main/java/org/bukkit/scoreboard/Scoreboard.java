/* Stand-in for the Bukkit/Spigot API type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package org.bukkit.scoreboard;

public interface Scoreboard {
    /** The team of that name, or null. */
    Team getTeam(String name);

    Team registerNewTeam(String name);
}
