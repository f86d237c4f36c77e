/* Stand-in for the ProtocolLib type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package com.comphenix.protocol.utility;

import games.dmg.standin.ChatComponent;

public final class MinecraftReflection {
    private MinecraftReflection() {
    }

    /** The stand-in server's chat component class. */
    public static Class<?> getIChatBaseComponentClass() {
        return ChatComponent.class;
    }
}
