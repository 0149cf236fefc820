/*
 * Loads a directory listing on a background thread for the Loader framework and wraps it with the
 * parent directory and a snapshot of the storage paths. onStartLoading forces a new load on every
 * start, so a result is never reused between starts. The filesystem root is treated as a virtual
 * storage list: with more than one storage location those locations become the entries, otherwise
 * the primary external storage is listed. Any other path is listed directly through
 * Utils.directoryContents with a visible-files filter. Entries are ordered directories first, then
 * by name ignoring case.
 */
package com.zalnelia.core;

import android.content.Context;
import android.os.Environment;
import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.zalnelia.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.comparator.CompositeFileComparator;
import org.apache.commons.io.comparator.DirectoryFileComparator;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.filefilter.HiddenFileFilter;

/**
 * Simple AsyncTaskLoader like utility for filesystem directory. <br>
 */
public class FilesystemLoader extends AsyncTaskLoader<FilesystemLoader.FilesystemInfo> {
	private String mParent;
    /**
     * Shared by all loaders: directories sort before files, and ties sort by name without regard
     * to case.
     */
    private static CompositeFileComparator sComparator = new CompositeFileComparator(
            DirectoryFileComparator.DIRECTORY_COMPARATOR,
            NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
    /**
     * The filesystem root path; a request for exactly this path means the storage list rather than
     * the real root.
     */
    public static File mRootDir = new File( File.separator );

	public FilesystemLoader(Context context, @NonNull String parent) {
		super(context);
		
		mParent = parent;

	}

	/**
	 * Loaded directory, its sorted contents and the storage locations.
	 */
	public class FilesystemInfo {
		private File parentDir;
		private List<File> files;

        private String[] sdCardList;

		public FilesystemInfo(File parentDir, List<File> files, String[] sdCardList) {
			this.parentDir = parentDir;
			this.files = files;
			this.sdCardList = sdCardList;
        }
		
		public File getParentDir() {
			return parentDir;
		}

		public List<File> getFiles() {
			return files;
		}

		public String[] getSdCardList() {
			return sdCardList;
		}
	}

	@Override
	protected void onStartLoading() {
        // Forcing the load here makes returning to the screen reread the directory instead of
        // reusing the last result.
        forceLoad();
        super.onStartLoading();
	}
	
	@Override
	protected void onReset() {
        onStopLoading();
        super.onReset();
	}

	@Override
	public FilesystemInfo loadInBackground() {
        List<File> files;
        String parent;

        String[] listSdCards = StorageUtils.getAllPathStorageLocations();

        // Example: mParent "/" with two storage paths yields those two paths as entries and parent
        // "/"; with only one path the result switches to the primary external storage directory.
        if( mParent.equals( mRootDir.getPath()) ) {
            if( listSdCards.length > 1 ) {
                files = new ArrayList<File>(listSdCards.length);

                for( String dir : listSdCards )
                    files.add(new File(dir));

                parent = mParent;
            } else {
                parent = Environment.getExternalStorageDirectory().getPath();

                files = Utils.directoryContents(parent
                        , sComparator
                        , HiddenFileFilter.VISIBLE);
            }
        } else {
            files = Utils.directoryContents(mParent
                    , sComparator
                    , HiddenFileFilter.VISIBLE);

            parent = mParent;
        }

        // Sorting again gives the storage list built above the same directories-first, by-name
        // order as a normal listing.
        Collections.sort(files, sComparator);


		// The storage snapshot is returned in every case, so the caller can update its own list
		// from the same reading.
		return new FilesystemInfo(new File(parent), files, listSdCards );
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it.
	 */
	@Override
	public void deliverResult(FilesystemInfo info) {
		
		super.deliverResult(info);
		
	}	
	
}
