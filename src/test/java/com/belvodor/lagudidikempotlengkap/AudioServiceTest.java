/*
 * Drives AudioService through the real screens and a Host, with Robolectric's MediaPlayer giving
 * every track 10 s of playing after 100 ms of preparing. Each test gets a fresh Host, which
 * creates the services and delivers their starts. PlaybackTest's static helpers open screens, tap
 * views and advance the clock. The assertions then read the service's title, state, position and
 * playlist directly. The service's rules are reached only through buttons, menus and PLAY intents.
 */
package com.belvodor.lagudidikempotlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The service's own rules behind the screens' buttons: previous on the first track, next on a
 * repeated and on the last track, and a PLAY for a playlist it does not hold.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AudioServiceTest {
    /**
     * Rebuilt for every test, and once per screen in the expansion test, so no playlist or player
     * state carries over.
     */
    private Host host;

    @Before
    public void player() {
        // Set before Host creates the services, so every data source reports 10000 ms and prepares
        // in 100 ms. The 200 ms run after each tap is then enough to reach playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 100));
        host = new Host();
    }

    @Test
    public void previousAndNextAtTheEnds() {
        Activity screen = PlaybackTest.open(host, Audio568751.class).get();
        PlaybackTest.tap(host, PlaybackTest.row(screen, 0));
        PlaybackTest.run(host, 3000);
        // Track 1 is first, so previous has nothing to go back to. The position below 1000 after 3
        // s of play shows that it restarts Track 1 from its start rather than stopping.
        PlaybackTest.tap(host, screen.findViewById(R.id.prev));
        assertEquals("Track 1", host.audio.getTitle());
        assertTrue(host.audio.isPlaying());
        assertTrue(host.audio.getPosition() < 1000);

        // Next moves on even while one track repeats; on the last track it stops.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // With single repeat on, next still goes from Track 1 to Track 2 instead of replaying
        // Track 1.
        PlaybackTest.tap(host, screen.findViewById(R.id.next));
        assertEquals("Track 2", host.audio.getTitle());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // Row 5 is the last of the six tracks, so with repeat off the next tap has no track to
        // move to.
        PlaybackTest.tap(host, PlaybackTest.row(screen, 5));
        PlaybackTest.tap(host, screen.findViewById(R.id.next));
        assertEquals(AudioService.PlayerState.Stopped, host.audio.getState());
        assertEquals("No track", PlaybackTest.text(screen, R.id.track_title));
    }

    @Test
    public void playForAPlaylistItDoesNotHoldLoadsItFirst() throws Exception {
        Activity first = PlaybackTest.open(host, Audio568753.class).get();
        // Playing from the other screen makes that screen's playlist the service's, so the later
        // PLAY names a playlist the service does not hold.
        PlaybackTest.tap(host, PlaybackTest.row(first, 0));
        Activity screen = PlaybackTest.open(host, Audio568751.class).get();
        assertEquals("Audio568753/playlist_1008729_702704_568753", host.audio.getPlaylist().id);

        // "Download and play" Track 3: the cache starts its download with the autoplay PLAY,
        // which the download's end sends.
        screen.onContextItemSelected(new RoboMenu().add(11, 2, 0, "Download and play"));
        // Nothing has been pumped yet, so the cache's start is still queued and its extras can be
        // read before it runs.
        Intent download = shadowOf(host.app).getNextStartedService();
        PendingIntent autoplay = download.getParcelableExtra("com.belvodor.lagudidikempotlengkap.extra.AUTOPLAY_INTENT");
        assertNotNull(autoplay);
        // Sending records the PLAY as a started service. pump delivers it, and the 200 ms run
        // covers the 100 ms preparing.
        autoplay.send();
        host.pump();
        PlaybackTest.run(host, 200);

        assertEquals("Audio568751/playlist_1008729_702704_568751", host.audio.getPlaylist().id);
        assertTrue(host.audio.isPlaying());
        assertEquals("Track 3", host.audio.getTitle());
        // Index 2 is Track 3's zero-based position in the newly loaded playlist.
        assertEquals(2, host.audio.getPlaylist().getCurrentIndex());
        assertEquals("Track 3", PlaybackTest.text(screen, R.id.track_title));
    }

    /** A PLAY for a playlist that its screen's first start expands plays from the expanded tracks. */
    @Test
    public void playForAPlaylistBeingExpandedPlaysItsExpansion() {
        for (String screen : new String[] {"Audio568751", "Audio568753"}) {
            // A new Host per screen clears the cache maps and the current playlists, so each
            // screen's first start expands again.
            host = new Host();
            // The PLAY arrives before the screen is launched, so its playlist is not yet expanded.
            // substring(5) drops the five letters of "Audio" to build the id.
            host.deliver(new Intent("com.belvodor.lagudidikempotlengkap.audio.action.PLAY", null, host.app, AudioService.class)
                    .putExtra("com.belvodor.lagudidikempotlengkap.extra.PLAYLIST_ID", screen + "/playlist_1008729_702704_" + screen.substring(5))
                    .putExtra("com.belvodor.lagudidikempotlengkap.extra.TRACK_INDEX", 4)
                    .putExtra("com.belvodor.lagudidikempotlengkap.extra.TITLE", "Bonus track"));
            // launch pumps the starts, so the expansion runs while the held PLAY for index 4 waits
            // for it.
            host.launch(screen);
            PlaybackTest.run(host, 200);
            assertEquals(screen, "Bonus track", host.audio.getTitle());
            // Six items is the expanded size, so the PLAY was played from the expanded tracks.
            assertEquals(6, host.audio.getPlaylist().size());
            assertTrue(host.audio.isPlaying());
        }
    }
}
