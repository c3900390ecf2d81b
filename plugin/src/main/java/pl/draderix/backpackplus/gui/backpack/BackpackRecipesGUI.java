package pl.draderix.backpackplus.gui.backpack;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import me.draderix.api.gui.GUI;
import me.draderix.api.gui.Page;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.StringParser;
import pl.draderix.backpackplus.crafting.CraftingManager;
import pl.draderix.backpackplus.inventoryholders.BackpackRecipeViewInventoryHolder;
import pl.draderix.backpackplus.items.CustomItems;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.settings.BackpackSettings;

/**
 * View-only recipes of the backpack tiers: one page per tier, in tier order, with page buttons
 * between them. Each page shows the tier's 3x3 grid and, as the result, the tier's backpack.
 */
public class BackpackRecipesGUI extends GUI {

    @Getter
    private static BackpackRecipesGUI instance;

    /**
     * The recipe page of each tier, by tier.
     */
    @Getter
    private final Map<Integer, Page> backpackRecipesInventory = new HashMap<>();

    private static final int RESULT_SLOT = 16;

    public BackpackRecipesGUI() {
        instance = this;

        List<BackpackSettings> tiersSettings = BackpackManager.getInstance().getBackpackSettings();
        tiersSettings.sort(Comparator.comparingInt(settings -> settings.getData().getTier()));

        String title = LanguageManager.getInstance().getAndSaveIfNotExistsString(
                "gui.backpack-recipes-gui.title",
                "<dark_gray>Recipe {page}/{max_pages}: </dark_gray>{crafting}");
        // The bottom row of a 54-slot page is left to the page buttons.
        int pageSize = tiersSettings.size() > 1 ? 54 : 27;

        for (int pageIndex = 0; pageIndex < tiersSettings.size(); pageIndex++) {
            BackpackSettings settings = tiersSettings.get(pageIndex);

            Map<String, Object> variables = new HashMap<>();
            variables.put("crafting", settings.getData().getDisplayName());
            variables.put("tier", settings.getData().getTier());
            variables.put("page", pageIndex + 1);
            variables.put("max_pages", tiersSettings.size());

            Page page = new Page(new BackpackRecipeViewInventoryHolder(this, settings), pageIndex, pageSize,
                    StringParser.parseString(title, variables));
            page.fillInventory(CustomItems.getFillingStack(), 0, pageSize - 1);

            setPage(page);
            backpackRecipesInventory.put(settings.getData().getTier(), page);
            setRecipe(page, settings);
        }

        addButtonsIfNeed(CustomItems.getFillingStack(), CustomItems.getPagePreviousStack(), CustomItems.getPageNextStack());
    }

    /**
     * Shows the tier's recipe again after it was edited.
     */
    public void updateBy(BackpackSettings settings) {
        Page page = backpackRecipesInventory.get(settings.getData().getTier());
        if (page == null) return;

        setRecipe(page, settings);
    }

    /**
     * The n-th ingredient of the tier's recipe goes to the n-th grid slot; a tier without a recipe
     * shows an empty grid.
     */
    private void setRecipe(Page page, BackpackSettings settings) {
        List<ItemStack> ingredients = CraftingManager.getInstance().backpackCraftingRecipes.get(settings.getData().getRecipeKey());

        for (int i = 0; i < BackpackSettings.CRAFTING_GRID.size(); i++) {
            ItemStack ingredient = ingredients != null && i < ingredients.size() ? ingredients.get(i) : null;
            boolean empty = ingredient == null || ingredient.getType().isAir();

            page.getInventory().setItem(BackpackSettings.CRAFTING_GRID.get(i), empty ? null : ingredient.clone());
        }

        page.getInventory().setItem(RESULT_SLOT, settings.getBackpackStack().clone());
    }

    @Override
    public void onPageChange(Player player, int index) {}
}
