/*
 * Copies one track to shared storage as a ringtone, notification or alarm sound, makes it the
 * default of that kind and reports the outcome. onHandleIntent reads the item, its asset folder
 * and the sound type from the extras and hands them to setSound. A false return, an IOException or
 * a SecurityException becomes ERROR. setSound registers the file with the media store first, then
 * writes the audio, and sets the default only after that.
 */
package com.belvodor.lagudidikempotlengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as ringtone, notification or alarm sound, one request at a time on the worker
 * thread. The audio is copied from the assets (or fetched from its address for a web track) into
 * the shared folder for that kind of sound, registered with the media store as that kind and made
 * the default of its type. The outcome is sent as a local broadcast: RINGTONE_SET, or ERROR when
 * any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false unless setSound completes, so a missing intent, item or url, a live item or
        // any caught failure all end in ERROR.
        boolean ok = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra("com.belvodor.lagudidikempotlengkap.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.belvodor.lagudidikempotlengkap.SetRingtoneService.AUDIO_FOLDER");
            // A missing type means ringtone.
            int type = intent.getIntExtra("com.belvodor.lagudidikempotlengkap.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // A live stream has no end, so there is nothing to copy.
            if (item != null && item.url != null && !item.type.isLive()) {
                try {
                    ok = setSound(item, folder, type);
                } catch (IOException | SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent broadcast = new Intent(ok ? "com.belvodor.lagudidikempotlengkap.SetRingtoneService.RINGTONE_SET"
                : "com.belvodor.lagudidikempotlengkap.SetRingtoneService.ERROR");
        // A receiver's filter must list the default category to receive this broadcast, since
        // every category of an intent must be in the filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Returns false when the address has no file name or the media store gives back no entry.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // The file is named after the last part of the url: songs/a.mp3 gives a.mp3.
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || "".equals(name)) {
            return false;
        }
        // Any type other than alarm or notification, a missing one included, goes to the ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;

        // Asset paths are relative to the playlist folder when one is set, as the screens open them.
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        } else {
            in = new URL(item.url).openStream();
        }

        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Only the flag of the chosen type is true, so the entry is listed as that one kind of
        // sound.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        // Stays null from Android 10 on; below, this decides whether the audio is written to the
        // file or through the media store.
        File file = null;
        Uri soundUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the media store takes no path: it makes the file in the shared
            // folder named by the relative path and hands it out to be written.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked: an existing folder gives false, and a folder
            // that cannot be made makes the file's output stream fail to open later.
            dir.mkdirs();
            file = new File(dir, name);
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);

            // An entry left by an earlier copy of the same file is replaced, not doubled.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            soundUri = resolver.insert(contentUri, values);
        }
        // With no entry there is nothing to write into; the source stream, already open, is closed
        // before giving up.
        if (soundUri == null) {
            in.close();
            return false;
        }

        // Both streams are closed whether the copy ends or fails; the audio moves in 8 KB chunks
        // until read gives -1.
        try (InputStream input = in;
             OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(soundUri)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        // Runs only after the audio is fully written. Without permission to change system settings
        // it throws SecurityException, which onHandleIntent turns into ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }
}
