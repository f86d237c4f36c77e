/*
 * Lowers the online player count in server status responses by the number of concealed players.
 * The edit runs inside a ServerPingCompatibilityGuard, so a failure reading or writing the ping is
 * swallowed, the response goes out unchanged, and this listener logs a warning once.
 */
package games.dmg.spigotstealth;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedServerPing;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.plugin.Plugin;

public final class ProtocolLibServerListPingListener extends PacketAdapter {
    private final Supplier<Set<UUID>> concealedPlayerIds;
    private final ServerPingCompatibilityGuard compatibilityGuard;

    public ProtocolLibServerListPingListener(
            Plugin plugin,
            Supplier<Set<UUID>> concealedPlayerIds,
            Consumer<String> warningLog) {
        super(plugin, PacketType.Status.Server.SERVER_INFO);
        this.concealedPlayerIds = Objects.requireNonNull(concealedPlayerIds, "concealedPlayerIds");
        this.compatibilityGuard = new ServerPingCompatibilityGuard(warningLog);
    }

    @Override
    public void onPacketSending(PacketEvent event) {
        compatibilityGuard.run(() -> {
            // The ping is changed in place. Example: 10 online with 3 concealed shows 7; 2 online
            // with 3 concealed shows 0 because visibleOnlineCount floors at zero.
            WrappedServerPing ping = event.getPacket().getServerPings().read(0);
            int visiblePlayers = ServerListPingVisibility.visibleOnlineCount(
                    ping.getPlayersOnline(), concealedPlayerIds.get().size());
            ping.setPlayersOnline(visiblePlayers);
        });
    }
}
