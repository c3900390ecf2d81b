// Stand-in server (not the real Paper): an entity of the one world: metadata, position; a dropped item is one.
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInEntity implements Entity {
    protected final StandInServer server;
    private final UUID uuid;
    private final EntityType type;
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();

    StandInEntity(StandInServer server, UUID uuid, EntityType type) {
        this.server = server;
        this.uuid = uuid;
        this.type = type;
    }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public EntityType getType() { return type; }

    /**
     * Every entity here reports the same fixed location, unlike Paper, which gives the entity's
     * actual position.
     */
    @Override
    public Location getLocation() { return new Location(getWorld(), 0.5, 64, 0.5); }

    @Override
    public World getWorld() { return server.world(); }

    @Override
    public void sendMessage(String message) { }

    @Override
    public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }

    @Override
    public void sendMessage(Component message) { sendMessage(StandInServer.plain(message)); }

    /**
     * Gives the enum constant's name, e.g. ITEM; Paper gives the entity's displayed name.
     */
    @Override
    public String getName() { return type.name(); }

    @Override
    public Server getServer() { return server; }

    @Override
    public boolean isOp() { return false; }

    @Override
    public boolean hasPermission(String name) { return false; }

    @Override
    public synchronized void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        // Bukkit rejects a null value or one without an owning plug-in; this stub checks neither.
        List<MetadataValue> values = metadata.computeIfAbsent(metadataKey, k -> new ArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == newMetadataValue.getOwningPlugin());
        values.add(newMetadataValue);
    }

    @Override
    public synchronized List<MetadataValue> getMetadata(String metadataKey) {
        return new ArrayList<>(metadata.getOrDefault(metadataKey, List.of()));
    }

    @Override
    public synchronized boolean hasMetadata(String metadataKey) {
        return !metadata.getOrDefault(metadataKey, List.of()).isEmpty();
    }

    @Override
    public synchronized void removeMetadata(String metadataKey, Plugin owningPlugin) {
        List<MetadataValue> values = metadata.get(metadataKey);
        if (values != null) values.removeIf(v -> v.getOwningPlugin() == owningPlugin);
    }

    /** An item lying in the world. */
    static final class Item extends StandInEntity implements org.bukkit.entity.Item {
        private ItemStack stack;

        Item(StandInServer server, ItemStack stack) {
            super(server, UUID.randomUUID(), EntityType.ITEM);
            this.stack = stack;
        }

        @Override
        public ItemStack getItemStack() { return stack; }

    }
}
