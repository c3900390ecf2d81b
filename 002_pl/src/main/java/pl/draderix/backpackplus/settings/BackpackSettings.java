/*
 * Handles one backpack tier: it builds the backpack item, registers the shaped crafting recipe
 * described by BackpackSettingsData, and serves a 27-slot page for editing the recipe in a 3x3
 * grid. The constructor builds the page, fills the grid from data and records that layout in
 * oldCraftingItems as the baseline. initialize must then run to create backpackStack, which
 * setupRecipe and updateRecipe use as the recipe result. When the tier is craftable, initialize
 * also registers the recipe and the allowed-items GUI. The Accept button compares the grid with
 * the baseline and calls updateRecipe, which rewrites the recipe, data and config. The Cancel
 * button returns changed items and reloads the grid.
 */
package pl.draderix.backpackplus.settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.regex.Pattern;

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
import pl.draderix.backpackplus.crafting.CraftingManager;
import pl.draderix.backpackplus.gui.backpack.settings.AllowedItemsGUI;
import pl.draderix.backpackplus.gui.backpack.settings.BackpackSettingsMainGUI;
import pl.draderix.backpackplus.inventoryholders.ChangeCraftingInventoryHolder;
import pl.draderix.backpackplus.items.BackpacksItems;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.utils.Text;
import pl.draderix.backpackplus.utils.Utils;

public class BackpackSettings {

    /**
     * Holds the grid contents keyed by inventory slot, as last loaded or saved. loadGridCrafting
     * and updateRecipe fill it, and both buttons compare the live grid against it.
     */
    private final HashMap<Integer, ItemStack> oldCraftingItems;

    /**
     * Stays null until initialize runs.
     */
    private ItemStack backpackStack;
    private Page editCraftingPage;

    /**
     * Matches keys such as "backpack_tier_3_recipe": the text, then one or more digits, then
     * "_recipe", with nothing else before or after.
     */
    public static final Pattern VALID_RECIPE_KEY = Pattern.compile("^backpack_tier_\\d+_recipe$");
    private final BackpackSettingsMainGUI backpackSettingsMainGUI;
    private AllowedItemsGUI allowedItemsGUI;

    private final BackpackSettingsData data;

    /**
     * These are columns 3 to 5 of rows 0 to 2 in a 9-wide page. List index 0 to 8 matches shape
     * position row*3+column and the characters '1' to '9' that updateRecipe uses.
     */
    public static final List<Integer> CRAFTING_GRID = Arrays.asList(3, 4, 5, 12, 13, 14, 21, 22, 23);

    public static final ButtonActionKey CANCEL_BUTTON_KEY = new ButtonActionKey("cancel_button");
    public static final ButtonActionKey ACCEPT_BUTTON_KEY = new ButtonActionKey("accept_button");

    public BackpackSettings(BackpackSettingsData data) {
        this.data = data;

        this.oldCraftingItems = new HashMap<>();

        // createEditInventory must come first, because loadGridCrafting writes into
        // editCraftingPage.
        createEditInventory();
        loadGridCrafting();

        this.backpackSettingsMainGUI = new BackpackSettingsMainGUI(this);
    }

    /**
     * <p>Zostaje uruchomiona po aktywowaniu się recepty/backpack
     */

    public void loadAllowedItemsGUI() {
        // initialize calls this only for craftable tiers, so allowedItemsGUI stays null for the
        // others.
        this.allowedItemsGUI = new AllowedItemsGUI(this);
    }

    /**
     * Tworzenie inventory do edytowania receptury
     */

