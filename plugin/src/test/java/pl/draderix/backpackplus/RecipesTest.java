/*
 * Opens the recipe viewer with /backpack recipes and checks its pages against the console printout
 * of Steve's inventory. The first test checks the tier 1 grid. It also checks that clicks and
 * shift-clicks change neither the grid nor the player's items, and that slot 53 turns to the tier
 * 2 page. The second test sets one ingredient to AIR and checks that the viewer leaves that cell
 * empty while crafting still works with AIR there.
 */
package pl.draderix.backpackplus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** /backpack recipes, one view-only page per tier. */
class RecipesTest extends ServerTest {

    /** The part of Steve's inv that shows the open view. */
    private String view() {
        String inv = run("Steve inv");
        // Returns an empty string when no view is open, so the contains checks then fail instead
        // of throwing.
        return inv.contains(" view: ") ? inv.substring(inv.indexOf(" view: ")) : "";
    }

    @Test
    void showsEachTierViewOnly() throws Exception {
        start();
        run("join Steve", "op Steve", "Steve give DIAMOND");

        run("Steve /backpack recipes");
        String view = view();
        assertTrue(view.contains("\"Recipe 1/4: Small Backpack\""), view);
        assertTrue(view.contains("\n  3: LEATHER x1\n") && view.contains("\n  13: CHEST x1\n"), view);
        assertTrue(view.contains("\n  16: BROWN_DYE x1 \"Small Backpack\""), view);

        // Nothing comes out of it and nothing goes in.
        run("Steve click 13", "Steve click 16 shift_left", "Steve click 81 shift_left");
        String after = run("Steve inv");
        assertTrue(after.contains("\n  13: CHEST x1\n") && after.contains("\n  16: BROWN_DYE x1"), after);
        assertFalse(after.contains("cursor"), after);
        assertTrue(after.contains("  0: DIAMOND x1\n"), after);

        run("Steve click 53");
        view = view();
        assertTrue(view.contains("\"Recipe 2/4: Medium Backpack\""), view);
        assertTrue(view.contains("\n  3: IRON_INGOT x1\n"), view);
    }

    @Test
    void emptyCellKeepsItsPlaceInTheGrid() throws Exception {
        // Recipe cell 5 is the one the first test shows as CHEST in slot 13, and AIR is fifth in
        // the craft below.
        start(Map.of("'5'", "AIR"));
        run("join Steve", "op Steve");

        run("Steve /backpack recipes");
        String view = view();
        assertFalse(view.contains("\n  13: "), view);
        // The leather beside the gap stays in its own slot, so the grid is not shifted to close
        // the hole.
        assertTrue(view.contains("\n  23: LEATHER x1\n"), view);

        run("Steve close", "Steve give LEATHER 8");
        String craft = run("Steve craft LEATHER LEATHER LEATHER LEATHER AIR LEATHER LEATHER LEATHER LEATHER");
        assertTrue(craft.contains("crafted BROWN_DYE x1 \"Small Backpack\""), craft);
    }
}
