/*
 * Loads one backpack tier's settings from the config prefix "backpack-tiers.<tier>." when the
 * object is built. The constructor reads each key, fills in defaults and writes back the missing
 * keys for owner-only, can-be-crafted and crafting pattern, then saves once. After that it reads
 * the crafting ingredients and parses the allowed-items list into plain Item entries and NBTItem
 * entries. Callers then use the getters and the isAllowedItem and isAllowedNBT checks. The setters
 * change only these fields and write nothing to the config.
 */
package pl.draderix.backpackplus.settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
import pl.draderix.backpackplus.utils.Text;
import pl.draderix.backpackplus.utils.Utils;

public class BackpackSettingsData extends ConfigValues {
    private final int tier;
    // Backpack item data
    private Material backpackMaterial;
    private final String displayName;
    private final String guiTitle;
    private final int customModelId;
    private final String skullTexture;
    private final int size;
    private final boolean isSkull;
    private final boolean showContent;
    private final boolean ownerOnly;

    /**
     * Default recipe shape of three rows with nine distinct slot characters. It is written to the
     * config when the pattern key is missing or empty, and replaced by the config list otherwise.
     */
    private String[] pattern = new String[]{"123", "456", "789"};
    private boolean canBeCrafted;
    private final List<String> description;
    private List<Item> allowedItems;
    private List<NBTItem> allowedNbt;
    private BackpackType backpackType;

    /**
     * Maps a pattern character to the ingredient string from crafting.ingredient, keyed by the
     * first character of each config key.
     */
    private final HashMap<Character, String> craftingIngredient;

    // Permissions
    private final String craftPermission;
    private final String usePermission;

    private final NamespacedKey recipeKey;
    private final String path;

    public BackpackSettingsData(int backpackTier) {
        super(BackpackPlus.getInstance());

        this.tier = backpackTier;
        // The trailing dot lets every lookup just append a key name. For tier 3, path is
        // "backpack-tiers.3." and the material key becomes "backpack-tiers.3.material".
        this.path = String.format("backpack-tiers.%s.", this.tier);

        // Gives each tier its own recipe id. Tier 2 yields "backpack_tier_2_recipe" under this
        // plugin's namespace.
        this.recipeKey = new NamespacedKey(BackpackPlus.getInstance(), "backpack_tier_" + tier + "_recipe");

        // Check if config contains a backpack with the specified tier
        if (!this.getConfig().isSet("backpack-tiers." + this.tier)) {
            BackpackPlus.getInstance().getLogger().warning("No backpack config of the specified tier was found: " + this.tier);
            // Construction fails here before any field is read, so no half-filled settings object
            // exists for an unknown tier.
            throw new IllegalArgumentException("No backpack config of the specified tier was found: " + this.tier);
        }
        this.craftingIngredient = new HashMap<>();

        if (this.getConfig().isSet(path + "material")) {
            String materialStr = this.getConfig().getString(path + "material");

            if (materialStr == null) {
                materialStr = Material.BROWN_DYE.name();
                BackpackPlus.getInstance().getLogger().warning("Backpack material is null at path: " + this.path + "material");
            }

            // Upper-casing lets "chest" in the config match CHEST. Any name that is not a Material
            // falls back to BROWN_DYE.
            Material material = Material.getMaterial(materialStr.toUpperCase());
            if (material == null) {
                this.backpackMaterial = Material.BROWN_DYE;
            } else {
                this.backpackMaterial = material;
            }
        }

        this.displayName = this.getConfig().getString(this.path + "displayName");
        // Reads "guiTitle" when that key is set and otherwise "gui-title". Both may be null, which
        // getGuiTitle handles.
        this.guiTitle = this.getConfig().isSet(this.path + "guiTitle") ? this.getConfig().getString(this.path + "guiTitle") : this.getConfig().getString(this.path + "gui-title");
        this.customModelId = this.getConfig().getInt(this.path + "custom-model-id");
        this.skullTexture = this.getConfig().getString(this.path + "backpack-skull-hash");
        this.size = this.getConfig().getInt(this.path + "size");
        this.isSkull = this.getConfig().getBoolean(this.path + "is-skull");
        this.showContent = this.getConfig().getBoolean(this.path + "show-content");
        this.canBeCrafted = this.getConfig().getBoolean(this.path + "can-be-crafted");
        // getAndSaveIfNotExists supplies DEFAULT when the key is absent. valueOf throws
        // IllegalArgumentException if the stored name matches no BackpackType constant.
        this.backpackType = BackpackType.valueOf(getAndSaveIfNotExists(this.path + "type", BackpackType.DEFAULT.name()));

        this.allowedItems = new ArrayList<>();
        this.allowedNbt = new ArrayList<>();
        this.description = Text.setColourList(this.getConfig().getStringList(this.path + "description"));
        this.usePermission = this.getConfig().getString(this.path + "permission-use");
        this.craftPermission = this.getConfig().getString(this.path + "permission-craft");

        // Collects every default written below so the file is saved once at most, instead of once
        // per change.
        boolean saveNeed = false;
        if (!this.getConfig().isSet(this.path + "owner-only")) {
            this.ownerOnly = false;
            this.getConfig().set(this.path + "owner-only", false);
            saveNeed = true;
        } else {
            this.ownerOnly = this.getConfig().getBoolean(this.path + "owner-only");
        }

        // Without a crafting section, crafting is forced off both in memory and in the config,
        // whatever can-be-crafted said.
        if (!this.getConfig().isSet(path + "crafting")) {
            BackpackPlus.getInstance().getLogger().warning("Backpack crafting doesn't exist. can-be-crafted is set to false");
            this.canBeCrafted = false;
            this.getConfig().set(this.path + "can-be-crafted", this.canBeCrafted);
            saveNeed = true;
        }
        if (!this.getConfig().isSet(this.path + "crafting.pattern")) {
            this.getConfig().set(this.path + "crafting.pattern", pattern);
            saveNeed = true;
            BackpackPlus.getInstance().getLogger().warning("Pattern not set at path: " + this.path + "crafting.pattern, default is set");
        } else {
            List<String> patternList = this.getConfig().getStringList(this.path + "crafting.pattern");
            // getStringList gives an empty list for an empty list or a value that is not a list,
            // so those cases also get the default pattern.
            if (patternList.isEmpty()) {
                this.getConfig().set(this.path + "crafting.pattern", pattern);
                saveNeed = true;
                BackpackPlus.getInstance().getLogger().warning("Pattern is empty at path: " + this.path + "crafting.pattern, default is set");
            } else {
                pattern = patternList.toArray(new String[0]);
            }
        }

        if (saveNeed) {
            this.save();
        }

        ConfigurationSection ingredientSection = this.getConfig().getConfigurationSection(this.path + "crafting.ingredient");
        if (ingredientSection != null) {
            // getKeys(false) lists only the direct children. If two keys share a first character,
            // the later put replaces the earlier value.
            for (String ingredient : ingredientSection.getKeys(false)) {
                char shapeKey = ingredient.charAt(0);
                String value = this.getConfig().getString(this.path + "crafting.ingredient." + ingredient);
                this.craftingIngredient.put(shapeKey, value);
            }
        }

        // init items and NBT items
        this.loadAllowedItems();
    }

