/*
 * Runs every playlist IntentService through expand-and-save, load, load of a missing or corrupt
 * file, and cancel. For each step it checks the local broadcasts, the status the service reports
 * and the playlist it leaves in its static slot. The Manager table binds each service class to its
 * own static accessors, status reader and load-intent factory, because the classes name these
 * differently. Each pass also queues an AudioService PLAY that waits on the playlist id, so the
 * expansion must reach that service. Order within a pass matters: the load reads the file the
 * expand saved.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PKG = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap";
    /**
     * The prefix of every extra key the managers read, and of the STATUS extra on their
     * broadcasts.
     */
    private static final String EXTRA = PKG + ".PlaylistManager.extra.";

    /** One manager as its screen drives it: the owner whose name prefixes actions, broadcasts and file. */
    private record Manager(Class<? extends IntentService> type, String owner, String name, int[] arrays, int tracks,
            Consumer<Playlist> seed, Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status,
            BiFunction<Context, String, Intent> load) {
    }

    /**
     * Each row holds the service class, its owner id, the playlist name (used as the folder), the
     * files, titles, descriptions and types arrays in that order, the expected track count after
     * expansion, and the method references.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio623741_PlaylistManager.class, "Audio623741", "Audio623741/playlist_6",
                new int[]{R.array.Audio623741_track_files, R.array.Audio623741_track_titles, R.array.Audio623741_track_descriptions, R.array.Audio623741_track_types}, 3,
                Audio623741_PlaylistManager::setCurrentPlaylist, Audio623741_PlaylistManager::getCurrentPlaylist,
                Audio623741_PlaylistManager::readStatus, Audio623741_PlaylistManager::createLoadIntent),
        new Manager(Audio391238_PlaylistManager.class, "Audio391238", "Audio391238/playlist_2",
                new int[]{R.array.Audio391238_track_files, R.array.Audio391238_track_titles, R.array.Audio391238_track_descriptions, R.array.Audio391238_track_types}, 2,
                Audio391238_PlaylistManager::setCurrentPlaylist, Audio391238_PlaylistManager::getCurrentPlaylist,
                Audio391238_PlaylistManager::getStatus, Audio391238_PlaylistManager::buildLoadIntent),
        new Manager(Audio391243_PlaylistManager.class, "Audio391243", "Audio391243/playlist_3",
                new int[]{R.array.Audio391243_track_files, R.array.Audio391243_track_titles, R.array.Audio391243_track_descriptions, R.array.Audio391243_track_types}, 2,
                Audio391243_PlaylistManager::setCurrentPlaylist, Audio391243_PlaylistManager::getCurrentPlaylist,
                Audio391243_PlaylistManager::getStatus, Audio391243_PlaylistManager::createLoadIntent),
        new Manager(Audio391250_PlaylistManager.class, "Audio391250", "Audio391250/playlist_4",
                new int[]{R.array.Audio391250_track_files, R.array.Audio391250_track_titles, R.array.Audio391250_track_descriptions, R.array.Audio391250_track_types}, 2,
                Audio391250_PlaylistManager::setSharedPlaylist, Audio391250_PlaylistManager::getSharedPlaylist,
                Audio391250_PlaylistManager::readStatus, Audio391250_PlaylistManager::createLoadIntent),
        new Manager(Audio391263_PlaylistManager.class, "Audio391263", "Audio391263/playlist_4",
                new int[]{R.array.Audio391263_track_files, R.array.Audio391263_track_titles, R.array.Audio391263_track_descriptions, R.array.Audio391263_track_types}, 2,
                Audio391263_PlaylistManager::setCurrentPlaylist, Audio391263_PlaylistManager::getCurrentPlaylist,
                Audio391263_PlaylistManager::readStatus, Audio391263_PlaylistManager::createLoadIntent),
        // no screen drives this one: it gets another screen's arrays under its own id and name
        new Manager(Audioplayer_1603695631_978827fed6_PlaylistManager.class, "Audioplayer_1603695631_978827fed6", "Audioplayer_1603695631_978827fed6/playlist_1",
                new int[]{R.array.Audio391238_track_files, R.array.Audio391238_track_titles, R.array.Audio391238_track_descriptions, R.array.Audio391238_track_types}, 2,
                Audioplayer_1603695631_978827fed6_PlaylistManager::setCurrentPlaylist, Audioplayer_1603695631_978827fed6_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1603695631_978827fed6_PlaylistManager::readStatus, Audioplayer_1603695631_978827fed6_PlaylistManager::createLoadIntent),
    };

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Short form of each broadcast seen: the action's last segment, plus ":STATUS" when that extra
     * is set; it is cleared between steps.
     */
    private final List<String> received = new ArrayList<String>();

    /** Runs one intent through a fresh manager the way the system does, then delivers its broadcasts. */
    private void run(Manager m, Intent intent) throws Exception {
        run(m, null, intent);
    }

    /** As run, with an earlier intent that reached the manager's onStartCommand first. */
    private void run(Manager m, Intent earlier, Intent intent) throws Exception {
        // create runs only onCreate; onHandleIntent is protected and invoked by reflection, so the
        // work runs synchronously on the test thread instead of on the IntentService worker.
        IntentService manager = Robolectric.buildService(m.type(), intent).create().get();
        if (earlier != null) {
            // The earlier intent goes through onStartCommand, as the system would deliver it,
            // before onHandleIntent handles the second one.
            manager.onStartCommand(earlier, 0, 1);
        }
        m.type().getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, intent);
        // LocalBroadcastManager dispatches on the main looper, so idling it delivers the
        // broadcasts to the receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsItsScreensPlaylist() throws Exception {
        // Every data source reports a 3000 ms duration with no preparation delay, so AudioService
        // can prepare whichever track it is told to play.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        for (Manager m : MANAGERS) {
            // the broadcasts its screen's PlaylistManagerReceiver filters on
            String prefix = PKG + "." + m.owner() + ".PlaylistManager.";
            String file = m.owner() + "_playlist.json";
            IntentFilter filter = new IntentFilter();
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
            // An intent matches only if the filter lists all of its categories, so this keeps
            // broadcasts that carry DEFAULT from being dropped.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    String action = i.getAction();
                    String status = i.getStringExtra(EXTRA + "STATUS");
                    // For example, PLAYLIST_NOT_LOADED with status NOT_FOUND is recorded as
                    // "PLAYLIST_NOT_LOADED:NOT_FOUND".
                    received.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
                }
            };
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

            // the screen's seed, handed over through the static setter
            Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
            seed.name = m.name();
            // This is the id the PLAY intent below waits for, and the one AudioService matches
            // against the expanded playlist.
            seed.id = PKG + "." + m.owner();
            m.seed().accept(seed.build());

            Intent expand = new Intent(prefix + "action.EXPAND", null, context, m.type());
            expand.putExtra(EXTRA + "FILES_RES_ID", m.arrays()[0]);
            expand.putExtra(EXTRA + "TITLES_RES_ID", m.arrays()[1]);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.arrays()[2]);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.arrays()[3]);
            expand.putExtra(EXTRA + "FILENAME", file);
            // With this flag the manager writes the expanded list to the file that the load step
            // reads back, and it sends PLAYLIST_SAVED.
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // a PLAY of its second track that waits for this playlist
            Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
            // Index 1 must come through: once the playlist arrives, the service's now-playing text
            // has to read "Track 2".
            play.putExtra(PKG + ".extra.TRACK_INDEX", 1);
            play.putExtra(PKG + ".extra.PLAYLIST_ID", seed.id);
            // The pending intent wraps the manager's own load intent for the same file the expand
            // will save.
            play.putExtra(PKG + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, m.load().apply(context, file), 0));
            // The PLAY is sent before the expand runs, so the service has to hold it until a
            // playlist with this id appears.
            service.onStartCommand(play, 0, 1);
            run(m, expand);
            assertEquals(m.owner(), "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received.toString());
            assertEquals(m.owner(), PlaylistStatus.SAVED, m.status().apply(context));
            Playlist expanded = m.current().get();
            assertEquals(m.owner(), m.tracks(), expanded.size());
            // URIs are kept as the bare file names from the array, without the folder prefix.
            assertEquals("track_2.wav", expanded.getUri(1));
            assertEquals("Track 2", expanded.getItem(1).title);
            // The last track is an asset for every manager, whether it has two tracks or three.
            assertTrue(expanded.getItem(m.tracks() - 1).isAsset());
            // The service must hold the very instance the manager stored.
            assertSame(m.owner(), expanded, service.getPlaylist());
            assertEquals(m.owner(), "Track 2", service.getNowPlayingText());

            received.clear();
            // Clearing the static slot ensures the loaded playlist comes from the file, not from
            // the seed or the expansion.
            m.seed().accept(null);
            run(m, m.load().apply(context, file));
            assertEquals(m.owner(), "[PLAYLIST_LOADED]", received.toString());
            // A successful load reports FRESH, not SAVED.
            assertEquals(m.owner(), PlaylistStatus.FRESH, m.status().apply(context));
            Playlist loaded = m.current().get();
            // Content and order must both survive the round trip, and the folder check shows the
            // name is stored in the file.
            assertTrue(m.owner(), loaded.isSameAs(expanded) && loaded.hasSameOrder(expanded));
            assertEquals(m.name(), loaded.folder);

            received.clear();
            // A file that was never written gives PLAYLIST_NOT_LOADED with NOT_FOUND, and the
            // status reader then returns that same value.
            run(m, m.load().apply(context, "missing.json"));
            assertEquals(m.owner(), "[PLAYLIST_NOT_LOADED:NOT_FOUND]", received.toString());
            assertEquals(m.owner(), PlaylistStatus.NOT_FOUND, m.status().apply(context));

            received.clear();
            // The corrupt-file case runs for the first manager only; the JSON stops right after
            // the items key, so parsing fails and the status is ERROR_LOADING.
            if (m.type() == Audio623741_PlaylistManager.class) {
                FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
                out.write("{\"items\":".getBytes("UTF-8"));
                out.close();
                run(m, m.load().apply(context, "broken.json"));
                assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", received.toString());
                received.clear();
            }
            // a CANCEL that came before the EXPAND is reported once
            run(m, new Intent(prefix + "action.CANCEL", null, context, m.type()), expand);
            assertEquals(m.owner(), "[ERROR:CANCELLED_EXPANDING]", received.toString());
            assertEquals(m.owner(), PlaylistStatus.CANCELLED_EXPANDING, m.status().apply(context));
            received.clear();
            // Unregistering keeps receivers from piling up across passes.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        // One AudioService took every manager's PLAY, so it is destroyed only after the last pass.
        service.onDestroy();
    }
}
