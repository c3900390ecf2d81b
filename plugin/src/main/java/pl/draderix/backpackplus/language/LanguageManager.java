/*
 * Loads one localization YAML from the plugin data folder's localization directory, chosen by
 * Settings.LANGUAGE, and falls back to eng when that file is absent. Strings and lists are then
 * served by path. When a path is missing on disk, its value and any comments are copied from the
 * same-named file bundled in the plugin jar and saved, so local files gain new keys. The
 * constructor stores itself in a static instance that sendMessage and getInstance use, so one
 * LanguageManager must be constructed before those static calls.
 */
package pl.draderix.backpackplus.language;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.draderix.api.config.Config;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.utils.BukkitConsole;
import pl.draderix.backpackplus.utils.Text;

public final class LanguageManager {
    private static LanguageManager instance;
    private Config currentLanguage;
    private final JavaPlugin plugin;
    private String currentLanguageName;

    public LanguageManager() {
        instance = this;
        this.plugin = BackpackPlus.getInstance();

        loadLanguages(Settings.LANGUAGE);
    }

    private void loadLanguages(String languageName) {
        File languageDirectory = new File(this.plugin.getDataFolder() + File.separator + "localization");

        // The eight bundled language files are set up only when the directory does not yet exist.
        // If it already exists, this block does nothing.
        if (!languageDirectory.exists()) {
            languageDirectory.mkdirs(); // Ensure directory is created

            new Config(plugin, "localization", "chi.yml");
            new Config(plugin, "localization", "eng.yml");
            new Config(plugin, "localization", "fre.yml");
            new Config(plugin, "localization", "ger.yml");
            new Config(plugin, "localization", "jpn.yml");
            new Config(plugin, "localization", "pol.yml");
            new Config(plugin, "localization", "ukr.yml");
            new Config(plugin, "localization", "es.yml");
        }

        // The name maps straight to a file name, so a setting of pol reads localization/pol.yml.
        File languageFile = new File(this.plugin.getDataFolder() + File.separator + "localization", languageName + ".yml");

        // On the fallback, currentLanguageName becomes eng as well, so later lookups of missing
        // keys read the bundled eng.yml rather than the requested language.
        if (languageFile.exists() && languageFile.isFile()) {
            this.currentLanguage = new Config(plugin, "localization", languageName + ".yml");
            BukkitConsole.getInstance().sendMessage(String.format("§8[§eBackpackPlus§8]§7 §2Language used§8: §6%s", languageName));
            this.currentLanguageName = languageName;
        } else {
            this.currentLanguage = new Config(plugin, "localization", "eng.yml");
            BukkitConsole.getInstance().sendMessage(String.format("§8[§eBackpackPlus§8]§7 §cLanguage not found§8: §f%s&c, default language set§8: §f%s", languageName, "eng"));
            this.currentLanguageName = "eng";
        }
    }

    /**
     * The disk file is checked first. Otherwise the bundled resource for currentLanguageName is
     * read, and the value and its non-empty comments are written into the disk config. The config
     * is saved and the bundled value is returned, so the next call finds the key on disk.
     */
    public String getString(String path) {
        if (this.currentLanguage.getConfig().isSet(path)) {
            return this.currentLanguage.getConfig().getString(path, "");
        }

        try (InputStream defaultConfigStream = this.plugin.getResource("localization/" + this.currentLanguageName + ".yml")) {
            if (defaultConfigStream != null) {
                FileConfiguration originalConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultConfigStream));
                if (originalConfig.isSet(path)) {
                    this.currentLanguage.getConfig().set(path, originalConfig.getString(path));
                    if (!originalConfig.getComments(path).isEmpty()) this.currentLanguage.getConfig().setComments(path, originalConfig.getComments(path));
                    this.currentLanguage.save();
                    return originalConfig.getString(path, "");
                }
            }
        } catch (IOException e) {}

        // Reached when the path is in neither file, there is no bundled resource, or reading it
        // failed with an IOException. The empty result makes sendMessage send nothing.
        this.plugin.getLogger().warning("Language: " + this.currentLanguage.getFileName() + " missing: " + path);
        return "";
    }

    /**
     * The list counterpart of getString, with the same copy from the bundled file. Returns an
     * empty list when neither has it.
     */
    public List<String> getStringList(String path) {
        if (this.currentLanguage.getConfig().isSet(path)) {
            return this.currentLanguage.getConfig().getStringList(path);
        }

        try (InputStream defaultConfigStream = this.plugin.getResource("localization/" + this.currentLanguageName + ".yml")) {
            if (defaultConfigStream != null) {
                FileConfiguration originalConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultConfigStream));
                this.currentLanguage.getConfig().set(path, originalConfig.getStringList(path));
                if (!originalConfig.getComments(path).isEmpty()) this.currentLanguage.getConfig().setComments(path, originalConfig.getComments(path));
                this.currentLanguage.save();
                return originalConfig.getStringList(path);
            }
        } catch (IOException e) {}

        this.plugin.getLogger().warning("Language: " + this.currentLanguage.getFileName() + " missing: " + path);
        return new ArrayList<>();
    }

    public Config getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * Existing values are never overwritten, and comments are attached only when the default is
     * written. The method returns whatever the config then holds at the path.
     */
    public String getAndSaveIfNotExistsString(String path, String defaultString, String... comments) {
        if (!this.currentLanguage.getConfig().isSet(path)) {
            this.currentLanguage.set(path, defaultString);
            if (comments.length > 0) this.currentLanguage.getConfig().setComments(path, Arrays.stream(comments).toList());
        }

        return this.currentLanguage.getConfig().getString(path);
    }

    /**
     * A null player or an empty message, including one for a key missing from both files, is
     * silently ignored. This relies on the static instance set by the constructor.
     */
    public static void sendMessage(Player player, String path) {
        if (player == null) return;

        String message = instance.getString(path);

        if (message.isEmpty()) return;

        player.sendMessage(Text.toComponent(message));
    }

    public static LanguageManager getInstance() {
        return instance;
    }
}
