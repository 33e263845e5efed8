package com.cydevia.laguharrisj;

/**
 * A track's metadata: a stream server's status, or what a file gives.
 */
public class PlaylistResult {
    private static final PlaylistResult EMPTY = new PlaylistResult();

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /**
     * The one shared "no result", compared by reference.
     */
    public static PlaylistResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
