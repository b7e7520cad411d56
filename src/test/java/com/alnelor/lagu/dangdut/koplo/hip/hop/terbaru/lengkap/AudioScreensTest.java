/*
 * Opens each of the four screens from the dashboard through the Screens helpers and checks that
 * its list, row taps, shuffle and repeat indicators and the autoplay extra all act on one
 * AudioService bound by a ServiceHost. SCREENS and TITLES are parallel arrays indexed by dashboard
 * row. A track counts as playing only when the service is playing, its playlist id is the screen's
 * full class name and the current title matches. Each loop closes the screen and pumps the host
 * before opening the next row, so state left by one screen is what the next one starts from.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the screens Audio391238, Audio391243, Audio391250 and Audio391263 (Dashboard rows 0..3). */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * Index i is dashboard row i, and TITLES[i] holds that screen's title array.
     */
    private static final Class<?>[] SCREENS = {Audio391238.class, Audio391243.class, Audio391250.class, Audio391263.class};
    private static final int[] TITLES = {R.array.Audio391238_track_titles, R.array.Audio391243_track_titles,
            R.array.Audio391250_track_titles, R.array.Audio391263_track_titles};

    private ServiceHost host;
    private AudioService audio;

    @Before
    public void bind() {
        host = new ServiceHost();
        // One binding per test, closed again in tearDown.
        audio = host.bindAudioServices();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private void waitForPlaying(Class<?> screen, String title) {
        // Matching on the playlist id as well as the title means a track with the same title from
        // another screen's playlist does not count.
        host.waitFor(title + " of " + screen.getSimpleName(), () -> audio.isPlaying()
                && screen.getName().equals(audio.getPlaylist().id) && title.equals(audio.getCurrentItem().title));
    }

    private void close(ActivityController<Activity> controller) {
        // The lifecycle runs in order pause, stop, destroy, and the host is pumped before the next
        // screen opens.
        controller.pause().stop().destroy();
        host.pump();
    }

    @Test
    public void eachScreenShowsItsOwnPlaylistAndPlaysATappedRow() throws Exception {
        for (int row = 0; row < SCREENS.length; row++) {
            ActivityController<Activity> controller = Screens.openFromDashboard(host, row);
            Activity screen = controller.get();
            assertEquals(SCREENS[row], screen.getClass());
            String[] titles = screen.getResources().getStringArray(TITLES[row]);
            assertEquals(titles.length, Screens.recycler(screen).getAdapter().getItemCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], Screens.rowTitle(screen, i));
            }
            // Row 1, the second row, so a wrong row-to-track mapping cannot pass by playing the
            // first track.
            Screens.row(screen, 1).performClick();
            waitForPlaying(SCREENS[row], titles[1]);
            close(controller);
        }
    }

    @Test
    public void afterShuffleOnEachRowPlaysTheTrackItShows() throws Exception {
        for (int row = 0; row < SCREENS.length; row++) {
            ActivityController<Activity> controller = Screens.openFromDashboard(host, row);
            Activity screen = controller.get();
            Screens.row(screen, 1).performClick();
            host.waitFor("playing", () -> audio.isPlaying());
            // Shuffle moves the playing track to the front, so the rows must be redrawn.
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            // Rows are walked from last to first and each title is read just before its click, so
            // every tap must play what that row shows after shuffle reordered the list.
            for (int i = Screens.recycler(screen).getAdapter().getItemCount() - 1; i >= 0; i--) {
                String title = Screens.rowTitle(screen, i);
                Screens.row(screen, i).performClick();
                waitForPlaying(SCREENS[row], title);
            }
            close(controller);
        }
    }

    @Test
    public void shuffleAndRepeatChosenInOneScreenAreWhereTheNextStarts() throws Exception {
        int[] shuffle = {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off};
        int[] repeat = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int row = 0; row < SCREENS.length; row++) {
            ActivityController<Activity> controller = Screens.openFromDashboard(host, row);
            Activity screen = controller.get();
            screen.findViewById(R.id.indicator_shuffle).performClick();
            // The setting carries from screen to screen, so the toast expected alternates: rows 0
            // and 2 turn shuffle on, rows 1 and 3 off; repeat cycles with row % 3, so row 0 gives
            // current song, 1 all songs, 2 off and row 3 current song again.
            assertEquals(SCREENS[row].getSimpleName(), screen.getString(shuffle[row % 2]), ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(SCREENS[row].getSimpleName(), screen.getString(repeat[row % 3]), ShadowToast.getTextOfLatestToast());
            close(controller);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anAutoPlayTrackExtraStartsThatTrackOnceBound() {
        for (int row = 0; row < SCREENS.length; row++) {
            Class<Activity> type = (Class<Activity>) SCREENS[row];
            // AutoPlayTrack 1 must start the second title of that screen's array without any tap.
            ActivityController<Activity> controller = Screens.start(host, type,
                    new Intent(host.app, type).putExtra("AutoPlayTrack", 1));
            Activity screen = controller.get();
            waitForPlaying(type, screen.getResources().getStringArray(TITLES[row])[1]);
            // Stopping before the screen closes makes each row start from a stopped service.
            shadowOf(screen).clickMenuItem(R.id.stop);
            host.waitFor("stopped", () -> audio.isStopped());
            close(controller);
        }
    }
}
