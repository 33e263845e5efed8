/*
 * Declares the callback pair that delivers either a parsed PlaylistResult or a stream URL with an
 * error code.
 */
package com.cydevia.laguharrisj;

final class StreamInfoLoader {
    private StreamInfoLoader() {
    }

    interface LoadListener {
        void onResult(PlaylistResult result);

        void onError(String streamUrl, int errorCode);
    }
}
