// Stand-in for the Paper API (not the real Paper): Paper's player profile with its properties.
package com.destroystokyo.paper.profile;

import java.util.Set;

public interface PlayerProfile extends org.bukkit.profile.PlayerProfile {
    /** Adds or replaces the property of that name. */
    void setProperty(ProfileProperty property);

    Set<ProfileProperty> getProperties();

    /** Completes uuid, name and (when asked) textures from what the server knows; false when something stays missing. */
    boolean complete(boolean textures);

    default boolean complete() {
        return complete(true);
    }
}
