/*
 * A settings preference that shows storage use. On each bind it reads the total and free space,
 * writes both as short formatted sizes into a text line, and sets a progress bar to the used
 * amount in megabytes.
 */
package com.zalnelia.preference;

import android.content.Context;
import android.preference.Preference;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.UserUtils;

public class StoragePreference extends Preference {

	/**
	 * Bytes are divided by this so that sizes fit the int range of ProgressBar: 64 GiB, which is
	 * 68719476736 bytes, becomes a max of 65536.
	 */
	private static final int sMegabytes = 1024 * 1024;
	
	public StoragePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.storage_preference);
	}


	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		final Context context = getContext();
        final long totalSize = UserUtils.getTotalSpace();
        final long freeSize = UserUtils.getFreeSpace();

       
        TextView textViewStorageInfo = (TextView) view.findViewById(R.id.textViewStorageInfo);

        String totalSizeString = Formatter.formatShortFileSize(context, totalSize);
        String freeSizeString = Formatter.formatShortFileSize(context, freeSize);
        
        textViewStorageInfo.setText(context.getString(R.string.settings_add_storage_info, freeSizeString, totalSizeString));

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        double dTotalSize = (double)totalSize;
        double dFreeSize = (double)freeSize;
        
        
        progressBar.setMax((int) Math.round(dTotalSize / sMegabytes));
        
        int progressValue =(int) Math.round( (dTotalSize - dFreeSize) / sMegabytes);
        
        // If free space exceeds the total, the used value is negative; that case and any value
        // above the max both show as a full bar.
        if (progressValue < 0 || progressValue > progressBar.getMax()) {        
        	progressValue = progressBar.getMax();
        }
        progressBar.setProgress( progressValue );
        
	}

	/**
	 * Exposes the protected notifyHierarchyChanged to callers outside the class.
	 */
	public void notifyHierarchyChangedPublic() {
		super.notifyHierarchyChanged();
	}	
}
