/*
 * Unit-checks Playlist: stepping next and previous under each repeat mode, shuffling, whether a
 * track list is expandable, and expanding an HTTP playlist entry into tracks. The helpers build a
 * three-item asset playlist, a, b and c, with each name used as file, title and description. The
 * HTTP case serves an M3U from a local server on a free port and checks that relative entries
 * resolve against it and that a missing list makes build return null.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist.PlaylistExpander expand(String[] files, String[] types) {
        // The same array serves as files, titles and descriptions, so each item's uri and title
        // equal its name.
        return new Playlist.PlaylistExpander("id", "folder").expand(files, files, files, types);
    }

    private static Playlist abc(Playlist.RepeatMode repeat, int current) {
        Playlist p = expand(new String[]{"a", "b", "c"}, new String[]{"asset", "asset", "asset"}).build();
        p.repeatMode = repeat;
        p.setCurrentIndex(current);
        return p;
    }

    @Test
    public void nextAndPreviousHonourTheRepeatModeAtTheEnds() {
        Playlist off = abc(Playlist.RepeatMode.OFF, 2);
        // Under OFF, an automatic advance past the last track fails and leaves the index at 2;
        // previous from index 0 fails too.
        assertFalse(off.next(Playlist.TriggerType.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertTrue(off.next(Playlist.TriggerType.MANUAL));
        assertEquals(1, off.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next goes from 2 to 0 and previous from 0 back to 2.
        Playlist all = abc(Playlist.RepeatMode.ALL_TRACKS, 2);
        assertTrue(all.next(Playlist.TriggerType.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        // ONE_TRACK repeats only on an automatic advance; a manual next still moves on and wraps
        // from 2 to 0.
        Playlist one = abc(Playlist.RepeatMode.ONE_TRACK, 2);
        assertTrue(one.next(Playlist.TriggerType.AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.next(Playlist.TriggerType.MANUAL));
        assertEquals(0, one.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        Playlist p = abc(Playlist.RepeatMode.OFF, 1);
        // Shuffle is random, so ten rounds make it unlikely that "b" stays current by chance.
        for (int i = 0; i < 10; i++) {
            p.shuffle();
            assertEquals("b", p.getCurrentItem().uri);
            assertEquals(3, p.size());
            assertTrue(p.indexOfUri("a") >= 0 && p.indexOfUri("c") >= 0);
        }
    }

    @Test
    public void onlyAPlaylistEntryMakesTheTracksExpandable() {
        Context context = RuntimeEnvironment.getApplication();
        // Only the first types array here holds a playlist entry; the second holds plain tracks
        // only.
        assertTrue(Playlist.isExpandable(context, R.array.Audio623741_track_types, R.array.Audio623741_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio391250_track_types, R.array.Audio391250_track_files));
    }

    @Test
    public void expandDownloadsAnHttpListAndFailsOnAMissingOne() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The address is bound at create, so the port is known before start and the M3U can name
        // the server's own URL.
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/list.m3u", exchange -> {
            // Two entries: a relative song.mp3 with an EXTINF title, and an absolute /live URL
            // with none.
            byte[] body = ("#EXTM3U\n#EXTINF:-1,Song\nsong.mp3\n" + base + "/live\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Playlist p = expand(new String[]{"intro.wav", base + "/list.m3u"}, new String[]{"asset", "playlist"}).build();
            // The intro asset plus the two list entries make three items.
            assertEquals(3, p.size());
            // The relative entry is resolved against the list's URL.
            assertEquals(base + "/song.mp3", p.getUri(1));
            assertEquals("Song", p.getItem(1).title);
            assertTrue(p.getItem(1).isCacheable());
            assertTrue(p.getItem(2).type.isLive());

            // No context serves /gone.m3u, so the server answers 404, and build returns null
            // rather than a partial playlist.
            assertNull(expand(new String[]{base + "/gone.m3u"}, new String[]{"playlist"}).build());
        } finally {
            server.stop(0);
        }
    }
}
