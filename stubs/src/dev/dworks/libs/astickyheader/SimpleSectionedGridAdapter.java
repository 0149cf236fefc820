// Stand-in for dev.dworks.libs.astickyheader.SimpleSectionedGridAdapter (AStickyHeader library,
// JCenter only, no longer served). Written from its callers: wraps a BaseAdapter for a GridView and
// starts each section on a new row with a header cell spanning the row; empty filler cells pad the
// row before the header and take the rest of the header's row. Positions are mapped both ways.
package dev.dworks.libs.astickyheader;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleSectionedGridAdapter extends BaseAdapter {

    public static class Section {
        final int firstPosition;
        final CharSequence title;
        int padStart;          // grid position of the first filler before the header
        int sectionedPosition; // grid position of the header
        int offsetBefore;      // header and filler cells before padStart

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    private final Context context;
    private final BaseAdapter baseAdapter;
    private final int sectionLayout;
    private final int headerTextViewId;
    private final List<Section> sections = new ArrayList<>();
    private GridView gridView;
    private int columns = 1;
    private int totalOffset;

    /**
     * The whole section layout (holding headerLayoutId) is stretched over the row, so that id
     * needs no handling of its own.
     */
    public SimpleSectionedGridAdapter(Context context, BaseAdapter baseAdapter, int sectionLayout,
            int headerLayoutId, int headerTextViewId) {
        this.context = context;
        this.baseAdapter = baseAdapter;
        this.sectionLayout = sectionLayout;
        this.headerTextViewId = headerTextViewId;
        baseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /** The grid's column count decides where rows break; it is read again after each layout. */
    public void setGridView(GridView gridView) {
        this.gridView = gridView;
        gridView.setClipChildren(false); // headers draw over their row's filler cells
        updateColumns();
        gridView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (gridView.getNumColumns() > 0 && gridView.getNumColumns() != columns) {
                gridView.post(() -> {
                    updateColumns();
                    notifyDataSetChanged();
                });
            }
        });
    }

    private void updateColumns() {
        columns = Math.max(1, gridView.getNumColumns());
        layoutSections();
    }

    /** Null entries are skipped; sections are ordered by their first position. */
    public void setSections(Section[] newSections) {
        sections.clear();
        for (Section section : newSections) {
            if (section != null) {
                sections.add(section);
            }
        }
        Collections.sort(sections, (a, b) -> Integer.compare(a.firstPosition, b.firstPosition));
        layoutSections();
        notifyDataSetChanged();
    }

    private void layoutSections() {
        int offset = 0;
        for (Section section : sections) {
            section.offsetBefore = offset;
            section.padStart = section.firstPosition + offset;
            int pad = (columns - section.padStart % columns) % columns;
            section.sectionedPosition = section.padStart + pad;
            offset += pad + columns;
        }
        totalOffset = offset;
    }

    public int positionToSectionedPosition(int position) {
        int offset = 0;
        for (Section section : sections) {
            if (section.firstPosition > position) {
                break;
            }
            offset = section.sectionedPosition + columns - section.firstPosition;
        }
        return position + offset;
    }

    /** Returns -1 for a header or filler cell. */
    public int sectionedPositionToPosition(int sectionedPosition) {
        for (Section section : sections) {
            if (sectionedPosition < section.padStart) {
                return sectionedPosition - section.offsetBefore;
            }
            if (sectionedPosition < section.sectionedPosition + columns) {
                return -1;
            }
        }
        return sectionedPosition - totalOffset;
    }

    public boolean isSectionHeaderPosition(int position) {
        return sectionAt(position) != null;
    }

    @Override
    public int getCount() {
        return baseAdapter.getCount() + totalOffset;
    }

    @Override
    public Object getItem(int position) {
        int itemPosition = sectionedPositionToPosition(position);
        if (itemPosition >= 0) {
            return baseAdapter.getItem(itemPosition);
        }
        Section section = sectionAt(position);
        return section != null ? section.title : null;
    }

    @Override
    public long getItemId(int position) {
        int itemPosition = sectionedPositionToPosition(position);
        return itemPosition >= 0 ? baseAdapter.getItemId(itemPosition) : Integer.MAX_VALUE - position;
    }

    @Override
    public int getViewTypeCount() {
        return baseAdapter.getViewTypeCount() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        int itemPosition = sectionedPositionToPosition(position);
        if (itemPosition >= 0) {
            return baseAdapter.getItemViewType(itemPosition);
        }
        return baseAdapter.getViewTypeCount() + (isSectionHeaderPosition(position) ? 0 : 1);
    }

    @Override
    public boolean hasStableIds() {
        return baseAdapter.hasStableIds();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int itemPosition = sectionedPositionToPosition(position);
        return itemPosition >= 0 && baseAdapter.isEnabled(itemPosition);
    }

    @Override
    public boolean isEmpty() {
        return baseAdapter.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemPosition = sectionedPositionToPosition(position);
        if (itemPosition >= 0) {
            return baseAdapter.getView(itemPosition, convertView, parent);
        }
        Section section = sectionAt(position);
        if (section == null) {
            return convertView != null ? convertView : new View(context);
        }
        HeaderCell cell = convertView instanceof HeaderCell ? (HeaderCell) convertView
                : new HeaderCell(LayoutInflater.from(context).inflate(sectionLayout, parent, false));
        TextView title = cell.findViewById(headerTextViewId);
        if (title != null) {
            title.setText(section.title);
        }
        return cell;
    }

    private Section sectionAt(int sectionedPosition) {
        for (Section section : sections) {
            if (section.sectionedPosition == sectionedPosition) {
                return section;
            }
        }
        return null;
    }

    /** A grid cell whose content is measured and drawn over the full row width. */
    private class HeaderCell extends FrameLayout {
        HeaderCell(View content) {
            super(context);
            setClipChildren(false);
            addView(content);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int cellWidth = MeasureSpec.getSize(widthMeasureSpec);
            int rowWidth = gridView == null ? cellWidth
                    : gridView.getWidth() - gridView.getPaddingLeft() - gridView.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(cellWidth, rowWidth),
                    MeasureSpec.EXACTLY), heightMeasureSpec);
            setMeasuredDimension(cellWidth, getMeasuredHeight());
        }
    }
}
