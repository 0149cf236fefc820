/*
 * Hosts a master panel and a details panel in one activity and keeps them in step through tagged
 * fragment transactions. Master and details fragments are found again by tag, and the details
 * panel can hold a main fragment plus one stacked child fragment on the back stack. Back, home and
 * FAB actions go to the topmost details fragment first and then to the master, and closing details
 * notifies registered listeners. Showing or hiding the master panel slides the details layout
 * sideways while its width is pinned, then restores MATCH_PARENT.
 */
package com.zalnelia.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalnelia.controllers.AppPropsController;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.executor.Executor;
import com.zalnelia.fragments.IContentFragment;
import com.zalnelia.fragments.IDetailsFragment;
import com.zalnelia.fragments.IFeedFragment;
import com.zalnelia.fragments.IFragment;
import com.zalnelia.fragments.IPlayContentFragment;
import com.zalnelia.fragments.IPreviewFragment;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.logic.ContentsLogic;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class PreviewableSplitActivity extends LockingActivity implements IPreviewableActivity {

    private static final String TAG = "PreviewableSplitActivity";
    /**
     * Fragment tags double as back stack entry names, so popBackStack can drop everything up to a
     * given kind of fragment.
     */
    protected static final String TAG_MASTER_FRAGMENT = "master";
    private static final String TAG_MASTER_SECOND_FRAGMENT = "master_second";
    protected static final String TAG_DETAILS_FRAGMENT = "details";
    protected static final String TAG_DETAILS_CHILD_FRAGMENT = "details_child";
    /**
     * Set on a fresh start and after onRestoreInstanceState; it stays false only between a
     * recreation with saved state and the restore callback.
     */
    private boolean stateRestored = false;
    /**
     * Listeners are only added and notified here; they are called in the order they were added
     * each time a details fragment is closed.
     */
    private List<ISecondaryPanelChangedListener> detailsChangedListeners = new ArrayList<>(1);


    /**
     * Cached on first successful lookup by getRootLayout; a null lookup is not cached and is
     * retried on the next call.
     */
    private View root_layout = null;
    private ViewGroup details_layout = null;

    protected FabController fabController;
    /**
     * Bound to the main looper so work posted from animation callbacks runs on the UI thread after
     * the current callback returns.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means a fresh start, so there is no pending state to wait for.
        if (savedInstanceState == null) {
            stateRestored = true;
        }
    }


    @Override
    public boolean isDialog() {
        return false;
    }

    /**
     * A child details fragment is recognised only by its tag, which setDetailFragment assigns when
     * addToBackStack is true.
     */
    public static boolean isChildDetailsFragment(Fragment f) {
        return TAG_DETAILS_CHILD_FRAGMENT.equals(f.getTag());
    }

    protected void setMasterFragment(Fragment fragment) {
        setMasterFragment(fragment, false);
    }

    /**
     * Pops every entry down to and including the latest one with this name. An
     * IllegalStateException, such as one thrown after state has been saved, is logged and reported
     * as false. All callers here ignore the result.
     */
    private boolean popBackStack(String backStackTag) {
        try {
            return getSupportFragmentManager().popBackStackImmediate(backStackTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    protected void setMasterFragment(Fragment fragment, boolean addToBackStack) {

        // Fragment changes are skipped entirely once isInstanceSaved reports true, rather than
        // risking a commit after state save.
        if (isInstanceSaved()) {
            return;
        }

        // Clears any stacked master entries so the replacement below starts from an empty master
        // back stack.
        popBackStack(TAG_MASTER_FRAGMENT);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.fragment_master, fragment, TAG_MASTER_FRAGMENT);

        if (addToBackStack) {
            transaction.addToBackStack(TAG_MASTER_FRAGMENT);
        }

        // Checked again just before commit; if it is now true, the built transaction is dropped
        // uncommitted.
        if (!isInstanceSaved()) {
            transaction.commit();
        }
    }

    protected void setDetailFragment(Fragment fragment, boolean addToBackStack) {

        if (isInstanceSaved()) {
            return;
        }

        // Removes any earlier child so there is at most one child details fragment on the back
        // stack at a time.
        popBackStack(TAG_DETAILS_CHILD_FRAGMENT);

        // The details container may have been hidden by closeSecondaryPanel, so it is made visible
        // before the fragment goes in.
        ViewUtils.setVisible(findViewById(R.id.fragment_details), true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // With addToBackStack, the new fragment is layered over the main details fragment as a
        // child and can be popped by back. Otherwise it replaces the main details fragment with no
        // back stack entry.
        if (addToBackStack) {
            transaction.add(R.id.fragment_details, fragment, TAG_DETAILS_CHILD_FRAGMENT);
            transaction.addToBackStack(TAG_DETAILS_CHILD_FRAGMENT);
        } else {
            transaction.replace(R.id.fragment_details, fragment, TAG_DETAILS_FRAGMENT);
        }

        if (!isInstanceSaved()) {
            transaction.commit();
        }
    }

    public void disableRootLayout() {

        // In split mode both panels stay on screen, so neither of these methods changes anything.
        if (ViewUtils.splitModeEnabled(this)) {
            return;
        }

        Fragment fragment = getMasterFragment();
        if (fragment != null) {
            fragment.setUserVisibleHint(false);
        }

        View root = getRootLayout();
        if (root != null) {
            ViewUtils.setVisible(root, false);
        }
    }

    public void enableRootLayout() {
        if (ViewUtils.splitModeEnabled(this)) {
            return;
        }

        Fragment fragment = getMasterFragment();
        if (fragment != null) {
            fragment.setUserVisibleHint(true);
            // The root layout is shown only when a master fragment exists, while disableRootLayout
            // hides it regardless.
            showRootLayout();
        }
    }

    @Override
    public void setDetailFragment(Fragment fragment) {
        setDetailFragment(fragment, false);
    }

    @Override
    public void closeSecondaryPanel() {
        // Gets the topmost details fragment: the child if there is one, otherwise the main one.
        Fragment detailsFragment = getDetailsFragment(false);
        if (detailsFragment != null) {
            // Gives the fragment its own back handling, but its return value is ignored because
            // the fragment is removed anyway.
            if (detailsFragment instanceof IFragment) {
                ((IFragment) detailsFragment).onBackPressed();
            }

            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(detailsFragment)
                    .commitAllowingStateLoss();
            if (isStateRestored()) {
                // Runs the removal now so that getDetailsFragment and isSecondaryPanelOpened no
                // longer see the fragment when listeners are notified.
                getSupportFragmentManager().executePendingTransactions();
            }
            notifyDetailsClosed();
        }

        // The container is hidden even when only a child was removed and the main details fragment
        // remains in it.
        ViewUtils.setVisible(findViewById(R.id.fragment_details), false);
    }

    @Override
    public void closeSecondaryPanel(String closePreviewSourceId) {
        // Closes only when the id is non-empty and matches the master's selected id. If the master
        // is not an IContentFragment, the selected id is null and nothing closes.
        if (!StringUtils.isEmpty(closePreviewSourceId)) {
            if (StringUtils.equals(getSelectedPreviewSourceId(), closePreviewSourceId)) {
                closeSecondaryPanel();
            }
        }
    }

    @Override
    public boolean goBack() {
        Fragment secondary = getDetailsFragment(false);

        if (secondary != null) {
            // The topmost details fragment first gets a chance to consume back itself, for example
            // for internal navigation.
            if (secondary instanceof IFragment) {
                if (((IFragment) secondary).onBackPressed()) {
                    return true;
                }
            }
            // If the fragment did not consume back, it is removed and back counts as handled. A
            // details fragment is therefore always closed before the master sees back.
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(secondary)
                    .commit();
            // Executed at once so the next goBack call finds the fragment underneath, or the
            // master.
            getSupportFragmentManager().executePendingTransactions();
            notifyDetailsClosed();
            return true;
        } else {
            // Only when no details fragment is open does the master decide; false lets the caller
            // fall through to default back handling.
            Fragment master = getMasterFragment();

            return (master != null
                    && master instanceof IFragment
                    && ((IFragment) master).onBackPressed());
        }
    }

    public boolean hasFab() {
        boolean result = false;
        // Only the topmost details fragment decides when it exists; the master is consulted only
        // when the details panel is empty.
        Fragment secondary = getDetailsFragment(false);
        if (secondary != null) {
            if (secondary instanceof IFragment) {
                if (((IFragment) secondary).hasSearchButton()) {
                    result = true;
                }
            }
        } else {
            Fragment master = getMasterFragment();
            if (master != null && master instanceof IFragment) {
                if (((IFragment) master).hasSearchButton()) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public void updateFabActionType(FabController.FabActionType type) {
        if (fabController != null) {
            fabController.setActionType(type);
        }
    }


    @Override
    public void onFabAction(FabController.FabActionType actionType) {
        switch (actionType) {
            case PLAYER:
                // Passes the master fragment, with IPlayContentFragment and its
                // playCurrentPlayList, to Executor.doIfCast.
                Executor.doIfCast(getMasterFragment(), IPlayContentFragment.class, IPlayContentFragment::playCurrentPlayList);
                break;
            case SEARCH:
                GlobalSearchActivity.start(this);
                break;
        }
    }

    @Override
    public void updateSearchButton() {
        if (fabController != null) {
            if (hasFab()) {
                fabController.show();
            } else {
                fabController.hide();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Default activity back runs only when neither panel handled it, and the details UI is
        // refreshed afterwards.
        if (!goBack()) {
            super.onBackPressed();
            updateUI();
        }
    }

    protected boolean showNavigation() {
        // Navigation is offered only by activities that also implement IRootActivity and only when
        // the nav controller allows it.
        if (this instanceof IRootActivity) {
            if (AppPropsController.getInstance().getNavController().allowNavigationShow()) {
                AppPropsController.getInstance().getNavController().show();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handle OnBackPressed for FragmentActivity
        switch (item.getItemId()) {
            // Home always returns true: it closes details first, then opens navigation, and
            // finally falls back to onBackPressed.
            case android.R.id.home:
                if (goBack()) {
                    return true;
                } else if (showNavigation()) {
                    return true;
                } else {
                    onBackPressed();
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public boolean openPreview(ContentsCursor contentsCursor) {
        return openPreviewWithExtra(contentsCursor, null);
    }

    @Override
    public boolean openPreviewWithExtra(ContentsCursor contentsCursor, Bundle extra) {
        // The extra bundle is ignored; every preview request is handed to ContentsLogic to play,
        // and the call always reports success.
        ContentsLogic.getInstance().play(contentsCursor);
        return true;
    }

    public void notifyDataCursorChanged() {
        // The main details fragment is notified if it is an IDetailsFragment. The topmost fragment
        // is then notified if it is an IPreviewFragment, so one main fragment that implements both
        // is notified twice.
        Fragment fragment = getDetailsFragment(true);
        if (fragment instanceof IDetailsFragment) {
            ((IDetailsFragment) fragment).notifyDataCursorChanged();
        }

        fragment = getDetailsFragment(false);
        if (fragment instanceof IPreviewFragment) {
            ((IPreviewFragment) fragment).notifyDataCursorChanged();
        }
    }

    public Fragment getMasterFragment() {
        return getSupportFragmentManager().findFragmentByTag(TAG_MASTER_FRAGMENT);
    }

    @Override
    public Fragment getDetailsFragment(boolean onlyMain) {

        // When onlyMain is false, a stacked child takes priority; when it is true, or no child
        // exists, the main details fragment is returned.
        if (!onlyMain) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_DETAILS_CHILD_FRAGMENT);
            if (fragment != null) {
                return fragment;
            }
        }
        return getSupportFragmentManager().findFragmentByTag(TAG_DETAILS_FRAGMENT);
    }

    @Override
    public void setSelectedPreviewSourceId(String selectedItemId) {
        Fragment master = getMasterFragment();
        // The id can be set on either fragment type, but getSelectedPreviewSourceId reads it back
        // only from an IContentFragment.
        if (master instanceof IContentFragment) {
            ((IContentFragment) master).setSelectedSourceId(selectedItemId);
        } else if (master instanceof IFeedFragment) {
            ((IFeedFragment) master).setSelectedSourceId(selectedItemId);
        }

        // Refreshes the details panel so it can reflect the new selection.
        updateUI();
    }

    @Override
    public Uri getContentsCursorUri() {
        Fragment master = getMasterFragment();
        if (master instanceof IContentFragment) {
            return ((IContentFragment) master).getContentsUri();
        }
        return null;
    }

    @Override
    public String getSelectedPreviewSourceId() {
        Fragment master = getMasterFragment();
        if (master instanceof IContentFragment) {
            return ((IContentFragment) master).getSelectedSourceId();
        }
        return null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        stateRestored = true;
    }


    public ContentsCursor getContentsCursor() {
        Fragment master = getMasterFragment();
        if (master instanceof IContentFragment) {
            return ((IContentFragment) master).getContentsCursor();
        }
        return null;
    }

    @Override
    public void setCustomActionBarMode(boolean customActionBarMode) {

    }

    @Override
    public void showMasterPanel(boolean animate) {
        // Does nothing without a root layout or when the master is already visible.
        if (getRootLayout() == null || isMasterPanelVisible()) {
            return;
        }

        if (animate == true && getDetailsLayout() != null) {
            // Starts the details layout one master-panel width to the left of its resting place.
            // For a 300px root, it slides from x offset -300 to 0 while the master reappears.
            TranslateAnimation anim = new TranslateAnimation(-getRootLayout().getWidth(), 0, 0, 0);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Pins the details width to its current size before the root becomes visible,
                    // so it keeps its size during the slide instead of being squeezed at once.
                    setDetailsLayoutWidth(getDetailsLayout().getWidth());
                    showRootLayout();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After the slide, the details layout goes back to MATCH_PARENT so layout can
                    // share space with the visible master.
                    setDetailsLayoutWidth(LinearLayout.LayoutParams.MATCH_PARENT);

                    updateUI();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            anim.setDuration(200);
            anim.setInterpolator(new DecelerateInterpolator());
            // Fill is disabled so the view snaps back to its layout position when the animation
            // ends; only the layout changes made in the listener persist.
            anim.setFillAfter(false);
            anim.setFillBefore(false);
            anim.setFillEnabled(false);
            getDetailsLayout().startAnimation(anim);
        } else {
            showRootLayout();
        }
    }

    @Override
    public boolean isMasterPanelVisible() {
        // A missing root layout counts as hidden, which also keeps hideMasterPanel from touching a
        // null root.
        return getRootLayout() != null && getRootLayout().getVisibility() == View.VISIBLE;
    }

    @Override
    public Toolbar getMainToolbar() {
        return null;
    }

    @Override
    public boolean isTopLevelFolder(String folderId) {
        return false;
    }

    @Override
    public void addSecondaryPanelChangedListener(ISecondaryPanelChangedListener secondaryPanelListener) {
        detailsChangedListeners.add(secondaryPanelListener);
    }

    @Override
    public boolean isSecondaryPanelOpened() {
        return getDetailsFragment(false) != null;
    }

    private void notifyDetailsClosed() {
        for (ISecondaryPanelChangedListener listener: detailsChangedListeners) {
            listener.onSecondaryPanelClosed();
        }
    }

    protected boolean isStateRestored() {
        return stateRestored;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        ContentsLogic.getInstance().dispatchOnActivityResult(requestCode, resultCode, intent, getContentsCursor());
    }


    @Override
    public void hideMasterPanel(boolean animate) {
        if (!isMasterPanelVisible()) {
            return;
        }

        if (animate == true && getDetailsLayout() != null) {
            // Slides the details layout left by the root's width, covering the area the master
            // occupied.
            TranslateAnimation anim = new TranslateAnimation(0, -getRootLayout().getWidth(), 0, 0);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Widens the details layout by its left offset so it still fills the screen
                    // after sliding. For a left of 300 and a width of 500, the width becomes 800.
                    setDetailsLayoutWidth(getDetailsLayout().getWidth() + getDetailsLayout().getLeft());
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The root is hidden through the handler rather than inside the animation
                    // callback, so the visibility and layout change happens after the animation
                    // has finished dispatching.
                    messageHandler.post(() -> hideRootLayout());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            anim.setDuration(200);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setFillAfter(false);
            anim.setFillBefore(false);
            anim.setFillEnabled(false);
            getDetailsLayout().startAnimation(anim);
        } else {
            hideRootLayout();
        }
    }

    public View getRootLayout() {
        if (root_layout == null) {
            root_layout = findViewById(R.id.root_layout);
        }
        return root_layout;
    }

    public ViewGroup getDetailsLayout() {
        if (details_layout == null) {
            details_layout = (ViewGroup) findViewById(R.id.details_layout);
        }
        return details_layout;
    }

    protected void hideRootLayout() {
        // Resets the width pinned by the animations before hiding the root, so the details layout
        // fills the freed space.
        setDetailsLayoutWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        ViewUtils.setVisible(getRootLayout(), false);

        updateUI();
    }

    protected void showRootLayout() {
        ViewUtils.setVisible(getRootLayout(), true);

        updateUI();
    }

    private void setDetailsLayoutWidth(int width) {
        if (getDetailsLayout() != null) {
            // Copies the current params into new LinearLayout params, changes only the width, and
            // reapplies them. If the details layout is missing, it does nothing.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getDetailsLayout().getLayoutParams());
            params.width = width;
            getDetailsLayout().setLayoutParams(params);
        }
    }

    /**
     * Only the main details fragment is refreshed; a stacked child is not touched here.
     */
    protected void updateDetailsFragmentUI() {
        Fragment f = getDetailsFragment(true);

        if (f instanceof IDetailsFragment) {
            ((IDetailsFragment) f).updateUI();
        }
    }

    /**
     * Called after panel visibility, selection and back changes; all this method does is refresh
     * the details fragment UI.
     */
    public void updateUI() {
        updateDetailsFragmentUI();
    }
}
