// Stand-in for the Paper API (not the real Paper): a player's profile (uuid, name, skin).
package org.bukkit.profile;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface PlayerProfile extends Cloneable {
    UUID getUniqueId();

    String getName();

    PlayerTextures getTextures();

    void setTextures(PlayerTextures textures);

    boolean isComplete();

    /** Fills in what a profile lookup would; the stand-in has no network, so it gives a copy of what is known. */
    CompletableFuture<PlayerProfile> update();

    PlayerProfile clone();
}
