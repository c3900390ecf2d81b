// Stand-in server (not the real Paper): the one world: dropped items and the blocks the console names.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

import java.util.ArrayList;
import java.util.List;

public final class StandInWorld implements World {
    private final StandInServer server;
    final List<StandInEntity.Item> items = new ArrayList<>();

    StandInWorld(StandInServer server) { this.server = server; }

    /** A block of the world at a location. */
    record StandInBlock(Material getType, Location getLocation) implements Block { }

    @Override
    public String getName() { return "world"; }

    @Override
    public synchronized org.bukkit.entity.Item dropItem(Location location, ItemStack item) {
        StandInEntity.Item entity = new StandInEntity.Item(server, item.clone());
        items.add(entity);
        server.print("world: dropped " + StandInServer.describe(item));
        return entity;
    }

    @Override
    public org.bukkit.entity.Item dropItemNaturally(Location location, ItemStack item) { return dropItem(location, item); }

    synchronized StandInEntity.Item lastDropped() { return items.isEmpty() ? null : items.get(items.size() - 1); }

    synchronized void remove(StandInEntity.Item item) { items.remove(item); }
}
