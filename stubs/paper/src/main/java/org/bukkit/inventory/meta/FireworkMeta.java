// Stand-in for the Paper API (not the real Paper): the meta of a firework rocket.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect);

    List<FireworkEffect> getEffects();

    void removeEffect(int index);

    @Override
    FireworkMeta clone();
}
