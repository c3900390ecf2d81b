/*
 * Base for a clickable item in one slot of a Page. Subclasses supply onButtonClick, and this class
 * keeps the icon, the accepted click types, an optional argument, a cooldown and a click sound.
 * Both constructors start with clicks enabled and a UI_BUTTON_CLICK sound, and differ only in
 * storing param. updateButtonIcon writes the new icon straight into the page inventory, whereas
 * updateButton only edits the meta of the stored stack.
 */
package me.draderix.api.gui.button;

import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;

import me.draderix.api.cooldowns.Cooldown;
import me.draderix.api.gui.Page;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

@Getter
public abstract class Button {


    
    private final Page page;
    private final ButtonActionKey actionKey;
    /**
     * An empty array, when no clicks are passed to the constructor, means every click type is
     * accepted; see hasAction.
     */
    private final ClickType[] availableClicks;

    @Setter
    private ItemStack buttonIcon;

    @Setter private ButtonSound onClickSound;
    private Object param;

    private final int buttonSlot;

    @Setter private Cooldown cooldown;

    @Setter private boolean availableClick;

    public Button(Page page, int buttonSlot, ButtonActionKey actionKey, ItemStack buttonIcon, ClickType... clicks) {
        this.availableClick = true;

        this.page = page;
        this.buttonSlot = buttonSlot;
        this.actionKey = actionKey;
        this.buttonIcon = buttonIcon;
        this.availableClicks = clicks;
        this.onClickSound = new ButtonSound(Sound.UI_BUTTON_CLICK);
    }

    public Button(Page page, int buttonSlot, ButtonActionKey actionKey, ItemStack buttonIcon, Object param, ClickType... clicks) {
        this.availableClick = true;

        this.page = page;
        this.buttonSlot = buttonSlot;
        this.actionKey = actionKey;
        this.buttonIcon = buttonIcon;
        this.availableClicks = clicks;
        this.param = param;
        this.onClickSound = new ButtonSound(Sound.UI_BUTTON_CLICK);
    }


    /**
     * Kod wykonywany podczas akcji button'a
     * @param page
     * @param player
     * @param event
     */
    public abstract void onButtonClick(Page page, Player player, Event event);


    public boolean hasAction(ClickType clickType) {
        // With no listed clicks any click counts, so a LEFT click returns true; with only RIGHT
        // listed, LEFT returns false.
        if (this.availableClicks.length == 0) return true;
        return Arrays.asList(this.availableClicks).contains(clickType);
    }
    public boolean hasCooldown() {
        return this.cooldown != null;
    }

    public void updateButtonIcon(ItemStack buttonIcon) {
        this.buttonIcon = buttonIcon;
        Inventory inventory = page.getInventory();
        inventory.setItem(buttonSlot, buttonIcon);
    }

    /**
     * Edits the stored stack in place without calling setItem on the inventory; buttonIcon must be
     * non-null here or this throws.
     */
    public void updateButton(ItemMeta buttonMeta) { this.buttonIcon.setItemMeta(buttonMeta); }



}
