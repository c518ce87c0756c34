package com.mivorio.dev847738.app989449;

/**
 * What a SHOUTcast v1 server reports about a live stream on its status page 7.html, whose body
 * is one line: currentlisteners,streamstatus,peak,max,unique,bitrate,songtitle.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public int currentListeners;
    /** 1 while the source is on the air, 0 when it is not. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    private String songTitle = "";

    /** The info that stands for "nothing known"; callers compare with it by reference. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page (or its body line alone); null when it is not one. The song title is
     * everything after the sixth comma, so it may itself hold commas.
     */
    public static TrackInfo parse(String page) {
        if (page == null) {
            return null;
        }
        String line = page;
        int body = page.toLowerCase().indexOf("<body>");
        if (body >= 0) {
            int end = page.toLowerCase().indexOf("</body>", body);
            line = end < 0 ? page.substring(body + 6) : page.substring(body + 6, end);
        }
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
