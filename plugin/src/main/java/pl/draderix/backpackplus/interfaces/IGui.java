/*
 * Declares a paged GUI whose pages can be listed, fetched or replaced by page number.
 */
package pl.draderix.backpackplus.interfaces;

import java.util.List;

public interface IGui {

    // First Page
    IPage getFirstPage();

    // Pages
    List<IPage> getPages();
    IPage getPage(int page);
    void setPage(IPage iHolder, int page);

}
