/*
 * Keeps one backpack tier's crafting setup. It builds a 27-slot edit page holding a 3x3 ingredient
 * grid with cancel and confirm buttons, fills that grid from the tier's ingredient map, and turns
 * the ingredients into a ShapedRecipe registered through CraftingManager. The constructor builds
 * the page and loads the grid, but setupRecipe and updateRecipe use backpackStack as the recipe
 * result, and only initialize sets it, so initialize must run before either. The oldCraftingItems
 * snapshot is shared by loading, both buttons and updateRecipe to tell edited slots from saved
 * ones. Confirm rebuilds the recipe on a fixed 1-9 shape, writes it to the plugin config and
 * grants it again to online players.
 */
package pl.draderix.backpackplus.settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.regex.Pattern;

import lombok.Getter;

import me.draderix.api.ItemUtil;
import me.draderix.api.gui.Page;
import me.draderix.api.gui.basic.BasicGuiItems;
import me.draderix.api.gui.basic.GlassColors;
import me.draderix.api.gui.button.Button;
import me.draderix.api.gui.button.ButtonActionKey;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.StringParser;
import pl.draderix.backpackplus.crafting.CraftingManager;
import pl.draderix.backpackplus.gui.backpack.BackpackRecipesGUI;
import pl.draderix.backpackplus.gui.backpack.settings.AllowedItemsGUI;
import pl.draderix.backpackplus.gui.backpack.settings.BackpackSettingsMainGUI;
import pl.draderix.backpackplus.inventoryholders.ChangeCraftingInventoryHolder;
import pl.draderix.backpackplus.items.BackpacksItems;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.utils.Text;
import pl.draderix.backpackplus.utils.Utils;

@Getter
public class BackpackSettings {

    /**
     * Keyed by inventory slot from CRAFTING_GRID, it holds the stack last loaded or saved for that
     * slot. Cancel uses it to decide what to hand back, and confirm uses it to count changes; a
     * slot that was never loaded has no entry.
     */
    private final HashMap<Integer, ItemStack> oldCraftingItems;

    private ItemStack backpackStack;

    private Page editCraftingPage;

    /**
     * Matches a whole key such as backpack_tier_12_recipe: the fixed prefix, one or more digits,
     * then _recipe.
     */
    public static final Pattern VALID_RECIPE_KEY = Pattern.compile("^backpack_tier_\\d+_recipe$");

    private final BackpackSettingsMainGUI backpackSettingsMainGUI;

    @Getter
    private AllowedItemsGUI allowedItemsGUI;

    private final BackpackSettingsData data;

    // Inventory slots forming the 3x3 crafting grid in the edit page
    public static final List<Integer> CRAFTING_GRID = Arrays.asList(
            0x03, 0x04, 0x05,
            0x0C, 0x0D, 0x0E,
            0x15, 0x16, 0x17
    );

    public static final ButtonActionKey CANCEL_BUTTON_KEY = new ButtonActionKey("cancel_button");
    public static final ButtonActionKey ACCEPT_BUTTON_KEY = new ButtonActionKey("accept_button");

    /**
     * The page must exist before loadGridCrafting writes into its inventory, and the main GUI is
     * built last so it receives a fully prepared instance.
     */
    public BackpackSettings(BackpackSettingsData data) {
        this.data = data;
        this.oldCraftingItems = new HashMap<>();
        this.createEditInventory();
        this.loadGridCrafting();
        this.backpackSettingsMainGUI = new BackpackSettingsMainGUI(this);
    }

    public void createAllowedItemsGUI() {
        this.allowedItemsGUI = new AllowedItemsGUI(this);
    }

