package me.draderix.api.cooldowns;

import lombok.Getter;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.lib.folialib.wrapper.task.WrappedTask;

public abstract class Cooldown implements Runnable {
    @Getter private final int cooldownSeconds;
    private WrappedTask task;
    private int secondsElapsed = 0;

    protected Cooldown(int seconds) {
        this.cooldownSeconds = seconds;
    }

    @Override
    public void run() {
        // The count goes up before the check, so onTick runs cooldownSeconds - 1 times. With 3
        // seconds, the runs at ticks 20 and 40 tick and the run at tick 60 finishes. A value of 0
        // or 1 finishes on the first run.
        secondsElapsed++;
        if (secondsElapsed < cooldownSeconds) {
            try {
                onTick();
            } catch (Throwable tickThrowable) {
                // A failure inside onTickError is only logged, so the timer keeps running.
                try {
                    onTickError(tickThrowable);
                } catch (Throwable throwable) {
                    BackpackPlus.getInstance().getLogger().warning("Failed to handle exception, got " + tickThrowable + ": " + throwable.getMessage());
                }
            }
        } else {
            // Cancelling first resets the task and the count. onFinish therefore sees isRunning()
            // as false and may call start() again.
            cancel();
            onFinish();
        }
    }

    /**
     * Executes when cooldown starts!
     */
    protected void onStart() {}

    /**
     * Executes every second while cooldown is running!
     */
    protected void onTick() {}

    protected void onTickError(Throwable throwable) {}

    /**
     * Executes when cooldown finished!
     */
    public abstract void onFinish();

    /**
     * Starts the cooldown task.
     * If the task is already running, a warning will be logged instead of starting a new one.
     */
    public final void start() {
        // This guard stops a second timer from driving the same counter.
        if (this.isRunning()) {
            BackpackPlus.getInstance().getLogger().warning("Task " + this + " is already running!");
            return;
        }
        // delay and period are in ticks, 20 ticks = 1 second; the first run counts the first second
        task = BackpackPlus.getInstance().getFoliaLib().getScheduler().runTimer(this, 20L, 20L);
        onStart();
    }

    /**
     * Cancels the cooldown task.
     */
    protected void cancel() {
        if (isRunning()) {
            task.cancel();
        }
        task = null;
        secondsElapsed = 0;
    }

    /**
     * Checks if the cooldown task is currently running.
     *
     * @return true if running, false otherwise
     */
    public final boolean isRunning() {
        return this.task != null;
    }

    /**
     * @return The number of seconds remaining in the cooldown.
     */
    public int getRemainingTime() {
        return cooldownSeconds - secondsElapsed;
    }

    /**
     * @return The number of seconds that have elapsed since the cooldown started.
     */
    public int getElapsedTime() {
        return secondsElapsed;
    }
}
