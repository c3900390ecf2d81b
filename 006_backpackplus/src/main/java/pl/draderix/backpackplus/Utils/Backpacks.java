/*
 * Builds, recognises and reads backpack items. Each one is a dyed item whose persistent data,
 * under the plugin's namespaced keys, holds a tier, a used flag and, once in use, a UUID. The
 * three tier factories build fresh items from Settings values, and isBackpackItemStack and
 * getBackpackTier compare against or read that data. setBackpackUsed turns an unused backpack into
 * an owned one by writing a UUID and the used flag and recording a PlayerBackpack through the
 * database holder. getBackpackContentLore turns a backpack inventory into lore lines listing the
 * total amount of each material.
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

import pl.draderix.backpackplus.Backpack;
import pl.draderix.backpackplus.Database.Database;
import pl.draderix.backpackplus.Player.PlayerBackpack;
import pl.draderix.backpackplus.Settings.Settings;

public class Backpacks {

    /**
     * Returns ItemStack of First Backpack Tier
     */
    public static ItemStack backpackTierBasic() {
        // Material, tier number and custom model data differ across the three factories, while the
        // keys and layout stay the same, which is what lets isBackpackItemStack and
        // getBackpackTier recognise any tier.
        ItemStack backpack = new ItemStack(Material.BROWN_DYE);
        ItemMeta backpackMeta = backpack.getItemMeta();
        backpackMeta.setDisplayName(Utils.setColour(Settings.Backpack_Tier_1.BACKPACK_NAME));

        PersistentDataContainer backpackData = backpackMeta.getPersistentDataContainer();
        NamespacedKey backpackTierKey = new NamespacedKey(Backpack.getInstance(), "backpackTier");
        NamespacedKey backpackUsed = new NamespacedKey(Backpack.getInstance(), "backpackUsed");
        // New backpacks start with used = 0, so backpackIsUsed returns false until setBackpackUsed
        // writes 1.
        backpackData.set(backpackUsed, PersistentDataType.INTEGER, 0);
        backpackData.set(backpackTierKey, PersistentDataType.INTEGER, 1);

        // isBackpackItemStack checks only that some custom model data exists, not this exact
        // value.
        backpackMeta.setCustomModelData(800001);

        backpack.setItemMeta(backpackMeta);
        return backpack;
    }

    /**
     * Returns ItemStack of Second Backpack Tier
     */
    public static ItemStack backpackTierGolden() {
        ItemStack backpack = new ItemStack(Material.MAGENTA_DYE);
        ItemMeta backpackMeta = backpack.getItemMeta();
        backpackMeta.setDisplayName(Utils.setColour(Settings.Backpack_Tier_2.BACKPACK_NAME));

        PersistentDataContainer backpackData = backpackMeta.getPersistentDataContainer();
        NamespacedKey backpackTierKey = new NamespacedKey(Backpack.getInstance(), "backpackTier");
        NamespacedKey backpackUsed = new NamespacedKey(Backpack.getInstance(), "backpackUsed");
        backpackData.set(backpackUsed, PersistentDataType.INTEGER, 0);
        backpackData.set(backpackTierKey, PersistentDataType.INTEGER, 2);

        backpackMeta.setCustomModelData(800002);

        backpack.setItemMeta(backpackMeta);
        return backpack;
    }

    /**
     * Returns ItemStack of Third Backpack Tier
     */
    public static ItemStack backpackTierDiamond() {
        ItemStack backpack = new ItemStack(Material.LIGHT_BLUE_DYE);
        ItemMeta backpackMeta = backpack.getItemMeta();
        backpackMeta.setDisplayName(Utils.setColour(Settings.Backpack_Tier_3.BACKPACK_NAME));

        PersistentDataContainer backpackData = backpackMeta.getPersistentDataContainer();
        NamespacedKey backpackTierKey = new NamespacedKey(Backpack.getInstance(), "backpackTier");
        NamespacedKey backpackUsed = new NamespacedKey(Backpack.getInstance(), "backpackUsed");
        backpackData.set(backpackUsed, PersistentDataType.INTEGER, 0);
        backpackData.set(backpackTierKey, PersistentDataType.INTEGER, 3);

        backpackMeta.setCustomModelData(800003);

        backpack.setItemMeta(backpackMeta);
        return backpack;
    }

    /**
     * Checks if the backpack ItemStack is used
     */
    public static boolean backpackIsUsed(ItemStack stack) {
        // Returns true only when the used key holds exactly 1. Missing key or 0 gives false.
        ItemMeta meta = stack.getItemMeta();
        PersistentDataContainer backpackData = meta.getPersistentDataContainer();
        NamespacedKey backpackUsed = new NamespacedKey(Backpack.getInstance(), "backpackUsed");
        if (backpackData.has(backpackUsed, PersistentDataType.INTEGER)) {
            return backpackData.get(backpackUsed, PersistentDataType.INTEGER) == 1;
        }
        return false;
    }

    /**
     * Getting backpack tier if the ItemStack is a backpack, 0 otherwise
     */
    public static int getBackpackTier(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        PersistentDataContainer backpackData = Objects.requireNonNull(meta).getPersistentDataContainer();
        NamespacedKey backpackTierKey = new NamespacedKey(Backpack.getInstance(), "backpackTier");

        // Any item without the tier key, including plain dyes, returns 0. Throws if the item has
        // no meta.
        if (backpackData.has(backpackTierKey, PersistentDataType.INTEGER)) {
            return backpackData.get(backpackTierKey, PersistentDataType.INTEGER);
        }
        return 0;
    }

    /**
     * Marks a backpack as used, gives it a new UUID and creates it in the database
     * @param itemStack ItemStack of the interacted backpack
     * @param player player that interacted
     */
    public static void setBackpackUsed(ItemStack itemStack, Player player) {
        // The UUID is made once and used both on the item and in the database record, which ties
        // the two together.
        UUID backpackUUID = UUID.randomUUID();

        // A stacked backpack is split so only one item gets the UUID. For example, with a stack of
        // 3, the held stack drops to 2 and a new single used backpack is handed out.
        if (itemStack.getAmount() > 1) {
            int stackAmount = itemStack.getAmount();
            itemStack.setAmount(stackAmount - 1);

            // The copy is made after the decrement, so it starts at the reduced amount, and
            // setAmount(1) on the next line brings it back to one.
            ItemStack backpackStack = new ItemStack(itemStack); // item stack with 1 amount
            backpackStack.setAmount(1);
            ItemMeta meta = backpackStack.getItemMeta();
            PersistentDataContainer backpackData = Objects.requireNonNull(meta).getPersistentDataContainer();
            NamespacedKey backpackUUIDKey = new NamespacedKey(Backpack.getInstance(), "backpackUUID");
            NamespacedKey backpackUsed = new NamespacedKey(Backpack.getInstance(), "backpackUsed");
            NamespacedKey backpackTierKey = new NamespacedKey(Backpack.getInstance(), "backpackTier");
            backpackData.set(backpackUUIDKey, PersistentDataType.STRING, backpackUUID.toString());
            backpackData.set(backpackUsed, PersistentDataType.INTEGER, 1);
            backpackStack.setItemMeta(meta);

            // The container still belongs to meta after setItemMeta, so the tier is read from the
            // same data. A missing tier defaults to 1.
            final int backpackTier = backpackData.getOrDefault(backpackTierKey, PersistentDataType.INTEGER, 1);
            PlayerBackpack playerBackpack = new PlayerBackpack(backpackUUID, player.getUniqueId(), backpackTier);

            // firstEmpty() returns -1 when no slot is free, and in that case the new backpack is
            // dropped at the player's feet instead of added.
            if (player.getInventory().firstEmpty() == -1)
                player.getLocation().getWorld().dropItem(player.getLocation(), backpackStack);
            else
                player.getInventory().addItem(backpackStack);

            // Recording runs after the item has been given or dropped. The record pairs the
            // backpack UUID with the owner's UUID and tier.
            Database.getInstance().database.createBackpack(playerBackpack);
        } else {
            // A single backpack is marked in place, so the item the caller passed in becomes the
            // used backpack.
            ItemMeta meta = itemStack.getItemMeta();
            PersistentDataContainer backpackData = Objects.requireNonNull(meta).getPersistentDataContainer();
            NamespacedKey backpackUUIDKey = new NamespacedKey(Backpack.getInstance(), "backpackUUID");
            NamespacedKey backpackUsed = new NamespacedKey(Backpack.getInstance(), "backpackUsed");
            NamespacedKey backpackTierKey = new NamespacedKey(Backpack.getInstance(), "backpackTier");
            backpackData.set(backpackUUIDKey, PersistentDataType.STRING, backpackUUID.toString());
            backpackData.set(backpackUsed, PersistentDataType.INTEGER, 1);
            itemStack.setItemMeta(meta);

            final int backpackTier = backpackData.getOrDefault(backpackTierKey, PersistentDataType.INTEGER, 1);
            PlayerBackpack playerBackpack = new PlayerBackpack(backpackUUID, player.getUniqueId(), backpackTier);

            Database.getInstance().database.createBackpack(playerBackpack);
        }
    }

    /**
     * Get backpack UUID from backpack ItemStack
     * @param stack Backpack ItemStack
     * @return UUID of the backpack, or null if it has none
     */
    public static UUID getBackpackUUID(ItemStack stack) {
        // Null item, null meta and no UUID key all give null, so callers must check the result.
        if (stack == null) return null;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return null;
        PersistentDataContainer backpackData = Objects.requireNonNull(meta).getPersistentDataContainer();
        NamespacedKey backpackUUIDKey = new NamespacedKey(Backpack.getInstance(), "backpackUUID");
        if (backpackData.has(backpackUUIDKey, PersistentDataType.STRING)) {
            // UUID.fromString throws IllegalArgumentException if the stored string is not a valid
            // UUID.
            return UUID.fromString(Objects.requireNonNull(backpackData.get(backpackUUIDKey, PersistentDataType.STRING)));
        }
        return null;
    }

    /**
     * Check if the ItemStack is a backpack -> backpack material, custom model data and a tier
     */
    public static boolean isBackpackItemStack(ItemStack itemStack) {
        if (itemStack == null) return false;
        // Builds all three tier items on every call just to read their materials, so any brown,
        // magenta or light blue dye passes this first check.
        if (itemStack.getType() != backpackTierBasic().getType() && itemStack.getType() != backpackTierGolden().getType() && itemStack.getType() != backpackTierDiamond().getType()) return false;
        // Custom model data must be present, and the tier key (checked below) is what separates a
        // backpack from a dye with model data.
        if (!itemStack.hasItemMeta() || !itemStack.getItemMeta().hasCustomModelData()) return false;
        final PersistentDataContainer persistentDataContainer = itemStack.getItemMeta().getPersistentDataContainer();
        NamespacedKey backpackTierKey = new NamespacedKey(Backpack.getInstance(), "backpackTier");
        return persistentDataContainer.has(backpackTierKey, PersistentDataType.INTEGER);
    }

    /**
     * Creates a "item lore" from the inventory that contains given items "name"
     */
    public static List<String> getBackpackContentLore(Inventory backpackInventory) {
        List<String> lore = new ArrayList<>();
        // The lore always starts with a blank line, so an empty inventory still yields a one-line
        // list.
        lore.add(" ");
        ItemStack[] contents = backpackInventory.getContents();
        Map<Material, Integer> itemsAmount = new HashMap<>();

        // Amounts are summed per material across all slots. For example, slots of 32 and 16
        // cobblestone give one entry of 48. Empty slots come back as null and are skipped.
        for (ItemStack item : contents) {
            if (item == null) continue;
            if (!itemsAmount.containsKey(item.getType()))
                itemsAmount.put(item.getType(), item.getAmount());
            else
                itemsAmount.replace(item.getType(), itemsAmount.get(item.getType()) + item.getAmount());
        }
        // Lines are added in the iteration order of the map returned by Utils.sortByDescending.
        Map<Material, Integer> itemsAmountSorted = Utils.sortByDescending(itemsAmount);
        itemsAmountSorted.forEach((name, amount) -> {
            String matName = name.name();
            String[] matSentences = matName.split("_");
            StringBuilder requireName = new StringBuilder();
            // Each line is the amount, an "x", then the material name, with colour codes that
            // Utils.setColour converts on the line where it is added.
            requireName.append("#f9c100").append(amount).append("x #dadada");
            StringBuilder materialName = new StringBuilder();
            if (matSentences.length > 1) {
                for (String sentence : matSentences) {
                    String replaced = Utils.firstLetterUpper(sentence);
                    // Splitting the enum name on "_" and capitalising each part produces a
                    // readable name. The check on the builder's length adds a space before every
                    // word after the first.
                    materialName.append(materialName.length() > 1 ? " " : "").append(replaced);
                }
            } else {
                materialName.append(Utils.firstLetterUpper(matSentences[0]));
            }
            requireName.append(materialName);
            lore.add(Utils.setColour(requireName.toString()));
        });
        return lore;
    }
}
