/*
 * Edits the item whitelist of one backpack tier as an inventory. Pages are sized to fit the
 * allowed NBT entries, the plain allowed items and one spare slot, and setContent lays out the NBT
 * entries first, then the plain items, across pages while skipping button slots. save reads the
 * page contents back, splits them into NBT and plain items with duplicates removed, and when they
 * differ from the settings writes both to the settings and to the tier's allowed-items config
 * list. update rebuilds every page from the current settings.
 */
package pl.draderix.backpackplus.gui.backpack.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.draderix.api.gui.GUI;
import me.draderix.api.gui.Page;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.inventoryholders.BackpackAllowedItemsInventoryHolder;
import pl.draderix.backpackplus.items.Item;
import pl.draderix.backpackplus.items.NBTItem;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.utils.Utils;

public class AllowedItemsGUI extends GUI {

  private final BackpackSettings settings;

  public AllowedItemsGUI(final BackpackSettings backpackSettings) {

    this.settings = backpackSettings;
    initialize();
  }

  private void initialize() {

    // With 3 NBT entries and 10 items the capacity is 14; the extra slot leaves room to drop in a
    // new item.
    setMaxCapacity(settings.getData().getAllowedItems().size() + settings.getData().getAllowedNbt().size() + 1);
    final String allowedItemsGuiTitle = LanguageManager.getInstance().getString("gui.allowed-items-gui");
    final Map<String, Object> variables = new HashMap<>();
    variables.put("size", settings.getData().getAllowedItems().size() + settings.getData().getAllowedNbt().size());
    variables.put("tier", settings.getData().getTier());

    // Each page gets a holder that refers back to this GUI and the tier settings.
    createPages(getMaxCapacity(), allowedItemsGuiTitle, variables, ((pageIndex, requirePageSize, pageTitle, resolver) -> {

      final Page page = new Page(new BackpackAllowedItemsInventoryHolder(this, pageIndex, settings), pageIndex, requirePageSize, pageTitle);
      setPage(page);
    }));

    // Buttons are placed before content, so setContent can find their slots and skip them.
    addButtonsIfNeed();
    setContent();
  }

  public void update() {

    pages.clear();
    initialize();
    setContent();
  }

  private void setContent() {

    // One index runs across all pages: with 2 NBT entries and 3 items, indices 0–1 come from the
    // NBT list and 2–4 map to plain items 0–2.
    int globalItemIndex = 0;

    int totalItems = settings.getData().getAllowedNbt().size() + settings.getData().getAllowedItems().size();

    for(final Page page : pages.values()){

      for(int slot = 0; slot < page.getInventory().getSize(); slot++){

        final ItemStack currentStack = page.getInventory().getItem(slot);
        // Button slots take no index, so items flow around them.
        if(Utils.isGuiOrPageButtonItem(currentStack)) continue;

        if(globalItemIndex >= totalItems) break;

        ItemStack itemToSet = null;

        // NBT items come first, plain allowed items after them
        if(globalItemIndex < settings.getData().getAllowedNbt().size()){

          NBTItem nbtItem = settings.getData().getAllowedNbt().get(globalItemIndex);

          if(nbtItem != null){
            itemToSet = nbtItem.toItemStack();
          }

        } else {

          final int allowedItemIndex = globalItemIndex - settings.getData().getAllowedNbt().size();

          if(allowedItemIndex < settings.getData().getAllowedItems().size()){

            Item allowedItem = settings.getData().getAllowedItems().get(allowedItemIndex);

            if(allowedItem != null){

              final Object object = allowedItem.getObjectOfItem();
              if(object instanceof ItemStack){
                itemToSet = (ItemStack) object;

              } else if(object instanceof Material){
                itemToSet = new ItemStack((Material) object);
              }
            }
          }
        }

        // A null entry or an unknown object still uses up its index, which leaves that slot empty.
        if(itemToSet != null){
          page.getInventory().setItem(slot, itemToSet);
        }
        globalItemIndex++;
      }

      // Stops at the first page whose loop ran out of items; later pages keep no content.
      if(globalItemIndex >= totalItems) return;
    }
  }

  /**
   * Writes the NBT entries in order from startSlot, skipping button slots, and returns the slot
   * after the last one visited, which is the inventory size if the page filled up.
   */
  private int fillWithNbtItems(final Page page, final int startSlot) {

    int slot = startSlot;
    int nbtIndex = 0;

    while(nbtIndex < settings.getData().getAllowedNbt().size() && slot < page.getInventory().getSize()){

      final ItemStack currentStack = page.getInventory().getItem(slot);

      if(Utils.isGuiOrPageButtonItem(currentStack)){
        slot++;
        continue;
      }

      final NBTItem nbtItem = settings.getData().getAllowedNbt().get(nbtIndex);

      if(nbtItem != null){
        ItemStack itemStack = nbtItem.toItemStack();
        page.getInventory().setItem(slot, itemStack);
      }

      nbtIndex++;
      slot++;
    }

    return slot;
  }

