package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Body served at /song.mp3, compared byte for byte with the cached file.
     */
    private static final byte[] SONG = "ID3 a very short song".getBytes();
    /**
     * Action of the autoplay PendingIntent; plays() counts broadcasts carrying it.
     */
    private static final String PLAY = "test.PLAY";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Controllers in start order: services.get(0) is the first service a test started, and
     * tearDown destroys whatever is still listed.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, so base must be built from the bound address
        // after start rather than from a fixed number.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A fixed Content-Length of SONG.length makes the server send exactly those bytes,
            // which the download must reproduce.
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/broken.mp3", exchange -> {
            // A length of -1 sends the 500 status with no body at all.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The root is set before any service exists, so every cached file lands under the
        // temporary folder, which the download test checks through the file's parent.
        AudioCacheMap.setCacheRoot(new File(temp.getRoot(), "audio_cache").getPath());
        NetworkChecker.init(app);
        // Running paused AsyncTasks inline on the calling thread makes their results visible as
        // soon as the call that queued them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Services go first so that no download is still aimed at the server when it stops.
        for (ServiceController<AudioCacheService> controller : services)
            controller.destroy();
        server.stop(0);
    }

    /** A bound cache service with its cache file selected, as the screens do. */
    private AudioCacheService startCacheService(String cacheFile) {
        // The file is registered before the service is created and selected only after create has
        // run, the same order in every test.
        AudioCacheService.registerCache(cacheFile, null);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        controller.get().selectFile(cacheFile);
        return controller.get();
    }

    /** Runs the next intent started for the IntentService cls as the system would, then delivers its broadcasts. */
    private static void run(Class<? extends Service> cls) {
        Intent intent;
        // Started intents for other classes are thrown away; if no intent for cls was started, the
        // queue runs dry and the loop fails on a null intent.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        // Snapshot of the existing loopers, so that afterwards only the loopers the new
        // IntentService created, such as its worker thread's, are idled.
        Set<Looper> before = new HashSet<>(ShadowLooper.getAllLoopers());
        // Flags 0 and start id 1; for an IntentService this queues the intent on its worker looper
        // rather than handling it at once.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (!before.contains(looper))
                shadowOf(looper).idle();
        // Idled last so broadcasts and callbacks posted from the worker reach the main thread
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private long plays() {
        // Counts every PLAY broadcast the application recorded during the test, so the total is
        // cumulative: 1 after the download, 2 after the replay.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> PLAY.equals(i.getAction())).count();
    }

    @Test
    public void downloadStoresThePlayableFileAndDeleteRemovesIt() throws Exception {
        AudioCacheService service = startCacheService("download.dat");
        String url = base + "/song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent(PLAY), PendingIntent.FLAG_IMMUTABLE);

        // A download refused for having no network shows no notification that would stay up
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connected state can be restored once the offline case has been checked.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(service.download(url, false, true, play));
        assertNull(shadowOf(service).getLastForegroundNotification());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play);
        // The download goes through onStartCommand with ACTION_DOWNLOAD; the file appears only
        // after run executes the FileDownloader it started.
        services.get(0).withIntent(download).startCommand(0, 1);
        run(FileDownloader.class);
        File file = new File(service.getFilePath(url));
        assertTrue(service.isCached(url));
        assertEquals(new File(temp.getRoot(), "audio_cache"), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(1, plays());
        assertTrue(shadowOf(service).isForegroundStopped());

        // "Download and play" on a cached item plays it at once
        assertTrue(service.download(url, false, true, play));
        // The count rises from 1 to 2 with no new run call, so a cached item fires its
        // PendingIntent without a download.
        assertEquals(2, plays());

        assertTrue(service.deleteCachedFile(url));
        // Idled so that any work the delete posted to the main looper has finished before the file
        // is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void serverErrorIsReportedWithItsMessageAndKey() {
        AudioCacheService service = startCacheService("error.dat");
        List<Intent> errors = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ERROR);
        // Adding the DEFAULT category lets the filter match error broadcasts that carry that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        String url = base + "/broken.mp3";
        // The finally block unregisters the receiver even when an assertion inside fails.
        try {
            // True only means the request was accepted; the 500 is reported later, when
            // FileDownloader runs.
            assertTrue(service.downloadDefault(url));
            run(FileDownloader.class);
        } finally {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        assertEquals(1, errors.size());
        assertEquals(url, errors.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(errors.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("500"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedIndexIsReadBackAfterARestart() {
        AudioCacheService first = startCacheService("index.dat");
        String key = base + "/song.mp3";
        first.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        first.setDownloadedFlag(key, true);
        first.setPosition(key, 4321);
        // ACTION_SAVE_CACHE starts AudioCacheSaver, which writes the index once run executes it.
        first.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        run(AudioCacheSaver.class);
        // Removed as well as destroyed, so tearDown does not destroy it a second time and the
        // second service becomes services.get(0).
        services.remove(0).destroy();
        AudioCacheService.registerCache("index.dat", null);

        AudioCacheService second = startCacheService("index.dat");
        // The loader runs for the second service; key, flag, state and position 4321 must all come
        // back as the first service saved them.
        run(AudioCacheLoader.class);
        CacheItem item = second.getItem(key);
        assertEquals(key, item.key);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(4321, item.position);
    }
}
