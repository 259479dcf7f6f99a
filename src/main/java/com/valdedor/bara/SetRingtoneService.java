/*
 * Runs each request on the IntentService worker. It opens the track as a URL stream or an asset
 * and picks the public folder from the ringtone type. On Android Q and later the media store
 * creates the file and the track is written through its output stream; on older versions the
 * service writes the file itself and replaces the media store row for that path. The new media
 * store URI becomes the default for the type, and every outcome, exceptions included, ends in one
 * broadcast without extras.
 */
package com.valdedor.bara;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes AUDIO_ITEM the phone's default sound of RINGTONE_TYPE (a RingtoneManager type): copies
 * the track, an asset in AUDIO_FOLDER or a remote file, to the public Ringtones, Notifications or
 * Alarms folder, adds it to the media store as that kind of sound and sets it as the default.
 * Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.valdedor.bara.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.valdedor.bara.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.valdedor.bara.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.valdedor.bara.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.valdedor.bara.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes item.isAsset() throw NullPointerException, which the catch-all
        // turns into ERROR.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Defaults to TYPE_RINGTONE when the request names no type.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = BROADCAST_RINGTONE_SET;
        try {
            InputStream in;
            // An empty folder is treated like a missing one, so the asset is opened at the top of
            // the assets.
            if (!item.isAsset())
                in = new URL(item.uri).openStream();
            else if (folder != null && folder.length() > 0)
                in = getAssets().open(folder + "/" + item.uri);
            else
                in = getAssets().open(item.uri);
            // The copy keeps the last path segment of the track's uri, e.g. "sounds/bell.mp3"
            // gives "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Any type other than alarm or notification, e.g. TYPE_ALL, goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName gives null for an extension it does not know, and
            // audio/mpeg is used then.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For any type outside the three, all three flags are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, resolver.openOutputStream(uri));
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                // An earlier copy at the same path is replaced in the media store too.
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Without a media store entry the default is left alone rather than set to silence.
            if (uri != null)
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            else
                action = BROADCAST_ERROR;
        } catch (Exception e) {
            // Any exception on the way, from opening the source to setting the default, ends as
            // ERROR.
            action = BROADCAST_ERROR;
        }
        sendBroadcast(new Intent(action));
    }

    /**
     * Copies in 8 KB chunks and closes both streams whichever way it ends, so callers hand both
     * streams over.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
            in.close();
        }
    }
}
