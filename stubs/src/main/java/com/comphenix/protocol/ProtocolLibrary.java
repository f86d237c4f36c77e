/* Stand-in for the ProtocolLib type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package com.comphenix.protocol;

public final class ProtocolLibrary {
    private static volatile ProtocolManager protocolManager;

    private ProtocolLibrary() {
    }

    public static ProtocolManager getProtocolManager() {
        return protocolManager;
    }

    /** Called by the stand-in server, which plays the ProtocolLib plug-in's part. */
    public static void setProtocolManager(ProtocolManager manager) {
        protocolManager = manager;
    }
}
