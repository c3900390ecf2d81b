// Stand-in for the Paper API (not the real Paper): a named command with aliases, usage and permission.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String description = "";
    private String usageMessage;
    private String permission;
    private String permissionMessage;

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }

    public String getDescription() { return description; }

    public Command setDescription(String description) { this.description = description == null ? "" : description; return this; }

    public String getUsage() { return usageMessage; }

    public Command setUsage(String usage) { this.usageMessage = usage == null ? "" : usage; return this; }

    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }

    public String getPermissionMessage() { return permissionMessage; }

    public Command setPermissionMessage(String permissionMessage) { this.permissionMessage = permissionMessage; return this; }

    /** True when the sender may run this command; tells the sender otherwise. */
    public boolean testPermission(CommandSender target) {
        if (permission == null || permission.isEmpty() || target.hasPermission(permission)) return true;
        // Sends the message as it stands; Bukkit splits it into lines, replaces <permission> and
        // sends nothing for an empty message.
        target.sendMessage(permissionMessage != null ? permissionMessage
                : "I'm sorry, but you do not have permission to perform this command.");
        return false;
    }
}
