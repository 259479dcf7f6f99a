/*
 * Parses a stream server's status page into counts, bitrate and song title. parse strips tags,
 * splits the text into seven fields and returns null on any shape or number error. empty() hands
 * out one shared instance whose counts are zero and whose title is "".
 */
package com.valdedor.bara;

/**
 * Status of a live stream server as its status page reports it: online flag, listener counts,
 * bitrate and the song playing.
 */
public class StreamMetadata {

    /**
     * Built once with all counts 0 and an empty title.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** Non-zero when the server is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one "no stream data" value, compared by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song playing; never null. */
    public String getSongTitle() {
        return this.songTitle;
    }

    /**
     * Parses a status page body of the form
     * "current,status,peak,max,unique,bitrate,song title" (inside html tags); the song title may
     * itself hold commas. Returns null if the text is not such a page.
     */
    public static StreamMetadata parse(String page) {
        // Every tag is removed, so "<body>3,1,10,100,5,128,Song, Part 2</body>" becomes
        // "3,1,10,100,5,128,Song, Part 2".
        String text = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 leaves later commas in the last field, so the example above gives
        // parts[6] = "Song, Part 2".
        String[] parts = text.split(",", 7);
        if (parts.length < 7) return null;
        StreamMetadata metadata = new StreamMetadata();
        try {
            // Field order on the page is current, status, peak, max, unique, bitrate; trim allows
            // spaces around each number.
            metadata.currentListeners = Integer.parseInt(parts[0].trim());
            metadata.status = Integer.parseInt(parts[1].trim());
            metadata.peakListeners = Integer.parseInt(parts[2].trim());
            metadata.maxListeners = Integer.parseInt(parts[3].trim());
            metadata.uniqueListeners = Integer.parseInt(parts[4].trim());
            metadata.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            // One non-numeric field discards the whole result, including fields already parsed.
            return null;
        }
        metadata.songTitle = parts[6].trim();
        return metadata;
    }
}