    private void createEditInventory() {
        String title = Settings.CRAFTING_EDIT_GUI;
        title = title.replace("%crafting%", data.getDisplayName());

        // Ustaw nową stronę edytowania craftingu

        this.editCraftingPage = new Page(new ChangeCraftingInventoryHolder(data.getTier()), 0, 27, Text.setColour(title));

        // Dodaj przycisk "Cancel" do inventory

        Button cancelButton = new Button(editCraftingPage, 10, CANCEL_BUTTON_KEY,
                BasicGuiItems.getInstance().createBlankStainedGlassPane(GlassColors.Red, Text.setColour("#b80000&lCancel"),false),
                ClickType.LEFT) {
            @Override
            public void onButtonClick(Page page, Player player, Event event) {
                CraftingManager.getInstance().removeCraftingEditor(player.getUniqueId());

                getOnClickSound().setPitch(1.0f);
                getOnClickSound().playSound(player);

                player.closeInventory();

                Inventory inv = editCraftingPage.getInventory();

                // A grid item equal to its baseline stays in place. A changed stack is taken out
                // whole and returned only when RETURNS_ITEMS_ON_CLOSE is set; otherwise it is left
                // in the grid.
                for (int slot : CRAFTING_GRID) {
                    ItemStack invSlotStack = inv.getItem(slot);

                    if (invSlotStack == null || invSlotStack.getType() == Material.AIR) continue;

                    final ItemStack oldSlotStack = oldCraftingItems.get(slot);

                    if (invSlotStack.equals(oldSlotStack)) continue;

                    if(!Settings.RETURNS_ITEMS_ON_CLOSE) continue;

                    ItemStack returnStack = invSlotStack.clone();
                    // The whole stack comes back and the slot is emptied.
                    inv.setItem(slot, null);

                    // firstEmpty returns -1 when the inventory is full, so the item is dropped at
                    // the player's feet.
                    if (player.getInventory().firstEmpty() == -1) {
                        player.getWorld().dropItem(player.getLocation(), returnStack);
                    } else {
                        player.getInventory().addItem(returnStack);
                    }
                }

                // This writes the configured ingredients back into their slots, overwriting
                // whatever is there.
                loadGridCrafting();

                Utils.sendMessage(player, LanguageManager.getInstance().getString("backpack-crafting-change-cancelled"));
            }
        };

        // The callback registers the button at the slot that setItem receives.
        editCraftingPage.setItem(10, cancelButton.getButtonIcon(), (i, itemStack) -> editCraftingPage.addButton(i, cancelButton));

        // Dodaj przycisk "Accept" do inventory

        Button acceptButton = new Button(editCraftingPage, 16, ACCEPT_BUTTON_KEY,
                BasicGuiItems.getInstance().createBlankStainedGlassPane(GlassColors.Lime, Text.setColour("#008b02&lConfirm"),false),
                ClickType.LEFT) {
            @Override
            public void onButtonClick(Page page, Player player, Event event) {

                CraftingManager.getInstance().removeCraftingEditor(player.getUniqueId());

                getOnClickSound().setPitch(1.0f);
                getOnClickSound().playSound(player);

                player.closeInventory();

                int totalChanges = 0;
                int airSlots = 0;

                Inventory inv = editCraftingPage.getInventory();
                for (int slot : CRAFTING_GRID) {

                    final ItemStack gridStack = inv.getItem(slot);

                    // Slots that are null or AIR are counted. If all nine are empty, the accept is
                    // refused below.
                    if (gridStack == null || gridStack.getType() == Material.AIR) airSlots++;

                    // ItemStack equality includes the amount, so the same item in a larger stack
                    // counts as a change. A slot missing from the baseline map counts as a change
                    // unless it is empty.
                    if (!Objects.equals(oldCraftingItems.get(slot), gridStack)) totalChanges++;
                    // A stack larger than one is split. The slot keeps one item, and the rest goes
                    // to the player or to the ground. For example, 5 diamonds leave 1 in the grid
                    // and give back 4.
                    if (gridStack == null || gridStack.getAmount() == 1) continue;

                    ItemStack clonedGridStack = gridStack.clone();
                    clonedGridStack.setAmount(gridStack.getAmount() - 1);

                    gridStack.setAmount(1);

                    if (player.getInventory().firstEmpty() == -1) {
                        player.getWorld().dropItem(player.getLocation(), clonedGridStack);
                    } else {
                        player.getInventory().addItem(clonedGridStack);
                    }
                }

                // The grid is refused when nothing differs from the baseline, or when it is
                // completely empty even though it changed. In either case the grid is refilled
                // from data and nothing is saved.
                if (totalChanges == 0 || airSlots == 9) {
                    player.sendMessage(Text.setColour(LanguageManager.getInstance().getString("backpack-crafting-cannot-change")));

                    loadGridCrafting();
                    return;
                }

                // Qualified with the outer class because this code runs inside the anonymous
                // Button.
                BackpackSettings.this.updateRecipe();
                player.sendMessage(Text.setColour(LanguageManager.getInstance().getString("backpack-crafting-change")));
            }
        };

        editCraftingPage.setItem(16, acceptButton.getButtonIcon(), (i, itemStack) -> editCraftingPage.addButton(i, acceptButton));

        //Tło

        for (int slot = 0; slot < editCraftingPage.getSize(); slot++) {
            if (CRAFTING_GRID.contains(slot)) continue;

            Inventory inv = editCraftingPage.getInventory();

            if (inv.getItem(slot) == null) {
                inv.setItem(slot, BasicGuiItems.getInstance().createBlankStainedGlassPane(GlassColors.Gray, false));
            }
        }
    }

