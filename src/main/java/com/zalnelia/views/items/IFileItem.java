/*
 * Lets an item view store and report its display template and source id.
 */
package com.zalnelia.views.items;

public interface IFileItem {
    void setItemTemplate(IItemsPresenter.Template template);
    IItemsPresenter.Template getItemTemplate();

    void setSourceId(String sourceId);
    String getSourceId();
}
