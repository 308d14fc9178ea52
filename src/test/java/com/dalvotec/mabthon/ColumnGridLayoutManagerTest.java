/*
 * Tests, under Robolectric, how ColumnGridLayoutManager settles its column count. A helper puts a
 * RecyclerView that uses the manager, asked for 3 columns, into an activity's window at twice the
 * screen width, then runs the main looper so a layout pass happens. With the default configuration
 * the count stays 3. Under the xlarge-land qualifier it becomes 6, and detaching and re-attaching
 * the view must leave it there.
 */
package com.dalvotec.mabthon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    // A RecyclerView twice as wide as the screen, laid out in an activity's window.
    private static ColumnGridLayoutManager layOutDoubleWidthGrid() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView recyclerView = new RecyclerView(activity);
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        final int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(2 * screenWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        // Robolectric's main looper runs no layout until idled, so without this the view would not
        // yet have the width set above.
        shadowOf(getMainLooper()).idle();
        // Guards the setup, so the span checks below are made against a known width and not a zero
        // one.
        assertEquals(2 * screenWidth, recyclerView.getWidth());
        return layoutManager;
    }

    @Test
    public void onAPhoneTheGivenColumnCountStays() {
        assertEquals(3, layOutDoubleWidthGrid().getSpanCount());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletTheColumnsFollowTheViewWidth() {
        final ColumnGridLayoutManager layoutManager = layOutDoubleWidthGrid();
        // Twice the screen width gives 6 columns, double the 3 that were asked for.
        assertEquals(6, layoutManager.getSpanCount());

        // Attached again, the grid keeps its count.
        final RecyclerView recyclerView = layoutManager.recyclerViewRef.get();
        final ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        // Lets the re-attach and any layout it triggers run before the count is checked again.
        shadowOf(getMainLooper()).idle();
        assertEquals(6, layoutManager.getSpanCount());
    }
}
