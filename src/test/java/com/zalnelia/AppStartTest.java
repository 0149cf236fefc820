/*
 * Drives the app's launch under Robolectric: a launcher intent opens SplashActivity, which must
 * record a start of CloudActivity and finish. The main screen is then set up from that recorded
 * intent, and StandIns.runUntil pumps the main looper, syncs and started services until some shown
 * list has rows. The drawer titles are read through the drawer's adapter, and the decor view is
 * measured, drawn into a bitmap and written as PNG. The two view walkers are static so other tests
 * can call them; visibleTexts is public and used by the library and search tests.
 */
package com.zalnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnelia.activities.CloudActivity;
import com.zalnelia.activities.SplashActivity;
import com.zalnelia.fragments.NewDiscoveryFragment;
import com.zalnelia.lib.baseapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start as a user sees it, with the stand-ins of stubs/ (StandInApp): the Application
 * starts, the launcher opens the main screen, which shows Discovery (nothing was played yet) with
 * the catalogue's items, and the five drawer entries. Prints that screen and saves it to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", application = StandInApp.class)
public class AppStartTest {

    /**
     * Bitmap size in pixels, matching the class qualifier: 360 dp and 640 dp at xxhdpi (3 pixels
     * per dp) give 1080 by 1920.
     */
    private static final int WIDTH = 1080;
    private static final int HEIGHT = 1920;

    @Test
    public void launcherOpensMainScreenWithDrawer() throws Exception {
        // setup() takes the splash through create, start and resume. Any activity it starts is
        // only recorded by its shadow, not launched.
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // getNextStartedActivity pops the oldest recorded start, or gives null when there is none,
        // so a splash that started nothing fails here with a NullPointerException.
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(CloudActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The main screen is built from the splash's own intent, so whatever extras the splash put
        // in it reach CloudActivity as on a device.
        ActivityController<CloudActivity> controller = Robolectric.buildActivity(CloudActivity.class, started).setup();
        CloudActivity activity = controller.get();
        View decor = activity.getWindow().getDecorView();
        // The catalogue items arrive through background work, so the looper is pumped until a
        // shown list has a row; the 60 s bound is real time, not the fake clock.
        assertTrue("Discovery lists no items", StandIns.runUntil(() -> shownListRows(decor) > 0, Duration.ofSeconds(60)));

        List<String> drawer = drawerEntries(activity);
        // Order matters: the expected titles follow adapter positions after the header.
        assertEquals(Arrays.asList(
                activity.getString(R.string.navmenu_discovery),
                activity.getString(R.string.navmenu_listening_history),
                activity.getString(R.string.navmenu_playlists),
                activity.getString(R.string.navmenu_my_library),
                activity.getString(R.string.navmenu_settings)), drawer);
        assertTrue(activity.getMasterFragment() instanceof NewDiscoveryFragment);

        // EXACTLY specs and a layout at 0,0 size the whole tree to the bitmap, so draw fills all
        // 1080 by 1920 pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, WIDTH, HEIGHT);

        System.out.println("Screen: " + activity.getClass().getName()
                + " showing " + activity.getMasterFragment().getClass().getSimpleName());
        System.out.println("Visible texts: " + visibleTexts(decor));
        System.out.println("Drawer entries: " + drawer);

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        // Drawing real pixels relies on the NATIVE graphics mode set on the class.
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if the target folder does not exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        // Paused, the screen leaves the app's bus (a static one, kept by the later tests here).
        controller.pause();
    }

    /**
     * Each title comes from a fresh row built by the adapter (convertView null), so no layout or
     * scrolling is needed. A row without an R.id.textView child would throw a
     * NullPointerException.
     */
    static List<String> drawerEntries(Activity activity) {
        ListView list = activity.findViewById(R.id.drawer_list);
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        // Position 0 is the drawer header.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.textView)).getText().toString());
        }
        return titles;
    }

    /** Rows (headers and footers aside) of the first list that is showing. */
    static int shownListRows(View view) {
        // isShown is false when this view or any ancestor is not VISIBLE, so a list inside a
        // hidden fragment counts as 0 and its subtree is never searched.
        if (!view.isShown()) {
            return 0;
        }
        // A ListView whose adapter is still null falls through and is searched like any other
        // ViewGroup.
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListView list = (ListView) view;
            // Example: an adapter count of 12 with one header and no footer gives 11 rows.
            return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first search in child index order. A list with 0 rows does not stop it; the
            // first positive count found is returned.
            for (int i = 0; i < group.getChildCount(); i++) {
                int rows = shownListRows(group.getChildAt(i));
                if (rows > 0) {
                    return rows;
                }
            }
        }
        return 0;
    }

    /** The texts showing on the view and in it, in drawing order. */
    public static List<String> visibleTexts(View view) {
        // A fresh list is filled by the recursion and returned to the caller.
        return visibleTexts(view, new ArrayList<>());
    }

    private static List<String> visibleTexts(View view, List<String> texts) {
        // A hidden view adds nothing, and neither do any of its children.
        if (!view.isShown()) {
            return texts;
        }
        // Subclasses such as Button and EditText count as TextViews too.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty and null texts are left out.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), texts);
            }
        }
        return texts;
    }
}
