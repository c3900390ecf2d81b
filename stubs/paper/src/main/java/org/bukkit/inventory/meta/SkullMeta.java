// Stand-in for the Paper API (not the real Paper): the meta of a player head.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {
    void setPlayerProfile(PlayerProfile profile);

    void setOwnerProfile(org.bukkit.profile.PlayerProfile profile);

    @Override
    SkullMeta clone();
}
