/*
 * Turns invisibility potion events into progress-tracking calls. Gaining or changing the effect
 * starts tracking at the clock's current instant, and removing or clearing it stops tracking. A
 * join with the effect already present also starts tracking. Because start does nothing for a
 * player already tracked, repeated ADDED or CHANGED events are harmless.
 */
package games.dmg.spigotstealth;

import java.time.Clock;
import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.potion.PotionEffectType;

/** Starts and stops progress tracking as players gain and lose invisibility. */
public final class InvisibilityEffectListener implements Listener {
    private final QualifyingInvisibilityService progression;
    private final Clock clock;

    public InvisibilityEffectListener(QualifyingInvisibilityService progression, Clock clock) {
        this.progression = Objects.requireNonNull(progression, "progression");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    @EventHandler
    public void onPotionEffect(EntityPotionEffectEvent event) {
        // Events on non-player entities, and events for any other effect type, are ignored.
        if (!(event.getEntity() instanceof Player player)
                || !PotionEffectType.INVISIBILITY.equals(event.getModifiedType())) {
            return;
        }
        switch (event.getAction()) {
            case ADDED, CHANGED -> progression.start(player.getUniqueId(), clock.instant());
            case REMOVED, CLEARED -> progression.stop(player.getUniqueId());
        }
    }

    /** NORMAL priority runs after StealthSessionListener's LOWEST join handler. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Covers a player who is already invisible at join. Here, and in the potion handler, are
        // the only places this listener starts tracking.
        if (event.getPlayer().hasPotionEffect(PotionEffectType.INVISIBILITY)) {
            progression.start(event.getPlayer().getUniqueId(), clock.instant());
        }
    }
}
