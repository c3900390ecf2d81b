package me.draderix.api.cooldowns;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

import pl.draderix.backpackplus.BackpackPlus;

/**
 * Abstract class for creating custom cooldowns.
 */
public abstract class Cooldown implements Runnable {

    private final int cooldownSeconds;
    private BukkitTask task;
    private int secondsElapsed = 0;

    /**
     * Basic cooldown with repeating task.
     *
     * @param seconds - cooldown seconds.
     */
    protected Cooldown(int seconds) {
        this.cooldownSeconds = seconds;
    }

    /**
     * Execute task every period of time.
     */
    @Override
    public void run() {
        // Counts scheduler runs. With cooldownSeconds 3, runs 1 and 2 call onTick and run 3
        // cancels and calls onFinish.
        secondsElapsed++;
        if (secondsElapsed < cooldownSeconds) {
            try {
                onTick();
            } catch (Throwable tickThrowable) {
                try {
                    onTickError(tickThrowable);
                } catch (Throwable throwable) {
                    BackpackPlus.getInstance().getLogger().warning("Failed to handle exception, got " + tickThrowable + ": " + throwable.getMessage());
                }
            }
        } else {
            // cancel() runs first, so onFinish sees isRunning() false and elapsed 0, and it may
            // call start() again.
            cancel();
            onFinish();
        }
    }

    /**
     * Execute only once when cooldown start.
     */
    protected void onStart() {
    }

    /**
     * Execute every period of time.
     */
    protected void onTick() {
    }

    /**
     * Execute if <code>onTick()</code> throw an exception.
     *
     * @param throwable - the throwable within <code>onTick()</code>
     */
    protected void onTickError(Throwable throwable) {
    }

    /**
     * Execute when cooldown finishes.
     */
    public abstract void onFinish();

    /**
     * Run task.
     */
    public final void start() {
        // A second start while running is only logged, so the task is never scheduled twice.
        if (isRunning()) {
            BackpackPlus.getInstance().getLogger().warning("Task " + this + " is already running!");
            return;
        }
        // The first run comes after one second (20 ticks), and runs repeat every second.
        this.task = Bukkit.getScheduler().runTaskTimer(BackpackPlus.getInstance(), this, 20L, 20L);
        onStart();
    }

    /**
     * Shut down task and reset elapsed time.
     */
    protected void cancel() {
        if (isRunning()) {
            this.task.cancel();
        }
        // Clearing task is what marks the cooldown stopped, because isRunning() only checks for
        // null.
        this.task = null;
        this.secondsElapsed = 0;
    }

    /**
     * Return whether task is running or not.
     *
     * @return true if task is running else false
     */
    public final boolean isRunning() {
        return this.task != null;
    }

    public int getRemainingTime() {
        return this.cooldownSeconds - this.secondsElapsed;
    }

    public int getElapsedTime() {
        return this.secondsElapsed;
    }

    public int getCooldownSeconds() {
        return this.cooldownSeconds;
    }

}
