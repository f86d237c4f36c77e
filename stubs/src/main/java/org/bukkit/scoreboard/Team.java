/* Stand-in for the Bukkit/Spigot API type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package org.bukkit.scoreboard;

public interface Team {
    void setOption(Option option, OptionStatus status);

    void setPrefix(String prefix);

    void setSuffix(String suffix);

    void addEntry(String entry);

    boolean removeEntry(String entry);

    void unregister();

    enum Option {
        NAME_TAG_VISIBILITY
    }

    enum OptionStatus {
        ALWAYS
    }
}
