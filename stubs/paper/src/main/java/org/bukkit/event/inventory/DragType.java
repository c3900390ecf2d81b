// Stand-in for the Paper API (not the real Paper): how a drag spreads the cursor.
package org.bukkit.event.inventory;

public enum DragType { SINGLE, EVEN }
