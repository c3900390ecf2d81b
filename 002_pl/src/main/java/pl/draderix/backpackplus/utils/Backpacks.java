/*
 * Reads and writes backpack state kept in an item's persistent data container under keys
 * namespaced to the plugin: tier, used flag, UUID and database type. A fresh backpack item carries
 * a tier and a used flag of 0. setBackpackUsed gives it a random UUID, sets the flag to 1 and
 * creates a matching database record. getBackpackUUID and getBackpackTier let other code map an
 * item back to that record. getBackpackContentLore turns backpack inventory pages into coloured
 * lore lines that count their contents.
 */
package pl.draderix.backpackplus.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import pl.draderix.backpackplus.BackpackContent.Backpack;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.Database.Database;

public class Backpacks {

    /**
     * Sets custom model data, a colour-translated name, used = 0 and the tier. isBackpackItemStack
     * relies on the model data together with the tier tag to recognise the result.
     */
    public static ItemStack backpackItemStack(String displayName, int tier , int customModelId, Material backpackMaterial) {
        ItemStack backpackStack = new ItemStack(backpackMaterial);
        ItemMeta meta = backpackStack.getItemMeta();
        meta.setCustomModelData(customModelId);
        meta.setDisplayName(Utils.setColour(displayName));
        PersistentDataContainer backpackData = meta.getPersistentDataContainer();
        NamespacedKey backpackTierKey = new NamespacedKey(BackpackPlus.getInstance(), "backpackTier");
        NamespacedKey backpackUsed = new NamespacedKey(BackpackPlus.getInstance(), "backpackUsed");
        backpackData.set(backpackUsed, PersistentDataType.INTEGER, 0);
        backpackData.set(backpackTierKey, PersistentDataType.INTEGER, tier);
        backpackStack.setItemMeta(meta);

        return backpackStack;
    }

    /**
     * Writes exactly the same meta and tags as backpackItemStack.
     */
    public static ItemStack backpackBlock (String displayName, int tier , int customModelId, Material backpackMaterial) {
        ItemStack backpackStack = new ItemStack(backpackMaterial);
        ItemMeta meta = backpackStack.getItemMeta();
        meta.setCustomModelData(customModelId);
        meta.setDisplayName(Utils.setColour(displayName));
        PersistentDataContainer backpackData = meta.getPersistentDataContainer();
        NamespacedKey backpackTierKey = new NamespacedKey(BackpackPlus.getInstance(), "backpackTier");
        NamespacedKey backpackUsed = new NamespacedKey(BackpackPlus.getInstance(), "backpackUsed");
        backpackData.set(backpackUsed, PersistentDataType.INTEGER, 0);
        backpackData.set(backpackTierKey, PersistentDataType.INTEGER, tier);
        backpackStack.setItemMeta(meta);

        return backpackStack;
    }

    /**
     * Only an explicit value of 1 counts as used; a missing flag or 0 reads as unused.
     */
    public static boolean backpackIsUsed(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        PersistentDataContainer backpackData = meta.getPersistentDataContainer();
        NamespacedKey backpackUsed = new NamespacedKey(BackpackPlus.getInstance(), "backpackUsed");
        if (backpackData.has(backpackUsed, PersistentDataType.INTEGER)) {
            return backpackData.get(backpackUsed, PersistentDataType.INTEGER) == 1;
        } else {
            return false;
        }
    }

    /**
     * Returns 0 when the item has no tier tag; requireNonNull throws if the stack has no meta.
     */
    public static int getBackpackTier(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        PersistentDataContainer backpackData = Objects.requireNonNull(meta).getPersistentDataContainer();
        NamespacedKey backpackTierKey = new NamespacedKey(BackpackPlus.getInstance(), "backpackTier");
        if (backpackData.has(backpackTierKey, PersistentDataType.INTEGER)) {
            return backpackData.get(backpackTierKey, PersistentDataType.INTEGER);
        } else {
            return 0;
        }

    }

    /**
     * Each call makes a new UUID and a new database record, even for a stack that already carries
     * a UUID.
     */
    public static void setBackpackUsed(ItemStack stack, Player player) {
        UUID backpackUUID = UUID.randomUUID();

        NamespacedKey backpackUUIDKey = new NamespacedKey(BackpackPlus.getInstance(), "backpackUUID");
        NamespacedKey backpackUsed = new NamespacedKey(BackpackPlus.getInstance(), "backpackUsed");
        NamespacedKey backpackTierKey = new NamespacedKey(BackpackPlus.getInstance(), "backpackTier");
        NamespacedKey database = new NamespacedKey(BackpackPlus.getInstance(), "database");
        // A stacked backpack is split: one copy becomes the used backpack
        if (stack.getAmount() > 1 ) {
            int stackAmount = stack.getAmount();
            stack.setAmount(stackAmount - 1);
            // The copy is taken after the decrement, so its amount is then forced back to 1.
            ItemStack backpackStack = new ItemStack(stack);
            backpackStack.setAmount(1);

            ItemMeta meta = backpackStack.getItemMeta();
            PersistentDataContainer backpackData = Objects.requireNonNull(meta).getPersistentDataContainer();
            backpackData.set(backpackUUIDKey, PersistentDataType.STRING, backpackUUID.toString());
            backpackData.set(backpackUsed, PersistentDataType.INTEGER, 1);
            // Records which database type the backpack was created under, by the enum constant's
            // name.
            backpackData.set(database, PersistentDataType.STRING, Database.getInstance().getDatabaseType().name());
            backpackStack.setItemMeta(meta);

            // Falls back to tier 1 when the tag is missing.
            int backpackTier = backpackData.getOrDefault(backpackTierKey, PersistentDataType.INTEGER, 1);

            Backpack playerBackpack = new Backpack(backpackUUID, player.getUniqueId(), backpackTier);

            // firstEmpty returns -1 when every slot is filled, so the copy is dropped at the
            // player's feet rather than lost.
            if (player.getInventory().firstEmpty() == -1) {
                player.getLocation().getWorld().dropItem(player.getLocation(), backpackStack);
            } else {
                player.getInventory().addItem(backpackStack);
            }

            Database.getInstance().database.createBackpack(playerBackpack);

        } else {

            // With a single item, the given stack itself is tagged in place, with no copy and no
            // hand-out.
            ItemMeta meta = stack.getItemMeta();
            PersistentDataContainer backpackData = Objects.requireNonNull(meta).getPersistentDataContainer();
            backpackData.set(backpackUUIDKey, PersistentDataType.STRING, backpackUUID.toString());
            backpackData.set(backpackUsed, PersistentDataType.INTEGER, 1);
            stack.setItemMeta(meta);

            int backpackTier = backpackData.getOrDefault(backpackTierKey, PersistentDataType.INTEGER, 1);

            Backpack playerBackpack = new Backpack(backpackUUID, player.getUniqueId(), backpackTier);
            Database.getInstance().database.createBackpack(playerBackpack);
        }
    }

