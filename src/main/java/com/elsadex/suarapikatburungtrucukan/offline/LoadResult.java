package com.elsadex.suarapikatburungtrucukan.offline;

/**
 * A live stream's status as its SHOUTcast server reports it on the 7.html page beside the stream,
 * whose body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
final class LoadResult {
    // The screens compare with empty() by identity, so "no data" is this one instance.
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 when a source is connected to the server, 0 when the stream is off the air. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    private final String songTitle;

    private LoadResult(int currentListeners, int status, int peakListeners, int maxListeners,
                       int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static LoadResult empty() {
        return EMPTY;
    }

    /**
     * Reads a 7.html body. The tags are stripped and the text is split into at most 7 fields, so a
     * song title may hold commas. A null body, or one without the 6 numbers and a title, gives
     * empty().
     */
    static LoadResult parse(String html) {
        if (html == null) {
            return EMPTY;
        }
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            return new LoadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }

    boolean hasNoMetadata() {
        return this == EMPTY;
    }

    /** The title now playing, or "" when there is none. */
    String getSongTitle() {
        return songTitle;
    }
}
