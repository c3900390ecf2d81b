package me.draderix.api.cooldowns;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

import pl.draderix.backpackplus.BackpackPlus;

/**
 * Counts whole seconds on the Bukkit main-thread scheduler and calls onFinish once the count
 * reaches cooldownSeconds.
 */
public abstract class Cooldown implements Runnable {

    @Getter
    private final int cooldownSeconds;
    private BukkitTask task;
    private int secondsElapsed = 0;

    protected Cooldown(int seconds) {
        this.cooldownSeconds = seconds;
    }

    @Override
    public void run() {
        secondsElapsed++;
        // The first run comes one second after start and counts that second. With cooldownSeconds
        // 3, onTick runs twice and onFinish runs on the third call, three seconds after start.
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
            // cancel runs first, so inside onFinish getElapsedTime is 0 and start may be called
            // again.
            cancel();
            onFinish();
        }
    }

    protected void onStart() {
    }

    protected void onTick() {
    }

    protected void onTickError(Throwable throwable) {
    }
    
    public abstract void onFinish();
    
    public final void start() {
        if (isRunning()) {
            BackpackPlus.getInstance().getLogger().warning("Task " + this + " is already running!");
            return;
        }
        // runs once per second (20 ticks), the first time one second after start
        this.task = Bukkit.getScheduler().runTaskTimer(BackpackPlus.getInstance(), this, 20L, 20L);
        onStart();
    }

    protected void cancel() {
        if (isRunning()) {
            this.task.cancel();
        }
        this.task = null;
        this.secondsElapsed = 0;
    }

    public final boolean isRunning() {
        return task != null;
    }

    public int getRemainingTime() {
        return cooldownSeconds - secondsElapsed;
    }

    public int getElapsedTime() {
        return secondsElapsed;
    }
}
