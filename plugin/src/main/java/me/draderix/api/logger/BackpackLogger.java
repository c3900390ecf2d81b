/*
 * Writes plugin log entries to files under the plugin's logs folder and, depending on level and
 * settings, to the server console. Each call builds a timestamped line, mirrors it to the console
 * unless suppressed, and appends it to the combined file or a per-level file, on the scheduler's
 * async thread unless the plugin is shutting down. The constructor sets the current file name,
 * reads config, optionally zips old logs once, and starts an hourly task that deletes old .log and
 * .zip files. info, warn, error, debug and the two-argument BP_LogLevel log look for a
 * LoggerPrefix annotation on a class a set depth up the call stack.
 */
package me.draderix.api.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.lib.folialib.impl.PlatformScheduler;

public class BackpackLogger {

    private final JavaPlugin plugin;
    private final File logDir;
    /**
     * Combined log path; it changes only in updateCurrentLogFile, which the constructor and
     * rotateLog call.
     */
    private String currentLogFile;

    /**
     * SimpleDateFormat is not thread-safe, so both formatters are used only inside synchronized
     * code.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // Konfiguracja
    private long cleanupHours = 10;
    /**
     * These defaults match the ones in loadConfig, which the constructor calls, so config values
     * replace them at startup.
     */
    private long zipInactiveHours = 1;
    private long deleteZipDays = 1;
    private boolean compressBeforeDelete = true;
    private boolean separateFilesPerLevel = false;
    private boolean enableDebug = false;
    private boolean showDebugLogs = false;


    private final PlatformScheduler scheduler;

    public BackpackLogger(JavaPlugin plugin) {
        this.plugin = plugin;
        // Needs the BackpackPlus instance and its FoliaLib to be set up before this logger is
        // built.
        this.scheduler = BackpackPlus.getInstance().getFoliaLib().getScheduler();

        this.logDir = new File(plugin.getDataFolder(), "logs");
        if (!logDir.exists()) logDir.mkdirs();

        // Must run before the startup zip, which skips the file named by currentLogFile;
        // loadConfig also runs before the compress check so that the configured value decides it.
        updateCurrentLogFile();
        loadConfig();
        if (compressBeforeDelete) zipInactiveLogsOnStartup();
        startCleanupTask();
    }

    private String getCallerPrefix() {
        // Stack trace: 0=getCallerPrefix, 1=log()/debug(), 2=metoda wywołująca log(), 3=jej wywołujący, itd.
        // Potrzebujemy poziomu 3: metoda która wywołała metodę wywołującą log()
        Throwable dummy = new Throwable();
        StackTraceElement[] stack = dummy.getStackTrace();
        // A stack shallower than four frames has no frame at index 3, so no prefix is added.
        if (stack.length < 4) return "";

        // Index 3 depends on the entry point: for info("x") called from class A the frames are
        // getCallerPrefix, log, info, A, so A's annotation is used; for debug or a direct
        // two-argument log call, index 3 is one frame further out than the calling method.
        StackTraceElement caller = stack[3];
        try {
            // A class that cannot be found by name yields no prefix instead of an error.
            Class<?> callerClass = Class.forName(caller.getClassName());
            LoggerPrefix anno = callerClass.getAnnotation(LoggerPrefix.class);
            return (anno != null) ? anno.value() + " " : "";
        } catch (ClassNotFoundException e) {
            return "";
        }
    }

    public void log(BP_LogLevel level, String message) {
        String prefixedMsg = getCallerPrefix() + message;
        log(level, prefixedMsg, true);
    }

    public void log(BP_LogLevel level, String message, boolean showInConsole) {
        // With debug disabled, DEBUG entries are dropped before any console or file output.
        if (!enableDebug && level == BP_LogLevel.DEBUG) return;

        String timestamp;
        synchronized (this) {
            timestamp = timestampFormat.format(new Date());
        }
        // %n ends the entry with the platform line separator, so each entry is one appended line.
        String logEntry = String.format("[%s] [%s] %s%n", timestamp, level.getPrefix(), message);

        // DEBUG reaches the console only when showDebugLogs is also set; other levels follow
        // showInConsole.
        boolean shouldShowInConsole = showInConsole && (level != BP_LogLevel.DEBUG || showDebugLogs);

        if (shouldShowInConsole) {
            Logger logger = plugin.getLogger();
            Level consoleLevel;
            switch (level) {
                case ERROR -> consoleLevel = Level.SEVERE;
                case WARNING -> consoleLevel = Level.WARNING;
                default -> consoleLevel = Level.INFO;
            }
            // stripColor removes color codes, so the console gets the plain message without the
            // timestamp; ERROR maps to SEVERE, WARNING to WARNING, and INFO and DEBUG to INFO.
            logger.log(consoleLevel, ChatColor.stripColor(level.getColor() + message));

        }

        // Zapis do pliku zawsze (niezależnie od showInConsole)
        if(BackpackPlus.getInstance().isShuttingDown()) {
            // During shutdown the entry is written on the calling thread, so it does not depend on
            // an async task being run.
            writeToFile(logEntry, level);
        } else {
            scheduler.runAsync(task -> {
                writeToFile(logEntry, level);
            });
        }
    }
    /**
     * Logger kompatybilny z java.util.logging.Logger
     * Obsługuje logowanie z wyjątkiem
     */
    public void log(Level level, String msg, Throwable thrown) {
        BP_LogLevel bpLevel = levelToBPLevel(level);
        String fullMsg = formatMessageWithThrowable(msg, thrown);

        // This path adds no LoggerPrefix, and DEBUG output goes to the console only with
        // showDebugLogs.
        log(bpLevel, fullMsg, bpLevel != BP_LogLevel.DEBUG || showDebugLogs);
    }
    public void log(Level level, String msg) {
        // A null thrown leaves the message unchanged in formatMessageWithThrowable.
        this.log(level, msg, null);
    }

