// Stand-in for the Paper API (not the real Paper): fired when a player leaves the server.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();
    private Component message;

    public PlayerQuitEvent(Player who, Component message) {
        super(who);
        this.message = message;
    }

    public Component quitMessage() { return message; }

    public void quitMessage(Component message) { this.message = message; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
