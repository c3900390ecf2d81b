// Stand-in for the Paper API (not the real Paper): the server console as a command sender.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
