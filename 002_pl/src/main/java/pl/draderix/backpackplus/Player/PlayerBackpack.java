/*
 * Holds one backpack's id, owner, tier and items, and converts its contents between a JSON string
 * and a Bukkit inventory. The constructors set the ids and tier, then call loadInventory, which
 * reads the content string into the inventory. encodeInventory writes the inventory back out in
 * the same slot and encoded item format. The two directions meet only through the content field
 * and its getter and setter.
 */
package pl.draderix.backpackplus.Player;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.Backpack;
import pl.draderix.backpackplus.Utils.Utils;

public class PlayerBackpack {

    private final UUID backpackUUID;
    private final UUID backpackOwner;

    public int getBackpackTier() {
        return backpackTier;
    }

    private final int backpackTier;

    private Inventory backpackInventory;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Defaults to an empty JSON array, so the three-argument constructor loads a backpack with no
     * items.
     */
    private String content = "[]";

    public PlayerBackpack(UUID backpackUUID, UUID playerUUID, int backpackTier, String bcontent) {
        this.backpackUUID = backpackUUID;
        this.backpackOwner = playerUUID;
        this.backpackTier = backpackTier;
        this.content = bcontent;
        this.backpackInventory = loadInventory();
    }

    public PlayerBackpack(UUID backpackUUID, UUID playerUUID, int backpackTier) {
        this.backpackUUID = backpackUUID;
        this.backpackOwner = playerUUID;
        this.backpackTier = backpackTier;
        this.backpackInventory = loadInventory();
    }

    public Inventory getBackpackInventory() {
        return backpackInventory;
    }

    public Inventory loadInventory() {
        // On the first call the inventory is created with the tier's size and a colour-translated
        // title. On later calls it is cleared so that old items do not stay beside the loaded
        // ones.
        if(backpackInventory == null) backpackInventory = Bukkit.createInventory(null, Backpack.getInstance().getSizeFromTier(backpackTier), Utils.setColour(Backpack.getInstance().getNameFromTier(backpackTier)));
        else if(!backpackInventory.isEmpty()) backpackInventory.clear();
        Gson gson = new Gson();
        Type listType = new TypeToken<List<BContent>>(){}.getType();
        // Each entry pairs a slot index with an encoded item. An entry for slot 3 puts its decoded
        // item in slot 3 and leaves the other slots empty.
        List<BContent> loadedContent = gson.fromJson(this.content, listType);
        for (BContent bContent : loadedContent) {
            int slot = bContent.getSlot();
            String encodedItem = bContent.getContent();
            ItemStack item = Utils.decodeItemStack(encodedItem);
            backpackInventory.setItem(slot, item);
        }

        return backpackInventory;
    }

    public String encodeInventory() {
        List<BContent> itemContent = new ArrayList<>();
        for (int i = 0; i < backpackInventory.getSize(); i++) {
            ItemStack item = backpackInventory.getItem(i);
            // Empty slots are skipped, so the JSON lists only occupied slots with their indexes.
            // The result is not stored in content, so loadInventory sees it only after setContent.
            if (item != null) {
                String encodedItem = Utils.encodeItemStack(item);
                BContent content = new BContent(i, encodedItem);
                itemContent.add(content);
            }
        }
        Gson gson = new Gson();
        String json = gson.toJson(itemContent);
        return json;
    }

    public UUID getBackpackUUID() {
        return backpackUUID;
    }

    public UUID getBackpackOwner() {
        return backpackOwner;
    }



}
