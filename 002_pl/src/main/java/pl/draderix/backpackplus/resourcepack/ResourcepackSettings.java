/*
 * Loads the resource-pack settings from the plugin's main config into public static fields, and
 * writes the built-in defaults back for any keys that are missing. It also builds one coloured
 * prompt message from the configured lines. The constructor records the instance that getInstance
 * returns. Until load runs, the static fields hold their initial defaults. If the url or hash key
 * is missing, a warning block is logged before the defaults are filled in.
 */
package pl.draderix.backpackplus.resourcepack;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.draderix.api.config.ConfigValues;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.utils.Text;

public final class ResourcepackSettings extends ConfigValues {
    private static ResourcepackSettings instance;

    public static String URL = "https://downloads.example/backpack_resourcepack.zip";
    public static String HASH = "2d56276eb36465a60070dd5a670fc3fbdf1a9d0a";
    public static boolean FORCE = true;
    public static boolean USE_RESOURCEPACK = true;
    public static String MESSAGE = "&l&8[&6To play you must accept the server resourcepack&l&8]";

    public ResourcepackSettings(JavaPlugin plugin) {
        super(plugin);
        instance = this;
    }

    @Override
    public void load() {
        FileConfiguration configuration = BackpackPlus.getInstance().getConfig();
        Logger logger = BackpackPlus.getInstance().getLogger();

        // This check runs before the defaults below are read, so it sees the keys as the config
        // was loaded.
        if (!configuration.isSet("resource-pack-hash") || !configuration.isSet("resource-pack-url")) {
            logger.log(Level.WARNING, "=========================================");
            logger.log(Level.WARNING, "Resource pack hash or url not set, resourcepack requirement may not work");
            logger.log(Level.WARNING, "Site to post your resourcepack: https://mc-packs.net/");
            logger.log(Level.WARNING, "I place the default resourcepack Hash: 2d56276eb36465a60070dd5a670fc3fbdf1a9d0a URL: https://downloads.example/backpack_resourcepack.zip");
            logger.log(Level.WARNING, "=========================================");
        }

        URL = getAndSaveIfNotExists("resource-pack-url", URL);
        HASH = getAndSaveIfNotExists("resource-pack-hash", HASH);
        FORCE = getAndSaveIfNotExists("force-resource-pack", true);
        USE_RESOURCEPACK = getAndSaveIfNotExists("use-resource-pack", true);

        // This save depends only on getMissingFields, which is called after the four keys above
        // but before the message key is read.
        if (getMissingFields() > 0) save();

        StringBuilder sb = new StringBuilder();
        List<String> messages = getAndSaveIfNotExists("resource-pack-message", List.of("&l&8[&6To play you must accept the server resourcepack&l&8]"));

        // Each line is coloured. When there are two or more lines, every line gets a trailing
        // newline, including the last one: "a" and "b" give "a\nb\n". A single line gets no
        // newline.
        messages.forEach(s -> sb.append(Text.setColour(s)).append(messages.size() > 1 ? "\n" : ""));
        MESSAGE = sb.toString();
    }

    public static ResourcepackSettings getInstance() {
        return instance;
    }
}
