/*
 * Holds the data for one stored backpack page: its page number, its inventory size and a list of
 * content entries, each field with a getter and setter.
 */
package pl.draderix.backpackplus.BackpackContent;

import java.util.List;

public class BackpackJsonPage {

    private int page;
    private int inventorySize;
    private List<BackpackJsonContent> contents;

    public BackpackJsonPage(int page, int inventorySize, List<BackpackJsonContent> contents){
        this.page = page;
        this.inventorySize = inventorySize;
        // The list is stored by reference, so later changes made by the caller, or by addContent,
        // affect both sides.
        this.contents = contents;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public List<BackpackJsonContent> getContents() {
        return contents;
    }

    public void setContents(List<BackpackJsonContent> contents) {
        this.contents = contents;
    }

    public void addContent(BackpackJsonContent content) {
        // Fails if contents is null or the supplied list does not support add.
        contents.add(content);
    }

    public int getInventorySize() {
        return inventorySize;
    }

    public void setInventorySize(int inventorySize) {
        this.inventorySize = inventorySize;
    }
}
