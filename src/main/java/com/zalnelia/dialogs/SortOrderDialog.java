/*
 * Shows a single-choice list dialog for picking a sort order in one of two modes, contents or
 * shares. The chosen row index is saved to the default shared preferences and reported to the
 * hosting activity. newInstance puts the mode into the fragment arguments. onCreateDialog reads
 * the starting index from saved state or from preferences, fills the list from the mode's string
 * array and checks that row. A row tap stores the position, writes it under the mode's preference
 * key, calls the listener, then dismisses. The activity must implement OnSortOrderChangedListener,
 * or onAttach throws.
 */
package com.zalnelia.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.PackageUtils;

public class SortOrderDialog extends DialogFragment implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener
{

    // When creating a new instance of this class mode should be specified.
    public static final int MODE_CONTENTS = 0;
    /**
     * Every mode check compares only against MODE_CONTENTS, so any value other than 0 behaves as
     * MODE_SHARES.
     */
    public static final int MODE_SHARES = 1;

    /**
     * Arguments tag for content mode.
     */
    private static final String ARG_MODE = "arg_mode";

    /**
     * State tag for sort order number.
     */
    private static final String STATE_SORT_ORDER = "state_sort_order";

    /**
     * Row position of the checked item, which is also the value persisted, so it must line up with
     * positions in the mode's string array.
     */
    private int mSortOrder;

    private OnSortOrderChangedListener mListener;

    /**
     * Creates a new instance of sort order dialog.
     *
     * @param mode Mode of the dialog. One of {@link #MODE_SHARES} or {@link #MODE_CONTENTS}.
     */
    public static void newInstance(FragmentManager fragmentManager, int mode)
    {
        SortOrderDialog dialog = new SortOrderDialog();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_MODE, mode);
        dialog.setArguments(arguments);
        // The dialog is shown at once and nothing is returned, so callers cannot hold a reference
        // to the fragment.
        dialog.show(fragmentManager, "sort_order_dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final FragmentActivity context = getActivity();
        final Resources resources = getResources();

        // The mode is reread from the arguments rather than stored as state, and the arguments
        // survive re-creation with the fragment.
        final int mode = getArguments().getInt(ARG_MODE);

        // A re-created dialog keeps the index it had instead of rereading preferences; a fresh one
        // defaults to 0, the first row, when no preference exists.
        if (savedInstanceState != null)
        {
            mSortOrder = savedInstanceState.getInt(STATE_SORT_ORDER);
        }
        else
        {
            final SharedPreferences defaultSharedPreferences = PackageUtils.getDefaultSharedPreferences();

            if (mode == MODE_CONTENTS)
                mSortOrder = defaultSharedPreferences.getInt("sort_order_contents", 0);
            else
                mSortOrder = defaultSharedPreferences.getInt("sort_order_shares", 0);
        }

        // Items adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice);
        String[] items = resources.getStringArray(mode == MODE_CONTENTS ? R.array.sort_order_contents : R.array.sort_order_shares);

        // ArrayAdapter.addAll exists only from Honeycomb on, so older platforms add the items one
        // by one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            adapter.addAll(items);
        }
        else
        {
            for (String item : items)
                adapter.add(item);
        }

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // List
        ListView listView = new ListView(context);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The stored index is the list position, so a stored 2 checks the third row.
        listView.setItemChecked(mSortOrder, true);
        listView.setOnItemClickListener(this);

        linearLayout.addView(listView);

        // Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
            .setTitle(mode == MODE_CONTENTS ? R.string.contents_sort_order_title : R.string.shares_sort_order_title)
            .setInverseBackgroundForced(true)
            .setView(linearLayout);

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // Without this cast succeeding, the dialog would have no way to report a selection, so
            // it fails fast here.
            mListener = (OnSortOrderChangedListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnSortOrderChangedListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt(STATE_SORT_ORDER, mSortOrder);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position becomes the sort order value directly: tapping the second row saves 1.
        mSortOrder = position;
        sortOrderSelected();

        dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            case AlertDialog.BUTTON_NEGATIVE:
                break;
            case AlertDialog.BUTTON_POSITIVE:
                sortOrderSelected();
                break;
            default:
                dismiss();
        }
    }

    private void sortOrderSelected()
    {
        // The key follows the same mode test as onCreateDialog, so the value read there next time
        // is the one written here.
        final int mode = getArguments().getInt(ARG_MODE);

        SharedPreferences.Editor sharedPreferences = PackageUtils.getDefaultSharedPreferences().edit();
        sharedPreferences.putInt(mode == MODE_CONTENTS ? "sort_order_contents" : "sort_order_shares", mSortOrder);

        // commit writes synchronously, so the new value is already stored when the listener runs.
        sharedPreferences.commit(); // Apply changes
        if(mListener != null)
            mListener.onSortOrderChanged(mode, mSortOrder); // Notify listener
    }

    /**
     * Listener for sort order dialog. Assign this interface to activity this dialog was created from in order to start receiving events.
     */
    public interface OnSortOrderChangedListener
    {

        /**
         * Called when sort order was changed and set. This will be called before dialog is dismissed.
         *
         * @param mode Mode of the dialog.
         * @param sortOrder One of integer defined by arrays sort_order_contents or sort_order_shares.
         */
        void onSortOrderChanged(int mode, int sortOrder);

    }

}
