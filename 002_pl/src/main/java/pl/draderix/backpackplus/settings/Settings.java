/*
 * Holds the plugin's configurable messages, GUI titles, colours, timings and flags as public
 * static fields that start with built-in defaults. Constructing a Settings stores it for
 * getInstance, and load() then passes each field's current value to getAndSaveIfNotExists from
 * ConfigValues under a config key, with comment text, and assigns the result back. Until load()
 * runs, readers of the static fields see the defaults. After loading, it logs how many missing
 * fields the base class counted.
 */
package pl.draderix.backpackplus.settings;

import me.draderix.utils.ConfigValues;

import org.bukkit.Material;
import org.bukkit.plugin.Plugin;

import pl.draderix.backpackplus.BackpackPlus;

public class Settings extends ConfigValues {

    /**
     * Set in the constructor, so the most recently constructed Settings wins, and getInstance
     * returns null before any is built.
     */
    private static Settings instance;

    /**
     * Stored as the enum constant's name string, not the Material itself, so readers must resolve
     * the name themselves.
     */
    public static String BACKPACK_MATERIAL = Material.BROWN_DYE.name();
    /**
     * Message defaults carry their colour codes inline, either a leading # hex value or & codes,
     * and are kept here as raw text.
     */
    public static String BACKPACK_LOADING_STR = "#FF5733Backpack loading in progress...";
    public static String BACKPACK_LOADED_STR = "#FFC300The backpack was loaded";
    public static String BACKPACK_LOADING_ERROR_STR = "#FF0000Problem encountered during backpack loading";
    public static String BACKPACK_IS_USED_BY_ANOTHER_PLAYER = "&cThe backpack is used by another player";
    public static String BACKPACK_UPDATING = "Updating the backpack in progress";

    public static String CHOSE_CRAFTING_GUI = "#0047F7Choose which backpack you want to change crafting";
    /**
     * Per the config comment written in load(), %crafting% stands for the backpack's name.
     */
    public static String CRAFTING_EDIT_GUI = "#194d33You are changing the crafting %crafting%";

    public static String NO_PERMISSIONS = "&4You do not have the permissions to use this command";
    public static String MESSAGE_COOLDOWN = "#eb0000You must wait before using it again";

    /**
     * Milliseconds, per the comment written in load(), so 2000 is two seconds.
     */
    public static int BACKPACK_COOLDOWN = 2000;
    public static boolean RETURNS_ITEMS_ON_CLOSE = false;

    /**
     * Both idle limits are in seconds: 1800 is thirty minutes and 120 is two minutes.
     * CACHE_CLEAR_FREQUENCY is described in its config comment as how often, in seconds, the check
     * runs.
     */
    public static int BACKPACK_IDLE_CACHE_CLEAR = 1800;
    public static int PLAYER_BACKPACKS_GUI_IDLE_CACHE_CLEAR = 120;
    public static int CACHE_CLEAR_FREQUENCY = 10;

    /**
     * Colour names as plain strings, expected to match the options listed in the config comment in
     * load().
     */
    public static String FILLING_COLOR_BUTTONS = "Black";
    public static boolean FILLING_COLOR_BUTTONS_GLOW = true;

    public static String COLOUR_OVERFILL_SLOTS = "Black";
    public static boolean COLOUR_OVERFILL_SLOTS_GLOW = true;

    public static String BACKPACK_ADDED_INVENTORY = "&6Added player's backpack&8: &f%player% &6to your inventory";
    public static String BACKPACK_CRAFTING_CHANGE = "&aCrafting of the backpack has been changed";
    public static String BACKPACK_CRAFTING_CANNOT_CHANGE = "&cThe crafting of the backpack cannot be changed, perhaps it is empty or is the same";
    public static String BACKPACK_CRAFTING_CHANGE_CANCELED = "&cBackpack crafting changes cancelled";

    public static boolean USE_SKULLS_BACKPACK = false;

