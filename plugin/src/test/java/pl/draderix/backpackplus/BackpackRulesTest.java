/*
 * Tests the rules applied to backpacks in play: what may be stored, opened, carried, placed,
 * renamed, crafted or kept at death. Each test starts the server with config overrides or a
 * written config.yml, drives players with console lines through run(), and reads the result from
 * view() or from inv. Raw click slots depend on the open view: the view's own slots come first,
 * then the 27 main slots, then the 9 hotbar slots. Some tests load other plug-ins' jars beside
 * BackpackPlus. One starts a separate JVM, so MMOItems classes can be left off the class path.
 */
package pl.draderix.backpackplus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.NoChance.PvPManager.PvPlayer;
import me.draderix.api.ItemUtil;

import net.Indyuce.mmoitems.MMOItems;
import net.kyori.adventure.text.Component;
import nl.marido.deluxecombat.api.DeluxeCombatAPI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** The rules around backpacks, each group driven from the console with its allowed and refused case. */
class BackpackRulesTest extends ServerTest {

    /** An item as the anvil names it, with an MMOItems type when one is given. */
    private static ItemStack named(Material material, String name, String mmoType) {
        // Builds the item as the anvil would leave it: a plain text display name on an unnamed
        // stack. Blocked and allowed item entries are then compared against the real anvil result.
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(Component.text(name));
        // The MMOItems type is stored under MMOItems.TYPE_KEY as a string, which is what the
        // nbt:MMOItems:type rule reads.
        if (mmoType != null) meta.getPersistentDataContainer().set(MMOItems.TYPE_KEY, PersistentDataType.STRING, mmoType);
        stack.setItemMeta(meta);
        return stack;
    }

