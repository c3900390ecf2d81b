// Replacement for the relocated FoliaLib (not served): a scheduled task that can be cancelled.
package pl.draderix.backpackplus.lib.folialib.wrapper.task;

import java.util.function.Supplier;

import org.bukkit.scheduler.BukkitTask;

public class WrappedTask {
    private final Supplier<BukkitTask> task;

    /** The supplier gives the server's task once it is scheduled. */
    public WrappedTask(Supplier<BukkitTask> task) {
        this.task = task;
    }

    public void cancel() {
        this.task.get().cancel();
    }
}
