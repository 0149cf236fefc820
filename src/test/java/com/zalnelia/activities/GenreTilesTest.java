/*
 * Checks Discovery's Genres tab, which DiscoveryTest.openTab opens at position 5. One test polls
 * the visible grid until every tile has a thumbnail drawable and at least one tile's source id
 * passes CloudObject's radio source check. The other builds a tile from the grid's adapter outside
 * the grid and rebinds it to the next row through the adapter's convertView. It then sends a
 * content-loading broadcast for the new row's id and expects the tile's progress bar to show.
 */
package com.zalnelia.activities;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.zalnelia.StandInApp;
import com.zalnelia.StandIns;
import com.zalnelia.client.CloudObject;
import com.zalnelia.executor.Executor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.list.MusicGridItemView;
import com.zalnelia.utils.BroadcastManager;
import com.zalnelia.views.items.IProgressItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Discovery's Genres tab from the launcher: every tile, the Deezer-shaped genres too, shows a picture. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class GenreTilesTest {

    @Test
    public void everyGenreTileShowsAPicture() throws Exception {
        CloudActivity activity = DiscoveryTest.openTab(5, R.string.discovery_genres_title);
        // The whole check re-runs on each poll, so a tile still loading its picture only fails
        // that round. It passes only when every child has a drawable and one radio-source genre
        // was seen.
        assertTrue("a genre tile shows no picture", StandIns.runUntil(() -> {
            AbsListView tiles = DiscoveryTest.shownItems(DiscoveryTest.page(activity));
            if (tiles == null || tiles.getChildCount() == 0) {
                return false;
            }
            boolean deezerGenre = false;
            for (int i = 0; i < tiles.getChildCount(); i++) {
                // The cast assumes every grid child is a MusicGridItemView.
                MusicGridItemView tile = (MusicGridItemView) tiles.getChildAt(i);
                deezerGenre |= CloudObject.isDeezerRadioSourceId(tile.getSourceId());
                if (((ImageView) tile.findViewById(R.id.thumbnailImageView)).getDrawable() == null) {
                    return false;
                }
            }
            return deezerGenre;
        }, Duration.ofSeconds(30)));
    }

    /** A tile recycled and bound to another row, as the adapter reuses it, shows that row's content loading. */
    @Test
    public void aReboundTileShowsItsNewRowLoading() throws Exception {
        CloudActivity activity = DiscoveryTest.openTab(5, R.string.discovery_genres_title);
        assertTrue(StandIns.runUntil(() -> DiscoveryTest.shownItems(DiscoveryTest.page(activity)) != null
                && DiscoveryTest.shownItems(DiscoveryTest.page(activity)).getChildCount() > 1, Duration.ofSeconds(30)));
        AbsListView tiles = DiscoveryTest.shownItems(DiscoveryTest.page(activity));
        // A tile of the grid's adapter, shown beside the grid, so that no reload of the grid binds it again.
        int position = tiles.getFirstVisiblePosition();
        // A null convertView makes the adapter build a fresh tile rather than reuse one already
        // shown in the grid.
        MusicGridItemView tile = (MusicGridItemView) tiles.getAdapter().getView(position, null, tiles);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(tile);
        String first = tile.getSourceId();
        // Passing the tile as convertView rebinds that same view to the next row, so the returned
        // source id belongs to the new row.
        String row = ((MusicGridItemView) tiles.getAdapter().getView(position + 1, tile, tiles)).getSourceId();
        // Distinct ids make sure the broadcast below can only match the new binding, not the
        // tile's first row.
        assertNotEquals(first, row);
        // the tile listens for its new row once the app's task queue has run its registration
        CountDownLatch registered = new CountDownLatch(1);
        Executor.runInTaskQueue(registered::countDown);
        // The wait is bounded at five seconds, so a queue that never runs the task fails the test
        // instead of hanging it.
        assertTrue(registered.await(5, TimeUnit.SECONDS));
        // The broadcast names only the new row's source id, so a tile still listening for its
        // first row would not react.
        BroadcastManager.action(IProgressItem.ACTION_CONTENT_LOADING).withExtra(IProgressItem.EXTRA_VISIBLE, true)
                .withExtra(IProgressItem.EXTRA_MAX_TIME, IProgressItem.TIME_MAX_CONTENT_LOADING)
                .withExtra(IProgressItem.EXTRA_SOURCE_ID, row).send();
        // isShown needs the tile attached to a window, which is why it was added to the activity's
        // content view.
        assertTrue("the rebound tile shows no content loading", StandIns.runUntil(
                () -> tile.findViewById(R.id.content_progress_bar).isShown(), Duration.ofSeconds(5)));
    }
}
