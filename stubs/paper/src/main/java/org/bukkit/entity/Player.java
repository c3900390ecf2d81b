// Stand-in for the Paper API (not the real Paper): an online player.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    PlayerProfile getPlayerProfile();

    boolean isSneaking();

    void updateInventory();

    void playSound(Entity entity, Sound sound, float volume, float pitch);

    void setResourcePack(String url, byte[] hash, Component prompt);

    void setResourcePack(String url, byte[] hash, Component prompt, boolean force);
}
