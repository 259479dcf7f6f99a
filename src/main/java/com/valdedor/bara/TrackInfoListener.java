/*
 * Callback handing over one TrackInfo, or null, per read.
 */
package com.valdedor.bara;

/**
 * Receives the tags read by AssetTrackInfoTask or RemoteTrackInfoTask; null when the file could
 * not be read.
 */
public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo info);
}
