/*
 * Checks Playlist through its public parts: a PlaylistExpander takes parallel arrays of addresses,
 * titles, a third optional array and kinds, opens playlist entries, and builds a Playlist. A
 * PlaylistLoader then writes that playlist to a private app file and reads it back, and advance
 * moves the current index under the repeat and shuffle modes. Each test builds its own playlist,
 * so no state carries over between tests. The describe helper turns a playlist into one "title url
 * type" string per entry, so whole lists can be compared with a single assertEquals.
 */
package com.belvodor.lagudidikempotlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules the playlist jobs rest on: expansion of playlist files, the saved JSON, and advance. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application gives the expander access to assets and the loader a files
     * directory for round.json.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void expandsAssetAndWebPlaylistFilesAndKeepsTheRestWhenOneFails() throws Exception {
        // The local Web server is closed when the block ends, and its requests list records every
        // path that was asked for, whether or not it was served.
        try (Web web = new Web()) {
            web.serve("/lists/web.m3u", 200, "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1,Web one\nweb1.wav\n\nhttp://radio.example.com/live\n".getBytes("UTF-8"));
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            // path becomes the playlist id and, judging by Track 5's address, the folder that
            // relative entries of bundled lists are resolved against.
            expander.path = "Audio568751/playlist_1008729_702704_568751";
            expander.addTracks(
                new String[] {"track1.wav", "more.m3u", "gone.m3u", "http://music.example.com/lists/web.m3u", "http://music.example.com/gone.m3u", "track2.wav"},
                new String[] {"Track 1", "More", "Gone", "Web", "Gone too", "Track 2"}, null,
                new String[] {"asset", "playlist", "playlist", "playlist", "playlist", "asset"});
            // In the expected list, more.m3u is replaced by its two entries. gone.m3u and the
            // unserved web gone.m3u leave nothing behind, and the rest keep their order.
            Playlist playlist = expander.build();

            assertEquals("[Track 1 track1.wav ASSET, Bonus track bonus.wav ASSET,"
                + " Track 5 http://music.example.com/Audio568751/track5.wav WEB,"
                + " Web one http://music.example.com/lists/web1.wav WEB,"
                + " http://radio.example.com/live http://radio.example.com/live WEB, Track 2 track2.wav ASSET]",
                describe(playlist).toString());
            assertEquals("Audio568751/playlist_1008729_702704_568751", playlist.id);
            // The missing web list was really fetched, so it was dropped after a failed request
            // rather than skipped without a try.
            assertTrue(web.requests.contains("/gone.m3u"));
        }
    }

    @Test
    public void savedJsonGivesBackTheWholePlaylist() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio568753/list", "Title");
        expander.description = "Description";
        expander.image = "image.png";
        expander.author = "Author";
        expander.link = "http://music.example.com/";
        expander.genre = "Genre";
        // ownerName is a class name, and it must come back unchanged after the round trip.
        expander.ownerName = Audio568753.class.getName();
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Only two titles and one value in the third array are given for three addresses, so the
        // saved file must also keep entries whose later fields are unset. Item 1's description
        // stays null.
        Playlist playlist = expander.addTracks(new String[] {"a.wav", "http://music.example.com/b.wav", "http://radio.example.com/live"},
            new String[] {"A", "B \"quoted\" \u00e9"}, new String[] {"first"}, new String[] {"asset", "web", "live"}).build();
        playlist.getItem(1).artist = "Artist";
        playlist.getItem(1).album = "Album";
        playlist.getItem(1).year = "1999";
        // Index 2 is the live stream, so after loading, getCurrentItem has to point at the same
        // entry and keep its live type.
        playlist.setCurrentIndex(2);

        new Playlist.PlaylistLoader(playlist).save(app, "round.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        Playlist loaded = loader.getPlaylist(app);

        assertEquals(describe(playlist), describe(loaded));
        assertEquals("Artist Album 1999 null", loaded.getItem(1).artist + " " + loaded.getItem(1).album + " "
            + loaded.getItem(1).year + " " + loaded.getItem(1).description);
        // folder comes back equal to the id even though it was never set, so it is derived from
        // the id "Audio568753/list".
        assertEquals("Audio568753/list Title Description image.png Author http://music.example.com/ Genre Audio568753/list "
            + Audio568753.class.getName() + " ALL_TRACKS SHUFFLE 2", loaded.id + " " + loaded.title + " " + loaded.description
            + " " + loaded.image + " " + loaded.author + " " + loaded.link + " " + loaded.genre + " " + loaded.folder
            + " " + loaded.ownerName + " " + loaded.repeatMode + " " + loaded.shuffleMode + " " + loaded.getCurrentIndex());
        assertTrue(loaded.getCurrentItem().type.isLive());
        // modifiedMillis is read from the saved file's timestamp, which is why it equals
        // lastModified of round.json.
        assertEquals(app.getFileStreamPath("round.json").lastModified(), loader.modifiedMillis);
        try {
            new Playlist.PlaylistLoader().load(app, "none.json");
            fail("a missing file must throw FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void advanceFollowsShuffleAndRepeat() {
        // Four entries, the third not a track (no url): the tracks are 0, 1 and 3.
        Playlist playlist = new Playlist.PlaylistExpander("id", "title")
            .addTracks(new String[] {"a.wav", "b.wav", "", "d.wav"}, null, null, null).build();
        // Starting at 0, TRACK_ENDED skips the empty entry: 0 goes to 1, then 1 goes to 3. With
        // repeat OFF, the step past the last track returns -1 and leaves the index at 3.
        playlist.setCurrentIndex(0);
        assertEquals(1, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 3 to the first track, 0.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps a naturally ended track at 0, but a MANUAL advance still moves on to 1.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.advance(Playlist.AdvanceReason.MANUAL));

        // Shuffled, each other track plays once after the current one, then the order ends or repeats.
        for (Playlist.RepeatMode repeat : new Playlist.RepeatMode[] {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ALL_TRACKS}) {
            playlist.repeatMode = repeat;
            playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            playlist.setCurrentIndex(1);
            // shuffle is called after setCurrentIndex(1), so the shuffled order starts at track 1.
            // The two advances that follow must then give 0 and 3 in some order.
            playlist.shuffle();
            Set<Integer> played = new HashSet<>();
            played.add(1);
            played.add(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
            played.add(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
            assertEquals("[0, 1, 3]", played.toString());
            // Once the shuffled order is used up, OFF ends with -1 and ALL_TRACKS starts over at
            // the current track, 1.
            assertEquals(repeat == Playlist.RepeatMode.OFF ? -1 : 1, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        }
    }

    /**
     * Each entry becomes title, url and type joined by spaces, so a list's toString can be
     * compared in one assertion.
     */
    private static List<String> describe(Playlist playlist) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            items.add(item.title + " " + item.url + " " + item.type);
        }
        return items;
    }
}
