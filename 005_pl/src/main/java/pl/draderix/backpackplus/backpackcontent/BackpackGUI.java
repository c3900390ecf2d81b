/*
 * Builds and fills the paged inventory for one backpack. The constructor creates empty pages off
 * the server thread, marks slots beyond capacity with an overfill stack and adds filler and
 * navigation buttons. It then passes itself to a callback. loadFromJson decodes stored Base64
 * items into the pages, and convertPagesToJson serializes them back. undecodedContents links the
 * two, so entries that could not be decoded are written out again unchanged. calculateContentLore
 * counts the items on the pages for an item's lore.
 */
package pl.draderix.backpackplus.backpackcontent;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Getter;

import me.draderix.api.ItemUtil;
import me.draderix.api.gui.GUI;
import me.draderix.api.gui.Page;
import me.draderix.api.gui.basic.BasicGuiItems;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.backpackcontent.json.BackpackJson;
import pl.draderix.backpackplus.backpackcontent.json.BackpackJsonContent;
import pl.draderix.backpackplus.backpackcontent.json.BackpackJsonPage;
import pl.draderix.backpackplus.interfaces.Callback;
import pl.draderix.backpackplus.inventoryholders.BackpackInventoryHolder;
import pl.draderix.backpackplus.items.CustomItems;
import pl.draderix.backpackplus.utils.Text;
import pl.draderix.backpackplus.utils.Utils;

public class BackpackGUI extends GUI {
    /**
     * Used as the GUI's maximum capacity and as the slot count handed to createPages.
     */
    private final int capacity;
    private final String guiTitle;
    private final UUID backpackUniqueId;
    private final Logger logger = BackpackPlus.getInstance().getLogger();
    /** Stored entries that could not be decoded, by page index and slot, written back as stored on save. */
    private final Map<Integer, Map<Integer, BackpackJsonContent>> undecodedContents = new ConcurrentHashMap<>();
    @Getter private final Backpack parent;
    /**
     * Returns before any page exists. The callback runs on a later asynchronous stage, and it is
     * not invoked when the setup stage throws.
     */
    public BackpackGUI(int capacity, UUID backpackUniqueId, String guiTitle, Backpack parent, Callback callback) {
        this.capacity = capacity;
        this.backpackUniqueId = backpackUniqueId;
        this.guiTitle = guiTitle;
        this.parent = parent;
        setMaxCapacity(capacity);

        CompletableFuture.runAsync(() -> {
            createEmptyPages();
            fillInTheExcess(CustomItems.getOverfillStack());
            addButtonsIfNeed(CustomItems.getFillingStack(), CustomItems.getPagePreviousStack(), CustomItems.getPageNextStack(),
                    Sound.ITEM_ARMOR_EQUIP_LEATHER, Sound.ITEM_ARMOR_EQUIP_ELYTRA);
        }).thenRunAsync(() -> {
            callback.execute(this);
            Utils.debugLogToConsole("[BackpackGUI] Loaded");
        });
    }

    /**
     * Each page's holder carries the page index, the backpack id, this GUI and the parent
     * backpack.
     */
    private void createEmptyPages() {
        createPages(capacity, guiTitle, (pageIndex, requirePageSize, pageTitle) -> {
            Page page = new Page(new BackpackInventoryHolder(pageIndex, backpackUniqueId, this, parent), pageIndex, requirePageSize, Text.setColour(pageTitle));
            setPage(page);
        });
    }

    /**
     * With null JSON or no pages, the callback gets null at once on the caller's thread. Otherwise
     * it later gets the re-serialized JSON string from a pool thread.
     */
    public void loadFromJson(BackpackJson backpackJson, Callback callback) {
        if(backpackJson == null) {
            callback.execute(null);
            return;
        }
        if(pages.isEmpty()) {
            callback.execute(null);
            return;
        }

        CompletableFuture.supplyAsync(() -> {
            for(BackpackJsonPage jPage : backpackJson.getPages()) {
                for(BackpackJsonContent jContent : jPage.getContents()) {
                    try {
                        ItemStack decodedStack = ItemUtil.itemFromBase64(jContent.getContent());
                        // Entries that decode to null are kept aside, and entries that name an
                        // unknown page index are skipped. Decode errors are logged and kept aside
                        // too, so one bad item does not abort the load.
                        if(decodedStack == null) {
                            undecodedContents.computeIfAbsent(jPage.getIndex(), index -> new ConcurrentHashMap<>()).put(jContent.getSlot(), jContent);
                            continue;
                        }
                        Page page = getPage(jPage.getIndex());
                        if(page == null) continue;
                        page.getInventory().setItem(jContent.getSlot(), decodedStack);
                    } catch(IOException | IllegalArgumentException | IndexOutOfBoundsException e) {
                        logger.log(Level.WARNING, String.format("Failed to decode the item in the backpack on the page: %s slot: %s", jPage.getIndex(), jContent.getSlot()), e);
                        undecodedContents.computeIfAbsent(jPage.getIndex(), index -> new ConcurrentHashMap<>()).put(jContent.getSlot(), jContent);
                    }
                }
            }
            // The stored tier and size are reused, and skipped entries drop out of the result;
            // entries kept aside stay.
            return convertPagesToJson(backpackJson.getTier(), backpackJson.getSize());
        }).thenAcceptAsync(result -> {
            callback.execute(result);
            Utils.debugLogToConsole("[BackpackGUI] [loadFromJson] Loading Finished");
        });



    }

