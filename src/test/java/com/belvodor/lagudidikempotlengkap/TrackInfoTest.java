/*
 * Splits into two nested suites under Enclosed. OnEachScreen runs every test once for each screen
 * name: it opens the screen through Host, finds a row by title in the activity's private playlist,
 * long-presses it through a built context menu, picks the group 6 item and checks the latest
 * dialog row by row. Metadata comes from ShadowMediaMetadataRetriever, station pages come from a
 * local Web server, and some tests swap the AsyncTask executor to hold or drop the look-up. Rules
 * calls ShoutcastInfoTask directly to check the page parser and the error codes it reports.
 */
package com.belvodor.lagudidikempotlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * The context menu's track info (group 6) on each screen, for a bundled track, a web
 * track and a live stream, its error paths and the dialog across a rotation; then the rules of
 * the station page.
 */
@RunWith(Enclosed.class)
public class TrackInfoTest {
    /**
     * failedPageCodes expects onError to hand back exactly this address, so it must match what
     * execute is given.
     */
    static final String LIVE = "http://radio.example.com/live";
    /**
     * The body holds comma-separated fields, read by pageParsing in this order: 12 current, 1
     * online, 40 peak, 100 max, 30 total, 128 bitrate, then the title. The title keeps its own
     * comma, so everything after the sixth comma stays one field.
     */
    static final String PAGE = "<html><body>12,1,40,100,30,128,Song, Title</body></html>";
    /**
     * The dialogs join their lines with the platform separator, so the expected texts are built
     * with it rather than with a literal newline.
     */
    static final String NL = System.getProperty("line.separator");

    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class OnEachScreen {
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            // Each array is one run, and its single element becomes the constructor argument and
            // the test name.
            return Arrays.asList(new Object[][] {{"Audio568751"}, {"Audio568753"}});
        }

        private final String screen;
        private Host host;
        private ActivityController<? extends Activity> controller;
        private Activity activity;

        public OnEachScreen(String screen) {
            this.screen = screen;
        }

        @Before
        public void open() throws Exception {
            host = new Host();
            controller = host.launch(screen);
            activity = controller.get();
        }

        private Playlist playlist() throws Exception {
            // Reflection reads the activity's private playlist field, which stays null until the
            // playlist has loaded; pendingLookUpAcrossARotationBeforeThePlaylistLoads relies on
            // that null.
            Field field = activity.getClass().getDeclaredField("playlist");
            field.setAccessible(true);
            return (Playlist) field.get(activity);
        }

