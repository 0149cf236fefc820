/*
 * Dialog that lets the user remove their profile photo or pick one from the gallery and sends the
 * choice to a target fragment. The result goes to the target's onActivityResult with the host
 * activity's intent carrying a boolean flag. newInstance returns the DialogChangeAvatar_ subclass,
 * which finds the views and calls onInitViews once the layout exists. The caller must set a target
 * fragment before showing.
 */
package com.zalnelia.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.permissions.PermissionDispatcher;

public class DialogChangeAvatar extends DialogFragment {
    public static final String ARG_PHOTO_FROM_GALLERY = "profile_image_from_gallery";
    public static final String ARG_DELETE_PHOTO = "delete_profile_image";
    private static final String ARG_REQUEST_CODE = "requestCode";

    public static final int REQUEST_CODE_TAKE_PHOTO = 2001;

    private final static String TAG = "DialogChangeAvatar";

    private int mRequestCode;

    /**
     * Returns the subclass, not this class; a plain DialogChangeAvatar would never get its view
     * fields filled or onInitViews called.
     */
    public static DialogChangeAvatar newInstance(int requestCode) {
        DialogChangeAvatar fragment = new DialogChangeAvatar_();
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Assigned by DialogChangeAvatar_ before onInitViews runs and cleared again in its
     * onDestroyView.
     */
    View photoTake, photoGallery, photoRemove;

    /**
     * Injected by DialogChangeAvatar_ during onCreate.
     */
    PermissionDispatcher permissionDispatcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments mRequestCode stays 0, and that value is what the target receives.
        if (getArguments() != null) {
            mRequestCode = getArguments().getInt(ARG_REQUEST_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_change_avatar, container, false);
    }

    /**
     * Both flags are first removed from the shared activity intent, so a flag left from an earlier
     * result cannot reach the target along with the new choice. The take-photo option is always
     * hidden here.
     */
    void onInitViews() {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getActivity().getIntent();
        intent.removeExtra(ARG_DELETE_PHOTO);
        intent.removeExtra(ARG_PHOTO_FROM_GALLERY);
        photoTake.setVisibility(View.GONE);
        photoRemove.setOnClickListener(view -> {
            Intent in = getActivity().getIntent();
            in.putExtra(ARG_DELETE_PHOTO, true);
            // getTargetFragment() must be non-null here, or the click throws NullPointerException.
            getTargetFragment().onActivityResult(mRequestCode, Activity.RESULT_OK, in);
            getDialog().dismiss();
        });
        // Only the granted path is overridden, so the gallery result is sent only once storage
        // permission is granted.
        photoGallery.setOnClickListener(view -> permissionDispatcher.requestStoragePermissions(getActivity(), new PermissionDispatcher.SimpleCallback() {
            @Override
            public void onGranted() {
                Intent intent = getActivity().getIntent();
                intent.putExtra(ARG_PHOTO_FROM_GALLERY, true);
                getTargetFragment().onActivityResult(mRequestCode, Activity.RESULT_OK, intent);
                getDialog().dismiss();
            }
        }));
    }

}
