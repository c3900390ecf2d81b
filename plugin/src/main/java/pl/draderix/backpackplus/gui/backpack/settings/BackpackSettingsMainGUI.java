/*
 * Builds a single 27-slot settings menu for one backpack tier, with buttons at slots 11, 13 and 15
 * for the allowed-items list, crafting and backpack type. The constructor builds the page and then
 * calls createButtons, which makes each button's icon from language strings filled with the tier's
 * current data. Crafting and type clicks change the shared BackpackSettings data, write the new
 * value to the plugin config, save it and refresh the clicked icon. Crafting and type clicks, and
 * opening the allowed-items list, are gated by per-button cooldowns. The allowedItemsEditors list
 * lets only players already in it open the allowed-items list while it is non-empty.
 */
package pl.draderix.backpackplus.gui.backpack.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.IntStream;

import lombok.Getter;

import me.draderix.api.cooldowns.Cooldown;
import me.draderix.api.gui.GUI;
import me.draderix.api.gui.Page;
import me.draderix.api.gui.button.Button;
import me.draderix.api.gui.button.ButtonActionKey;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.StringParser;
import pl.draderix.backpackplus.crafting.CraftingManager;
import pl.draderix.backpackplus.enums.BackpackType;
import pl.draderix.backpackplus.gui.backpack.BackpackRecipesGUI;
import pl.draderix.backpackplus.inventoryholders.BackpackSettingsInventoryHolder;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.utils.Text;

public class BackpackSettingsMainGUI extends GUI {

    /**
     * Players who opened the allowed-items list from this menu. Each successful click adds an
     * entry, so a player can appear more than once, and List.remove drops only the first matching
     * entry per removeEditor call.
     */
    private final List<UUID> allowedItemsEditors;

    /**
     * Tier settings shared with the other menus; button clicks read and change its data directly.
     */
    private final BackpackSettings settings;

    /**
     * The only page of this menu, sized 27 to match setMaxCapacity in the constructor.
     */
    @Getter
    private final Page page;

    /**
     * Each button gets its own key; the two crafting keys share slot 13 and are told apart by
     * click type.
     */
    private static final ButtonActionKey CHANGE_CRAFTING_SETTINGS_KEY = new ButtonActionKey("change_backpack_crafting");
    private static final ButtonActionKey CHANGE_ABILITY_CRAFTING_SETTINGS_KEY = new ButtonActionKey("change_ability_backpack_crafting");
    private static final ButtonActionKey ALLOWED_ITEMS_SETTINGS_KEY = new ButtonActionKey("allowed_items_crafting");
    private static final ButtonActionKey CHANGE_TYPE_SETTINGS_KEY = new ButtonActionKey("change_type_crafting");
    
    public boolean hasEditors() {
        // The field is always set in the constructor, so in practice only emptiness decides the
        // result.
        return allowedItemsEditors != null
                && !allowedItemsEditors.isEmpty();
    }
    
    public void addEditor(UUID playerUniqueId) {
        allowedItemsEditors.add(playerUniqueId);
    }
    
    public void removeEditor(UUID playerUniqueId) {
        allowedItemsEditors.remove(playerUniqueId);
    }

    /**
     * Looks only at the first listed editor; Bukkit.getPlayer returns null for a player who is not
     * online, which gives false.
     */
    public boolean editorIsOnline() {
        if(!hasEditors()) return false;

        try {
            Optional<UUID> editorUniqueIdOpt = allowedItemsEditors
                    .stream()
                    .findFirst();

            if(editorUniqueIdOpt.isEmpty()) return false;

            Player player = Bukkit.getPlayer(editorUniqueIdOpt.get());
            return player != null && player.isOnline();
        } catch (NullPointerException e) {
            return false;
        }
    }
    
    public boolean playerIsEditor(UUID playerUniqueId) {
        return allowedItemsEditors != null
                && allowedItemsEditors.contains(playerUniqueId);
    }

