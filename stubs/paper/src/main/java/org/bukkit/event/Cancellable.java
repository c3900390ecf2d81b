// Stand-in for the Paper API (not the real Paper): an event that listeners may cancel.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
