/* Stand-in for the Bukkit/Spigot API type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package org.bukkit.event.server;

import java.util.Iterator;
import java.util.List;

import org.bukkit.entity.Player;

/** Iterates over the sample of players that the server list shows; remove() drops one. */
public final class ServerListPingEvent implements Iterable<Player> {
    private final List<Player> sample;

    public ServerListPingEvent(List<Player> sample) {
        this.sample = sample;
    }

    @Override
    public Iterator<Player> iterator() {
        return sample.iterator();
    }
}
