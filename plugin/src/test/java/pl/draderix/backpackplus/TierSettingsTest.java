/*
 * Drives the tier settings menu with clicks and reads the results back from config.yml on disk
 * through tier4, which reloads the file on each call. The first test checks that the allowed-items
 * editor is locked to one editor at a time and that its saved list becomes the tier's item filter.
 * The second checks the crafting and type buttons, their click cooldown, and the recipe editor
 * that opens only once the tier is craftable. The third checks that turning crafting on or off
 * changes real crafting and the recipes viewer at once.
 */
package pl.draderix.backpackplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** /backpack settings <tier> and its buttons. */
class TierSettingsTest extends ServerTest {

    private YamlConfiguration tier4() {
        // Rereads the file each time, so the checks see what a button has just saved.
        return YamlConfiguration.loadConfiguration(DATA.resolve("config.yml").toFile());
    }

    @Test
    void allowedItemsEditorSavesAndLocks() throws Exception {
        start();
        run("join Steve", "op Steve", "join Alex", "op Alex", "Steve give DIAMOND", "Steve give WHEAT");

        run("Steve /backpack settings 4", "Steve click 11");
        assertTrue(run("Steve inv").contains("view: CHEST \"Allowed items, tier 4 (4) 1/1\""));

        run("Alex /backpack settings 4");
        assertTrue(run("Alex click 11").contains("Alex: Wait"));
        run("wait 185");
        // Alex still gets the wait reply after 185 ticks. After 20 more (205 in all), the reply
        // becomes the one about someone else editing.
        assertTrue(run("Alex click 11").contains("Alex: Wait"));
        run("wait 20");
        assertTrue(run("Alex click 11").contains("Alex: Someone else is editing the allowed items."));

        // WHEAT out, DIAMOND in, then leave the editor.
        run("Steve click 1", "Steve click 9", "Steve click 36", "Steve click 1", "Steve close", "wait 2");
        // DIAMOND takes WHEAT's place in the list, and the other entries keep their order.
        assertEquals(List.of("WHEAT_SEEDS", "DIAMOND", "CARROT", "POTATO"), tier4().getStringList("backpack-tiers.4.allowed-items"));

        run("Alex click 11");
        // Alex's editor now opens and shows the list Steve saved.
        assertTrue(run("Alex inv").contains("\n  1: DIAMOND x1\n"));
        run("Alex close", "wait 2");

        // The FILTERED rule follows the new list.
        run("Steve give DIAMOND", "Steve /backpack give 4", "Steve hold 2", "Steve use", "wait 5");
        // Of the two shift-clicks, the first is refused by the tier's filter and the second puts a
        // diamond in the pouch. The filter reads the newly saved list.
        assertTrue(run("Steve click 37 shift_left").contains("This backpack does not take that item."));
        run("Steve click 36 shift_left");
        assertTrue(run("Steve inv").contains("view: CHEST \"Steve's crop pouch\" (9 slots, raw 9-44 are the player's)\n  0: DIAMOND x1\n"));
    }

    @Test
    void craftableTypeAndEditCraftingButtons() throws Exception {
        start();
        run("join Steve", "op Steve", "Steve give DIAMOND");
        run("Steve /backpack settings 4");

        // Not craftable yet: no editor.
        assertTrue(run("Steve click 13").contains("ENTITY_VILLAGER_NO"));
        // Refused with a sound, and the settings menu stays open.
        assertTrue(run("Steve inv").contains("view: CHEST \"Backpack settings, tier 4\""));

        run("Steve click 13 shift_right");
        // The first shift-right toggles crafting, and a second one straight after is refused. Only
        // one toggle is written, and the file then reads true.
        assertTrue(run("Steve click 13 shift_right").contains("s before clicking again."));
        assertTrue(tier4().getBoolean("backpack-tiers.4.can-be-crafted"));

        run("Steve click 15");
        // The same cooldown applies to the type button, so the first click alone sets DEFAULT.
        assertTrue(run("Steve click 15").contains("s before clicking again."));
        assertEquals("DEFAULT", tier4().getString("backpack-tiers.4.type"));
        String buttons = run("Steve inv");
        assertTrue(buttons.contains("Can be crafted: Yes") && buttons.contains("Type: DEFAULT"), buttons);

        // Now craftable, the editor opens and a recipe made in it is saved.
        run("Steve click 13");
        String editor = run("Steve inv");
        assertTrue(editor.contains("view: CHEST \"Recipe: Crop Pouch\"") && editor.contains("\n  3: WHEAT_SEEDS x1\n"), editor);
        run("Steve click 54", "Steve click 13");
        assertTrue(run("Steve click 16").contains("The recipe has been saved."));
        // Saving writes ingredient 5 of the tier's crafting section to the file.
        assertFalse(tier4().getString("backpack-tiers.4.crafting.ingredient.5").isEmpty());
    }

    @Test
    void craftingSwitchActsAtOnce() throws Exception {
        start();
        run("join Ann", "op Ann", "Ann give LEATHER 8", "Ann give CHEST", "Ann give WHEAT_SEEDS 4");

        // Tier 1 starts craftable, so this shift-right turns it off, and the same grid then makes
        // nothing.
        run("Ann /backpack settings 1", "Ann click 13 shift_right", "Ann close");
        assertTrue(run("Ann craft LEATHER LEATHER LEATHER LEATHER CHEST LEATHER LEATHER LEATHER LEATHER").contains("the grid makes nothing"));

        // Tier 4 starts not craftable, so the same click turns it on and its pouch can be crafted
        // at once.
        run("Ann /backpack settings 4", "Ann click 13 shift_right", "Ann close");
        String craft = run("Ann craft WHEAT_SEEDS LEATHER WHEAT_SEEDS LEATHER CHEST LEATHER WHEAT_SEEDS LEATHER WHEAT_SEEDS");
        assertTrue(craft.contains("crafted BROWN_DYE x1 \"Crop Pouch\""), craft);

        // The recipes viewer follows: tier 1 shows an empty grid, tier 4 its recipe.
        run("Ann /backpack recipes");
        assertFalse(run("Ann inv").contains("\n  13: CHEST x1\n"));
        // Three clicks on 53 go from page 1 to page 4, whose grid has the chest.
        run("Ann click 53", "Ann click 53", "Ann click 53");
        assertTrue(run("Ann inv").contains("\n  13: CHEST x1\n"));
    }
}
