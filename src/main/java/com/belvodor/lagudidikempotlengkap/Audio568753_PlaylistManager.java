/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, reporting each outcome as a local broadcast and recording progress as a LoadStatus in
 * private SharedPreferences so other components can poll it through readStatus and the is*
 * helpers. LOAD reads a file with Playlist.PlaylistLoader, rejects it when older than a maximum
 * age, and on success stores it in the static currentPlaylist. EXPAND rebuilds currentPlaylist
 * with tracks from four string-array resources through Playlist.PlaylistExpander, notifies
 * AudioService, and can then save the result. SAVE writes currentPlaylist to a file. EXPAND and
 * SAVE act on whatever an earlier LOAD or setCurrentPlaylist left in currentPlaylist.
 */
package com.belvodor.lagudidikempotlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio568753_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, and getActionPrefix exposes it to receivers;
     * extras use the separate EXTRA_PREFIX below.
     */
    private static final String ACTION_PREFIX = "com.belvodor.lagudidikempotlengkap.Audio568753.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES = "com.belvodor.lagudidikempotlengkap.Audio568753.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 hours, used only when a LOAD intent carries no max-age extra; createLoadIntent always
     * puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the status last written to preferences; broadcasts read it for their
     * STATUS extra.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent in onStartCommand; a new service instance starts with false.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives each service instance and can be shared through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio568753_PlaylistManager() {
        super("Audio568753_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone so the write can finish; only a pending or
        // running load is marked cancelled.
        if (status != LoadStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any cancel flag set while loading turns the result into CANCELLED_LOADING
                    // and drops the playlist, even if loadPlaylist has already passed it to
                    // AudioService.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (loadedPlaylist != null) {
                        Intent playlistLoadedBroadcastIntent = new Intent();
                        playlistLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only when loading succeeded and was not
                        // cancelled.
                        currentPlaylist = loadedPlaylist;
                        playlistLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistLoadedBroadcastIntent);
                    } else {
                        // Stale, missing or unreadable playlist: report the status that loading ended with
                        Intent playlistNotLoadedBroadcastIntent = new Intent();
                        playlistNotLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedBroadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Reads the static field once so the whole expansion works from one playlist even
                // if setCurrentPlaylist runs meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String currentPlaylistId = sourcePlaylist.id;
                    // Each resource id falls back to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty filename and the flag; a null filename still
                    // passes here, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion began stops it here, reporting the
                    // source playlist's id.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander copies the source's id, title and metadata; its
                            // tracks come only from the four resource arrays.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = sourcePlaylist.description;
                                expander.image = sourcePlaylist.image;
                                expander.author = sourcePlaylist.author;
                                expander.genre = sourcePlaylist.genre;
                                expander.ownerName = sourcePlaylist.ownerName;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that came in while addTracks or build was running; the
                    // expanded playlist is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is given the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedBroadcastIntent = new Intent();
                            playlistExpandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedBroadcastIntent);
                        }
                        // Saving on the same worker thread moves the status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without an id ends the service whatever is queued; the intent is still
                // handed to super below, and onHandleIntent ignores CANCEL.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * fresh; otherwise it returns null with the status set. For example, with a max age of
     * 86400000 and a file modified 90000000 ms before now, age is 90000000, which exceeds the
     * limit, so the status is STALE. A negative age, from a modification time later than now, is
     * also STALE. A max age of 0 accepts any age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent in load does not add to the
                // computed age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);
                // A cancelled but not failed load returns null without changing the status,
                // leaving the caller's cancel check to set CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    final long age = now - loader.modifiedMillis;
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        newPlaylist = null;
                        setStatus(LoadStatus.STALE);
                    } else {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService receives the playlist here, before the LOADED broadcast
                        // goes out from onHandleIntent.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename; otherwise it writes the playlist with a
     * new loader that replaces the loader field.
     */
    private void savePlaylist(Playlist playlist, final String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING must be set before the loader is replaced so that onDestroy leaves this write
        // running.
        setStatus(LoadStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                Intent playlistSavedBroadcastIntent = new Intent();
                playlistSavedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSavedBroadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra uses the current status, so callers set the error status first; filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent playlistErrorBroadcastIntent = new Intent();
        playlistErrorBroadcastIntent.setAction(BROADCAST_ERROR);
        playlistErrorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistErrorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            playlistErrorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(playlistErrorBroadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Max age 0 makes the load accept the file however old it is.
     */
    static Intent createLoadIntent(Context packageContext, final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, packageContext, Audio568753_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = LoadStatus.valueOf(prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * True only while an expansion is in progress, according to the stored status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * True while a load or an expansion is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * True while a save or an expansion is running.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Returns the playlist set by the last successful load or expansion, or by setCurrentPlaylist;
     * null before any of these.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
