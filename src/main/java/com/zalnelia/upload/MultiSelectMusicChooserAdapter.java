/*
 * Extends the multi-select cursor adapter to show each audio row's size. The size column index is
 * cached when a cursor is supplied, and bindView then formats the value as a file size.
 */
package com.zalnelia.upload;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.zalnelia.adapters.MultiSelectCursorAdapter;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.CommonUtils;

@Deprecated
public class MultiSelectMusicChooserAdapter extends MultiSelectCursorAdapter {

    public MultiSelectMusicChooserAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags,
                                          Callback callback) {
        super(context, layout, c, from, to, flags, callback);
    }


    /**
     * Column index of the audio size, refreshed by updateColumnIndices; a null cursor leaves the
     * previous index in place.
     */
    private int IDX_SIZE;

    public void bindView(View view, Context context, final Cursor cursor) {
        super.bindView(view, context, cursor);

        TextView mSizeTextView = (TextView) view.findViewById(R.id.textViewSize);

        String size = cursor.getString(IDX_SIZE);
        // A value that does not parse as a long, such as null or non-numeric text, is shown
        // unformatted instead.
        try {
            mSizeTextView.setText(CommonUtils.formatFileSize(Long.parseLong(size)));
        } catch (NumberFormatException e) {
            mSizeTextView.setText(size);
        }

    }


    protected void updateColumnIndices(Cursor c) {
        if (c != null) {
            IDX_SIZE = c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
        }
    }
}
