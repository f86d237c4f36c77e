/* Stand-in for the ProtocolLib type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package com.comphenix.protocol.wrappers;

import java.util.ArrayList;
import java.util.List;

/** The server-list response: player counts and the sample of players. */
public final class WrappedServerPing {
    private int playersOnline;
    private int playersMaximum;
    private List<WrappedGameProfile> players = List.of();

    public int getPlayersOnline() {
        return playersOnline;
    }

    public void setPlayersOnline(int playersOnline) {
        this.playersOnline = playersOnline;
    }

    public int getPlayersMaximum() {
        return playersMaximum;
    }

    public void setPlayersMaximum(int playersMaximum) {
        this.playersMaximum = playersMaximum;
    }

    public List<WrappedGameProfile> getPlayers() {
        return players;
    }

    public void setPlayers(Iterable<? extends WrappedGameProfile> profiles) {
        List<WrappedGameProfile> copy = new ArrayList<>();
        profiles.forEach(copy::add);
        players = List.copyOf(copy);
    }
}
