package pl.draderix.backpackplus.backpackcontent.json;

import java.util.List;

/**
 * Serialized form of one backpack: its tier, size and pages. The pages list is kept as passed in.
 */
public class BackpackJson {
    
    private final int tier;
    private final int size;
    private final List<BackpackJsonPage> pages;
    
    public BackpackJson(int tier, int size, List<BackpackJsonPage> pages) {
        this.tier = tier;
        this.size = size;
        this.pages = pages;
    }
    
    
    public int getTier() {
        return tier;
    }
    
    public int getSize() {
        return size;
    }
    
    public List<BackpackJsonPage> getPages() {
        return pages;
    }
}