    /**
     * Runs last in the constructor, after path is set, and fills allowedItems and allowedNbt from
     * the allowed-items string list.
     */
    private void loadAllowedItems() {
        List<String> itemsString = this.getConfig().getStringList(this.path + "allowed-items");

        // Return early if the list is empty
        if (itemsString.isEmpty()) {
            return;
        }

        for (String item : itemsString) {
            // Each entry gets its own try, so one bad entry is logged and skipped while the rest
            // still load.
            try {
                this.processItemEntry(item.trim());
            } catch (Exception e) {
                // The exception message fills the quoted part of the log line, for example "Error
                // processing item: foo: 'Invalid material' (Tier: 1)".
                logWarning("Error processing item: " + item, e.getMessage());
            }
        }
    }

    /**
     * The checks run in a fixed order: the nbt: prefix first, then valid Base64, then a material
     * name. An entry is handled by the first check it passes.
     */
    private void processItemEntry(String item) throws IOException {
        // NBT item handling
        if (item.startsWith("nbt:")) {
            processNBTItem(item);

            // Base64 encoded item handling
        } else if (Utils.isValidBase64(item)) {
            processBase64Item(item);

            // Material name handling
        } else {
            processMaterialItem(item);
        }
    }

    /**
     * With the split limit of 3, "nbt:myplugin:key=backpack" becomes the parts "myplugin", "key"
     * and "backpack". Any later ':' or '=' stays inside the third part.
     */
    private void processNBTItem(String item) {
        // Remove the "nbt:" prefix
        String nbtData = item.substring(4);

        // Split the string into its components
        // Expected format: plugin:namespace=type
        String[] parts = nbtData.split("[:=]", 3);

        // Validate the format
        if (parts.length != 3) {
            // An entry with fewer separators, such as "nbt:a:b", splits into two parts and ends up
            // here. loadAllowedItems then logs it.
            throw new IllegalArgumentException("Invalid NBT format. Expected: nbt:plugin:namespace=type");
        }

        // Create and store the NBT item
        NBTItem nbtItem = new NBTItem(parts[0], parts[1], parts[2]);
        this.allowedNbt.add(nbtItem);
    }

    private void processBase64Item(String item) throws IOException {
        ItemStack stack = ItemUtil.itemFromBase64(item);
        // Treats a null stack from decoding as invalid input, so loadAllowedItems logs it and adds
        // nothing.
        if (stack == null) {
            throw new IllegalArgumentException("Invalid base64 string");
        }
        this.allowedItems.add(new Item(stack));
    }

    private void processMaterialItem(String item) {
        Material material = Material.getMaterial(item.toUpperCase());
        if (material == null) {
            throw new IllegalArgumentException("Invalid material");
        }
        this.allowedItems.add(new Item(material));
    }

