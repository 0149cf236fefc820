/*
 * Search fragment whose per-item popup menu reuses the cloud file menu with rename, copy/move and
 * delete hidden.
 */
package com.zalnelia.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zalnelia.lib.baseapp.R;

public class SearchMyFilesFragment
        extends SearchFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only delegates to the parent.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateItemMenu(int position, Menu menu) {
        // When detached there is no activity and the menu is left empty; each hide step is skipped
        // if the menu resource lacks that item.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getMenuInflater().inflate(R.menu.cloud_file_popup_menu, menu);
            MenuItem item = menu.findItem(R.id.menu_rename);
            if (item != null) {
                item.setVisible(false);
            }
            item = menu.findItem(R.id.menu_copy_move);
            if (item != null) {
                item.setVisible(false);
            }
            item = menu.findItem(R.id.menu_delete);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

}
