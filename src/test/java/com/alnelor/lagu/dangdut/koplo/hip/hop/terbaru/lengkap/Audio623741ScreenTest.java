/*
 * Robolectric tests that open the Audio623741 screen with Screens.openFromDashboard and check its
 * playback controls, menu and playlist manager against the AudioService that ServiceHost binds.
 * Before each test the host registers a receiver for the manager's four reply broadcasts,
 * recording each one with the status readStatus gives at that moment, then binds the services and
 * opens the screen; after each test the host is closed. Steps wait on conditions through
 * host.waitFor rather than fixed delays. Several tests first wait for the initial save, so the
 * first-start load and expand do not overlap their own steps.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio623741 screen, opened from the Dashboard. */
@RunWith(RobolectricTestRunner.class)
public class Audio623741ScreenTest {

    /**
     * Replies are this prefix plus "broadcast." and a name, and commands are this prefix plus
     * "action." and a name, as the filter and the delivered checks build them.
     */
    private static final String MANAGER = "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.Audio623741.PlaylistManager.";

    private ServiceHost host;
    private AudioService audio;
    private ActivityController<Activity> controller;
    private Activity screen;
    /** The manager's broadcasts, with the status it stored, as the screen receives them. */
    private final List<String> managerReplies = new ArrayList<>();