    /** The jar or class folder a stand-in plug-in is loaded from. */
    private static Path location(Class<?> pluginClass) throws Exception {
        // Turns the class's code source URL into a path, so a jar can be passed to the server as a
        // plug-in.
        return Path.of(pluginClass.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /** What `inv` shows of the open view, without the player's own inventory. */
    private String view(String player) {
        String inv = run(player + " inv");
        int at = inv.indexOf(player + " view:");
        // When no view is open there is no "<player> view:" line, and the empty string lets tests
        // assert that nothing opened.
        return at < 0 ? "" : inv.substring(at);
    }

    @Test
    void storingKeepsBlockedItemsBackpacksAndBundlesOut() throws Exception {
        // The renamed diamond is serialized to Base64, which is the form blocked-items entries
        // take in the config.
        String shiny = ItemUtil.itemToBase64(named(Material.DIAMOND, "Shiny", null));
        start(Map.of("blocked-materials", "[DIRT]", "blocked-items", "[\"" + shiny + "\"]"));
        // Alex's hotbar ends up as small backpack 0, medium backpack 1, dirt 2, Shiny diamond 3,
        // bundle 4 and stone 5. The small one is then opened.
        run("join Alex", "/backpack give 1 Alex", "/backpack give 2 Alex", "Alex give DIRT 4", "Alex give DIAMOND",
                "Alex give BUNDLE", "Alex give STONE 2", "Alex hold 3", "Alex anvil Shiny", "Alex hold 0", "Alex use", "wait 3");

        // Hotbar slot k is raw slot 9 + 27 + k under the one-row backpack.
        assertTrue(run("Alex click 37 shift_left").contains("Alex: You cannot put this item here."));
        // A number-key swap of hotbar 1 into backpack slot 1 is refused like the shift-click of
        // the same medium backpack.
        assertTrue(run("Alex click 1 number 1").contains("Alex: You cannot put this item here."));
        // Shift-clicks dirt, the Shiny diamond, the bundle and the stone. Only the stone, which no
        // rule covers, goes in.
        run("Alex click 38 shift_left", "Alex click 39 shift_left", "Alex click 40 shift_left", "Alex click 41 shift_left");
        // The dirt is picked up, dragged across backpack slots 1 and 2, then put back, so a drag
        // is also checked against the rules.
        run("Alex click 38", "Alex drag 1 2", "Alex click 38");

        String view = view("Alex");
        assertTrue(view.contains("0: STONE x2"), view);
        for (String out : List.of("DIRT", "DIAMOND", "BUNDLE", "Medium Backpack")) assertFalse(view.contains(out), view);
    }

    @Test
    void bundlesGoInWhenAllowed() throws Exception {
        start(Map.of("allow-bundles-in-backpacks", "true"));
        run("join Alex", "/backpack give 1 Alex", "Alex give BUNDLE", "Alex use", "wait 3", "Alex click 37 shift_left");
        // With bundles allowed, the shift-clicked bundle from hotbar 1 reaches backpack slot 0.
        assertTrue(view("Alex").contains("0: BUNDLE x1"));
    }

    @Test
    void filteredTiersTakeOnlyTheirMaterialsItemsAndNbtTypes() throws Exception {
        // Edits the default config text: no cooldown, the Shiny diamond's Base64 added after the
        // POTATO entry, the size 20 tier changed from DEFAULT to FILTERED, and an MMOItems type
        // rule added to its allowed items.
        String config = defaultConfig().replace("backpack-cooldown: 2000", "backpack-cooldown: 0")
                .replace("      - POTATO", "      - POTATO\n      - \"" + ItemUtil.itemToBase64(named(Material.DIAMOND, "Shiny", null)) + "\"")
                .replace("    size: 20\n    type: DEFAULT", "    size: 20\n    type: FILTERED")
                .replace("        '9': IRON_INGOT\n    allowed-items: []", "        '9': IRON_INGOT\n    allowed-items:\n      - \"nbt:MMOItems:type=SWORD\"");
        Files.createDirectories(DATA);
        Files.writeString(DATA.resolve("config.yml"), config);
        // The config is written before the start so the filtered tiers exist from the start.
        // MMOItems is loaded from its jar, and server output is discarded.
        server = StandInServer.start(Path.of(""), List.of(PLUGIN, location(MMOItems.class)), new PrintStream(OutputStream.nullOutputStream()));

        // Hotbar: tier 4 in 0, tier 2 in 1, wheat x3 in 2, stone in 3, Shiny diamond in 4 and Dull
        // diamond in 5.
        run("join Alex", "/backpack give 4 Alex", "/backpack give 2 Alex", "Alex give WHEAT 3", "Alex give STONE",
                "Alex give DIAMOND", "Alex hold 4", "Alex anvil Shiny", "Alex give DIAMOND", "Alex hold 5", "Alex anvil Dull", "Alex hold 0");
        // The sword and axe are set directly, because only the API can give them an MMOItems type.
        Bukkit.getPlayerExact("Alex").getInventory().setItem(6, named(Material.DIAMOND_SWORD, "Blade", "SWORD"));
        Bukkit.getPlayerExact("Alex").getInventory().setItem(7, named(Material.DIAMOND_AXE, "Cleaver", "AXE"));

        // The crop pouch (one row) takes its material and its item, not stone nor another named diamond, by click or drag.
        run("Alex use", "wait 3");
        // Hotbar 3 is raw 36 + 3 = 39 under the one-row pouch, so this is the stone, refused with
        // the filter message.
        assertTrue(run("Alex click 39 shift_left").contains("Alex: This backpack does not take that item."));
        // Wheat, Shiny and Dull are shift-clicked. The stone is then tried by a drag across slots
        // 3 and 4 and put back.
        run("Alex click 38 shift_left", "Alex click 40 shift_left", "Alex click 41 shift_left", "Alex click 39", "Alex drag 3 4", "Alex click 39");
        String pouch = view("Alex");
        assertTrue(pouch.contains("WHEAT x3") && pouch.contains("DIAMOND x1 \"Shiny\""), pouch);
        assertFalse(pouch.contains("STONE") || pouch.contains("Dull"), pouch);

        // The medium backpack (27 slots), filtered by MMOItems type, takes the sword and not the axe.
        run("Alex close", "wait 2", "Alex hold 1", "Alex use", "wait 3", "Alex click 60 shift_left", "Alex click 61 shift_left");
        // Under the 27-slot view hotbar slot k is raw 54 + k, so clicks 60 and 61 tried the
        // SWORD-typed sword in slot 6 and the AXE-typed axe in slot 7.
        String medium = view("Alex");
        assertTrue(medium.contains("Blade") && !medium.contains("Cleaver"), medium);
    }

    @Test
    void nbtRuleOfAnotherPlugInWorksWithoutMMOItems() throws Exception {
        Files.createDirectories(DATA);
        // The filtered tier allows only items whose RulesHelper data has kind=GEM, a rule for a
        // plug-in other than MMOItems.
        Files.writeString(DATA.resolve("config.yml"), defaultConfig().replace("    size: 20\n    type: DEFAULT", "    size: 20\n    type: FILTERED")
                .replace("        '9': IRON_INGOT\n    allowed-items: []", "        '9': IRON_INGOT\n    allowed-items: ['nbt:RulesHelper:kind=GEM']"));

        // A server in a JVM of its own, whose class path lacks MMOItems, as when it is not installed.
        Path mmoItems = location(MMOItems.class);
        // Runs standin.StandInServer as a main class with the same Java, with MMOItems removed
        // from the class path. The two arguments are BackpackPlus and the ruleshelper test
        // plug-in.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dbstats.relocatecheck=false", "-cp", Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                        .filter(p -> !Path.of(p).toAbsolutePath().equals(mmoItems)).collect(Collectors.joining(File.pathSeparator)),
                "standin.StandInServer", PLUGIN.toString(), PLUGIN.resolveSibling("test-classes").resolve("ruleshelper").toString()));
        // Merging stderr into stdout lets one read collect everything, and keeps a full stderr
        // pipe from stalling the child.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin after the final stop line ends the console input once the script is
        // written.
        try (OutputStream console = process.getOutputStream()) {
            console.write(String.join("\n", "join Alex", "/backpack give 2 Alex", "Alex give DIAMOND", "Alex hold 1", "Alex anvil Gem",
                    "Alex /ruleshelper GEM", "Alex give EMERALD", "Alex hold 2", "Alex anvil Ore", "Alex /ruleshelper ORE", "Alex hold 0",
                    "Alex use", "wait 3", "Alex click 56 shift_left", "Alex click 55 shift_left", "Alex inv", "stop\n").getBytes(StandardCharsets.UTF_8));
        }
        // readAllBytes returns only once the child closes its output, so the whole script has run
        // by then.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(out.contains("Alex: This backpack does not take that item."), out);
        // The last view listing is the one printed by the final inv, after both clicks.
        String view = out.substring(out.lastIndexOf("Alex view:"));
        // Hotbar k is raw 54 + k, so 56 was the Ore emerald, refused, and 55 the Gem diamond,
        // which now fills slot 0.
        assertTrue(view.contains("0: DIAMOND x1 \"Gem\"") && !view.contains("Ore"), out);
    }

