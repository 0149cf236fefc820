/*
 * Base for fragments that show a toolbar above a subclass-supplied layout. Navigation clicks are
 * passed to the activity's back handling.
 */
package com.zalnelia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.ToolbarWithActionMode;

public abstract class SecondaryFragment extends FixingPrepareOptionsMenuFragment {
    private ToolbarWithActionMode toolbarWithActionMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so any layout params on the root element are not applied.
        View view = inflater.inflate(R.layout.fragment_secondary, null);

        toolbarWithActionMode = (ToolbarWithActionMode) view.findViewById(R.id.toolbarWithActionMode);
        // The up arrow appears only when split mode is off. For example, with split mode on, no
        // arrow is shown.
        toolbarWithActionMode.setDisplayHomeAsUpEnabled(!ViewUtils.splitModeEnabled(getActivity()));
        toolbarWithActionMode.getToolbar().setNavigationOnClickListener(v -> getActivity().onBackPressed());

        ViewGroup contentFrame = (ViewGroup) view.findViewById(R.id.content_frame);
        // The subclass layout is attached inside the content frame.
        inflater.inflate(getLayoutResId(), contentFrame);

        return view;
    }

    public ToolbarWithActionMode getToolbarWithActionMode() {
        return toolbarWithActionMode;
    }

    protected abstract int getLayoutResId();
}
