package com.mivorio.dev847738.app989449;

import android.net.Uri;
import android.provider.BaseColumns;

/** The videos that YouTubeConnector stores, behind YouTubeProvider: its authority, table and columns. */
public final class YouTubeContract {
    public static final String AUTHORITY = "com.mivorio.dev847738.app989449.youtube";

    private YouTubeContract() {
    }

    /** One row per video of a channel (a search, a playlist or a channel's uploads). */
    public static final class Videos implements BaseColumns {
        public static final String TABLE = "videos";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

        /** The app's id of the channel the video was loaded for. */
        public static final String CHANNEL_ID = "channel_id";
        public static final String VIDEO_ID = "video_id";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        /** RFC 3339 */
        public static final String PUBDATE = "pubdate";
        /** URL of the largest thumbnail */
        public static final String THUMB = "thumb";

        private Videos() {
        }
    }
}
