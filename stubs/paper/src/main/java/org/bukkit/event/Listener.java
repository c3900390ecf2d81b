// Stand-in for the Paper API (not the real Paper): marker of classes holding event handlers.
package org.bukkit.event;

public interface Listener {
}
