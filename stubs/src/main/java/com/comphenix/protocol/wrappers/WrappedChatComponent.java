/* Stand-in for the ProtocolLib type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package com.comphenix.protocol.wrappers;

import games.dmg.standin.ChatComponent;

/** Wraps the server's chat component, whose handle is the stand-in server's ChatComponent. */
public final class WrappedChatComponent {
    private final ChatComponent handle;

    private WrappedChatComponent(ChatComponent handle) {
        this.handle = handle;
    }

    public static WrappedChatComponent fromJson(String json) {
        return new WrappedChatComponent(new ChatComponent(json));
    }

    public static WrappedChatComponent fromHandle(Object handle) {
        return new WrappedChatComponent((ChatComponent) handle);
    }

    public String getJson() {
        return handle.json();
    }

    public Object getHandle() {
        return handle;
    }
}