  /**
   * Same walk for plain items. Any object that is not an ItemStack is cast to Material, and
   * requireNonNull throws on a null object.
   */
  private int fillWithAllowedItems(final Page page, final int startSlot){

    int slot = startSlot;
    int allowedIndex = 0;

    while(allowedIndex < settings.getData().getAllowedItems().size() && slot < page.getInventory().getSize()){

      final ItemStack currentStack = page.getInventory().getItem(slot);

      if(Utils.isGuiOrPageButtonItem(currentStack)){
        slot++;
        continue;
      }

      final Item allowedItem = settings.getData().getAllowedItems().get(allowedIndex);

      if(allowedItem != null){

        Object object = allowedItem.getObjectOfItem();
        final ItemStack itemStack;

        if(object instanceof ItemStack){
          itemStack = (ItemStack) object;
        } else {
          itemStack = new ItemStack((Material) Objects.requireNonNull(object));
        }
        page.getInventory().setItem(slot, itemStack);
      }

      allowedIndex++;
      slot++;
    }

    return slot;
  }

  /**
   * Collects non-NBT stacks from every page, treating stacks with the same toString as duplicates.
   * setAmount works on the stack held in the inventory, so save also trims stacks in the GUI to
   * one.
   */
  private List<Item> getItemsFromPages() {

    final List<Item> items = new ArrayList<>();
    final List<String> itemsNames = new ArrayList<>();

    for(final Page page : pages.values()){

      final Inventory pageInventory = page.getInventory();
      if(pageInventory == null) continue;

      for(int slot = 0; slot < pageInventory.getSize();slot++){

        final ItemStack slotStack = pageInventory.getItem(slot);

        if(slotStack == null) continue;
        if(Utils.isGuiOrPageButtonItem(slotStack)) continue;

        slotStack.setAmount(1);

        if(NBTItem.isNBTItem(slotStack)) continue;

        final Item item = new Item(slotStack);
        if(!itemsNames.contains(item.toString())){
          itemsNames.add(item.toString());
          items.add(item);
        }
      }
    }

    return items;
  }

  /**
   * Collects NBT stacks, treating matching NBT strings as duplicates, and parses each one back
   * into an NBTItem; stacks with no NBT string are skipped.
   */
  private List<NBTItem> getNBTItemsFromPages(){

    final List<NBTItem> items = new ArrayList<>();
    final List<String> itemsNames = new ArrayList<>();

    for(final Page page : pages.values()){

      final Inventory pageInventory = page.getInventory();
      if(pageInventory == null) continue;

      for(int slot = 0; slot < pageInventory.getSize(); slot++){

        final ItemStack slotStack = pageInventory.getItem(slot);

        if(slotStack == null) continue;
        if(Utils.isGuiOrPageButtonItem(slotStack)) continue;

        slotStack.setAmount(1);

        if(!NBTItem.isNBTItem(slotStack)) continue;

        final String nbtString = NBTItem.getNBTString(slotStack);
        if(nbtString == null) continue;

        if(!itemsNames.contains(nbtString)){
          itemsNames.add(nbtString);
          items.add(NBTItem.parseNBTItem(nbtString));
        }
      }
    }

    return items;
  }

  public void save() {

    final List<Item> items = getItemsFromPages();
    final List<NBTItem> nbtItems = getNBTItemsFromPages();

    final List<String> newAllowedNBTItems = new ArrayList<>();
    nbtItems.forEach(item -> newAllowedNBTItems.add(item.toString()));

    final List<String> newAllowedItems = new ArrayList<>();
    items.forEach(item -> newAllowedItems.add(item.toString()));

    // When both lists equal the stored ones, neither the settings nor the config file is touched.
    if(items.equals(settings.getData().getAllowedItems()) && nbtItems.equals(settings.getData().getAllowedNbt())){
      return;
    }

    settings.getData().setAllowedItems(items);
    settings.getData().setAllowedNbt(nbtItems);

    List<String> newContentList = new ArrayList<>();
    // NBT strings go first, in the same order setContent uses to lay them out.
    newContentList.addAll(newAllowedNBTItems);
    newContentList.addAll(newAllowedItems);

    BackpackPlus.getInstance().getConfig().set("backpack-tiers." + settings.getData().getTier() + ".allowed-items", newContentList);
    BackpackPlus.getInstance().saveConfig();
  }

  /**
   * Changing pages needs no extra handling, because every page is built up front.
   */
  @Override
  public void onPageChange(Player player, int newPage) {}
}
