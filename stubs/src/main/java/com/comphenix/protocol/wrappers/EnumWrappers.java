/* Stand-in for the ProtocolLib type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package com.comphenix.protocol.wrappers;

public final class EnumWrappers {
    private EnumWrappers() {
    }

    public enum PlayerInfoAction {
        ADD_PLAYER,
        UPDATE_LISTED
    }

    public enum NativeGameMode {
        SURVIVAL
    }
}