    private void loadGridCrafting() {
        // For a tier that cannot be crafted, the grid stays empty and the baseline map stays
        // empty.
        if (!this.data.isCanBeCrafted()) return;

        // Each ingredient goes to the grid slot where its character sits in the shape.
        data.getCraftingIngredient().forEach((character, base64) -> {
            // A negative index means the character has no place in the shape, so that ingredient
            // is not shown.
            int index = gridIndexOf(character);
            if (index < 0) return;
            int slot = BackpackSettings.CRAFTING_GRID.get(index);

            try {
                // Material names are tried before Base64, as in setupRecipe.
                ItemStack decodedStack = Material.getMaterial(base64.toUpperCase()) != null ? null : ItemUtil.itemFromBase64(base64);
                if (decodedStack != null) {
                    editCraftingPage.getInventory().setItem(slot, decodedStack);
                    oldCraftingItems.put(slot, decodedStack);
                } else {
                    // If decoding fails, attempt to interpret the string as a material name
                    Material material = Material.getMaterial(base64.toUpperCase());
                    if (material != null) {
                        ItemStack stack = new ItemStack(material);
                        editCraftingPage.getInventory().setItem(slot, stack);
                        oldCraftingItems.put(slot, stack);
                    } else {
                        // Handle invalid material
                        oldCraftingItems.put(slot, new ItemStack(Material.AIR));
                    }
                }
            } catch (IOException ex) {
                // The slot gets no baseline entry, so the Accept button counts any item placed
                // there as a change.
                BackpackPlus.getInstance().getLogger().log(Level.WARNING, "Backpack Config: " + data.getTier() + " The item could not be decoded: ", ex);
            }
        });
    }

    /**
     * Searches the first three rows of the shape and returns row*3+column for the first match in
     * the first three columns. For example, with shape " A ", "BCB", " B ", the character 'B' is
     * first found at row 1, column 0, which gives 3. A character not found this way falls back to
     * its digit, so '1' to '9' map to 0 to 8, matching the layout updateRecipe writes.
     */
    private int gridIndexOf(char character) {
        String[] shape = data.getPattern();
        for (int row = 0; row < Math.min(shape.length, 3); row++) {
            int column = shape[row].indexOf(character);
            if (column >= 0 && column < 3) return row * 3 + column;
        }
        return character >= '1' && character <= '9' ? character - '1' : -1;
    }

