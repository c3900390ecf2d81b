/*
 * Builds the item stacks for GUIs and later recognises them by persistent data tags. Filler panes
 * get the GUI_ITEM key with the value "blank". The two page navigation heads get BUTTON_NAMESPACE
 * with the value "button". Both keys are static and are set by the constructor, so an instance
 * must be built before any create or check method runs. Each navigation head is built once through
 * SkullAPI.fromTexture, stored in a field, and that same stack is returned on every later call.
 * The is-checks only test whether a key is present, while the get-value methods return the stored
 * string.
 */
package me.draderix.api.gui.basic;

import lombok.Getter;

import me.draderix.api.skull.SkullAPI;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.utils.Text;

/**
 * Factory for standard Backpacks gui common items.
 * <p>
 * Builds page navigation buttons and blank glass pane fillers.
 * </p>
 */
public class BasicGuiItems {

    /**
     * Set by the constructor; building another instance replaces it.
     */
    @Getter
    private static BasicGuiItems instance;
    /**
     * Null until the first construction, and reassigned on every construction.
     */
    public static NamespacedKey GUI_ITEM, BUTTON_NAMESPACE;

    /**
     * Built on the first call and then reused, so the display name from Settings is read only once
     * per instance.
     */
    private ItemStack basicPageNextStack;
    private ItemStack basicPagePreviousStack;

    public BasicGuiItems(Plugin plugin) {
        instance = this;
        // Tag readers compare against these key names, so renaming them stops items tagged earlier
        // from being recognised.
        GUI_ITEM = new NamespacedKey(plugin, "GUI_ITEM");
        BUTTON_NAMESPACE = new NamespacedKey(plugin, "BUTTON_NAMESPACE");
    }

