/* Stand-in for the ProtocolLib type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import org.bukkit.entity.Player;

public final class PacketEvent {
    private final Player player;
    private PacketContainer packet;

    /** player is null for a status packet, which goes to a client that has not joined. */
    public PacketEvent(PacketContainer packet, Player player) {
        this.packet = packet;
        this.player = player;
    }

    public PacketContainer getPacket() {
        return packet;
    }

    public void setPacket(PacketContainer packet) {
        this.packet = packet;
    }

    public PacketType getPacketType() {
        return packet.getType();
    }

    /** Nothing in the stand-in server cancels a packet. */
    public boolean isCancelled() {
        return false;
    }

    public Player getPlayer() {
        return player;
    }
}
