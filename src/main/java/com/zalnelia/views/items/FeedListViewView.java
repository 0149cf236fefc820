/*
 * Compound row view for a notification feed. It inflates a layout with a header section and an
 * item section, caches its child views, and many of its setters return the view so calls can be
 * chained. The action button, show-more icon and progress spinner share one slot: showing one
 * through its show method hides the other two. Static helpers map a notification type and status
 * to a background colour and a small status icon. Type, status and target id are kept together in
 * an ItemProperties instance, and tryAcceptNotification reads it before handing mSourceId to
 * doAcceptNotification.
 */
package com.zalnelia.views.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.zalnelia.adapters.FeedContentsAdapter;
import com.zalnelia.client.CloudNotification;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.LinkTextView;
import com.zalnelia.views.SelectableLayout;

import java.io.File;

@Deprecated
public class FeedListViewView extends SelectableLayout implements FeedContentsAdapter.IFeedViewListener {
    /**
     * Child views are assigned in onInitViews, which runs during construction through init.
     */
    LinearLayout layoutTypeHeader;
    ImageView header_icon;

    TextView header_text;
    LinearLayout layoutTypeItem;
    ImageView smallIcon;
    RoundedImageView icon;

    TextView item_text;
    LinkTextView item_extraText;
    ImageView show_more;

    ProgressBar progress_action;

    Button btn_action;
    /**
     * Written by setNotificationTypeAndStatus and setTargetId; tryAcceptNotification reads the
     * type and status from it.
     */
    private ItemProperties itemProps = new ItemProperties();
    private String mSourceId;
    GoogleAnalyticsUtils mGoogleAnalyticsUtils;
    private FeedContentsAdapter.IFeedItemListener mFeedItemListener;
    /**
     * Stays -1 until setItemClickId supplies a value.
     */
    private int mItemClickId = -1;
    /**
     * The show-more icon, the action button and the item section all get this instance in
     * onInitViews. Assigning a new listener to this field afterwards does not reach those views,
     * because they keep the reference they were given.
     */
    private View.OnClickListener mClickListener = (view) -> {
    };

