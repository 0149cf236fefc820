/*
 * Lets the user browse directories and pick one as a download destination, returning its path in
 * the result Intent under RESULT_EXTRA_PATH. Each navigation step (startup, tapping a folder,
 * going up, creating a folder) restarts the single FilesystemLoader with the target path.
 * onLoadFinished then takes the loader's parent directory into mDir, refreshes the storage list,
 * rebuilds the rows with directories only and updates the title, path label, save button and menu.
 * mDir stays null until the first load finishes, which is why most handlers check it. With more
 * than one storage location the filesystem root stands for a virtual list of those locations.
 */
package com.zalnelia.download;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnelia.core.FilesystemLoader;
import com.zalnelia.core.Utils;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.CommonUtils;
import com.zalnelia.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class DownloadDestinationActivity extends AppCompatActivity
		implements LoaderManager.LoaderCallbacks<FilesystemLoader.FilesystemInfo>
				, AdapterView.OnItemClickListener
				, View.OnClickListener
                , ItemNameNewDirDialog.OnUserNewDirNameInputListener {

	/**
	 * Bundle key for the directory path handed to onCreateLoader.
	 */
	public static final String ARG_DIR = "dir";
    public static final String RESULT_EXTRA_PATH = "path";

	private final static String STATE_LIST_VIEW = "list_view_state";
    private final static String STATE_LIST_VIEW_POSITION = "list_view_position_state";
	private final static String STATE_CURRENT_DIR = "state_current_dir";

	private final static int DIRECTORY_TREE_LOADER = 0;
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_PATH = "path";
	private static final String COLUMN_IS_DIR = "is_dir";
	private static final String COLUMN_SIZE = "size";

	private ListView mListView;
	private TextView mTextViewDir;
	private Button mButtonAction;
    private SimpleAdapter mAdapter;
    private File mDir;
    /**
     * Initial storage snapshot that picks the start directory; it is replaced by each load result
     * and by the navigation checks.
     */
    private String[] mSdCardList = StorageUtils.getAllPathStorageLocations();
	/**
	 * Backing rows for mAdapter; cleared and refilled in onLoadFinished before the adapter is
	 * notified.
	 */
	private ArrayList<Map<String, ?>> mAdapterMapList = new ArrayList<Map<String, ?>>();
    /**
     * Pending list state to restore after the next load; it is applied only when
     * mSavedListPosition is also set, then both are cleared.
     */
    private Parcelable mSavedListState;
    private Integer mSavedListPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.filesystem_layout);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(R.drawable.menu_4_collections_filesystem);

		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);

		View emptyView = findViewById(android.R.id.empty);
		mListView.setEmptyView(emptyView);

		mAdapter = new SimpleAdapter(this
				, mAdapterMapList
				, R.layout.filesystem_list_item
				, sFromColumns
				, sToFields);

		mAdapter.setViewBinder(new DirectoryTreeViewBinder());
		mListView.setAdapter(mAdapter);

        mTextViewDir = (TextView) findViewById(R.id.textViewFilesystemPath);
        mButtonAction = (Button) findViewById(R.id.buttonAction);
        mButtonAction.setText(R.string.menu_download_destination_setup_save_here);
        mButtonAction.setOnClickListener(this);
		
		String dir;
        // On recreation the saved directory is reopened and the scroll state kept for
        // onLoadFinished to restore.
        if( savedInstanceState != null ) {
            mSavedListState = savedInstanceState.getParcelable(STATE_LIST_VIEW);
            mSavedListPosition = savedInstanceState.getInt(STATE_LIST_VIEW_POSITION);
            dir = savedInstanceState.getString(STATE_CURRENT_DIR);
        } else {
            // With several storage locations the start is the root, which the loader turns into
            // the storage list; otherwise it is the primary external storage.
            if( mSdCardList.length > 1 ) {
                dir = FilesystemLoader.mRootDir.getPath();
            } else {
                dir = Environment.getExternalStorageDirectory().getPath();
            }
        }

		Bundle args = new Bundle();
		args.putString(ARG_DIR, dir);

		// initLoader reuses an existing loader with this id across configuration changes rather
		// than starting a new load with args.
		getSupportLoaderManager().initLoader(DIRECTORY_TREE_LOADER, args, this);

        // mDir is still null here, so the title starts empty until the first load finishes.
        updateTitle();

	}

    private void updateTitle() {
        ActionBar actionBar = getSupportActionBar();

        // Example: the root shows the storage-list title, the primary external storage its own
        // title, and "/storage/x/Music" shows "Music".
        if( mDir != null ) {
            if( mDir.equals( FilesystemLoader.mRootDir )) {
                actionBar.setTitle(R.string.filesystem_path_storage_title);
            } else {
                if(mDir.equals(Environment.getExternalStorageDirectory())) {
                    actionBar.setTitle(R.string.filesystem_path_internal_storage_title);
                } else {
                    actionBar.setTitle(mDir.getName());
                }
            }
        } else actionBar.setTitle("");
    }

	@Override
	public void onPause() {
		super.onPause();

        // The list state is kept when leaving the screen; it is restored after a load only if a
        // saved position exists too.
        mSavedListState = mListView.onSaveInstanceState();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if ( mListView != null ) {
            outState.putParcelable(STATE_LIST_VIEW, mListView.onSaveInstanceState());
			outState.putInt(STATE_LIST_VIEW_POSITION, mListView.getFirstVisiblePosition());
		}
		
		if( mDir != null ) {
			outState.putString(STATE_CURRENT_DIR, mDir.getPath());
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows are the maps built in onLoadFinished, which adds only directories, so is_dir is
		// true for every tapped row.
		Map<String,Object> map = (Map<String, Object>) mAdapter.getItem(position);

		Boolean is_dir = (Boolean) map.get(COLUMN_IS_DIR);
		if( is_dir ) {
			Bundle args = new Bundle();
			args.putString(ARG_DIR, (String) map.get(COLUMN_PATH));

			// restartLoader drops the current load and lists the tapped folder with a new loader.
			getSupportLoaderManager().restartLoader(DIRECTORY_TREE_LOADER, args, this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.download_destination_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem add = menu.findItem( R.id.menu_add_dir );

        // The add-folder item is hidden before the first load and on the virtual storage list
        // (root with several locations); it is shown everywhere else.
        if( mDir != null )
            if( mSdCardList.length > 1 ) {
                if( mDir.equals( FilesystemLoader.mRootDir )) {
                    add.setVisible( false );
                } else {
                    add.setVisible( true );
                }
            } else {
                add.setVisible( true );
            }
            else
                add.setVisible( false );

		return true;
	}

    @Override
    public void onClick(View v) {
        // With no directory loaded yet the activity finishes without setting a result, so the
        // caller receives RESULT_CANCELED.
        if( mDir != null ) {
            Intent intent = new Intent();
            intent.putExtra(RESULT_EXTRA_PATH, mDir.getPath());
            setResult( RESULT_OK, intent );
        }

        finish();
    }

    /**
     * True when Up should leave the screen: before any load, at the root with several storage
     * locations, or at primary external storage with only one. The storage list is reread first so
     * a storage change is seen.
     */
    private boolean isOnTop() {
        if( mDir != null ) {
            mSdCardList = StorageUtils.getAllPathStorageLocations();

            if( mSdCardList.length > 1 ) {
                return mDir.equals( FilesystemLoader.mRootDir );
            } else {
                return mDir.equals( Environment.getExternalStorageDirectory());
            }

        } else return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
				// At the top Up closes the screen; otherwise it loads the parent and refreshes the
				// menu so the add-folder item matches.
				if( isOnTop() ) {
                    finish();
				} else {
					navigateUpwards();

					supportInvalidateOptionsMenu();
				}

				return true;
		}
		if (itemId == R.id.menu_add_dir) {
                // Passes this activity as the listener, so the entered name comes back through
                // onUserNewDirNameInputed.
                ItemNameNewDirDialog.newInstance(this
                        , getString(R.string.dialog_new_folder_title)
                        , getString(R.string.download_destination_setup_add_dir));
        }

		return false;
	}

    @Override
    public void onUserNewDirNameInputed( String name ) {
        if( mDir != null ) {
            // Example: mDir "/storage/x" and name "Music" gives "/storage/x/Music".
            File newDir = new File( mDir.getAbsolutePath() + File.separator + name );
            // An existing folder of that name changes nothing and shows no message; a newly
            // created folder is opened at once.
            if( !newDir.exists() ) {

                if( newDir.mkdir() ) {
                    Bundle args = new Bundle();
                    args.putString(ARG_DIR, newDir.getPath());

                    getSupportLoaderManager().restartLoader(DIRECTORY_TREE_LOADER, args, this);
                } else {
                    Toast.makeText(this
                            , R.string.create_directory_failure
                            , Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    }

	private void navigateUpwards() {
        if( mDir != null ) {
            File data;
            // A storage location's top folder goes up to the virtual root list instead of its real
            // parent.
            if (isSdCardTopDir(mDir)) {

                data = FilesystemLoader.mRootDir;
            } else {
                data = mDir.getParentFile();
            }

            // Parent is gone: refresh the storage list and fall back to the root
            if( data == null || !data.exists() ) {
                updateSdCardList();

                data = FilesystemLoader.mRootDir;
            }

            Bundle args = new Bundle();
            args.putString(ARG_DIR, data.getPath());

            getSupportLoaderManager().restartLoader(DIRECTORY_TREE_LOADER, args, this);

            // mDir still holds the old directory here; onLoadFinished sets the title again once
            // the parent has loaded.
            updateTitle();
        }
	}

    /**
     * Compares path strings exactly with each storage location, so only an identical string counts
     * as a match.
     */
    private boolean isSdCardTopDir( File file ) {
        for( String dir : mSdCardList ) {
            if( file.getPath().equals( dir )) {
                return true;
            }
        }

        return false;
    }

    private void updateSdCardList() {
        mSdCardList = StorageUtils.getAllPathStorageLocations();
    }

    private class DirectoryTreeViewBinder implements SimpleAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			// The thumbnail is bound twice, first from COLUMN_NAME and then from COLUMN_IS_DIR
			// (see sFromColumns). The name string takes the mime-type icon branch, then the true
			// Boolean sets the folder icon, so folders end with the folder icon.
			if (view.getId() == R.id.thumbnailImageView) {
				if( data instanceof Boolean ) {
					if( data.equals(true)) {
						// View is directory
						((ImageView) view).setImageResource(R.drawable.folder_private);
					}
				}
				else {
					MimeTypeMap mime = MimeTypeMap.getSingleton();

					((ImageView) view).setImageResource(Utils.getImageForMimeType(mime.getMimeTypeFromExtension(FilenameUtils.getExtension(textRepresentation)), textRepresentation));
				}
				return true;
			}
			else if( view.getId() == R.id.textView2 ) {
				// A null size hides the size line; a present value is parsed back to a long for
				// formatting.
				if( data != null ) {
					((TextView)view).setText(CommonUtils.formatFileSize(Long.valueOf(textRepresentation)));
					view.setVisibility( View.VISIBLE );
				} else {
					view.setVisibility( View.GONE );
				}
				return true;
			}
			
			// Returning false lets SimpleAdapter apply its default binding, such as setting the
			// name text on textView1.
			return false;
		}

	}

	/**
	 * Pairs position by position with sToFields, so both arrays must keep the same length and
	 * order.
	 */
	private static final String[] sFromColumns = new String[] { COLUMN_NAME
            , COLUMN_IS_DIR
            , COLUMN_NAME
			, COLUMN_SIZE};

	private static final int[] sToFields = { R.id.thumbnailImageView
            , R.id.thumbnailImageView
            , R.id.textView1
			, R.id.textView2 
			};

    /**
     * The path label is hidden on the root, where the rows are storage locations rather than
     * folder contents.
     */
    private void updatePathView() {
        if( mDir.getPath().equals(FilesystemLoader.mRootDir.getPath()))
            mTextViewDir.setVisibility( View.GONE );
        else mTextViewDir.setVisibility( View.VISIBLE );

        mTextViewDir.setText( mDir.getPath());
    }


	@Override
	public Loader<FilesystemLoader.FilesystemInfo> onCreateLoader(int id, Bundle args) {
		// Only one loader id is used; any other id yields no loader.
		if( id != DIRECTORY_TREE_LOADER)
			return null;
		
		String dir = args.getString(ARG_DIR);	
		
		return new FilesystemLoader(this, dir);
	}

	@Override
	public void onLoadFinished(Loader<FilesystemLoader.FilesystemInfo> loader, FilesystemLoader.FilesystemInfo data) {
		List<File> files = data.getFiles();

        // The parent comes from the loader and may differ from the requested path: asking for the
        // root with one storage location gives the primary external storage.
        mSdCardList = data.getSdCardList();
        mDir = data.getParentDir();

        updatePathView();

        // The save button is hidden on the root, so the root can never be returned as the
        // destination.
        mButtonAction.setVisibility( mDir.getPath().equals( FilesystemLoader.mRootDir.getPath())
                ? View.GONE
                : View.VISIBLE );

		mAdapterMapList.clear();

		if( files.size() != 0 ) {

			// Only directories become rows, so files never appear and the size value is always
			// null.
			for(File file : files) {
				if( !file.isDirectory() )
					continue;

				Map<String,Object> map = new HashMap<String, Object>();
				
				map.put(COLUMN_IS_DIR, file.isDirectory());
				
				map.put(COLUMN_PATH, file.getAbsolutePath());
				map.put(COLUMN_NAME, file.getName());
				map.put(COLUMN_SIZE, file.isDirectory() ? null : String.valueOf(file.length()));
				
				mAdapterMapList.add(map);
			}
		}
		
		// Notify the list adapter to update the list
		mAdapter.notifyDataSetChanged();

        updateTitle();

        // Rebuilding the menu makes onPrepareOptionsMenu re-evaluate the add-folder item for the
        // new mDir.
        supportInvalidateOptionsMenu();

		// The scroll state is applied once, after the first load following recreation; clearing
		// the fields keeps later loads from reapplying it.
		if ( mSavedListState != null && mSavedListPosition != null ) {
			mListView.onRestoreInstanceState(mSavedListState);
            mListView.setSelectionFromTop(mSavedListPosition, 0);

			mSavedListState = null;
			mSavedListPosition = null;
		}
	}

	@Override
	public void onLoaderReset(Loader<FilesystemLoader.FilesystemInfo> loader) {}
}
