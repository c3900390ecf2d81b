/*
 * Holds one page of stored backpack content: its index, its inventory size and the
 * BackpackJsonContent entries, each pairing a slot with its content. The constructor keeps the
 * given list itself, so caller and page share it.
 */
package pl.draderix.backpackplus.backpackcontent.json;

import java.util.List;

public class BackpackJsonPage {
    
    private final int index;
    private final int inventorySize;
    private final List<BackpackJsonContent> contents;
    
    public BackpackJsonPage(int index, int inventorySize, List<BackpackJsonContent> contents) {
        this.index = index;
        this.inventorySize = inventorySize;
        this.contents = contents;
    }
    

    public int getIndex() {
        return index;
    }
    
    public int getInventorySize() {
        return inventorySize;
    }
    
    public List<BackpackJsonContent> getContents() {
        return contents;
    }
}