    @Test
    void combatTagOfEitherPlugInKeepsBackpacksShut() throws Exception {
        // No cooldown keeps the reopen after the tag from being refused for timing. Both combat
        // plug-ins are loaded from their jars.
        start(Map.of("backpack-cooldown", "0"), location(DeluxeCombatAPI.class), location(PvPlayer.class));
        run("join Steve", "op Steve", "Steve /backpack give 1");
        assertTrue(run("/deluxecombat tag Steve", "Steve use", "wait 3").contains("Steve: You cannot open a backpack during combat."));
        // The refusal opens nothing, so view() finds no view line.
        assertTrue(view("Steve").isEmpty());
        // The tag lasts 200 ticks.
        run("wait 220", "Steve use", "wait 3");
        // After 220 ticks, more than the tag's 200, the same backpack opens.
        assertTrue(view("Steve").contains("\"Steve's small backpack\""));
        run("Steve close", "wait 2");
        // A PvPManager tag blocks the backpack just as a DeluxeCombat tag does.
        assertTrue(run("/pvpmanager tag Steve", "Steve use", "wait 3").contains("Steve: You cannot open a backpack during combat."));
        assertTrue(view("Steve").isEmpty());
    }

    @Test
    void openingFollowsPermissionCooldownBlocksAndOwner() throws Exception {
        // Opening needs the bp.use.small permission, and a 500 cooldown is set so the quick reopen
        // below falls inside it.
        start(Map.of("permissions-to-use-backpack", "true", "permission-use", "\"bp.use.small\"", "backpack-cooldown", "500"));
        run("join Alex", "join Steve", "/backpack give 1 Alex", "/backpack give 3 Steve");

        assertTrue(run("Alex use").contains("Alex: You do not have permission to use this backpack."));
        // Without DeluxeCombat or PvPManager nobody is in combat, so the backpack opens.
        run("perm Alex bp.use.small", "Alex use", "wait 3");
        assertTrue(view("Alex").contains("\"Alex's small backpack\""));
        run("Alex close", "wait 1");
        // Only one tick after closing, the reopen is refused by the cooldown.
        assertTrue(run("Alex use").contains("Alex: Wait a moment before opening a backpack again."));

        run("Steve useon CHEST", "wait 3");
        // Using the backpack on a chest does not open the backpack.
        assertTrue(view("Steve").isEmpty());
        run("Steve useon STONE", "wait 3");
        // Used on stone, the large backpack opens, and its title shows it as page 1 of 2.
        assertTrue(view("Steve").contains("\"Steve's large backpack 1/2\""));

        run("Steve close", "wait 2", "Steve drop", "Alex pickup", "Alex hold 1", "wait 11");
        // Alex now holds Steve's backpack, so the owner check refuses him and nothing opens.
        assertTrue(run("Alex use", "wait 10").contains("Alex: You are not the owner of this backpack."));
        assertTrue(view("Alex").isEmpty());
    }

