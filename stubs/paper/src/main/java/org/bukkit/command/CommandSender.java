// Stand-in for the Paper API (not the real Paper): who sends a command: a player or the console.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    void sendMessage(String... messages);

    String getName();

    Server getServer();

    boolean isOp();

    boolean hasPermission(String name);
}
