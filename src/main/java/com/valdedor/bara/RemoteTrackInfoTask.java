/*
 * Opens the URL with MediaMetadataRetriever on an AsyncTask worker, turns its tags into TrackInfo
 * through TrackInfo.read, and passes the result, or null, to the listener on the main thread.
 */
package com.valdedor.bara;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL; the listener gets null if the file cannot
 * be read.
 */
public class RemoteTrackInfoTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Releases the retriever whether reading worked or not.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        this.listener.onTrackInfoLoaded(info);
    }
}
