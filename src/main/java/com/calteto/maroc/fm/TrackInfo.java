package com.calteto.maroc.fm;

/**
 * The tags of an audio file; every value is "" when the tag is absent.
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo(null, null, null);

    private final String artist;
    private final String album;
    private final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /** The one "no tags" result; callers compare with ==. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    /** Always "": MediaMetadataRetriever reads no comment tag. */
    public String getDescription() {
        return "";
    }
}
