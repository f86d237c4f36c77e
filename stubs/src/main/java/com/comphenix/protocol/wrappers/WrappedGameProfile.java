/* Stand-in for the ProtocolLib type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package com.comphenix.protocol.wrappers;

import java.util.UUID;

import org.bukkit.entity.Player;

public final class WrappedGameProfile {
    private final UUID id;
    private final String name;

    public WrappedGameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public static WrappedGameProfile fromPlayer(Player player) {
        return new WrappedGameProfile(player.getUniqueId(), player.getName());
    }

    public UUID getUUID() {
        return id;
    }

    public String getName() {
        return name;
    }
}
