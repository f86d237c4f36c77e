/* Stand-in for the ProtocolLib type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package com.comphenix.protocol.wrappers;

import java.util.UUID;

/** One entry of a tab-list packet. The stand-in server reads only its profile and listed flag. */
public final class PlayerInfoData {
    private final boolean listed;
    private final WrappedGameProfile profile;

    public PlayerInfoData(UUID profileId, int latency, boolean listed, EnumWrappers.NativeGameMode gameMode,
            WrappedGameProfile profile, WrappedChatComponent displayName) {
        this.listed = listed;
        this.profile = profile;
    }

    public boolean isListed() {
        return listed;
    }

    public WrappedGameProfile getProfile() {
        return profile;
    }
}