    /**
     * Order matters: settings and the editor list must exist before createButtons reads them, and
     * page must be built before it, since every button is created with a reference to it.
     */
    public BackpackSettingsMainGUI(BackpackSettings settings) {
        this.settings = settings;
        allowedItemsEditors = new ArrayList<>();
        setMaxCapacity(27);

        String title = LanguageManager.getInstance().getString("gui.backpack-settings-main.title");
        Map<String, Object> variables = new HashMap<>();
        // The title's tier placeholder is filled from the settings data before colour codes are
        // applied.
        variables.put("tier", settings.getData().getTier());

        page = new Page(
                new BackpackSettingsInventoryHolder(this),
                0,
                27,
                Text.setColour(StringParser.parseString(title, variables))
        );

        createButtons();
    }
    
    /**
     * Returns null when the stack has no meta, which then clears the stack's meta in
     * createButtons. The display name is only coloured, while each lore line is also parsed with
     * the isCraftable variable.
     */
    private ItemMeta getEditCraftingButtonMeta(ItemStack craftingButtonStack) {
        ItemMeta meta = craftingButtonStack.getItemMeta();

        if(meta == null) return null;

        List<String> lore = new ArrayList<>();

        String displayName = LanguageManager.getInstance().getString("gui.backpack-settings-main.buttons.edit-crafting-button.display-name");

        Map<String, Object> variables = new HashMap<>();
        // Lore can show whether crafting is enabled, so this meta is rebuilt after every crafting
        // toggle.
        variables.put("isCraftable", settings.getData().isCanBeCrafted());

        List<String> langListLore = LanguageManager.getInstance().getStringList("gui.backpack-settings-main.buttons.edit-crafting-button.lore");

        for(String string : langListLore) {
            lore.add(Text.setColour(StringParser.parseString(string, variables)));
        }

        meta.setDisplayName(Text.setColour(displayName));
        meta.setLore(lore);


        return meta;
    }
    
    private ItemMeta getAllowedItemsButtonMeta(ItemStack allowedItemsButtonStack) {
        ItemMeta meta = allowedItemsButtonStack.getItemMeta();

        if(meta == null) return null;

        List<String> lore = new ArrayList<>();
        String displayName = LanguageManager.getInstance().getString("gui.backpack-settings-main.buttons.allowed-items-button.display-name");

        meta.setDisplayName(Text.setColour(displayName));

        Map<String, Object> variables = new HashMap<>();
        variables.put("isCraftable", settings.getData().isCanBeCrafted());
        // The size placeholder counts allowed items and allowed NBT entries together, e.g. 3 items
        // and 2 NBT entries show as 5.
        variables.put("size", settings.getData().getAllowedItems().size() + settings.getData().getAllowedNbt().size());

        List<String> langListLore = LanguageManager.getInstance().getStringList("gui.backpack-settings-main.buttons.allowed-items-button.lore");

        for(String string : langListLore) {
            lore.add(Text.setColour(StringParser.parseString(string, variables)));
        }

        meta.setLore(lore);

        return meta;
    }
    
    private ItemMeta getChangeBackpackTypeButtonMeta(ItemStack changeTypeButtonStack) {
        ItemMeta meta = changeTypeButtonStack.getItemMeta();

        if(meta == null) return null;

        List<String> lore = new ArrayList<>();

        String displayName = LanguageManager.getInstance().getString("gui.backpack-settings-main.buttons.change-backpack-type-button.display-name");

        meta.setDisplayName(Text.setColour(displayName));
        
        Map<String, Object> variables = new HashMap<>();
        variables.put("isCraftable", settings.getData().isCanBeCrafted());
        // The type is shown as the enum constant name, the same string written to the config.
        variables.put("type", settings.getData().getBackpackType().name());

        List<String> langListLore = LanguageManager.getInstance().getStringList("gui.backpack-settings-main.buttons.change-backpack-type-button.lore");

        for(String string : langListLore) {
            lore.add(Text.setColour(StringParser.parseString(string, variables)));
        }

        meta.setLore(lore);
        // Adds every ItemFlag so the banner pattern's default tooltip lines are hidden behind the
        // custom lore.
        meta.addItemFlags(ItemFlag.values());
        
        return meta;
    }
    
