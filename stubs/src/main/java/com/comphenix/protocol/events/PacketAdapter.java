/* Stand-in for the ProtocolLib type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.Set;

import org.bukkit.plugin.Plugin;

/** Listens to the outgoing packets of the given types. */
public abstract class PacketAdapter {
    private final Plugin plugin;
    private final ListenerPriority priority;
    private final Set<PacketType> types;

    protected PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types) {
        this.plugin = plugin;
        this.priority = priority;
        this.types = Set.of(types);
    }

    protected PacketAdapter(Plugin plugin, PacketType... types) {
        this(plugin, ListenerPriority.NORMAL, types);
    }

    public abstract void onPacketSending(PacketEvent event);

    public Plugin getPlugin() {
        return plugin;
    }

    public ListenerPriority getPriority() {
        return priority;
    }

    public Set<PacketType> getTypes() {
        return types;
    }
}
