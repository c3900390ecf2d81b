// Stand-in for the Paper API (not the real Paper): a plugin.yml that cannot be read.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) { super(message); }

    public InvalidDescriptionException(Throwable cause, String message) { super(message, cause); }
}
