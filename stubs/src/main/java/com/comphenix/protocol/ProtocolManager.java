/* Stand-in for the ProtocolLib type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface ProtocolManager {
    void addPacketListener(PacketAdapter listener);

    void removePacketListeners(Plugin plugin);

    /** An empty packet of that type. */
    PacketContainer createPacket(PacketType type);

    /** Sends the packet to one player through the packet listeners. */
    void sendServerPacket(Player receiver, PacketContainer packet);
}
