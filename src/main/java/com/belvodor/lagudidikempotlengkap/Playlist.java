/*
 * Holds a screen's tracks, the current track and the play order, and moves through them for the
 * player under the repeat and shuffle modes. A PlaylistExpander gathers entries from resource
 * arrays, and its build turns each playlist-file entry into the tracks that file lists. A
 * PlaylistLoader writes a built playlist to a private JSON file through toJson and reads it back
 * through fromJson. advance, moveToPrevious and setCurrentIndex share one play order: the playable
 * indexes in list order, or a cached shuffled array that setCurrentIndex turns and shuffle
 * remakes.
 */
package com.belvodor.lagudidikempotlengkap;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of AudioItems with its current track and the play order that the shuffle and
 * repeat modes give. PlaylistExpander makes one from a screen's resource arrays, expanding the
 * playlist files among them; PlaylistLoader saves it as JSON in the app's private files and reads
 * it back. Only playable items count as tracks when moving through the list.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC expands each playlist file entry into its tracks when the playlist is built. */
    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is the next button, which moves on even while one track repeats; TRACK_ENDED is the
     * player reaching the end of a track.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final String TAG = "Playlist";
    private static final Random random = new Random();

    /**
     * The application context of the last screen that made a PlaylistExpander. The managers'
     * (id, title) expanders have no context of their own and read asset playlist files through it.
     */
    private static volatile Context appContext;

    /** id and folder are both the expander's path, the asset folder that asset urls are relative to. */
    public String id, title, description, image, author, link, genre, folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Among this class's methods only isPlayingIndex reads it, and toJson leaves it out, so a
     * loaded playlist starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** Class name of the screen that owns this playlist. */
    public String ownerName;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex keeps it inside the list, and advance and
     * moveToPrevious set it only to entries of the play order.
     */
    private int currentIndex = -1;
    /** The shuffled play order, indexes of the playable items; null until shuffle() runs. */
    private int[] order;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An index outside the list gives null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first entry that isSameTrack matches wins, so with duplicate tracks the earlier
            // index is returned.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches, not even an item whose url is null.
            if ((url != null) && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * An index outside the list leaves no current track (-1). Picking another track while
     * shuffled turns the play order round to start at it, so every track still plays once.
     */
    public void setCurrentIndex(int index) {
        // The turn happens only with a shuffled order in place and a different track picked; a
        // track missing from the order (unplayable or out of range) gives -1, and a track already
        // first gives 0, and both leave the order as it is.
        int position = (order != null) && (index != currentIndex) ? position(order, index) : -1;
        if (position > 0) {
            // With order [4, 1, 7, 2] and index 7 at position 2, the loop reads positions 2, 3, 0,
            // 1 and gives [7, 2, 4, 1], so tracks 4 and 1 still come after the old end.
            int[] turned = new int[order.length];
            for (int i = 0; i < order.length; i++) {
                turned[i] = order[(position + i) % order.length];
            }
            order = turned;
        }
        // Stored only after the turn, because the test above compares against the old current
        // index.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The current track while the player prepares, plays or pauses it. */
    public boolean isPlayingIndex(int index) {
        return (index == currentIndex) && isValidIndex(index)
            && ((playerState == AudioService.PlayerState.Preparing) || (playerState == AudioService.PlayerState.Playing)
                || (playerState == AudioService.PlayerState.Paused));
    }

    /** The same playlist, possibly another instance of it: the ids are equal. */
    public boolean sameAs(Playlist playlist) {
        // Two playlists with null ids are the same only when they are one instance.
        return (playlist != null) && ((playlist == this) || ((id != null) && id.equals(playlist.id)));
    }

    /** The very same instance. */
    public boolean matches(Object object) {
        return object == this;
    }

    /** The same tracks in the same play order, so a shuffled list shared with the service is not shuffled twice. */
    public boolean hasSameTracks(Playlist playlist) {
        if (playlist == this) {
            return true;
        }
        // shuffled() is null for a sequential list, so two sequential lists pass the order test,
        // while a shuffled list and a sequential one never do; sizes are compared first so the
        // loop below cannot run past the other list.
        if ((playlist == null) || (playlist.size() != size()) || !Arrays.equals(shuffled(), playlist.shuffled())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared position by position, so the same tracks in another order count
            // as different.
            if (!items.get(i).isSameTrack(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order of the playable tracks. The current track comes first, so
     * every other track follows it once before the end is reached.
     */
    public void shuffle() {
        List<Integer> tracks = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            // Unplayable entries never enter the order, and the current index is held out here and
            // put at the front after shuffling, so it is never shuffled into a later slot.
            if (items.get(i).isPlayable() && (i != currentIndex)) {
                tracks.add(i);
            }
        }
        Collections.shuffle(tracks, random);
        AudioItem current = getCurrentItem();
        if ((current != null) && current.isPlayable()) {
            // With five playable items and current 2, [0, 1, 3, 4] may shuffle to [3, 0, 4, 1],
            // giving [2, 3, 0, 4, 1]. A current entry that is not playable is simply left out.
            tracks.add(0, currentIndex);
        }
        // Copied into an int array so that position and Arrays.equals can work on it.
        order = new int[tracks.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = tracks.get(i);
        }
    }

    /**
     * Moves to the next track and returns its index. TRACK_ENDED with ONE_TRACK stays on the
     * current track. At the end of the play order only ALL_TRACKS starts again from its first
     * track; otherwise -1 is returned and the current index is left as it is.
     */
    public int advance(AdvanceReason reason) {
        AudioItem current = getCurrentItem();
        // Only the end of a track repeats it: a MANUAL advance falls through and moves on, and so
        // does one from an unplayable current entry.
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && (current != null) && current.isPlayable()) {
            return currentIndex;
        }
        int[] tracks = playOrder();
        // No playable entry at all: nothing to move to, and the current index is unchanged.
        if (tracks.length == 0) {
            return -1;
        }
        // position gives -1 when the current entry is not in the play order (no current track, or
        // an unplayable one), so next then starts at 0.
        int next = position(tracks, currentIndex) + 1;
        // Sequential example: tracks [0, 2, 5] and current 3 skip 0 and 2 and land on 5; with
        // current -1 nothing is skipped and the first track is taken. A shuffled order bears no
        // relation to list positions, so it starts from its first track.
        if ((next == 0) && (shuffleMode != ShuffleMode.SHUFFLE)) {
            // The current entry is not a track: go on from the first track after it.
            while ((next < tracks.length) && (tracks[next] < currentIndex)) {
                next++;
            }
        }
        // ALL_TRACKS wraps to the first entry of the same order; in shuffle mode that replays the
        // same shuffle rather than making a new one.
        if (next >= tracks.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            next = 0;
        }
        currentIndex = tracks[next];
        return currentIndex;
    }

    /**
     * Steps back one track in the play order and returns the new index. On the first track it
     * stays there whatever the repeat mode; with no current track it goes to the first one.
     */
    public int moveToPrevious() {
        int[] tracks = playOrder();
        if (tracks.length == 0) {
            // With no playable tracks the current index is returned unchanged.
            return currentIndex;
        }
        int position = position(tracks, currentIndex);
        // Position 0, the first track, falls through both branches and stays put, even with
        // ALL_TRACKS.
        if (position > 0) {
            currentIndex = tracks[position - 1];
        } else if (position == -1) {
            // Sequential, tracks [0, 2, 5] and current 3: the loop stops on 2, the last track
            // before the entry; with current -1 it stays on 0. Shuffled, a current entry outside
            // the order goes to the order's first track.
            int previous = 0;
            if (shuffleMode != ShuffleMode.SHUFFLE) {
                // The current entry is not a track: take the last track before it.
                while ((previous + 1 < tracks.length) && (tracks[previous + 1] < currentIndex)) {
                    previous++;
                }
            }
            currentIndex = tracks[previous];
        }
        return currentIndex;
    }

    private int[] shuffled() {
        // An order still cached after switching back to sequential is hidden here, so it does not
        // affect comparisons.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order : null;
    }

    /** Indexes of the playable tracks in the order they play; shuffles on first need. */
    private int[] playOrder() {
        // The shuffled order is cached and reused until shuffle() runs again; the sequential order
        // is rebuilt on every call from the playable flags.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null) {
                shuffle();
            }
            return order;
        }
        int count = 0;
        // Sized for every item, then trimmed to the playable count: items 0 to 4 with 1 and 3
        // unplayable give [0, 2, 4].
        int[] tracks = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isPlayable()) {
                tracks[count++] = i;
            }
        }
        return Arrays.copyOf(tracks, count);
    }

    private static int position(int[] tracks, int index) {
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Called by the screens before they compare their playlist with the service's. Playlists
     * keep no shared state that a comparison depends on (sameAs compares ids, matches instances),
     * so there is nothing to ready and this does nothing.
     */
    public static void prepare() {
    }

    /** True when an entry of the screen's arrays is a playlist file, which is expanded and saved. */
    public static boolean isExpandable(Context ctx, int typesRes, int filesRes) {
        // Only the types and files arrays are read, and a types array shorter than the files gives
        // fromName a null type. It returns at the first playlist file, and an empty files array
        // gives false.
        Resources res = ctx.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.fromName(at(types, i), files[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] values, int index) {
        // A null array or an index past its end gives null, so a screen's other arrays may be
        // shorter than its files array.
        return ((values != null) && (index < values.length)) ? values[index] : null;
    }

    static List<String> readLines(InputStream in) throws IOException {
        List<String> lines = new ArrayList<String>();
        // Decodes as UTF-8 and drops line ends; closing the reader also closes the stream passed
        // in, so callers need not close it.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        }
        return lines;
    }

    // The player state is left out: it belongs to the running player, and a loaded playlist
    // starts out stopped.
    JSONObject toJson() throws JSONException {
        // org.json drops a key put with a null value, so null fields are left out of the file and
        // text() in fromJson reads them back as null.
        JSONObject json = new JSONObject();
        json.put("id", id).put("title", title).put("description", description).put("image", image);
        json.put("author", author).put("link", link).put("genre", genre).put("folder", folder);
        json.put("ownerName", ownerName).put("currentIndex", currentIndex);
        // Modes and types are saved by constant name, which valueOf in fromJson must find exactly,
        // so a renamed constant makes saved files unreadable.
        json.put("repeatMode", (repeatMode != null) ? repeatMode.name() : null);
        json.put("shuffleMode", (shuffleMode != null) ? shuffleMode.name() : null);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("url", item.url).put("title", item.title).put("description", item.description);
            track.put("artist", item.artist).put("album", item.album).put("year", item.year);
            track.put("type", (item.type != null) ? item.type.name() : null);
            tracks.put(track);
        }
        return json.put("tracks", tracks);
    }

    /** Throws JSONException without a track list, IllegalArgumentException on an unknown mode or type. */
    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = text(json, "id");
        playlist.title = text(json, "title");
        playlist.description = text(json, "description");
        playlist.image = text(json, "image");
        playlist.author = text(json, "author");
        playlist.link = text(json, "link");
        playlist.genre = text(json, "genre");
        playlist.folder = text(json, "folder");
        playlist.ownerName = text(json, "ownerName");
        // A missing mode falls back to OFF or SEQUENTIAL; an unknown name makes valueOf throw
        // IllegalArgumentException.
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        // getJSONArray throws when tracks is missing, so such a file is rejected rather than
        // loaded as empty.
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // A track saved with no type is read as ASSET.
            AudioItem item = new AudioItem(text(track, "url"), text(track, "title"), text(track, "description"),
                AudioItem.Type.valueOf(track.optString("type", AudioItem.Type.ASSET.name())));
            item.artist = text(track, "artist");
            item.album = text(track, "album");
            item.year = text(track, "year");
            playlist.items.add(item);
        }
        // Set after the tracks are in, so an index past the loaded list becomes -1; order is still
        // null here, so nothing is turned.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    private static String text(JSONObject json, String name) {
        // isNull covers both an absent key and JSON null, so neither comes back as the text
        // "null".
        return json.isNull(name) ? null : json.optString(name);
    }

    /**
     * Builds a playlist. A screen makes one from itself (the context) and sets path, the asset
     * folder that is also the playlist id; the managers make one from (id, title) and add the
     * screen's arrays. build() expands each playlist file entry into its tracks: an M3U file
     * ("#EXTINF:-1,Title" lines, each followed by an asset name relative to the folder or a web
     * address) read from the assets or, for a web address, over HTTP. An entry that cannot be
     * expanded is left out, and the rest of the playlist is kept.
     */
    public static class PlaylistExpander {
        public String path, ownerName, description, image, author, link, genre;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private String title;
        private final List<AudioItem> entries = new ArrayList<AudioItem>();
        /** Volatile, as a manager cancels from the main thread while build runs on its worker. */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context ctx) {
            // Fills the static field used by every later expander, the (id, title) ones included;
            // when there is no application context, the given context is kept.
            Context app = ctx.getApplicationContext();
            appContext = (app != null) ? app : ctx;
        }

        /**
         * path becomes both the playlist id and the asset folder in build. No context is taken
         * here, so reading an asset playlist file needs a context given earlier through the other
         * constructor.
         */
        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /**
         * The arrays are fetched in the order files, titles, descriptions, types, the same order
         * addTracks takes them in.
         */
        public PlaylistExpander withResources(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = ctx.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** One entry per file; a missing title, description or type is left null (type from the file). */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // Each entry keeps its file as url; its type comes from the types array or, when
                // that entry is missing, from fromName with a null type.
                entries.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromName(at(types, i), files[i])));
            }
            return this;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** A build that is running stops before its next entry or playlist line. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /** With no entries the playlist is empty. A cancelled build returns what it had so far. */
        public Playlist build() {
            // Only a pending expander becomes RUNNING. One cancelled before build stays cancelled
            // and the loop stops at once, giving a playlist with its details but no items.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = path;
            playlist.title = title;
            playlist.description = description;
            playlist.image = image;
            playlist.author = author;
            playlist.link = link;
            playlist.genre = genre;
            playlist.ownerName = ownerName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Entries that are not playlist files go in as the same AudioItem objects, so two
            // builds of one expander share them.
            for (AudioItem entry : entries) {
                if (isCancelled()) {
                    break;
                }
                if ((entry.type == AudioItem.Type.PLAYLIST) && (expandMode == ExpandMode.AUTOMATIC)) {
                    try {
                        playlist.items.addAll(expand(entry.url));
                    } catch (IOException e) {
                        // A failing playlist file costs only its own tracks; the loop goes on with
                        // the next entry.
                        Log.w(TAG, "Playlist entry left out: " + entry.url, e);
                    }
                } else {
                    playlist.items.add(entry);
                }
            }
            // A cancel that came during the loop is kept, so callers can tell a partial playlist
            // from a finished one.
            if (isRunning()) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return playlist;
        }

        private List<AudioItem> expand(String file) throws IOException {
            boolean web = (file != null) && file.matches("(?i)^https?://.*");
            InputStream in;
            if (web) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                // A connect or read that takes longer than 15 seconds fails with an IOException,
                // which build logs before going on without the entry.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                // Any final status but 200 leaves the entry out; the connection is closed before
                // the throw.
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + file);
                }
                in = connection.getInputStream();
            } else if (appContext != null) {
                in = appContext.getAssets().open(((path != null) && (path.length() > 0)) ? path + "/" + file : file);
            } else {
                throw new IOException("No context to read the asset " + file);
            }
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            String trackTitle = null;
            for (String line : readLines(in)) {
                // A cancel stops mid-file, and the tracks read so far are still returned and added
                // by build.
                if (isCancelled()) {
                    break;
                }
                // A byte-order mark and surrounding spaces are removed so the tag and name tests
                // below see the text itself.
                line = line.replace("\uFEFF", "").trim();
                // Blank lines and other # lines are skipped, and they keep a pending title for the
                // next name.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // The title is everything after the first comma: "#EXTINF:-1,Title" gives
                    // Title. A tag with no comma clears it.
                    trackTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                } else if ((line.length() > 0) && !line.startsWith("#")) {
                    AudioItem.Type type = AudioItem.Type.fromName(null, line);
                    String url = line;
                    // A name in a playlist fetched from the web is relative to that playlist's address.
                    if (web && (type == AudioItem.Type.ASSET)) {
                        // Example: a name songs/b.mp3 in a list fetched from .../lists/a.m3u
                        // becomes .../lists/songs/b.mp3 and is played as WEB.
                        url = new URL(new URL(file), line).toString();
                        type = AudioItem.Type.WEB;
                    }
                    // Without a title the name itself is shown. The title is cleared afterwards so
                    // it belongs to one track only.
                    tracks.add(new AudioItem(url, ((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : line, null, type));
                    trackTitle = null;
                }
            }
            return tracks;
        }
    }

    /**
     * Reads (made with no playlist) or writes (made with one) a playlist as JSON in the app's
     * private files. A manager cancels it by setting state to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Written by the worker here and by the main thread on cancel; volatile makes each side
         * see the other's write.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was last written. */
        public long modifiedMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** A cancel is never overwritten by the end of a load or save. */
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        /**
         * Reads and parses the file, unless cancelled first. Throws FileNotFoundException when
         * there is no such file, and IOException when it cannot be read or is not a playlist.
         */
        public void load(Context ctx, String filename) throws IOException {
            // A loader cancelled before load starts reads nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            // RUNNING replaces any earlier state, so a finished or failed loader can load again.
            state = LoaderState.RUNNING;
            try {
                // openFileInput throws FileNotFoundException for a missing file; the IOException
                // branch below marks FAILED and passes it on.
                List<String> lines = readLines(ctx.openFileInput(filename));
                // Read once the file has opened; File.lastModified gives 0 if the file is gone by
                // then.
                modifiedMillis = ctx.getFileStreamPath(filename).lastModified();
                Playlist loaded = fromJson(new JSONObject(TextUtils.join("\n", lines)));
                // A cancel that came while reading keeps the earlier playlist, and finish keeps
                // CANCELLED.
                if (!isCancelled()) {
                    playlist = loaded;
                }
                finish(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                // Bad JSON, a missing track list and unknown mode or type names all become one
                // IOException, so callers treat every unreadable file the same way.
                finish(LoaderState.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist that load parsed (null before), or the one this loader was made with; ctx is not needed. */
        public Playlist getPlaylist(Context ctx) {
            return playlist;
        }

        /** Writes the whole playlist, its tracks and current track included, replacing the file. */
        public void save(Context ctx, String filename) throws IOException {
            // Unlike load, save does not check for a cancel first: RUNNING here replaces an
            // earlier CANCELLED, so a save always runs to its end.
            state = LoaderState.RUNNING;
            try {
                // The JSON is built before the file is opened, because openFileOutput empties the
                // file at once; a failure here leaves the saved playlist untouched.
                byte[] data = playlist.toJson().toString().getBytes("UTF-8");
                try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Playlist could not be written: " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }
    }
}
