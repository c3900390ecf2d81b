// Stand-in for the Paper API (not the real Paper): a value attached to a metadatable object by a plug-in.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();

    Plugin getOwningPlugin();
}
