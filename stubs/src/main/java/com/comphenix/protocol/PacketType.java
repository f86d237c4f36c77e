/* Stand-in for the ProtocolLib type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package com.comphenix.protocol;

public final class PacketType {
    private final String name;

    private PacketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static final class Play {
        public static final class Server {
            public static final PacketType TAB_COMPLETE = new PacketType("TAB_COMPLETE");
            public static final PacketType SYSTEM_CHAT = new PacketType("SYSTEM_CHAT");
            public static final PacketType CHAT = new PacketType("CHAT");
            public static final PacketType DISGUISED_CHAT = new PacketType("DISGUISED_CHAT");
            public static final PacketType PLAYER_INFO = new PacketType("PLAYER_INFO");
            public static final PacketType PLAYER_INFO_REMOVE = new PacketType("PLAYER_INFO_REMOVE");
        }
    }

    public static final class Status {
        public static final class Server {
            public static final PacketType SERVER_INFO = new PacketType("SERVER_INFO");
        }
    }
}
