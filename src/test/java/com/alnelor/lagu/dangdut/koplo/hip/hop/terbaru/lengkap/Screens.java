/*
 * Opens a screen the way the Dashboard does: it clicks the Dashboard row, then starts the activity
 * named in the intent that click fires. It then waits until the screen's RecyclerView has items.
 * row forces a measure and layout at a fixed 480 by 1600 size, so view holders exist for the
 * requested positions; rowTitle and text read TextViews on top of that. Every controller opened is
 * added to host.screens.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Opens the screens as the Dashboard does, and reads and taps their rows. */
final class Screens {

    private Screens() {
    }

    /** Taps the Dashboard's row and starts the screen it asks for, once its playlist shows. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> openFromDashboard(ServiceHost host, int row) throws Exception {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        // The Dashboard only records the intent under Robolectric, so the screen's activity is
        // built separately below.
        list.performItemClick(list.getChildAt(row), row, row);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // The class is loaded by name from the intent's component, hence the unchecked cast.
        return start(host, (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    static ActivityController<Activity> start(ServiceHost host, Class<Activity> type, Intent intent) {
        ActivityController<Activity> controller = Robolectric.buildActivity(type, intent).setup();
        host.screens.add(controller);
        RecyclerView recycler = recycler(controller.get());
        // The playlist arrives asynchronously, so the adapter may be missing or empty right after
        // setup.
        host.waitFor("the playlist", () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0);
        return controller;
    }

    static RecyclerView recycler(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    static View row(Activity screen, int position) {
        RecyclerView recycler = recycler(screen);
        // Pending main-thread work, such as adapter updates, runs before the layout pass.
        ShadowLooper.idleMainLooper();
        // No view holders are bound without a layout pass, and findViewHolderForAdapterPosition
        // returns null for a row that was not laid out, so the positions tests ask for must fit in
        // 1600 pixels.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowTitle(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.track_row_title)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
