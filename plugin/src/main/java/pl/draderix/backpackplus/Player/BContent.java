/*
 * Holds a mutable pair of an integer slot and a content string, reachable through public fields or
 * getters and setters.
 */
package pl.draderix.backpackplus.Player;

public class BContent {

    public int slot;
    public String content;

    /**
     * Stores both arguments as given, with no range check on slot and no null check on content.
     */
    public BContent(int slot, String content) {

        this.slot = slot;
        this.content = content;

    }

    public int getSlot() {
        return slot;
    }

    public String getContent() {
        return content;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
