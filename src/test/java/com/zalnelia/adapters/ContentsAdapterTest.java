/*
 * Feeds ContentsAdapter a ComplexContentsCursor of two rows and a recording proxy for
 * IItemsPresenter. It then checks that the row with view_type 502 gets createHeaderView and
 * bindHeader, and the row with view_type 0 gets createItemView and bind, in that order.
 */
package com.zalnelia.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.zalnelia.core.ComplexContentsCursor;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.views.items.IItemsPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search results come as a complex cursor: header rows get the presenter's header view, the rest its item view. */
@RunWith(RobolectricTestRunner.class)
public class ContentsAdapterTest {

    @Test
    public void headerRowsOfAComplexCursorAreBoundAsHeaders() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> calls = new ArrayList<>();
        // The dynamic proxy records each create* call and returns a bare View. It also records
        // each bind* call together with the name of the bound row, and returns null for every
        // other call.
        IItemsPresenter presenter = (IItemsPresenter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IItemsPresenter.class}, (proxy, method, args) -> {
                    if (method.getName().startsWith("create")) {
                        calls.add(method.getName());
                        return new View(context);
                    }
                    if (method.getName().startsWith("bind")) {
                        // The second argument of a bind call is taken to be the cursor, already
                        // moved to the row being bound.
                        calls.add(method.getName() + ":" + ((ContentsCursor) args[1]).getName());
                    }
                    return null;
                });
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "view_type", "name"});
        // The first row carries view_type 502, and the expected calls below show it being bound as
        // a header.
        rows.addRow(new Object[]{1, 502, "Cloud"});
        rows.addRow(new Object[]{2, 0, "Track"});

        ContentsAdapter adapter = new ContentsAdapter(context);
        adapter.setItemsPresenter(presenter);
        adapter.setCursor(new ComplexContentsCursor(rows));
        FrameLayout parent = new FrameLayout(context);
        // With convertView null the adapter must create a view for each row, so both create calls
        // are recorded.
        adapter.getView(0, null, parent);
        adapter.getView(1, null, parent);

        assertEquals(2, adapter.getCount());
        // For each row the view is created first and then bound.
        assertEquals(Arrays.asList("createHeaderView", "bindHeader:Cloud", "createItemView", "bind:Track"), calls);
    }
}
