package me.draderix.api.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

import pl.draderix.backpackplus.BackpackPlus;

/**
 * Logs errors of code that may run before the plugin is enabled: through the plugin's
 * BackpackLogger once it exists, else through a plain java.util.logging logger.
 */
public final class ErrorLogger {

    private static ErrorLogger instance;

    private ErrorLogger() {
    }

    public static synchronized ErrorLogger getInstance() {
        if (instance == null) instance = new ErrorLogger();
        return instance;
    }

    public void logError(String message, Throwable throwable) {
        BackpackPlus plugin = BackpackPlus.getInstance();
        if (plugin != null && plugin.getBackpackLogger() != null) {
            plugin.getBackpackLogger().log(Level.SEVERE, message, throwable);
        } else {
            Logger.getLogger("BackpackPlus").log(Level.SEVERE, message, throwable);
        }
    }
}
