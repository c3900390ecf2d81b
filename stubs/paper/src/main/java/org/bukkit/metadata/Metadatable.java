// Stand-in for the Paper API (not the real Paper): an object plug-ins can attach metadata to.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

import java.util.List;

public interface Metadatable {
    void setMetadata(String metadataKey, MetadataValue newMetadataValue);

    List<MetadataValue> getMetadata(String metadataKey);

    boolean hasMetadata(String metadataKey);

    void removeMetadata(String metadataKey, Plugin owningPlugin);
}
