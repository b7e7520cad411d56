/*
 * Tests AudioService and SoundboardService by sending them action intents and reading the local
 * broadcasts they emit. setUp makes every media source last 5000 ms and prepare in 100 ms, and
 * records each broadcast in events as a short word: the state name, "text:" plus the now-playing
 * text, "track", or "error:" plus the message. bind creates the service from a START intent, takes
 * it out of its binder, hands it a playlist and turns autostart off; send delivers one action and
 * advances the main looper 200 ms so preparation can finish. Each check compares the comma-joined
 * events, which eventsAndClear empties for the next step.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PKG = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap";
    /**
     * The length of every track; advancing the looper by DURATION + 200 ms carries a playing track
     * past its end.
     */
    private static final int DURATION = 5000;

    private final List<String> events = new ArrayList<>();
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The host's media: every source lasts 5 s and prepares in 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every source gets the same duration and a 100 ms preparation delay, which send's
                // 200 ms advance covers.
                return new ShadowMediaPlayer.MediaInfo(DURATION, 100);
            }
        });
        IntentFilter filter = new IntentFilter(PKG + ".broadcast.STATE_CHANGED");
        filter.addAction(PKG + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PKG + ".broadcast.TRACK_CHANGED");
        filter.addAction(PKG + ".broadcast.ERROR");
        // With the DEFAULT category in the filter, broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The filter admits only four actions, so the final else receives only ERROR
                // broadcasts.
                if (action.endsWith("STATE_CHANGED")) {
                    events.add(intent.getStringExtra(PKG + ".extra.STATE"));
                } else if (action.endsWith("NOW_PLAYING_TEXT_CHANGED")) {
                    events.add("text:" + intent.getStringExtra(PKG + ".extra.NOW_PLAYING_TEXT"));
                } else if (action.endsWith("TRACK_CHANGED")) {
                    events.add("track");
                } else {
                    events.add("error:" + intent.getStringExtra(PKG + ".extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
    }

    /**
     * Binds the service as a screen does and hands it a playlist of the given tracks.
     */
    private void bind(Class<? extends AudioService> serviceClass, String types, String... files) {
        // Titles are "Track 1" to "Track n", which is why expected strings read "text:Track 1".
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + (i + 1);
        }
        // Reuses the id and name of Audio391250, leaves every description null, and needs types to
        // split on commas into one entry per file, for example "file,file" for two files.
        bind(serviceClass, new Playlist.PlaylistExpander(PKG + ".Audio391250", "Audio391250/playlist_4")
                .expand(files, titles, new String[files.length], types.split(",")).build());
    }

    private void bind(Class<? extends AudioService> serviceClass, Playlist handedOver) {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(PKG + ".audio.action.START", null, ctx, serviceClass);
        bind.putExtra(PKG + ".extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(serviceClass, bind).create();
        // The service object is taken from the reference held by the returned binder, the same way
        // a screen reaches it.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceReference.get();
        playlist = handedOver;
        service.setPlaylist(playlist);
        // Start position 0 and autostart off mean nothing plays until a play intent arrives, so
        // events stays empty after binding.
        service.startPosition = 0;
        service.setAutoStart(false);
    }

    private void send(String action, int track) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        // A negative track sends the bare action, as skip, rewind, pause and stop are sent;
        // otherwise the track index and player type 0 go with it.
        if (track >= 0) {
            intent.putExtra(PKG + ".extra.TRACK_INDEX", track);
            intent.putExtra(PKG + ".extra.PLAYER_TYPE", 0);
        }
        controller.withIntent(intent).startCommand(0, 1);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    private String eventsAndClear() {
        // Joined with commas; when no broadcast came, the result is the empty string.
        String s = String.join(",", events);
        events.clear();
        return s;
    }

    @Test
    public void playsTrackOneThenSkipsRewindsPausesAndStops() {
        // The playlist Audio391250 builds from its arrays: two asset tracks.
        Context ctx = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
        expander.name = "Audio391250/playlist_4";
        expander = expander.fromResources(ctx, R.array.Audio391250_track_files, R.array.Audio391250_track_titles,
                R.array.Audio391250_track_descriptions, R.array.Audio391250_track_types);
        expander.id = PKG + ".Audio391250";
        bind(AudioService.class, expander.build());
        send(service.getPlayAction(), 0);
        // A fresh start always reports track change, then text, then Preparing, then Playing, in
        // that order.
        assertEquals("track,text:Track 1,Preparing,Playing", eventsAndClear());
        assertEquals("Track 1", service.getNowPlayingText());

        send(service.getSkipAction(), -1);
        assertEquals("track,text:Track 2,Preparing,Playing", eventsAndClear());
        send(service.getRewindAction(), -1);
        assertEquals("track,text:Track 1,Preparing,Playing", eventsAndClear());
        assertEquals(0, playlist.getCurrentIndex());

        send(service.getPauseAction(), -1);
        assertEquals("Paused", eventsAndClear());
        // Resuming a paused track reports only Playing, with no track change or preparation.
        send(service.getPlayAction(), 0);
        assertEquals("Playing", eventsAndClear());
        send(service.getStopAction(), -1);
        // Stop clears the now-playing text, which shows as an empty "text:" entry, and leaves no
        // current item.
        assertEquals("Stopped,text:", eventsAndClear());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void completionMovesOnByTheRepeatMode() {
        bind(AudioService.class, "file,file", "/sdcard/one.mp3", "/sdcard/two.mp3");
        // With ONE_TRACK while track index 1 plays, reaching the end restarts Track 2 itself.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        eventsAndClear();
        ShadowLooper.idleMainLooper(DURATION + 200, TimeUnit.MILLISECONDS);
        assertEquals("track,text:Track 2,Preparing,Playing", eventsAndClear());

        // With ALL_TRACKS the end of Track 2, the last item, wraps round to Track 1.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        ShadowLooper.idleMainLooper(DURATION + 200, TimeUnit.MILLISECONDS);
        assertEquals("track,text:Track 1,Preparing,Playing", eventsAndClear());

        // With OFF, Track 1 moves on to Track 2, and the end of that last track stops playback.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        ShadowLooper.idleMainLooper(DURATION + 200, TimeUnit.MILLISECONDS);
        assertEquals("track,text:Track 2,Preparing,Playing", eventsAndClear());
        ShadowLooper.idleMainLooper(DURATION + 200, TimeUnit.MILLISECONDS);
        assertEquals("Stopped,text:", eventsAndClear());
    }

    @Test
    public void playForAnotherPlaylistWaitsUntilItsManagerLoadedIt() {
        bind(AudioService.class, "file", "/sdcard/one.mp3");
        Context ctx = RuntimeEnvironment.getApplication();
        Intent play = new Intent(service.getPlayAction(), null, ctx, AudioService.class);
        play.putExtra(PKG + ".extra.TRACK_INDEX", 1);
        // The play asks for index 1 of a playlist the service does not hold and carries a
        // PendingIntent that starts that playlist's manager.
        play.putExtra(PKG + ".extra.PLAYLIST_ID", PKG + ".Audio623741");
        Intent load = new Intent().setClassName(ctx, PKG + ".Audio623741_PlaylistManager");
        play.putExtra(PKG + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // Rather than playing, the service stays stopped and fires the load intent, whose
        // component is the next started service.
        assertTrue(service.isStopped());
        assertEquals(load.getComponent(), Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());

        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(PKG + ".Audio623741", "Audio623741/playlist_1");
        // Once the loaded playlist is delivered, the waiting request resumes: after 200 ms the
        // service holds the new playlist and plays index 1, titled "B".
        AudioService.onPlaylistLoaded(other.expand(new String[] {"/sdcard/a.mp3", "/sdcard/b.mp3"},
                new String[] {"A", "B"}, new String[2], new String[] {"file", "file"}).build());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(PKG + ".Audio623741", service.getPlaylist().id);
        assertEquals("B", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anItemThatCannotBeOpenedGivesError() {
        bind(AudioService.class, "asset", "missing.wav");
        send(service.getPlayAction(), 0);
        // A missing asset produces Stopped and a cleared text before the error broadcast, and the
        // service is left stopped.
        assertEquals("Stopped,text:,error:Unable to play Track 1", eventsAndClear());
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardRestartsPausesStopsPlaysUrlsAndPausesWhenNoisy() {
        bind(SoundboardService.class, "file", "/sdcard/one.mp3");
        send(SoundboardService.ACTION_PLAY, 0);
        // it asks for lasting focus, not a transient one
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, Shadows.shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        // After 2000 ms of playing the position has reached at least 2000, so the check below can
        // tell a restart from a resume.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertTrue(service.getCurrentPosition() >= 2000);
        eventsAndClear();
        // A second play on the track already playing starts it again from near zero instead of
        // continuing.
        send(SoundboardService.ACTION_PLAY, 0);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 1000);

        // The becoming-noisy broadcast pauses a playing service.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertEquals("Paused", eventsAndClear());
        send(SoundboardService.ACTION_PLAY, 0);
        send(SoundboardService.ACTION_PAUSE, -1);
        assertEquals("Playing,Paused", eventsAndClear());
        send(SoundboardService.ACTION_STOP, -1);
        assertEquals("Stopped,text:", eventsAndClear());
        // After stop the same broadcast produces no event at all.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertEquals("", eventsAndClear());

        // ACTION_URL carries the address as intent data; it becomes the now-playing text and plays
        // through the usual track, Preparing, Playing sequence.
        Intent url = new Intent(SoundboardService.ACTION_URL, Uri.parse("http://localhost/sound.mp3"),
                RuntimeEnvironment.getApplication(), SoundboardService.class);
        controller.withIntent(url).startCommand(0, 2);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("track,text:http://localhost/sound.mp3,Preparing,Playing", eventsAndClear());
    }
}
