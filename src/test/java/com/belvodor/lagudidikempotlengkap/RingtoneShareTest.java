/*
 * Drives both screens, Audio568751 and Audio568753, through a parameterised runner. Each test sets
 * a track as ringtone, notification or alarm sound, or shares it, by picking context-menu entries
 * that are found by group id: 1 ringtone, 2 notification, 3 alarm, 4 share. Before each test, open
 * mounts external storage, allows the write-settings app op, launches the screen through Host and
 * records the service's local broadcasts by the last part of their action. assertSoundSet then
 * checks the result end to end: the default sound's media-store row, its folder and flags, the
 * copied bytes and the final RINGTONE_SET broadcast. Permission answers, dialog buttons and looper
 * idling are simulated with Robolectric shadows, and host.pump lets the started work finish before
 * anything is checked.
 */
package com.belvodor.lagudidikempotlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * On each screen: setting a track as ringtone, notification or alarm sound through the
 * track's context menu and the real SetRingtoneService, the permission steps before it, the
 * refusals, and sharing a track from the context menu and the toolbar.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Storage is granted per test, so the permission-flow test can start without it.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String WEB_TRACK = "http://music.example.com/%s/track3.wav";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each array becomes one constructor argument, so every test runs once per screen.
        return Arrays.asList(new Object[][] {{"Audio568751"}, {"Audio568753"}});
    }

    private final String screen;
    private Host host;
    private Activity activity;
    /**
     * Holds the action suffixes, RINGTONE_SET or ERROR, in the order they arrive, so tests can
     * check both the count and the last outcome.
     */
    private final List<String> broadcasts = new ArrayList<>();

    public RingtoneShareTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws Exception {
        // Storage is mounted before launch, and one test later unmounts it to reach the no-storage
        // refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        allowWriteSettings(true);
        activity = host.launch(screen).get();
        IntentFilter filter = new IntentFilter("com.belvodor.lagudidikempotlengkap.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.belvodor.lagudidikempotlengkap.SetRingtoneService.ERROR");
        // An IntentFilter matches only if it holds every category of the intent, so adding DEFAULT
        // lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern strips everything up to the last dot, so
                // "...SetRingtoneService.RINGTONE_SET" becomes "RINGTONE_SET".
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    /**
     * Robolectric 4.18.1 has no ShadowSettings.setCanWrite: Settings.System.canWrite is the
     * platform's check of the app op that the system's settings screen switches.
     */
    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for the refused switch, and MODE_ALLOWED for the granted one.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    // ---- helpers: the row's context menu as the window builds it, the started activities ----

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private AudioItem item(int row) {
        return (AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(row);
    }

    /** The row's context menu entry of a group, or null when the menu does not offer it. */
    private MenuItem entry(int row, int group) {
        // createContextMenu walks the view and its parents to fill the menu, so the entries come
        // from the screen's own handler. The row must already be laid out, or the view holder is
        // null.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first entry of the group wins, and a missing group returns null, as the no-phone
            // test expects.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int row, int group) {
        select(entry(row, group));
    }

    private void select(MenuItem entry) {
        // The handler must report the entry as consumed, and pump then runs the service work and
        // any posted callbacks before anything is checked.
        assertTrue(activity.onContextItemSelected(entry));
        host.pump();
    }

    private void press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks post their work, so the main looper is idled before the dialog's effect is
        // checked.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null once the dialog is cancelled or dismissed, so an absent question can be
        // checked the same way as an empty one.
        return dialog != null && dialog.isShowing()
                ? ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** The system's answer to a permission request comes back as the activity result it sends. */
    private void answer(ShadowActivity.PermissionsRequest request, int result) {
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // The who tag routes the result to the activity's permission callback. Only one result is
        // given, which matches requests for storage alone.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, data);
        host.pump();
    }

    private String shared() {
        // Each call takes the next started activity off the queue, so every share is read exactly
        // once and in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private byte[] asset(String name) throws Exception {
        // substring(5) drops the first five characters of the screen name, so Audio568751 reads
        // Audio568751/playlist_1008729_702704_568751/track1.wav.
        InputStream in = host.app.getAssets().open(screen + "/playlist_1008729_702704_" + screen.substring(5) + "/" + name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            bytes.write(b);
        }
        return bytes.toByteArray();
    }

    /** The bundled track1.wav landed in the type's shared folder and is that type's default sound. */
    private void assertSoundSet(int type, String folder) throws Exception {
        assertSoundSet(type, folder, "track1", "Track 1", asset("track1.wav"));
    }

    private void assertSoundSet(int type, String folder, String name, String title, byte[] audio) throws Exception {
        // The default sound of the type points at the media-store row that the service inserted.
        // The query's columns are read back by index 0 to 4 in this order.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        Cursor entry = host.app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
        assertTrue(entry.moveToFirst());
        // Robolectric's media store makes the name unique: track1-<number>.wav.
        File file = new File(entry.getString(0));
        assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
        assertTrue(file.getName(), file.getName().matches(name + "-.*\\.wav"));
        assertEquals(title, entry.getString(1));
        // Exactly one of the three flags must be 1, the one matching the type being set.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE ? 1 : 0, entry.getInt(2));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION ? 1 : 0, entry.getInt(3));
        assertEquals(type == RingtoneManager.TYPE_ALARM ? 1 : 0, entry.getInt(4));
        entry.close();
        // The file's bytes must equal the source exactly, whether it came from a bundled asset or
        // a download.
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertEquals("RINGTONE_SET", broadcasts.get(broadcasts.size() - 1));
    }

    // ---- jobs ----

    @Test
    public void setsBundledTrackAsRingtoneNotificationAndAlarm() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Each of the three selections ends with its own RINGTONE_SET, so the list holds three and
        // no ERROR.
        select(0, 1);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
        select(0, 2);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        select(0, 3);
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void setsWebTrackFromItsAddressOrReportsError() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        byte[] audio = "RIFF, a web track".getBytes("US-ASCII");
        try (Web web = new Web()) {
            // The server is running but has nothing at track3.wav yet, so the first try fails with
            // ERROR and leaves the notification default unset.
            select(2, 2);
            assertEquals(Arrays.asList("ERROR"), broadcasts);
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
            web.serve("/" + screen + "/track3.wav", 200, "audio/wav", audio);
            select(2, 2);
        }
        // The file was already written while the server was up, so the check can run after it is
        // closed.
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track3", "Track 3", audio);
    }

    @Test
    public void asksForWriteSettingsFirstAndGoesOnWhenGranted() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        allowWriteSettings(false);
        // Cancelled at the screen's question: the settings screen is not opened.
        select(0, 2);
        assertEquals(activity.getString(R.string.write_settings_permission_request), dialogText());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the screen's own dialog must not open the system settings screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Refused there: nothing is set, and the request is dropped, so a later return sets nothing.
        select(0, 2);
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.belvodor.lagudidikempotlengkap", settings.intent.getDataString());
        // The first result arrives while the op is still refused, which drops the pending request.
        // The second arrives after it is allowed, and must then set nothing.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.pump();
        assertTrue(broadcasts.isEmpty());
        // Granted there: the request goes on.
        allowWriteSettings(false);
        select(0, 2);
        press(DialogInterface.BUTTON_POSITIVE);
        settings = shadowOf(activity).getNextStartedActivityForResult();
        allowWriteSettings(true);
        // The settings screen always returns RESULT_CANCELED, so the screen goes by the app op and
        // not by the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.pump();
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    }

    @Test
    public void asksForStorageAndGoesOnWhenGranted() throws Exception {
        // Refused at the system prompt: nothing is set.
        select(0, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        // The refusal goes to the activity's result path, and the activity must send nothing to
        // the service.
        answer(request, PackageManager.PERMISSION_DENIED);
        assertTrue(broadcasts.isEmpty());
        // When the system says so, the screen explains first; cancelled there, nothing is asked.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(0, 3);
        assertEquals(activity.getString(R.string.file_save_permission_request), dialogText());
        // Cancelling the explanation dialog asks nothing, so the last request is still the same
        // object.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        // Agreed there and granted: the request goes on.
        select(0, 3);
        press(DialogInterface.BUTTON_POSITIVE);
        request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        // The grant is made in the shadow before the answer, since the screen checks permission
        // again when the result comes in.
        shadowOf(host.app).grantPermissions(STORAGE);
        answer(request, PackageManager.PERMISSION_GRANTED);
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void refusesLiveStreamRingtoneWithoutPhoneAndNoStorage() {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Row 3 is the live stream, refused with a toast before any file work.
        select(3, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        // Without a phone the entry goes; one taken from a menu opened before is refused.
        MenuItem ringtone = entry(0, 1);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(0, 1));
        assertNotNull(entry(0, 2));
        // The old entry still reaches the handler, which checks the phone again and refuses.
        select(ringtone);
        assertEquals("This device has no phone for a ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(0, 3);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        // None of the three refusals reached the service, so no broadcast was sent.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void sharesTrackFromContextMenu() {
        select(0, 4);
        // A bundled track is shared by title alone, with no address.
        assertEquals("Listening to Track 1", shared());
        item(2).artist = "Band";
        select(2, 4);
        // Setting artist on the list's item shows up in the shared text, so sharing reads the item
        // that the adapter holds.
        assertEquals("Listening to Track 3 (Band) " + String.format(WEB_TRACK, screen), shared());
    }

    @Test
    public void sharesFromToolbarPlayingOrSelectedTrackOrAppName() {
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing playing or selected, the toolbar shares the app's name.
        assertEquals("Listening to Music Player", shared());
        // The playing track is shared by its title, the selected one as the list builds it; both
        // with the address of a web track.
        item(2).artist = "Band";
        // Every source reports a 60-second length with no preparation delay, so tapping the row
        // starts playback at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        host.pump();
        assertTrue(host.audio.isPlaying());
        shadowOf(activity).clickMenuItem(R.id.share);
        // While playing, only the title and the web address are shared, and the artist is left
        // out.
        assertEquals("Listening to Track 3 " + String.format(WEB_TRACK, screen), shared());
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.pump();
        shadowOf(activity).clickMenuItem(R.id.share);
        // After stop, the same row is shared as the list builds it, so the artist appears.
        assertEquals("Listening to Track 3 (Band) " + String.format(WEB_TRACK, screen), shared());
    }

    /** Title, then the present parts in the screen's order, then the address of a web track. */
    @Test
    public void shareTextRules() {
        // Only Audio568751 puts the artist before the album, while the year always comes last.
        boolean artistFirst = screen.equals("Audio568751");
        assertEquals(artistFirst ? "Track 1 (A, B, 1999)" : "Track 1 (B, A, 1999)", shareText(0, "Track 1", "A", "B", "1999"));
        assertEquals(artistFirst ? "Track 1 (A, B)" : "Track 1 (B, A)", shareText(0, "Track 1", "A", "B", null));
        // An empty album is left out just like a null one, and the comma goes with it.
        assertEquals("Track 1 (A, 1999)", shareText(0, "Track 1", "A", "", "1999"));
        assertEquals("Track 1 (B, 1999)", shareText(0, "Track 1", null, "B", "1999"));
        assertEquals("Track 1 (1999)", shareText(0, "Track 1", null, null, "1999"));
        // No title: the address alone, for a bundled track too.
        assertEquals("track1.wav", shareText(0, "", "A", null, null));
        assertEquals(String.format(WEB_TRACK, screen), shareText(2, null, null, null, null));
    }

    /**
     * Changes the item in place, shares it through the menu and cuts off the fixed "Listening to "
     * prefix, so only the part built from the fields is compared.
     */
    private String shareText(int row, String title, String artist, String album, String year) {
        AudioItem item = item(row);
        item.title = title;
        item.artist = artist;
        item.album = album;
        item.year = year;
        select(row, 4);
        return shared().replaceFirst("^Listening to ", "");
    }
}