    /**
     * Returns null for a null stack, a stack without meta, or one never marked used;
     * UUID.fromString throws if the stored text is not a UUID.
     */
    public static UUID getBackpackUUID(ItemStack stack) {
        if (stack == null) {
            return null;
        } else {
            ItemMeta meta = stack.getItemMeta();
            if (meta == null) {
                return null;
            } else {
                PersistentDataContainer backpackData = Objects.requireNonNull(meta).getPersistentDataContainer();
                NamespacedKey backpackUUIDKey = new NamespacedKey(BackpackPlus.getInstance(), "backpackUUID");
                if (backpackData.has(backpackUUIDKey, PersistentDataType.STRING)) {
                    return UUID.fromString(Objects.requireNonNull(backpackData.get(backpackUUIDKey, PersistentDataType.STRING)));
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Both conditions are needed: custom model data alone or a tier tag alone is not enough.
     */
    public static boolean isBackpackItemStack(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (stack.hasItemMeta() && stack.getItemMeta().hasCustomModelData()) {
            PersistentDataContainer persistentDataContainer = stack.getItemMeta().getPersistentDataContainer();
            NamespacedKey backpackTierKey = new NamespacedKey(BackpackPlus.getInstance(), "backpackTier");
            return persistentDataContainer.has(backpackTierKey, PersistentDataType.INTEGER);
        }
        return false;
    }

    /**
     * Lore starts with a blank spacer line. Named items are totalled per display name and the rest
     * per material, across all pages.
     */
    public static List<String> getBackpackContentLore(List<Inventory> backpackInventories) {
        List<String> lore = new ArrayList<>();

        lore.add(" ");

        Map<Material, Integer> defaultItems = new HashMap<>();
        Map<String, Integer> customItems = new HashMap<>();

        for (var page : backpackInventories) {
            for (var item : page.getContents()) {
                // Skip empty slots and the page navigation items
                if (item == null || item.getType() == Material.BLACK_STAINED_GLASS_PANE || item.getType() == Material.PLAYER_HEAD || item == InventoryItems.pagePrevious() || item == InventoryItems.pageNext())
                    continue;
                // Stacks with the same display name merge; for example, stacks of 32 and 16 with
                // one name give a single line of 48.
                if (item.hasItemMeta() && Objects.requireNonNull(item.getItemMeta()).hasDisplayName()) {
                    // Logs one info line for every named item counted.
                    BackpackPlus.getInstance().getLogger().info("Custom Name: " + (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) + " ItemType: " + item.getType().name() + " DisplayName: " + item.getItemMeta().getDisplayName());
                    customItems.merge(item.getItemMeta().getDisplayName(), item.getAmount(), Integer::sum);
                } else {
                    defaultItems.merge(item.getType(), item.getAmount(), Integer::sum);
                }
            }
        }


        // Only the plain materials are sorted by amount, largest first.
        Map<Material, Integer> defaultItemsAmountSorted = Utils.sortByDescending(defaultItems);


        // Named items come first, in hash map order; the display name is appended after colour
        // translation, so its own codes are kept as written.
        customItems.forEach((displayName, amount) -> lore.add(Utils.setColour("#f9c100" + (amount) + "x #dadada") + displayName));
        defaultItemsAmountSorted.forEach((material, amount) -> {
            StringBuilder requireName = new StringBuilder();
            // Each line has the form "#f9c100<amount>x #dadada<name>" before setColour translates
            // it.
            requireName.append("#f9c100").append(amount).append("x #dadada");

            // Turn e.g. DIAMOND_SWORD into "Diamond Sword"
            String[] matSentences = material.name().split("_");
            StringBuilder materialName = new StringBuilder();

            if (matSentences.length > 1) {
                for (String sentence : matSentences) {
                    String replaced = Utils.firstLetterUpper(sentence);
                    // The separator is added once the builder already holds text, so "DIAMOND" is
                    // followed by " " and then "SWORD".
                    materialName.append(materialName.length() > 1 ? " " : "").append(replaced);
                }
            } else {
                // Single-word materials such as STONE skip the loop and just pass through
                // firstLetterUpper.
                materialName.append(Utils.firstLetterUpper(matSentences[0]));
            }

            requireName.append(materialName);
            lore.add(Utils.setColour(requireName.toString()));
        });


        return lore;
    }


}
