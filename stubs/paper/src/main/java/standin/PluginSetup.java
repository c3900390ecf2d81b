// Stand-in server (not the real Paper): what the loader hands a plug-in's main class while it constructs it.
package standin;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

public record PluginSetup(PluginDescriptionFile description, File dataFolder, Path file, Logger logger,
                          PluginLoader loader, Map<String, PluginCommand> commands) {
    private static final ThreadLocal<PluginSetup> CURRENT = new ThreadLocal<>();

    public static PluginSetup current() {
        PluginSetup setup = CURRENT.get();
        if (setup == null) throw new IllegalStateException("JavaPlugin requires to be created by the plugin loader");
        return setup;
    }

    static void set(PluginSetup setup) { CURRENT.set(setup); }

    /** Opens a file of the plug-in's own jar or class directory, or returns null. */
    public InputStream open(String name) throws IOException {
        if (Files.isDirectory(file)) {
            Path p = file.resolve(name);
            return Files.isRegularFile(p) ? Files.newInputStream(p) : null;
        }
        ZipFile zip = new ZipFile(file.toFile());
        var entry = zip.getEntry(name);
        if (entry == null) {
            zip.close();
            return null;
        }
        return new java.io.FilterInputStream(zip.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                super.close();
                zip.close();
            }
        };
    }
}
