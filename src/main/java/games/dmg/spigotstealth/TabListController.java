package games.dmg.spigotstealth;

import java.util.UUID;

import org.bukkit.entity.Player;

/** Changes the tab list of one observer. */
public interface TabListController {
    void remove(Player observer, UUID playerId);

    void add(Player observer, Player player);
}
