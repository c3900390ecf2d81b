/*
 * Builds GUI items and tags them with persistent-data keys so that later checks can tell filler
 * panes and page buttons apart from ordinary items. The constructor must run first, because it
 * sets the shared instance and both static keys that every method reads; until then both keys are
 * null. Glass panes are tagged under GUI_ITEM with the value "blank", and skull buttons under
 * BUTTON_NAMESPACE with the value "button". The two check methods test only whether a key is
 * present as a STRING, never its value.
 */
package me.draderix.api.gui.basic;

import me.draderix.utils.SkullCreator;
import me.draderix.utils.Utils;
import me.draderix.utils.item.CustomItem;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public class BasicGuiItems {
	private static BasicGuiItems instance;
	public static NamespacedKey GUI_ITEM;
	public static NamespacedKey BUTTON_NAMESPACE;
	/**
	 * Each construction replaces the static instance and rebuilds both keys under the given
	 * plugin's namespace.
	 */
	public BasicGuiItems(Plugin plugin) {
		instance = this;
		GUI_ITEM = new NamespacedKey(plugin, "GUI_ITEM");
		BUTTON_NAMESPACE = new NamespacedKey(plugin, "BUTTON_NAMESPACE");
	}
	public ItemStack createBlankStainedGlassPane(GlassColors glassColor, boolean glowing) {
		// The single-space display name leaves the pane's visible title empty.
		CustomItem item = new CustomItem(glassColor.getGlassPaneMaterial(), " ");
		item.addItemFlags(
				ItemFlag.HIDE_ATTRIBUTES,
				ItemFlag.HIDE_DYE,
				ItemFlag.HIDE_PLACED_ON
		);
		item.setGlowing(glowing);

		PersistentDataContainer persistentDataContainer = item.getPersistentDataContainer();
		// When no container is available, the pane is returned untagged, so isGuiItem later
		// reports false for it.
		if(persistentDataContainer != null) {
			persistentDataContainer.set(GUI_ITEM, PersistentDataType.STRING, "blank");
			item.updateMeta();
		}
		return item.getStack();
	}
	/**
	 * Takes the same steps as the overload above, but passes the caller's display name to
	 * CustomItem instead of a blank one.
	 */
	public ItemStack createBlankStainedGlassPane(GlassColors glassColor, String displayName, boolean glowing) {
		CustomItem item = new CustomItem(glassColor.getGlassPaneMaterial(), displayName);
		item.addItemFlags(
				ItemFlag.HIDE_ATTRIBUTES,
				ItemFlag.HIDE_DYE,
				ItemFlag.HIDE_PLACED_ON
		);
		item.setGlowing(glowing);
		PersistentDataContainer persistentDataContainer = item.getPersistentDataContainer();
		if(persistentDataContainer != null) {
			persistentDataContainer.set(GUI_ITEM, PersistentDataType.STRING, "blank");
			item.updateMeta();
		}
		return item.getStack();
	}
	public ItemStack skullGuiButtonItem(String encodedURL, String displayName) {
		ItemStack stack = SkullCreator.itemFromBase64(encodedURL);
		ItemMeta meta = stack.getItemMeta();
		// Without meta, the skull is returned unnamed and untagged, so isPageButtonItem reports
		// false for it.
		if(meta == null) {
			return stack;
		}
		PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
		persistentDataContainer.set(BUTTON_NAMESPACE, PersistentDataType.STRING, "button");
		// Colour codes are translated here, so "&2&l→" becomes a bold coloured arrow.
		meta.setDisplayName(Utils.setColour(displayName));
		stack.setItemMeta(meta);
		return stack;
	}
	public ItemStack basicNextPageButton() {
		// Passes a fixed encoded skull string and the name "&2&l→"; the previous-page button
		// differs only in its string and its "&c&l←" name.
		return skullGuiButtonItem("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMmI0ZTM0ZDA0ZDNhNTY1ZjYxNjY4YzcwOTMwN2MzNTE5YTRmNzA2YTY5ZjBkZTIwZDJmMDNiZGJjMTdlOTIwNSJ9fX0=", "&2&l→");
	}
	public ItemStack basicPreviousPageButton() {
		return skullGuiButtonItem("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWZjMjYxMWZiYWJlNGU3OTkwNjJmNmI0NzBhYzVhZTcyN2UzMmVmMDBkMmIxMTVkMzg2NTZlMzQxYzEyODkzNiJ9fX0=", "&c&l←");
	}
	/**
	 * A null stack or a stack without meta returns false before any meta is read.
	 */
	public boolean isGuiItem(ItemStack stack) {
		if(stack == null) {
			return false;
		}
		if(!stack.hasItemMeta()) {
			return false;
		}
		ItemMeta meta = stack.getItemMeta();
		if(meta == null) {
			return false;
		}
		PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
		return persistentDataContainer.has(GUI_ITEM, PersistentDataType.STRING);
	}
	/**
	 * Panes from this class carry only GUI_ITEM and buttons only BUTTON_NAMESPACE, so each check
	 * is false for the other kind.
	 */
	public boolean isPageButtonItem(ItemStack stack) {
		if(stack == null) {
			return false;
		}
		if(!stack.hasItemMeta()) {
			return false;
		}
		ItemMeta meta = stack.getItemMeta();
		if(meta == null) {
			return false;
		}
		PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
		return persistentDataContainer.has(BUTTON_NAMESPACE, PersistentDataType.STRING);
	}
	public static BasicGuiItems getInstance() {
		// Returns null until the constructor has run.
		return instance;
	}
}
