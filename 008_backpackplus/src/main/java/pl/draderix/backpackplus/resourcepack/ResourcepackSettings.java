/*
 * Holds the resource-pack settings as static fields that other code reads directly, starting from
 * built-in defaults. load reads the plugin config, warns when the url or hash key is absent, then
 * fills each field through getAndSaveIfNotExists with a version-dependent default, saving once if
 * any key was missing. The colour-translated join message is built last from a list of lines.
 */
package pl.draderix.backpackplus.resourcepack;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.draderix.api.config.ConfigValues;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.utils.MinecraftVersion;
import pl.draderix.backpackplus.utils.Text;

public final class ResourcepackSettings extends ConfigValues {

    /**
     * Set by the constructor, so getInstance returns null until one object has been created.
     */
    private static ResourcepackSettings instance;

    /**
     * These values stay in effect until load replaces them from the config.
     */
    public static String URL = "https://download.mc-packs.net/pack/e1a5ae322cdaf23fa993487f8caddb4384a7b140.zip";
    public static String HASH = "e1a5ae322cdaf23fa993487f8caddb4384a7b140";
    public static boolean FORCE = true;
    public static boolean USE_RESOURCEPACK = true;
    public static String MESSAGE = "&l&8[&6To play you must accept the server resourcepack&l&8]";

    public ResourcepackSettings(JavaPlugin javaPlugin) {
        super(javaPlugin);
        instance = this;
    }

    @Override
    public void load() {
        FileConfiguration configuration = BackpackPlus.getInstance().getConfig();
        Logger logger = BackpackPlus.getInstance().getLogger();

        // Checked before the getAndSaveIfNotExists calls below, which write defaults, so the
        // warning shows on the run where the keys are still absent.
        if(!configuration.isSet("resource-pack-hash") || !configuration.isSet("resource-pack-url")) {
            logger.log(Level.WARNING, "=========================================");
            logger.log(Level.WARNING, "Resource pack hash or url not set, resourcepack requirement may not work");
            logger.log(Level.WARNING, "Site to post your resourcepack: https://mc-packs.net/");
            logger.log(Level.WARNING, "I place the default resourcepack Hash: e1a5ae322cdaf23fa993487f8caddb4384a7b140 URL: https://download.mc-packs.net/pack/e1a5ae322cdaf23fa993487f8caddb4384a7b140.zip");
            logger.log(Level.WARNING, "=========================================");
        }

        // The url and the hash take the same branch of the MinecraftVersion check, which keeps the
        // two values matched as a pair.
        String resourcepackURL = MinecraftVersion.equals(MinecraftVersion.V.v1_22)
                ? "https://download.mc-packs.net/pack/b75d893a03e09eb0c49b70d18c66fef6270804a9.zip"
                : "https://download.mc-packs.net/pack/e1a5ae322cdaf23fa993487f8caddb4384a7b140.zip";
        String resourcepackHASH = MinecraftVersion.equals(MinecraftVersion.V.v1_22)
                ? "b75d893a03e09eb0c49b70d18c66fef6270804a9"
                : "e1a5ae322cdaf23fa993487f8caddb4384a7b140";

        URL = getAndSaveIfNotExists("resource-pack-url", resourcepackURL);
        HASH = getAndSaveIfNotExists("resource-pack-hash", resourcepackHASH);
        FORCE = getAndSaveIfNotExists("force-resource-pack", true);
        USE_RESOURCEPACK = getAndSaveIfNotExists("use-resource-pack", true);

        // Writes the config once for all defaults added above rather than once per key.
        if(getMissingFields() > 0) {
            save();
        }

        StringBuilder sb = new StringBuilder();
        List<String> messages = getAndSaveIfNotExists("resource-pack-message", List.of("&l&8[&6To play you must accept the server resourcepack&l&8]"));
        // A newline follows each line only when the list has two or more entries: ["a","b"] gives
        // "a\nb\n", while ["a"] gives "a".
        messages.forEach(str -> sb.append(Text.setColour(str)).append(messages.size() > 1 ? "\n" : ""));
        MESSAGE = sb.toString();
    }

    public static ResourcepackSettings getInstance() {
        return instance;
    }
}
