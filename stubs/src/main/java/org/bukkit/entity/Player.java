/* Stand-in for the Bukkit/Spigot API type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffectType;

public interface Player extends Entity, CommandSender {
    UUID getUniqueId();

    String getDisplayName();

    void setDisplayName(String name);

    boolean isSleepingIgnored();

    void setSleepingIgnored(boolean ignored);

    boolean hasPotionEffect(PotionEffectType type);
}
