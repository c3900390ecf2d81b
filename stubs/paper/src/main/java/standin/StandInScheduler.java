// Stand-in server (not the real Paper): the scheduler: sync tasks run on the main thread by tick, async ones on a pool.
package standin;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

public final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> pending = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    StandInScheduler(StandInServer server) { this.server = server; }

    final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable runnable;
        private final boolean sync;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, boolean sync, long delay, long period) {
            if (!owner.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            // A period of zero or less makes the task run once; in Bukkit a period of 0 is raised
            // to 1, so runTaskTimer with period 0 repeats every tick.
            this.period = period <= 0 ? -1 : period;
            this.nextRun = currentTick + Math.max(0, delay);
        }

        @Override
        public int getTaskId() { return id; }

        @Override
        public Plugin getOwner() { return owner; }

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (pending) { pending.remove(this); }
        }

        private void execute() {
            try {
                runnable.run();
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName() + " generated an exception", t);
            }
        }
    }

    private BukkitTask add(Plugin plugin, Runnable task, boolean sync, long delay, long period) {
        Task t = new Task(plugin, task, sync, delay, period);
        if (!sync && delay <= 0 && t.period < 0) runAsync(t);
        else synchronized (pending) { pending.add(t); }
        return t;
    }

    private void runAsync(Task t) {
        asyncRunning.incrementAndGet();
        pool.execute(() -> {
            try {
                if (!t.cancelled) t.execute();
            } finally {
                asyncRunning.decrementAndGet();
            }
        });
    }

    /** Runs the tasks due by the current tick, including those they schedule for now. */
    void runDue() {
        // A task with delay 0 is due at the current tick, so the runDue after a console line runs
        // it at once, and any task it schedules for now runs in the same loop; Bukkit runs such
        // tasks on the next tick.
        while (true) {
            List<Task> due = new ArrayList<>();
            synchronized (pending) {
                for (Task t : pending) if (t.nextRun <= currentTick) due.add(t);
                pending.removeAll(due);
            }
            if (due.isEmpty()) return;
            due.sort(Comparator.comparingInt(Task::getTaskId));
            for (Task t : due) {
                if (t.cancelled) continue;
                if (t.period > 0) {
                    t.nextRun = currentTick + t.period;
                    synchronized (pending) { pending.add(t); }
                }
                if (t.sync) t.execute();
                else runAsync(t);
            }
        }
    }

    /** Advances one tick and runs what is due. */
    void tick() {
        currentTick++;
        runDue();
    }

    long currentTick() { return currentTick; }

    /** Waits (bounded) until no async task runs, so that ticks see their results. */
    void awaitAsyncIdle(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (asyncRunning.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    void shutdown() {
        pool.shutdown();
        try {
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) server.log(Level.WARNING, "Server", "Async tasks still running at shutdown");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, true, 0, -1); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, true, delay, -1); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, true, delay, period); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, false, 0, -1); }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, false, delay, period); }

    @Override
    public void cancelTask(int taskId) {
        synchronized (pending) { pending.removeIf(t -> t.id == taskId && (t.cancelled = true)); }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (pending) { pending.removeIf(t -> t.owner == plugin && (t.cancelled = true)); }
    }
}
