/*
 * Loads one backpack tier from the plugin config under "backpack-tiers.<tier>." and keeps its
 * display, crafting and item-filter settings. The constructor fails fast when the tier section is
 * missing. It then reads the scalar keys and writes defaults back for missing owner-only,
 * can-be-crafted and crafting.pattern values, saving once at the end. After that it collects the
 * recipe ingredients and parses the allowed-items list into material or stack entries and NBT
 * rules. The isAllowedItem and isAllowedNBT methods then check stacks against those lists.
 */
package pl.draderix.backpackplus.settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import me.draderix.api.ItemUtil;
import me.draderix.api.config.ConfigValues;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.enums.BackpackType;
import pl.draderix.backpackplus.items.Item;
import pl.draderix.backpackplus.items.NBTItem;
import pl.draderix.backpackplus.utils.Utils;

/**
 * Lombok generates getters for every field and setters only for the non-final ones; getGuiTitle is
 * written by hand below, so Lombok does not generate one.
 */
@Getter
@Setter
public class BackpackSettingsData extends ConfigValues {

    private final int tier;
    /**
     * The material can only be set by the constructor, and it stays null when the tier has no
     * "material" key at all.
     */
    @Setter(AccessLevel.NONE)
    private Material backpackMaterial;
    private final String displayName, guiTitle;
    private final int customModelId;
    private final String skullTexture;
    private final int size;
    private final boolean isSkull, showContent, ownerOnly;
    /**
     * Default crafting grid of three rows using the keys 1 to 9; it is replaced by the configured
     * pattern and written to the config when that is missing or empty.
     */
    private String[] pattern = {"123", "456", "789"};
    private boolean canBeCrafted;
    private final List<String> rawDescription;
    private List<Item> allowedItems;
    private List<NBTItem> allowedNbt;
    private BackpackType backpackType;
    /**
     * Maps the first character of each key under crafting.ingredient to that key's string value,
     * for use with the pattern rows.
     */
    private final HashMap<Character, String> craftingIngredient;
    private final String craftPermission, usePermission;
    /**
     * For tier 2 the key is "backpack_tier_2_recipe", so each tier gets its own recipe key.
     */
    private final NamespacedKey recipeKey;
    private final String path;

