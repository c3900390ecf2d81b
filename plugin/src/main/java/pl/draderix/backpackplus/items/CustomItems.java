/*
 * Builds the stacks the GUIs use as fillers, overfill markers, page buttons and loading
 * placeholders. Each configured stack passes through create, which picks a base item from the
 * config data. It then applies the name, model, glint and tooltip and writes one persistent tag.
 * Fillers and overfill markers share one tag value, and both page buttons share another, so the
 * tag alone cannot tell them apart.
 */
package pl.draderix.backpackplus.items;

import me.draderix.api.gui.basic.BasicGuiItems;
import me.draderix.api.gui.basic.GlassColors;
import me.draderix.api.skull.SkullAPI;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import pl.draderix.backpackplus.settings.CustomItemData;
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.utils.Text;

/**
 * GUI items built from the Gui section of the config. Fillers carry BasicGuiItems.GUI_ITEM and
 * page buttons BasicGuiItems.BUTTON_NAMESPACE, so they are never stored as backpack contents.
 */
public final class CustomItems {

    private CustomItems() {
    }

    public static ItemStack getFillingStack() {
        return create(Settings.FILLING_CUSTOM_ITEM_DATA, BasicGuiItems.GUI_ITEM, "blank");
    }

    public static ItemStack getOverfillStack() {
        return create(Settings.OVERFILL_CUSTOM_ITEM_DATA, BasicGuiItems.GUI_ITEM, "blank");
    }

    public static ItemStack getPageNextStack() {
        return create(Settings.PAGE_NEXT_CUSTOM_ITEM_DATA, BasicGuiItems.BUTTON_NAMESPACE, "button");
    }

    public static ItemStack getPagePreviousStack() {
        return create(Settings.PAGE_PREVIOUS_CUSTOM_ITEM_DATA, BasicGuiItems.BUTTON_NAMESPACE, "button");
    }

    /**
     * Placeholder shown in a slot while its contents load.
     */
    public static ItemStack getLoadingStack() {
        // This comes from a fixed light-gray pane rather than from config, and it skips create, so
        // it gets no name or tag from here.
        return BasicGuiItems.getInstance().createBlankStainedGlassPane(GlassColors.Light_Gray, false);
    }

    /**
     * The base is chosen in a fixed order: a custom model wins over a skull, and a glass pane is
     * the fallback. For example, data with both a custom model and a skull hash gives a plain
     * stack of its material that carries the model id.
     */
    private static ItemStack create(CustomItemData data, NamespacedKey key, String value) {
        ItemStack stack;
        if (data.isCustomModel()) {
            stack = new ItemStack(data.material());
        } else if (data.isSkull()) {
            stack = SkullAPI.fromTexture(data.skullHash());
        } else {
            stack = BasicGuiItems.getInstance().createBlankStainedGlassPane(data.glassColor(), data.displayName(), data.glow());
        }

        ItemMeta meta = stack.getItemMeta();
        // The name is set again for every base, so skull and material stacks get the configured
        // name too.
        meta.displayName(Text.toComponent(data.displayName()));
        if (data.isCustomModel()) meta.setCustomModelData(data.customModelId());
        if (data.glow()) meta.setEnchantmentGlintOverride(true);
        if (data.hideTooltip()) meta.setHideTooltip(true);

        PersistentDataContainer container = meta.getPersistentDataContainer();
        // Any GUI_ITEM tag is cleared before the chosen key is written, so button stacks end up
        // tagged only with BUTTON_NAMESPACE.
        container.remove(BasicGuiItems.GUI_ITEM);
        container.set(key, PersistentDataType.STRING, value);
        stack.setItemMeta(meta);
        return stack;
    }
}
