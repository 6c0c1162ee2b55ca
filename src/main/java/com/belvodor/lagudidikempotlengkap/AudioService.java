/*
 * Bound screens call this service directly, and action intents reach it through onStartCommand;
 * every player call and every wait field is touched only on the main thread. A PLAY for a playlist
 * the service does not hold only records the wanted id, title and index, then fires the load
 * intent. The managers later hand the playlist in through the static methods, which post to the
 * main thread, and takeAwaitedPlaylist opens the track there. open prepares the track
 * asynchronously; the prepared, completion and error callbacks then start it, move on through the
 * playlist, or halt with an error broadcast. Each state change is copied into the held playlist
 * and broadcast locally.
 */
package com.belvodor.lagudidikempotlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind it to read its state and
 * send it play, pause, stop, previous and next intents; it answers with local broadcasts. While a
 * track plays it runs in the foreground with a notification that opens the playlist's screen.
 */
public class AudioService extends Service {
    /**
     * Stopped is both the first state and the state after stop or fail. Paused is reached only
     * from Playing, through the PAUSE action.
     */
    public enum PlayerState {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_PLAY = "com.belvodor.lagudidikempotlengkap.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.belvodor.lagudidikempotlengkap.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.belvodor.lagudidikempotlengkap.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.belvodor.lagudidikempotlengkap.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.belvodor.lagudidikempotlengkap.audio.action.NEXT";

