/*
 * Defines a GUI button tied to one page and slot, with an icon, the click types it answers, and an
 * optional sound, cooldown and parameter. Page finds a button by slot and click type through
 * hasAction, then calls the subclass's onButtonClick. updateButtonIcon writes a new icon into the
 * page's inventory and resends it to viewing players.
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
import org.jetbrains.annotations.NotNull;

public abstract class Button {

    @Getter
    private final Page page;
    @Getter
    private final ButtonActionKey actionKey;
    /**
     * An empty array means the button answers every click type.
     */
    @Getter
    private final ClickType[] availableClicks;
    @Getter @Setter
    private ItemStack buttonIcon;
    @Getter @Setter
    private ButtonSound onClickSound;
    /**
     * Stays null unless the constructor taking a parameter is used.
     */
    @Getter
    private Object param;
    @Getter
    private final int buttonSlot;
    @Getter @Setter
    private Cooldown cooldown;
    @Getter @Setter
    private boolean availableClick = true;

    public Button(Page page, int buttonSlot, ButtonActionKey actionKey, ItemStack buttonIcon, ClickType... clickTypes) {
        this.page = page;
        this.buttonSlot = buttonSlot;
        this.actionKey = actionKey;
        this.buttonIcon = buttonIcon;
        this.availableClicks = clickTypes;
        // Every button starts with the UI click sound; setOnClickSound can replace it.
        this.onClickSound = new ButtonSound(Sound.UI_BUTTON_CLICK);
    }


    public Button(Page page, int buttonSlot, ButtonActionKey actionKey, ItemStack buttonIcon, Object param, ClickType... clickTypes) {
        this.page = page;
        this.buttonSlot = buttonSlot;
        this.actionKey = actionKey;
        this.buttonIcon = buttonIcon;
        this.availableClicks = clickTypes;
        this.param = param;
        this.onClickSound = new ButtonSound(Sound.UI_BUTTON_CLICK);
    }

    public abstract void onButtonClick(Page page, Player player, Event event);

    public boolean hasAction(@NotNull ClickType clickType) {
        // Example: a button built with no click types returns true for both LEFT and RIGHT.
        if(availableClicks.length == 0) return true;
        return Arrays.asList(availableClicks).contains(clickType);
    }

    public boolean hasCooldown() {
        return cooldown != null;
    }

    public void updateButtonIcon(ItemStack buttonIcon) {
        // Uses the page's current inventory, so after the page rebuilds its inventory the icon
        // goes into the new one.
        Inventory inventory = this.page.getInventory();
        this.buttonIcon = buttonIcon;
        inventory.setItem(this.buttonSlot, buttonIcon);
        inventory.getViewers().forEach(humanEntity -> {
            // Only Player viewers are resent their inventory; other viewing entities are skipped.
            if (humanEntity instanceof Player player) player.updateInventory();
        });
    }

    public void updateButton(ItemMeta buttonMeta) {
        // Changes only the stored icon stack's meta; unlike updateButtonIcon, it neither writes to
        // the inventory nor refreshes viewers.
        this.buttonIcon.setItemMeta(buttonMeta);
    }
}
