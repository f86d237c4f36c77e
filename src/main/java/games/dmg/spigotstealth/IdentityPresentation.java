/*
 * Operations to conceal and reveal a player and to reapply that state to an observer or after a
 * sleep policy change.
 */
package games.dmg.spigotstealth;

import org.bukkit.entity.Player;

public interface IdentityPresentation {
    void conceal(Player player);

    void reveal(Player player);

    void refreshForObserver(Player observer);

    void refreshSleepCountPolicy();
}
