/*
 * Mutable holder that pairs a backpack UUID with a page number, both set by the constructor and
 * replaceable through the setters.
 */
package pl.draderix.backpackplus.Player;

import java.util.UUID;

public class PlayerOpenedBackpack {
    private UUID backpackUUID;
    /**
     * Any int is kept as given, with no range check.
     */
    private int page;

    public UUID getBackpackUUID() {
        return backpackUUID;
    }

    public int getPage() {
        return page;
    }

    public void setBackpackUUID(UUID backpackUUID) {
        this.backpackUUID = backpackUUID;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public PlayerOpenedBackpack(UUID backpackUUID, int page) {
        this.backpackUUID = backpackUUID;
        this.page = page;
    }
}
