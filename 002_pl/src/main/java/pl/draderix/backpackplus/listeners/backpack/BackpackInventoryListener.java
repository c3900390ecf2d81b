/*
 * Guards backpack inventory views and saves their content when they close. Clicks in a view
 * holding a BackpackInventoryHolder are checked first: number-key swaps, creative clicks and
 * clicks on backpack stacks are cancelled. Clicks on GUI or page-button items are cancelled and
 * passed to the matching button of the holder's current page. On close, unless the player is an
 * inspector or still has a backpack inventory open, the pages are turned into JSON and sent to the
 * manager only when that JSON differs from the stored content; a successful update then refreshes
 * the lore of the stack the player used. Both handlers find the backpack by the holder's UUID in
 * the manager's map.
 */
package pl.draderix.backpackplus.listeners.backpack;

import java.util.List;
import java.util.UUID;

import me.draderix.api.gui.Page;
import me.draderix.api.gui.basic.BasicGuiItems;
import me.draderix.api.gui.button.Button;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.BackpacksManager;
import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.enums.BackpackState;
import pl.draderix.backpackplus.inventoryholders.BackpackInventoryHolder;

public class BackpackInventoryListener implements Listener
{
    @EventHandler(priority = EventPriority.HIGH)
    public void onBackpackInventoryClick(InventoryClickEvent e)
    {
        if (e.getInventory().getHolder() instanceof BackpackInventoryHolder bpInventoryHolder)
        {
            // Number-key hotbar swaps and creative-mode clicks are cancelled before any item
            // check, so neither can move items in a backpack view.
            if (e.getClick() == ClickType.NUMBER_KEY)
            {
                e.setCancelled(true);
                return;
            }

            if (e.getClick() == ClickType.CREATIVE)
            {
                e.setCancelled(true);
                return;
            }

            // An empty slot has nothing to block or route, so the click goes on uncancelled.
            if (e.getCurrentItem() == null)
            {
                return;
            }

            // Don't allow moving backpack items in backpack
            if (BackpacksManager.getInstance().isBackpackStack(e.getCurrentItem()))
            {
                e.setCancelled(true);
                return;
            }

            // A null lookup skips only the use update; GUI button handling below still runs.
            Backpack backpack = BackpacksManager.getInstance().getBackpackFromMap(bpInventoryHolder.backpackUniqueId());

            if (backpack != null)
            {
                backpack.updateUse();
            }

            // Only GUI and page-button items are cancelled and dispatched; ordinary stored items
            // fall through uncancelled, so players can still move them.
            if (BasicGuiItems.getInstance().isPageButtonItem(e.getCurrentItem()) ||
                    BasicGuiItems.getInstance().isGuiItem(e.getCurrentItem()))
            {
                Page page = bpInventoryHolder.gui().getPage(bpInventoryHolder.pageIndex());

                // Cancelled before the null checks, so a GUI item can't be taken out even when no
                // page or button handles the slot.
                e.setCancelled(true);

                if (page == null)
                {
                    return;
                }

                // The button is chosen by both slot and click type, so one slot can act
                // differently on left and right clicks.
                Button button = page.getButton(e.getSlot(), e.getClick());

                if (button == null)
                {
                    return;
                }

                button.onButtonClick(page, (Player) e.getWhoClicked(), e);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBackpackInventoryClose(InventoryCloseEvent e)
    {
        if (e.getInventory().getHolder() instanceof BackpackInventoryHolder bpInventoryHolder)
        {
            Backpack backpack = BackpacksManager.getInstance().getBackpackFromMap(bpInventoryHolder.backpackUniqueId());

            if (backpack == null)
            {
                return;
            }

            backpack.updateUse();

            // An inspector's close returns here, so viewing someone else's backpack never saves
            // content, unlocks it or adds a cooldown.
            if (backpack.getInspectors().contains(e.getPlayer().getUniqueId()))
            {
                return;
            }

            // When the manager reports true, the player still has a backpack inventory open, and
            // nothing is saved, unlocked or put on cooldown yet.
            BackpacksManager.getInstance().playerHasOpenBackpackInventory((Player) e.getPlayer(), callback -> {

                if ((boolean) callback)
                {
                    return;
                }

                // Serialises pages using the tier and that tier's space; only a String result is
                // acted on, any other callback value is ignored.
                backpack.getBackpackGUI().convertPagesToJson(backpack.getTier(),
                        BackpacksManager.getInstance().getBackpackSpace(backpack.getTier()), convertCallback -> {
                    if (convertCallback instanceof String json)
                    {
                        // Identical JSON skips the update call entirely, so the state is left as
                        // it was and no used-stack entry is removed here.
                        if (!backpack.getContent().equals(json))
                        {
                            // UPDATING marks the backpack while the update is pending; the
                            // callback replaces it with UPDATED or ERROR.
                            backpack.setBackpackState(BackpackState.UPDATING);

                            BackpacksManager.getInstance().updateBackpackContent(backpack.getBackpackUniqueId(), json,
                                    (updateCallback) -> {
                                        if (updateCallback instanceof Boolean value)
                                        {
                                            if (value)
                                            {
                                                // Local content changes only after the manager
                                                // reports success, so after a failure the old JSON
                                                // is still what the next close compares against.
                                                backpack.setContent(json);
                                                backpack.setBackpackState(BackpackState.UPDATED);

                                                // The stack recorded for the player gets its lore
                                                // recalculated so it describes the new content.
                                                ItemStack backpackStack = BackpacksManager.getInstance().getPlayerUsedBackpackStack(e.getPlayer().getUniqueId());

                                                setLore(backpackStack, backpack);
                                            }
                                            else
                                            {
                                                BackpackPlus.getInstance().getLogger().warning("Failed to update backpack: " + backpack.getBackpackUniqueId());
                                                backpack.setBackpackState(BackpackState.ERROR);
                                            }
                                        }

                                        // Removed whether the update succeeded, failed or returned
                                        // a non-Boolean, so the player's used-stack entry does not
                                        // linger.
                                        BackpacksManager.getInstance().removePlayerUsedBackpackStack(e.getPlayer().getUniqueId());
                                    });
                        }
                    }
                });

                // Runs within the same callback as the conversion request, so unlocking and the
                // cooldown depend neither on the JSON differing nor on the update's result.
                backpack.setLocked(false);
                BackpacksManager.getInstance().addPlayerCooldown(e.getPlayer().getUniqueId());
            });
        }
    }

    /**
     * The main hand is checked first and the off hand only when the main hand holds no backpack
     * stack; for example, with another backpack in the main hand, the off hand is never looked at.
     * Lore is written only when the held stack's UUID matches this backpack.
     */
    private void setLore(Player player, Backpack backpack)
    {
        if (backpack == null)
        {
            return;
        }

        List<String> lore = backpack.getBackpackGUI().calculateContentLore();

        ItemStack inMainHand = player.getInventory().getItemInMainHand();
        ItemStack inOffHand = player.getInventory().getItemInOffHand();

        ItemStack inHand = null;

        if (BackpacksManager.getInstance().isBackpackStack(inMainHand))
        {
            UUID inHandBackpackUniqueId = BackpacksManager.getInstance().getBackpackUniqueId(inMainHand);

            if (inHandBackpackUniqueId.equals(backpack.getBackpackUniqueId()))
            {
                inHand = inMainHand;
            }
        }
        else if (BackpacksManager.getInstance().isBackpackStack(inOffHand))
        {
            UUID inHandBackpackUniqueId = BackpacksManager.getInstance().getBackpackUniqueId(inOffHand);

            if (inHandBackpackUniqueId.equals(backpack.getBackpackUniqueId()))
            {
                inHand = inOffHand;
            }
        }

        if (inHand == null)
        {
            return;
        }

        ItemMeta meta = inHand.getItemMeta();

        if (meta == null)
        {
            return;
        }

        meta.setLore(lore);

        inHand.setItemMeta(meta);
    }

    /**
     * When the given stack is a backpack stack, its UUID must match this backpack, otherwise the
     * stack is left unchanged.
     */
    private void setLore(ItemStack backpackStack, Backpack backpack)
    {
        if (backpack == null)
        {
            return;
        }

        if (backpackStack == null)
        {
            return;
        }

        // The lore is calculated from the GUI's current content, so it matches the JSON that was
        // just saved.
        final List<String> lore = backpack.getBackpackGUI().calculateContentLore();

        if (BackpacksManager.getInstance().isBackpackStack(backpackStack))
        {
            UUID inHandBackpackUniqueId = BackpacksManager.getInstance().getBackpackUniqueId(backpackStack);

            if (!inHandBackpackUniqueId.equals(backpack.getBackpackUniqueId()))
            {
                return;
            }
        }

        ItemMeta meta = backpackStack.getItemMeta();

        if (meta == null)
        {
            return;
        }

        meta.setLore(lore);
        backpackStack.setItemMeta(meta);
    }
}
