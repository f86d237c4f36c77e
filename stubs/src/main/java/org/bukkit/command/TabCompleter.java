/* Stand-in for the Bukkit/Spigot API type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** A null result lets the server complete online player names. */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
