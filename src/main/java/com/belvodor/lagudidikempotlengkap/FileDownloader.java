/*
 * Alongside the IntentService queue, this service keeps its own map of waiting requests. A cancel
 * arriving in onStartCommand, on the main thread, can therefore act before the worker reaches that
 * request. onHandleIntent runs on the single worker thread: it skips cancelled urls, records the
 * running url and calls download. download streams the response into the file and checks
 * cancelRunning after each read. On cancel or error it deletes the partial file, and every outcome
 * is broadcast through echo.
 */
package com.belvodor.lagudidikempotlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and reports through local
 * broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each echoing the
 * request's extras. A CANCEL request acts at once, on a waiting or a running download.
 */
public class FileDownloader extends IntentService {

    // Requests waiting in the queue, by url. Guarded by itself, as are the two fields below.
    private final Map<String, Intent> waiting = new HashMap<>();

    // Urls cancelled while they waited; the worker skips them.
    private final Set<String> cancelled = new HashSet<>();

    /**
     * This is the url the worker is downloading, or null between downloads; it is set and cleared
     * only under the waiting lock.
     */
    private String runningUrl;

    /**
     * It is written on the main thread and read by the worker inside its read loop, hence
     * volatile. It is reset to false as each download begins.
     */
    private volatile boolean cancelRunning;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String url = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI");

            if ("com.belvodor.lagudidikempotlengkap.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                Intent request = null;

                synchronized (waiting) {
                    // A cancel without FROM_URI does nothing.
                    if (url != null && url.equals(runningUrl)) {
                        // The worker stops at its next read and says CANCELLED.
                        cancelRunning = true;
                    } else if (url != null) {
                        // Only a url that is still waiting is marked cancelled. An unknown url
                        // changes nothing and gets no broadcast.
                        request = waiting.remove(url);
                        if (request != null) {
                            cancelled.add(url);
                        }
                    }
                }

                if (request != null) {
                    // CANCELLED echoes the waiting request's extras and is sent outside the lock.
                    send("com.belvodor.lagudidikempotlengkap.FileDownloader.broadcast.CANCELLED", request);
                }
            } else if (url != null) {
                synchronized (waiting) {
                    // A later request for a waiting url replaces its map entry and undoes an
                    // earlier cancel of that url.
                    waiting.put(url, intent);
                    cancelled.remove(url);
                }
            }
        }

        // A cancel goes through the queue too (and is skipped there), so the service stops when
        // the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        // Cancels were already handled in onStartCommand; here they only drain from the queue.
        if ("com.belvodor.lagudidikempotlengkap.FileDownloader.action.CANCEL".equals(intent.getAction())) return;

        String url = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI");

        if (url == null) return;

        synchronized (waiting) {
            // A url cancelled while it waited is consumed here once and not downloaded.
            if (cancelled.remove(url)) return;

            waiting.remove(url);
            runningUrl = url;
            // From this point, a cancel for this url finds runningUrl and sets the flag instead of
            // touching the map.
            cancelRunning = false;
        }

        try {
            download(intent, url);
        } finally {
            // runningUrl is cleared even if download throws, so later cancels go to the waiting
            // map.
            synchronized (waiting) {
                runningUrl = null;
            }
        }
    }

    private void download(Intent intent, String url) {
        String toPath = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.TO_PATH");

        // DOWNLOADING goes out before any check, so even a request without TO_PATH gets it,
        // followed by ERROR.
        send("com.belvodor.lagudidikempotlengkap.FileDownloader.broadcast.DOWNLOADING", intent);

        File file = (toPath != null) ? new File(toPath) : null;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            if (file == null) throw new IOException("No path to download to");

            connection = (HttpURLConnection) new URL(url).openConnection();
            // No connection within 15 s, or 15 s without data on a read, raises
            // SocketTimeoutException. That is an IOException, so it ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            String accept = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any final code other than 200, 206 included, counts as an error.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }

            // An answer of a refused type (an HTML page instead of audio) is an error.
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(
                "com.belvodor.lagudidikempotlengkap.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null &&
                    refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + " from " + url);
            }

            // The length is -1 when the server sends none; it still goes out unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();

            File folder = file.getParentFile();
            if (folder != null) {
                // The result of mkdirs is ignored. A folder that could not be made shows up when
                // the file is opened, and that failure ends in ERROR.
                folder.mkdirs();
            }

            in = connection.getInputStream();
            out = new FileOutputStream(file);

            byte[] buffer = new byte[8192];
            long done = 0;
            long lastReport = 0;
            int count;

            while ((count = in.read(buffer)) != -1) {
                // The flag is checked only after a read returns, so a stalled read holds the
                // cancel back until data arrives or the read times out.
                if (cancelRunning) {
                    out.close();
                    out = null;
                    file.delete();
                    send("com.belvodor.lagudidikempotlengkap.FileDownloader.broadcast.CANCELLED", intent);
                    return;
                }

                out.write(buffer, 0, count);
                done += count;

                // The first read, then at most four progress reports a second.
                long now = SystemClock.uptimeMillis();
                // done == count is true only on the first read. Example: reads at 0, 100 and 300
                // ms report at 0 and 300. The last reads may go unreported, so DOWNLOADED marks
                // the end, not a full PROGRESS.
                if (done == count || now - lastReport >= 250) {
                    lastReport = now;

                    Intent progress = echo("com.belvodor.lagudidikempotlengkap.FileDownloader.broadcast.PROGRESS", intent);
                    progress.putExtra("com.belvodor.lagudidikempotlengkap.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.belvodor.lagudidikempotlengkap.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }

            // The file is closed before DOWNLOADED goes out, so a receiver finds it complete.
            out.close();
            out = null;

            send("com.belvodor.lagudidikempotlengkap.FileDownloader.broadcast.DOWNLOADED", intent);

        } catch (IOException e) {
            // A partial or empty file is removed, so no receiver finds half a download at TO_PATH.
            close(out);
            out = null;
            if (file != null) {
                file.delete();
            }

            Intent error = echo("com.belvodor.lagudidikempotlengkap.FileDownloader.broadcast.ERROR", intent);
            error.putExtra("com.belvodor.lagudidikempotlengkap.extra.ERROR_MESSAGE",
                (e.getMessage() != null) ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);

        } finally {
            // out is null on every path that already closed it, so it is never closed twice.
            close(out);
            close(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // A broadcast echoing the request's FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT and
    // AUDIO_CACHE_FILENAME.
    private static Intent echo(String action, Intent request) {
        Intent intent = new Intent(action);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI",
            request.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.FROM_URI"));
        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.TO_PATH",
            request.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.TO_PATH"));
        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.AUTOPLAY",
            request.getBooleanExtra("com.belvodor.lagudidikempotlengkap.extra.AUTOPLAY", false));
        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.AUTOPLAY_INTENT",
            (Parcelable) request.getParcelableExtra("com.belvodor.lagudidikempotlengkap.extra.AUTOPLAY_INTENT"));
        intent.putExtra("com.belvodor.lagudidikempotlengkap.extra.AUDIO_CACHE_FILENAME",
            request.getStringExtra("com.belvodor.lagudidikempotlengkap.extra.AUDIO_CACHE_FILENAME"));

        return intent;
    }

    private void send(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(echo(action, request));
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // Do nothing
        }
    }
}