        private int indexOf(String title) throws Exception {
            Playlist playlist = playlist();
            // The first row whose title matches wins, and a missing title fails the test through
            // an AssertionError rather than returning -1.
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    return i;
                }
            }
            throw new AssertionError("no track " + title);
        }

        private AudioItem item(String title) throws Exception {
            return playlist().getItem(indexOf(title));
        }

        /** Builds the row's context menu as a long-press does, picks "Track info", returns the last dialog. */
        private Dialog trackInfo(String title) throws Exception {
            RecyclerView list = activity.findViewById(R.id.recycler);
            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            // findViewHolderForAdapterPosition returns null for a row that is not bound, so the
            // row must be laid out on screen for this to work.
            list.findViewHolderForAdapterPosition(indexOf(title)).itemView.createContextMenu(menu);
            MenuItem chosen = null;
            // The loop does not stop at a match, so if several items share group 6 the last one is
            // picked.
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getGroupId() == 6) {
                    chosen = menu.getItem(i);
                }
            }
            assertNotNull("no track info item", chosen);
            activity.onContextItemSelected(chosen);
            // Idling the main looper runs what the selection posted, so the dialog is showing by
            // the time it is fetched.
            shadowOf(Looper.getMainLooper()).idle();
            // This is whatever dialog opened last, so it is a ProgressDialog when the look-up is
            // still pending.
            return ShadowDialog.getLatestDialog();
        }

        /** A row's text, or null where the row is hidden. */
        private static String text(Dialog dialog, int id) {
            TextView view = dialog.findViewById(id);
            // A hidden row gives null, which lets the tests check with assertNull that a row is
            // hidden.
            return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
        }

        @Test
        public void bundledTrack() throws Exception {
            // An AssetFileDescriptor maps to DataSource "<FileDescriptor.toString()><offset>": a new
            // descriptor each time, so the test names it.
            DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
                @Override
                public String toString(FileDescriptor fd, long offset) {
                    return "asset";
                }
            });
            // All three values are keyed by the name the transform gives, so every descriptor the
            // screen opens finds them.
            ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song One");
            ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
            ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

            Dialog dialog = trackInfo("Track 1");
            assertTrue(dialog.isShowing());
            // Audio568751's callback keeps the playlist's title; Audio568753 shows the file's.
            assertEquals(screen.equals("Audio568751") ? "Track 1" : "Song One", text(dialog, R.id.title_text));
            assertEquals("Singer", text(dialog, R.id.artist_text));
            // No album was added, so the album row is expected to be hidden.
            assertNull(text(dialog, R.id.album_text));
            assertEquals("2001", text(dialog, R.id.year_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            assertEquals("The first bundled track", text(dialog, R.id.description_text));
        }

        @Test
        public void webTrack() throws Exception {
            AudioItem track = item("Track 3");
            // Blanking the title makes the dialog fall back to "No title", and the row is then
            // found by the empty title.
            track.title = "";
            // A web track is looked up by its url, so the metadata is keyed by that url.
            ShadowMediaMetadataRetriever.addMetadata(track.url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");

            Dialog dialog = trackInfo("");
            assertTrue(dialog.isShowing());
            assertEquals("No title", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.artist_text));
            assertEquals("Album", text(dialog, R.id.album_text));
            assertNull(text(dialog, R.id.year_text));
            assertEquals("A track on the web", text(dialog, R.id.description_text));
        }

        @Test
        public void liveStream() throws Exception {
            try (Web web = new Web()) {
                web.serve("/7.html", 200, "text/html", PAGE.getBytes(StandardCharsets.UTF_8));
                Dialog dialog = trackInfo("Radio");
                // The screen fetches /7.html from the station host, and this is the only request
                // made.
                assertEquals(Arrays.asList("/7.html"), web.requests);
                assertTrue(dialog.isShowing());
                // The title row shows the stream name, a blank line, then the song title taken
                // from the page.
                assertEquals("Radio" + NL + NL + "Song, Title", text(dialog, R.id.title_text));
                // Each value comes from the page fields: 12 current with 30 unique, peak 40, max
                // 100 and 128 kbps.
                assertEquals("Status: online" + NL + "Listeners: 12 (30 unique)" + NL + "Peak listeners: 40" + NL
                        + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
                assertNull(text(dialog, R.id.artist_text));
                assertEquals("A live stream", text(dialog, R.id.description_text));
            }
        }

        @Test
        public void assetThatCannotBeOpened() throws Exception {
            // Pointing the bundled track at an asset that does not exist makes opening it fail.
            // The dialog still shows the playlist title and description, with the metadata rows
            // hidden.
            item("Track 1").url = "missing.wav";
            Dialog dialog = trackInfo("Track 1");
            assertTrue(dialog.isShowing());
            assertEquals("Track 1", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.artist_text));
            assertNull(text(dialog, R.id.year_text));
            assertEquals("The first bundled track", text(dialog, R.id.description_text));
        }

        @Test
        public void stationPageThatCannotBeRead() throws Exception {
            try (Web web = new Web()) {
                // No page is served yet, so the server answers 404.
                Dialog first = trackInfo("Radio");
                assertEquals(Arrays.asList("/7.html"), web.requests);
                assertTrue(first.isShowing());
                assertEquals("Radio", text(first, R.id.title_text));
                assertNull(text(first, R.id.shoutcast_text));
                first.dismiss();

                // The stream is remembered as bad: the next look-up does not ask again.
                web.serve("/7.html", 200, "text/html", PAGE.getBytes(StandardCharsets.UTF_8));
                Dialog second = trackInfo("Radio");
                // The count stays 1 even though the page now exists, which shows the second
                // look-up never reached the server.
                assertEquals(1, web.requests.size());
                assertTrue(second.isShowing());
                assertEquals("Radio", text(second, R.id.title_text));
                assertNull(text(second, R.id.shoutcast_text));
                assertEquals("A live stream", text(second, R.id.description_text));
            }
        }

        @Test
        public void cancellingTheProgressCancelsTheTask() throws Exception {
            final List<Runnable> held = new ArrayList<>();
            // The executor only keeps each task and never runs it, so the look-up stays pending
            // and the progress dialog stays up.
            ShadowPausedAsyncTask.overrideExecutor(new Executor() {
                @Override
                public void execute(Runnable command) {
                    held.add(command);
                }
            });
            Dialog progress = trackInfo("Track 3");
            assertTrue(progress instanceof ProgressDialog);
            assertTrue(progress.isShowing());
            // Exactly one look-up task was handed to the executor for this one menu pick.
            assertEquals(1, held.size());

            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(progress.isShowing());
            // The held runnable is cast to Future, and the test checks that cancelling the dialog
            // also cancelled that task.
            assertTrue(((Future<?>) held.get(0)).isCancelled());
            // Running the cancelled task afterwards must not open an info dialog, so the progress
            // dialog is still the latest one.
            held.get(0).run();
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(progress, ShadowDialog.getLatestDialog());
        }

        /** A bundled track's look-up pending across a rotation, shown again while the playlist still loads. */
        @Test
        public void pendingLookUpAcrossARotationBeforeThePlaylistLoads() throws Exception {
            // The executor drops every task, so the look-up can never finish.
            ShadowPausedAsyncTask.overrideExecutor(command -> { });
            assertTrue(trackInfo("Track 1") instanceof ProgressDialog);
            // The recreated activity has no playlist yet, because nothing ran to load it.
            controller.recreate();
            activity = controller.get();
            assertNull(playlist());
            // Dialog 3 is shown again here as the framework would, since the shadow does not
            // restore managed dialogs.
            activity.showDialog(3);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog restored = ShadowDialog.getLatestDialog();
            assertTrue(restored.isShowing());
            // The title and description appear although the new activity's playlist is still null,
            // so they cannot have come from that playlist.
            assertEquals("Track 1", text(restored, R.id.title_text));
            assertEquals("The first bundled track", text(restored, R.id.description_text));
        }

        @Test
        public void dialogSurvivesRotation() throws Exception {
            AudioItem track = item("Track 3");
            StringBuilder description = new StringBuilder("A track on the web");
            // Sixty extra lines make the description long enough for the scroll view to move,
            // which the check that the scroll position is 120 confirms.
            for (int i = 0; i < 60; i++) {
                description.append(NL).append("line ").append(i);
            }
            track.description = description.toString();
            ShadowMediaMetadataRetriever.addMetadata(track.url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
            Dialog dialog = trackInfo("Track 3");
            ScrollView scroll = dialog.findViewById(R.id.scrollview);
            scroll.scrollTo(0, 120);
            assertEquals(120, scroll.getScrollY());

            controller.recreate();
            activity = controller.get();
            host.pump();
            // Robolectric's ShadowActivity keeps managed dialogs out of the saved state, so the test
            // shows dialog 2 again as Android's restoreManagedDialogs does.
            activity.showDialog(2);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog restored = ShadowDialog.getLatestDialog();
            // A different Dialog object must be showing, which proves the dialog was built again
            // after the rotation rather than reused.
            assertTrue(restored != dialog && restored.isShowing());
            assertEquals("Track 3", text(restored, R.id.title_text));
            assertEquals("Singer", text(restored, R.id.artist_text));
            assertEquals(track.description, text(restored, R.id.description_text));
            // The restored dialog keeps the scroll offset of 120 from before the rotation.
            assertEquals(120, ((ScrollView) restored.findViewById(R.id.scrollview)).getScrollY());
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Rules {
        @Test
        public void pageParsing() {
            StreamInfo info = ShoutcastInfoTask.parse(PAGE);
            assertEquals("Song, Title", info.getStreamTitle());
            assertEquals(12, info.currentListeners);
            assertEquals(1, info.online);
            assertEquals(40, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(30, info.totalListeners);
            assertEquals(128, info.bitrate);
            // A page with only six fields, a field that is not a number, or an empty string each
            // gives null instead of a StreamInfo.
            assertNull(ShoutcastInfoTask.parse("<html><body>12,1,40,100,30,128</body></html>"));
            assertNull(ShoutcastInfoTask.parse("<html><body>12,x,40,100,30,128,Song</body></html>"));
            assertNull(ShoutcastInfoTask.parse(""));
        }

        /** A failed page hands the stream's own address (what the screens compare) with -1 or -3. */
        @Test
        public void failedPageCodes() throws Exception {
            // Runnable::run runs the task on the calling thread, so the look-up is done by the
            // time execute returns.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            try (Web web = new Web()) {
                // A missing page, which the server answers with 404, gives -1. A page the parser
                // rejects gives -3. In both cases onError comes first, followed by onLoaded with
                // null.
                assertEquals(Arrays.asList("error " + LIVE + " -1", "loaded null"), lookUp());
                web.serve("/7.html", 200, "text/html", "<html><body>not a status</body></html>".getBytes(StandardCharsets.UTF_8));
                assertEquals(Arrays.asList("error " + LIVE + " -3", "loaded null"), lookUp());
            }
        }

        private static List<String> lookUp() {
            final List<String> calls = new ArrayList<>();
            new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                @Override
                public void onLoaded(StreamInfo info) {
                    calls.add("loaded " + info);
                }

                @Override
                public void onError(String html, int code) {
                    calls.add("error " + html + " " + code);
                }
            }).execute(LIVE);
            // Idling the main looper delivers the listener callbacks, which are posted to the main
            // thread, before the list is returned.
            shadowOf(Looper.getMainLooper()).idle();
            return calls;
        }
    }
}
