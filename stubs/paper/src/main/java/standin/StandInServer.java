// Stand-in server (not the real Paper): loads plug-ins, ticks, and drives players from a console read from standard input.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;
import standin.item.StandInProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class StandInServer implements Server {
    private final Path workDir;
    private final PrintStream out;
    private final StringBuilder captured = new StringBuilder();
    private final Logger logger;
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInWorld world = new StandInWorld(this);
    private final ConsoleCommandSender console = new Console();
    private final Map<UUID, Known> known = new ConcurrentHashMap<>();
    private final Map<UUID, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final ScheduledExecutorService main;
    private final Verbs verbs = new Verbs(this);
    private volatile Thread mainThread;
    private volatile boolean stopped;

    /** What the server remembers of a player who has joined once: name, op, permissions and saved inventory. */
    static final class Known {
        final UUID uuid;
        String name;
        boolean op;
        boolean playedBefore;
        final Set<String> perms = new HashSet<>();
        ItemStack[] contents;
        int heldSlot;

        Known(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }
    }

    private StandInServer(Path workDir, PrintStream out) {
        this.workDir = workDir.toAbsolutePath();
        this.out = out;
        this.logger = newLogger("");
        this.main = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Server thread");
            mainThread = t;
            return t;
        });
    }

    /** Starts a server in workDir with the given plug-in jars or class directories, and enables them. */
    public static StandInServer start(Path workDir, List<Path> plugins) throws Exception {
        return start(workDir, plugins, System.out);
    }

    public static StandInServer start(Path workDir, List<Path> plugins, PrintStream out) throws Exception {
        StandInServer server = new StandInServer(workDir, out);
        Bukkit.setServer(server);
        try {
            server.onMain(() -> {
                server.loadKnown();
                List<Plugin> loaded = server.pluginManager.loadPlugins(plugins);
                for (Plugin p : loaded) server.pluginManager.enablePlugin(p);
                server.log(Level.INFO, "Server", "Done! " + loaded.size() + " plug-in(s) loaded. Type verbs, or stop.");
                server.scheduler.runDue();
                return null;
            });
        } catch (Exception e) {
            server.shutdown();
            throw e;
        }
        server.main.scheduleWithFixedDelay(() -> {
            if (!server.stopped) server.scheduler.tick();
        }, 50, 50, TimeUnit.MILLISECONDS);
        return server;
    }

    public static void main(String[] args) throws Exception {
        List<Path> plugins = new ArrayList<>();
        for (String a : args) plugins.add(Path.of(a));
        StandInServer server = start(Path.of(""), plugins);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) continue;
            server.out.println("> " + line);
            server.run(line);
        }
        if (!server.stopped) server.stop();
        System.exit(0);
    }

    /** Runs one console line on the main thread, then the tasks due in this tick; returns what it printed. */
    public String run(String line) {
        if (stopped) throw new IllegalStateException("server stopped");
        synchronized (captured) { captured.setLength(0); }
        if (line.trim().equals("stop")) {
            stop();
        } else {
            try {
                onMain(() -> {
                    try {
                        verbs.run(line.trim());
                    } catch (IllegalArgumentException e) {
                        print("? " + e.getMessage());
                    } catch (Throwable t) {
                        log(Level.SEVERE, "Server", "Console line failed: " + line, t);
                    }
                    scheduler.runDue();
                    return null;
                });
            } catch (Exception e) {
                log(Level.SEVERE, "Server", "Console line failed: " + line, e);
            }
        }
        synchronized (captured) { return captured.toString(); }
    }

    /** Disables the plug-ins, saves the players and ends the server; Bukkit's server can then be set again. */
    public void stop() {
        if (stopped) return;
        try {
            onMain(() -> {
                log(Level.INFO, "Server", "Stopping server");
                pluginManager.disablePlugins();
                for (StandInPlayer p : new ArrayList<>(online.values())) {
                    if (p.view() != null) p.closeInventory();
                    remember(p);
                }
                online.clear();
                saveKnown();
                stopped = true;
                return null;
            });
        } catch (Exception e) {
            log(Level.SEVERE, "Server", "Error while stopping", e);
        }
        shutdown();
    }

    private void shutdown() {
        stopped = true;
        main.shutdown();
        scheduler.shutdown();
        pluginManager.closeClassLoader();
        Bukkit.setServer(null);
    }

    public boolean isStopped() { return stopped; }

    /** An online player by name, for tests. */
    public StandInPlayer player(String name) { return (StandInPlayer) getPlayerExact(name); }

    public StandInWorld world() { return world; }

    Path workDir() { return workDir; }

    StandInScheduler scheduler() { return scheduler; }

    boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    interface MainJob { Object call() throws Exception; }

    private void onMain(MainJob job) throws Exception {
        if (isPrimaryThread()) {
            job.call();
            return;
        }
        try {
            main.submit(() -> { job.call(); return null; }).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
    }

    // ---- output -------------------------------------------------------------------------------

    void print(String line) {
        synchronized (captured) {
            out.println(line);
            captured.append(line).append('\n');
        }
    }

    static String stripCodes(String s) { return s == null ? "null" : ChatColor.stripColor(s); }

    static String plain(Component c) { return c == null ? "" : stripCodes(PlainTextComponentSerializer.plainText().serialize(c)); }

    /** MATERIAL xN "name" lore: a | b */
    static String describe(ItemStack stack) {
        if (StandInInventory.empty(stack)) return "AIR";
        StringBuilder sb = new StringBuilder(stack.getType() + " x" + stack.getAmount());
        if (stack.hasItemMeta()) {
            ItemMeta meta = stack.getItemMeta();
            if (meta.hasDisplayName()) sb.append(" \"").append(plain(meta.displayName())).append('"');
            if (meta.hasLore()) {
                List<String> lines = new ArrayList<>();
                for (Component c : meta.lore()) lines.add(plain(c));
                sb.append(" lore: ").append(String.join(" | ", lines));
            }
        }
        return sb.toString();
    }

    void log(Level level, String source, String message) { log(level, source, message, null); }

    void log(Level level, String source, String message, Throwable t) {
        StringBuilder sb = new StringBuilder("[" + level.getName() + "] ");
        if (!source.isEmpty() && !source.equals("Server")) sb.append('[').append(source).append("] ");
        sb.append(stripCodes(message));
        if (t != null) {
            StringWriter w = new StringWriter();
            t.printStackTrace(new PrintWriter(w));
            sb.append('\n').append(w.toString().stripTrailing());
        }
        print(sb.toString());
    }

    private Logger newLogger(String name) {
        Logger l = new Logger(name.isEmpty() ? "Minecraft" : name, null) { };
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String msg = r.getMessage();
                if (r.getParameters() != null && msg != null) msg = java.text.MessageFormat.format(msg, r.getParameters());
                log(r.getLevel(), name, msg, r.getThrown());
            }

            @Override
            public void flush() { }

            @Override
            public void close() { }
        });
        return l;
    }

    Logger pluginLogger(String pluginName) { return newLogger(pluginName); }

    // ---- players and permissions ----------------------------------------------------------------

    Known knownByName(String name) {
        for (Known k : known.values()) if (k.name != null && k.name.equalsIgnoreCase(name)) return k;
        return null;
    }

    /** Offline-mode UUID of a name, as a server without a login service gives it. */
    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    Known knownOrNew(String name) {
        Known k = knownByName(name);
        if (k == null) {
            k = new Known(offlineUuid(name), name);
            known.put(k.uuid, k);
        }
        return k;
    }

    StandInPlayer addOnline(Known k) {
        StandInPlayer p = new StandInPlayer(this, k);
        if (k.contents != null) p.getInventory().setContents(k.contents);
        p.getInventory().setHeldItemSlot(k.heldSlot);
        online.put(k.uuid, p);
        return p;
    }

    void remember(StandInPlayer p) {
        p.known.contents = p.getInventory().getContents();
        p.known.heldSlot = p.getInventory().getHeldItemSlot();
        p.known.playedBefore = true;
    }

    void removeOnline(StandInPlayer p) {
        remember(p);
        online.remove(p.getUniqueId());
        saveKnown();
    }

    boolean hasPermission(Known k, String node) {
        String n = node.toLowerCase();
        if (k.perms.contains(n)) return true;
        // Children count only through nodes in the player's own set. In Bukkit, the children of a
        // node a player holds by its default, such as an op-default parent for an op, are granted
        // too; here the child's own default decides.
        for (String granted : k.perms) if (grantsChild(granted, n, new HashSet<>())) return true;
        String def = pluginManager.permissionDefaults.getOrDefault(n, "op");
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            // Only these four spellings mean not-op. Bukkit also reads forms such as notoperator
            // or !admin as not-op; here they fall through to op.
            case "not op", "notop", "!op", "not_op" -> !k.op;
            default -> k.op;
        };
    }

    private boolean grantsChild(String parent, String node, Set<String> seen) {
        if (!seen.add(parent)) return false;
        Map<String, Boolean> children = pluginManager.permissionChildren.get(parent);
        if (children == null) return false;
        for (Map.Entry<String, Boolean> c : children.entrySet()) {
            if (!c.getValue()) continue;
            if (c.getKey().equalsIgnoreCase(node) || grantsChild(c.getKey().toLowerCase(), node, seen)) return true;
        }
        return false;
    }

    /** players.dat in the working directory: who joined, op, permissions and inventories. */
    private void loadKnown() {
        Path file = workDir.resolve("players.dat");
        if (!Files.exists(file)) return;
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(Files.newInputStream(file))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                Known k = new Known(UUID.fromString(in.readUTF()), in.readUTF());
                k.op = in.readBoolean();
                k.playedBefore = true;
                int perms = in.readInt();
                for (int j = 0; j < perms; j++) k.perms.add(in.readUTF());
                k.heldSlot = in.readInt();
                k.contents = (ItemStack[]) in.readObject();
                known.put(k.uuid, k);
            }
        } catch (Exception e) {
            log(Level.WARNING, "Server", "Could not read " + file + ": " + e);
        }
    }

    void saveKnown() {
        Path file = workDir.resolve("players.dat");
        try {
            Files.createDirectories(workDir);
            try (BukkitObjectOutputStream o = new BukkitObjectOutputStream(Files.newOutputStream(file))) {
                o.writeInt(known.size());
                for (Known k : known.values()) {
                    o.writeUTF(k.uuid.toString());
                    o.writeUTF(k.name);
                    o.writeBoolean(k.op);
                    o.writeInt(k.perms.size());
                    for (String p : k.perms) o.writeUTF(p);
                    o.writeInt(k.heldSlot);
                    o.writeObject(k.contents == null ? new ItemStack[0] : k.contents);
                }
            }
        } catch (Exception e) {
            log(Level.WARNING, "Server", "Could not save " + file + ": " + e);
        }
    }

    // ---- commands -------------------------------------------------------------------------------

    void registerCommand(String pluginName, PluginCommand command) {
        commands.putIfAbsent(command.getName().toLowerCase(), command);
        commands.putIfAbsent(pluginName.toLowerCase() + ":" + command.getName().toLowerCase(), command);
        for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(), command);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +", -1);
        String label = parts[0].toLowerCase();
        // Only plug-in commands added through registerCommand are found; built-in server commands
        // get the unknown-command message here.
        Command command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        if (commandLine.trim().equals(parts[0])) args = new String[0];
        try {
            command.execute(sender, label, args);
        } catch (Throwable t) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            log(Level.SEVERE, "Server", "Unhandled exception executing '" + commandLine + "' in " + command.getName(), t);
        }
        return true;
    }

    // ---- Server -------------------------------------------------------------------------------

    @Override
    public String getName() { return "Paper"; }

    /**
     * A fixed string; Paper returns its own build and game version here.
     */
    @Override
    public String getVersion() { return "stand-in (MC: 1.21.4)"; }

    /** A stand-in has no login service: players have offline-mode UUIDs. */
    @Override
    public boolean getOnlineMode() { return false; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (StandInPlayer p : online.values()) {
            if (p.getName().toLowerCase().startsWith(name.toLowerCase()) && p.getName().length() - name.length() < delta) {
                found = p;
                delta = p.getName().length() - name.length();
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public Player getPlayer(UUID id) { return online.get(id); }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new Offline(this, known.getOrDefault(id, new Known(id, null)));
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        Known k = knownByName(name);
        return k == null ? null : new Offline(this, k);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return known.values().stream().map(k -> getOfflinePlayer(k.uuid)).toArray(OfflinePlayer[]::new);
    }

    @Override
    public StandInPluginManager getPluginManager() { return pluginManager; }

    @Override
    public StandInScheduler getScheduler() { return scheduler; }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // Every such inventory has type CHEST, and size is not checked; Bukkit throws
        // IllegalArgumentException unless it is a multiple of 9 from 9 to 54.
        return new StandInInventory(owner, InventoryType.CHEST, size, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return createInventory(owner, size, Component.text(title));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size) {
        return createInventory(owner, size, Component.text("Chest"));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type) {
        return switch (type) {
            case CRAFTING, WORKBENCH -> new StandInInventory.Crafting(owner, type);
            // The owner argument is ignored for an anvil, while Bukkit keeps it as the inventory's
            // holder.
            case ANVIL -> new StandInInventory.Anvil();
            default -> new StandInInventory(owner, type, type.getDefaultSize(), Component.text(type.name()));
        };
    }

    @Override
    public boolean addRecipe(Recipe recipe) {
        if (!(recipe instanceof Keyed keyed)) throw new IllegalArgumentException("recipe has no key");
        if (recipes.containsKey(keyed.getKey())) return false;
        recipes.put(keyed.getKey(), recipe);
        return true;
    }

    /**
     * Only recipes added through addRecipe are found; a real server also returns its built-in
     * recipes by key.
     */
    @Override
    public Recipe getRecipe(NamespacedKey recipeKey) { return recipes.get(recipeKey); }

    @Override
    public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }

    Collection<Recipe> recipes() { return recipes.values(); }

    @Override
    public PlayerProfile createProfile(UUID uuid) { return createProfile(uuid, null); }

    @Override
    public PlayerProfile createProfile(UUID uuid, String name) { return new StandInProfile(uuid, name); }

    @Override
    public org.bukkit.profile.PlayerProfile createPlayerProfile(UUID uniqueId, String name) {
        if (uniqueId == null && (name == null || name.isBlank())) throw new IllegalArgumentException("Name and ID cannot both be blank");
        return new StandInProfile(uniqueId, name);
    }

    /** The console as a command sender: it may do everything and sees its messages as plain text. */
    final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) { print(stripCodes(message)); }

        @Override
        public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }

        @Override
        public void sendMessage(Component message) { sendMessage(plain(message)); }

        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public Server getServer() { return StandInServer.this; }

        @Override
        public boolean isOp() { return true; }

        /**
         * Always true here. In Bukkit the console is an operator, so a node whose default is false
         * still gives false unless it is granted.
         */
        @Override
        public boolean hasPermission(String name) { return true; }
    }

    /** A player known by UUID who is not online. */
    record Offline(StandInServer server, Known k) implements OfflinePlayer {
        @Override
        public String getName() { return k.name; }

        @Override
        public UUID getUniqueId() { return k.uuid; }

        @Override
        public boolean isOnline() { return server.getPlayer(k.uuid) != null; }

        @Override
        public boolean isOp() { return k.op; }

        @Override
        public Player getPlayer() { return server.getPlayer(k.uuid); }

        @Override
        public boolean hasPlayedBefore() { return k.playedBefore; }

        @Override
        public PlayerProfile getPlayerProfile() { return server.createProfile(k.uuid, k.name); }
    }
}
