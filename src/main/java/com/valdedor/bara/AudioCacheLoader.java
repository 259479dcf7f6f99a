/*
 * IntentService that runs on its worker thread, takes the file name from the FILENAME extra,
 * deserializes the stored map with Java serialization and wraps it in a new AudioCacheMap before
 * replying.
 */
package com.valdedor.bara;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the cache map from the app's private file FILENAME and broadcasts LOADED with it as
 * AUDIO_CACHE; a file not written yet gives an empty cache. A file that cannot be read gives
 * ERROR. Both carry FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.valdedor.bara.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.valdedor.bara.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The reply starts as LOADED and is switched to ERROR only when reading fails, so both
        // replies carry the same FILENAME extra.
        Intent result = new Intent(BROADCAST_LOADED);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        try {
            ObjectInputStream in = new ObjectInputStream(openFileInput(filename));
            try {
                // The file holds only the item map, as AudioCacheSaver writes it; the cast to
                // Map<String, CacheItem> is unchecked.
                result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE,
                        new AudioCacheMap((Map<String, CacheItem>) in.readObject()));
            } finally {
                // Closing in finally releases the file even when readObject throws.
                in.close();
            }
        } catch (FileNotFoundException e) {
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } catch (IOException | ClassNotFoundException e) {
            // The ERROR reply carries no AUDIO_CACHE extra.
            result.setAction(BROADCAST_ERROR);
        }
        sendBroadcast(result);
    }
}