    @Test
    void backpackLimitAppliesOnUsePickupAndMoves() throws Exception {
        // enable is set to true; backpacks-limit assertions follow.
        start(Map.of("backpack-cooldown", "0", "enable", "true"));
        // Only the small backpack has been used; the held medium one has not.
        run("join Alex", "/backpack give 1 Alex", "/backpack give 2 Alex", "Alex use", "wait 3", "Alex close", "wait 2", "Alex hold 1");

        // Using the second backpack is refused while Alex carries one already.
        assertTrue(run("Alex use").contains("Alex: You can carry only one backpack."));
        // The small backpack is dropped and the medium one used. Picking the small one up again
        // would make two.
        run("Alex hold 0", "Alex drop", "Alex hold 1", "Alex use", "wait 3", "Alex close", "wait 2");
        assertTrue(run("Alex pickup").contains("Alex ~ could not pick up"));

        // With the medium backpack put in a chest, the small one can be picked up, and the medium
        // one then cannot come back until a permission raises the limit to two.
        run("Alex open CHEST", "Alex click 55", "Alex click 0");
        // A chest view has 27 slots, so hotbar 1 is raw 55. Once the medium backpack sits in chest
        // slot 0, the small one can be picked up.
        assertTrue(run("Alex pickup").contains("Alex ~ picked up"));
        // Nor by placing it from the cursor into an empty slot of the player's inventory (raw 30).
        run("Alex click 0 shift_left", "Alex click 0 number 5", "Alex click 0", "Alex click 30", "Alex click 0");
        assertTrue(view("Alex").contains("0: BROWN_DYE x1 \"Medium Backpack\""));
        run("perm Alex backpack-limit-2", "Alex click 0 shift_left");
        // With backpack-limit-2 the same shift-click moves it into the player's inventory.
        assertTrue(run("Alex inv").contains("8: BROWN_DYE x1 \"Medium Backpack\""));
    }

    @Test
    void aBackpackWornOnTheHeadCountsOnce() throws Exception {
        start(Map.of("backpack-cooldown", "0", "enable", "true"));
        // With no view open, raw 36 is hotbar 0 and raw 5 the head slot, so the small backpack is
        // worn. With a limit of 2, the medium one still opens.
        run("join Alex", "perm Alex backpack-limit-2", "/backpack give 1 Alex", "Alex use", "wait 3", "Alex close", "wait 2",
                "Alex click 36", "Alex click 5", "/backpack give 2 Alex", "Alex use", "wait 3");
        assertTrue(view("Alex").contains("\"Alex's medium backpack\""));
    }

    @Test
    void backpacksLeftInAWorkstationComeBackOnClose() throws Exception {
        start(Map.of("backpack-cooldown", "0", "enable", "true"));
        // Limit 3 allows both; each is used once so that both are real backpacks.
        run("join Alex", "perm Alex backpack-limit-3", "/backpack give 1 Alex", "/backpack give 2 Alex", "Alex use", "wait 3",
                "Alex close", "wait 2", "Alex hold 1", "Alex use", "wait 3", "Alex close", "wait 2");
        // An anvil view has 3 slots, so hotbar k is raw 30 + k. Both backpacks go into anvil slots
        // 0 and 1 before closing.
        run("Alex open ANVIL", "Alex click 30", "Alex click 0", "Alex click 31", "Alex click 1", "Alex close", "wait 2");
        String inv = run("Alex inv");
        // Closing the anvil returned each backpack to the hotbar slot it came from.
        assertTrue(inv.contains("0: BROWN_DYE x1 \"Small Backpack\"") && inv.contains("1: BROWN_DYE x1 \"Medium Backpack\""), inv);
    }

    @Test
    void backpacksAreKeptAfterDeathWithThePermission() throws Exception {
        start(Map.of("backpack-cooldown", "0", "keep-backpacks-after-death", "true"));
        run("join Alex", "join Bob", "perm Alex backpackplus.keep.backpacks");
        // Each player gets a used backpack and one dirt, so the death drops can be compared.
        for (String name : List.of("Alex", "Bob")) run("/backpack give 1 " + name, name + " give DIRT", name + " use", "wait 3", name + " close", "wait 2");

        String alexDies = run("Alex die");
        // Only Alex has the keep permission: his dirt drops but his backpack does not.
        assertTrue(alexDies.contains("dropped DIRT") && !alexDies.contains("Small Backpack"), alexDies);
        assertTrue(run("Bob die").contains("dropped BROWN_DYE x1 \"Small Backpack\""));

        run("Alex respawn", "Bob respawn", "wait 2");
        // After respawn Alex has the backpack back in slot 0, with its owner lore.
        assertTrue(run("Alex inv").contains("0: BROWN_DYE x1 \"Small Backpack\" lore: One row of storage. | Owner Alex"));
        assertFalse(run("Bob inv").contains("BROWN_DYE"));
    }

