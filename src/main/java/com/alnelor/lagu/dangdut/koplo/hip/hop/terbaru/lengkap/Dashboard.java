/*
 * Shows a list of audio screen titles and starts the matching activity when a row is tapped. The
 * titles come from string resources resolved once in onCreate. The row position picks the class
 * from a parallel array, so the list order and the screen order are the same thing.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens and opens the one picked.
 */
public class Dashboard extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * Parallel to TITLES: row i shows TITLES[i] and opens SCREENS[i], so both arrays must keep the
     * same length and order. Otherwise a row opens the wrong screen or indexes past the end.
     */
    static final Class<?>[] SCREENS = {Audio391238.class, Audio391243.class, Audio391250.class,
            Audio391263.class, Audio623741.class};
    static final int[] TITLES = {R.string.Audio391238_activity_title, R.string.Audio391243_activity_title,
            R.string.Audio391250_activity_title, R.string.Audio391263_activity_title,
            R.string.Audio623741_activity_title};

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_activity_title);
        // Each string resource id is turned into text here, because ArrayAdapter needs the strings
        // themselves.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position comes straight from the adapter built over TITLES, so it is a valid index into
        // SCREENS only while the two arrays match in length.
        startActivity(new Intent(this, SCREENS[position]));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed type label, unlike the title, which is read from resources.
        return "Dashboard";
    }
}
