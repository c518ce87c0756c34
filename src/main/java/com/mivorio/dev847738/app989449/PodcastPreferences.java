package com.mivorio.dev847738.app989449;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/** The podcast settings. */
public class PodcastPreferences {
    /** Boolean setting: stream episodes that are not in the cache (default) or download them first. */
    public static final String KEY_STREAM_EPISODES = "stream_episodes";

    public static PlayerType getPlayMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_STREAM_EPISODES, true) ? PlayerType.STREAM : PlayerType.DOWNLOAD;
    }
}
