/*
 * Opens playlist screens from the Dashboard with ServiceHost as the system, picks Track info from
 * a row's long-press menu, and reads the dialog that replaces the getting-info progress dialog.
 * Tags come from ShadowMediaMetadataRetriever, so a test registers them under the DataSource key
 * built from an asset's real file and offset before the screen asks. The tests cover tags read
 * from assets, recreating the screen while info is read, and a live stream whose page is not a
 * status page together with a missing asset.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The row menu's Track info in the screens, opened from the Dashboard. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {

    private ServiceHost host;

    @Before
    public void setUp() {
        host = new ServiceHost();
        // Bound before any screen opens so the screens' bindService calls reach these services.
        host.bindAudioServices();
        // As the device's retriever does, the tags are found by the file behind the descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> fileOf(fd) + "@" + offset);
    }

    @After
    public void tearDown() throws Exception {
        // Always runs, so a failing test still stops its screens, services and threads before the
        // next.
        host.close();
    }

    private static String fileOf(FileDescriptor fd) {
        try {
            // Reads the private int descriptor number by reflection, then resolves /proc/self/fd/N
            // to the file path, so this works only where /proc exists. A new openFd gives another
            // number but the same path, so keys match across opens.
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
        } catch (ReflectiveOperationException | IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Long-presses the row and picks Track info from its context menu. */
    private static void chooseTrackInfo(Activity screen, int row) {
        Screens.row(screen, row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The entry is found by its text, not its position, so menus that differ by screen
            // still work.
            if (screen.getString(R.string.audio_context_menu_track_info).equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("no Track info entry");
    }

    /** Waits for the track-info dialog that follows the getting-info dialog. */
    private Dialog trackInfoDialog(Activity screen) {
        Dialog progress = ShadowDialog.getLatestDialog();
        // The latest dialog must be the getting-info progress dialog before waiting; anything else
        // fails at once.
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf((ProgressDialog) progress).getMessage());
        // Done when any other dialog becomes the latest, so an unexpected dialog would also end
        // the wait.
        host.waitFor("the track info", () -> ShadowDialog.getLatestDialog() != progress);
        // The screen removes it (Robolectric's removeDialog does not dismiss it).
        assertNull(shadowOf(screen).getDialogById(3));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, which lets the assertions expect null for fields the
        // screen hides, such as shoutcast_text.
        return view.isShown() ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackInfoShowsTheFileTags() throws Exception {
        // Dashboard rows: Audio391238, Audio391243, Audio391250 and Audio623741 with their asset folders.
        int[] rows = {0, 1, 2, 4};
        String[] folders = {"Audio391238/playlist_2", "Audio391243/playlist_3", "Audio391250/playlist_4", "Audio623741/playlist_6"};
        for (int i = 0; i < rows.length; i++) {
            // The key is built from the same asset the screen opens, so the tags registered here
            // are the ones the screen finds.
            try (AssetFileDescriptor asset = host.app.getAssets().openFd(folders[i] + "/track_1.wav")) {
                DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + i);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album " + i);
                // The year for row i is "199" plus i, e.g. "1992" for the third row, so each
                // screen's values differ from the others.
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "199" + i);
            }
            // A new screen is opened on each pass; the dialogs of earlier passes are no longer the
            // latest.
            Activity screen = Screens.openFromDashboard(host, rows[i]).get();
            chooseTrackInfo(screen, 0);
            Dialog info = trackInfoDialog(screen);
            // Only Audio391238 reads the title tag; the others keep the playlist's title.
            assertEquals(i == 0 ? "Tag title" : "Track 1", text(info, R.id.title_text));
            // Artist, album and year always come from the tags, shoutcast is hidden, and the
            // description text is "A short tone".
            assertEquals(Arrays.asList("Artist " + i, "Album " + i, "199" + i, null, "A short tone"),
                    Arrays.asList(text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text),
                            text(info, R.id.shoutcast_text), text(info, R.id.description_text)));
        }
    }

    @Test
    public void turningTheScreenWhileAnAssetsInfoIsReadAndThePlaylistStillLoads() throws Exception {
        // Audio623741 loads its playlist from the saved file, so after turning it has none at first.
        ActivityController<Activity> controller = Screens.openFromDashboard(host, 4);
        chooseTrackInfo(controller.get(), 0);
        // The screen is recreated while the info is still being read in the background.
        controller.recreate();
        // Android shows the getting-info dialog again as it restores the screen; Robolectric keeps
        // its own dialogs, so the test does that step.
        Activity screen = controller.get();
        screen.showDialog(3);
        // Reading the info fails after the turn, and the screen answers with the unable-to-get
        // toast.
        host.waitFor("the toast", () -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog must also be removed after the toast.
        assertNull(shadowOf(screen).getDialogById(3));
        // The playlist loads after the failure, so the rows come back once the adapter is set.
        host.waitFor("the playlist", () -> Screens.recycler(screen).getAdapter() != null);
        assertEquals("Track 1", Screens.rowTitle(screen, 0));
    }

    @Test
    public void aBadStatusPageIsNotFetchedAgainAndAMissingAssetShowsAToast() throws Exception {
        // Counts page requests, so the second Track info can be shown not to fetch again.
        AtomicInteger requests = new AtomicInteger();
        // Port 0 makes the server pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A plain HTML page with status 200, so the fetch succeeds but the screen finds no
            // status in it.
            byte[] body = "<html><body>Not a status page</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            // Audio391243, Audio391250 and Audio623741 each have their own callbacks.
            for (int row : new int[] {1, 2, 4}) {
                // Reset for each row, so each screen must fetch exactly once on its own.
                requests.set(0);
                ActivityController<Activity> controller = Screens.openFromDashboard(host, row);
                Activity screen = controller.get();
                PlaylistAdapter adapter = (PlaylistAdapter) Screens.recycler(screen).getAdapter();
                // The playlist's first track is a live stream, the second an asset not in the package.
                AudioItem live = adapter.getItem(0);
                // The adapter's items are changed in place, so the next menu pick uses the stream
                // URL.
                live.type = AudioItem.TrackType.LIVE_STREAM;
                live.uri = stream;
                adapter.getItem(1).uri = "missing.wav";

                chooseTrackInfo(screen, 0);
                assertEquals("Track 1", text(trackInfoDialog(screen), R.id.title_text));
                Bundle state = new Bundle();
                controller.saveInstanceState(state);
                // Saved state holds the URL that gave the bad page, under the key "LastBad7Html".
                assertEquals(stream, state.getString("LastBad7Html"));
                chooseTrackInfo(screen, 0);
                assertEquals("Track 1", text(trackInfoDialog(screen), R.id.title_text));
                // Still one request after two Track info picks, so the bad page was not fetched
                // again.
                assertEquals(1, requests.get());

                chooseTrackInfo(screen, 1);
                Dialog progress = ShadowDialog.getLatestDialog();
                host.waitFor("the toast", () -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
                assertNull(shadowOf(screen).getDialogById(3));
                // No info dialog follows a missing asset: the progress dialog stays the latest.
                assertSame(progress, ShadowDialog.getLatestDialog());
                // Cleared so the next row's wait cannot match this row's toast.
                ShadowToast.reset();
            }
        } finally {
            // Stopped with no delay, even when an assertion fails.
            server.stop(0);
        }
    }
}
