/*
 * Sets up every screen in a fixed order: static helpers first, then the subclass layout, then the
 * toolbar. onCreate starts the network checker, points the audio cache at an audio_cache folder in
 * app storage, lets the subclass inflate its layout through setContentView(), then installs the
 * toolbar and turns on Up when a hook asks for it. onPostCreate reports unknown swatch colours and
 * posts the late ad load to the main looper. Home in the toolbar relaunches the first parent class
 * from getParentClassNamesArray and finishes this screen, and ParentChecker uses the same array to
 * decide whether a parent exists.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.File;

/**
 * Base of every screen: sets up the content, the toolbar with Up to the parent screen, the cache
 * root and network checks, and the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Order matters here. The helpers are set up first, then the subclass inflates its layout, and
     * only then is the toolbar looked up, because findViewById finds nothing before setContentView
     * has run. A subclass that calls super.onCreate first therefore has the cache root set and the
     * action bar installed when its own code continues.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.init(getApplicationContext());
        // getExternalFilesDir returns null when shared storage is not available, so the internal
        // files directory is used instead. The cache root is therefore never built on a null
        // parent.
        File filesRoot = getExternalFilesDir(null);
        if (filesRoot == null) {
            filesRoot = getFilesDir();
        }
        AudioCacheMap.setCacheRoot(new File(filesRoot, "audio_cache").getPath());
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // Up is turned on when either hook returns true. With the base defaults, which are
                // both false, no Up arrow is shown even when getParentClassNamesArray lists
                // parents.
                if (actionBar != null && (isParentReachable() || isDetailActivity())) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Without palette support no swatch colour is known.
        onToolbarSwatchReady(-1, -1);
        // Posting to the main looper runs onDelayedAdLoad only after the message now being
        // handled, including the rest of onPostCreate, has returned. The ad load is therefore
        // never run inline during creation.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home builds an explicit intent from the first parent class name only. With an empty
        // array it just finishes, so the user lands on whatever screen is below in the task.
        // Returning true keeps the event from reaching the superclass.
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0) {
                Intent intent = new Intent();
                intent.setClassName(this, parents[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The screen inflates its layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Fully-qualified class names of the parent screens, for Up. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** The toolbar colours are known; -1 means unknown. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** The time to load late ads. */
    public void onDelayedAdLoad() {
    }

    /**
     * Falls back to the activity title when no support action bar exists, for example when
     * isToolbarEnabled returns false or the layout has no R.id.toolbar view.
     */
    public void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /** The base menu has no items of its own, so the menu is always shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateBaseMenu) {
        return true;
    }

    /** Tells whether a screen has a parent screen to go Up to. */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /** True when the activity names a parent class other than its own; themeName is ignored. */
        public boolean isReachable(Activity activity, String themeName) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String parent : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // A parent equal to the activity's own class does not count. For example, an array
                // holding only this class's name yields false, and one holding this name plus
                // another class yields true. Null entries are skipped.
                if (parent != null && !parent.equals(activity.getClass().getName())) {
                    return true;
                }
            }
            return false;
        }
    }
}