    /**
     * Only hands the plugin to ConfigValues and records the instance. It does not call load(), so
     * values stay at their defaults until load() is invoked.
     */
    public Settings(Plugin plugin) {
        super(plugin);
        instance = this;
    }


    @Override
    public void load() {
        // Each call passes the field's current value as the default. On a second call to load(),
        // the fallback is therefore the previously loaded value, not the original literal.
        BACKPACK_MATERIAL = getAndSaveIfNotExists("backpack-material", BACKPACK_MATERIAL, new String[]{"REMEMBER IF YOU CHANGE THE BACKPACK MATERIAL HERE YOU MUST ALSO CHANGE THE RESOURCEPACK"});
        BACKPACK_LOADING_STR = getAndSaveIfNotExists("backpack-loading", BACKPACK_LOADING_STR, new String[]{"Message when the backpack starts to be loaded from the database (after player interaction)"});
        BACKPACK_LOADED_STR = getAndSaveIfNotExists("backpack-loaded", BACKPACK_LOADED_STR, new String[]{"Message when the backpack has been loaded"});
        BACKPACK_LOADING_ERROR_STR = getAndSaveIfNotExists("backpack-loading-error", BACKPACK_LOADING_ERROR_STR, new String[]{"Message when the backpack could not be loaded"});
        BACKPACK_IS_USED_BY_ANOTHER_PLAYER = getAndSaveIfNotExists("backpack-is-used-by-another-player", BACKPACK_IS_USED_BY_ANOTHER_PLAYER, new String[]{"When a player tries to open a backpack but it is being used by another player"});
        BACKPACK_UPDATING = getAndSaveIfNotExists("backpack-updating", BACKPACK_UPDATING, new String[]{"Message when the backpack is updating and the player tries to open it"});

        // This int overload takes an extra "ADVANCE" argument before its comment text. Int and
        // boolean keys pass a single comment string, while string keys pass a String array.
        BACKPACK_IDLE_CACHE_CLEAR = getAndSaveIfNotExists("backpacks-idle-cache-clear", BACKPACK_IDLE_CACHE_CLEAR, "ADVANCE", "After what time (in seconds) the backpack is not used, it is to be deleted from memory.");
        PLAYER_BACKPACKS_GUI_IDLE_CACHE_CLEAR = getAndSaveIfNotExists("player-backpacks-gui-idle-cache-clear", PLAYER_BACKPACKS_GUI_IDLE_CACHE_CLEAR, "After what time (in seconds) the player's backpack gui is not used, it is to be deleted from memory.");

        CACHE_CLEAR_FREQUENCY = getAndSaveIfNotExists("cache-clear-frequency", CACHE_CLEAR_FREQUENCY, "Every how many seconds to be checked");

        // Attaches explanatory comments to the Gui section before any Gui.* key is read below.
        addComments("Gui",
                "https://colors-picker.com/hex-color-picker/",
                "From this page you can take the color hex, of course you can from other pages.",
                "You can also use regular colors e.g. &2");
        // An empty array means the key is written without any comment lines.
        CHOSE_CRAFTING_GUI = getAndSaveIfNotExists("Gui.chose-crafting.title", CHOSE_CRAFTING_GUI, new String[0]);
        CRAFTING_EDIT_GUI = getAndSaveIfNotExists("Gui.edit-crafting.title", CRAFTING_EDIT_GUI, new String[]{"%crafting% is the name of the backpack"});
        // The list is written as separate comment lines, one colour per line, exactly as spelled
        // here, including the trailing comma after Black.
        FILLING_COLOR_BUTTONS = getAndSaveIfNotExists("Gui.filling-color-buttons", FILLING_COLOR_BUTTONS, new String[]{
                "Colours available:",
                "White,",
                "Red,",
                "Orange,",
                "Pink,",
                "Yellow,",
                "Lime,",
                "Green,",
                "Light_Blue,",
                "Cyan,",
                "Blue,",
                "Magenta,",
                "Purple,",
                "Brown,",
                "Gray,",
                "Light_Gray,",
                "Black,",
        });
        FILLING_COLOR_BUTTONS_GLOW = getAndSaveIfNotExists("Gui.filling-color-buttons-glow", FILLING_COLOR_BUTTONS_GLOW, "Is it to glow");
        COLOUR_OVERFILL_SLOTS = getAndSaveIfNotExists("Gui.colour-overfill-slots", COLOUR_OVERFILL_SLOTS, new String[]{"colour of overfill slots"});
        COLOUR_OVERFILL_SLOTS_GLOW = getAndSaveIfNotExists("Gui.colour-overfill-slots-glow", COLOUR_OVERFILL_SLOTS_GLOW, "Is it to glow");

        BACKPACK_ADDED_INVENTORY = getAndSaveIfNotExists("backpack-added-inventory", BACKPACK_ADDED_INVENTORY, new String[]{"Message after the backpack has been added by the player's backpack view", "%player% Name of backpack owner"});
        // Dotted keys such as Command.no-permissions and Messages.cooldown place values in nested
        // sections rather than at the root.
        NO_PERMISSIONS = getAndSaveIfNotExists("Command.no-permissions", NO_PERMISSIONS, new String[0]);

        MESSAGE_COOLDOWN = getAndSaveIfNotExists("Messages.cooldown", MESSAGE_COOLDOWN, new String[0]);
        BACKPACK_COOLDOWN = getAndSaveIfNotExists("backpack-cooldown", BACKPACK_COOLDOWN, "Time in milliseconds, 1 second = 1000 milliseconds");
        RETURNS_ITEMS_ON_CLOSE = getAndSaveIfNotExists("return-items-on-close", RETURNS_ITEMS_ON_CLOSE, "Set to true if it should return items after canceling a crafting change");

        BACKPACK_CRAFTING_CHANGE = getAndSaveIfNotExists("backpack-crafting-change", BACKPACK_CRAFTING_CHANGE, new String[]{"Message when admin changes crafting"});
        BACKPACK_CRAFTING_CANNOT_CHANGE = getAndSaveIfNotExists("backpack-crafting-cannot-change", BACKPACK_CRAFTING_CANNOT_CHANGE, new String[]{"Message when a player tries to change crafting when it is empty or the same as before"});
        BACKPACK_CRAFTING_CHANGE_CANCELED = getAndSaveIfNotExists("backpack-crafting-change-cancelled", BACKPACK_CRAFTING_CHANGE_CANCELED, new String[]{"Message when admin cancels crafting changes"});

        USE_SKULLS_BACKPACK = getAndSaveIfNotExists("use-skulls-backpack", USE_SKULLS_BACKPACK, "If you change this backpacks will use players' heads instead of resourcepack");

        // Only comments are added for backpack-tiers. No keys from that section are read in this
        // method.
        addComments("backpack-tiers",
                "Crafting Slots:",
                "[1] [2] [3]",
                "[4] [5] [6]",
                "[7] [8] [9]",
                "To be able to set a different gui title add: \"guiTitle:\" under \"displayName:\"",
                "Possible parameters to add to the \"guiTitle\":",
                "%page% -> current page",
                "%max_pages% -> Number of total pages");

        // getMissingFields is read once for the test and again to build the message. Both branches
        // log at info level, differing only in whether a count is reported.
        if(getMissingFields() == 0) BackpackPlus.getInstance().getLogger().info("Configuration loaded successfully. No missing fields detected.");
        else BackpackPlus.getInstance().getLogger().info("Configuration loaded. " + getMissingFields() + " missing fields have been added to the configuration.");
    }

    /**
     * Returns whatever the last constructor call stored, which is null if no Settings has been
     * created yet.
     */
    public static Settings getInstance() {
        return instance;
    }

}
