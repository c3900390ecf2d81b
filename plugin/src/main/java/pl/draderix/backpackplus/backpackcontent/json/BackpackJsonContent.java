/*
 * Holds one stored slot of a backpack page: the slot index and its content string, both final and
 * read through getters.
 */
package pl.draderix.backpackplus.backpackcontent.json;

public class BackpackJsonContent {

    private final int slot;
    private final String content;

    public BackpackJsonContent(int slot, String content) {
        this.slot = slot;
        this.content = content;
    }
    
    
    public int getSlot() {
        return slot;
    }
    
    public String getContent() {
        return content;
    }
}
