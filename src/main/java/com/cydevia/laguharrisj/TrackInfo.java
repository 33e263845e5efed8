/*
 * Plain holder of a track's artist, album and year, each as a string.
 */
package com.cydevia.laguharrisj;

public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
