package com.mivorio.dev847738.app989449;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/** The podcast settings (res/xml/podcast_preferences.xml), opened from the podcasts' menus. */
public class PodcastPreferences extends MivorioActivity {
    /** Boolean setting: stream episodes that are not in the cache (default) or download them first. */
    public static final String KEY_STREAM_EPISODES = "stream_episodes";

    public static PlayerType getPlayMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_STREAM_EPISODES, true) ? PlayerType.STREAM : PlayerType.DOWNLOAD;
    }

    /** The list of settings, kept in the default shared preferences that getPlayMode reads. */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
        }
    }

    @Override
    protected void setContentView() {
        setToolbarTitle(R.string.podcast_preferences_title);
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
