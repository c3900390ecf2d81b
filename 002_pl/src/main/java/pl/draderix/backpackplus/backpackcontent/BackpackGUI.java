/*
 * Builds the paged inventory behind a backpack and converts it to and from the JSON stored for it.
 * The constructor creates pages, overflow fillers and navigation buttons on an async task, then
 * passes the GUI to the given callback. loadFromJson hands back null if no pages exist yet, so it
 * should run only after that callback. It decodes Base64 item entries into page slots, sets aside
 * entries it cannot decode, and returns the pages re-serialized. convertPagesToJson writes out
 * each non-empty slot and puts set-aside entries back into slots that are still empty, while
 * calculateContentLore summarizes the contents for the item's lore.
 */
package pl.draderix.backpackplus.backpackcontent;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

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

    private final int capacity;
    private final String guiTitle;
    private final UUID backpackUniqueId;
    private final Logger logger = BackpackPlus.getInstance().getLogger();
    /** Stored entries that could not be decoded, by page index and slot, written back as stored on save. */
    private final Map<Integer, Map<Integer, BackpackJsonContent>> undecodedContents = new ConcurrentHashMap<>();
    /**
     * The owning backpack, read for its settings description when building lore and for its stored
     * content in the clear warning.
     */
    private final Backpack parent;

    /**
     * Both stages run as async CompletableFuture tasks, so the callback receives this GUI off the
     * server thread.
     */
    public BackpackGUI(int capacity, UUID backpackUniqueId, String guiTitle, Backpack parent, Callback callback) {
        this.capacity = capacity;
        this.backpackUniqueId = backpackUniqueId;
        this.guiTitle = guiTitle;
        this.parent = parent;

        setMaxCapacity(capacity);

        CompletableFuture.runAsync(() -> {
            createEmptyPages();
            // Runs after createEmptyPages, which is what registers the pages through setPage.
            fillInTheExcess(CustomItems.getOverfillStack());
            addButtonsIfNeed(CustomItems.getFillingStack(), CustomItems.getPagePreviousStack(), CustomItems.getPageNextStack(), Sound.ITEM_ARMOR_EQUIP_LEATHER, Sound.ITEM_ARMOR_EQUIP_ELYTRA);

        }).thenRunAsync(() -> {
            callback.execute(this);
            Utils.debugLogToConsole("[BackpackGUI] Loaded");
        });
    }

    private void createEmptyPages() {
        createPages(capacity, guiTitle, (pageIndex, requirePageSize, pageTitle) -> {
            // Each page's holder carries its page index, the backpack UUID and this GUI, so an
            // open inventory can be traced back to its page and backpack.
            Page page = new Page(new BackpackInventoryHolder(pageIndex, backpackUniqueId, this), pageIndex, requirePageSize, Text.setColour(pageTitle));
            setPage(page);
        });
    }

    /**
     * A null input or a GUI without pages calls back with null at once, on the caller's thread;
     * otherwise decoding runs on an async task and the result arrives from another async stage.
     */
    public void loadFromJson(BackpackJson backpackJson, Callback callback) {
        if (backpackJson == null) {
            callback.execute(null);
            return;
        }

        if (pages.isEmpty()) {
            callback.execute(null);
            return;
        }

        CompletableFuture.supplyAsync(() -> {
            for (BackpackJsonPage jPage : backpackJson.getPages()) {
                for (BackpackJsonContent jContent : jPage.getContents()) {
                    try {
                        // Entries that decode to null are kept aside silently, and entries that
                        // point at a missing page are skipped. A decode error is logged and kept
                        // aside, and the remaining entries still load.
                        ItemStack decodedStack = ItemUtil.itemFromBase64(jContent.getContent());
                        if (decodedStack == null) {
                            // Kept by page index and then slot, so a later entry for the same page
                            // and slot replaces an earlier one.
                            undecodedContents.computeIfAbsent(jPage.getIndex(), index -> new ConcurrentHashMap<>()).put(jContent.getSlot(), jContent);
                            continue;
                        }

                        Page page = getPage(jPage.getIndex());
                        if (page == null) continue;

                        // A slot outside the page raises an IndexOutOfBoundsException, which is
                        // caught below, so that entry is kept aside instead of being lost.
                        page.getInventory().setItem(jContent.getSlot(), decodedStack);

                    } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException e) {
                        logger.log(Level.WARNING, String.format("Failed to decode the item in the backpack on the page: %s slot: %s", jPage.getIndex(), jContent.getSlot()), e);
                        undecodedContents.computeIfAbsent(jPage.getIndex(), index -> new ConcurrentHashMap<>()).put(jContent.getSlot(), jContent);
                    }
                }
            }

            // Re-serializing from the pages, not echoing the input, drops any skipped entries from
            // the result; entries kept aside stay. Tier and size come from the stored JSON.
            return convertPagesToJson(backpackJson.getTier(), backpackJson.getSize());

        }).thenAcceptAsync((result) -> {
            callback.execute(result);
            Utils.debugLogToConsole("[BackpackGUI] [loadFromJson] Loading Finished");
        });
    }

    /**
     * Walks the pages in map order and each slot up to the page size, writing every non-null item
     * as a slot and Base64 entry. The tier and size are written as given, not read from the pages.
     * An item that fails to encode is logged and left out of the result.
     */
    public String convertPagesToJson(int tier, int size) {
        Gson gson = new Gson();
        List<BackpackJsonPage> jPages = new ArrayList<>();

        for (Page page : pages.values()) {
            List<BackpackJsonContent> slotsContents = new ArrayList<>();

            for (int slot = 0; slot < page.getSize(); slot++) {
                ItemStack slotStack = page.getItem(slot);
                try {
                    if (slotStack != null) {
                        String encodedStackData = ItemUtil.itemToBase64(slotStack);
                        slotsContents.add(new BackpackJsonContent(slot, encodedStackData));
                    } else {
                        // An empty slot whose stored entry could not be decoded keeps that entry.
                        BackpackJsonContent undecoded = undecodedContents.getOrDefault(page.getIndex(), Map.of()).get(slot);
                        // Only an empty slot gets the set-aside entry back; if a player has put an
                        // item there, that item is written instead.
                        if (undecoded != null) slotsContents.add(undecoded);
                    }
                } catch (IllegalStateException ex) {
                    logger.log(Level.WARNING, String.format("Failed to convert item to base64: Item: %s", slotStack));
                }
            }

            jPages.add(new BackpackJsonPage(page.getIndex(), page.getSize(), slotsContents));
        }

        BackpackJson bJson = new BackpackJson(tier, size, jPages);
        // Warns when some page holds items but the first serialized page has no entries. For
        // example, items only on the second page with an empty first page trigger it, and the log
        // includes the backpack's previous content.
        if (!isPagesEmpty() && !bJson.getPages().isEmpty() && bJson.getPages().get(0).getContents().isEmpty()) {
            Utils.debugLogToConsole(Level.WARNING, String.format("It is possible that the player's backpack has been cleared backpackUniqueId: %s, \nOld content: %s", backpackUniqueId, parent.getContent()));
        }

        return gson.toJson(bJson);
    }

    /**
     * Starts from a copy of the tier description, or an empty list if it is null. It then skips
     * GUI and page-button items and sums amounts, grouping named items by display name and other
     * items by material.
     */
    public List<String> calculateContentLore() {
        List<String> lore;
        if (parent.getBackpackSettings().getData().getDescription() != null) {
            List<String> description = parent.getBackpackSettings().getData().getDescription();
            lore = new ArrayList<>(description);
        } else {
            lore = new ArrayList<>();
        }

        Map<Material, Integer> defaultItems = new HashMap<>();
        Map<String, Integer> customItems = new HashMap<>();

        for (Page page : this.pages.values()) {
            Inventory inventory = page.getInventory();
            ItemStack[] invContents = inventory.getContents();

            for (ItemStack stack : invContents) {
                if (stack == null) continue;
                if (BasicGuiItems.getInstance().isGuiItem(stack)) continue;
                if (BasicGuiItems.getInstance().isPageButtonItem(stack)) continue;

                // Two unnamed stacks of 32 and 16 of the same material merge into a single 48
                // entry; stacks that share a display name merge the same way.
                if (stack.hasItemMeta() && stack.getItemMeta() != null && stack.getItemMeta().hasDisplayName()) {
                    customItems.merge(stack.getItemMeta().getDisplayName(), stack.getAmount(), Integer::sum);
                } else {
                    defaultItems.merge(stack.getType(), stack.getAmount(), Integer::sum);
                }
            }
        }

        Map<Material, Integer> defaultItemsAmountSorted = Utils.sortByDescending(defaultItems);
        // Named items come first, in hash map order; the display name is appended after setColour,
        // so only the amount prefix passes through it.
        customItems.forEach((displayName, amount) -> lore.add(Text.setColour("#f9c100" + amount + "x #dadada") + displayName));
        defaultItemsAmountSorted.forEach((material, amount) -> {
            StringBuilder requireName = new StringBuilder();
            requireName.append("#f9c100").append(amount).append("x #dadada");

            // The material name is split on underscores and each part passes through
            // firstLetterUpper; a name such as DIAMOND_SWORD gives the parts DIAMOND and SWORD,
            // joined by a space.
            String[] matSentences = material.name().split("_");
            StringBuilder materialName = new StringBuilder();
            if (matSentences.length > 1) {
                for (String sentence : matSentences) {
                    String replaced = Utils.firstLetterUpper(sentence);
                    materialName.append(materialName.length() > 1 ? " " : "").append(replaced);
                }

            } else {
                materialName.append(Utils.firstLetterUpper(matSentences[0]));
            }

            requireName.append(materialName);
            lore.add(Text.setColour(requireName.toString()));
        });

        return lore;
    }

    /**
     * True when there are no pages or each page is null, has no inventory or has an empty
     * inventory.
     */
    public boolean isPagesEmpty() {
        boolean empty = true;
        for (Page page : this.pages.values()) {
            if (page == null) continue;
            if (page.getInventory() == null) continue;
            if (page.getInventory().isEmpty()) continue;

            empty = false;
            break;
        }

        return empty;
    }

    public Backpack getParent() {
        return parent;
    }
}
