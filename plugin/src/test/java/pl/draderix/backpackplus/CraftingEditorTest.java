/*
 * Covers the crafting flow: /backpack crafting opens a tier chooser, choosing a tier opens a
 * recipe editor, and its confirm and cancel buttons decide what happens to the grid. The checks
 * read config.yml from disk, the /backpack recipes view and a real craft, so a saved recipe must
 * reach the file and the registered recipes both. The helper assumes the editor's top view is 27
 * slots, putting hotbar k at raw 54+k.
 */
package pl.draderix.backpackplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** /backpack crafting, the tier chooser and the recipe editor. */
class CraftingEditorTest extends ServerTest {

    /**
     * Reads the saved tier 1 ingredient 5 from config.yml on disk, so it shows what the editor
     * wrote, not what is in memory.
     */
    private String centreIngredient() {
        return YamlConfiguration.loadConfiguration(DATA.resolve("config.yml").toFile())
                .getString("backpack-tiers.1.crafting.ingredient.5");
    }

    /** Opens the tier 1 editor and swaps the centre CHEST for Steve's hotbar 0 stack. */
    private void putHotbarStackInTheCentre() {
        // Raw 0 in the chooser is tier 1.
        run("Steve /backpack crafting", "wait 2", "Steve click 0");
        // 13 picks up the centre chest, 27 puts it in the first main inventory slot, 54 picks up
        // hotbar 0, and 13 places that stack in the centre.
        run("Steve click 13", "Steve click 27", "Steve click 54", "Steve click 13");
    }

    @Test
    void confirmSavesAndRegistersTheRecipe() throws Exception {
        start();
        run("join Steve", "op Steve", "Steve give DIAMOND 3");

        // A tier that cannot be crafted opens no editor.
        run("Steve /backpack crafting", "wait 2");
        // Choosing tier 3 is refused with a villager "no" sound, and the chooser stays open.
        String refused = run("Steve click 3");
        assertTrue(refused.contains("ENTITY_VILLAGER_NO"), refused);
        assertTrue(run("Steve inv").contains("\"Choose which backpack you want to change crafting\""));

        // Confirming an unchanged grid saves nothing.
        run("Steve click 0");
        // Raw 16 is the confirm button.
        assertTrue(run("Steve click 16").contains("Nothing to save"));

        putHotbarStackInTheCentre();
        assertTrue(run("Steve click 16").contains("The recipe has been saved."));
        String inv = run("Steve inv");
        // The centre kept one diamond of three and left two in hotbar 0; the chest moved to raw 27
        // is at inventory slot 9.
        assertTrue(inv.contains("  0: DIAMOND x2\n") && inv.contains("  9: CHEST x1\n"), inv);
        assertEquals("DIAMOND", centreIngredient());

        run("Steve /backpack recipes");
        assertTrue(run("Steve inv").contains("\n  13: DIAMOND x1\n"));
        run("Steve close", "Steve give LEATHER 8");
        // Eight leather around the new diamond centre makes a tier 1 backpack.
        String craft = run("Steve craft LEATHER LEATHER LEATHER LEATHER DIAMOND LEATHER LEATHER LEATHER LEATHER");
        assertTrue(craft.contains("crafted BROWN_DYE x1 \"Small Backpack\""), craft);
    }

    @Test
    void closeReopensAndCancelGivesItemsBack() throws Exception {
        // With return-items-on-close on, the items placed in the grid come back when the change is
        // dropped.
        start(Map.of("return-items-on-close", "true"));
        run("join Steve", "op Steve", "Steve give DIAMOND 4");

        // Closing the editor opens it again a moment later.
        run("Steve /backpack crafting", "wait 2", "Steve click 0", "Steve close", "wait 1");
        assertTrue(run("Steve inv").contains("view: CHEST \"Recipe: Small Backpack\""));

        putHotbarStackInTheCentre();
        // Raw 10 is the cancel button.
        assertTrue(run("Steve click 10").contains("The recipe was not changed."));
        run("wait 1");
        String inv = run("Steve inv");
        // All four diamonds are back, including the one that sat in the centre.
        assertTrue(inv.contains("  0: DIAMOND x4\n"), inv);
        assertFalse(inv.contains("view:"), inv);
        assertEquals("CHEST", centreIngredient());

        run("Steve /backpack recipes");
        assertTrue(run("Steve inv").contains("\n  13: CHEST x1\n"));
    }
}
