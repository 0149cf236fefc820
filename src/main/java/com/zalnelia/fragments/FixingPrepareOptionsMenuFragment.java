/*
 * Fragment base that turns on its options menu once the host activity exists and refreshes the
 * search button when the host is an IPreviewableActivity. Below API 16 it runs
 * onPrepareOptionsMenu from onCreateOptionsMenu.
 */
package com.zalnelia.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.fragment.app.Fragment;

import com.zalnelia.activities.IPreviewableActivity;

public class FixingPrepareOptionsMenuFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The menu is enabled here, after the activity is created, not in the constructor or
        // onCreate.
        setHasOptionsMenu(true);
        if (getActivity() instanceof IPreviewableActivity){
            ((IPreviewableActivity)getActivity()).updateSearchButton();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // On versions before 16, prepare logic runs while the menu is being created.
        if (Build.VERSION.SDK_INT < 16)
            onPrepareOptionsMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
