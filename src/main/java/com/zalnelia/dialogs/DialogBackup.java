/*
 * Base dialog fragment listing three backup targets (Google, Facebook, SD card) in an alert built
 * from the EXTRA_TITLE argument. Choosing a row, pressing cancel or cancelling the dialog is
 * forwarded to an optional DialogBackUpListener. Subclasses supply the title Bundle and set
 * dialogBackUpListener before showing. A custom ArrayAdapter draws each row with an icon and a
 * text resource.
 */
package com.zalnelia.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalnelia.lib.baseapp.R;

public abstract class DialogBackup extends DialogFragment {

    public static final String EXTRA_TITLE = "extra_title";

    /**
     * May be null; each callback checks it, so a missing listener makes every choice just close
     * the dialog.
     */
    protected DialogBackUpListener dialogBackUpListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(EXTRA_TITLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setCancelable(true);
        SocialButtonAdapter adapter = new SocialButtonAdapter(getContext());
        // Insert positions fix the row indices 0, 1 and 2 that the click switch below maps to
        // Google, Facebook and SD card; reordering these inserts without the switch sends clicks
        // to the wrong handler.
        adapter.insert(new SocialButton(R.drawable.thumbnail_google, R.string.backup_with_google), 0);
        adapter.insert(new SocialButton(R.drawable.thumbnail_facebook, R.string.backup_with_facebook), 1);
        adapter.insert(new SocialButton(R.drawable.thumbnail_sdc, R.string.backup_with_sd_card), 2);

        // which is the tapped row's index, e.g. tapping the third row gives 2 and calls
        // onSDCardOnlyClicked; any other index is ignored.
        builder.setAdapter(adapter,
                (dialog, which) -> {
                    if (dialogBackUpListener != null) {
                        switch (which) {
                            case 0:
                                dialogBackUpListener.onGoogleClicked();
                                break;
                            case 1:
                                dialogBackUpListener.onFacebookClicked();
                                break;
                            case 2:
                                dialogBackUpListener.onSDCardOnlyClicked();
                                break;
                        }
                    }
                });
        // The cancel button reports cancellation before dismissing.
        builder.setNegativeButton(android.R.string.cancel,
                (dialog, which) -> {
                    if (dialogBackUpListener != null) {
                        dialogBackUpListener.onCanceledDialog();
                    }
                    dialog.dismiss();
                });

        // Both this listener and the onCancel override forward to onCanceledDialog.
        builder.setOnCancelListener(dialog -> {
            if (dialogBackUpListener != null) {
                dialogBackUpListener.onCanceledDialog();
            }
        });

        return builder.create();
    }

    /**
     * Called by the framework when the dialog is cancelled, for example with back, since it is
     * cancelable; the listener is told before the base handling runs.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (dialogBackUpListener != null) {
            dialogBackUpListener.onCanceledDialog();
        }
        super.onCancel(dialog);
    }

    /**
     * Holds drawable and string resource ids, not loaded images or text.
     */
    private static class SocialButton {
        private int icon;
        private int title;

        public SocialButton(int icon, int title) {
            this.icon = icon;
            this.title = title;
        }
    }

    /**
     * Passes 0 as the row layout resource because getView inflates item_social_button itself.
     */
    private static class SocialButtonAdapter extends ArrayAdapter<SocialButton> {

        private LayoutInflater layoutInflater;

        public SocialButtonAdapter(Context context) {
            super(context, 0);
            layoutInflater = LayoutInflater.from(context);
        }

        /**
         * Reuses recycled row views through the ViewHolder in their tag, so findViewById runs once
         * per inflated row rather than on every bind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_social_button, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.social_icon);
                holder.title = (TextView) convertView.findViewById(R.id.social_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            SocialButton item = getItem(position);
            // A null item leaves the row showing whatever the recycled view last held.
            if (item != null) {
                holder.icon.setImageResource(item.icon);
                holder.title.setText(item.title);
            }
            return convertView;
        }

        private static class ViewHolder {
            ImageView icon;
            TextView title;
        }

    }

    public interface DialogBackUpListener {
        void onGoogleClicked();

        void onFacebookClicked();

        void onSDCardOnlyClicked();

        void onCanceledDialog();
    }
}
