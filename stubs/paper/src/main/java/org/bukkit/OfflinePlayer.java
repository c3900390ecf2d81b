// Stand-in for the Paper API (not the real Paper): a player known to the server, online or not.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.entity.Player;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean isOp();

    Player getPlayer();

    boolean hasPlayedBefore();

    PlayerProfile getPlayerProfile();
}
