package com.zenbelio;

/** The tags read from a track file; each is null when the file has none. */
final class TrackTags
{
    String title;
    String artist;
    String album;
    String year;

    TrackTags(String title, String artist, String album, String year)
    {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
