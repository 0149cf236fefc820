// Stand-in for dev.dworks.libs.astickyheader.SectionedListAdapter (AStickyHeader library, JCenter
// only, no longer served). Written from its callers: wraps a BaseAdapter and inserts one header
// row before the item at each section's first position; positions are mapped both ways.
package dev.dworks.libs.astickyheader;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SectionedListAdapter extends BaseAdapter {

    public static class Section {
        final int firstPosition;
        final CharSequence title;
        int sectionedPosition;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    private final LayoutInflater inflater;
    private final int sectionLayout;
    private final int headerTextViewId;
    private final BaseAdapter baseAdapter;
    private final List<Section> sections = new ArrayList<>();

    public SectionedListAdapter(Context context, int sectionLayout, int headerTextViewId,
            BaseAdapter baseAdapter) {
        this.inflater = LayoutInflater.from(context);
        this.sectionLayout = sectionLayout;
        this.headerTextViewId = headerTextViewId;
        this.baseAdapter = baseAdapter;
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

    /** Null entries are skipped; sections are ordered by their first position. */
    public void setSections(Section[] newSections) {
        sections.clear();
        for (Section section : newSections) {
            if (section != null) {
                sections.add(section);
            }
        }
        Collections.sort(sections, (a, b) -> Integer.compare(a.firstPosition, b.firstPosition));
        for (int i = 0; i < sections.size(); i++) {
            sections.get(i).sectionedPosition = sections.get(i).firstPosition + i;
        }
        notifyDataSetChanged();
    }

    public int positionToSectionedPosition(int position) {
        int offset = 0;
        for (Section section : sections) {
            if (section.firstPosition > position) {
                break;
            }
            offset++;
        }
        return position + offset;
    }

    /** Returns -1 for a header row. */
    public int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        for (Section section : sections) {
            if (section.sectionedPosition == sectionedPosition) {
                return -1;
            }
            if (section.sectionedPosition > sectionedPosition) {
                break;
            }
            offset++;
        }
        return sectionedPosition - offset;
    }

    public boolean isSectionHeaderPosition(int position) {
        for (Section section : sections) {
            if (section.sectionedPosition == position) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return baseAdapter.getCount() + sections.size();
    }

    @Override
    public Object getItem(int position) {
        return isSectionHeaderPosition(position)
                ? sectionAt(position).title
                : baseAdapter.getItem(sectionedPositionToPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - sections.indexOf(sectionAt(position))
                : baseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return baseAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? getViewTypeCount() - 1
                : baseAdapter.getItemViewType(sectionedPositionToPosition(position));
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
        return !isSectionHeaderPosition(position)
                && baseAdapter.isEnabled(sectionedPositionToPosition(position));
    }

    @Override
    public boolean isEmpty() {
        return baseAdapter.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSectionHeaderPosition(position)) {
            View view = convertView != null ? convertView
                    : inflater.inflate(sectionLayout, parent, false);
            TextView title = view.findViewById(headerTextViewId);
            if (title != null) {
                title.setText(sectionAt(position).title);
            }
            return view;
        }
        return baseAdapter.getView(sectionedPositionToPosition(position), convertView, parent);
    }

    private Section sectionAt(int sectionedPosition) {
        for (Section section : sections) {
            if (section.sectionedPosition == sectionedPosition) {
                return section;
            }
        }
        return null;
    }
}