    /**
     * The two shorter constructors delegate here with null attrs and defStyleAttr 0, so init runs
     * once per instance, after the superclass constructor.
     */
    public FeedListViewView(final Context context, final AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public FeedListViewView(Context context) {
        this(context, null);
    }

    public FeedListViewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflation must come first because it attaches the children to this view, and onInitViews
     * then finds them with findViewById.
     */
    private void init(final Context context) {
        inflate(context, R.layout.view_feed_list_item_base, this);
        onInitViews();
    }

    public void setExtraText(String text) {
        item_extraText.setText(text);
    }

    public void showExtraText(boolean isShow) {
        item_extraText.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Showing the sign hides the action button and progress. Hiding it leaves those two as they
     * were.
     */
    public void showMoreSign(boolean isShow) {
        show_more.setVisibility(isShow ? VISIBLE : GONE);

        if (isShow) {
            btn_action.setVisibility(GONE);
            progress_action.setVisibility(GONE);
        }
    }

    /**
     * Same slot rule as showMoreSign: a visible button hides the more sign and the spinner.
     */
    public void showActionButton(boolean visibility) {
        btn_action.setVisibility(visibility ? VISIBLE : GONE);
        if (visibility) {
            show_more.setVisibility(GONE);
            progress_action.setVisibility(GONE);
        }
    }

    /**
     * The value goes to setBackgroundColor, so it is a colour value rather than a resource id,
     * such as the result of getBGColor.
     */
    public void setBGColor(int resource) {
        layoutTypeItem.setBackgroundColor(resource);
    }

    public void hideAllActions() {
        btn_action.setVisibility(GONE);
        show_more.setVisibility(GONE);
        progress_action.setVisibility(GONE);
    }

    /**
     * Indeterminate mode is set on every call, whether showing or hiding, so the bar spins instead
     * of showing a fixed value.
     */
    public void showProgress(boolean visibility) {
        progress_action.setVisibility(visibility ? VISIBLE : GONE);
        progress_action.setIndeterminate(true);
        if (visibility) {
            btn_action.setVisibility(GONE);
            show_more.setVisibility(GONE);
        }
    }

    public FeedListViewView setActionButtonTitleResId(int title) {
        btn_action.setText(title);

        return this;
    }

    /**
     * Android M added the theme-aware getColor overload, and older releases use the
     * single-argument form. true draws a black_5 border and false a transparent one.
     */
    public void showIconBorder(boolean value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            icon.setBorderColor(getResources().getColor(value ? R.color.black_5 : R.color.transparent, getContext().getTheme()));
        } else {
            icon.setBorderColor(getResources().getColor(value ? R.color.black_5 : R.color.transparent));
        }
    }

    public FeedListViewView setOnShowMoreClick(OnClickListener listener) {
        show_more.setOnClickListener(listener);

        return this;
    }

    /**
     * A null bitmap makes the icon INVISIBLE rather than GONE, so the row keeps its space, and the
     * earlier image stays in the ImageView.
     */
    public void setSmallIconImage(Bitmap value) {
        if (value != null) {
            smallIcon.setImageBitmap(value);
        }
        smallIcon.setVisibility(value != null ? VISIBLE : INVISIBLE);
    }

    /**
     * Values of 0 or below mean no icon. getSmallIconResId returns 0 for unmapped types, so its
     * result can be passed in directly.
     */
    public void setSmallIconImageResource(int value) {
        if (value > 0) {
            smallIcon.setImageResource(value);
        }
        smallIcon.setVisibility(value > 0 ? VISIBLE : INVISIBLE);
    }

    /**
     * An empty path hides the icon. Otherwise Picasso loads the local file asynchronously, without
     * the fade-in.
     */
    public void setSmallIconImagePath(String imagePath) {
        boolean isHasImagePath = !StringUtils.isEmpty(imagePath);

        if (isHasImagePath) {
            Picasso.with(getContext()).load(Uri.fromFile(new File(imagePath))).noFade().into(smallIcon);
        }
        smallIcon.setVisibility(isHasImagePath ? VISIBLE : INVISIBLE);
    }

    /**
     * Returns a width×height ARGB_8888 bitmap filled with one colour. Bitmap.createBitmap rejects
     * a width or height of zero or less.
     */
    private static Bitmap createRectangle(int color, int width, int height) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        paint.setColor(color);
        canvas.drawRect(0, 0, width, height, paint);
        return bitmap;
    }

    /**
     * Only STATUS_NEW gets the bg_feed_new colour. Any other status returns 0, which as an ARGB
     * value is fully transparent.
     */
    public static int getBGColor(Context context, CloudNotification.NotificationStatusValues itemStatus) {
        return itemStatus == CloudNotification.NotificationStatusValues.STATUS_NEW ?
                context.getResources().getColor(R.color.bg_feed_new) : 0;
    }

    /**
     * Each mapped type picks its icon by status: STATUS_NEW gives the new icon, STATUS_READ the
     * read icon, and any other status the seen icon. For example, TYPE_COMMENT with STATUS_READ
     * gives feed_read_comment, and TYPE_FOLDER_SHARED with STATUS_NEW gives feed_new_share.
     * Unlisted types give 0. A null notificationType throws NullPointerException at the switch.
     */
    public static int getSmallIconResId(CloudNotification.NotificationTypes notificationType, CloudNotification.NotificationStatusValues itemStatus) {
        int smallIconResource;
        switch (notificationType) {
            case TYPE_FRIEND_JOINED:
                smallIconResource = itemStatus == CloudNotification.NotificationStatusValues.STATUS_NEW ?
                        R.drawable.feed_new_friend : itemStatus == CloudNotification.NotificationStatusValues.STATUS_READ ?
                        R.drawable.feed_read_friend : R.drawable.feed_seen_friend;
                break;
            case TYPE_FILE_SHARED:
            case TYPE_FOLDER_SHARED:
                smallIconResource = itemStatus == CloudNotification.NotificationStatusValues.STATUS_NEW ?
                        R.drawable.feed_new_share : itemStatus == CloudNotification.NotificationStatusValues.STATUS_READ ?
                        R.drawable.feed_read_share : R.drawable.feed_seen_share;
                break;
            case TYPE_COMMENT:
                smallIconResource = itemStatus == CloudNotification.NotificationStatusValues.STATUS_NEW ?
                        R.drawable.feed_new_comment : itemStatus == CloudNotification.NotificationStatusValues.STATUS_READ ?
                        R.drawable.feed_read_comment : R.drawable.feed_seen_comment;
                break;
            case TYPE_MESSAGE_RECEIVED:
            case TYPE_AFFILIATE_FRIEND_JOINED:
            case TYPE_AFFILIATE_FRIEND_BECAME_PREMIUM:
            case TYPE_AFFILIATE_INFORM_TO_RECEIVE_REWARD:
                smallIconResource = itemStatus == CloudNotification.NotificationStatusValues.STATUS_NEW ?
                        R.drawable.feed_new_message : itemStatus == CloudNotification.NotificationStatusValues.STATUS_READ ?
                        R.drawable.feed_read_message : R.drawable.feed_seen_message;
                break;
            default:
                smallIconResource = 0;
                break;
        }
        return smallIconResource;
    }