    /**
     * Buttons sit at slots 10 and 16, and the grid occupies columns 3 to 5 of the three rows;
     * every other empty slot is filled with a gray pane.
     */
    private void createEditInventory() {
        String langTitle = LanguageManager.getInstance().getString("gui.crafting-edit-gui.title");
        Map<String, Object> variables = new HashMap<>();
        variables.put("crafting", this.data.getDisplayName());
        String title = StringParser.parseString(langTitle, variables);
        this.editCraftingPage = new Page(new ChangeCraftingInventoryHolder(this.data.getTier()), 0, 27, title);

        final String cancelButtonDisplayName = LanguageManager.getInstance().getAndSaveIfNotExistsString(
                "gui.crafting-edit-gui.buttons.cancel.display-name",
                "<#b80000><bold>Cancel");

        Button cancelButton = new Button(this.editCraftingPage, 10, CANCEL_BUTTON_KEY,
                (BasicGuiItems.getInstance().createBlankStainedGlassPane(GlassColors.Red, cancelButtonDisplayName, false)),
                new ClickType[]{ClickType.LEFT}) {
            @Override
            public void onButtonClick(Page page, Player player, Event event) {
                // The player stops being the crafting editor and the inventory closes before any
                // items are handed back.
                CraftingManager.getInstance().removeCraftingEditor(player.getUniqueId());
                this.getOnClickSound().setPitch(1);
                this.getOnClickSound().playSound(player);
                player.closeInventory();
                Inventory inv = editCraftingPage.getInventory();
                for (int slot : CRAFTING_GRID) {
                    ItemStack invSlotStack = inv.getItem(slot);
                    if (invSlotStack == null || invSlotStack.getType() == Material.AIR)
                        continue;
                    ItemStack oldSlotStack = oldCraftingItems.get(slot);
                    // A stack equal to its snapshot belongs to the saved recipe and stays in the
                    // grid. With item returns turned off, nothing is taken out here.
                    if (invSlotStack.equals(oldSlotStack) || !Settings.RETURNS_ITEMS_ON_CLOSE) {
                        continue;
                    }
                    ItemStack returnStack = invSlotStack.clone();
                    inv.setItem(slot, null);
                    // firstEmpty returns -1 when no slot is free, and the stack is then dropped at
                    // the player's feet even if it could have merged into an existing stack.
                    if (player.getInventory().firstEmpty() == -1) {
                        player.getWorld().dropItem(player.getLocation(), returnStack);
                        continue;
                    }

                    player.getInventory().addItem(returnStack);
                }

                // Restores the saved ingredients into the grid, overwriting any slot that has an
                // ingredient entry, so the next editor sees the stored recipe.
                loadGridCrafting();
                Utils.sendMessage(player, LanguageManager.getInstance().getString("backpack-crafting-change-cancelled"));

            }
        };

        editCraftingPage.setItem(10, cancelButton.getButtonIcon(),
                (index, itemStack) -> editCraftingPage.addButton(index, cancelButton));

        final String acceptButtonDisplayName = LanguageManager.getInstance().getAndSaveIfNotExistsString(
                "gui.crafting-edit-gui.buttons.confirm.display-name",
                "<#008b02><bold>Confirm");


        Button acceptButton = new Button(this.editCraftingPage, 16, ACCEPT_BUTTON_KEY,
                BasicGuiItems.getInstance().createBlankStainedGlassPane(GlassColors.Lime, acceptButtonDisplayName, false),
                new ClickType[]{ClickType.LEFT}) {
            @Override
            public void onButtonClick(Page page, Player player, Event event) {
                CraftingManager.getInstance().removeCraftingEditor(player.getUniqueId());
                this.getOnClickSound().setPitch(1);
                this.getOnClickSound().playSound(player);
                player.closeInventory();

                int totalChanges = 0;
                int airSlots = 0;
                Inventory inv = editCraftingPage.getInventory();
                for (int slot : CRAFTING_GRID) {
                    ItemStack gridStack = inv.getItem(slot);
                    if (gridStack == null || gridStack.getType() == Material.AIR)
                        airSlots++;
                    // A slot counts as changed when its current stack differs from what was
                    // loaded or last saved; a tier made craftable later has no snapshot yet.
                    ItemStack oldGridStack = oldCraftingItems.get(slot);
                    // Null and air are treated alike here, because Objects.equals(null, airStack)
                    // is false and a slot that was empty before and after would otherwise count as
                    // a change.
                    boolean bothEmpty = (oldGridStack == null || oldGridStack.getType() == Material.AIR)
                            && (gridStack == null || gridStack.getType() == Material.AIR);
                    if (!bothEmpty && !Objects.equals(oldGridStack, gridStack))
                        ++totalChanges;
                    ItemStack clonedGridStack;
                    // Only ingredients with more than one item are split. For example, a stack of
                    // 5 keeps 1 in the grid and 4 go back to the player, so the recipe stores a
                    // single item.
                    if (gridStack == null || gridStack.getAmount() == 1) continue;

                    clonedGridStack = gridStack.clone();
                    clonedGridStack.setAmount(gridStack.getAmount() - 1);
                    gridStack.setAmount(1);

                    // Check for an available inventory slot
                    if (player.getInventory().firstEmpty() == -1) {
                        player.getWorld().dropItem(player.getLocation(), clonedGridStack);
                        continue;
                    }

                    player.getInventory().addItem(clonedGridStack);

                }

                // The edit is refused when no slot differs from the snapshot, or when all nine
                // slots are empty, as when every slot is cleared. Extras split off above have
                // already been returned, and the grid is reloaded from the saved recipe.
                if (totalChanges == 0 || airSlots == 9) {
                    player.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("backpack-crafting-cannot-change")));
                    loadGridCrafting();
                    return;
                }

                // The recipe is rebuilt from the grid first, so the recipe list GUI is refreshed
                // with the new ingredients.
                updateRecipe();

                BackpackRecipesGUI.getInstance().updateBy(BackpackSettings.this);
                player.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("backpack-crafting-change")));
            }
        };

        editCraftingPage.setItem(16, acceptButton.getButtonIcon(),
                (index, itemStack) -> editCraftingPage.addButton(index, acceptButton));

        // Runs after both buttons are placed, so their slots are no longer null and keep their
        // icons.
        for (int slot = 0; slot < editCraftingPage.getSize(); slot++) {
            if (CRAFTING_GRID.contains(slot)) continue;
            final Inventory inv = editCraftingPage.getInventory();
            if (inv.getItem(slot) == null) {
                inv.setItem(slot, (BasicGuiItems.getInstance().createBlankStainedGlassPane(GlassColors.Gray, false)));
            }
        }
    }

    /**
     * Tiers that cannot be crafted leave the grid empty and the snapshot untouched. A value naming
     * a material (matched in upper case) becomes a plain stack, and anything else is read as
     * base64. If decoding yields null, air goes into the snapshot and the slot is left alone; an
     * IOException is logged and changes neither.
     */
    public void loadGridCrafting() {
        if (!this.data.isCanBeCrafted()) return;
        // Each ingredient fills the grid slot where its key sits in the shape, so one that fails
        // to decode keeps its own slot and a key the shape lacks is skipped.
        this.data.getCraftingIngredient().forEach((key, value) -> {
            // For example, with key '5' in the middle of a 1-9 shape, the grid index is 4, which
            // maps to slot 0x0D, the centre of the grid.
            int gridIndex = gridIndexOf(key);
            if (gridIndex < 0) return;
            int slotId = CRAFTING_GRID.get(gridIndex);
            try {
                Material material = Material.getMaterial(value.toUpperCase());
                if (material != null) {
                    ItemStack stack = new ItemStack(material);
                    this.editCraftingPage.getInventory().setItem(slotId, stack);
                    this.oldCraftingItems.put(slotId, stack);
                } else {
                    ItemStack decodedStack = ItemUtil.itemFromBase64(value);
                    if (decodedStack != null) {
                        this.editCraftingPage.getInventory().setItem(slotId, decodedStack);
                        this.oldCraftingItems.put(slotId, decodedStack);
                    } else {
                        this.oldCraftingItems.put(slotId, new ItemStack(Material.AIR));
                    }
                }
            } catch (IOException ex) {
                BackpackPlus.getInstance().getLogger().log(Level.WARNING, "Backpack Config: " + this.data.getTier() + " The item could not be decoded: ", ex);
            }
        });
    }

    /**
     * Searches rows in order and returns the first hit as row*3+column, looking only at the first
     * three rows and the first three characters of each. For example, with shape {"AB ", " C ", "
     * "}, 'C' gives row 1, column 1, which is index 4. The method returns -1 when the key is
     * absent.
     */
    private int gridIndexOf(char key) {
        String[] shape = this.data.getPattern();
        for (int row = 0; row < Math.min(shape.length, 3); row++) {
            int column = shape[row].indexOf(key);
            if (column >= 0 && column < 3) return row * 3 + column;
        }
        return -1;
    }

    /**
     * With fewer than three rows, the shape is replaced by the default 1-9 layout, and this is
     * stored in the tier data only, not in the config. Each ingredient is tried first as a
     * material name and then as a base64 item. The crafting list follows the iteration order of
     * the ingredient map.
     */
    public void setupRecipe() {
        ShapedRecipe recipe = new ShapedRecipe(this.data.getRecipeKey(), this.backpackStack);
        List<ItemStack> craftingList = new ArrayList<>();
        String[] shape = this.data.getPattern();
        if (shape.length < 3) {
            BackpackPlus.getInstance().getLogger().warning("Shape must contain at least 3 rows for a ShapedRecipe. Path: " + this.data.getPath() + "crafting.shape");
            shape = new String[]{"123", "456", "789"};
            this.data.setPattern(shape);
        }

        recipe.shape(shape);

        this.data.getCraftingIngredient().forEach((key, value) -> {
            try {
                Material material = Material.getMaterial(value.toUpperCase());
                if (material != null) {
                    handleMaterialIngredient(recipe, craftingList, key, material);
                } else {
                    this.processNonMaterialIngredient(key, value, recipe, craftingList);
                }
            } catch (IOException | IllegalArgumentException ex) {
                BackpackPlus.getInstance().getLogger().log(Level.WARNING,
                        "Error processing crafting ingredient for key " + key + ": " + value, ex);
            }
        });
        CraftingManager craftingManager = CraftingManager.getInstance();
        // The ingredient list is stored under the same key as the recipe before the recipe itself
        // is added.
        craftingManager.backpackCraftingRecipes.put(this.data.getRecipeKey(), craftingList);
        craftingManager.addRecipe(this.data.getRecipeKey(), recipe);
    }

    private void handleMaterialIngredient(ShapedRecipe recipe, List<ItemStack> craftingList, char key, Material material) {
        // Air cannot be set as an ingredient, so the key is left unset; the air still holds its
        // place in the crafting list.
        craftingList.add(new ItemStack(material));
        if (material.isAir()) return;
        recipe.setIngredient(key, material);
    }

    /**
     * The amount is forced to 1 on the decoded stack itself, so both the exact-match choice and
     * the list entry describe a single item.
     */
    private void handleExactChoiceIngredient(ShapedRecipe recipe, List<ItemStack> craftingList, char key, ItemStack itemStack) {
        itemStack.setAmount(1);
        recipe.setIngredient(key, new RecipeChoice.ExactChoice(itemStack));
        craftingList.add(itemStack);
    }

    /**
     * Turns a decoding IOException into null, so the caller can fall back to a material lookup.
     */
    private ItemStack decodeItemStack(String base64) {
        try {
            return ItemUtil.itemFromBase64(base64);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A decoded item is preferred as an exact-match ingredient; failing that, a material name is
     * used, and if neither works the value is only logged and the key stays unset.
     */
    private void processNonMaterialIngredient(char key, String value, ShapedRecipe recipe, List<ItemStack> craftingList)
            throws IOException {
        ItemStack decodedStack = decodeItemStack(value);
        if (decodedStack != null) {
            handleExactChoiceIngredient(recipe, craftingList, key, decodedStack);
        } else {
            Material material = Material.getMaterial(value.toUpperCase());
            if (material != null) {
                handleMaterialIngredient(recipe, craftingList, key, material);
            } else {
                logInvalidIngredient(key, value);
            }
        }
    }

    private void logInvalidIngredient(char key, String value) {
        BackpackPlus.getInstance().getLogger().log(Level.WARNING, "Invalid crafting ingredient for key " + key + ": " + value);
    }


    /**
     * The backpack item is created first because it becomes the recipe result. The allowed-items
     * GUI is built even for tiers that cannot be crafted.
     */
    public void initialize() {
        this.backpackStack = BackpacksItems.getInstance().createBackpackItemStack(this);
        this.createAllowedItemsGUI();
        if (!this.data.isCanBeCrafted()) return;
        this.setupRecipe();
    }

    /**
     * The shape is always reset to "123","456","789", so the keys '1' to '9' follow CRAFTING_GRID
     * order; for example, slot 0x0E is sixth and gets key '6'. A stack with a display name is
     * stored as base64 with an exact-match ingredient; any other stack is stored by material name.
     */
    void updateRecipe() {
        if (!this.data.isCanBeCrafted()) return;
        Inventory inventory = this.editCraftingPage.getInventory();
        ShapedRecipe recipe = new ShapedRecipe(this.data.getRecipeKey(), this.backpackStack);
        List<ItemStack> craftingList = new ArrayList<>();
        recipe.shape("123", "456", "789");
        this.data.setPattern(new String[]{"123", "456", "789"});
        int slotIndex = 1;
        for (int slot : CRAFTING_GRID) {
            char shapeKey = Character.forDigit(slotIndex, 10);
            ItemStack stack = inventory.getItem(slot);

            // An empty slot is saved as air in the map, in the list and in the snapshot, so the
            // later config save overwrites any old ingredient for that key.
            if (stack == null) {
                this.data.getCraftingIngredient().put(shapeKey, Material.AIR.name());
                craftingList.add(new ItemStack(Material.AIR));
                this.oldCraftingItems.put(slot, new ItemStack(Material.AIR));
                ++slotIndex;
                continue;
            }

            // Forces the stack to amount 1 before it is stored in the recipe and the config.
            stack.setAmount(1);

            if (stack.hasItemMeta() && (stack.getItemMeta() != null && stack.getItemMeta().hasDisplayName())) {
                recipe.setIngredient(shapeKey, new RecipeChoice.ExactChoice(stack));
                try {
                    String encodedStackData = ItemUtil.itemToBase64(stack);
                    this.data.getCraftingIngredient().put(shapeKey, encodedStackData);
                } catch (IllegalStateException ex) {
                    BackpackPlus.getInstance().getLogger().log(Level.WARNING, String.format("Failed to convert item to base64: Item: %s", stack));
                    ++slotIndex;
                    continue;
                }
            } else {
                if (!stack.getType().isAir()) recipe.setIngredient(shapeKey, stack.getType());
                this.data.getCraftingIngredient().put(shapeKey, stack.getType().name());
            }

            craftingList.add(stack);
            this.oldCraftingItems.put(slot, stack);
            ++slotIndex;
        }

        CraftingManager.getInstance().backpackCraftingRecipes.put(this.data.getRecipeKey(), craftingList);
        CraftingManager.getInstance().addRecipe(this.data.getRecipeKey(), recipe);
        this.saveCraftingToConfig();
        // The recipe is removed first where already known and then added for every online player,
        // so each one ends with the new version discovered.
        if (!Bukkit.getOnlinePlayers().isEmpty()) {
            Bukkit.getOnlinePlayers().forEach(player -> {
                if (player.hasDiscoveredRecipe(this.data.getRecipeKey())) {
                    player.undiscoverRecipe(this.data.getRecipeKey());
                }
                player.discoverRecipe(this.data.getRecipeKey());
            });
        }
    }

    /**
     * Each key is written as its own entry; for example, tier 2 with key '5' goes to
     * backpack-tiers.2.crafting.ingredient.5. The pattern is stored as a list, keys not in the map
     * are left untouched, and saveConfig writes the file.
     */
    private void saveCraftingToConfig() {
        FileConfiguration config = BackpackPlus.getInstance().getConfig();
        final String path = "backpack-tiers." + this.data.getTier() + ".crafting.ingredient.";
        this.data.getCraftingIngredient().forEach((index, value) -> {
            config.set(path + index, value);
        });
        config.set("backpack-tiers." + this.data.getTier() + ".crafting.pattern", Arrays.asList(this.data.getPattern()));
        BackpackPlus.getInstance().saveConfig();
    }
}