    public BackpackSettingsData(int backpackTier) {
        super(BackpackPlus.getInstance());
        this.tier = backpackTier;
        // The trailing dot lets keys be appended directly: tier 3 gives
        // "backpack-tiers.3.material".
        this.path = String.format("backpack-tiers.%s.", this.tier);
        this.recipeKey = new NamespacedKey(BackpackPlus.getInstance(), "backpack_tier_" + this.tier + "_recipe");

        // The check uses the path without the trailing dot, and the throw means no instance exists
        // for an unconfigured tier.
        if (!isSet("backpack-tiers." + this.tier)) {
            BackpackPlus.getInstance().getLogger().warning("No backpack config of the specified tier was found: " + this.tier);
            throw new IllegalArgumentException("No backpack config of the specified tier was found: " + this.tier);
        }

        craftingIngredient = new HashMap<>();
        if (getConfig().isSet(path + "material")) {
            String materialStr = getConfig().getString(path + "material");
            if (materialStr == null) {
                materialStr = Material.BROWN_DYE.name();
                BackpackPlus.getInstance().getLogger().warning("Backpack material is null at path: " + path + "material");
            }
            // Lookup is by upper-cased enum name, so "brown_dye" resolves; an unknown name falls
            // back to BROWN_DYE.
            Material material = Material.getMaterial(materialStr.toUpperCase());
            this.backpackMaterial = Objects.requireNonNullElse(material, Material.BROWN_DYE);
        }
        this.displayName = getConfig().getString(path + "displayName");
        // The camel-case "guiTitle" key wins when present; otherwise "gui-title" is read.
        this.guiTitle = isSet(path + "guiTitle") ? getString(path + "guiTitle") : getString(path + "gui-title");
        this.customModelId = getInt(path + "custom-model-id");
        this.skullTexture = getString(path + "backpack-skull-hash");
        this.size = getInt(path + "size");
        this.isSkull = getBoolean(path + "is-skull");
        this.showContent = getBoolean(path + "show-content");
        this.canBeCrafted = getBoolean(path + "can-be-crafted");
        // valueOf needs the exact enum constant name, so any other stored value throws and aborts
        // construction.
        this.backpackType = BackpackType.valueOf(getAndSaveIfNotExists(path + "type", BackpackType.DEFAULT.name()));
        this.allowedItems = new ArrayList<>();
        this.allowedNbt = new ArrayList<>();

        this.rawDescription = getStringList(path + "description");

        this.usePermission = getString(path + "permission-use");
        this.craftPermission = getString(path + "permission-craft");

        // Collects every default written below so the file is saved at most once.
        boolean saveNeed = false;
        if(!isSet(path + "owner-only")) {
            this.ownerOnly = false;
            this.set(path + "owner-only", false);
            saveNeed = true;
        }else this.ownerOnly = getBoolean(path + "owner-only");

        // Without a crafting section the tier is marked uncraftable, and that false is also
        // persisted to can-be-crafted.
        if (!isSet(path + "crafting")) {
            BackpackPlus.getInstance().getLogger().warning("Backpack crafting doesn't exist. can-be-crafted is set to false");
            this.canBeCrafted = false;
            this.set(path +"can-be-crafted", false);
            saveNeed = true;
        }

        if(!isSet(path + "crafting.pattern")) {
            this.set(path + "crafting.pattern", this.pattern);
            saveNeed = true;
            BackpackPlus.getInstance().getLogger().warning("Pattern not set at path: " + path + "crafting.pattern, default is set");
        } else {
            List<String> patternList = getStringList(path + "crafting.pattern");
            if(patternList.isEmpty()) {
                this.set(path + "crafting.pattern", this.pattern);
                saveNeed = true;
                BackpackPlus.getInstance().getLogger().warning("Pattern is empty at path: " + path + "crafting.pattern, default is set");
            } else
                this.pattern = patternList.toArray(new String[0]);
        }

        // Saving happens before the ingredients are read, so the written pattern defaults are on
        // disk even if a later step throws.
        if(saveNeed)
            this.save();

        // A missing ingredient section disables crafting only in memory; unlike the check above,
        // nothing is written back.
        final ConfigurationSection section = getConfig().getConfigurationSection(path + "crafting.ingredient");

        if (section != null) {
            for (String ingredient : section.getKeys(false)) {
                // Only the first character counts, so keys "A" and "Apple" both map to 'A' and the
                // later one overwrites the earlier one.
                char shapeKey = ingredient.charAt(0);

                String value = getConfig().getString(path + "crafting.ingredient." + ingredient);

                craftingIngredient.put(shapeKey, value);
            }
        } else {
            this.canBeCrafted = false;
            BackpackPlus.getInstance().getLogger().warning("Pattern is empty at path: " + path + "crafting.ingredient is null, can-be-crafted sets to false");
        }

        loadAllowedItems();
    }

    private void loadAllowedItems() {
        final List<String> itemsString = getConfig().getStringList(path + "allowed-items");
        // An absent or empty list leaves both allowed lists empty.
        if (itemsString.isEmpty()) return;

        for (String item : itemsString) {
            // Each entry is isolated: a bad entry is logged with the exception message and
            // skipped, and the rest still load.
            try {
                processItemEntry(item.trim());
            } catch (Exception e) {
                logWarning("Error processing item: " + item, e.getMessage());
            }
        }
    }

    /**
     * Precedence is the "nbt:" prefix first, then any string Utils accepts as base64, and only
     * then a material name.
     */
    private void processItemEntry(String item) throws IOException {
        if (item.startsWith("nbt:")) {
            processNBTItem(item);
        } else if (Utils.isValidBase64(item)) {
            processBase64Item(item);
        } else {
            processMaterialItem(item);
        }
    }

