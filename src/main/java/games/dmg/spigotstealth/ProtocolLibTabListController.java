/*
 * Builds ProtocolLib packets that change a single observer's tab list. remove sends a
 * player-info-remove packet naming one UUID. add sends a player-info packet that adds the player's
 * profile and marks the entry as listed. Each packet goes to the given observer only, so different
 * players can be shown different tab lists.
 */
package games.dmg.spigotstealth;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedGameProfile;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Player;

/** Sends tab-list packets to one observer alone. */
public final class ProtocolLibTabListController implements TabListController {
    private final ProtocolManager protocolManager;

    public ProtocolLibTabListController(ProtocolManager protocolManager) {
        this.protocolManager = Objects.requireNonNull(protocolManager, "protocolManager");
    }

    @Override
    public void remove(Player observer, UUID playerId) {
        PacketContainer packet = protocolManager.createPacket(PacketType.Play.Server.PLAYER_INFO_REMOVE);
        // The removed ids travel as a list of UUIDs, and this call always sends exactly one.
        packet.getUUIDLists().write(0, List.of(playerId));
        protocolManager.sendServerPacket(observer, packet);
    }

    @Override
    public void add(Player observer, Player player) {
        PacketContainer packet = protocolManager.createPacket(PacketType.Play.Server.PLAYER_INFO);
        // With only these two actions, the client reads just the profile and the listed flag
        // (true) from the entry data. The latency of 0 and the null display name are not applied.
        packet.getPlayerInfoActions().write(0, EnumSet.of(
                EnumWrappers.PlayerInfoAction.ADD_PLAYER, EnumWrappers.PlayerInfoAction.UPDATE_LISTED));
        // Index 1: the action set is the packet's first collection field. The game mode is not
        // among the actions, so the client ignores it.
        packet.getPlayerInfoDataLists().write(1, List.of(new PlayerInfoData(
                player.getUniqueId(), 0, true, EnumWrappers.NativeGameMode.SURVIVAL,
                WrappedGameProfile.fromPlayer(player), null)));
        protocolManager.sendServerPacket(observer, packet);
    }
}
