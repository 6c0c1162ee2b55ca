/*
 * Checks how each screen loads, expands, saves and cancels playlists through its own
 * PlaylistManager, one parameterized run per screen name. listen() builds a Host and clears the
 * managers' current playlists. It also registers a local receiver that records each broadcast in
 * heard as its last action segment plus any STATUS extra. Manager requests are taken from
 * Robolectric's started-service queue: pump delivers them all through the Host and returns their
 * names, while handle delivers one given intent and only reports what it started. status, current
 * and setCurrent pick the matching manager class, whose static accessors are named differently.
 */
package com.belvodor.lagudidikempotlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The playlist jobs of each screen and its PlaylistManager, started as the app starts them: the
 * screen through its launcher intent, the manager through its intents. Broadcasts and the manager
 * requests started are recorded as "NAME STATUS" lines.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.belvodor.lagudidikempotlengkap.";
    /**
     * Prefix of the manager's extra keys, such as FILENAME, MAX_AGE_MILLISECS and STATUS.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, the max age and file age used by the load cases.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio568751"}, {"Audio568753"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast heard, as "NAME" or "NAME STATUS", in arrival order.
     */
    private final List<String> heard = new ArrayList<>();
    private Host host;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void listen() throws Exception {
        host = new Host();
        // Host resets the broadcast manager and cache maps but not the managers' current
        // playlists, so those are cleared here.
        setCurrent(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Actions carry the screen name, so only this screen's manager broadcasts are
            // recorded.
            filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps the text after the last dot, so an action ending in
                // .broadcast.PLAYLIST_SAVED is recorded as PLAYLIST_SAVED.
                heard.add(intent.getAction().replaceAll(".*\\.", "") + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylist() throws Exception {
        Activity activity = open();
        // No file exists on a first start, so the LOAD reports NOT_FOUND and the screen then
        // requests EXPAND. The expansion saves without a separate SAVE request.
        assertEquals("[LOAD, EXPAND]", pump().toString());
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertEquals(LoadStatus.SAVED, status());
        // The playlist file entry more.m3u is expanded into its two tracks.
        assertEquals("[Track 1, Track 2, Track 3, Radio, Bonus track, Track 5]", shown(activity).toString());
        assertEquals(shown(activity), titles(saved()));
        // No action view on the refresh item means it is not animating once the expansion is done.
        assertNull(refresh(activity).getActionView());
    }

    @Test
    public void nextStartLoadsTheSavedPlaylistWithTheUsersModes() throws Exception {
        ActivityController<? extends Activity> first = controller();
        pump();
        first.pause().stop().destroy();
        // Delivers the save the screen started on leaving, before the file is edited below.
        pump();
        Playlist saved = saved();
        // A changed title shows that the next start shows the file's contents rather than a new
        // expansion.
        saved.getItem(0).title = "Saved";
        new Playlist.PlaylistLoader(saved).save(app, file().getName());
        // The modes are stored where the screen reads them. The resaved file carrying them shows
        // the screen applied them to the loaded playlist.
        app.getSharedPreferences(PKG + "AudioActivity", 0).edit()
            .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        heard.clear();

        Activity activity = open();
        // The file is younger than the screen's max age, so it is loaded, then saved again with
        // the modes.
        assertEquals("[LOAD, SAVE]", pump().toString());
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", heard.toString());
        assertEquals("Saved", shown(activity).get(0));
        Playlist resaved = saved();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, resaved.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, resaved.shuffleMode);
    }

    @Test
    public void refreshReExpandsThePlaylistAnimatingUntilDone() throws Exception {
        Activity activity = open();
        pump();
        // The file is deleted so that any later save must come from the refresh.
        assertTrue(file().delete());
        heard.clear();

        // The action view is present right after the refresh and absent after pump has delivered
        // the expansion.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0));
        assertNotNull(refresh(activity).getActionView());
        assertEquals("[EXPAND]", pump().toString());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertNull(refresh(activity).getActionView());
        assertEquals(6, saved().size());
    }

    @Test
    public void leavingTheScreenSavesThePlaylistAndComingBackLoadsIt() throws Exception {
        ActivityController<? extends Activity> screenController = controller();
        pump();
        // The file is deleted so that the file checked below must come from leaving the screen.
        assertTrue(file().delete());
        // Tapping the repeat indicator once sets ONE_TRACK, which the saved file must carry.
        screenController.get().findViewById(R.id.indicator_repeat).performClick();
        // Stopping without destroying starts exactly one SAVE.
        screenController.pause().stop();
        heard.clear();
        assertEquals("[SAVE]", pump().toString());
        assertEquals("[PLAYLIST_SAVED]", heard.toString());
        assertEquals(LoadStatus.SAVED, status());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, saved().repeatMode);
        assertEquals(6, saved().size());
        // Coming back within a day loads what was saved.
        heard.clear();
        // Coming back within the day loads the file just saved and saves it again.
        screenController.restart();
        assertEquals("[LOAD, SAVE]", pump().toString());
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", heard.toString());
    }

    /** The max-age edges, and each failed load: reported with its status, after which the open screen expands. */
    @Test
    public void loadsFollowTheMaxAgeAndFailedOnesMakeTheScreenExpand() throws Exception {
        open();
        pump();
        // With max age 0, the file loads whatever its age, even dated a day ahead. With max age
        // one day, a file one day and 60 s old, or 60 s ahead, is STALE.
        File file = file();
        // {age of the file in ms (or "unreadable"), max age, broadcast, status, what the screen asks next}
        Object[][] cases = {
            {2 * DAY, 0L, "PLAYLIST_LOADED", "FRESH", "[SAVE]"},
            {-DAY, 0L, "PLAYLIST_LOADED", "FRESH", "[SAVE]"},
            {DAY + 60000, DAY, "PLAYLIST_NOT_LOADED STALE", "STALE", "[EXPAND]"},
            {-60000L, DAY, "PLAYLIST_NOT_LOADED STALE", "STALE", "[EXPAND]"},
            {"unreadable", DAY, "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR_LOADING", "[EXPAND]"},
        };
        // Each case delivers one LOAD through handle, so the screen's follow-up request is
        // returned but not run.
        for (Object[] c : cases) {
            if (c[0] instanceof Long) {
                // Negative ages set the modification time after now.
                assertTrue(file.setLastModified(System.currentTimeMillis() - (Long) c[0]));
            } else {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // The JSON lacks its closing brace, so reading the file fails with
                    // ERROR_LOADING.
                    out.write("{\"title\": \"no tracks\"".getBytes("UTF-8"));
                }
            }
            heard.clear();
            // c[0] labels the failing case, and c[1] is unboxed to the long max age.
            assertEquals(c[0] + "", c[4], handle(load(file.getName(), (Long) c[1])));
            assertEquals(c[0] + "", "[" + c[2] + "]", heard.toString());
            assertEquals(c[0] + "", c[3], status().name());
        }
        // With no file name the manager reports an error.
        heard.clear();
        // A null file name gives an ERROR broadcast and no follow-up request from the screen.
        assertEquals("[]", handle(load(null, DAY)));
        assertEquals("[ERROR ERROR_LOADING]", heard.toString());
    }

    @Test
    public void saveWithoutAPlaylistOrANameAndExpandWithoutAPlaylistFail() throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander(app).build();
        setCurrent(playlist);
        // An empty name fails saving even though a current playlist is set.
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        setCurrent(null);
        // A real name fails saving too, because no current playlist is set.
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "x.json"));
        // EXPAND also fails without a current playlist, and its ERROR_EXPANDING becomes the stored
        // status.
        handle(intent("EXPAND").putExtra(EXTRA + "FILENAME", "x.json"));
        assertEquals("[ERROR ERROR_SAVING, ERROR ERROR_SAVING, ERROR ERROR_EXPANDING]", heard.toString());
        assertEquals(LoadStatus.ERROR_EXPANDING, status());
        // Neither failed save wrote the file.
        assertFalse(app.getFileStreamPath("x.json").exists());
    }

    @Test
    public void cancelStopsTheQueuedLoadAndExpansion() throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander(app).build();
        new Playlist.PlaylistLoader(playlist).save(app, "x.json");
        for (String action : new String[] {"LOAD", "EXPAND"}) {
            setCurrent(playlist);
            // Built here rather than through Host, so CANCEL goes through onStartCommand before
            // the LOAD or EXPAND reaches onHandleIntent on this thread.
            IntentService manager = Robolectric.buildService(managerClass()).create().get();
            manager.onStartCommand(intent("CANCEL"), 0, 1);
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(manager, intent(action).putExtra(EXTRA + "FILENAME", "x.json"));
            manager.onDestroy();
            // The broadcasts are delivered on the main looper, so idling lets the receiver record
            // them before the next action.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", heard.toString());
        assertEquals(LoadStatus.CANCELLED_EXPANDING, status());
        // A cancelled request leaves the current playlist in place.
        assertTrue(current() == playlist);
    }

    // ---- helpers

    private Activity open() {
        return controller().get();
    }

    private ActivityController<? extends Activity> controller() {
        // setup runs the screen's start, but the manager requests it makes stay queued until pump
        // or handle takes them.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, PKG + screen);
        try {
            return Robolectric.buildActivity(Class.forName(PKG + screen).asSubclass(Activity.class), launcher).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Host.pump, returning the manager requests it delivered ("LOAD", "EXPAND", "SAVE"). */
    private List<String> pump() {
        return deliverAll(true);
    }

    /** Delivers one manager request and returns the manager requests it led to, undelivered. */
    private String handle(Intent intent) {
        host.deliver(intent);
        return deliverAll(false).toString();
    }

    private List<String> deliverAll(boolean deliver) {
        List<String> started = new ArrayList<>();
        // Idling before each read runs posted broadcasts and work that may start further requests.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return started;
            }
            // Other starts, such as the audio and cache services', are delivered but not listed.
            if (intent.getAction() != null && intent.getAction().contains(".PlaylistManager.action.")) {
                started.add(intent.getAction().replaceAll(".*\\.", ""));
            }
            // With deliver false, the queue is drained and dropped, so follow-up requests are
            // reported without being run.
            if (deliver) {
                host.deliver(intent);
            }
        }
    }

    private Intent intent(String action) {
        // The explicit component lets Host.deliver find the manager class.
        return new Intent(PKG + screen + ".PlaylistManager.action." + action, null, app, managerClass());
    }

    private Intent load(String filename, long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Class<? extends IntentService> managerClass() {
        return screen.equals("Audio568751") ? Audio568751_PlaylistManager.class : Audio568753_PlaylistManager.class;
    }

    private LoadStatus status() {
        // The two manager classes expose their stored status through differently named static
        // methods.
        return screen.equals("Audio568751") ? Audio568751_PlaylistManager.getStatus(app) : Audio568753_PlaylistManager.readStatus(app);
    }

    private Playlist current() {
        return screen.equals("Audio568751") ? Audio568751_PlaylistManager.getCurrent() : Audio568753_PlaylistManager.getCurrentPlaylist();
    }

    private void setCurrent(Playlist playlist) {
        // Both managers are set on every call, and the other screen's current playlist is cleared.
        Audio568751_PlaylistManager.setCurrent(screen.equals("Audio568751") ? playlist : null);
        Audio568753_PlaylistManager.setCurrentPlaylist(screen.equals("Audio568753") ? playlist : null);
    }

    private File file() {
        // The screen's saved playlist lives in the app's files directory under the screen name
        // plus _playlist.json.
        return app.getFileStreamPath(screen + "_playlist.json");
    }

    private Playlist saved() throws Exception {
        // The file is read back through PlaylistLoader, so tests compare titles and modes as
        // loaded.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, file().getName());
        return loader.getPlaylist(app);
    }

    /** The titles the screen's list shows. */
    private static List<String> shown(Activity activity) {
        // Each adapter item is cast to AudioItem to read its title.
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    private static MenuItem refresh(Activity activity) {
        // The refresh item from the toolbar's menu; tests read its action view to tell whether it
        // is animating.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }
}
