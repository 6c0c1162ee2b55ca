/*
 * Turns a stream URL into a StreamInfo off the main thread, then reports the outcome on the main
 * thread through Listener. doInBackground keeps the URL and an error code in fields because
 * onPostExecute, which the framework calls after it with only the result, needs both when that
 * result is null. fetch returns the page text or null, and any exception along the way is treated
 * like null, so both cases end as ERROR_FETCH. parse returns null for text it cannot read, and
 * that becomes ERROR_PARSE.
 */
package com.belvodor.lagudidikempotlengkap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live station's status page (its "7" page: the stream's base URL, scheme, host and port,
 * with "/7.html") and parses the page's one line of text, for example
 * {@code <html><body>12,1,40,100,30,128,Song Title</body></html>}: current listeners, status (1 =
 * online), peak listeners, max listeners, unique listeners, bitrate, then the song title, which is
 * everything after the sixth comma and may hold commas itself.
 *
 * On success the listener gets onLoaded(info). When the page fails, onError(url, code) hands the
 * stream's URL, so the screen remembers the stream as lastBadUrl and does not query it again, then
 * onLoaded(null) lets the screen show the track's title alone. The codes:
 *   -1  the page could not be fetched (bad URL, no connection, a response other than 200);
 *   -3  the page was fetched but its text is not the expected line.
 * Both listener calls run on the main thread; a cancelled task makes neither.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, StreamInfo> {

    public interface Listener {
        void onLoaded(StreamInfo info);

        void onError(String url, int code);
    }

    static final int ERROR_FETCH = -1;
    static final int ERROR_PARSE = -3;

    private final Listener listener;
    /**
     * Written on the background thread by doInBackground and read afterwards in onPostExecute. On
     * success errorCode keeps its default of 0, and it is never read then.
     */
    private String url;
    private int errorCode;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        // Stored before any step can fail, so onError still receives the URL after a malformed URL
        // or a failed fetch. execute must be given at least this one argument.
        url = params[0];

        String page;

        try {
            // An absolute path resolved against the stream URL keeps its scheme, host and port and
            // replaces its whole path and query. So a stream on port 8000 under any mount path
            // yields the status page at the root of port 8000.
            page = fetch(new URL(new URL(url), "/7.html"));
        } catch (Exception ex) {
            ex.printStackTrace();
            page = null;
        }

        if (page == null) {
            errorCode = ERROR_FETCH;
            return null;
        }

        StreamInfo info = parse(page);

        if (info == null) {
            errorCode = ERROR_PARSE;
        }

        return info;
    }

    // Runs on the main thread, and only when the task was not cancelled.
    @Override
    protected void onPostExecute(StreamInfo info) {
        if (listener == null) {
            return;
        }

        if (info == null) {
            listener.onError(url, errorCode);
        }

        // Reached on success and on failure alike, so every run that is not cancelled ends with
        // exactly one onLoaded call.
        listener.onLoaded(info);
    }

    // The page's body, or null for a response other than 200.
    private static String fetch(URL pageUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();

        try {
            // The station serves its status pages to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            // Any other status gives null, which doInBackground turns into ERROR_FETCH; the outer
            // finally still disconnects on this early return.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

            try {
                String line;

                while ((line = reader.readLine()) != null) {
                    page.append(line).append('\n');
                }
            } finally {
                reader.close();
            }

            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    // Strips the tags and reads the line; null when it has fewer than seven fields or a count
    // that is not a number. Example: "12,1,40,100,30,128,A, B" gives title "A, B".
    static StreamInfo parse(String page) {
        // Tags are removed first so only the body's text is split, and the limit of 7 stops
        // splitting after the sixth comma. A page reading 1,0,2,3,4,64 yields six fields and so
        // null.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (fields.length < 7) {
            return null;
        }

        try {
            StreamInfo info = new StreamInfo(fields[6].trim());

            // A field that is not a plain integer after trimming, such as an empty one, throws
            // here and the partly filled info is dropped.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.totalListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());

            return info;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
