/*
 * Lists the XML files in the module's layout folder, looks each one up by name as a layout
 * resource and inflates it into a fresh FrameLayout under AppTheme. Every failure is collected
 * with its innermost cause, so one run reports every broken layout at once rather than stopping at
 * the first.
 */
package com.zalnelia;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every layout in src/main/res/layout inflates with the app theme, so each view class it names
 * exists and each attribute it sets resolves.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    @Test
    public void everyLayoutInflates() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Theme attributes in the layouts resolve against AppTheme rather than the bare activity's
        // theme.
        ContextThemeWrapper themed = new ContextThemeWrapper(activity, R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity).cloneInContext(themed);

        // The path is relative to the working directory. If the folder is not there, list() gives
        // null and the sort throws.
        String[] files = new File("src/main/res/layout").list();
        Arrays.sort(files);
        List<String> failures = new ArrayList<>();
        for (String file : files) {
            // Only the extension is cut: player.xml gives player. getIdentifier gives 0 for an
            // unknown name, which then fails inflation and is reported.
            String name = file.replace(".xml", "");
            int id = themed.getResources().getIdentifier(name, "layout", themed.getPackageName());
            try {
                // Attaching to a real parent gives the root its layout params, as in normal use.
                inflater.inflate(id, new FrameLayout(themed), true);
            } catch (Throwable e) {
                // Inflation errors are wrapped one or more times; walking down to the last cause
                // shows the underlying error, such as ClassNotFoundException.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failures.add(name + ": " + cause);
            }
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }
}
