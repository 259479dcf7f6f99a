/*
 * IntentService counterpart of AudioCacheLoader: it takes the FILENAME and AUDIO_CACHE extras and
 * serializes only the map of items with Java serialization, in the form the loader casts back to a
 * Map, then replies with a broadcast.
 */
package com.valdedor.bara;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME, then broadcasts SAVED, or ERROR
 * when the file cannot be written; both carry FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.valdedor.bara.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.valdedor.bara.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String action = BROADCAST_SAVED;
        try {
            ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE));
            try {
                // Writing items instead of the AudioCacheMap keeps the file readable as the plain
                // Map that AudioCacheLoader expects.
                out.writeObject(cache.items);
            } finally {
                // Closing in finally releases the file even when writeObject throws.
                out.close();
            }
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        // A reply is sent in both cases, so a listener waiting on this file name always hears
        // back.
        Intent result = new Intent(action);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