    /**
     * Creates a blank stained glass pane item stack.
     *
     * @param glassColor color of the glass pane to use
     * @param glowing    whether the item stack have enchantment glint
     * @return a blank stained glass pane item stack
     */
    public ItemStack createBlankStainedGlassPane(GlassColors glassColor, boolean glowing) {
        ItemStack stack = new ItemStack(glassColor.getGlassPaneMaterial());
        ItemMeta meta = stack.getItemMeta();
        // With no meta the stack comes back untagged, so isGuiItem reports false for it.
        if (meta == null) {
            return stack;
        }
        // A single-space name replaces the material's default name, which leaves the tooltip title
        // visually empty.
        meta.displayName(Text.toComponent(" "));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_DYE, ItemFlag.HIDE_PLACED_ON);
        if (glowing) {
            // The glint comes from a chain of runtime fallbacks. First it uses the glint override
            // method. If that method is missing, it adds UNBREAKING. If that field is missing too,
            // it looks the enchantment up by its legacy name. In either fallback the enchantment
            // is hidden by HIDE_ENCHANTS, and the true argument lifts the level restriction.
            try {
                meta.setEnchantmentGlintOverride(true);
            }
            catch (NoSuchMethodError ignore) {
                try {
                    meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                }
                catch (NoSuchFieldError e) {
                    Enchantment glint = Enchantment.getByName("DURABILITY");
                    if (glint != null) {
                        meta.addEnchant(glint, 1, true);
                    }
                }
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
        }
        // Both calls share one try block, so a missing setMaxStackSize also skips setHideTooltip
        // and the pane then stacks normally and shows its tooltip.
        try {
            meta.setMaxStackSize(1);
            meta.setHideTooltip(true);
        } catch (NoSuchMethodError ignored) {}

        PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
        persistentDataContainer.set(GUI_ITEM, PersistentDataType.STRING, "blank");
        // The meta is a separate object, so the name, flags and tag only take effect once it is
        // written back here.
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Creates a blank stained glass pane item stack.
     *
     * @param glassColor  color of the glass pane to use
     * @param displayName name to display on glass pane
     * @param glowing     whether the item stack have enchantment glint
     * @return a blank stained glass pane item stack
     */
    public ItemStack createBlankStainedGlassPane(GlassColors glassColor, String displayName, boolean glowing) {
        ItemStack stack = new ItemStack(glassColor.getGlassPaneMaterial());
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }
        meta.displayName(Text.toComponent(displayName));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_DYE, ItemFlag.HIDE_PLACED_ON);
        if (glowing) {
            try {
                meta.setEnchantmentGlintOverride(true);
            }
            catch (NoSuchMethodError ignore) {
                try {
                    meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                }
                catch (NoSuchFieldError e) {
                    Enchantment glint = Enchantment.getByName("DURABILITY");
                    if (glint != null) {
                        meta.addEnchant(glint, 1, true);
                    }
                }
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
        }
        try {
            meta.setMaxStackSize(1);
            // The tooltip is hidden only for a blank name: "   " hides it, while "Close" stays
            // visible. This happens only when setMaxStackSize exists.
            if (displayName.isBlank()) {
                meta.setHideTooltip(true);
            }
        } catch (NoSuchMethodError ignored) {}

        PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
        persistentDataContainer.set(GUI_ITEM, PersistentDataType.STRING, "blank");
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Creates a "Next Page" navigation button item.
     */
    public ItemStack basicNextPageButton() {
        if (basicPageNextStack != null) {
            return basicPageNextStack;
        }
        // fromTexture works locally and synchronously, so building this button needs no network
        // lookup.
        ItemStack skull = SkullAPI.fromTexture("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZjMyY2E2NjA1NmI3Mjg2M2U5OGY3ZjMyYmQ3ZDk0YzdhMGQ3OTZhZjY5MWM5YWMzYTkxMzYzMzEzNTIyODhmOSJ9fX0=");

        ItemMeta meta = skull.getItemMeta();
        if (meta == null) {
            return skull;
        }
        meta.displayName(Text.toComponent(Settings.PAGE_NEXT_CUSTOM_ITEM_DATA.displayName()));

        PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
        // Both navigation buttons store the same value, so this tag marks an item as a page button
        // but does not say which direction it goes.
        persistentDataContainer.set(BUTTON_NAMESPACE, PersistentDataType.STRING, "button");
        skull.setItemMeta(meta);
        // The stack is cached only after its meta has been applied; the early return above leaves
        // the field null, so the next call tries again.
        basicPageNextStack = skull;
        return skull;
    }

    /**
     * Creates a "Previous Page" navigation button item.
     */
    public ItemStack basicPreviousPageButton() {
        if (basicPagePreviousStack != null) {
            return basicPagePreviousStack;
        }
        ItemStack skull = SkullAPI.fromTexture("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODY5NzFkZDg4MWRiYWY0ZmQ2YmNhYTkzNjE0NDkzYzYxMmY4Njk2NDFlZDU5ZDFjOTM2M2EzNjY2YTVmYTYifX19");

        ItemMeta meta = skull.getItemMeta();
        if (meta == null) {
            return skull;
        }
        meta.displayName(Text.toComponent(Settings.PAGE_PREVIOUS_CUSTOM_ITEM_DATA.displayName()));

        PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
        persistentDataContainer.set(BUTTON_NAMESPACE, PersistentDataType.STRING, "button");
        skull.setItemMeta(meta);
        // Stored for reuse in the same way as the next-page button.
        basicPagePreviousStack = skull;
        return skull;
    }

    /**
     * Checks whether the given item stack is a Backpacks GUI item.
     *
     * @param stack the stack to check
     * @return {@code true} if it has the gui-item persistent data tag
     */
    public boolean isGuiItem(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        // Checking hasItemMeta first avoids building a fresh meta for plain stacks.
        if (!stack.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }
        PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
        // Only the key's presence matters, so a stack tagged with any string under GUI_ITEM counts
        // as a GUI item.
        return persistentDataContainer.has(GUI_ITEM, PersistentDataType.STRING);
    }

    @Nullable
    public String getGuiItemValue(ItemStack stack) {
        // Reuses isGuiItem, so null or untagged stacks return null before any meta is read.
        if (!isGuiItem(stack)) {
            return null;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return null;
        }
        PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
        return persistentDataContainer.get(GUI_ITEM, PersistentDataType.STRING);
    }

    /**
     * Works like isGuiItem but checks the button key; the items built in this class carry only one
     * of the two keys each.
     */
    public boolean isPageButtonItem(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (!stack.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }
        PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
        return persistentDataContainer.has(BUTTON_NAMESPACE, PersistentDataType.STRING);
    }

    @Nullable
    public String getPageButtonValue(ItemStack stack) {
        // Returns "button" for the heads made here, or null for stacks that are null or untagged.
        if (!isPageButtonItem(stack)) {
            return null;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return null;
        }
        PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
        return persistentDataContainer.get(BUTTON_NAMESPACE, PersistentDataType.STRING);
    }

}
