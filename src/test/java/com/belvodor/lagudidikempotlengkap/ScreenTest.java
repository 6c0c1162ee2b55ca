/*
 * Runs two groups under Enclosed: OnEachScreen repeats every test on both screens, and Rules
 * checks TimeFormatter alone. Each OnEachScreen test starts a fresh Host, launches the screen,
 * takes its toolbar menu, and lays out the window at 720 by 1280 so RecyclerView rows exist. The
 * tests then tap rows, buttons and menu items, reading the results from toasts, tints, icons,
 * checked states and started service intents. Shuffle and repeat choices live in shared
 * preferences that both screens use, which is why a relaunch on the same Host sees them.
 */
package com.belvodor.lagudidikempotlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screens' frame: each job run on both screens from their launcher, and the time rule. */
@RunWith(Enclosed.class)
public class ScreenTest {
    /**
     * The expected tints are written the way tintOf formats them: the ARGB value in hex, then the
     * PorterDuff mode.
     */
    static final String WHITE = "ffffffff SRC_IN", INACTIVE = "ff90caf9 SRC_IN";
    /**
     * The opaque colour expected as the controls bar background.
     */
    static final int PRIMARY = 0xFF1565C0;

    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class OnEachScreen {
        @Parameters(name = "{0}")
        public static List<Object[]> screens() {
            return Arrays.asList(new Object[] { "Audio568751" }, new Object[] { "Audio568753" });
        }

        private final String screen;
        private Host host;
        /**
         * Kept so the persistence test can pause, stop and destroy the screen before launching it
         * again.
         */
        private ActivityController<? extends Activity> controller;
        private Activity activity;
        private Menu menu;

        public OnEachScreen(String screen) {
            this.screen = screen;
        }

        @Before
        public void openScreen() throws Exception {
            // A new Host per test keeps the launched screen and started services separate between
            // tests.
            host = new Host();
            open();
        }

        /** Opens the screen from its launcher, as StartScreen does, and lets its services answer. */
        private void open() throws Exception {
            controller = host.launch(screen);
            activity = controller.get();
            menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            View root = activity.getWindow().getDecorView();
            // Without an exact measure and layout, the RecyclerView lays out no children and row()
            // finds nothing.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
        }

        private View view(int id) {
            return activity.findViewById(id);
        }

        private String text(int id) {
            return ((TextView) view(id)).getText().toString();
        }

        private View row(int position) {
            // Gives null for a position that is not laid out, which ends the title loop in the
            // first test.
            return ((RecyclerView) view(R.id.recycler)).getLayoutManager().findViewByPosition(position);
        }

        private String tintOf(int id) {
            PorterDuffColorFilter tint = (PorterDuffColorFilter) ((ImageView) view(id)).getColorFilter();
            // With full alpha, toHexString gives eight digits, so white reads "ffffffff".
            return Integer.toHexString(tint.getColor()) + " " + tint.getMode();
        }

        private int repeatIcon() {
            // Compares the drawable by the resource it was made from, since a tint does not change
            // that id.
            return shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
        }

        // The screens leave the shuffle items unhandled, for the base to see too.
        private void select(int itemId) {
            // Goes through the toolbar menu's own dispatch, so the unhandled shuffle and repeat
            // ids reach the shared handling.
            menu.performIdentifierAction(itemId, 0);
        }

        private void click(int id) {
            // performClick returns true only when a click listener is set, so an unwired button
            // fails here.
            assertTrue(view(id).performClick());
        }

        @Test
        public void opensFromLauncherWithItsTracksAndTintedControls() {
            assertEquals(screen.equals("Audio568751") ? "Playlist One" : "Playlist Two",
                    ((Toolbar) view(R.id.toolbar)).getTitle().toString());
            assertNull(((Toolbar) view(R.id.toolbar)).getNavigationIcon()); // no parent: no Up
            List<String> titles = new ArrayList<>();
            // All six rows fit in the 1280-pixel layout, so the loop collects the whole list.
            for (int i = 0; row(i) != null; i++) {
                titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
            }
            assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3", "Radio", "Bonus track", "Track 5"), titles);

            assertEquals(PRIMARY, ((ColorDrawable) view(R.id.music_controls).getBackground()).getColor());
            for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
                assertEquals(WHITE, tintOf(id));
            }
            assertEquals(INACTIVE, tintOf(R.id.indicator_shuffle));
            assertEquals(INACTIVE, tintOf(R.id.indicator_repeat));
            for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
                assertEquals(0xFFFFFFFF, ((TextView) view(id)).getCurrentTextColor());
            }
            assertEquals("No track", text(R.id.track_title));
            assertEquals("0:00", text(R.id.time_current));
            assertEquals("0:00", text(R.id.time_total));
        }

        @Test
        public void tappingRowAsksServiceToPlayThatTrack() {
            assertTrue(row(2).performClick());
            // Tapping a row starts the audio service and does not play the track in the activity.
            Intent play = shadowOf(host.app).getNextStartedService();
            assertEquals("com.belvodor.lagudidikempotlengkap.audio.action.PLAY", play.getAction());
            assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
            assertEquals(2, play.getIntExtra("com.belvodor.lagudidikempotlengkap.extra.TRACK_INDEX", -1));
        }

        private List<String> longPress(int position) {
            assertTrue(row(position).performLongClick());
            // A long press opens the track menu as a list dialog, so its entries are read from the
            // list adapter.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            ListAdapter items = dialog.getListView().getAdapter();
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < items.getCount(); i++) {
                titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
            }
            // Dismissing the dialog lets the second long press in the same test show and check a
            // new one.
            dialog.dismiss();
            return titles;
        }

        @Test
        public void longPressOpensTrackMenuWithRingtoneOnlyOnPhones() {
            TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                    "Set as alarm sound", "Share"), longPress(1));

            // The phone type is read each time the menu is built, so changing it between presses
            // drops the ringtone entry.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
                    longPress(1));
        }

        @Test
        public void shuffleButtonAndMenuToggleShuffle() {
            click(R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals(WHITE, tintOf(R.id.indicator_shuffle));
            click(R.id.indicator_shuffle);
            assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
            assertEquals(INACTIVE, tintOf(R.id.indicator_shuffle));

            select(R.id.shuffle_mode_on);
            assertEquals(WHITE, tintOf(R.id.indicator_shuffle));
            select(R.id.shuffle_mode_off);
            assertEquals(INACTIVE, tintOf(R.id.indicator_shuffle));

            // The button toggles from the stored mode, which both screens share, not from its list.
            host.app.getSharedPreferences("com.belvodor.lagudidikempotlengkap.AudioActivity", Context.MODE_PRIVATE)
                    .edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
            click(R.id.indicator_shuffle);
            assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        }

        @Test
        public void repeatButtonCyclesOffOneAllAndMenuSetsIt() {
            // Each click moves the repeat mode one step from off through one and all, and back to
            // off. The single-repeat icon appears only for one, and the tint goes inactive only
            // for off.
            click(R.id.indicator_repeat);
            assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
            assertEquals(WHITE, tintOf(R.id.indicator_repeat));
            click(R.id.indicator_repeat);
            assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
            assertEquals(WHITE, tintOf(R.id.indicator_repeat));
            click(R.id.indicator_repeat);
            assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
            assertEquals(INACTIVE, tintOf(R.id.indicator_repeat));

            select(R.id.repeat_mode_single);
            assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
            select(R.id.repeat_mode_all);
            assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
            assertEquals(WHITE, tintOf(R.id.indicator_repeat));
            select(R.id.repeat_mode_off);
            assertEquals(INACTIVE, tintOf(R.id.indicator_repeat));
        }

        @Test
        public void choicesPersistAcrossRestartAndTogglesGoOnFromThem() throws Exception {
            click(R.id.indicator_shuffle);
            select(R.id.repeat_mode_all);
            // The full teardown makes the next open a new activity, so the restored state can only
            // come from storage.
            controller.pause().stop().destroy();
            open();

            assertEquals(WHITE, tintOf(R.id.indicator_shuffle));
            assertEquals(WHITE, tintOf(R.id.indicator_repeat));
            // The menu's check marks are restored as well as the button tints.
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());

            // The buttons go on from the stored choices.
            click(R.id.indicator_shuffle);
            assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
            click(R.id.indicator_repeat);
            assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        }

        @Test
        public void goToCurrentTrackShowsItsToast() {
            // With nothing played yet, there is no current track to scroll to.
            select(R.id.goto_current_track);
            assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        }

        @Test
        public void refreshItemShowsProgressWhileRefreshRuns() {
            MenuItem refresh = menu.findItem(R.id.refresh);
            assertNull(refresh.getActionView());
            select(R.id.refresh);
            // While the refresh runs, the menu item shows an indeterminate progress bar as its
            // action view. After pump lets it finish, the action view is removed.
            assertTrue(((ProgressBar) refresh.getActionView()).isIndeterminate());

            host.pump();
            assertNull(refresh.getActionView());
        }
    }

    public static class Rules {
        @Test
        public void timeIsMinutesAndTwoDigitSeconds() {
            assertEquals("0:00", TimeFormatter.formatTime(0));
            // Negative times show as 0:00.
            assertEquals("0:00", TimeFormatter.formatTime(-1));
            // Milliseconds are cut off rather than rounded, so 59999 gives 59 seconds.
            assertEquals("0:59", TimeFormatter.formatTime(59999));
            assertEquals("1:05", TimeFormatter.formatTime(65000));
            // Minutes never roll over into hours: 3725000 ms is 3725 s, which is 62 minutes and 5
            // seconds.
            assertEquals("62:05", TimeFormatter.formatTime(3725000));
        }
    }
}
