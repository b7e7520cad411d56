package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PKG = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap";
    private static final String EXTRA = PKG + ".PlaylistManager.extra.";
    private static final String FILE = "Audio623741_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<String>();

    /** Runs one intent through a fresh manager the way the system does, then delivers its broadcasts. */
    private void run(Intent intent) {
        Audio623741_PlaylistManager manager = Robolectric.buildService(Audio623741_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void expandSavesAndLoadsTheScreensPlaylist() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audio623741_PlaylistManager.getPackagePrefix() + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String action = i.getAction();
                String status = i.getStringExtra(EXTRA + "STATUS");
                received.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter);

        // the screen's seed, handed over through the static setter
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.name = "Audio623741/playlist_6";
        seed.id = PKG + ".Audio623741";
        Audio623741_PlaylistManager.setCurrentPlaylist(seed.build());

        Intent expand = new Intent(PKG + ".Audio623741.PlaylistManager.action.EXPAND", null, context, Audio623741_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio623741_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio623741_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio623741_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio623741_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILE);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(expand);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received.toString());
        assertEquals(PlaylistStatus.SAVED, Audio623741_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Playlist expanded = Audio623741_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("track_3.wav", expanded.getUri(2));
        assertEquals("Track 2", expanded.getItem(1).title);
        assertTrue(expanded.getItem(2).isAsset());

        received.clear();
        Audio623741_PlaylistManager.setCurrentPlaylist(null);
        run(Audio623741_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals("[PLAYLIST_LOADED]", received.toString());
        assertEquals(PlaylistStatus.FRESH, Audio623741_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Playlist loaded = Audio623741_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(expanded) && loaded.hasSameOrder(expanded));
        assertEquals("Audio623741/playlist_6", loaded.folder);

        received.clear();
        run(Audio623741_PlaylistManager.createLoadIntent(context, "missing.json"));
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", received.toString());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio623741_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        received.clear();
        FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        out.write("{\"items\":".getBytes("UTF-8"));
        out.close();
        run(Audio623741_PlaylistManager.createLoadIntent(context, "broken.json"));
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", received.toString());
    }
}
