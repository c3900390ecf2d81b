// Stand-in for the Paper API (not the real Paper): the skin of a player profile.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    URL getSkin();

    void setSkin(URL skinUrl);
}
