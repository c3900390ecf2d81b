// Stand-in server (not the real Paper): loads plug-ins the way Paper does, registers their listeners and calls events.
package standin;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public final class StandInPluginManager implements PluginManager, PluginLoader {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    /** Permission defaults from plugin.yml files: "op", "true", "false" or "not op"; and their children. */
    final Map<String, String> permissionDefaults = new HashMap<>();
    final Map<String, Map<String, Boolean>> permissionChildren = new HashMap<>();
    private URLClassLoader classLoader;

    StandInPluginManager(StandInServer server) { this.server = server; }

    /** Loads the jars or class directories in dependency order (depend, softdepend) and calls onLoad. */
    List<Plugin> loadPlugins(List<Path> files) throws Exception {
        Map<String, PluginSetup> setups = new LinkedHashMap<>();
        // Each path may be a jar or a class directory; Paper loads only jar files from its plugins
        // folder.
        for (Path file : files) {
            PluginSetup probe = new PluginSetup(null, null, file.toAbsolutePath(), null, this, null);
            try (InputStream in = probe.open("plugin.yml")) {
                if (in == null) throw new InvalidDescriptionException("Jar does not contain plugin.yml: " + file);
                PluginDescriptionFile description = new PluginDescriptionFile(in);
                File data = server.workDir().resolve("plugins").resolve(description.getName()).toFile();
                setups.put(description.getName(), new PluginSetup(description, data, probe.file(),
                        server.pluginLogger(description.getName()), this, new HashMap<>()));
            }
        }
        List<String> order = new ArrayList<>();
        Set<String> visiting = new LinkedHashSet<>();
        for (String name : setups.keySet()) sort(name, setups, order, visiting);
        URL[] urls = new URL[order.size()];
        for (int i = 0; i < urls.length; i++) urls[i] = setups.get(order.get(i)).file().toUri().toURL();
        // All plug-ins share this one class loader, so their classes see each other directly;
        // Paper gives each plug-in its own class loader.
        classLoader = new URLClassLoader("plugins", urls, getClass().getClassLoader());
        List<Plugin> loaded = new ArrayList<>();
        for (String name : order) {
            PluginSetup setup = setups.get(name);
            List<String> missing = new ArrayList<>(setup.description().getDepend());
            missing.removeIf(plugins::containsKey);
            if (!missing.isEmpty()) {
                server.log(Level.SEVERE, "Server", "Could not load '" + setup.file() + "': unknown dependencies " + missing);
                continue;
            }
            PluginSetup.set(setup);
            JavaPlugin plugin;
            try {
                plugin = (JavaPlugin) Class.forName(setup.description().getMain(), true, classLoader).getDeclaredConstructor().newInstance();
            } finally {
                PluginSetup.set(null);
            }
            registerCommands(plugin, setup);
            registerPermissions(setup.description());
            plugins.put(name, plugin);
            server.log(Level.INFO, "Server", "Loading " + setup.description().getFullName());
            try {
                plugin.onLoad();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Error initializing plugin " + setup.description().getFullName(), t);
            }
            loaded.add(plugin);
        }
        return loaded;
    }

    private void sort(String name, Map<String, PluginSetup> setups, List<String> order, Set<String> visiting) {
        if (order.contains(name) || !setups.containsKey(name) || !visiting.add(name)) return;
        PluginDescriptionFile d = setups.get(name).description();
        for (String dep : d.getDepend()) sort(dep, setups, order, visiting);
        for (String dep : d.getSoftDepend()) sort(dep, setups, order, visiting);
        order.add(name);
    }

    private void registerCommands(JavaPlugin plugin, PluginSetup setup) {
        setup.description().getCommands().forEach((name, values) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            Map<String, Object> v = values == null ? Map.of() : values;
            List<String> aliases = new ArrayList<>();
            Object a = v.get("aliases");
            if (a instanceof List<?> l) l.forEach(o -> aliases.add(String.valueOf(o)));
            else if (a != null) aliases.add(String.valueOf(a));
            command.setAliases(aliases);
            if (v.get("description") != null) command.setDescription(String.valueOf(v.get("description")));
            if (v.get("usage") != null) command.setUsage(String.valueOf(v.get("usage")));
            if (v.get("permission") != null) command.setPermission(String.valueOf(v.get("permission")));
            if (v.get("permission-message") != null) command.setPermissionMessage(String.valueOf(v.get("permission-message")));
            setup.commands().put(name.toLowerCase(), command);
            server.registerCommand(setup.description().getName(), command);
        });
    }

    @SuppressWarnings("unchecked")
    private void registerPermissions(PluginDescriptionFile description) {
        description.getPermissions().forEach((node, values) -> {
            Map<String, Object> v = values == null ? Map.of() : values;
            permissionDefaults.put(node, String.valueOf(v.getOrDefault("default", "op")).toLowerCase());
            if (v.get("children") instanceof Map<?, ?> children) {
                Map<String, Boolean> c = new HashMap<>();
                ((Map<String, Object>) children).forEach((k, b) -> c.put(k, Boolean.TRUE.equals(b)));
                permissionChildren.put(node, c);
            }
        });
    }

    @Override
    public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = plugins.get(name);
        return p != null && p.isEnabled();
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugins.containsValue(plugin) && plugin.isEnabled(); }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        server.log(Level.INFO, "Server", "Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.log(Level.INFO, "Server", "Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    void disablePlugins() {
        List<Plugin> list = new ArrayList<>(plugins.values());
        for (int i = list.size() - 1; i >= 0; i--) disablePlugin(list.get(i));
    }

    void closeClassLoader() {
        try {
            if (classLoader != null) classLoader.close();
        } catch (Exception ignored) {
            // nothing left to release
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Throws IllegalStateException where Bukkit throws IllegalPluginAccessException with this
        // message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<?> eventClass = method.getParameterTypes()[0];
            method.setAccessible(true);
            handlerListOf(eventClass).register(new HandlerList.Registered(plugin, listener, eventClass, eh.priority(), eh.ignoreCancelled(),
                    (l, event) -> {
                        try {
                            method.invoke(l, event);
                        } catch (InvocationTargetException e) {
                            throw new RuntimeException(e.getCause());
                        } catch (IllegalAccessException e) {
                            throw new RuntimeException(e);
                        }
                    }));
        }
    }

    private static HandlerList handlerListOf(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + clazz.getName() + ". Static getHandlerList method required!");
    }

    @Override
    public void callEvent(Event event) {
        if (!event.isAsynchronous() && !server.isPrimaryThread())
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        for (HandlerList.Registered h : event.getHandlers().getRegisteredListeners()) {
            if (!h.plugin().isEnabled() || !h.eventClass().isInstance(event)) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.executor().accept(h.listener(), event);
            } catch (Throwable t) {
                Throwable cause = t.getCause() != null ? t.getCause() : t;
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin().getDescription().getFullName(), cause);
            }
        }
    }
}