    public FeedListViewView setItemClickId(int itemClickId) {
        mItemClickId = itemClickId;
        return this;
    }

    public FeedListViewView setFeedItemListener(FeedContentsAdapter.IFeedItemListener feedItemListener) {
        mFeedItemListener = feedItemListener;

        return this;
    }

    public FeedListViewView setNotificationTypeAndStatus(CloudNotification.NotificationTypes notificationType, CloudNotification.NotificationStatusValues itemStatus) {
        itemProps.notificationType = notificationType;
        itemProps.itemStatus = itemStatus;

        return this;
    }

    public FeedListViewView setTargetId(String targetId) {
        itemProps.targetId = targetId;

        return this;
    }

    /**
     * Whether the item section shows a shadow comes from the items_view_tablet_mode boolean
     * resource, so it follows the device's resource qualifiers.
     */
    private void onInitViews() {
        layoutTypeHeader = (LinearLayout) findViewById(R.id.layoutTypeHeader);
        header_icon = (ImageView) findViewById(R.id.header_icon);
        header_text = (TextView) findViewById(R.id.header_text);

        layoutTypeItem = (LinearLayout) findViewById(R.id.layoutTypeItem);
        icon = (RoundedImageView) findViewById(R.id.icon);
        smallIcon = (ImageView) findViewById(R.id.smallIcon);
        item_text = (TextView) findViewById(R.id.item_text);
        item_extraText = (LinkTextView) findViewById(R.id.item_extraText);

        show_more = (ImageView) findViewById(R.id.show_more);
        show_more.setOnClickListener(mClickListener);

        btn_action = (Button) findViewById(R.id.btn_action);
        btn_action.setOnClickListener(mClickListener);

        progress_action = (ProgressBar) findViewById(R.id.progress_action);

        layoutTypeItem.setOnClickListener(mClickListener);
        ViewUtils.setShadowVisible(layoutTypeItem,
                getResources().getBoolean(R.bool.items_view_tablet_mode));
    }

    public FeedListViewView setSourceId(String sourceId) {
        mSourceId = sourceId;

        return this;
    }

    /**
     * Friend-joined notifications need nothing here. Shared files and folders are accepted only
     * while their status is not STATUS_READ, and the spinner is shown before the accept call.
     * Other types do nothing. notificationType must be set first, because a null value throws at
     * the switch.
     */
    private void tryAcceptNotification() {
        switch (itemProps.notificationType) {
            case TYPE_FRIEND_JOINED:
                break;
            case TYPE_FILE_SHARED:
            case TYPE_FOLDER_SHARED:
                if (itemProps.itemStatus != CloudNotification.NotificationStatusValues.STATUS_READ) {
                    showProgress(true);

                    doAcceptNotification(mSourceId);
                }
                break;
        }
    }

    /**
     * Package-private hook that receives mSourceId from tryAcceptNotification; the body here does
     * nothing.
     */
    void doAcceptNotification(String sourceId) {
    }

    @Override
    public void onItemSelected(int position) {

    }

    /**
     * A non-static inner class, so each instance belongs to its enclosing view. Its public fields
     * are written directly by the chained setters.
     */
    public class ItemProperties {
        public CloudNotification.NotificationStatusValues itemStatus;
        public String targetId;
        public CloudNotification.NotificationTypes notificationType;
    }
}
