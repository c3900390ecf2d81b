/*
 * Cancellable Bukkit event that carries the GUI, page and player of an open call. It starts
 * uncancelled, and whatever fires it can read isCancelled after dispatch to decide whether to go
 * on.
 */
package me.draderix.api.gui.events;

import lombok.Getter;

import me.draderix.api.gui.GUI;
import me.draderix.api.gui.Page;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Reprezentuje Event inwokowany podczas originnal gui open call-a
 */
@Getter
public class GUIOpenEvent extends Event implements Cancellable {

    /**
     * One HandlerList is shared by all instances; Bukkit looks it up through the static
     * getHandlerList, so both accessors return this same object.
     */
    private static final HandlerList handlers = new HandlerList();
    private boolean cancelled;
    private final GUI gui;
    private final Page page;
    private final Player player;

    public GUIOpenEvent(GUI gui, Page page, Player player) {

        this.gui = gui;
        this.page = page;
        this.player = player;
        this.cancelled = false;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean b) {
        this.cancelled = b;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlers;
    }

    public static @NotNull HandlerList getHandlerList() {
        return handlers;
    }
}
