/*
 * A background service that loads, expands and saves the shared current playlist, one queued
 * intent at a time on the worker thread. Each step records its status both in a field and in
 * shared preferences. Static helpers can therefore read the state from outside the service.
 * Results go out as local broadcasts carrying the filename, playlist id or status. A CANCEL intent
 * is acted on in onStartCommand on the main thread: it flags the running loader and expander as
 * cancelled, and onHandleIntent then reports the cancellation.
 */
package com.belvodor.lagudidikempotlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio568751_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread, while
     * onStartCommand and onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value given to setStatus; the error broadcasts take their STATUS extra from
     * it.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and checked by both LOAD and EXPAND; nothing in the service sets it
     * back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Shared by every instance of the service. LOAD and EXPAND replace it, setCurrent sets it from
     * outside, and SAVE writes it to a file.
     */
    private static Playlist current;

    public Audio568751_PlaylistManager() {
	super("Audio568751_PlaylistManager");
    }

    /**
     * A max age of 0 accepts a saved file of any age; a LOAD intent without this extra is limited
     * to one day.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
	Intent intent = new Intent("com.belvodor.lagudidikempotlengkap.Audio568751.PlaylistManager.action.LOAD", null, ctx, Audio568751_PlaylistManager.class);
	intent.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.FILENAME", filename);
	intent.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
     * load leaves the status unchanged; a failed one ends as ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	Playlist newPlaylist = null;
	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
	    try {
		long currentTime = System.currentTimeMillis();
		loader.load(this, filename);
		if (!loader.isCancelled() && !loader.isFailed()) {
		    // Age is measured from before the load started. A file dated in the future gets a
		    // negative age and counts as stale unless maxAgeMillis is 0 or less.
		    long age = currentTime - loader.modifiedMillis;
		    // A maximum age of zero or less accepts a saved playlist of any age
		    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
			// With maxAgeMillis of one day (86400000) and a file changed two hours earlier, the
			// age is 7200000, so the playlist is fresh and is returned.
			newPlaylist = loader.getPlaylist(this);
			setStatus(LoadStatus.FRESH);
			AudioService.onPlaylistLoaded(newPlaylist);
		    } else {
			setStatus(LoadStatus.STALE);
		    }
		} else if (loader.isFailed()) {
		    setStatus(LoadStatus.ERROR_LOADING);
		}
	    } catch (FileNotFoundException nfe) {
		// This must be caught before IOException, which it extends; otherwise a missing file would
		// be reported as ERROR_LOADING.
		setStatus(LoadStatus.NOT_FOUND);
	    } catch (IOException ioe) {
		ioe.printStackTrace();
		setStatus(LoadStatus.ERROR_LOADING);
	    }
	}
	return newPlaylist;
    }

    /**
     * Reads the saved status, not the field, so callers without a running service still see the
     * last state; it returns UNKNOWN if no status was ever saved.
     */
    static LoadStatus getStatus(ContextWrapper ctx) {
	LoadStatus status = LoadStatus.UNKNOWN;
	SharedPreferences prefs = ctx.getSharedPreferences("com.belvodor.lagudidikempotlengkap.Audio568751.PlaylistManager", MODE_PRIVATE);
	if (prefs != null) {
	    if (prefs.contains("STATUS")) {
		String statusName = prefs.getString("STATUS", LoadStatus.UNKNOWN.name());
		status = LoadStatus.valueOf(statusName);
	    }
	}
	return status;
    }

    public static String getActionPrefix() {
	return "com.belvodor.lagudidikempotlengkap.Audio568751.PlaylistManager.";
    }

    static void setCurrent(Playlist playlist) {
	current = playlist;
    }

    /**
     * A null playlist, a null or empty filename or an IOException all end as ERROR_SAVING, with an
     * error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist /* can be null */, String filename /* may be null */) {
	boolean ok = false;
	if (playlist != null) {
	    if ((filename != null) && !"".equals(filename)) {
		setStatus(LoadStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
		    try {
			loader.save(this, filename);
			ok = true;
			setStatus(LoadStatus.SAVED);
		    } catch (IOException ioe) {
			ioe.printStackTrace();
			ok = false;
		    }
		}
	    }
	}
	if (ok) {
	    Intent broadcast = new Intent();
	    broadcast.setAction("com.belvodor.lagudidikempotlengkap.Audio568751.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.FILENAME", filename);
	    broadcaster.sendBroadcast(broadcast);
	} else {
	    setStatus(LoadStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
    }

    /**
     * commit writes the change synchronously, so getStatus called right after this returns sees
     * the new value.
     */
    private void setStatus(LoadStatus newStatus) {
	status = newStatus;
	SharedPreferences prefs = getSharedPreferences("com.belvodor.lagudidikempotlengkap.Audio568751.PlaylistManager", MODE_PRIVATE);
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString("STATUS", newStatus.name());
		editor.commit();
	    }
	}
    }

    /**
     * The status is read from the field, so each caller sets the status before it broadcasts.
     */
    private void broadcastError(String filename, String id) {
	Intent broadcast = new Intent();
	broadcast.setAction("com.belvodor.lagudidikempotlengkap.Audio568751.PlaylistManager.broadcast.ERROR");
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	broadcast.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.STATUS", status.name());
	if (filename != null) {
	    broadcast.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.FILENAME", filename);
	}
	if (id != null) {
	    broadcast.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.PLAYLIST_ID", id);
	}
	broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrent() {
	return current;
    }

    static boolean isExpanding(ContextWrapper ctx) {
	return getStatus(ctx) == LoadStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
	LoadStatus status = getStatus(ctx);
	return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expand can end by saving the result.
     */
    static boolean isSaving(ContextWrapper ctx) {
	LoadStatus status = getStatus(ctx);
	return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    public void onCreate() {
	super.onCreate();
	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
	// Stop any load or expansion that is still running; a save is left to finish.
	if (status != LoadStatus.SAVING) {
	    if (loader != null) {
		if (loader.isRunning() || loader.isPending()) {
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	    }
	}
	if (expander != null) {
	    if (expander.isRunning() || expander.isPending()) {
		expander.cancel();
	    }
	}
	super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    String action = intent.getAction();
	    if ("com.belvodor.lagudidikempotlengkap.Audio568751.PlaylistManager.action.LOAD".equals(action)) {
		// LOADING is set before the filename is checked, so isLoading is true for the whole
		// request.
		setStatus(LoadStatus.LOADING);
		String filename = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.FILENAME");
		long maxAge = intent.getLongExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", TimeUnit.DAYS.toMillis(1));
		if (filename == null || "".equals(filename)) {
		    setStatus(LoadStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		} else {
		    Playlist playlist = loadPlaylist(filename, maxAge);
		    // Cancellation is checked before the result, because a loader cancelled mid-load
		    // returns null and leaves the status unchanged.
		    if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
			setStatus(LoadStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		    } else if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction("com.belvodor.lagudidikempotlengkap.Audio568751.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// current is set before the broadcast, so a receiver that calls getCurrent gets the
			// new playlist.
			current = playlist;
			broadcast.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.FILENAME", filename);
			broadcast.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(broadcast);
		    } else {
			Intent broadcast = new Intent();
			broadcast.setAction("com.belvodor.lagudidikempotlengkap.Audio568751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The status here is STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist last
			// set.
			broadcast.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.STATUS", status.name());
			broadcast.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(broadcast);
		    }
		}
	    } else if ("com.belvodor.lagudidikempotlengkap.Audio568751.PlaylistManager.action.EXPAND".equals(action)) {
		setStatus(LoadStatus.EXPANDING);
		Playlist playlist = current;
		if (playlist != null) {
		    String id = playlist.id;
		    int tracksResId = intent.getIntExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.FILES_RES_ID", 0);
		    int titlesResId = intent.getIntExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
		    int descriptionsResId = intent.getIntExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    int trackTypesResId = intent.getIntExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    String filename = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.FILENAME");
		    // A null filename passes this check, so saving is attempted and savePlaylist reports
		    // ERROR_SAVING.
		    boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		    Playlist expandedPlaylist = null;
		    // This branch catches a CANCEL that arrived before this intent was handled.
		    if (cancelled) {
			setStatus(LoadStatus.CANCELLED_EXPANDING);
			broadcastError(null, id);
			return;
		    } else {
			Resources res = getResources();
			if (res != null) {
			    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			    if (expander != null) {
				String[] tracks = res.getStringArray(tracksResId);
				String[] titles = res.getStringArray(titlesResId);
				String[] descriptions = res.getStringArray(descriptionsResId);
				String[] trackTypes  = res.getStringArray(trackTypesResId);
				// The playlist's metadata is copied to the expander, so the built playlist keeps
				// it.
				expander.description = playlist.description;
				expander.image = playlist.image;
				expander.author = playlist.author;
				expander.link = playlist.link;
				expander.ownerName = playlist.ownerName;
				expandedPlaylist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
			    }
			}
		    }
		    if (expander != null && expander.isCancelled()) {
			setStatus(LoadStatus.CANCELLED_EXPANDING);
			broadcastError(null, id);
		    } else if (expandedPlaylist != null) {
			setStatus(LoadStatus.EXPANDED);
			// AudioService, current and the broadcast all get the expanded playlist.
			AudioService.onPlaylistExpanded(expandedPlaylist);
			Intent broadcast = new Intent();
			broadcast.setAction("com.belvodor.lagudidikempotlengkap.Audio568751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			current = expandedPlaylist;
			broadcast.putExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			broadcaster.sendBroadcast(broadcast);
			// Saving happens after the expanded broadcast, so the status then moves from EXPANDED
			// to SAVING and then to SAVED or ERROR_SAVING.
			if (save) {
			    savePlaylist(expandedPlaylist, filename);
			}
		    } else {
			setStatus(LoadStatus.ERROR_EXPANDING);
			broadcastError(null, id);
		    }
		} else {
		    // With no current playlist there is no id to report, so the error broadcast carries
		    // neither a filename nor an id.
		    setStatus(LoadStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    } else if ("com.belvodor.lagudidikempotlengkap.Audio568751.PlaylistManager.action.SAVE".equals(action)) {
		setStatus(LoadStatus.SAVING);
		String filename = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.PlaylistManager.extra.FILENAME");
		// A null current playlist ends as ERROR_SAVING.
		savePlaylist(current, filename);
	    } else if ("com.belvodor.lagudidikempotlengkap.Audio568751.PlaylistManager.action.CANCEL".equals(action)) {
		// Cancelling is handled in onStartCommand().
	    }
	}

	return;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
	String action = null;
	if (intent != null) {
	    action = intent.getAction();
	}

	// Cancel right away instead of waiting for the queued intent to be handled.
	if ("com.belvodor.lagudidikempotlengkap.Audio568751.PlaylistManager.action.CANCEL".equals(action)) {
	    cancelled = true;
	    if (loader != null)
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    if (expander != null)
		expander.cancel();
	    stopSelf();
	}

	// The CANCEL intent is still queued by super, but onHandleIntent does nothing with it.
	return super.onStartCommand(intent, flags, startId);
    }

}
