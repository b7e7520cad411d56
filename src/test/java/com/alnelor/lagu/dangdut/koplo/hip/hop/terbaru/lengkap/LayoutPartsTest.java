/*
 * Checks two layout classes under Robolectric: SlidingPanel must read its duration from the
 * panelDuration attribute, falling back to 300 without attributes, and ColumnGridLayoutManager
 * must pick a span count that depends on screen size and view width. spanCountOnScreen builds a
 * RecyclerView with a two-span manager, attaches it at a given pixel width the requested number of
 * times, idling the main looper after each attach, and returns the resulting span count.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LayoutPartsTest {

    @Test
    public void slidingPanelReadsItsDurationAttribute() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.panelDuration, "750").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        // The duration field is private, so it is read through reflection.
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        assertEquals(750, duration.getInt(panel));
        // A null attribute set leaves the duration at 300.
        assertEquals(300, duration.getInt(new SlidingPanel(activity, null)));
    }

    private static int spanCountOnScreen(int recyclerWidthPx, int attaches) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        // Two spans is the starting count that the tests expect to see either kept or replaced.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        for (int i = 0; i < attaches; i++) {
            // The view is removed before each add, so repeated attaches at the same width can be
            // tested; on the first pass it has no parent and the remove does nothing.
            root.removeView(recycler);
            root.addView(recycler, new FrameLayout.LayoutParams(recyclerWidthPx, ViewGroup.LayoutParams.MATCH_PARENT));
            ShadowLooper.idleMainLooper();
        }
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void phoneKeepsTheDefaultSpanCount() {
        // On this w360dp phone configuration even a 1440 px wide view keeps the two spans it
        // started with.
        assertEquals(2, spanCountOnScreen(1440, 1));
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-mdpi")
    public void tabletPicksTheSpanCountWhoseItemWidthIsClosest() {
        // 1280 px screen, 2 spans: items 640 px wide. A 2560 px view gets closest with 4 spans.
        assertEquals(4, spanCountOnScreen(2560, 1));
        // A second attach at the same width keeps the count.
        assertEquals(4, spanCountOnScreen(2560, 2));
        // A view as wide as the screen keeps the default.
        assertEquals(2, spanCountOnScreen(1280, 1));
    }
}
