// Replacement for the relocated FoliaLib (not served): hands every task on to the server's Bukkit scheduler.
package pl.draderix.backpackplus.lib.folialib.impl;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import pl.draderix.backpackplus.lib.folialib.wrapper.task.WrappedTask;

public class PlatformScheduler {
    private final Plugin plugin;

    public PlatformScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Schedules a task that receives its own handle. */
    private WrappedTask wrap(Consumer<WrappedTask> consumer, Function<Runnable, BukkitTask> schedule) {
        AtomicReference<BukkitTask> ref = new AtomicReference<>();
        WrappedTask task = new WrappedTask(ref::get);
        ref.set(schedule.apply(() -> consumer.accept(task)));
        return task;
    }

    private BukkitScheduler bukkit() {
        return Bukkit.getScheduler();
    }

    public void runAsync(Consumer<WrappedTask> consumer) {
        wrap(consumer, r -> bukkit().runTaskAsynchronously(plugin, r));
    }

    public void runNextTick(Consumer<WrappedTask> consumer) {
        wrap(consumer, r -> bukkit().runTask(plugin, r));
    }

    public WrappedTask runTimer(Runnable runnable, long delay, long period) {
        BukkitTask task = bukkit().runTaskTimer(plugin, runnable, delay, period);
        return new WrappedTask(() -> task);
    }

    /** Delay and period in the given unit, turned into ticks of 50 ms (at least one). */
    public void runTimer(Consumer<WrappedTask> consumer, long delay, long period, TimeUnit unit) {
        long delayTicks = Math.max(1, unit.toMillis(delay) / 50);
        long periodTicks = Math.max(1, unit.toMillis(period) / 50);
        wrap(consumer, r -> bukkit().runTaskTimer(plugin, r, delayTicks, periodTicks));
    }

    public WrappedTask runTimerAsync(Runnable runnable, long delay, long period) {
        BukkitTask task = bukkit().runTaskTimerAsynchronously(plugin, runnable, delay, period);
        return new WrappedTask(() -> task);
    }

    public void runTimerAsync(Consumer<WrappedTask> consumer, long delay, long period) {
        wrap(consumer, r -> bukkit().runTaskTimerAsynchronously(plugin, r, delay, period));
    }

    /**
     * The entity is ignored and the task runs on the next main-thread tick; FoliaLib on Folia runs
     * it on the entity's own scheduler.
     */
    public void runAtEntity(Entity entity, Consumer<WrappedTask> consumer) {
        runNextTick(consumer);
    }

    public void runAtEntityLater(Entity entity, Consumer<WrappedTask> consumer, long delay) {
        wrap(consumer, r -> bukkit().runTaskLater(plugin, r, delay));
    }

    /**
     * The location is ignored and the task runs on the next main-thread tick; FoliaLib on Folia
     * runs it on that location's region scheduler.
     */
    public void runAtLocation(Location location, Consumer<WrappedTask> consumer) {
        runNextTick(consumer);
    }

    public void cancelAllTasks() {
        bukkit().cancelTasks(plugin);
    }
}