    private static final String CHANNEL_ID = "com.belvodor.lagudidikempotlengkap.audio.PLAYBACK";
    /**
     * Every startForeground call uses this id, so each start replaces the one notification instead
     * of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    // The running instance, for the playlist managers' static calls; null while none runs.
    private static volatile AudioService running;

    // The track a PLAY for another playlist asked for, played once that playlist is handed over; also
    // the track a PLAY starts with when it names none. The screens reset it to 0 on every hand over.
    public int startIndex;

    // Managers call in from their worker threads; the player is only touched on the main thread.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    // True while a PLAY waits for the playlist awaitedId; setAutoStart(false) drops that wait.
    private boolean autoStart;
    private String awaitedId;
    private String awaitedTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand or onBind, so the static manager calls can find
        // the instance from the start.
        running = this;
    }

    @Override
    public void onDestroy() {
        // The player is released and the notification removed, so nothing keeps playing after the
        // service is gone.
        releasePlayer();
        stopForeground(true);

        // The static field is cleared only while it still points here, so a newer instance created
        // meanwhile is not lost.
        if (running == this) {
            running = null;
        }

        super.onDestroy();
    }

    // Binding (the START action, or a PLAY intent used to bind) only hands out the service.
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and only returns
        // START_NOT_STICKY.
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause that arrives while Preparing or Stopped is ignored.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
                // The service stops being a foreground service, but the notification stays on
                // show.
                stopForeground(false);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // stopSelf(startId) stops the service only if no later start request has arrived;
            // bound screens still keep it alive.
            stopSelf(startId);
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // moveToPrevious returns the new index. When isValidIndex rejects that index, the
                // current track is left as it is.
                int index = playlist.moveToPrevious();

                if (playlist.isValidIndex(index)) {
                    open(index);
                }
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // The next button moves on even when one track repeats.
                moveOn(Playlist.AdvanceReason.MANUAL);
            }
        }

        return START_NOT_STICKY;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Calls from the playlist managers (on their worker threads)
    //-----------------------------------------------------------------------------------------------------------------

    public static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile field is read once, so the posted runnable uses this same instance even if
        // running changes before it runs.
        final AudioService service = running;

        if ((service != null) && (loaded != null)) {
            // Posting moves the hand over onto the main thread, where the player and the wait
            // fields are used.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeAwaitedPlaylist(loaded);
                }
            });
        }
    }

    // The managers hand over the expanded playlist. A service that holds the same playlist keeps its
    // own instance; otherwise it is taken as a loaded one would be.
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = running;

        if ((service != null) && (expanded != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!expanded.sameAs(service.playlist)) {
                        service.takeAwaitedPlaylist(expanded);
                    }
                }
            });
        }
    }

    // Takes the playlist only when a PLAY is still waiting for its id, then plays the asked-for
    // track. The title finds the track again when the index no longer names it.
    private void takeAwaitedPlaylist(Playlist loaded) {
        // Any mismatch returns without touching the playlist: no PLAY is waiting,
        // setAutoStart(false) dropped the wait, or the playlist has another id.
        if (!autoStart || (awaitedId == null) || !awaitedId.equals(loaded.id)) {
            return;
        }

        // Example: a PLAY asked for index 3 with title T. If the loaded playlist has T at index 5,
        // the loop below picks 5; if T is nowhere in it, the index stays 3.
        int index = startIndex;
        AudioItem item = loaded.getItem(index);

        // The search runs only when a title was sent and the item at the index is missing or has
        // another title; the first match wins.
        if ((awaitedTitle != null) && ((item == null) || !awaitedTitle.equals(item.title))) {
            for (int i = 0; i < loaded.size(); i++) {
                if (awaitedTitle.equals(loaded.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }

        // The wait is cleared before the playlist is taken. Later hand overs of this id, such as
        // the expanded playlist after the loaded one, therefore return at the first check.
        autoStart = false;
        awaitedId = null;
        awaitedTitle = null;
        startIndex = 0;
        setPlaylist(loaded);

        // An index that names no track only takes the playlist without playing. Example: a PLAY
        // without TRACK_INDEX gives -1, and if no title matches, nothing plays.
        if (loaded.isValidIndex(index)) {
            open(index);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Playback
    //-----------------------------------------------------------------------------------------------------------------

    private void play(Intent intent) {
        // The index is -1 when the intent names no track; the checks below then fall back to
        // startIndex.
        int index = intent.getIntExtra("com.belvodor.lagudidikempotlengkap.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.PLAYLIST_ID");

        // A playlist this service does not hold: its manager is asked to load it, and the track is
        // played when onPlaylistLoaded hands it over.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            awaitedId = playlistId;
            awaitedTitle = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.TITLE");
            startIndex = index;
            autoStart = true;

            // If no load intent comes with the PLAY, the wait still stands, and a later hand over
            // of that id still plays the track.
            PendingIntent loadIntent = intent.getParcelableExtra("com.belvodor.lagudidikempotlengkap.extra.PLAYLIST_LOAD_INTENT");

            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so no hand over starts playing. The
                    // awaited id and title stay set.
                    autoStart = false;
                }
            }
            return;
        }

        if (playlist == null) {
            return;
        }

        // An invalid index falls back to startIndex, and the else-if below tests that index again
        // before opening.
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }

        // A paused track goes on from where it stopped.
        if ((state == PlayerState.Paused) && AudioItem.sameTrack(currentItem, playlist.getItem(index))) {
            // Only the index is recorded; the paused player resumes without being prepared again.
            playlist.setCurrentIndex(index);
            start();
        } else if (playlist.isValidIndex(index)) {
            open(index);
        }
    }

    // Opens the playlist's track at index and prepares it; playing starts in onPrepared. Asset
    // tracks live in the playlist's asset folder, web tracks and live streams at their address.
    private void open(int index) {
        // The old player is released before a new one is made. Its late callbacks then fail the mp
        // == player checks below and are ignored.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);

        // A missing or unplayable item goes straight to fail, which broadcasts the error with the
        // item's title, or with an empty title when there is no item.
        if ((currentItem == null) || !currentItem.isPlayable()) {
            fail();
            return;
        }

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp == player) {
                    start();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if ((mp == player) && (playlist != null)) {
                    moveOn(Playlist.AdvanceReason.TRACK_ENDED);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    fail();
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion for it.
                return true;
            }
        });

        try {
            if (currentItem.isAsset()) {
                String path = currentItem.url;

                // Example: folder "songs" and url "a.mp3" open the asset "songs/a.mp3". A null or
                // empty folder opens the url as given.
                if ((playlist.folder != null) && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }

                AssetFileDescriptor descriptor = getAssets().openFd(path);

                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                descriptor.close();
            } else {
                player.setDataSource(currentItem.url);
            }
        } catch (Exception e) {
            fail();
            return;
        }

        // setState must run before getTitle. While the state is still Stopped, hasTrack is false
        // and the now-playing text would be empty.
        setState(PlayerState.Preparing);
        send(new Intent("com.belvodor.lagudidikempotlengkap.broadcast.TRACK_CHANGED"));
        sendNowPlayingText(getTitle());
        player.prepareAsync();
    }

    // Plays the prepared or paused track, in the foreground.
    private void start() {
        // This runs from onPrepared, or from a PLAY of the paused track. The startForeground call
        // after each start puts the notification back with the current title.
        player.start();
        setState(PlayerState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    // The playlist's repeat and shuffle modes pick the next track; at the end (-1) playing stops.
    private void moveOn(Playlist.AdvanceReason reason) {
        // The reason is MANUAL for the next button and TRACK_ENDED for a completed track.
        int next = playlist.advance(reason);

        if (next == -1) {
            stop();
        } else {
            open(next);
        }
    }

    // Ends playing and tells the screens there is no track.
    private void stop() {
        // fail calls halt directly and sends an error instead of clearing the now-playing text.
        halt();
        sendNowPlayingText("");
    }

    private void halt() {
        // The player is released and the item cleared before Stopped is broadcast, so a listener
        // that queries the service then finds no track.
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        stopForeground(true);
    }

    // The track could not be opened or played. The error follows the Stopped state, so the screen
    // keeps the message as its status.
    private void fail() {
        // The title is read before halt clears currentItem.
        String title = ((currentItem != null) && (currentItem.title != null)) ? currentItem.title : "";

        halt();

        Intent intent = new Intent("com.belvodor.lagudidikempotlengkap.broadcast.ERROR");
        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title).trim());
        send(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Broadcasts and notification
    //-----------------------------------------------------------------------------------------------------------------

    private void setState(PlayerState newState) {
        state = newState;

        if (playlist != null) {
            // The held playlist mirrors every state; setPlaylist resets a dropped playlist to
            // Stopped.
            playlist.playerState = newState;
        }

        Intent intent = new Intent("com.belvodor.lagudidikempotlengkap.broadcast.STATE_CHANGED");
        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.STATE", newState.name());
        // This service always reports player type 0.
        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.PLAYER_TYPE", 0);
        send(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent("com.belvodor.lagudidikempotlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's intent filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Names the track; a tap opens the screen that owns the playlist.
    private Notification buildNotification() {
        // Notification channels exist only from Android O. Creating a channel that already exists
        // does not add a second one, so this can run on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setContentText((playlist != null) ? playlist.title : null)
                .setOngoing(true);

        if ((playlist != null) && (playlist.ownerName != null)) {
            Intent intent = new Intent();
            // ownerName is used as a class name inside this package; the opened screen can read
            // the fromNotification extra.
            intent.setClassName(this, playlist.ownerName);
            intent.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent and replaces
            // its extras on each build.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        return builder.build();
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Bound calls
    //-----------------------------------------------------------------------------------------------------------------

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    // "Active" is the busy moment while a track is being prepared: the screens start a requested
    // track then, or when the service is paused on another playlist.
    public boolean isActive() {
        return state == PlayerState.Preparing;
    }

    // A web track or live stream is playing from its address.
    public boolean isStreaming() {
        return isPlaying() && (currentItem != null) && currentItem.hasDetails();
    }

    public boolean hasTrack() {
        // A track still being prepared counts, so its title shows while it loads.
        return (state != PlayerState.Stopped) && (currentItem != null);
    }

    public String getTitle() {
        return (hasTrack() && (currentItem.title != null)) ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    // In ms; -1 while no prepared track is loaded.
    public int getPosition() {
        // The player is queried only while Playing or Paused, never while it is still preparing.
        return ((player != null) && (isPlaying() || isPaused())) ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return ((player != null) && (isPlaying() || isPaused())) ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if ((player != null) && (isPlaying() || isPaused())) {
            // POSITION_CHANGED carries the position that was asked for, not one read back from the
            // player.
            player.seekTo(position);

            Intent intent = new Intent("com.belvodor.lagudidikempotlengkap.broadcast.POSITION_CHANGED");
            intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.SEEK_POSITION", position);
            send(intent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // The playlist handed over takes the player's state; one that is given up for another
    // playlist no longer plays.
    public void setPlaylist(Playlist newPlaylist) {
        // A playlist that sameAs the new one keeps its state, so handing over the same playlist
        // again does not reset it to Stopped.
        if ((playlist != null) && !playlist.sameAs(newPlaylist)) {
            playlist.playerState = PlayerState.Stopped;
        }

        playlist = newPlaylist;

        if (playlist != null) {
            // The new playlist takes the current state right away, not only at the next state
            // change.
            playlist.playerState = state;
        }
    }

    /**
     * Passing false drops a pending wait; takeAwaitedPlaylist then ignores the awaited id.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, repeat reads as OFF and shuffle as SEQUENTIAL, and setRepeatMode
        // changes nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
