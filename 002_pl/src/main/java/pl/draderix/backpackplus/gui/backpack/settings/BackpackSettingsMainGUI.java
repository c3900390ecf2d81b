/*
 * Builds a one-page, 27-slot settings menu for a single backpack tier, with buttons at slots 11,
 * 13 and 15 that edit that tier's settings. The constructor creates the page and then registers
 * the buttons, each of which reads and writes the shared `settings` data. The crafting toggle and
 * the type button also write the new value to the plugin config under `backpack-tiers.<tier>` and
 * save it at once. The allowed-items button records which players opened that editor, and it
 * refuses other players while that list is non-empty.
 */
package pl.draderix.backpackplus.gui.backpack.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import me.draderix.api.cooldowns.Cooldown;
import me.draderix.api.gui.GUI;
import me.draderix.api.gui.Page;
import me.draderix.api.gui.button.Button;
import me.draderix.api.gui.button.ButtonActionKey;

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
import pl.draderix.backpackplus.crafting.CraftingManager;
import pl.draderix.backpackplus.enums.BackpackType;
import pl.draderix.backpackplus.inventoryholders.BackpackSettingsInventoryHolder;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.utils.Text;

public class BackpackSettingsMainGUI extends GUI {
    /**
     * UUIDs of players who opened the allowed-items GUI through this menu; a non-empty list blocks
     * everyone not in it from opening that GUI here.
     */
    private final List<UUID> allowedItemsEditors;
    /**
     * Source of the tier data shown on every button and target of every change made here.
     */
    private final BackpackSettings settings;
    /**
     * The single page holding all buttons; it must exist before `createButtons` runs, because each
     * button is built with it.
     */
    private final Page page;

    /**
     * Keys that identify each button's action on the page; the ability toggle and the recipe
     * editor use different keys although they share a slot.
     */
    private static final ButtonActionKey CHANGE_CRAFTING_SETTINGS_KEY=new ButtonActionKey("change_backpack_crafting");
    private static final ButtonActionKey CHANGE_ABILITY_CRAFTING_SETTINGS_KEY=new ButtonActionKey("change_ability_backpack_crafting");
    private static final ButtonActionKey ALLOWED_ITEMS_SETTINGS_KEY=new ButtonActionKey("allowed_items_crafting");
    private static final ButtonActionKey CHANGE_TYPE_SETTINGS_KEY=new ButtonActionKey("change_type_crafting");

    /**
     * The null check covers a call that reaches this method before the constructor assigns the
     * list.
     */
    public boolean hasEditors(){
        return allowedItemsEditors!=null&&!allowedItemsEditors.isEmpty();
    }
    public void addEditor(UUID playerUniqueId){
        allowedItemsEditors.add(playerUniqueId);
    }
    public void removeEditor(UUID playerUniqueId){
        allowedItemsEditors.remove(playerUniqueId);
    }
    /**
     * This returns false for an empty list, so callers combine it with `hasEditors` to let anyone
     * in when nobody is editing.
     */
    public boolean playerIsEditor(UUID playerUniqueId){
        return allowedItemsEditors!=null&&allowedItemsEditors.contains(playerUniqueId);
    }
    /**
     * The order matters: the title reads the tier from `settings`, and `createButtons` needs both
     * `settings` and `page` to be assigned first.
     */
    public BackpackSettingsMainGUI(BackpackSettings settings) {
        this.settings = settings;
        allowedItemsEditors=new ArrayList<>();
        setMaxCapacity(27);
        String title="&6Tier&8: &f"+settings.getData().getTier()+" &6backpack settings";
        // The holder wraps this GUI, so inventory events on the page can find their way back to
        // this object.
        page = new Page(new BackpackSettingsInventoryHolder(this),0, 27, Text.setColour(title));
        createButtons();
    }
    /**
     * Rebuilds the crafting button's name and lore from the current `canBeCrafted` flag, so the
     * icon always matches the data. It returns null when the stack has no meta.
     */
    private ItemMeta getEditCraftingButtonMeta(ItemStack craftingButtonStack){
        ItemMeta meta=craftingButtonStack.getItemMeta();
        if(meta==null){
            return null;
        }
        List<String> lore=new ArrayList<>();
        meta.setDisplayName(Text.setColour("&2Click to change crafting"));
        lore.add(Text.setColour("&fCan be crafted&8: "+(settings.getData().isCanBeCrafted()?"&8[&2&l✔&8] ":"&8[&c&l❌&8]")));
        lore.add(" ");
        lore.add(Text.setColour("&7Click &f&lLMB &7To Edit crafting"));
        // The wording flips with the flag: when crafting is enabled, the lore offers "disable".
        lore.add(Text.setColour("&7Click &f&lSHIFT + RMB &7to "+(settings.getData().isCanBeCrafted()?"disable":"enable")+" ability to craft a backpack"));
        meta.setLore(lore);
        return meta;
    }

