/* Stand-in for the ProtocolLib type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package com.comphenix.protocol.events;

/** Listeners run in this order. */
public enum ListenerPriority {
    NORMAL,
    HIGHEST
}