    /**
     * Rebuilds all three buttons from current data, including fresh stacks and new cooldown
     * objects.
     */
    public void updateButtons() {
        createButtons();
    }

    private void createButtons() {
        ItemStack allowedItemsStack = new ItemStack(Material.BARREL);
        allowedItemsStack.setItemMeta(getAllowedItemsButtonMeta(allowedItemsStack));

        Button editAllowedItemsButton = getAllowedItemsButton(allowedItemsStack);
        page.setButton(editAllowedItemsButton.getButtonSlot(), true, editAllowedItemsButton);

        // One stack serves both crafting buttons, so when the toggle button resets its meta the
        // recipe button's icon object changes too.
        ItemStack editCraftingStack = new ItemStack(Material.CRAFTING_TABLE);
        editCraftingStack.setItemMeta(getEditCraftingButtonMeta(editCraftingStack));

        Button changeAbilityCraftingButton = getChangeAbilityCraftingButton(editCraftingStack);
        Button changeCraftingRecipeButton = getEditCraftingRecipeButton(editCraftingStack);

        // Both crafting buttons go into slot 13; shift-right-click toggles crafting and left-click
        // opens the recipe editor.
        page.setButton(changeAbilityCraftingButton.getButtonSlot(), true, changeAbilityCraftingButton, changeCraftingRecipeButton);

        ItemStack changeBackpackTypeStack = new ItemStack(Material.FLOWER_BANNER_PATTERN);
        changeBackpackTypeStack.setItemMeta(getChangeBackpackTypeButtonMeta(changeBackpackTypeStack));

        Button changeBackpackTypeButton = getChangeBackpackTypeButton(changeBackpackTypeStack);
        page.setButton(changeBackpackTypeButton.getButtonSlot(), true, changeBackpackTypeButton);
    }

    @NotNull
    private Button getChangeAbilityCraftingButton(ItemStack editCraftingStack) {
        // Reacts only to shift-right-click and is guarded by a cooldown of 5.
        Button changeAbilityCraftingButton = new Button(
                page,
                13,
                CHANGE_ABILITY_CRAFTING_SETTINGS_KEY,
                editCraftingStack,
                new ClickType[]{ClickType.SHIFT_RIGHT}
        ){
            @Override
            public void onButtonClick(Page page, Player player, Event event) {
                // While the cooldown blocks clicks, the player hears a refusal sound and gets the
                // cooldown message with %time% set to the remaining time, or "0" if the cooldown
                // is not running.
                if (hasCooldown() && !isAvailableClick()) {
                    player.playSound(player, Sound.ENTITY_VILLAGER_NO, 1.0f, 0.0f);

                    String text = LanguageManager.getInstance().getString("button-cooldown");
                    text = text.replace("%time%", String.valueOf(getCooldown().isRunning() ? getCooldown().getRemainingTime() : "0"));

                    Text.sendPlayerMessage(player, text);
                    return;
                }

                getOnClickSound().playSound(player);

                // Flips the flag and writes it under backpack-tiers.<tier>.can-be-crafted, e.g.
                // backpack-tiers.2.can-be-crafted for tier 2, saving the config immediately.
                boolean canBeCrafted = !settings.getData().isCanBeCrafted();
                settings.getData().setCanBeCrafted(canBeCrafted);

                BackpackPlus.getInstance()
                        .getConfig()
                        .set("backpack-tiers." + settings.getData().getTier() + ".can-be-crafted", canBeCrafted);
                BackpackPlus.getInstance().saveConfig();

                // Turning crafting on sets the grid and the recipe up as start does; turning it
                // off takes the tier's recipe away. The recipes viewer follows either way.
                if (canBeCrafted) {
                    settings.loadGridCrafting();
                    settings.setupRecipe();
                } else {
                    CraftingManager.getInstance().backpackCraftingRecipes.remove(settings.getData().getRecipeKey());
                    Bukkit.removeRecipe(settings.getData().getRecipeKey());
                }
                BackpackRecipesGUI.getInstance().updateBy(settings);

                // The lore depends on isCraftable, so the meta is rebuilt before the icon is
                // refreshed.
                editCraftingStack.setItemMeta(getEditCraftingButtonMeta(editCraftingStack));

                updateButtonIcon(editCraftingStack);

                // The cooldown starts only after a completed toggle, so refused clicks never
                // restart it.
                if (hasCooldown()) getCooldown().start();
            }
        };

        // Starting the cooldown blocks further clicks on this button, and finishing it allows them
        // again.
        changeAbilityCraftingButton.setCooldown(new Cooldown(5) {
            @Override
            protected void onStart() {
                super.onStart();
                changeAbilityCraftingButton.setAvailableClick(false);
            }

            @Override
            public void onFinish() {
                changeAbilityCraftingButton.setAvailableClick(true);
            }
        });

        return changeAbilityCraftingButton;
    }

