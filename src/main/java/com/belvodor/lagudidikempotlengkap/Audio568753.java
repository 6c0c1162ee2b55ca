package com.belvodor.lagudidikempotlengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and also receives the adapter's
 * row-click and row-context-menu callbacks, so every user action on this screen ends up in a
 * method of this class.
 */
public class Audio568753 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * The three storage codes do three jobs: they are the parked set-sound type, the permission
     * request code, and the switch keys in setRingtoneWithPermission and
     * onRequestPermissionsResult. They must stay distinct from each other and from 50, which only
     * comes back through onActivityResult after the system write-settings screen.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_RINGTONE = 1,
                             REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION_SOUND = 2,
                             REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_ALARM_SOUND = 3,

                             REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * These ids are used with the managed-dialog calls. onCreateDialog builds each dialog once,
     * and onPrepareDialog refreshes it before every show. removeDialog discards the progress
     * dialog, so the next showDialog builds and prepares a fresh one.
     */
    final static int TRACK_INFO_DIALOG_ID = 2,
                             TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity. isParentReachable asks it whether the parent
     * screen can be reached under the "material" name.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    private int swatchColor;
    /**
     * Holds the last text passed to setTrackTitle, kept even when the title view is missing.
     * refreshPlaybackUi and the service receiver compare it with the no_track string, and it
     * survives recreation under the StatusText key.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again on connect. While it is false,
     * onStart tries to bind once more.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one refresh is referenced here. startCacheRefresh cancels the old one before
     * replacing it, and onStop cancels and drops it.
     */
    private CacheRefreshTask cacheRefreshTask;
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog's text. onSaveInstanceState captures it and onPrepareDialog
     * reapplies it after layout; each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts that the info dialog shows. The lookup callbacks fill them before showDialog and
     * onPrepareDialog reads them. A null or empty field hides its section, and all of them are
     * saved across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
           trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being looked up. It is set before the progress dialog is shown, read by
     * onPrepareDialog to start the lookup, and cleared when the lookup ends or is cancelled. It is
     * saved as a Parcelable so that a recreated activity starts the lookup again.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewPageHtml compares stream urls against this. A stream equal to it skips the station
     * query and shows empty station details instead. It is saved under the LastBad7Html key.
     */
    volatile String lastBadUrl;      // Last stream whose page we could not read.

    /**
     * Chooses how the playlist is obtained. When true, it is loaded, expanded and saved through
     * Audio568753_PlaylistManager, onStop saves it, onRestart may reload it, and the refresh
     * action is offered. When false, onCreate builds it from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Asks for row 0 to play once both the playlist and the service exist. onCreate sets it false,
     * and the service connection and refreshPlaylistView clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Marked true when an instance is retained across a configuration change; onPause sets it back
     * to false.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Toolbar refresh item. It is present only after onCreateOptionsMenu has kept it, and null
     * before the menu exists or when needRefreshAction removed it.
     */
    private MenuItem refreshItem;
    /**
     * Records a startRefreshAnimation call made before refreshItem existed, so that
     * onCreateOptionsMenu can start the spinner later. It is saved across recreation.
     */
    private boolean refreshAnimationPending;
    /**
     * True for expandable playlists; it decides whether onCreateOptionsMenu keeps the refresh
     * item.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be up. It is set before showDialog and cleared by the
     * dialog's OK and cancel handlers. It is saved so that onPrepareDialog fills the dialog again
     * after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Playlist this screen shows. It may be replaced by the service's copy on connect or by a
     * freshly loaded one from the playlist manager. It is absent while loading, which is why so
     * many methods check it for null.
     */
    private Playlist playlist;
    private AudioCacheApi cacheBinding;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton, pauseButton;

    /**
     * -1 until onCreate looks the index up with AppInfo.getAppIndex; the share fallbacks pass it
     * to AppInfo.getName.
     */
    int appIndex = -1;

    /**
     * These carry a set-sound request across permission dialogs and system screens. pendingType
     * holds one of the storage request codes and pendingTrackIndex holds the row. Both go back to
     * -1 when the request is completed or abandoned.
     */
    private int pendingType = -1,
                pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Both start as the same translucent white. applyThemeColors replaces them from the toolbar
     * theme or swatch, and the mode icons use activeColor for on and inactiveColor for off.
     */
    private int activeColor = 0xdfffffff,
                inactiveColor = 0xdfffffff;

    /**
     * serviceBinding is raised when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only while both are false, and onStop unbinds if either is set, so a
     * bind still in flight is undone too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the row context menu entries. Each one is checked both when the menu is built
     * and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true, the share action is pinned to the toolbar; when false, it is removed from the
     * options menu.
     */
    private boolean showShareAction = true;

    /**
     * The visibility the blink runnable applies to the time view on its next run; it flips on
     * every run.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there. The track
     * info callbacks use it to swap dialogs on a later pass of the message loop.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; it stays -1 when no display was available.
     */
    private int rotation = -1;
    /**
     * Row to play once the playlist and service are ready, taken from the AutoPlayTrack intent
     * extra. -1 means none, and it is reset to -1 once acted on.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Reconciles the activity's playlist with the service's when the bind completes. The UI is
     * first drawn from the service's current state. Then either the service's copy of the same
     * playlist is adopted, or ours is given to a service that has none. Any pending autoplay runs
     * last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service runs in our process, so the binder holds the service itself.

            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            // Must be set before the autoplay below, because playTrack binds again whenever
            // serviceBound is false.
            serviceBound = true;
            // Drawn before the playlist reconciliation below, from whatever the service already
            // holds. It falls back to the no-track state when that playlist is not ours.
            refreshPlaybackUi();

            // A pause that happened while this screen was away restarts the time blink.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlink();
            }

            if (playlist != null && audioService != null)
            {
                // May be another screen's list; the checks below decide whether it or ours wins.
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with a non-empty playlist keeps it. The service's list is adopted here
                // only when sameAs says it is the same list, and a different list is left
                // untouched. Only a missing or empty service playlist is replaced by ours in the
                // else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Use the service's copy of the same playlist, which holds the user's changes.

                    if (playlist.sameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // startIndex and auto start are reset this same way wherever this screen
                        // hands over or adopts a playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // The adapter must show the adopted object, since the user's changes, such
                        // as order and current row, live in it.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // If we're supposed to play a certain track, do it now.

                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);

                    // Both autoplay requests are cleared after one use, so a later reconnect does
                    // not start the track again.
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }

                else if (autoPlayFirst)
                {
                    // autoPlayFirst only applies when no specific row was requested through the
                    // intent.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The icons follow the stored preference modes rather than the fields of the adopted
            // playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is dropped; audioService keeps its reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is pointed at its data file and at this screen's preload
     * file, and a cache refresh starts right away. The cache's LOADED broadcast starts another
     * refresh later, through AudioCacheServiceReceiver.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Audio568753_cache.dat");
            // Does nothing while the playlist is still loading; refreshPlaylistView starts a
            // refresh once the playlist arrives.
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * This blinks the current-time view, not the title. Each run flips
     * its visibility, so the time flashes while playback is paused. stopBlink sets it back to
     * VISIBLE so it is not left hidden.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {
                // setCurrentTime looks the view up lazily, so early runs may find it null and do
                // nothing.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE :
                                                  View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
    });

    /**
     * Keeps the seek bar and time label in step with playback once a second. It reschedules itself
     * only while the service reports playing, so a pause ends the chain; refreshPlaybackUi starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // Set the progress to the current playback position.

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        // A position of -1 is passed through unchanged. ProgressBar clamps
                        // progress to its range, so the bar shows the start while the label reads
                        // 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so the next update runs on the main thread 1000
                        // ms later.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track. With a title, whichever of album, artist and year are
     * present follow in brackets, separated by commas. For example, title "Song", album "Best",
     * year "1999" and no artist give "Song (Best, 1999)", and an artist "Ann" alone gives "Song
     * (Ann)". Items whose hasDetails is true also get a space and their url. Without a title the
     * url alone is used, and a null track leaves the description empty.
     */
    private String describeTrack(AudioItem track)
    {
        String trackDescription = "";

        if (track != null)
        {
            String description = track.title;

            if (description != null && description.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    description += " (";

                    if (hasAlbum)
                    {
                        description += album;

                        if (hasArtist)
                            description += ", " + artist;

                        if (hasYear)
                            description += ", " + year;
                    }

                    else if (hasArtist)
                    {
                        description += artist;

                        if (hasYear)
                            description += ", " + year;
                    }

                    else if (hasYear)
                    {
                        description += year;
                    }

                    description += ")";
                }

                trackDescription = description;

                // The url goes after the bracketed part, so "Song (Best)" becomes "Song (Best)"
                // followed by a space and the url.
                if (track.hasDetails())
                {
                    if (trackDescription.length() > 0)
                        trackDescription += " ";

                    trackDescription += track.url;
                }
            }

            else
            {
                // An untitled track falls back to its url; an untitled track with no url leaves
                // the description empty.
                String trackUri = track.url;

                if (trackUri != null && trackUri.length() > 0)
                {
                    trackDescription = track.url;
                }
            }
        }

        // There is one return, so the description is wrapped in the listening_to string even when
        // it is empty. Callers therefore receive the formatted string, not the bare description.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * First stage of setting a sound, once write-settings is settled. The request is parked in
     * pendingType and pendingTrackIndex. Without storage permission, the method either explains
     * and then asks, or asks at once, with the request code equal to type;
     * onRequestPermissionsResult then reads the parked row. With permission already granted, type
     * is mapped to a RingtoneManager type and passed to setAsSound.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first when the system reports the user declined before.
            // Only its OK button triggers the real request, and any other answer clears the parked
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission to write to external storage.

                                        ActivityCompat.requestPermissions(Audio568753.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel and clear the request code.

                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancel and clear the request code.

                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returning keeps the parked values for the dialog or the permission result to
                // use.
                return;
            }

            // type doubles as the request code, so onRequestPermissionsResult can tell ringtone,
            // notification and alarm apart.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // For example, type 3 maps to RingtoneManager.TYPE_ALARM. Any other value does nothing but
        // still clears the parked request below.
        switch (type) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION_SOUND:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_ALARM_SOUND:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAge is in milliseconds; for
     * example, DateUtils.DAY_IN_MILLIS is one day.
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles; PLAYLIST_NOT_LOADED leads on to expandPlaylist.
        Intent intent = new Intent("com.belvodor.lagudidikempotlengkap.Audio568753.PlaylistManager.action.LOAD", null,
                this, Audio568753_PlaylistManager.class);

        intent.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.FILENAME",
                "Audio568753_playlist.json");
        intent.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream. StreamInfo.empty() is compared by
     * identity, so only that exact object and null give the plain title without station details.
     * For example, item title "Radio" and song "News" give "Radio", two line breaks, then "News".
     * Artist, album and year are cleared so onPrepareDialog hides those rows.
     */
    private void fillShoutcastTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;

        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // With an empty stream title, only the item title is shown.
            trackInfoTitle = info.getStreamTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
            // Five lines are built: online or offline status, current and total listeners, peak
            // listeners, maximum listeners, and bitrate. They are joined by the line separator,
            // with none after the last. Any non-zero online value counts as online.
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.totalListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            // Without station details the title is the item's own; the empty stream text hides
            // that section in onPrepareDialog.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item in both branches, so it shows even when no station
        // details were found.
        trackInfoDescription = item.description;
    }

    /**
     * Completion callback for a live-stream lookup. The task and item are released at once, while
     * the dialog swap is posted so it runs on the handler's thread after the current call returns.
     * This matters because onPrepareDialog calls it directly while the progress dialog is still
     * being prepared.
     */
    void onTrackLoaded(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds and prepares a fresh one.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    fillShoutcastTrackInfo(item, info);
                    // The offset and flag are set before showDialog because onPrepareDialog reads
                    // both to fill and position the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewPageHtml(item.url);
                }
            });
        }
    }

    /**
     * The lookup that a track's context menu started has ended: its task and item are let go, as
     * onTrackLoaded does, and the track list gives up its context menu until
     * registerTrackContextMenu.
     */
    void unregisterTrackContextMenu() {
        trackInfoTask = null;
        pendingInfoItem = null;
        unregisterForContextMenu(recyclerView);
    }

    /**
     * Counterpart of unregisterTrackContextMenu: long presses on rows open context menus again.
     */
    void registerTrackContextMenu() {
        registerForContextMenu(recyclerView);
    }

    /**
     * The info dialog about to show starts at the top of its text.
     */
    void initializeShoutcast() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL and any other mode reset the plain drawable and use inactiveColor, while SHUFFLE
     * keeps the current drawable and tints it activeColor. SRC_IN replaces the icon's colour but
     * keeps its shape.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our playlist and to the service's, stores it and shows helpMessage. The
     * service's list is shuffled only when hasSameTracks reports an order different from ours, so a
     * list shared with the service is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                               String helpMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // Turning shuffle off only changes the mode field; the existing order is not restored
            // here.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's playlist may be the same object as ours when it was handed over or
        // adopted; in that case hasSameTracks keeps it from being shuffled a second time.
        Playlist list = audioService != null ? audioService.getPlaylist() : null;

        if (list != null)
        {
            list.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE &&
               (playlist == null || !list.hasSameTracks(playlist)))
            {
                list.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored by enum name under PLAYLIST_MODE, which getShuffleMode reads back with
                // valueOf; commit writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the indicator buttons show a toast for the change.
        if (helpMessage != null && helpMessage.length() > 0)
        {
            showToast(helpMessage);
        }
    }

    /**
     * OFF and any other mode use the plain repeat drawable in inactiveColor. ONE_TRACK switches to
     * the repeat-one drawable. Both ONE_TRACK and ALL_TRACKS end up tinted activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int color;

            switch (mode) {
                case OFF:
                    // Don't repeat any track.

                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    // Repeat one track.

                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    // Repeat the entire list.

                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter with activeColor applied after the switch replaces this
                    // theme tint.
                    repeatIcon.setColorFilter(
                            ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service first and then to our playlist, so both agree whether
     * or not they are the same object. It then updates the icon and stores the mode under
     * REPEAT_MODE for getRepeatMode. A non-empty helpMessage is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                            String helpMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (helpMessage != null && helpMessage.length() > 0)
        {
            showToast(helpMessage);
        }
    }

    /**
     * Two-button confirmation dialog. The OK listener also receives the Cancel button and tells
     * the two apart by its which argument. The cancel listener covers back presses and taps
     * outside, which produce no button click at all.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener ok,
                                   DialogInterface.OnCancelListener cancel) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      builder.setMessage(message)
              .setPositiveButton(android.R.string.ok, ok)
              .setNegativeButton(android.R.string.cancel, ok)
              .setOnCancelListener(cancel);

      AlertDialog dialog = builder.create();

      dialog.show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the service is playing and its
     * playlist is ours, so while the service plays another screen's list, this screen shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isThisPlayerPlaying = isPlaying && isPlayingThisPlaylist();

        // Make sure our ImageButton references are up-to-date.

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            // GONE rather than INVISIBLE lets the visible button take the shared place in the
            // layout.
            playButton.setVisibility(isThisPlayerPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility(isThisPlayerPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * False when the cache service is not bound or the url is empty. Otherwise the url is mapped
     * through getCachedPath and checked on disk.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0 &&
               new File(cacheService.getCachedPath(url)).exists();
    }

    /**
     * Any non-null value other than lastBadUrl counts as new, so a live stream whose page failed
     * before is not queried again. A null argument is never new.
     */
    boolean isNewPageHtml(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Asks for the system write-settings permission that changing sounds needs. The request is
     * parked first. OK opens the system screen for this package with request code 50, and
     * onActivityResult resumes with setRingtoneWithPermission if the permission was granted there.
     * Cancel, back or a tap outside clears the parked request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
      pendingType = type;
      pendingTrackIndex = trackIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                      switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                              // Switch to the system screen for granting the permission.

                              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                              intent.setData(Uri.parse("package:com.belvodor.lagudidikempotlengkap"));
                              startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                              break;

                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                              // Cancel and clear the request code.

                              pendingType = -1;
                              pendingTrackIndex = -1;
                              break;
                      }
                  }
              },
              new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                      // Cancel and clear the request code.

                      pendingType = -1;
                      pendingTrackIndex = -1;
                  }
              });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's place
     * in it. If the service's playlist does not match the playlist field (which the receivers have
     * already set to newPlaylist) and is not sameAs newPlaylist either, the method returns and the
     * service keeps its own list. Otherwise the current row is carried over and the player state
     * copied before setPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.sameAs(newPlaylist))
                        return;

                    // Restore the current track from the service's playlist.

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service playlist's own index is trusted only when it points at the item
                    // the service is actually playing. Otherwise the playing item is searched for
                    // in newPlaylist, first as an item and then by url. For example, if its url
                    // sits at row 5 of the new list, row 5 becomes current.
                    if (currentIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                        }
                        else
                            currentIndex = -1;
                    }

                    // An index that is still -1, or out of range for the new list, leaves
                    // newPlaylist's own current row alone.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // The player state travels with the playlist, so the new list reports what the
                // service is doing.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist; newPlaylist is then given to it
            // without an index carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is created on first use and reused, with its text replaced on each call. Null or
     * empty messages show nothing.
     */
    private void showToast(String helpMessage) {
        if (helpMessage != null && helpMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(helpMessage);
                toast.show();
            }
        }
    }

    /**
     * Derives the two control colours and tints the player controls. -1 means there is no swatch:
     * the base colour of the toolbar theme becomes activeColor, and without a toolbar theme
     * activeColor keeps its current value. inactiveColor is the theme's alternate for activeColor,
     * or activeColor itself without a theme. Play, pause, prev, next, the title and both time
     * labels get activeColor; shuffle and repeat start inactive until updateModeIcons recolours
     * them.
     */
    private void applyThemeColors(int primarySwatchColor)
    {
        if (primarySwatchColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttrResource(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                primarySwatchColor = ThemeUtils.getBaseColor(ThemeUtils.getThemeFromResource(this,
                        toolbarTheme));

                activeColor = primarySwatchColor;
            }
        }

        else
        {
            activeColor = primarySwatchColor;
        }

        inactiveColor = activeColor;

        // The toolbar theme is resolved again here because the first lookup only runs when the
        // argument is -1.
        int toolbarTheme = ThemeUtils.resolveAttrResource(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getAlternateColor(ThemeUtils.getThemeFromResource(
                                                        this, toolbarTheme), activeColor);
        }

        ImageView viewIcon;

        viewIcon = (ImageView)findViewById(R.id.play);

        if (viewIcon != null)
        {
            viewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        viewIcon = (ImageView)findViewById(R.id.pause);

        if (viewIcon != null)
        {
            viewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView viewText;

        viewText = (TextView)findViewById(R.id.track_title);

        if (viewText != null)
        {
            viewText.setTextColor(activeColor);
        }

        viewText = (TextView)findViewById(R.id.time_current);

        if (viewText != null)
        {
            viewText.setTextColor(activeColor);
        }

        viewIcon = (ImageView)findViewById(R.id.prev);

        if (viewIcon != null)
        {
            viewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        viewIcon = (ImageView)findViewById(R.id.next);

        if (viewIcon != null)
        {
            viewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        viewText = (TextView)findViewById(R.id.time_total);

        if (viewText != null)
        {
            viewText.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in this order, for mounted external storage, a playlist, a valid row, a non-live
     * track, and a phone for ringtones, and shows a long toast at the first failure. Only when
     * every check passes does SetRingtoneService receive the item, the playlist folder and the
     * sound type. Its outcome comes back as a RINGTONE_SET or ERROR broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }

                    else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }

                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        // The folder goes along because asset tracks are stored relative to the
                        // playlist folder, as the track info lookup also shows.
                        intent.putExtra("com.belvodor.lagudidikempotlengkap.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belvodor.lagudidikempotlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belvodor.lagudidikempotlengkap.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                }

                else
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }

            else
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }

        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Starts a row through the service. The playlist's current row is moved first, even when the
     * adapter has no item there. The service only gets the playlist and a play intent with
     * TRACK_INDEX when the adapter holds that row and the service is connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Refresh state when we get the broadcast.

            titleView = null;

            // titleView was just cleared, so the next refreshPlaybackUi takes the title from the
            // service instead of keeping the old one. Without a bound service, the play intent is
            // reused to bind, and the connection callback then redraws the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Returns "audio_event": the activity type, lowercased, followed by a suffix.
     */
    private static String buildEventName() {
      return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager sound types to their display names. Any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        int typeNameId;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeNameId);
    }

    /**
     * statusText is updated before the view lookup, so the text survives even when the view is not
     * inflated yet.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(titleText);
        }
    }

    /**
     * Asks the playlist manager to build the playlist again from the resource arrays and save it
     * afterwards. A builder with the path, the stored shuffle and repeat modes, and this class as
     * owner is placed in the manager's static slot. The intent carries the resource ids of the
     * files, titles, descriptions and track types arrays. A PLAYLIST_EXPANDED or ERROR broadcast
     * stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belvodor.lagudidikempotlengkap.Audio568753.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio568753_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio568753/playlist_1008729_702704_568753";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        // The playlist is handed over statically, because it can be too large for an Intent extra.

        Audio568753_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio568753_track_files);
        intent.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio568753_track_titles);
        intent.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio568753_track_descriptions);
        intent.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio568753_track_types);
        intent.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.FILENAME",
                "Audio568753_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the result to the same file that
        // loadPlaylist reads.
        intent.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the playlist field. The adapter is created on the first call and given the new
     * playlist on later ones. Cache statuses are then refreshed, and the list scrolls to the row
     * that savePlaylistPosition stored. Finally, pending autoplay is served if both a playlist and
     * a service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                                                       this,
                                                       this,
                                                       playlist,
                                                       R.layout.audio_list_row_audio568753));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null) adapter.setPlaylist(playlist);
        }

        startCacheRefresh();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Defaults to row 0 when no position was ever saved.
            int firstPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstPosition);
        }

        if (playlist != null && audioService != null) {
            // A requested row plays only when the service is active, or paused on a different
            // playlist; a pause on this very playlist is left as it is. The request is consumed
            // either way.
            if (autoPlayTrackIndex >= 0) {
                boolean isServicePlaylist = playlist.sameAs(audioService.getPlaylist());

                if (audioService.isActive() ||
                     audioService.isPaused() && !isServicePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                // When no row was requested, only autoPlayFirst plays row 0, under the same
                // service conditions.
                if (!autoPlayFirst)
                    return;

                boolean isServicePlaylist = playlist.sameAs(audioService.getPlaylist());

                if (audioService.isActive() ||
                        audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
            }

            // autoPlayFirst is dropped whenever a service was present, whether or not anything
            // played.
            autoPlayFirst = false;
        }
    }

    /**
     * Brings the cached statuses in line once the cache service is connected and a playlist is
     * there. A refresh still running is cancelled, and the serial executor starts the new one
     * after it.
     */
    private void startCacheRefresh() {
        if (cacheService != null && playlist != null) {
            if (cacheRefreshTask != null)
                cacheRefreshTask.cancel(true);

            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = this;
            cacheRefreshTask.execute();
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes. The list position lives in
     * getPreferences instead, whose file is private to this activity class.
     */
    private SharedPreferences getAppPrefs()
    {
        return getSharedPreferences("com.belvodor.lagudidikempotlengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getString falls back to OFF's name, and valueOf either returns a value or throws, so mode is
     * never null when prefs is non-null. The playlist and service fallbacks only run without
     * prefs. A stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        // If we saved a repeat mode, use that first.

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            // Otherwise, get the playlist's state.

            if (playlist != null)
                return playlist.repeatMode;

            else if (audioService != null)
                return audioService.getRepeatMode();

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the default, so
     * the stored mode wins over both the playlist's and the service's.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;

            else if (audioService != null)
                return audioService.getShuffleMode();

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex for refreshPlaylistView. NO_POSITION, for
     * example on an empty list or when one row is taller than the screen, is stored as 0. When a
     * playlist exists, its player state and current row are stored alongside.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstPosition == RecyclerView.NO_POSITION)
                firstPosition = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist sameAs ours, whatever the player's state.
     * Playback UI updates and service broadcasts are only applied while it is true.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
               playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6 there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          return Settings.System.canWrite(this);
      }

      return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on data-only
     * tablets, hides and blocks the ringtone option.
     */
    private boolean hasPhone() {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for the progress layout when the menu exists. Before that, the
     * request is parked in refreshAnimationPending and replayed by onCreateOptionsMenu.
     */
    void startRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimationPending = false;
        }

        else
            refreshAnimationPending = true;
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then shows position zero.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Clears the parked flag too, so a menu created later does not start a spinner for finished
     * work.
     */
    void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

        refreshAnimationPending = false;
    }

    /**
     * Redraws the player controls from the service. The seek bar is looked up every time because
     * onStop clears it. When the service holds our playlist, the bar is enabled and set from the
     * duration and position, and the progress updater is scheduled while playing. Otherwise every
     * control falls back to the no-track state.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                // Without a track, the bar stays enabled at zero and the time labels keep their
                // earlier text.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces ours only when the title view was reset, nothing
                    // has been shown yet, or the no-track text is showing. An error message set
                    // from a broadcast is therefore not overwritten.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTitle());
                    }

                    int playerPosition = audioService.getPosition();
                    String playerPositionText;

                    if (playerPosition != -1) {
                        seekBar.setProgress(playerPosition);
                        playerPositionText = TimeFormatter.formatTime(playerPosition);
                    } else {
                        seekBar.setProgress(0);
                        playerPositionText = "0:00";
                    }

                    setCurrentTime(playerPositionText);

                    int trackDuration = audioService.getDuration();

                    setTotalTime(trackDuration != -1 ? TimeFormatter.formatTime(trackDuration) : "0:00");

                    // Starts the once-a-second chain of progressUpdater only while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }

                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each redraw. Only user drags seek, and only while
                // the service still holds our playlist; the time label follows the thumb in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBarView)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBarView)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Reached when the service is absent or holds another playlist; the bar is disabled so
            // drags cannot seek.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            // The rows are redrawn against the no-track state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts the playlist field in the manager's static slot and asks the manager to write it to the
     * playlist file. The PLAYLIST_SAVED broadcast that follows is received and ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belvodor.lagudidikempotlengkap.Audio568753.PlaylistManager.action.SAVE", null,
                this, Audio568753_PlaylistManager.class);

        intent.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.FILENAME",
                "Audio568753_playlist.json");
        Audio568753_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink()
    {
        if (blinkTask != null)
            blinkTask.start();
    }

    private void stopBlink()
    {
        // Stop the blink and display the normal time.

        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the stored preference modes.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions, such as NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
      if (position < 0)
          return;

      playTrack(position);
      buildEventName();
      getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. The group id names the action and the item id carries the row, which is
     * how onContextItemSelected finds both. Track info is offered only for a non-null item and the
     * ringtone entry only on a phone; a row outside the playlist gets an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null) {
              menu.setHeaderTitle(audioItem.title);
              menu.add(6, position, 0, R.string.audio_context_menu_track_info);
          } else {
              menu.setHeaderTitle(R.string.audio_context_menu_title);
          }

          // Do not offer to set a ringtone if there is no phone.

          if (ringtoneEnabled && hasPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
          if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
          if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
          if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio568753_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
      return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Class names of the screens this activity can return to, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
      return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
      return true;
    }

    /**
     * Return from the system write-settings screen. If the permission was granted and a set-sound
     * request is parked, the chain continues to the storage permission step; a refusal drops the
     * request. Other request codes only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
          case REQUEST_WRITE_SETTINGS_PERMISSION:
              if (canWriteSettings()) {
                  if (pendingType != -1 && pendingTrackIndex != -1)
                      setRingtoneWithPermission(pendingType, pendingTrackIndex);
              } else {
                  // Cancel and clear the request code.

                  pendingType = -1;
                  pendingTrackIndex = -1;
              }

              break;
      }

      super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Play hands our playlist to the service and starts it at the
     * playlist's current row, or at row 0 without a playlist. Prev and next go to the service only
     * while it holds our playlist. Otherwise only our playlist's cursor moves, and the list is
     * redrawn so the highlight follows.
     */
    @Override
    public void onClick(View view) {
    Intent intent;

    if (view != null)
    {
        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // The same player type 0 is sent by onStart's bind intent and by the context
                    // menu's play intent.
                    intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                break;

            case R.id.prev:
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                else if (playlist != null)
                {
                    // Moving the local cursor starts nothing; the next play press starts from the
                    // new current row.
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.next:
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.indicator_shuffle:
            {
                // Toggles between the two shuffle modes, judged by the stored mode rather than the
                // playlist's field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }

                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            break;

            case R.id.indicator_repeat:
            {
                // Cycle through the repeat options.

                Playlist.RepeatMode mode = getRepeatMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }

                break;
            }
        }
    }
}

    /**
     * The item id is the row position set in onCreateItemContextMenu, and -1 goes to the superclass.
     * Groups 11 to 19 act on the cache and playback; the other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
      int index = item.getItemId();

      if (index != -1) {
          int group = item.getGroupId();
          Intent intent = null;

          switch (group) {
              // Sound entries need the write-settings grant first and the storage grant second.
              // For example, on Android 6 with neither granted: requestWriteSettingsPermission
              // opens the system screen, onActivityResult calls setRingtoneWithPermission, which
              // asks for storage, and onRequestPermissionsResult finally calls setAsSound with the
              // parked row.
              case 1:
                  // Ringtone
                  if (ringtoneEnabled) {
                      if (canWriteSettings()) {
                          setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_RINGTONE, index);
                      } else {
                          requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_RINGTONE, index);
                      }
                      // A disabled entry breaks out of the switch and still returns true below.
                      return true;
                  }

                  break;

              case 2:
                  // Notification sound
                  if (notificationEnabled) {
                      if (canWriteSettings()) {
                          setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION_SOUND, index);
                      } else {
                          requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION_SOUND, index);
                      }

                      return true;
                  }

                  break;

              case 3:
                  // Alarm sound
                  if (alarmEnabled) {
                      if (canWriteSettings()) {
                          setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_ALARM_SOUND, index);
                      } else {
                          requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_ALARM_SOUND, index);
                      }

                      return true;
                  }

                  break;

              // Shares the row's description as plain text; an empty description falls back to
              // listening_to with the app name.
              case 4:
                  // Share
                  if (shareEnabled) {
                      if (playlist != null) {
                          AudioItem audioItem = playlist.getItem(index);

                          if (audioItem != null) {
                              String text = describeTrack(audioItem);

                              if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getName(this, appIndex));

                              intent = new Intent(Intent.ACTION_SEND);
                              intent.setType("text/plain");
                              intent.putExtra(Intent.EXTRA_TEXT, text);
                          } else {
                              Toast.makeText(this,
                                             R.string.error_could_not_get_selected_item,
                                             Toast.LENGTH_LONG).show();
                          }
                      } else {
                          Toast.makeText(this,
                                         R.string.error_no_playlist,
                                         Toast.LENGTH_LONG).show();
                      }

                      if (intent != null) {
                          startActivity(intent);
                          return true;
                      }
                  }

                  break;

              // Shows the progress dialog. onPrepareDialog reads pendingInfoItem and starts the
              // lookup, which later replaces the progress dialog with the info dialog.
              case 6:
                  // Track info.

                  if (playlist != null) {
                      AudioItem audioItem = playlist.getItem(index);

                      if (audioItem != null) {
                          audioItem.type.isLive();

                          pendingInfoItem = audioItem;
                          showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                      }
                  }

                  return true;

              case 11:
                  // Download into the cache, then play.

                  if (playlist != null) {
                      AudioItem audioItem = playlist.getItem(index);

                      if (audioItem != null && audioItem.isPlayable() && !audioItem.type.isLive()) {
                          // requestCode is taken before the load intent takes its own, so each
                          // PendingIntent gets a code of its own.
                          int requestCode = RequestCodes.next();
                          String title = audioItem.title;

                          // The play intent mirrors a row click: TRACK_INDEX, player type 0, the
                          // playlist id, the manager's action prefix, and the title when there is
                          // one.
                          Intent playIntent = new Intent("com.belvodor.lagudidikempotlengkap.audio.action.PLAY",
                                                null,
                                                this,
                                                AudioService.class);

                          playIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.TRACK_INDEX", index);
                          playIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.PLAYER_TYPE", 0);

                          if (playlist != null)
                              playIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.PLAYLIST_ID", playlist.id);

                          playIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                  Audio568753_PlaylistManager.getActionPrefix());

                          if (title != null && !title.isEmpty())
                              playIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.TITLE", title);

                          // Lets the service reload the playlist if it can't recover it.

                          Intent managerIntent = Audio568753_PlaylistManager.createLoadIntent(
                                  this, "Audio568753_playlist.json");

                          // The nested load intent lets the service ask the manager to read the
                          // playlist file again.
                          playIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.PLAYLIST_LOAD_INTENT",
                                  PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0));

                          PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                          // The pending play intent is passed to the cache service along with the
                          // download. When the service is not bound, a DOWNLOAD intent carries the
                          // url, AUTOPLAY true and the same pending intent.
                          if (pendingPlay != null) {
                              if (cacheService != null) {
                                  cacheService.startDownload(audioItem.url,
                                                             false,
                                                             true,
                                                             pendingPlay);
                              } else {
                                  Intent cacheIntent = new Intent("com.belvodor.lagudidikempotlengkap.AudioCache.action.DOWNLOAD", null,
                                                                  getApplicationContext(),
                                                                  AudioCacheService.class);

                                  cacheIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI",
                                                       audioItem.url);
                                  cacheIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.AUTOPLAY",
                                                       true);
                                  cacheIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.AUTOPLAY_INTENT",
                                                       pendingPlay);

                                  startService(cacheIntent);
                              }

                              buildEventName();
                              getActivityTitleForAnalytics();
                              return true;
                          }

                          // Only a null PendingIntent reaches this toast.
                          Toast.makeText(this,
                                         R.string.error_unable_to_start_audio_service,
                                         Toast.LENGTH_LONG).show();
                          return true;
                      }
                  }

                  return true;

              // Downloads the row without playing it. As in case 11, live and unplayable items are
              // skipped, and an unbound cache service gets a DOWNLOAD intent with AUTOPLAY false.
              case 12:
                  // Cache.

                  if (playlist != null) {
                      AudioItem audioItem = playlist.getItem(index);

                      if (audioItem != null && audioItem.isPlayable() &&
                          !audioItem.type.isLive()) {
                          if (cacheService != null)
                            cacheService.downloadFile(audioItem.url);

                          else {
                              Intent cacheIntent = new Intent("com.belvodor.lagudidikempotlengkap.AudioCache.action.DOWNLOAD", null,
                                                              getApplicationContext(),
                                                              AudioCacheService.class);

                              cacheIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI",
                                                   audioItem.url);
                              cacheIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.AUTOPLAY",
                                                   false);

                              startService(cacheIntent);
                          }
                      }
                  }

                  return true;

              // Needs a bound cache service, since there is no intent fallback for the keep flag.
              case 13:
                  // Keep in the cache.

                  if (playlist != null && cacheService != null) {
                      AudioItem audioItem = playlist.getItem(index);

                      if (audioItem != null) {
                          cacheService.setFlag(audioItem.url, true);
                      }
                  }

                  return true;

              // Both groups play the row the same way a click does.
              case 14:
              case 15:
                  // Play now.

                  playTrack(index);
                  buildEventName();
                  getActivityTitleForAnalytics();
                  return true;

              // Pause and stop act only when the row is the one the service is playing from our
              // playlist. Other rows are ignored, but the selection still counts as handled.
              case 16:
                  // Pause now.

                  if (audioService != null && playlist != null
                          && playlist.sameAs(audioService.getPlaylist())
                          && playlist.isPlayingIndex(index)) {
                      audioService.startIndex = 0;
                      audioService.setAutoStart(false);

                      intent = new Intent(audioService.getPauseAction(), null,
                              this, audioService.getClass());
                      startService(intent);
                  }

                  return true;

              case 17:
                  // Stop now.

                  if (audioService != null && playlist != null
                          && playlist.sameAs(audioService.getPlaylist())
                          && playlist.isPlayingIndex(index)) {
                      audioService.startIndex = 0;
                      audioService.setAutoStart(false);

                      intent = new Intent(audioService.getStopAction(), null,
                              this, audioService.getClass());
                      startService(intent);
                  }

                  return true;

              // On the playing row, the player seeks to 0 and the cached progress is reset. On any
              // other row only the cached progress is reset, which needs the cache service. The
              // list is redrawn when either happened.
              case 18:
                  // Restart from the beginning.

                  if (audioService != null && playlist != null) {
                      boolean refreshList = false;

                      if (playlist.sameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(index)) {
                          audioService.startIndex = 0;
                          audioService.setAutoStart(false);
                          audioService.seekTo(0);

                          if (cacheService != null)
                            cacheService.setProgress(playlist.getItemUrl(index), 0);

                          refreshList = true;
                      } else if (cacheService != null) {
                          cacheService.setProgress(playlist.getItemUrl(index), 0);
                          refreshList = true;
                      }

                      if (refreshList) {
                          RecyclerView.Adapter adapter = recyclerView.getAdapter();

                          if (adapter != null)
                            adapter.notifyDataSetChanged();
                      }
                  }

                  return true;

              // Deletes the cached copy, either directly or through a DELETE intent when the cache
              // service is unbound.
              case 19:
                  // Delete from the cache.

                  if (playlist != null) {
                      AudioItem audioItem = playlist.getItem(index);

                      if (audioItem != null) {
                          if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.url);

                          else {
                              Intent cacheIntent = new Intent("com.belvodor.lagudidikempotlengkap.AudioCache.action.DELETE", null,
                                                              getApplicationContext(),
                                                              AudioCacheService.class);

                              cacheIntent.putExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI",
                                                   audioItem.url);

                              startService(cacheIntent);
                          }
                      }
                  }

                  return true;

              // Groups 5 and 7 to 10, and any unknown group, are left to the superclass.
              case 5:
              case 7:
              case 8:
              case 9:
              case 10:
              default:
                  return super.onContextItemSelected(item);
          }

          // Reached only through break, when an entry is disabled or sharing found no item.
          return true;
      }

      // An item id of -1 carries no row.
      return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen. It inflates the controls into their stub, wires the buttons, prepares
     * the list, restores dialog and status state, reads the autoplay request, and starts getting
     * the playlist. Services and receivers are left alone here; onStart binds and registers them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio568753_activity_title);
      ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

      if (musicControlsStub != null)
      {
          musicControlsStub.setLayoutResource(R.layout.music_controls);
          // NO_ID keeps the id that the inflated layout's root already has.
          musicControlsStub.setInflatedId(View.NO_ID);

          if (musicControlsStub.inflate() == null)
            musicControlsStub.setVisibility(View.GONE);
      }

      if (playButton == null)
          playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
          playButton.setOnClickListener(this);

      if (pauseButton == null)
        pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
          pauseButton.setOnClickListener(this);

      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

      if (prevButton != null)
          prevButton.setOnClickListener(this);

      ImageButton nextButton = (ImageButton)findViewById(R.id.next);

      if (nextButton != null)
          nextButton.setOnClickListener(this);

      ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (shuffleIcon != null)
          shuffleIcon.setOnClickListener(this);

      ImageButton repeatIcon = (ImageButton)findViewById(R.id.indicator_repeat);

      if (repeatIcon != null)
          repeatIcon.setOnClickListener(this);

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // setHasFixedSize tells RecyclerView that content changes do not change its own size, so
      // adapter updates skip a full relayout.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appIndex == -1) appIndex = AppInfo.getAppIndex(this);

      boolean fromSavedState;

      // fromSavedState ends up true when the info dialog was showing or a lookup was in flight,
      // and it then sets the playlist load's maximum age to 0 below.
      if (savedInstanceState != null) {
          fromSavedState = savedInstanceState.getBoolean("ShowingTrackInfo");
          showingTrackInfo = fromSavedState;
          lastBadUrl = savedInstanceState.getString("LastBad7Html");
          // A non-null item means a lookup was running; showing the progress dialog again will
          // restart it through onPrepareDialog.
          pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

          if (pendingInfoItem != null)
            fromSavedState = true;

          trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
          trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
          trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
          trackInfoYear = savedInstanceState.getString("TrackInfoYear");
          trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
          trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
          trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
          statusText = savedInstanceState.getString("StatusText");

          // The old title stays on screen until the service connection replaces it.
          if (statusText != null)
              setTrackTitle(statusText);          // Old title.

          refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
          needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
          playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
          fromSavedState = false;
      }

      Intent intent = getIntent();

      if (intent != null) {
          // -1 when the extra is absent.
          autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
          intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayFirst = false;

      // When the manager is already loading or expanding, no new request is sent; the result
      // arrives through PlaylistManagerReceiver once onStart registers it.
      if (!Audio568753_PlaylistManager.isLoadingOrExpanding(this))
      {
          // An expandable playlist is loaded from the saved file, with a one-day maximum age on a
          // fresh start and 0 when restoring or while the info dialog is up. Otherwise the playlist
          // is built straight from the resource arrays and shown at once.
          playlistExpandable = Playlist.isExpandable(this,
                                  R.array.Audio568753_track_types,
                                  R.array.Audio568753_track_files);

          if (playlistExpandable)
          {
              needRefreshAction = true;

              // Use a maximum age of one day.

              loadPlaylist(!showingTrackInfo && !fromSavedState ? DateUtils.DAY_IN_MILLIS : 0L);
          }

          else
          {
              Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
              builder.path = "Audio568753/playlist_1008729_702704_568753";
              Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                      R.array.Audio568753_track_files, R.array.Audio568753_track_titles,
                      R.array.Audio568753_track_descriptions,
                      R.array.Audio568753_track_types);
              resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
              resourceBuilder.shuffleMode = getShuffleMode();
              resourceBuilder.repeatMode = getRepeatMode();
              resourceBuilder.ownerName = getClass().getName();
              // A non-expandable playlist exists at once, so the list is shown before any service
              // connects, and autoplay waits for the connection.
              playlist = resourceBuilder.build();

              refreshPlaylistView();
          }
      }

      else
      {
          if (savedInstanceState == null)
          {
              // Recomputed only on a fresh start; after recreation the saved values are already in
              // place.
              needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio568753_track_types,
                                                R.array.Audio568753_track_files);
          }

          // Restarts the spinner for an expansion still running from before.
          if (Audio568753_PlaylistManager.isExpanding(this))
              startRefreshAnimation();
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null)
          rotation = display.getRotation();

      // -1 derives the colours from the toolbar theme until onToolbarSwatchReady supplies a
      // swatch.
      applyThemeColors(-1);
    }

    /**
     * The info dialog's view is inflated once and kept in trackInfoView, where onPrepareDialog
     * fills it; OK and cancel clear showingTrackInfo so recreation does not show it again.
     * Cancelling the progress dialog stops a running lookup and removes the dialog, so the next
     * request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
      switch (id) {
          case TRACK_INFO_DIALOG_ID:
              trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

              return new AlertDialog.Builder(this)
                      .setTitle(R.string.track_info_dialog_title)
                      .setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok,
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public final void onClick(DialogInterface dialog, int which) {
                                      showingTrackInfo = false;
                                  }
                              })
                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                  @Override
                                  public final void onCancel(DialogInterface dialog) {
                                      showingTrackInfo = false;
                                  }
                              })
                      .create();

          case TRACK_INFO_PROGRESS_DIALOG_ID:
          {
              ProgressDialog progressDialog = new ProgressDialog(this);

              progressDialog.setMessage(getString(R.string.getting_track_info));
              progressDialog.setIndeterminate(true);
              progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialogInterface) {
                      if (trackInfoTask != null) {
                          trackInfoTask.cancel(true);
                          trackInfoTask = null;
                          pendingInfoItem = null;
                          removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                      }
                  }
              });

              return progressDialog;
          }

          default:
              return super.onCreateDialog(id);
      }
    }

    /**
     * Builds the options menu. When enabled, share is pinned as an action with its icon. The
     * refresh item is kept only for expandable playlists, and its spinner starts if a request was
     * parked before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareAction) {
          MenuItem shareItem = menu.findItem(R.id.share);

          if (shareItem != null) {
              shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

              if (shareItem != null) {
                  shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                  shareItem.setIcon(R.drawable.ic_share_black_24dp);
              }
          }
      }

      else
        menu.removeItem(R.id.share);

      if (needRefreshAction) {
          refreshItem = menu.findItem(R.id.refresh);

          if (refreshAnimationPending)
            startRefreshAnimation();
      }

      else {
          refreshItem = null;
          menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the lookup item and the service reference before the
     * superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
      if (trackInfoTask != null) {
          trackInfoTask.cancel(true);
          trackInfoTask = null;
      }

      pendingInfoItem = null;
      audioService = null;
      super.onDestroy();
    }

    /**
     * Handles toolbar items. Items that leave handled false go on to the superclass: the shuffle
     * items do so after changing the mode, and the repeat items only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;

      switch (item.getItemId()) {
          // Only shows the no-current-track toast.
          case R.id.goto_current_track:
              Toast.makeText(this,
                      R.string.no_current_track,
                      Toast.LENGTH_LONG).show();

              break;

          case R.id.refresh:
              // The list position is saved before the expansion replaces the playlist, so that
              // refreshPlaylistView can scroll back to it.
              savePlaylistPosition();
              expandPlaylist();
              buildEventName();
              getActivityTitleForAnalytics();

              break;

          case R.id.repeat_mode_all:
              if (playlist != null)
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
              else
                handled = false;
              break;

          case R.id.repeat_mode_off:
              if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
              else
                handled = false;

              break;

          case R.id.repeat_mode_single:
              if (playlist != null)
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
              else
                  handled = false;
              break;

          case R.id.share:
              // Get any current track description.

              String trackDescription = "";

              // While the service holds a track, its title, and for items with details its url,
              // form the text: title "Song" gives listening_to for "Song", followed by a space and
              // the url. Otherwise the playlist's current row is described, and with neither the
              // app name is used.
              if (audioService != null && audioService.hasTrack()) {
                  String trackTitle = audioService.getTitle();

                  if (trackTitle != null && trackTitle.length() > 0 &&
                     !trackTitle.equals(getString(R.string.no_track))) {
                      trackDescription = getString(R.string.listening_to, trackTitle);
                  }

                  AudioItem currentItem = audioService.getCurrentItem();

                  if (currentItem != null && currentItem.hasDetails()) {
                      if (trackDescription.length() > 0)
                        trackDescription += " ";

                      trackDescription += currentItem.url;
                  }
              }

              else if (playlist != null && playlist.getCurrentIndex() != -1) {
                  trackDescription = describeTrack(playlist.getCurrentItem());
              }

              if (trackDescription.length() == 0) {
                  // Use the app name as the description.

                  trackDescription = getString(R.string.listening_to, AppInfo.getName(this, appIndex));
              }

              Intent shareIntent = new Intent(Intent.ACTION_SEND);

              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
              startActivity(shareIntent);

              break;

          case R.id.shuffle_mode_off:
              setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
              handled = false;
              break;

          case R.id.shuffle_mode_on:
              setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
              handled = false;
              break;

          case R.id.stop:
              if (audioService != null) {
                  startService(new Intent(audioService.getStopAction(), null,
                                      this, audioService.getClass()));
              }

              break;

          default:
              handled = false;
              break;
      }

      if (!handled) {
          if (super.onOptionsItemSelected(item))
              return true;

          return false;
      }

      return true;
    }

    /**
     * The list position is saved on every pause.
     */
    @Override
    protected void onPause() {
      super.onPause();

      savePlaylistPosition();
      retainingInstance = false;
    }

    /**
     * Fills dialogs before they show. For the info dialog, the title falls back to
     * track_has_no_title, and each section appears only when its text is non-empty. For the
     * progress dialog, pendingInfoItem chooses the lookup: a live stream queries the station
     * unless its url equals lastBadUrl, an asset is read through a file descriptor, and anything
     * else is read from its url. With no item, the dialog is closed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == TRACK_INFO_DIALOG_ID) {
          if (showingTrackInfo && trackInfoView != null) {
              TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

              if (titleText != null) {
                  titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                          : getString(R.string.track_has_no_title));
              }

              View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
              View artistLine = trackInfoView.findViewById(R.id.artist_line);
              TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

              if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artistHeading != null)
                      artistHeading.setVisibility(View.VISIBLE);

                  if (artistLine != null)
                      artistLine.setVisibility(View.VISIBLE);

                  if (artistText != null) {
                      artistText.setText(trackInfoArtist);
                      artistText.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (artistHeading != null)
                      artistHeading.setVisibility(View.GONE);

                  if (artistLine != null)
                      artistLine.setVisibility(View.GONE);

                  if (artistText != null)
                      artistText.setVisibility(View.GONE);
              }

              View albumHeading = trackInfoView.findViewById(R.id.album_heading);
              View albumLine = trackInfoView.findViewById(R.id.album_line);
              TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

              if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (albumHeading != null)
                      albumHeading.setVisibility(View.VISIBLE);

                  if (albumLine != null)
                      albumLine.setVisibility(View.VISIBLE);

                  if (albumText != null) {
                      albumText.setText(trackInfoAlbum);
                      albumText.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (albumHeading != null)
                      albumHeading.setVisibility(View.GONE);

                  if (albumLine != null)
                      albumLine.setVisibility(View.GONE);

                  if (albumText != null)
                      albumText.setVisibility(View.GONE);
              }

              View yearHeading = trackInfoView.findViewById(R.id.year_heading);
              View yearLine = trackInfoView.findViewById(R.id.year_line);
              TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

              if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (yearHeading != null)
                      yearHeading.setVisibility(View.VISIBLE);

                  if (yearLine != null)
                      yearLine.setVisibility(View.VISIBLE);

                  if (yearText != null) {
                      yearText.setText(trackInfoYear);
                      yearText.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (yearHeading != null)
                      yearHeading.setVisibility(View.GONE);

                  if (yearLine != null)
                      yearLine.setVisibility(View.GONE);

                  if (yearText != null)
                      yearText.setVisibility(View.GONE);
              }

              View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
              View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
              TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

              if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (shoutcastHeading != null)
                      shoutcastHeading.setVisibility(View.VISIBLE);

                  if (shoutcastLine != null)
                      shoutcastLine.setVisibility(View.VISIBLE);

                  if (shoutcastText != null) {
                      shoutcastText.setText(trackInfoShoutcast);
                      shoutcastText.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (shoutcastHeading != null)
                      shoutcastHeading.setVisibility(View.GONE);

                  if (shoutcastLine != null)
                      shoutcastLine.setVisibility(View.GONE);

                  if (shoutcastText != null)
                      shoutcastText.setVisibility(View.GONE);
              }

              View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
              View descriptionLine = trackInfoView.findViewById(R.id.description_line);
              TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

              if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (descriptionHeading != null)
                      descriptionHeading.setVisibility(View.VISIBLE);

                  if (descriptionLine != null)
                      descriptionLine.setVisibility(View.VISIBLE);

                  if (descriptionText != null) {
                      descriptionText.setText(trackInfoDescription);
                      descriptionText.setVisibility(View.VISIBLE);

                      // Restore the saved scroll position once the layout is done.

                      final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                      // Posted so that the scroll happens after layout, when the text's height is
                      // known.
                      if (scrollView != null) {
                          scrollView.post(new Runnable() {
                              @Override
                              public final void run() {
                                  scrollView.scrollTo(0, trackInfoScrollY);
                              }
                          });
                      }

                      return;
                  }
              } else {
                  if (descriptionHeading != null)
                      descriptionHeading.setVisibility(View.GONE);

                  if (descriptionLine != null)
                      descriptionLine.setVisibility(View.GONE);

                  if (descriptionText != null)
                      descriptionText.setVisibility(View.GONE);
              }

              return;
          }
      } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
          final AudioItem infoItem = pendingInfoItem;

          if (infoItem != null) {
              if (infoItem.type.isLive()) {
                  // A url that failed before skips the query and shows the item with empty station
                  // details.
                  if (isNewPageHtml(infoItem.url)) {
                      pendingInfoItem = infoItem;

                      ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio568753PlaylistCallback(this, infoItem));

                      trackInfoTask = shoutcastTask;
                      shoutcastTask.execute(new String[]{infoItem.url});
                      return;
                  }

                  onTrackLoaded(infoItem, StreamInfo.empty());
                  return;
              }

              pendingInfoItem = infoItem;

              // Called when an asset or url lookup finishes. A null info keeps the item's title
              // and leaves album, artist and year empty, which hides those sections.
              TrackInfoListener listener = new TrackInfoListener() {
                  @Override
                  public final void onTrackInfo(TrackInfo info) {
                      trackInfoTask = null;
                      pendingInfoItem = null;
                      removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                      trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : infoItem.title;
                      trackInfoAlbum = info != null ? info.album : "";
                      trackInfoArtist = info != null ? info.artist : "";
                      trackInfoYear = info != null ? info.year : "";
                      trackInfoShoutcast = "";
                      trackInfoDescription = infoItem.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(TRACK_INFO_DIALOG_ID);
                  }
              };

              // Asset tracks are opened from the app's assets, using the playlist folder joined
              // with the uri. For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a
              // null or empty folder, or a playlist still loading after a rotation, leaves "a.mp3".
              if (infoItem.isAsset()) {
                  AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);

                  trackInfoTask = assetTask;

                  try {
                      String uri = infoItem.url;
                      String folder = playlist != null ? playlist.folder : null;
                      String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                      // openFd throws IOException for an asset it cannot open, for example one
                      // stored compressed, which leads to the catch below.
                      assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                      return;
                  } catch (IOException e) {
                      e.printStackTrace();

                      trackInfoTask = null;
                      pendingInfoItem = null;

                      if (handler != null) {
                          handler.post(new Runnable() {
                              @Override
                              public final void run() {
                                  // Show what the playlist itself knows about the track.

                                  removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                  fillShoutcastTrackInfo(infoItem, null);
                                  trackInfoScrollY = 0;
                                  showingTrackInfo = true;
                                  showDialog(TRACK_INFO_DIALOG_ID);
                              }
                          });
                      }

                      return;
                  }
              }

              // Remote tracks that are not live are read from their url.
              UrlTrackInfoTask streamTask = new UrlTrackInfoTask(listener);

              trackInfoTask = streamTask;
              streamTask.execute(new String[]{infoItem.url});
              return;
          }

          // There is no item to look up, for example after recreation when the lookup had already
          // ended, so the spinner is closed on a later pass.
          if (handler != null) {
              handler.post(new Runnable() {
                  @Override
                  public final void run() {
                      removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                  }
              });
          }
      }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus to match the stored modes before
     * the menu shows; any repeat mode other than the two named ones checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleOptionsItem = menu.findItem(R.id.shuffle_mode);

      if (shuffleOptionsItem != null) {
          SubMenu shuffleOptionsMenu = shuffleOptionsItem.getSubMenu();

          if (shuffleOptionsMenu != null) {
              MenuItem shuffleItem = shuffleOptionsMenu.findItem(
                                               getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                               R.id.shuffle_mode_off : R.id.shuffle_mode_on);

              if (shuffleItem != null)
                shuffleItem.setChecked(true);
          }
      }

      MenuItem repeatOptionsItem = menu.findItem(R.id.repeat_mode);

      if (repeatOptionsItem != null) {
          SubMenu repeatOptionsMenu = repeatOptionsItem.getSubMenu();

          if (repeatOptionsMenu != null) {
              Playlist.RepeatMode repeatMode = getRepeatMode();
              int subMenuId = R.id.repeat_mode_off;

              switch (repeatMode) {
                  case ONE_TRACK:
                      subMenuId = R.id.repeat_mode_single;
                      break;

                  case ALL_TRACKS:
                      subMenuId = R.id.repeat_mode_all;
                      break;

                  default:
                      break;
              }

              MenuItem repeatItem = repeatOptionsMenu.findItem(subMenuId);

              if (repeatItem != null)
                  repeatItem.setChecked(true);
          }
      }

      return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes the parked set-sound request after the storage dialog. Only a first result of
     * GRANTED calls setAsSound, and an empty result, as when the request is interrupted, does
     * nothing. The parked values are cleared in every case, including for codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
      switch (requestCode) {
          case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_RINGTONE:
              if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
              }

              break;

          case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION_SOUND:
              if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
              }
              break;

          case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_ALARM_SOUND:
              if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
              }
              break;

          default:
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
              break;
      }

      pendingType = -1;
      pendingTrackIndex = -1;
    }

    /**
     * Returning from stopped refreshes an expandable playlist from the manager's last status:
     * EXPANDED runs a new expansion, SAVED reloads the file with a one-day maximum age, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
          AdManager.resume();

          LoadStatus status = Audio568753_PlaylistManager.readStatus(this);

          if (status == LoadStatus.EXPANDED) {
              expandPlaylist();
              return;
          }

          if (status == LoadStatus.SAVED) {
              loadPlaylist(DateUtils.DAY_IN_MILLIS);
          }
      }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
      super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status fields under the keys onCreate reads back. The info dialog's
     * scroll position is read from its view, so it survives rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      if (pendingInfoItem != null)
        savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);

      // Written even when null, so a recreated activity restores exactly what was stored.
      savedInstanceState.putString("LastBad7Html", lastBadUrl);

      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null) {
          View scrollView = trackInfoView.findViewById(R.id.scrollview);

          if (scrollView != null) {
              trackInfoScrollY = scrollView.getScrollY();
              savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
          }
      }

      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Connects to the services and registers receivers each time the screen becomes visible. The
     * audio service is bound, not started, with a START action, while the cache service is started
     * and then bound. Receivers are created only when onStop has dropped them. The controls are
     * redrawn at the end from whatever service reference is already held.
     */
    @Override
    protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to the audio service.

      if (!serviceBound && !serviceBinding) {
          serviceBinding = true;

          Intent intent = new Intent("com.belvodor.lagudidikempotlengkap.audio.action.START", null,
                  this, AudioService.class);

          intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.PLAYER_TYPE", 0);
          bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }

      // Start the cache service, so it outlives the bind, and bind to it; its connection starts
      // the cache refresh.

      if (!cacheServiceBound) {
          Intent cacheIntent = new Intent("com.belvodor.lagudidikempotlengkap.AudioCache.action.START", null,
                  this, AudioCacheService.class);
          startService(cacheIntent);
          // The return value tells whether the bind was accepted. If it was not, the flag stays
          // down so the next onStart tries again.
          cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Initialize broadcast receivers if necessary.

      if (audioServiceReceiver == null)
      {
          // Service broadcasts go through LocalBroadcastManager, so only this process's senders
          // reach these receivers.
          IntentFilter filter = new IntentFilter("com.belvodor.lagudidikempotlengkap.broadcast.STATE_CHANGED");

          filter.addAction("com.belvodor.lagudidikempotlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
          filter.addAction("com.belvodor.lagudidikempotlengkap.broadcast.POSITION_CHANGED");
          filter.addAction("com.belvodor.lagudidikempotlengkap.broadcast.TRACK_CHANGED");
          filter.addAction("com.belvodor.lagudidikempotlengkap.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);

          audioServiceReceiver = new AudioServiceReceiver();

          if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if (cacheServiceReceiver == null)
      {
          IntentFilter filter = new IntentFilter("com.belvodor.lagudidikempotlengkap.AudioCache.broadcast.LOADED");

          filter.addCategory(Intent.CATEGORY_DEFAULT);

          cacheServiceReceiver = new AudioCacheServiceReceiver();
          localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
      }

      if (ringtoneReceiver == null)
      {
          IntentFilter filter = new IntentFilter("com.belvodor.lagudidikempotlengkap.SetRingtoneService.RINGTONE_SET");

          filter.addAction("com.belvodor.lagudidikempotlengkap.SetRingtoneService.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);

          ringtoneReceiver = new SetRingtoneReceiver();

          if (ringtoneReceiver != null)
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }

      if (playlistReceiver == null)
      {
          IntentFilter filter = new IntentFilter("com.belvodor.lagudidikempotlengkap.Audio568753.PlaylistManager.broadcast.PLAYLIST_LOADED");

          filter.addAction("com.belvodor.lagudidikempotlengkap.Audio568753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          filter.addAction("com.belvodor.lagudidikempotlengkap.Audio568753.PlaylistManager.broadcast.PLAYLIST_SAVED");
          filter.addAction("com.belvodor.lagudidikempotlengkap.Audio568753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          filter.addAction("com.belvodor.lagudidikempotlengkap.Audio568753.PlaylistManager.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);

          playlistReceiver = new PlaylistManagerReceiver();

          if (playlistReceiver != null)
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }

      refreshPlaybackUi();
    }

    /**
     * Releases what onStart took, after saving. The playlist is saved unless the manager is still
     * saving or expanding, and the cache refresh is cancelled. Both services are unbound, even if
     * the audio bind has not completed. The four receivers are unregistered and the cached views
     * dropped.
     */
    @Override
    protected void onStop() {
      super.onStop();

      // Save the current playlist, unless saving or expanding is still going on.

      if (playlistExpandable && !Audio568753_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();

      if (cacheRefreshTask != null) {
          cacheRefreshTask.cancel(true);
          cacheRefreshTask = null;
      }

      // Unbinding a bind that has not connected yet also stops its connection from arriving later.
      if (serviceBound || serviceBinding) {
          unbindService(serviceConnection);
          serviceBound = false;
          serviceBinding = false;
      }

      if (cacheServiceBound) {
          unbindService(cacheServiceConnection);
          cacheServiceBound = false;
      }

      if (audioServiceReceiver != null)
      {
          localBroadcastManager.unregisterReceiver(audioServiceReceiver);
          audioServiceReceiver = null;
      }

      if (cacheServiceReceiver != null)
      {
          localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
          cacheServiceReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
          localBroadcastManager.unregisterReceiver(ringtoneReceiver);
          ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
          localBroadcastManager.unregisterReceiver(playlistReceiver);
          playlistReceiver = null;
      }

      // Cleared so that the next refreshPlaybackUi and setTrackTitle look the views up again.
      titleView = null;
      seekBar = null;

      stopRefreshAnimation();
    }

    /**
     * Called with the toolbar's colours. A background swatch other than -1 becomes the controls'
     * background, and the primary swatch goes to applyThemeColors, where -1 again means deriving
     * from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundSwatch, int primarySwatch)
    {
        if (backgroundSwatch != -1)
        {
            swatchColor = backgroundSwatch;

            LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsContainer != null)
            {
                controlsContainer.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(primarySwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
      setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's results; both actions are accepted and have no visible
     * effect here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belvodor.lagudidikempotlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("com.belvodor.lagudidikempotlengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Reacts to the playlist manager. A loaded or expanded playlist from the static slot replaces
     * ours, takes the stored repeat and shuffle modes, and is synced into the service and shown. A
     * failed load falls back to expandPlaylist, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belvodor.lagudidikempotlengkap.Audio568753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Keep the user's repeat and shuffle modes for the loaded playlist.

                boolean selectNow = true;

                // Decided before the playlist field changes. selectNow holds when the service has
                // no playlist or has one sameAs the old playlist, so a service busy with another
                // screen's list is not switched over.
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
                    selectNow = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio568753_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // A loaded playlist is saved right away, with the modes just applied.
                    savePlaylist();

                    if (selectNow)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Unlike expanding, loading also redraws the player and restarts the blink for
                    // a paused track.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlink();
                    }
                }
            }

            else if ("com.belvodor.lagudidikempotlengkap.Audio568753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }

            else if ("com.belvodor.lagudidikempotlengkap.Audio568753.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean selectNow = true;

                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
                    selectNow = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio568753_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (selectNow)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager's slot was empty.
                stopRefreshAnimation();
            }

            else if ("com.belvodor.lagudidikempotlengkap.Audio568753.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.belvodor.lagudidikempotlengkap.Audio568753.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.STATUS");

                if (statusExtra != null) {
                    // valueOf throws for a status name that is not a LoadStatus.
                    LoadStatus status = LoadStatus.valueOf(statusExtra);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // Keep what we loaded.
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Registered in onStart for the cache's LOADED broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache map has loaded: its statuses are brought in line with the playlist.
            startCacheRefresh();
        }
    }


    /**
     * Applies the audio service's broadcasts to the controls, but only while the service's
     * playlist is ours, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure the track being played or paused is in this playlist.

            if (!isPlayingThisPlaylist())
                return;

            if ("com.belvodor.lagudidikempotlengkap.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.STATE");

                intent.getIntExtra("com.belvodor.lagudidikempotlengkap.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or is not a PlayerState name.
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    // Preparing shows pause and the service's title, and resets the bar to zero
                    // while the track loads.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        // Reset the seek bar while the track is loading.

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        break;

                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopBlink();

                        // A stop blanks the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    // Playing does a full redraw, which also restarts the progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        // A pause shows play and starts the time blink; the progress chain has
                        // already ended because the service no longer reports playing.
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.belvodor.lagudidikempotlengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // An absent extra moves the bar to 0.
                    int position = intent.getIntExtra("com.belvodor.lagudidikempotlengkap.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            }

            else if ("com.belvodor.lagudidikempotlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.NOW_PLAYING_TEXT");

                // Show "No track" when there is no text.

                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);

                // Ignore the text if the track was explicitly stopped.

                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                         statusText != null && !statusText.equals(getString(R.string.no_track)))

                    text = "";

                // For example, after a stop set the title to "", later now-playing text is
                // replaced by "" for as long as the service stays stopped.
                setTrackTitle(text);
            }

            else if ("com.belvodor.lagudidikempotlengkap.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.belvodor.lagudidikempotlengkap.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title. refreshPlaybackUi keeps it while titleView
                // is set, because statusText is then neither null nor the no-track text.
                String messageText = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.ERROR_MESSAGE");

                if (messageText != null)
                    setTrackTitle(messageText);
            }
        }
    }

    /**
     * Brings the cache's per-url records in line with the playlist and the player, off the main
     * thread. activity must be set before execute. The result says whether anything changed, and
     * onPostExecute then redraws the list. The loops check isCancelled at each row, so cancelling
     * stops the work between rows.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by startCacheRefresh before execute and read from the background thread.
         */
        Audio568753 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Auto-caching depends on Wi-Fi, while queued downloads start on any connection.
                boolean autocache = NetworkUtils.isWifi();
                boolean download = NetworkUtils.isConnected();

                if (activity.audioService != null) {
                    boolean thisPlaylist = activity.playlist.sameAs(
                                              activity.audioService.getPlaylist());
                    // When another playlist is playing, currentItem is AudioItem.empty(), and each
                    // row's isSameTrack is compared against that.
                    AudioItem currentItem = thisPlaylist ?
                                               activity.audioService.getCurrentItem() :
                                               AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            // Only urls the cache already knows are reconciled.
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A kept item stays kept only on Wi-Fi with its file on disk;
                                // otherwise its keep flag is dropped. A downloaded item that is
                                // not kept becomes kept under those same conditions and otherwise
                                // falls back to NONE. For example, a kept track whose file was
                                // deleted loses the flag and marks the run as changed.
                                if (cacheItem.pinned) {
                                    // Drop the keep flag if the cached file is gone.

                                    if (!(autocache && activity.isCachedFileAvailable(cacheItem.url))) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (autocache && activity.isCachedFileAvailable(cacheItem.url)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // Queued items start downloading when connected, unless they are
                                // live or unplayable. A row still marked PLAYING or STREAMING that
                                // is not the service's current track, or any such row while
                                // another playlist plays, is set to STOPPED.
                                if (download && status == CacheItem.Status.QUEUED) {
                                    if (item.isPlayable() && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) && (!thisPlaylist || !isCurrentTrack)) {
                                    // Another track is playing now.

                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            if (thisPlaylist && isCurrentTrack) {
                                // Show the player's state for the current track.

                                CacheItem.Status playerStatus;

                                // A playing row shows STREAMING or PLAYING, and a paused row
                                // PAUSED. A current track that is neither, for example stopped,
                                // keeps its status and does not count as a change.
                                if (activity.audioService.isPlaying()) {
                                    playerStatus = activity.audioService.isStreaming() ?
                                                   CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;

                                    playerStatus = CacheItem.Status.PAUSED;
                                }

                                activity.cacheService.setStatus(uri, playerStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only keep flags and downloaded statuses are reconciled,
                    // by the same rules as above.
                    int count = activity.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.url;

                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    if (autocache && activity.isCachedFileAvailable(cacheItem.url))
                                      continue;

                                    activity.cacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                      continue;

                                    if (autocache && activity.isCachedFileAvailable(cacheItem.url))
                                      activity.cacheService.setFlag(uri, true);
                                    else
                                      activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed so that it passes through the raw AsyncTask result type.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for an uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
