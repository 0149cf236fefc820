package com.zalnelia.views.items.grid;

import android.content.Context;
import android.widget.BaseAdapter;

import dev.dworks.libs.astickyheader.SimpleSectionedGridAdapter;

/**
 * Sectioned grid over a wrapped adapter: section headers inflated from a layout, titled in one of
 * its text views; sections, positions and refresh come from SimpleSectionedGridAdapter.
 */
public class ReaderSectionedGridAdapter extends SimpleSectionedGridAdapter {

    /**
     * All five arguments pass unchanged to SimpleSectionedGridAdapter; headerTextViewResId names a
     * text view inside the headerLayoutResId layout.
     */
    public ReaderSectionedGridAdapter(Context context, BaseAdapter baseAdapter, int sectionResourceId,
                                      int headerLayoutResId, int headerTextViewResId) {
        super(context, baseAdapter, sectionResourceId, headerLayoutResId, headerTextViewResId);
    }
}