    @NotNull
    private Button getEditCraftingRecipeButton(ItemStack editCraftingStack) {
        // Has no cooldown; it only opens the tier's recipe editor.
        return new Button(
                page,
                13,
                CHANGE_CRAFTING_SETTINGS_KEY,
                editCraftingStack,
                new ClickType[]{ClickType.LEFT}
        ) {
            @Override
            public void onButtonClick(Page page, Player player, Event event) {
                // The click sound plays before the crafting check, so a refused click plays both
                // it and the refusal sound.
                getOnClickSound().setPitch(1f);
                getOnClickSound().playSound(player);

                // The recipe editor opens only while crafting is enabled for the tier.
                if(!settings.getData().isCanBeCrafted()) {
                    player.playSound(player, Sound.ENTITY_VILLAGER_NO, 1.0f, 0.0f);
                    return;
                }
                Inventory editorInventory = settings.getEditCraftingPage().getInventory();

                player.openInventory(editorInventory);
                // Registers the player with the opened inventory so the crafting manager can link
                // later edits in that inventory to this player.
                CraftingManager.getInstance().addCraftingEditor(player.getUniqueId(), editorInventory);
            }
        };
    }

    @NotNull
    private Button getAllowedItemsButton(ItemStack allowedItemsStack) {
        // Left-click button at slot 11 with a cooldown of 10, longer than the other two buttons.
        Button editAllowedItemsButton = new Button(
                page,
                11,
                ALLOWED_ITEMS_SETTINGS_KEY,
                allowedItemsStack,
                new ClickType[]{ClickType.LEFT}
        ) {
            @Override
            public void onButtonClick(Page page, Player player, Event event) {
                if (!isAvailableClick() && hasCooldown()) {
                    player.playSound(player, Sound.ENTITY_VILLAGER_NO, 1.0f, 0.0f);

                    String text = LanguageManager.getInstance().getString("button-cooldown");
                    text = text.replace("%time%", String.valueOf(getCooldown().isRunning() ? getCooldown().getRemainingTime() : "0"));

                    Text.sendPlayerMessage(player, text);
                    return;
                }

                // While anyone is listed as editor, only listed players may open the list;
                // everyone else is refused until the list is emptied.
                if(hasEditors() && !playerIsEditor(player.getUniqueId())) {
                    player.playSound(player, Sound.ENTITY_VILLAGER_NO, 1.0f, 0.0f);
                    Text.sendPlayerMessage(player, LanguageManager.getInstance().getString("allowed-items-gui-has-editor"));
                    return;
                }

                getOnClickSound().playSound(player);

                // The allowed-items menu is refreshed before its first page is fetched, so it
                // shows current data.
                settings.getAllowedItemsGUI().update();
                Page firstPageAllowedItems = settings.getAllowedItemsGUI().getFirstPage();

                // With no first page the player only gets a message; no editor is added and the
                // cooldown does not start.
                if (firstPageAllowedItems == null) {
                    Text.sendPlayerMessage(player, LanguageManager.getInstance().getString("allowed-items-could-open"));
                    return;
                }

                Inventory inventory = firstPageAllowedItems.getInventory();
                player.openInventory(inventory);

                // The player is listed as editor only after the inventory is opened.
                addEditor(player.getUniqueId());

                if (hasCooldown()) getCooldown().start();
            }
        };

        editAllowedItemsButton.setCooldown(new Cooldown(10) {
            @Override
            protected void onStart() {
                super.onStart();
                editAllowedItemsButton.setAvailableClick(false);
            }

            @Override
            public void onFinish() {
                editAllowedItemsButton.setAvailableClick(true);
            }
        });

        return editAllowedItemsButton;
    }

