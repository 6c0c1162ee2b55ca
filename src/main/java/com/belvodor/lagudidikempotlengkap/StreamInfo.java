/*
 * A plain holder: the title is fixed when the object is built, while the six counts are public
 * mutable ints that start at 0 and that ShoutcastInfoTask.parse fills in after construction.
 */
package com.belvodor.lagudidikempotlengkap;

/**
 * A live station's status as its "7" page gives it: listeners, status, bitrate and the song now
 * playing. empty() is one shared instance that the screens compare by identity to mean "no station
 * details".
 */
public class StreamInfo {
    /**
     * Every caller of empty() gets this same object, so writing to its public counts would change
     * what every screen holding it sees.
     */
    private static final StreamInfo EMPTY = new StreamInfo("");

    public int online;              // 1 when the station's source is connected
    public int currentListeners;
    public int totalListeners;      // unique listeners
    public int peakListeners;
    public int maxListeners;
    public int bitrate;             // kbit/s

    private final String streamTitle;

    public StreamInfo(String streamTitle) {
        // A null title is stored as an empty string, so getStreamTitle never returns null.
        this.streamTitle = (streamTitle != null) ? streamTitle : "";
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    // The song now playing; an empty string when the station gives none.
    public String getStreamTitle() {
        return streamTitle;
    }
}
