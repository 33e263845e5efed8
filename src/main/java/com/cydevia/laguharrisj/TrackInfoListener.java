package com.cydevia.laguharrisj;

/**
 * Single-method callback that is handed a TrackInfo.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
