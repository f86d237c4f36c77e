/* Stand-in server: a connected player, who prints what they receive and keeps their tab list. */
package games.dmg.standin;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.PlayerInfoData;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

final class StandInPlayer implements Player {
    final Set<PotionEffectType> effects = new HashSet<>();
    final Map<UUID, String> tabList = new LinkedHashMap<>();
    boolean op;
    private final String name;
    private final UUID id;
    private final Consumer<String> out;
    private final BiPredicate<String, Boolean> permissions;
    private String displayName;
    private boolean sleepingIgnored;

    StandInPlayer(String name, UUID id, Consumer<String> out, BiPredicate<String, Boolean> permissions) {
        this.name = name;
        this.id = id;
        this.out = out;
        this.permissions = permissions;
        this.displayName = name;
    }

    /** A packet that reached this player after the packet listeners. */
    void receive(PacketContainer packet) {
        PacketType type = packet.getType();
        if (type == PacketType.Play.Server.PLAYER_INFO) {
            Set<EnumWrappers.PlayerInfoAction> actions = packet.getPlayerInfoActions().read(0);
            for (PlayerInfoData entry : packet.getPlayerInfoDataLists().read(1)) {
                if (actions.contains(EnumWrappers.PlayerInfoAction.ADD_PLAYER) && entry.isListed()) {
                    tabList.put(entry.getProfile().getUUID(), entry.getProfile().getName());
                }
            }
        } else if (type == PacketType.Play.Server.PLAYER_INFO_REMOVE) {
            packet.getUUIDLists().read(0).forEach(tabList::remove);
        } else if (type == PacketType.Play.Server.TAB_COMPLETE) {
            List<?> suggestions = (List<?>) packet.getModifier().read(1);
            sendMessage("tab: " + String.join(", ", suggestions.stream().map(s -> ((Suggestion) s).text()).toList()));
        } else if (type == PacketType.Play.Server.SYSTEM_CHAT) {
            sendMessage(packet.getChatComponents().read(0).getJson());
        } else if (type == PacketType.Play.Server.CHAT) {
            ChatType.Bound bound = (ChatType.Bound) packet.getModifier().read(2);
            sendMessage("<" + bound.name().json() + "> " + packet.getStrings().read(0));
        }
    }

    @Override
    public void sendMessage(String message) {
        // Prints the message as one line prefixed with the player's name in brackets, where Bukkit
        // would send it to the client's chat; the tests match on these printed lines.
        out.accept("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // The answer comes only from the server's predicate, given the permission node and the op
        // flag.
        return permissions.test(permission, op);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean isSleepingIgnored() {
        return sleepingIgnored;
    }

    @Override
    public void setSleepingIgnored(boolean ignored) {
        sleepingIgnored = ignored;
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.contains(type);
    }
}