    /**
     * This lore shows only how many allowed items there are, not which ones, so a count of 0 still
     * renders normally.
     */
    private ItemMeta getAllowedItemsButtonMeta(ItemStack allowedItemsButtonStack){
        ItemMeta meta=allowedItemsButtonStack.getItemMeta();
        if(meta==null){
            return null;
        }
        List<String> lore=new ArrayList<>();
        meta.setDisplayName(Text.setColour("&2Click to edit allowed items"));
        // The count is read when the meta is built, so it is only refreshed when this method is
        // called again.
        lore.add(Text.setColour("&7Currently allowed items for this backpack are&8: &c"+
                settings.getData().getAllowedItems().size()));
        lore.add(" ");
        lore.add(Text.setColour("&7Click &f&lLMB &7To open the gui with allowed items"));
        lore.add(Text.setColour(" "));
        lore.add(Text.setColour("&8Includes these items if the backpack has the &fFILTERED &8type"));
        meta.setLore(lore);
        return meta;
    }
    /**
     * Shows the current type by its enum name and names the type the next click will switch to.
     */
    private ItemMeta getChangeBackpackTypeButtonMeta(ItemStack changeTypeButtonStack){
        ItemMeta meta=changeTypeButtonStack.getItemMeta();
        if(meta==null){
            return null;
        }
        List<String> lore=new ArrayList<>();
        meta.setDisplayName(Text.setColour("&2Click to edit backpack type"));
        lore.add(Text.setColour("&7The current type of backpack is&8: &c"+settings.getData().getBackpackType().name()));
        lore.add(" ");
        // Mapping example: if the type is DEFAULT, the lore names FILTERED; for any other type it
        // names DEFAULT.
        lore.add(Text.setColour("&7Click &f&lLMB &7To change the type to&8: &f"+
                (settings.getData().getBackpackType()== BackpackType.DEFAULT? BackpackType.FILTERED.name(): BackpackType.DEFAULT)));
        meta.setLore(lore);
        // Adds every `ItemFlag`, which hides the item's vanilla tooltip details so only the custom
        // lore is shown.
        meta.addItemFlags(ItemFlag.values());
        return meta;
    }

    /**
     * Initializes the buttons in the interface
     */
    private void createButtons(){
        // Each icon's meta is set before its button is built, so the button starts with the
        // correct lore.
        ItemStack allowedItemsStack=new ItemStack(Material.BARREL);
        allowedItemsStack.setItemMeta(getAllowedItemsButtonMeta(allowedItemsStack));
        Button editAllowedItemsButton=getAllowedItemsButton(allowedItemsStack);
        page.setButton(editAllowedItemsButton.getButtonSlot(),true,editAllowedItemsButton);

        ItemStack editCraftingStack=new ItemStack(Material.CRAFTING_TABLE);
        editCraftingStack.setItemMeta(getEditCraftingButtonMeta(editCraftingStack));
        Button changeAbilityCraftingButton=getChangeAbilityCraftingButton(editCraftingStack);
        Button changeCraftingRecipeButton=getEditCraftingRecipeButton(editCraftingStack);
        // Two buttons share slot 13 and the same `ItemStack`: SHIFT_RIGHT toggles whether the tier
        // can be crafted, and LEFT opens the recipe editor.
        page.setButton(changeAbilityCraftingButton.getButtonSlot(),true,changeAbilityCraftingButton,changeCraftingRecipeButton);

        ItemStack changeBackpackTypeStack=new ItemStack(Material.FLOWER_BANNER_PATTERN);
        changeBackpackTypeStack.setItemMeta(getChangeBackpackTypeButtonMeta(changeBackpackTypeStack));
        Button changeBackpackTypeButton=getChangeBackpackTypeButton(changeBackpackTypeStack);
        page.setButton(changeBackpackTypeButton.getButtonSlot(),true,changeBackpackTypeButton);
    }

