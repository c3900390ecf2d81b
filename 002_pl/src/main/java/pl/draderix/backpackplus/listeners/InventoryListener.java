/*
 * Guards the backpack windows and saves their contents. Open backpack pages are recognised by
 * their title matching a registered backpack name. The click handler blocks hotbar-number and
 * creative clicks, moving backpacks or filler panes, and clicks when the backpack is not cached.
 * It also turns clicks on the next and previous items into page changes tracked in
 * currentOpenedBackpack. The close handler re-encodes the pages, writes them to the database only
 * when they changed, refreshes the lore of the held backpack item and starts the player's reopen
 * cooldown.
 */
package pl.draderix.backpackplus.Listeners;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pl.draderix.backpackplus.BackpackContent.Backpack;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.Database.Database;
import pl.draderix.backpackplus.Player.PlayerOpenedBackpack;
import pl.draderix.backpackplus.Settings.Settings;
import pl.draderix.backpackplus.Utils.Backpacks;
import pl.draderix.backpackplus.Utils.InventoryItems;
import pl.draderix.backpackplus.Utils.Utils;

public class InventoryListener implements Listener {

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent e) {
        // The crafting choice GUI is left to its own listener.
        if (e.getView().getTitle().equalsIgnoreCase(Utils.setColour(Settings.CHOSE_CRAFTING_GUI))) return;

        Player player = (Player) e.getWhoClicked();
        // Titles are compared with the coloured tier names collected at startup, so any chest view
        // with such a title is treated as a backpack page.
        if (BackpackPlus.getInstance().backpackInventoriesName.contains(e.getView().getTitle())) {
            ItemStack blockedSlot = InventoryItems.blockedItem(Material.BLACK_STAINED_GLASS_PANE);
            ItemStack blank = InventoryItems.blankItem(Material.BLACK_STAINED_GLASS_PANE);


            // Number-key swaps and creative-mode clicks are cancelled outright, before the clicked
            // slot is inspected.
            if (e.getClick() == ClickType.NUMBER_KEY) {
                e.setCancelled(true);
                return;
            }
            if (e.getClick() == ClickType.CREATIVE) {
                e.setCancelled(true);
                return;
            }

            if (e.getCurrentItem() == null) return;

            // stop player from putting backpack in backpack
            if (Backpacks.isBackpackItemStack(e.getCurrentItem())) {
                e.setCancelled(true);
            } else if (e.getCurrentItem().equals(blockedSlot) || e.getCurrentItem().equals(blank)) {
                e.setCancelled(true);
            }

            // The backpack is found through the page record stored when it was opened; an uncached
            // backpack cancels the click so nothing is changed in a page that would not be saved.
            PlayerOpenedBackpack openedBackpack = BackpackPlus.getInstance().currentOpenedBackpack.getOrDefault(e.getWhoClicked().getUniqueId(), null);
            Backpack backpack = BackpackPlus.getInstance().backpacks.getOrDefault(openedBackpack.getBackpackUUID(), null);

            if (backpack == null) {
                e.setCancelled(true);
                return;
            }

            // Navigation items are matched first by material and then by display name against
            // freshly built next and previous items.
            if ((e.getCurrentItem().getType() == InventoryItems.pageNext().getType() || e.getCurrentItem().getType() == InventoryItems.pagePrevious().getType()) && e.getCurrentItem().hasItemMeta()) {
                if (e.getCurrentItem().getItemMeta() == null) {
                    e.setCancelled(true);
                    return;
                }

                if (e.getCurrentItem().getItemMeta().getDisplayName().equals(Objects.requireNonNull(InventoryItems.pageNext().getItemMeta()).getDisplayName())) {

                    // The next page is clamped to the last index; for example with 3 pages,
                    // clicking next on page 2 gives min(3, 2) = 2 and reopens the same page.
                    int page = Math.min(openedBackpack.getPage() + 1, backpack.getPages().size() - 1);
                    Inventory previous = backpack.getPages().get(page);
                    if (previous != null) {
                        e.getWhoClicked().openInventory(previous);
                        openedBackpack.setPage(page);
                        BackpackPlus.getInstance().currentOpenedBackpack.put(e.getWhoClicked().getUniqueId(), openedBackpack);
                        e.setCancelled(true);
                    }
                    // The click is cancelled whether or not a page opened, so the navigation item
                    // never moves.
                    e.setCancelled(true);
                } else if (e.getCurrentItem().getItemMeta().getDisplayName().equals(Objects.requireNonNull(InventoryItems.pagePrevious().getItemMeta()).getDisplayName())) {
                    // The previous page is clamped at 0, so clicking previous on the first page
                    // reopens page 0.
                    int page = Math.max(openedBackpack.getPage() - 1, 0);
                    Inventory previous = backpack.getPages().get(page);
                    if (previous != null) {
                        e.getWhoClicked().openInventory(previous);
                        openedBackpack.setPage(page);
                        BackpackPlus.getInstance().currentOpenedBackpack.put(e.getWhoClicked().getUniqueId(), openedBackpack);
                        e.setCancelled(true);
                    }
                    e.setCancelled(true);
                }
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (e.getView().getTitle().equalsIgnoreCase(Utils.setColour(Settings.CHOSE_CRAFTING_GUI))) return;
        // Only chest inventories are handled, so a non-chest view with a backpack title is
        // ignored.
        if (e.getInventory().getType() != InventoryType.CHEST) return;
        String title = e.getView().getTitle();
        if (BackpackPlus.getInstance().backpackInventoriesName.contains(e.getView().getTitle())) {

            // The open-page record is removed as soon as its UUID is read, so it does not outlive
            // the closed window.
            UUID backpackUUID = BackpackPlus.getInstance().currentOpenedBackpack.get(e.getPlayer().getUniqueId()).getBackpackUUID();
            BackpackPlus.getInstance().currentOpenedBackpack.remove(e.getPlayer().getUniqueId());

            Backpack playerBackpack = BackpackPlus.getInstance().backpacks.get(backpackUUID);
            // Encoding all pages and comparing with the stored string skips the database write and
            // the lore refresh when nothing changed.
            String content = playerBackpack.encodeInventory();
            if (!playerBackpack.getContent().equals(content)) {
                Database.getInstance().database.updateBackpack(backpackUUID, content);
                playerBackpack.setContent(content);
                setLore((Player) e.getPlayer(), playerBackpack);
            }

            // The cooldown starts on every close, changed or not, and the interaction listener
            // measures elapsed time from this timestamp.
            BackpackPlus.getInstance().playersCooldown.put(e.getPlayer().getUniqueId(), System.currentTimeMillis());


        }
    }

    /**
     * Rewrites the lore of the backpack item the player holds so it lists the new contents, and
     * does nothing if neither hand holds this backpack.
     */
    private void setLore(Player player, Backpack playerBackpack) {
        if (playerBackpack.getBackpackUUID() == null) return;

        UUID backpackUUID = playerBackpack.getBackpackUUID();
        List<String> lore = Backpacks.getBackpackContentLore(playerBackpack.getPages());

        ItemStack inMainHand = player.getInventory().getItemInMainHand();
        ItemStack inOffHand = player.getInventory().getItemInOffHand();

        UUID mainHandBackpackUUID = Backpacks.getBackpackUUID(inMainHand);
        UUID offHandBackpackUUID = Backpacks.getBackpackUUID(inOffHand);

        ItemStack inHand = null;
        // The main hand is checked before the off hand, so only one item is updated even if both
        // hands hold the same backpack.
        if (mainHandBackpackUUID != null && mainHandBackpackUUID.equals(backpackUUID)) inHand = inMainHand;
        else if (offHandBackpackUUID != null && offHandBackpackUUID.equals(backpackUUID)) inHand = inOffHand;
        else return;

        if (inHand == null) return;
        ItemMeta meta = inHand.getItemMeta();
        if (meta == null) return;
        meta.setLore(lore);
        inHand.setItemMeta(meta);
    }
}
