/*
 * Builds and recognises inventory-menu items: filler glass panes tagged under GUI_ITEM with the
 * value "blank", and skull page buttons tagged under BUTTON_NAMESPACE with "button". The
 * constructor creates both keys from the plugin and stores itself as the shared instance, so it
 * must run before any build or check method, because they all read the static keys. Builders write
 * the tag into the item's persistent data container, and the is/get methods read it back to tell
 * these items from ordinary ones. Newer meta calls are wrapped in catches so panes can still be
 * built where the server API lacks them.
 */
package me.draderix.api.gui.basic;

import lombok.Getter;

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
import pl.draderix.backpackplus.utils.SkullUtil;
import pl.draderix.backpackplus.utils.Text;

public class BasicGuiItems {
    /**
     * Both keys are static but are assigned only in the constructor, so they stay null until an
     * instance exists; a later construction replaces them with keys from that plugin.
     */
    public static NamespacedKey GUI_ITEM;
    public static NamespacedKey BUTTON_NAMESPACE;
    /**
     * Lombok's getInstance() returns the most recently constructed object, or null before any
     * construction.
     */
    @Getter
    private static BasicGuiItems instance;
    /**
     * Page buttons are cached here after their first successful build and then returned as the
     * same objects.
     */
    private ItemStack basicPageNextStack;
    private ItemStack basicPagePreviousStack;

    public BasicGuiItems(Plugin plugin) {
        instance = this;
        GUI_ITEM = new NamespacedKey(plugin, "GUI_ITEM");
        BUTTON_NAMESPACE = new NamespacedKey(plugin, "BUTTON_NAMESPACE");
    }

    public ItemStack createBlankStainedGlassPane(GlassColors glassColor, boolean glowing) {
        ItemStack stack = new ItemStack(glassColor.getGlassPaneMaterial());
        ItemMeta meta = stack.getItemMeta();

        // Without meta the bare pane is returned untagged, so isGuiItem reports false for it.
        if (meta == null) {
            return stack;
        }

        // A single space replaces the material's default name.
        meta.displayName(Text.toComponent(" "));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_DYE, ItemFlag.HIDE_PLACED_ON);

        if (glowing) {
            // Glint fallback chain: the glint override where the method exists; otherwise
            // UNBREAKING at level 1 with the level restriction bypassed; if that constant is
            // missing, the enchantment looked up by the name DURABILITY, skipped when the lookup
            // returns null.
            try {
                meta.setEnchantmentGlintOverride(true);
            } catch (NoSuchMethodError ignore) {
                try {
                    meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                } catch (NoSuchFieldError e) {
                    Enchantment glint = Enchantment.getByName("DURABILITY");
                    if (glint != null) {
                        meta.addEnchant(glint, 1, true);
                    }
                }
                // Only the fallbacks add a real enchantment, so only they hide enchantments from
                // the tooltip.
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
        }
        // Both calls share one try, so if setMaxStackSize is missing, setHideTooltip is skipped
        // too and the pane keeps its tooltip.
        try {
            meta.setMaxStackSize(1);
            meta.setHideTooltip(true);
        } catch (NoSuchMethodError ignored) {
        }

        PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
        persistentDataContainer.set(GUI_ITEM, PersistentDataType.STRING, "blank");

        stack.setItemMeta(meta);

        return stack;
    }

    /**
     * Same steps as the two-argument variant but with a caller-chosen name; displayName must be
     * non-null because isBlank is called on it.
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
            } catch (NoSuchMethodError ignore) {
                try {
                    meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                } catch (NoSuchFieldError e) {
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
            // The tooltip is hidden only for an empty or whitespace name, e.g. "  " hides it while
            // "Close" stays visible.
            if (displayName.isBlank()) meta.setHideTooltip(true);
        } catch (NoSuchMethodError ignored) {
        }

        PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
        persistentDataContainer.set(GUI_ITEM, PersistentDataType.STRING, "blank");

        stack.setItemMeta(meta);

        return stack;
    }

    /**
     * After the first build, every call returns the same cached stack, so editing the returned
     * item changes what later calls return. If meta is null, nothing is cached and the skull is
     * rebuilt on each call.
     */
    public ItemStack basicNextPageButton() {
        if (basicPageNextStack != null) {
            return basicPageNextStack;
        }

        ItemStack skull = SkullUtil.createSkullFromUrl("http://textures.minecraft.net/texture/2b4e34d04d3a565f61668c709307c3519a4f706a69f0de20d2f03bdbc17e9205");
        ItemMeta meta = skull.getItemMeta();

        if (meta == null) {
            return skull;
        }

        // The name is read from Settings once; a cached button keeps it even if the setting
        // changes.
        meta.displayName(Text.toComponent(Settings.PAGE_NEXT_CUSTOM_ITEM_DATA.displayName()));

        PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
        persistentDataContainer.set(BUTTON_NAMESPACE, PersistentDataType.STRING, "button");

        skull.setItemMeta(meta);
        basicPageNextStack = skull;

        return skull;
    }

    /**
     * Mirrors basicNextPageButton with its own cache field and display name.
     */
    public ItemStack basicPreviousPageButton() {
        if (basicPagePreviousStack != null) {
            return basicPagePreviousStack;
        }

        ItemStack skull = SkullUtil.createSkullFromUrl("http://textures.minecraft.net/texture/1fc2611fbabe4e799062f6b470ac5ae727e32ef00d2b115d38656e341c128936");
        ItemMeta meta = skull.getItemMeta();

        if (meta == null) {
            return skull;
        }

        meta.displayName(Text.toComponent(Settings.PAGE_PREVIOUS_CUSTOM_ITEM_DATA.displayName()));

        PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
        persistentDataContainer.set(BUTTON_NAMESPACE, PersistentDataType.STRING, "button");

        skull.setItemMeta(meta);
        basicPagePreviousStack = skull;

        return skull;
    }

    /**
     * Only the presence of a STRING under GUI_ITEM is checked, not its content.
     */
    public boolean isGuiItem(ItemStack stack) {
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
        return persistentDataContainer.has(GUI_ITEM, PersistentDataType.STRING);
    }

    /**
     * Returns null for null, meta-less or untagged stacks, otherwise the stored value, e.g.
     * "blank" for panes.
     */
    @Nullable
    public String getGuiItemValue(ItemStack stack) {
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
     * Buttons carry BUTTON_NAMESPACE but not GUI_ITEM, so isGuiItem returns false for them and
     * this check tells them apart from filler.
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
