/* Stand-in for the Bukkit/Spigot API type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.potion.PotionEffectType;

public final class EntityPotionEffectEvent {
    private final Entity entity;
    private final Action action;
    private final PotionEffectType modifiedType;

    public EntityPotionEffectEvent(Entity entity, Action action, PotionEffectType modifiedType) {
        this.entity = entity;
        this.action = action;
        this.modifiedType = modifiedType;
    }

    public Entity getEntity() {
        return entity;
    }

    public Action getAction() {
        return action;
    }

    public PotionEffectType getModifiedType() {
        return modifiedType;
    }

    public enum Action {
        ADDED,
        CHANGED,
        CLEARED,
        REMOVED
    }
}