    public void setupRecipe() {
        ShapedRecipe recipe = new ShapedRecipe(data.getRecipeKey(), backpackStack);
        List<ItemStack> craftingList = new ArrayList<>();

        String[] shape = data.getPattern();
        // A shape with fewer than three rows is replaced by the digit layout, and that layout is
        // stored in data. The warning refers to the path "crafting.shape".
        if (shape.length < 3) {
            BackpackPlus.getInstance().getLogger().warning("Shape must contain at least 3 rows for a ShapedRecipe. Path: " + data.getPath() + "crafting.shape");
            shape = new String[]{"123", "456", "789"};
            data.setPattern(shape);
        }
        recipe.shape(shape);

        // Each ingredient is tried as a material name, then as Base64, then as a material name
        // again. Exceptions are caught per entry, so one bad ingredient is logged and the rest are
        // still added.
        data.getCraftingIngredient().forEach((character, base64) -> {
            try {
                // First check if it's a valid Material
                Material material = Material.getMaterial(base64.toUpperCase());
                if (material != null) {
                    handleMaterialIngredient(recipe, craftingList, character, material);
                } else {
                    // Then check if it's a Base64 encoded ItemStack
                    processNonMaterialIngredient(character, base64, recipe, craftingList);
                }
            } catch (IOException | IllegalArgumentException ex) {
                BackpackPlus.getInstance().getLogger().log(Level.WARNING, "Error processing crafting ingredient for key " + character + ": " + base64, ex);
            }
        });

        CraftingManager craftingManager = CraftingManager.getInstance();
        // craftingList follows the order in which the ingredient map yields its entries, not the
        // grid order, and it contains no AIR entries.
        craftingManager.backpackCraftingRecipes.put(data.getRecipeKey(), craftingList);
        craftingManager.addRecipe(data.getRecipeKey(), recipe);
    }

    private void handleMaterialIngredient(ShapedRecipe recipe, List<ItemStack> craftingList, char character, Material material) {
        // AIR is never set on the recipe or added to the list.
        if (material.isAir()) return;
        recipe.setIngredient(character, material);
        craftingList.add(new ItemStack(material));
    }

    private void handleExactChoiceIngredient(ShapedRecipe recipe, List<ItemStack> craftingList, char character, ItemStack itemStack) {
        // Sets the decoded stack to a single item before it is used for exact matching and stored.
        itemStack.setAmount(1);
        recipe.setIngredient(character, new RecipeChoice.ExactChoice(itemStack));
        craftingList.add(itemStack);
    }

    /**
     * Turns an IOException into null, so processNonMaterialIngredient can fall back to a material
     * lookup.
     */
    private ItemStack decodeItemStack(String base64) {
        try {
            return ItemUtil.itemFromBase64(base64);
        } catch (IOException e) {
            return null;
        }
    }

    private void processNonMaterialIngredient(char character, String base64, ShapedRecipe recipe, List<ItemStack> craftingList) throws IOException {
        ItemStack decodedStack = decodeItemStack(base64);
        if (decodedStack != null) {
            handleExactChoiceIngredient(recipe, craftingList, character, decodedStack);
            return;
        }

        Material material = Material.getMaterial(base64.toUpperCase());
        if (material != null) {
            handleMaterialIngredient(recipe, craftingList, character, material);
            return;
        }

        logInvalidIngredient(character, base64);
    }

    private void logInvalidIngredient(char character, String base64) {
        BackpackPlus.getInstance().getLogger().log(Level.WARNING, "Invalid crafting ingredient for key " + character + ": " + base64);
    }

    public void initialize() {
        if (this.data.isSkull()) {
            this.backpackStack = BackpacksItems.getInstance().backpackItemStack(data.getDisplayName(), data.getTier(), data.getSkullTexture());
        } else {
            // BROWN_DYE is used when no material is configured.
            this.backpackStack = BackpacksItems.getInstance().backpackItemStack(data.getDisplayName(), data.getTier(), data.getCustomModelId(), data.getBackpackMaterial() == null ? Material.BROWN_DYE : data.getBackpackMaterial());
        }

        // Tiers that cannot be crafted get the item only: no recipe and no allowed-items GUI.
        if (!this.data.isCanBeCrafted()) return;

        setupRecipe();
        loadAllowedItemsGUI();
    }