    @NotNull
    private Button getChangeAbilityCraftingButton(ItemStack editCraftingStack) {
        // Answers only SHIFT_RIGHT clicks and flips `canBeCrafted`, both in the data and in the
        // config.
        Button changeAbilityCraftingButton=new Button(page,13, CHANGE_ABILITY_CRAFTING_SETTINGS_KEY,editCraftingStack, new ClickType[]{ClickType.SHIFT_RIGHT}) {
            @Override
            public void onButtonClick(Page page, Player player, Event event) {
                // A click is refused only when a cooldown is attached and the cooldown's `onStart`
                // has marked the button unavailable.
                if(hasCooldown()&&!isAvailableClick()){
                    player.playSound(player, Sound.ENTITY_VILLAGER_NO,1f,0);
                    String text=LanguageManager.getInstance().getString("button-cooldown");
                    // The message shows the remaining time while the cooldown runs and falls back
                    // to "0" otherwise.
                    text=text.replace("%time%",String.valueOf(getCooldown().isRunning()?getCooldown().getRemainingTime():"0"));
                    Text.sendPlayerMessage(player,text);
                    return;
                }
                getOnClickSound().playSound(player);
                // Toggle example: true becomes false. The same value goes to the data object and
                // to `backpack-tiers.<tier>.can-be-crafted` in the config.
                boolean canBeCrafted=!settings.getData().isCanBeCrafted();
                settings.getData().setCanBeCrafted(canBeCrafted);
                pl.draderix.backpackplus.BackpackPlus.getInstance().getConfig()
                        .set("backpack-tiers."+settings.getData().getTier()+".can-be-crafted",canBeCrafted);
                pl.draderix.backpackplus.BackpackPlus.getInstance().saveConfig();
                // The meta is rebuilt after the flag changes, so the lore and the offered
                // enable/disable action reflect the new state.
                editCraftingStack.setItemMeta(getEditCraftingButtonMeta(editCraftingStack));
                updateButtonIcon(editCraftingStack);
                // The cooldown starts only after a successful toggle, so refused clicks never
                // restart it.
                if(hasCooldown()) {
                    getCooldown().start();
                }
            }
        };
        // While the cooldown runs, `onStart` and `onFinish` switch the button's availability,
        // which drives the check at the top of `onButtonClick`.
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
        // This button has no cooldown. The click sound plays even when the request is then
        // refused.
        return new Button(page,13,CHANGE_CRAFTING_SETTINGS_KEY,editCraftingStack,new ClickType[]{ClickType.LEFT}){
            @Override
            public void onButtonClick(Page page, Player player, Event event) {
                getOnClickSound().setPitch(1f);
                getOnClickSound().playSound(player);
                // When the tier cannot be crafted, only a refusal sound plays and the editor stays
                // closed; the player must enable crafting first with SHIFT + RMB.
                if(!settings.getData().isCanBeCrafted()){
                    player.playSound(player, Sound.ENTITY_VILLAGER_NO,1f,0);
                    return;
                }
                Inventory editorInventory=settings.getEditCraftingPage().getInventory();
                player.openInventory(editorInventory);
                // Registers the player with the opened inventory in `CraftingManager`; this
                // happens after `openInventory`, so the stored inventory is the one the player
                // actually sees.
                pl.draderix.backpackplus.crafting.CraftingManager.getInstance().addCraftingEditor(player.getUniqueId(),editorInventory);
            }
        };
    }