    // ========== CONVENIENCE METHODS ==========

    /**
     * Szybkie logowanie INFO
     */
    public void info(String message) {
        log(BP_LogLevel.INFO, message);
    }

    /**
     * Szybkie logowanie WARNING
     */
    public void warn(String message) {
        log(BP_LogLevel.WARNING, message);
    }

    /**
     * Szybkie logowanie ERROR
     */
    public void error(String message) {
        log(BP_LogLevel.ERROR, message);
    }

    /**
     * Szybkie logowanie DEBUG
     */
    public void debug(String message) {
        String prefixed = getCallerPrefix() + message;
        log(BP_LogLevel.DEBUG, prefixed, showDebugLogs);
    }

    /**
     * WYGODNE METODY
     */
    public void severe(String msg) {
        // severe and warning go through the java.util.logging bridge, so unlike error and warn
        // they get no caller prefix.
        this.log(Level.SEVERE, msg);
    }

    public void warning(String msg) {
        this.log(Level.WARNING, msg);
    }

    private BP_LogLevel levelToBPLevel(Level level) {
        return switch (level.getName().toUpperCase()) {
            case "SEVERE" -> BP_LogLevel.ERROR;
            case "WARNING" -> BP_LogLevel.WARNING;
            case "INFO" -> BP_LogLevel.INFO;
            // Fine-grained levels become DEBUG only when debug is on; otherwise they are kept as
            // INFO rather than being dropped by the DEBUG filter.
            case "CONFIG", "FINE", "FINER", "FINEST" -> enableDebug ? BP_LogLevel.DEBUG : BP_LogLevel.INFO;
            // Any other level name, such as a custom level, is logged as INFO.
            default -> BP_LogLevel.INFO;
        };
    }

    private String formatMessageWithThrowable(String msg, Throwable thrown) {
        if (thrown == null) return msg;

        StringBuilder sb = new StringBuilder(msg).append("\n");
        // The framed block starts with the exception's simple name and message; the first stack
        // trace line repeats both because printStackTrace begins with the throwable's toString.
        sb.append("┌─ Exception: ").append(thrown.getClass().getSimpleName()).append(" ──\n");
        sb.append("│ ").append(thrown.getMessage()).append("\n");

        String stackTrace = stackTraceToString(thrown);
        for (String line : stackTrace.split("\n")) {
            // trim strips the tab indentation of the "at" lines and any trailing carriage return,
            // so each line sits right after the frame mark.
            sb.append("│ ").append(line.trim()).append("\n");
        }
        sb.append("└───────────────────────────────────────");

        return sb.toString();
    }

    private String stackTraceToString(Throwable thrown) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Writes causes and suppressed exceptions as well, in the form printStackTrace uses.
        thrown.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    private synchronized String getLevelSpecificFile(BP_LogLevel level) {
        // The pattern goes down to minutes, so a new file per level starts each minute.
        return logDir.getAbsolutePath() + "/plugin-" +
                level.getPrefix().toLowerCase() + "-" +
                dateFormat.format(new Date()) + ".log";
    }