    @Test
    void backpackCannotBePlaced() throws Exception {
        start();
        run("join Alex", "/backpack give 1 Alex", "Alex give STONE");
        // A backpack cannot be placed, yet in slot 1 a plain stone places normally.
        assertTrue(run("Alex place").contains("Alex ~ could not place BROWN_DYE"));
        assertTrue(run("Alex hold 1", "Alex place").contains("Alex ~ placed STONE"));
    }

    @Test
    void anvilRenamesBackpackAndBlankNameRestoresTheTierName() throws Exception {
        start();
        run("join Alex", "/backpack give 1 Alex");
        assertTrue(run("Alex anvil Trusty Bag").contains("renamed to BROWN_DYE x1 \"Trusty Bag\""));
        // An anvil rename with no name gives the backpack its tier name back instead of leaving it
        // unnamed.
        assertTrue(run("Alex anvil").contains("renamed to BROWN_DYE x1 \"Small Backpack\""));
    }

    @Test
    void blockedContainersRefuseBackpacksByEveryMove() throws Exception {
        // With this option set, a chest refuses backpacks. The diamond checks that other items
        // still go in.
        start(Map.of("block-backpack-insert-containers", "true"));
        run("join Alex", "/backpack give 1 Alex", "Alex give DIAMOND", "Alex open CHEST");

        // Under a chest, hotbar slot k is raw slot 54 + k.
        for (String move : List.of("Alex click 54 shift_left", "Alex click 0 number 0")) {
            // Both the shift-click of hotbar 0 and the number-key swap into chest slot 0 are
            // refused.
            assertTrue(run(move).contains("Alex: You cannot put this item here."), move);
        }
        run("Alex click 54");
        // Placing the backpack from the cursor into chest slot 0 is refused too.
        assertTrue(run("Alex click 0").contains("Alex: You cannot put this item here."));
        // The backpack is put back in hotbar 0 and then swapped into the off hand, ready for the
        // off-hand swap test.
        run("Alex click 54", "Alex click 54 offhand");
        assertTrue(run("Alex click 0 offhand").contains("Alex: You cannot put this item here."));
        // The diamond in hotbar 1 still goes into the chest by shift-click.
        run("Alex click 55 shift_left");

        String chest = view("Alex");
        assertTrue(chest.contains("DIAMOND x1") && !chest.contains("Small Backpack"), chest);
    }

    @Test
    void craftingFollowsPermissionAndSparesBackpacks() throws Exception {
        start(Map.of("crafting-backpack-requires-permission", "true", "permission-craft", "\"bp.craft.small\""));
        // A test recipe turns one brown dye into brown wool. Backpacks are brown dye items, so it
        // shows whether a backpack is spared as an ingredient.
        Bukkit.addRecipe(new ShapedRecipe(new NamespacedKey("test", "wool"), new ItemStack(Material.BROWN_WOOL))
                .shape("D").setIngredient('D', Material.BROWN_DYE));
        run("join Alex", "Alex give LEATHER 16", "Alex give CHEST 2", "Alex give BROWN_DYE");
        String grid = "Alex craft LEATHER LEATHER LEATHER LEATHER CHEST LEATHER LEATHER LEATHER LEATHER";

        // A plain brown dye still crafts wool, so the test recipe works.
        assertTrue(run("Alex craft BROWN_DYE - - - - - - - -").contains("Alex ~ crafted BROWN_WOOL x1"));
        // The backpack grid crafts nothing without bp.craft.small.
        assertTrue(run(grid).contains("Alex ~ could not craft BROWN_DYE x1 \"Small Backpack\""));
        assertTrue(run("perm Alex bp.craft.small", grid).contains("Alex ~ crafted BROWN_DYE x1 \"Small Backpack\""));

        // The crafted backpack in the grid makes no wool, and the next line shows it is still in
        // the inventory.
        assertTrue(run("Alex craft BROWN_DYE - - - - - - - -").contains("Alex ~ the grid makes nothing"));
        assertTrue(run("Alex inv").contains("BROWN_DYE x1 \"Small Backpack\""));
    }
}