    /**
     * The arguments are used in order: message, then the quoted item text, then the tier.
     */
    private void logWarning(String message, String item) {
        BackpackPlus.getInstance().getLogger().warning(
                String.format("%s: '%s' (Tier: %s)", message, item, this.tier)
        );
    }

    @Override
    public String toString() {
        // Shows only the length of the skull texture instead of the full texture string.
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
                ", description=" + description +
                ", allowedItems=" + allowedItems +
                ", backpackType=" + backpackType +
                ", craftPermission='" + craftPermission + '\'' +
                ", usePermission='" + usePermission + '\'' +
                ", recipeKey='" + recipeKey.getKey() + '}';
    }

    public String getGuiTitle() {
        // Falls back to displayName when neither title key held a non-empty value.
        return this.guiTitle != null && !this.guiTitle.isEmpty() ? this.guiTitle : this.displayName;
    }

    /**
     * Skips the add when any existing entry has the same material, so a material appears at most
     * once.
     */
    public void addAllowedItem(Material material) {
        // If the item is already in the list, return
        boolean exists = this.allowedItems
                .stream()
                .anyMatch(item -> item.getMaterial() == material);

        if (exists) {
            return;
        }

        this.allowedItems.add(new Item(material));
    }

    /**
     * Uses Item.equals against the raw stack to detect duplicates before adding a new Item.
     */
    public void addAllowedItem(ItemStack stack) {
        // If the item is already in the list, return
        boolean exists = this.allowedItems
                .stream()
                .anyMatch(item -> item.equals(stack));

        if (exists) {
            return;
        }

        this.allowedItems.add(new Item(stack));
    }

    /**
     * An entry matches if its stored stack isSimilar to the given one, which compares type and
     * meta but ignores amount. A stack that Item.isCustomItem does not flag also matches any entry
     * with the same material.
     */
    public boolean isAllowedItem(ItemStack stack) {
        // use fast validation
        if(stack == null){
            return false;
        }

        return this.allowedItems.stream().anyMatch(item -> {
            if(item.getItem() != null && item.getItem().isSimilar(stack)){
                return true;
            }

            if (!Item.isCustomItem(stack)// Check the type of item if it's a not custom item
                    && (item.getMaterial() != null && item.getMaterial() == stack.getType())) {
                return true;
            }

            return false;
        });
    }

    /**
     * Passes when any configured NBTItem reports the stack as its type through isSameType. An
     * empty NBT list never passes.
     */
    public boolean isAllowedNBT(ItemStack stack){
        // use fast validation
        if(stack == null){
            return false;
        }

        return this.allowedNbt.stream()
                .anyMatch(nbtItem -> nbtItem.isSameType(stack));
    }

    /**
     * Checks only material entries. Entries built from a Base64 stack match only if their Item
     * carries a material.
     */
    public boolean isAllowedItem(Material material) {
        return this.allowedItems.stream()
                .anyMatch(item -> item.getMaterial() != null && item.getMaterial() == material);
    }

    public int getTier() {
        return tier;
    }

    public Material getBackpackMaterial() {
        return backpackMaterial;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getCustomModelId() {
        return customModelId;
    }

    public String getSkullTexture() {
        return skullTexture;
    }

    public int getSize() {
        return size;
    }

    public boolean isSkull() {
        return isSkull;
    }

    public boolean isShowContent() {
        return showContent;
    }

    public boolean isOwnerOnly() {
        return ownerOnly;
    }

    public String[] getPattern() {
        return pattern;
    }

    public boolean isCanBeCrafted() {
        return canBeCrafted;
    }

    public List<String> getDescription() {
        return description;
    }

    public List<Item> getAllowedItems() {
        return allowedItems;
    }

    public List<NBTItem> getAllowedNbt() {
        return allowedNbt;
    }

    public BackpackType getBackpackType() {
        return backpackType;
    }

    public HashMap<Character, String> getCraftingIngredient() {
        return craftingIngredient;
    }

    public NamespacedKey getRecipeKey() {
        return recipeKey;
    }

    @Override
    public String getPath() {
        return path;
    }

    /**
     * Changes only the in-memory pattern. The config keeps its stored pattern until another part
     * of the code saves it.
     */
    public void setPattern(String[] pattern) {
        this.pattern = pattern;
    }

    public void setCanBeCrafted(boolean canBeCrafted) {
        this.canBeCrafted = canBeCrafted;
    }

    /**
     * Replaces the list reference, so later addAllowedItem calls and lookups work on the list
     * passed in here.
     */
    public void setAllowedItems(List<Item> allowedItems) {
        this.allowedItems = allowedItems;
    }

    public void setAllowedNbt(List<NBTItem> allowedNbt) {
        this.allowedNbt = allowedNbt;
    }

    public void setBackpackType(BackpackType backpackType) {
        this.backpackType = backpackType;
    }

    public String getCraftPermission() {
        return craftPermission;
    }

    public String getUsePermission() {
        return usePermission;
    }
}