    private void writeToFile(String logEntry, BP_LogLevel level) {
        try {
            // The combined file name stays the same until rotateLog, while per-level names are
            // rebuilt on every write.
            String filePath = separateFilesPerLevel ?
                    getLevelSpecificFile(level) : currentLogFile;

            // CREATE with APPEND makes the first write create the file and later writes add to it;
            // getBytes uses the platform default charset.
            Files.write(Paths.get(filePath), logEntry.getBytes(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Failures go to the plugin's own logger rather than back through this class, so a
            // failing file cannot loop into another write.
            BackpackPlus.getInstance().getLogger().warning("Log write error: " + e.getMessage());
        }
    }

    private synchronized void updateCurrentLogFile() {
        currentLogFile = logDir.getAbsolutePath() + "/plugin-all-" +
                dateFormat.format(new Date()) + ".log";
    }

    public void rotateLog() {
        // Only the combined file changes; per-level files are still named by the current time.
        updateCurrentLogFile();
        plugin.getLogger().info("Log rotation - new file: " + new File(currentLogFile).getName());
    }

    private void zipInactiveLogsOnStartup() {
        scheduler.runAsync(task -> {
            // zipInactiveHours is a long, so the product stays in long arithmetic: 1 hour gives
            // 3,600,000 ms.
            long cutoffTime = System.currentTimeMillis() - (zipInactiveHours * 60 * 60 * 1000);

            // Covers combined and per-level logs, but never the file currently written to.
            File[] logFiles = logDir.listFiles((dir, name) ->
                    name.startsWith("plugin-") && name.endsWith(".log") &&
                            !name.equals(new File(currentLogFile).getName()));

            if (logFiles != null) {
                for (File logFile : logFiles) {
                    if (logFile.lastModified() < cutoffTime) {
                        try {
                            zipLogFile(logFile);
                            // The log is deleted only after zipLogFile returns; if zipping throws,
                            // the original stays and a warning is logged.
                            if (logFile.delete()) {
                                plugin.getLogger().info("Startup ZIP: " + logFile.getName());
                            }
                        } catch (IOException e) {
                            plugin.getLogger().warning("Startup ZIP failed: " + e.getMessage());
                        }
                    }
                }
            }
        });
    }

    private void startCleanupTask() {
        // The first run comes after 1 second, then one every 3600 seconds.
        scheduler.runTimer(task -> cleanupOldLogs(), 1L, 60L * 60L, TimeUnit.SECONDS); // Co godzinę
    }

    private void cleanupOldLogs() {
        // With the defaults, logs older than 10 h (36,000,000 ms) and zips older than 1 day
        // (86,400,000 ms) are deleted; each file uses the cutoff for its extension.
        long logCutoff = System.currentTimeMillis() - (cleanupHours * 60 * 60 * 1000);
        long zipCutoff = System.currentTimeMillis() - (deleteZipDays * 24 * 60 * 60 * 1000);

        File[] allFiles = logDir.listFiles((dir, name) ->
                name.startsWith("plugin-") && (name.endsWith(".log") || name.endsWith(".zip")));

        if (allFiles != null) {
            for (File file : allFiles) {
                long cutoff = file.getName().endsWith(".zip") ? zipCutoff : logCutoff;
                if (file.lastModified() < cutoff) {
                    try {
                        if (file.delete()) {
                            String type = file.getName().endsWith(".zip") ? "ZIP" : "LOG";
                            plugin.getLogger().info("Cleanup " + type + ": " + file.getName());
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("Cleanup failed: " + e.getMessage());
                    }
                }
            }
        }
    }

    private void zipLogFile(File logFile) throws IOException {
        // The zip takes the log's path with .log swapped for .zip, and an existing zip of that
        // name is overwritten.
        String zipName = logFile.getAbsolutePath().replace(".log", ".zip");
        try (FileOutputStream fos = new FileOutputStream(zipName);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            // The archive holds one entry named after the original log file.
            ZipEntry entry = new ZipEntry(logFile.getName());
            zos.putNextEntry(entry);
            Files.copy(logFile.toPath(), zos);
            zos.closeEntry();
        }
    }

    // ========== PUBLIC API ==========

    public void loadConfig() {
        // Public, so it can be called again to reload; the hourly cleanup reads these fields on
        // each run and picks up new values.
        this.cleanupHours = plugin.getConfig().getLong("log-cleanup-hours", 10);
        this.zipInactiveHours = plugin.getConfig().getLong("log-zip-inactive-hours", 1);
        this.deleteZipDays = plugin.getConfig().getLong("log-delete-zip-days", 1);
        // log-compress is consulted only in the constructor, to decide on the startup zip.
        this.compressBeforeDelete = plugin.getConfig().getBoolean("log-compress", true);
        this.separateFilesPerLevel = plugin.getConfig().getBoolean("log-separate-files", false);
        this.enableDebug = plugin.getConfig().getBoolean("log-debug", false);
        this.showDebugLogs = plugin.getConfig().getBoolean("show-debug-logs", false);
    }

    /**
     * The int arguments widen to the long fields; changes take effect at the next cleanup run.
     */
    public void setCleanupHours(int hours) { this.cleanupHours = hours; }
    public void setZipInactiveHours(int hours) { this.zipInactiveHours = hours; }
    public void setDeleteZipDays(int days) { this.deleteZipDays = days; }
    public void setSeparateFiles(boolean separate) { this.separateFilesPerLevel = separate; }
    public void setDebugEnabled(boolean enabled) { this.enableDebug = enabled; }

    public String getCurrentLogPath() { return currentLogFile; }

    public int getLogFileCount() {
        // Counts every .log and .zip file in the folder, not only those named plugin-.
        File[] logs = logDir.listFiles((dir, name) ->
                name.endsWith(".log") || name.endsWith(".zip"));
        return logs != null ? logs.length : 0;
    }
}
