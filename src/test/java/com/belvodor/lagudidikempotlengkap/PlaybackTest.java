/*
 * Runs each screen class, one per parameterized run, through its player views and menus against
 * the real AudioService held by a Host. openScreen sets the MediaPlayer timing, builds the Host
 * and launches the screen before each test. Time moves only through run, which advances the main
 * looper by the given milliseconds and then pumps the services' starts. Every tap and menu choice
 * is therefore followed by a 200 ms run that outlasts the 100 ms preparing. The static open, run,
 * row, tap and text helpers are shared with AudioServiceTest.
 */
package com.belvodor.lagudidikempotlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The player jobs of each screen, through its views and menus and the real AudioService, with
 * Robolectric's MediaPlayer playing every track for 10 s after 100 ms of preparing.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PlaybackTest {
    /**
     * Titles of the six expanded tracks in list order. The shuffle check compares the played
     * titles against these.
     */
    static final String[] TITLES = {"Track 1", "Track 2", "Track 3", "Radio", "Bonus track", "Track 5"};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row is one run; its single element is the screen class passed to the constructor.
        return Arrays.asList(new Object[][] {{Audio568751.class}, {Audio568753.class}});
    }

    private final Class<? extends Activity> type;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public PlaybackTest(Class<? extends Activity> type) {
        this.type = type;
    }

    @Before
    public void openScreen() {
        // Set before Host builds AudioService, so every track is 10000 ms long and prepares in 100
        // ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 100));
        host = new Host();
        controller = open(host, type);
        screen = controller.get();
    }

    static ActivityController<? extends Activity> open(Host host, Class<? extends Activity> type) {
        return host.launch(type.getSimpleName());
    }

    /** Lets the player and the screen run for ms, delivering the services' starts. */
    static void run(Host host, long ms) {
        // Advances the looper clock and runs what falls due, such as track completions and screen
        // updates. pump then delivers the starts those made.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        host.pump();
    }

    private void run(long ms) {
        run(host, ms);
    }

    /** Runs past the end of the playing track and the next one's preparing. */
    private void playToEnd() {
        // With duration 10000 and position 3000, this runs 7150 ms: 7000 to the end plus 150 to
        // cover the next track's 100 ms preparing.
        run(host.audio.getDuration() - host.audio.getPosition() + 150);
    }

    static View row(Activity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The holder exists only for rows already laid out. The tests rely on all six rows fitting
        // the configured screen size.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Taps a view and lets the track it starts prepare. */
    static void tap(Host host, View view) {
        // performClick returns false when the view has no click listener, so a tap that does
        // nothing fails here.
        assertTrue(view.performClick());
        // The start that the click recorded reaches the service before the clock advances.
        host.pump();
        run(host, 200);
    }

    private void tap(View view) {
        tap(host, view);
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.pump();
        run(200);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen, id);
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean rowPlays(int index) {
        return row(screen, index).findViewById(R.id.row_indicator).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tapRowPlaysIt() {
        tap(row(screen, 1));

        assertTrue(host.audio.isPlaying());
        assertEquals("Track 2", text(R.id.track_title));
        // 10000 ms is shown as 0:10, and the same value becomes the bar's maximum.
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(10_000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        assertTrue(rowPlays(1));
        assertFalse(rowPlays(0));
        run(3000);
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 3000);

        // The service plays in the foreground; its notification opens this screen.
        Notification notification = shadowOf(host.audio).getLastForegroundNotification();
        assertEquals("Track 2", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // getSavedIntent exposes the intent inside the PendingIntent, so the test can check which
        // screen it opens and its flag.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(type.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseBlinksAndPlayResumes() {
        tap(row(screen, 0));
        run(3000);
        tap(screen.findViewById(R.id.pause));

        // Read after the pause tap's 200 ms run; the position must not move while paused.
        int paused = host.audio.getPosition();
        assertTrue(host.audio.isPaused());
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
        assertTrue(rowPlays(0));
        List<Integer> blink = new ArrayList<>();
        // Four samples 500 ms apart cover two seconds. The set comparison needs the time to have
        // been both visible and invisible, in whatever phase.
        for (int i = 0; i < 4; i++) {
            run(500);
            blink.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), new HashSet<>(blink));
        assertEquals(paused, host.audio.getPosition());

        tap(screen.findViewById(R.id.play));
        assertTrue(host.audio.isPlaying());
        assertTrue(shows(R.id.time_current));
        assertEquals("Track 1", text(R.id.track_title));
        int resumed = host.audio.getPosition();
        // Resuming may add up to the tap's 200 ms run, so the position may be between paused and
        // paused + 300.
        assertTrue(paused + " then " + resumed, (resumed >= paused) && (resumed <= paused + 300));
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceOnlyForThisPlaylist() {
        tap(row(screen, 0));
        tap(screen.findViewById(R.id.next));
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("Track 2", host.audio.getTitle());
        assertTrue(rowPlays(1));
        tap(screen.findViewById(R.id.prev));
        assertEquals("Track 1", host.audio.getTitle());
        assertTrue(host.audio.isPlaying());
        assertTrue(rowPlays(0));

        // Another screen's playlist takes the service over: here they only move the selection.
        Activity other = open(host, type == Audio568751.class ? Audio568753.class : Audio568751.class).get();
        tap(row(other, 3));
        Playlist playing = host.audio.getPlaylist();
        // While another playlist plays, next and previous only move this screen's activated row:
        // from row 0, next gives row 1, next gives row 2, and previous gives row 1 again.
        tap(screen.findViewById(R.id.next));
        assertTrue(row(screen, 1).isActivated());
        tap(screen.findViewById(R.id.next));
        tap(screen.findViewById(R.id.prev));
        assertTrue(row(screen, 1).isActivated());
        assertSame(playing, host.audio.getPlaylist());
        assertEquals("Radio", host.audio.getTitle());
        // The other playlist stays at index 3, so none of these taps reached the service.
        assertEquals(3, playing.getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() {
        tap(row(screen, 0));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Touches run at mid-height from 20% to 70% of the bar's width. The drop lands near 7000
        // of 10000, and the check allows 5000 to 8500 for padding.
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.7f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, bar.getWidth() * 0.7f, y, 0));
        // The looper clock is not advanced, so the position read next comes from the seek and not
        // from further playback.
        host.pump();

        int position = host.audio.getPosition();
        assertTrue("seeked to " + position, position > 5000 && position < 8500);
        assertEquals(TimeFormatter.formatTime(position), text(R.id.time_current));
    }

    @Test
    public void stopShowsNoTrack() {
        tap(row(screen, 0));
        run(2000);
        menu(R.id.stop);

        assertEquals(AudioService.PlayerState.Stopped, host.audio.getState());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shows(R.id.play));
        assertFalse(rowPlays(0));
        // A null notification means the service left the foreground when it stopped.
        assertNull(shadowOf(host.audio).getLastForegroundNotification());
    }

    @Test
    public void repeatAndShuffleModesFromTheMenu() {
        // With single repeat, Track 5 replays from its start after ending.
        menu(R.id.repeat_mode_single);
        tap(row(screen, 5));
        playToEnd();
        assertEquals("Track 5", text(R.id.track_title));
        assertTrue(host.audio.getPosition() < 1000);

        // With repeat all, the end of the last track wraps to row 0.
        menu(R.id.repeat_mode_all);
        playToEnd();
        assertEquals("Track 1", text(R.id.track_title));
        assertTrue(rowPlays(0));

        // With repeat off, the end of the last track ends playback.
        menu(R.id.repeat_mode_off);
        tap(row(screen, 5));
        playToEnd();
        assertEquals(AudioService.PlayerState.Stopped, host.audio.getState());
        assertEquals("No track", text(R.id.track_title));

        // Shuffle starts at row 2. The loop records a title and plays to its end until playback
        // stops. It is capped at seven titles, so a shuffle that never stops still ends the loop.
        // Six distinct titles in six plays mean every track played exactly once.
        menu(R.id.shuffle_mode_on);
        tap(row(screen, 2));
        List<String> played = new ArrayList<>();
        while (host.audio.isPlaying() && (played.size() <= TITLES.length)) {
            played.add(text(R.id.track_title));
            playToEnd();
        }
        assertEquals("Track 3", played.get(0));
        assertEquals(new HashSet<>(Arrays.asList(TITLES)), new HashSet<>(played));
        assertEquals(TITLES.length, played.size());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheError() {
        // The IOException is keyed by the data source of row 2's URL, so only Track 3 fails to
        // open.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.audio.getPlaylist().getItemUrl(2)), new IOException("no such track"));
        tap(row(screen, 2));

        assertEquals("Unable to play Track 3", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Stopped, host.audio.getState());
        assertTrue(shows(R.id.play));
    }

    /** A screen stopped before its services answer its binds lets go of them, and binds again on its next start. */
    @Test
    public void aScreenStoppedBeforeItsServicesConnectUnbindsThem() {
        // A second controller is created and started, then stopped before the looper runs, so its
        // service connections have not been answered yet.
        ActivityController<? extends Activity> early = Robolectric.buildActivity(type, screen.getIntent()).create().start();
        early.stop();
        // Two connections, one for AudioService and one for AudioCacheService, are released on
        // stop.
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        early.start();
        // The next start binds both services again, adding two connections.
        assertEquals(bound + 2, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void theServiceOutlivesTheScreen() {
        // Row 4 is Bonus track.
        tap(row(screen, 4));
        run(2000);
        // AudioService is held by the Host, so it keeps playing. 200 ms of tap run plus 2000 plus
        // 3000 puts it at 5.2 s, shown as 0:05, and one more second shows 0:06.
        controller.pause().stop().destroy();
        run(3000);

        screen = open(host, type).get();
        assertTrue(host.audio.isPlaying());
        assertEquals("Bonus track", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals("0:05", text(R.id.time_current));
        assertTrue(shows(R.id.pause));
        assertTrue(rowPlays(4));
        run(1000);
        assertEquals("0:06", text(R.id.time_current));
    }
}