    @Before
    public void open() throws Exception {
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        // The screen's four possible manager replies; the other statuses show up only through
        // readStatus.
        for (String reply : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(MANAGER + "broadcast." + reply);
        }
        // Replies sent with CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cuts the prefix and the 10 characters of "broadcast.", leaving a name such as
                // PLAYLIST_SAVED, then adds the stored status, giving entries such as
                // "PLAYLIST_LOADED FRESH".
                managerReplies.add(intent.getAction().substring(MANAGER.length() + 10) + " "
                        + Audio623741_PlaylistManager.readStatus(host.app));
            }
        }, filter);
        // Bound before the screen opens; the tests then query audio directly for the playback
        // state.
        audio = host.bindAudioServices();
        controller = Screens.openFromDashboard(host, 4);
        screen = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so each test starts with a new host.
        host.close();
    }

    private void play(int row) {
        Screens.row(screen, row).performClick();
        // The click reaches the service asynchronously, so the helper waits until the service
        // reports playing.
        host.waitFor("playing", () -> audio.isPlaying());
    }

    private String playing() {
        return audio.getCurrentItem().title;
    }

    @Test
    public void listShowsThePlaylistAndARowTapPlaysIt() {
        // The playlist holds three rows, Track 1 to Track 3 in saved order.
        assertEquals(3, Screens.recycler(screen).getAdapter().getItemCount());
        assertEquals("Track 1", Screens.rowTitle(screen, 0));
        play(1);
        assertEquals("Track 2", playing());
        host.waitFor("the playing mark", () -> Screens.row(screen, 1).findViewById(R.id.track_row_state).getVisibility() == View.VISIBLE);
        host.waitFor("the controls", () -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Track 2", Screens.text(screen, R.id.track_title));
        // "0:03" is how TimeFormatter writes any time from 3000 to 3999 ms.
        assertEquals("0:03", Screens.text(screen, R.id.time_total));
        screen.findViewById(R.id.pause).performClick();
        // Pausing must also swap the buttons back, with play shown again.
        host.waitFor("paused", () -> audio.isPaused());
        host.waitFor("the play button", () -> screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }

    @Test
    public void nextPreviousAndTheSeekBarDriveTheService() {
        play(0);
        screen.findViewById(R.id.next).performClick();
        host.waitFor("the next track", () -> "Track 2".equals(playing()) && audio.isPlaying());
        screen.findViewById(R.id.prev).performClick();
        host.waitFor("the previous track", () -> "Track 1".equals(playing()) && audio.isPlaying());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 1500 ms is shown as
        // 0:01 because partial seconds are dropped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.waitFor("the seek", () -> audio.getCurrentPosition() >= 1500);
        assertEquals("0:01", Screens.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // The toasts reveal the modes: one repeat tap gives the current-song message, a second
        // gives ALL_TRACKS, then the menu sets ONE_TRACK and turns shuffle off.
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);

        // recreate rebuilds the activity, so repeat ONE_TRACK and shuffle off must come back from
        // what was kept.
        controller.recreate();
        screen = controller.get();
        // Runs pending work so the rebuilt screen has settled before it is tapped.
        host.pump();
        screen.findViewById(R.id.indicator_repeat).performClick();
        // From ONE_TRACK a tap moves to all songs, and from shuffle off a tap turns it on, which
        // shows both modes survived the restart.
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopShareAndGoToCurrentTrack() {
        play(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        // The next started activity is the send intent itself, not a chooser, and its text names
        // the playing track.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Track 1"), share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        // Stop must reach the service as well as the screen.
        host.waitFor("stopped", () -> audio.isStopped());
    }

    @Test
    public void refreshExpandsThroughThePlaylistManager() {
        // First start: no saved playlist, so it is loaded, not found, then expanded and saved.
        host.waitFor("the saved playlist", () -> managerReplies.stream().anyMatch(r -> r.startsWith("PLAYLIST_SAVED")));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", managerReplies.get(0));
        // Compares positions in host.delivered, so the LOAD action must be recorded ahead of the
        // EXPAND one.
        assertTrue(host.delivered.indexOf(MANAGER + "action.LOAD") < host.delivered.indexOf(MANAGER + "action.EXPAND"));
        managerReplies.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.waitFor("the refreshed playlist", () -> managerReplies.stream().anyMatch(r -> r.startsWith("PLAYLIST_SAVED")));
        // Refresh goes straight to expanding, so its first reply is PLAYLIST_EXPANDED rather than
        // a load result.
        assertTrue(managerReplies.get(0).startsWith("PLAYLIST_EXPANDED"));

        // The next start finds the fresh file.
        managerReplies.clear();
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) (Class<?>) Audio623741.class;
        Screens.start(host, type, new Intent(screen, Audio623741.class));
        // The saved file is found FRESH, so the new screen's first reply is a successful load.
        assertEquals("PLAYLIST_LOADED FRESH", managerReplies.get(0));
    }

    @Test
    public void afterShuffleRowsPlayWhatTheyShowAndRefreshKeepsThePlayingTrackCurrent() {
        // Waits for the first-start save so its expand cannot overlap the shuffle and refresh
        // below.
        host.waitFor("the saved playlist", () -> managerReplies.stream().anyMatch(r -> r.startsWith("PLAYLIST_SAVED")));
        play(1);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // Rows are tapped from last to first, each title read just before its tap, so every row
        // must play the title it shows after shuffling.
        for (int row = 2; row >= 0; row--) {
            String title = Screens.rowTitle(screen, row);
            Screens.row(screen, row).performClick();
            host.waitFor(title, () -> title.equals(playing()) && audio.isPlaying());
        }
        // Shuffle put Track 2 first; the refreshed list holds it second, so Track 3 follows it.
        managerReplies.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.waitFor("the refreshed playlist", () -> managerReplies.stream().anyMatch(r -> r.startsWith("PLAYLIST_SAVED")));
        // Next must follow the refreshed order, not the shuffled one.
        screen.findViewById(R.id.next).performClick();
        host.waitFor("the track after Track 2", () -> "Track 3".equals(playing()) && audio.isPlaying());
    }

    @Test
    public void reopenedScreenKeepsThePlayingTrackCurrent() throws Exception {
        host.waitFor("the saved playlist", () -> managerReplies.stream().anyMatch(r -> r.startsWith("PLAYLIST_SAVED")));
        play(1);
        // Back and the full pause, stop and destroy close the first screen while the service keeps
        // playing.
        screen.onBackPressed();
        controller.pause().stop().destroy();
        controller = Screens.openFromDashboard(host, 4);
        screen = controller.get();
        // The reopened screen must mark row 1 as playing and advance from Track 2.
        host.waitFor("the playing mark", () -> Screens.row(screen, 1).findViewById(R.id.track_row_state).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.next).performClick();
        host.waitFor("the track after Track 2", () -> "Track 3".equals(playing()) && audio.isPlaying());
    }

    @Test
    public void upReturnsToTheDashboard() {
        // android.R.id.home is the Up button; it must start the Dashboard with CLEAR_TOP and
        // finish this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
