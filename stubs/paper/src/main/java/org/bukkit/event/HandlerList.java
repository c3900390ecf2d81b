// Stand-in for the Paper API (not the real Paper): the handlers registered for one event class, called in priority order.
package org.bukkit.event;

import org.bukkit.plugin.Plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<Registered> handlers = new CopyOnWriteArrayList<>();

    /** One handler method of a listener. */
    public record Registered(Plugin plugin, Listener listener, Class<?> eventClass, EventPriority priority,
                             boolean ignoreCancelled, BiConsumer<Listener, Event> executor) { }

    public HandlerList() { ALL.add(this); }

    /**
     * A handler that is already present is added again here, whereas Bukkit throws
     * IllegalStateException for a duplicate at the same priority.
     */
    public void register(Registered handler) {
        List<Registered> sorted = new ArrayList<>(handlers);
        sorted.add(handler);
        sorted.sort(Comparator.comparing(Registered::priority));
        handlers.clear();
        handlers.addAll(sorted);
    }

    public List<Registered> getRegisteredListeners() { return handlers; }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) list.handlers.removeIf(h -> h.plugin() == plugin);
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) list.handlers.removeIf(h -> h.listener() == listener);
    }
}
