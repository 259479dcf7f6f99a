/*
 * Downloads run one after another on the IntentService worker thread, while CANCEL requests are
 * picked up on the main thread in onStartCommand and reach the worker through the volatile
 * cancelUri. The worker checks the response code and content type before touching the file, then
 * copies the body in 8 KB chunks and tests cancelUri between chunks. Each download intent ends in
 * one result broadcast, built from a shared Intent that already holds FROM_URI and TO_PATH.
 */
package com.valdedor.bara;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time, sending ACCEPT_HEADER as the Accept header
 * and refusing a reply whose type is in UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING when the
 * data starts, then DOWNLOADED (with AUTOPLAY), CANCELLED or ERROR (with ERROR_MESSAGE), all with
 * FROM_URI and TO_PATH. The CANCEL action stops the running download of FROM_URI at once; a
 * partial file is deleted.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.valdedor.bara.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.valdedor.bara.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.valdedor.bara.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.valdedor.bara.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.valdedor.bara.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_ACCEPT_HEADER = "com.valdedor.bara.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.valdedor.bara.extra.UNACCEPTABLE_MIME_TYPES";

    /** URI whose download is to stop; read by the download loop on the worker thread. */
    private volatile String cancelUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL takes effect here, on the main thread, as the worker is busy with the download. It is
     * still queued, only so that the service stops when the queue is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a download whose FROM_URI equals this value stops; a later CANCEL replaces an
        // earlier one.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The CANCEL intent, already acted on in onStartCommand, reaches the worker in queue order
        // and does nothing here.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        Intent result = new Intent();
        result.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        result.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        // Clears a cancel meant for an earlier download, so a CANCEL received before this point
        // does not stop this one.
        cancelUri = null;
        File file = new File(to);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            try {
                // Any status but 200 ends as ERROR with a message such as "404 Not Found".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                // "text/html; charset=utf-8" is compared as "text/html"
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                // The bare type is compared exactly, so case matters: "Audio/MPEG" does not match
                // "audio/mpeg".
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim()))
                    throw new IOException("Unacceptable content type " + type);
                // The app's own directory on external storage is made by the system; apps may not
                // make it themselves from API 30.
                getExternalFilesDir(null);
                // If the directory cannot be made, FileOutputStream throws FileNotFoundException,
                // an IOException, and the download ends as ERROR.
                file.getParentFile().mkdirs();
                // Sent on a copy, so result keeps no action; an ERROR with no DOWNLOADING before
                // it means the reply was refused before any file was written.
                sendBroadcast(new Intent(result).setAction(BROADCAST_DOWNLOADING));
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // read() runs before the cancel test, so once a cancel arrives, the last chunk
                    // read is dropped unwritten.
                    while ((count = in.read(buffer)) != -1 && !from.equals(cancelUri))
                        out.write(buffer, 0, count);
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // A CANCEL that lands after the last chunk but before this check still counts, and the
            // complete file is deleted.
            if (from.equals(cancelUri)) {
                file.delete();
                result.setAction(BROADCAST_CANCELLED);
            } else {
                result.setAction(BROADCAST_DOWNLOADED);
                // AUTOPLAY is passed on only with DOWNLOADED, and is false when the request
                // carried none.
                result.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            }
        } catch (IOException e) {
            // Deletes whatever is at TO_PATH, even when the failure came before writing began,
            // such as a refused status.
            file.delete();
            result.setAction(BROADCAST_ERROR);
            result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        sendBroadcast(result);
    }
}
