// Stand-in for the Paper API (not the real Paper): a living entity.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
}