    /**
     * Every non-null slot is serialized, including filler and page buttons, in the pages map's
     * iteration order. Empty slots are omitted unless they hold an entry that could not be decoded,
     * and a slot that fails to encode is logged and left out.
     */
    public String convertPagesToJson(int tier, int size) {
        Gson gson = new Gson();
        List<BackpackJsonPage> jPages = new ArrayList<>();
        for(Page page : pages.values()) {
            List<BackpackJsonContent> slotsContents = new ArrayList<>();
            // Walks every slot up to the page's own size, so overfill and button slots are
            // included.
            for(int slot = 0; slot < page.getSize(); slot++) {
                ItemStack slotStack = page.getItem(slot);
                try {
                    if(slotStack != null) {
                        String encodedStackData = ItemUtil.itemToBase64(slotStack);
                    slotsContents.add(new BackpackJsonContent(slot, encodedStackData));
                } else {
                    // An empty slot whose stored entry could not be decoded keeps that entry.
                    BackpackJsonContent undecoded = undecodedContents.getOrDefault(page.getIndex(), Map.of()).get(slot);
                    if(undecoded != null) slotsContents.add(undecoded);
                }
                } catch(IllegalStateException ex) {
                    // The failing slot is dropped from this page's list, and serialization carries
                    // on with the next slot.
                    logger.log(Level.WARNING, String.format("Failed to convert item to base64: Item: %s", slotStack));
                }
            }
            // Each page records its own index and size, separate from the overall size passed in.
            jPages.add(new BackpackJsonPage(page.getIndex(), page.getSize(), slotsContents));
        }
        BackpackJson bJson = new BackpackJson(tier, size, jPages);
        // This is only a debug warning. It fires when some page still holds items but the first
        // page serialized to no contents, and it logs the previous content for comparison.
        if (!isPagesEmpty() && !bJson.getPages().isEmpty() && bJson.getPages().get(0).getContents().isEmpty()) {
            Utils.debugLogToConsole(Level.WARNING, String.format("It is possible that the player's backpack has been cleared backpackUniqueId: %s, \nOld content: %s", backpackUniqueId, parent.getContent()));
        }
        return gson.toJson(bJson);
    }

    /**
     * The result starts as a copy of the configured description, or an empty list. Items with a
     * display name are counted per name, whatever their type, and the rest per Material. Named
     * lines come first in HashMap order, then materials by descending amount. The list never grows
     * past 256 lines.
     */
    public List<String> calculateContentLore() {
        List<String> lore = Optional.ofNullable(parent.getBackpackSettings().getData().getDescription()).map(ArrayList::new).orElseGet(ArrayList::new);
        if(!parent.getBackpackSettings().getData().isShowContent()) {
            if (lore.size() > 256) {
                return lore.subList(0, 256);
            } else {
                return lore;
            }
        }
        Map<Material, Integer> defaultItems = new HashMap<>();
        Map<String, Integer> customItems = new HashMap<>();
        for (Page page : pages.values()) {
            Inventory inventory = page.getInventory();
            ItemStack[] invContents = inventory.getContents();
            for (ItemStack stack : invContents) {
                if(stack != null) {
                    BasicGuiItems guiItems = BasicGuiItems.getInstance();
                    if(guiItems.isGuiItem(stack) || guiItems.isPageButtonItem(stack)) continue;
                    if (stack.hasItemMeta() && stack.getItemMeta().hasDisplayName()) {
                        customItems.merge(stack.getItemMeta().getDisplayName(), stack.getAmount(), Integer::sum);
                        continue;
                    }
                    defaultItems.merge(stack.getType(), stack.getAmount(), Integer::sum);
                }
            }
        }
        Map<Material, Integer> defaultItemsAmountSorted = Utils.sortByDescending(defaultItems);
        customItems.forEach((displayName, amount) -> {
            if(lore.size() < 256) {
                // Only the amount prefix goes through Text.setColour; the display name is appended
                // as it is.
                lore.add(Text.setColour("#f9c100" + amount + "x #dadada") + displayName);
            }
        });

        defaultItemsAmountSorted.forEach((material, amount) -> {
            if(lore.size() < 256) {
                StringBuilder requireName = new StringBuilder();
                requireName.append("#f9c100").append(amount).append("x #dadada");
                // A material name such as DIAMOND_BLOCK is split at underscores. Each part goes
                // through Utils.firstLetterUpper, and the parts are joined with spaces.
                String[] matSentences = material.name().split("_");
                String materialName = Arrays.stream(matSentences).map(Utils::firstLetterUpper).collect(Collectors.joining(" "));
                requireName.append(materialName);
                lore.add(Text.setColour(requireName.toString()));
            }
        });
        // Lines stop being added at 256, so this trim matters only when the description alone is
        // longer.
        if (lore.size() > 256) {
            return lore.subList(0, 256);
        } else {
            return lore;
        }
    }

    /**
     * True when there are no pages or every non-null inventory holds nothing. Filler and button
     * items count as contents, so any page that has them makes the result false.
     */
    public boolean isPagesEmpty() {
        boolean empty = true;
        for(Page page : pages.values()) {
            if (page != null && page.getInventory() != null) {
                if (!page.getInventory().isEmpty()) {
                    empty = false;
                    break;
                }
            }
        }
        return empty;
    }
}