    @NotNull
    private Button getChangeBackpackTypeButton(ItemStack changeBackpackTypeStack) {
        // Left-click button at slot 15 with a cooldown of 5.
        Button changeBackpackTypeButton = new Button(
                page,
                15,
                CHANGE_TYPE_SETTINGS_KEY,
                changeBackpackTypeStack,
                new ClickType[]{ClickType.LEFT}
        ){
            @Override
            public void onButtonClick(Page page, Player player, Event event) {
                if (hasCooldown() && !isAvailableClick()) {
                    player.playSound(player, Sound.ENTITY_VILLAGER_NO, 1.0f, 0.0f);

                    String text = LanguageManager.getInstance().getString("button-cooldown");
                    text = text.replace("%time%", String.valueOf(getCooldown().isRunning() ? getCooldown().getRemainingTime() : "0"));

                    Text.sendPlayerMessage(player, text);
                    return;
                }

                getOnClickSound().setPitch(1f);
                getOnClickSound().playSound(player);

                // Cycle to the next backpack type, wrapping around after the last one
                BackpackType[] types = BackpackType.values();
                // Finds the position of the current type in BackpackType.values(); if it is not
                // found, the result is -1.
                int currentIndex = IntStream.range(0, types.length)
                        .filter(i -> types[i] == settings.getData().getBackpackType())
                        .findFirst()
                        .orElse(-1);

                // With 3 types and the current one at index 2, (2 + 1) % 3 gives 0; a missing type
                // (-1) gives 0, the first type.
                int nextIndex = (currentIndex + 1) % types.length;
                BackpackType nextType = types[nextIndex];

                settings.getData().setBackpackType(nextType);
                BackpackPlus.getInstance()
                        .getConfig()
                        .set("backpack-tiers." + settings.getData().getTier() + ".type", nextType.name());
                BackpackPlus.getInstance().saveConfig();

                // The lore shows the type, so the meta is rebuilt before the icon is refreshed.
                changeBackpackTypeStack.setItemMeta(getChangeBackpackTypeButtonMeta(changeBackpackTypeStack));

                updateButtonIcon(changeBackpackTypeStack);

                if (hasCooldown()) getCooldown().start();
            }
        };

        changeBackpackTypeButton.setCooldown(new Cooldown(5) {
            @Override
            protected void onStart() {
                super.onStart();
                changeBackpackTypeButton.setAvailableClick(false);
            }

            @Override
            public void onFinish() {
                changeBackpackTypeButton.setAvailableClick(true);
            }
        });

        return changeBackpackTypeButton;
    }

    /**
     * Only opens the page; it does not add the player to the editor list.
     */
    public void openGUI(Player player){
        player.openInventory(page.getInventory());
    }

    /**
     * The menu has only the page built in the constructor, so page changes need no handling.
     */
    @Override
    public void onPageChange(Player player, int index) {
    }
}