    @NotNull
    private Button getAllowedItemsButton(ItemStack allowedItemsStack) {
        // Besides the cooldown, this button is guarded by the editor list: a second player cannot
        // open the allowed-items GUI while someone is recorded as an editor.
        Button editAllowedItemsButton=new Button(page,11, ALLOWED_ITEMS_SETTINGS_KEY,allowedItemsStack,new ClickType[]{ClickType.LEFT}) {
            @Override
            public void onButtonClick(Page page, Player player, Event event) {
                if(!isAvailableClick()&&hasCooldown()){
                    player.playSound(player, Sound.ENTITY_VILLAGER_NO,1f,0);
                    String text=LanguageManager.getInstance().getString("button-cooldown");
                    text=text.replace("%time%",String.valueOf(getCooldown().isRunning()?getCooldown().getRemainingTime():"0"));
                    Text.sendPlayerMessage(player,text);
                    return;
                }
                // A player already in the list passes this check, so the same editor can reopen
                // the GUI.
                if(hasEditors()&&!playerIsEditor(player.getUniqueId())){
                    player.playSound(player, Sound.ENTITY_VILLAGER_NO,1f,0);
                    Text.sendPlayerMessage(player,LanguageManager.getInstance().getString("allowed-items-gui-has-editor"));
                    return;
                }
                // `update` runs before `getFirstPage` is read, so the opened page shows the
                // current allowed items.
                getOnClickSound().playSound(player);
                //UPDATE THE GUI
                settings.getAllowedItemsGUI().update();
                Page firstPageAllowedItems=settings.getAllowedItemsGUI().getFirstPage();
                // When there is no first page, the player gets a message, nobody is added as an
                // editor, and no cooldown starts.
                if(firstPageAllowedItems==null){
                    Text.sendPlayerMessage(player,LanguageManager.getInstance().getString("allowed-items-could-open"));
                    return;
                }
                Inventory inventory=firstPageAllowedItems.getInventory();
                player.openInventory(inventory);
                // The player is added only after the inventory has opened successfully; the same
                // UUID can be added again on a later click.
                addEditor(player.getUniqueId());
                if(hasCooldown()) {
                    getCooldown().start();
                }
            }
        };
        // A longer cooldown than the other buttons, 10 against 5, using the same availability
        // toggling.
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
        // Cycles `backpackType` through all `BackpackType` constants in declaration order and
        // saves the result to the config.
        Button changeBackpackTypeButton=new Button(page,15,CHANGE_TYPE_SETTINGS_KEY,changeBackpackTypeStack,new ClickType[]{ClickType.LEFT}) {
            @Override
            public void onButtonClick(Page page, Player player, Event event) {
                if(hasCooldown()&&!isAvailableClick()){
                    player.playSound(player, Sound.ENTITY_VILLAGER_NO,1f,0);
                    String text=LanguageManager.getInstance().getString("button-cooldown");
                    text=text.replace("%time%",String.valueOf(getCooldown().isRunning()?getCooldown().getRemainingTime():"0"));
                    Text.sendPlayerMessage(player,text);
                    return;
                }
                getOnClickSound().setPitch(1f);
                getOnClickSound().playSound(player);
                BackpackType[] types = BackpackType.values();
                // This finds the position of the current type among the enum values; if it is not
                // found, the result is -1.
                int currentIndex = IntStream.range(0, types.length)
                        .filter(i -> types[i] == settings.getData().getBackpackType())
                        .findFirst()
                        .orElse(-1);
                // Wrap-around example: with 2 constants, index 0 gives (0+1)%2 = 1 and index 1
                // gives 0; a missing type (-1) gives 0, the first constant.
                int nextIndex = (currentIndex + 1) % types.length;
                BackpackType nextType = types[nextIndex];
                // UPDATE THE BACKPACK TYPE
                settings.getData().setBackpackType(nextType);
                // The value is stored by enum name under `backpack-tiers.<tier>.type`.
                pl.draderix.backpackplus.BackpackPlus.getInstance().getConfig()
                        .set("backpack-tiers."+settings.getData().getTier()+".type",nextType.name());
                pl.draderix.backpackplus.BackpackPlus.getInstance().saveConfig();
                // The lore is rebuilt from the new type before the icon is refreshed, so the
                // displayed current and next types stay in step.
                changeBackpackTypeStack.setItemMeta(getChangeBackpackTypeButtonMeta(changeBackpackTypeStack));
                updateButtonIcon(changeBackpackTypeStack);
                if(hasCooldown()) {
                    getCooldown().start();
                }
            }
        };
        // This button uses the same cooldown scheme as the crafting toggle.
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
     * Opens the gui for the player
     * @param player player
     */
    public void openGUI(Player player){
        // Every call opens the same page inventory, so players viewing this tier's settings share
        // one inventory.
        player.openInventory(page.getInventory());
    }

    /**
     * @return the only page in this gui
     */
    public Page getPage() {
        return page;
    }
}
