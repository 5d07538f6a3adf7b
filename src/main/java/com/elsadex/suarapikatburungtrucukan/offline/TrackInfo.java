package com.elsadex.suarapikatburungtrucukan.offline;

/**
 * A local track's tags, as MediaMetadataRetriever reads them from the file; any of them may be
 * null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
