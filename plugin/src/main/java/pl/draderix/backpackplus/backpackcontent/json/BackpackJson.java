package pl.draderix.backpackplus.backpackcontent.json;

import java.util.ArrayList;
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

    /**
     * The tier and size of newer content are kept by the database row and the tier settings, so
     * both stay 0 here; older JSON that carries them still reads into the fields above.
     */
    public BackpackJson(List<BackpackJsonPage> pages) {
        this(0, 0, pages);
    }

    public static BackpackJson empty(int tier, int size) {
        return new BackpackJson(tier, size, new ArrayList<>());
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
