// Stand-in server (not the real Paper): an online player: inventory, open view, cursor, permissions, recipes, sounds and resource packs.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

public final class StandInPlayer extends StandInEntity implements Player {
    final StandInServer.Known known;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInView ownView = new StandInView(new StandInInventory.Crafting(this, InventoryType.CRAFTING), this);
    private StandInView view = ownView;
    ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking;
    private final Set<NamespacedKey> discovered = new HashSet<>();
    /** Sounds played to this player and resource packs sent, as the console showed them. */
    public final List<String> sounds = new ArrayList<>();
    public final List<String> resourcePacks = new ArrayList<>();

    StandInPlayer(StandInServer server, StandInServer.Known known) {
        super(server, known.uuid, EntityType.PLAYER);
        this.known = known;
    }

    @Override
    public String getName() { return known.name; }

    /**
     * Prints the name and the text, with colour codes stripped, to the console and the captured
     * output; Paper sends the text to the player's client.
     */
    @Override
    public void sendMessage(String message) { server.print(getName() + ": " + StandInServer.stripCodes(message)); }

    @Override
    public boolean isOp() { return known.op; }

    @Override
    public boolean hasPermission(String name) { return server.hasPermission(known, name); }

    @Override
    public StandInPlayerInventory getInventory() { return inventory; }

    @Override
    public InventoryView getOpenInventory() { return view; }

    StandInView view() { return view; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is called here, unlike Paper, where a listener can cancel the
        // opening and keep the current view.
        if (view != ownView) closeInventory();
        StandInInventory top = (StandInInventory) inventory;
        view = top instanceof StandInInventory.Anvil anvil ? new StandInView.Anvil(anvil, this, null) : new StandInView(top, this);
        top.addViewer(this);
        return view;
    }

    /** Opens a view the server made (an anvil with its text). */
    void openView(StandInView newView) {
        if (view != ownView) closeInventory();
        view = newView;
        ((StandInInventory) newView.getTopInventory()).addViewer(this);
    }

    @Override
    public void closeInventory() {
        StandInView old = view;
        view = ownView;
        server.getPluginManager().callEvent(new InventoryCloseEvent(old));
        StandInInventory top = (StandInInventory) old.getTopInventory();
        top.removeViewer(this);
        if (top instanceof StandInInventory.Crafting grid) {
            for (ItemStack stack : grid.getMatrix()) give(stack);
            grid.clear();
        }
        ItemStack carried = cursor;
        cursor = null;
        give(carried);
    }

    /** Puts a stack into the inventory, dropping what does not fit. */
    void give(ItemStack stack) {
        if (StandInInventory.empty(stack)) return;
        for (ItemStack rest : inventory.addItem(stack).values()) getWorld().dropItem(getLocation(), rest);
    }

    @Override
    public GameMode getGameMode() { return gameMode; }

    @Override
    public boolean discoverRecipe(NamespacedKey recipe) { return discovered.add(recipe); }

    @Override
    public boolean undiscoverRecipe(NamespacedKey recipe) { return discovered.remove(recipe); }

    @Override
    public boolean hasDiscoveredRecipe(NamespacedKey recipe) { return discovered.contains(recipe); }

    @Override
    public PlayerProfile getPlayerProfile() { return server.createProfile(getUniqueId(), getName()); }

    @Override
    public boolean isOnline() { return server.getPlayer(getUniqueId()) == this; }

    @Override
    public Player getPlayer() { return isOnline() ? this : null; }

    @Override
    public boolean hasPlayedBefore() { return known.playedBefore; }

    @Override
    public boolean isSneaking() { return sneaking; }

    /**
     * Does nothing here; Paper resends the player's inventory contents to the client.
     */
    @Override
    public void updateInventory() { }

    @Override
    public void playSound(Entity entity, Sound sound, float volume, float pitch) {
        // The entity argument is ignored and nothing is played: the call is only recorded in
        // sounds and printed, while Paper plays the sound at that entity for this player.
        String line = "sound " + sound + " volume " + volume + " pitch " + pitch;
        sounds.add(line);
        server.print(getName() + " ~ " + line);
    }

    @Override
    public void setResourcePack(String url, byte[] hash, Component prompt) { setResourcePack(url, hash, prompt, false); }

    @Override
    public void setResourcePack(String url, byte[] hash, Component prompt, boolean force) {
        // Nothing is sent to a client: the request is only recorded and printed, with the hash in
        // hex or a dash when it is null.
        String line = "resource pack " + url + " sha1 " + (hash == null ? "-" : HexFormat.of().formatHex(hash))
                + (force ? " (required)" : "") + (prompt == null ? "" : " prompt: " + StandInServer.plain(prompt));
        resourcePacks.add(line);
        server.print(getName() + " ~ " + line);
    }

    @Override
    public String toString() { return "StandInPlayer{name=" + getName() + "}"; }
}
