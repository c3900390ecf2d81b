package pl.draderix.backpackplus.resourcepack;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

import me.draderix.api.config.ConfigValues;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.utils.Text;

/**
 * Configuration settings for the resource pack enforcement system.
 * <p>
 * This class handles the URL, hash, and behavior of the resource pack sent to clients.
 * </p>
 */
public final class ResourcepackSettings extends ConfigValues {

    @Getter
    private static ResourcepackSettings instance;

    /**
     * URL to the resource pack .zip file.
     */
    public static String URL = "https://downloads.example/resourcepack.zip";

    /**
     * SHA-1 Hash of the resource pack file.
     */
    public static String HASH = "2d56276eb36465a60070dd5a670fc3fbdf1a9d0a";

    /**
     * Controls if players MUST accept the pack.
     */
    public static boolean FORCE = true;

    /**
     * Read once when ResourcepackProvider is constructed to decide whether its listener is
     * registered.
     */
    public static boolean USE_RESOURCEPACK = true;

    /**
     * The message displayed to the player in the request prompt.
     */
    public static Component MESSAGE = Text.toComponent("<bold><dark_gray>[<gold>To play you must accept the server resourcepack<bold><dark_gray>]");

    /**
     * Every construction replaces the shared instance.
     */
    public ResourcepackSettings(JavaPlugin plugin) {
        super(plugin);
        instance = this;
    }

    public void load() {
        final FileConfiguration configuration = BackpackPlus.getInstance().getConfig();
        final Logger logger = BackpackPlus.getInstance().getLogger();

        // Only a warning. The static defaults below still fill in any missing key.
        if(!configuration.isSet("resource-pack-hash") || !configuration.isSet("resource-pack-url")) {
            logger.log(Level.WARNING, "=========================================");
            logger.log(Level.WARNING, "Resource pack hash or url not set, resourcepack requirement may not work");
            logger.log(Level.WARNING, "Site to post your resourcepack: https://mc-packs.net/");
            logger.log(Level.WARNING, "I place the default resourcepack Hash: 2d56276eb36465a60070dd5a670fc3fbdf1a9d0a URL: https://downloads.example/resourcepack.zip");
            logger.log(Level.WARNING, "=========================================");
        }

        // The current static values serve as defaults and are written to the config when the key
        // is absent.
        URL = getAndSaveIfNotExists("resource-pack-url", URL);
        HASH = getAndSaveIfNotExists("resource-pack-hash", HASH);
        FORCE = getAndSaveIfNotExists("force-resource-pack", true);
        USE_RESOURCEPACK = getAndSaveIfNotExists("use-resource-pack", true);

        // The file is written only when some keys were missing, so an unchanged config is not
        // rewritten.
        if(getMissingFields() > 0)
            save();

        // Load message configuration handling multi-line strings
        Component message = Component.empty();
        List<String> messages = getAndSaveIfNotExists("resource-pack-message", List.of("<bold><dark_gray>[<gold>To play you must accept the server resourcepack<bold><dark_gray>]"));

        // Lines are joined with a newline between them and none after the last, so ["a", "b"]
        // gives a, newline, b. An empty list leaves an empty component.
        for(int i = 0; i < messages.size(); i++) {
            message = message.append(Text.toComponent(messages.get(i)));

            if(i + 1 < messages.size())
                message = message.append(Component.newline());
        }

        // Replaces the message as a whole, so a reload never keeps lines from a previous load.
        MESSAGE = message;
    }

}