    private void processNBTItem(String item) {
        final String nbtData = item.substring(4);
        // The limit of 3 keeps later separators in the last part: "nbt:myplugin:key=sword" gives
        // myplugin, key, sword, and "a:b=c=d" gives a, b, c=d.
        final String[] parts = nbtData.split("[:=]", 3);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid NBT format. Expected: nbt:plugin:namespace=type");
        }
        final NBTItem nbtItem = new NBTItem(parts[0], parts[1], parts[2]);
        allowedNbt.add(nbtItem);
    }

    private void processBase64Item(String item) throws IOException {
        final ItemStack stack = ItemUtil.itemFromBase64(item);
        // A null decoded stack is rejected, so allowedItems never gets an Item built from null.
        if (stack == null) throw new IllegalArgumentException("Invalid base64 string");
        allowedItems.add(new Item(stack));
    }

    private void processMaterialItem(String item) {
        // Names are upper-cased before lookup, so "diamond" matches DIAMOND.
        final Material material = Material.getMaterial(item.toUpperCase());
        if (material == null) {
            throw new IllegalArgumentException("Invalid material");
        }
        allowedItems.add(new Item(material));
    }

    /**
     * The second argument is put in quotes, giving for example "Error processing item: 'reason'
     * (Tier: 2)".
     */
    private void logWarning(String message, String item) {
        BackpackPlus.getInstance().getLogger().warning(String.format("%s: '%s' (Tier: %s)", message, item, this.tier));
    }

    @Override
    public String toString() {
        // Only the length of the skull texture is printed, not the texture itself, and only the
        // recipe key's key part is shown.
        return "Backpack{" +
                "tier=" + tier +
                ", displayName='" + displayName + '\'' +
                ", guiTitle='" + guiTitle + '\'' +
                ", customModelId='" + customModelId + '\'' +
                ", skullTextureLength='" + (skullTexture == null ? "null" : String.valueOf(skullTexture.length())) + '\'' +
                ", size=" + size +
                ", isSkull=" + isSkull +
                ", showContent=" + showContent +
                ", canBeCrafted=" + canBeCrafted +
                ", description=" + rawDescription +
                ", allowedItems=" + allowedItems +
                ", backpackType=" + backpackType +
                ", craftPermission='" + craftPermission + '\'' +
                ", usePermission='" + usePermission + '\'' +
                ", recipeKey='" + recipeKey.getKey() + '}';
    }

    /**
     * A null or empty title falls back to the display name.
     */
    public String getGuiTitle() {
        return (guiTitle != null && !guiTitle.isEmpty()) ? guiTitle : displayName;
    }

    /**
     * Duplicates are judged by material alone, so adding a material already present does nothing.
     */
    public void addAllowedItem(Material material) {
        final boolean exists = allowedItems.stream().anyMatch(item -> item.getMaterial() == material);
        if (exists) return;
        this.allowedItems.add(new Item(material));
    }

    /**
     * An entry is skipped when any existing Item's equals returns true for the given stack.
     */
    public void addAllowedItem(ItemStack stack) {
        final boolean exists = allowedItems.stream().anyMatch(item -> item.equals(stack));
        if (exists) return;
        this.allowedItems.add(new Item(stack));
    }

    /**
     * An exact isSimilar match always passes. After that, a custom stack passes only by an NBT
     * rule. A plain stack is also rejected when a custom item of the same type is allowed.
     * Otherwise the material alone decides.
     */
    public boolean isAllowedItem(ItemStack stack) {
        if (stack == null) return false;

        // This is computed before the exact-match check because a plain stack of that type must be
        // refused when no exact match exists.
        final boolean hasCustomVersionInAllowed = allowedItems.stream()
                .anyMatch(item -> item.getItem() != null &&
                        item.getItem().getType() == stack.getType() &&
                        Item.isCustomItem(item.getItem()));

        final boolean exactMatch = allowedItems.stream()
                .anyMatch(item -> item.getItem() != null &&
                        item.getItem().isSimilar(stack));

        if (exactMatch) return true;

        // Because the empty check runs first, a custom stack with no NBT rules is refused here,
        // even though isAllowedNBT alone would return true.
        if (Item.isCustomItem(stack)) return !allowedNbt.isEmpty() && isAllowedNBT(stack);

        // If allowed-items holds a custom diamond sword and also the name DIAMOND_SWORD, a plain
        // diamond sword still stops here and is refused.
        if (hasCustomVersionInAllowed) return false;

        return allowedItems.stream()
                .anyMatch(item -> item.getMaterial() != null &&
                        item.getMaterial() == stack.getType());
    }

    /**
     * Permissive by default: with no NBT rules, or for a stack that is not custom, the result is
     * true.
     */
    public boolean isAllowedNBT(ItemStack stack) {
        if (stack == null) return false;
        if(allowedNbt.isEmpty()) return true;
        if (!Item.isCustomItem(stack)) return true;

        return allowedNbt.stream()
                .anyMatch(nbtItem -> nbtItem.isSameType(stack));
    }

    /**
     * Only entries with a non-null material take part; the check never looks at stack data or NBT
     * rules.
     */
    public boolean isAllowedItem(Material material) {
        return allowedItems.stream()
                .anyMatch(item -> item.getMaterial() != null &&
                        item.getMaterial() == material);
    }
}
