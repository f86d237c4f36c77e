/* Stand-in for the Bukkit/Spigot API type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
