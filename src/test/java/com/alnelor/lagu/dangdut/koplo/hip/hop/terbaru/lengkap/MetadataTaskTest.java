/*
 * Checks the three metadata tasks against fakes. RemoteMetadataTask reads a listener status page
 * from a local HTTP server, and StreamMetadataTask and AssetMetadataTask read tags through
 * Robolectric's MediaMetadataRetriever shadow. setUp makes AsyncTask run doInBackground inline at
 * execute, so each test only has to idle the main looper to receive its callbacks. The server
 * answers every path with the shared page and httpStatus fields and records the path it was asked
 * for. A test therefore sets those fields before execute and reads requestedPath afterwards.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    private HttpServer server;
    /**
     * These are volatile because the server handler reads them on its dispatcher thread while the
     * tests write them on the JUnit thread; the status stays 200 unless a test changes it.
     */
    private volatile int httpStatus = 200;
    private volatile String page;
    private volatile String requestedPath;
    /**
     * The stream path is "/;stream.mp3", but the status-page test shows the task asks the same
     * host and port for /7.html instead.
     */
    private String streamUri;

    @Before
    public void setUp() throws Exception {
        // doInBackground runs at execute; onPostExecute when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which streamUri reads back after start; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requestedPath = exchange.getRequestURI().getPath();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, not its character count, so
            // non-ASCII titles would still be framed correctly.
            exchange.sendResponseHeaders(httpStatus, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends this response so the server can take the next task's
            // request.
            exchange.close();
        });
        server.start();
        streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void statusPageFillsListenersBitrateAndSongTitle() {
        // Six comma-separated numbers come first, then the title; the title has its own comma and
        // an &amp; entity, so the task must keep everything after the sixth comma and unescape it.
        page = "<html><body>12,1,30,100,9,128,Artist - Song, live &amp; loud</body></html>";
        ResolvedTrack[] result = new ResolvedTrack[1];
        new RemoteMetadataTask(info -> result[0] = info).execute(streamUri);
        // Runs the queued onPostExecute, which hands the track to the lambda.
        ShadowLooper.idleMainLooper();

        assertEquals("/7.html", requestedPath);
        ResolvedTrack track = result[0];
        assertEquals("Artist - Song, live & loud", track.getTitle());
        // The fields follow the page's order: 12 current, 1 status, 30 peak, 100 max, 9 unique
        // listeners and 128 bitrate.
        assertArrayEquals(new int[] {12, 1, 30, 100, 9, 128}, new int[] {track.currentListeners,
                track.status, track.peakListeners, track.maxListeners, track.uniqueListeners, track.bitrate});
    }

    @Test
    public void failuresReportTheirCodeAndThenTheEmptyTrack() {
        List<String> calls = new ArrayList<>();
        RemoteMetadataTask.LoadCallback callback = new RemoteMetadataTask.LoadCallback() {
            @Override
            public void onResolved(ResolvedTrack track) {
                calls.add(track == ResolvedTrack.empty() ? "empty" : track.getTitle());
            }

            @Override
            public void onError(String badUri, int code) {
                calls.add(badUri + " " + code);
            }
        };
        // A body without the numeric fields gives code -1, and a 404 status gives -3; in both
        // cases onError comes before onResolved receives the empty track.
        page = "<html><body>Not a status page</body></html>";
        new RemoteMetadataTask(callback).execute(streamUri);
        ShadowLooper.idleMainLooper();
        assertEquals(asList(streamUri + " -1", "empty"), calls);

        calls.clear();
        httpStatus = 404;
        new RemoteMetadataTask(callback).execute(streamUri);
        ShadowLooper.idleMainLooper();
        assertEquals(asList(streamUri + " -3", "empty"), calls);

        // A Listener keeps the default onError and still gets a result.
        ResolvedTrack[] result = new ResolvedTrack[1];
        new RemoteMetadataTask(info -> result[0] = info).execute(streamUri);
        ShadowLooper.idleMainLooper();
        // The empty track is compared by identity, so ResolvedTrack.empty() must return one shared
        // instance.
        assertSame(ResolvedTrack.empty(), result[0]);
    }

    @Test
    public void fileTasksDeliverTheTagsOrNullWhenUnreadable() throws Exception {
        String path = "/sdcard/Music/song.mp3";
        // The shadow serves these tags only for this exact path string, so the task must pass the
        // path through unchanged.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String[] tags = new String[4];
        // StreamMetadataTask takes either this four-string callback or, as below, one that
        // receives a whole TrackInfo.
        new StreamMetadataTask((title, album, artist, year) -> {
            tags[0] = title;
            tags[1] = album;
            tags[2] = artist;
            tags[3] = year;
        }).execute(path);

        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio391238/playlist_2/track_1.wav");
        // The shadow keys asset metadata by descriptor, offset and length, so this DataSource has
        // to match what AssetMetadataTask gives the retriever.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        TrackInfo[] info = new TrackInfo[2];
        new AssetMetadataTask(result -> info[0] = result).execute(asset);

        String broken = "/sdcard/Music/broken.mp3";
        // Setting this path as the data source throws, and the task must turn that into a null
        // result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        // A non-null placeholder, so assertNull proves the callback ran with null rather than
        // never running.
        info[1] = new TrackInfo();
        new StreamMetadataTask(result -> info[1] = result).execute(broken);
        // One idle delivers all three queued onPostExecute calls.
        ShadowLooper.idleMainLooper();

        assertArrayEquals(new String[] {"Song", "Album", "Artist", "1999"}, tags);
        assertArrayEquals(new String[] {"Asset artist", "Asset album", "2001"},
                new String[] {info[0].artist, info[0].album, info[0].year});
        // The asset task must close the descriptor once it has read the tags.
        assertFalse(asset.getFileDescriptor().valid());
        assertNull(info[1]);
    }
}