    @SuppressWarnings("deprecation")
    void updateRecipe() {
        if (!this.data.isCanBeCrafted()) return;

        Inventory inventory = this.editCraftingPage.getInventory();

        ShapedRecipe recipe = new ShapedRecipe(this.data.getRecipeKey(), this.backpackStack);
        List<ItemStack> craftingList = new ArrayList<>();

        // Always switches to the digit layout. Each grid slot, in CRAFTING_GRID order, gets the
        // character '1' to '9'. For example, slot 12 is the fourth entry, so it becomes '4'.
        recipe.shape("123", "456", "789");
        this.data.setPattern(new String[]{"123", "456", "789"});

        int i = 1;
        for (int slot : CRAFTING_GRID) {
            char character = (char) (i + '0');

            ItemStack stack = inventory.getItem(slot);

            // An empty slot is stored as the AIR name in data, the list and the baseline, and no
            // ingredient is set on the recipe.
            if (stack == null) {
                this.data.getCraftingIngredient().put(character, Material.AIR.name());

                craftingList.add(new ItemStack(Material.AIR));

                oldCraftingItems.put(slot, new ItemStack(Material.AIR));

                i++;
                continue;
            }

            // This changes the stack read from the editor inventory.
            stack.setAmount(1);

            // Items with a display name must match exactly and are stored as Base64. Other items
            // match by material only and are stored by material name.
            if (stack.hasItemMeta() && stack.getItemMeta() != null && stack.getItemMeta().hasDisplayName()) {
                RecipeChoice recipeChoice = new RecipeChoice.ExactChoice(stack);
                recipe.setIngredient(character, recipeChoice);

                try {
                    String encodedStackData = ItemUtil.itemToBase64(stack);
                    this.data.getCraftingIngredient().put(character, encodedStackData);
                } catch (IllegalStateException ex) {
                    BackpackPlus.getInstance().getLogger().log(Level.WARNING, String.format("Failed to convert item to base64: Item: %s", stack));
                    i++;
                    continue;
                }
            } else {
                if (!stack.getType().isAir()) {
                    recipe.setIngredient(character, stack.getType());
                }

                this.data.getCraftingIngredient().put(character, stack.getType().name());
            }

            craftingList.add(stack);
            oldCraftingItems.put(slot, stack);
            i++;
        }

        CraftingManager.getInstance().backpackCraftingRecipes.put(this.data.getRecipeKey(), craftingList);
        CraftingManager.getInstance().addRecipe(this.data.getRecipeKey(), recipe);

        saveCraftingToConfig();

        if (Bukkit.getOnlinePlayers().isEmpty()) return;

        Bukkit.getOnlinePlayers().forEach(player -> {
            // Afterwards every online player has the recipe discovered.
            if (!player.hasDiscoveredRecipe(this.data.getRecipeKey())) player.undiscoverRecipe(this.data.getRecipeKey());
            player.discoverRecipe(this.data.getRecipeKey());
        });
    }

    private void saveCraftingToConfig() {
        FileConfiguration config = BackpackPlus.getInstance().getConfig();
        // For example, tier 2 and character '4' are written under
        // "backpack-tiers.2.crafting.ingredient.4". The shape goes under "pattern" as a list of
        // rows.
        String path = "backpack-tiers." + this.data.getTier() + ".crafting.ingredient.";

        this.data.getCraftingIngredient().forEach((i, itemStack) -> config.set(path + i, itemStack));
        config.set("backpack-tiers." + this.data.getTier() + ".crafting.pattern", Arrays.asList(this.data.getPattern()));

        BackpackPlus.getInstance().saveConfig();
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<Integer, ItemStack> getOldCraftingItems() {
        return oldCraftingItems;
    }

    public ItemStack getBackpackStack() {
        return backpackStack;
    }

    public BackpackSettingsMainGUI getBackpackSettingsMainGUI() {
        return backpackSettingsMainGUI;
    }

    public BackpackSettingsData getData() {
        return data;
    }

    public Page getEditCraftingPage() {
        return editCraftingPage;
    }

    public AllowedItemsGUI getAllowedItemsGUI() {
        return allowedItemsGUI;
    }
}
