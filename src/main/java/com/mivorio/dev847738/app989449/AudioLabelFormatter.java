package com.mivorio.dev847738.app989449;

import android.content.Context;

/**
 * Maps a section's class name to its index in R.array.activity_000_classes, and an index to the
 * section's title (its "<ClassName>_activity_title" string), for share texts and analytics labels.
 */
public final class AudioLabelFormatter {
    private AudioLabelFormatter() {
    }

    /** The index of the section with this full class name, or -1 when it is not listed. */
    public static int resolveId(Context context, String className) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The title of the section at this index, or the app's name for an index out of range. */
    public static String getLabel(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return context.getString(R.string.app_name);
        }
        String simpleName = classes[index].substring(classes[index].lastIndexOf('.') + 1);
        int id = context.getResources().getIdentifier(simpleName + "_activity_title", "string",
                context.getPackageName());
        return id == 0 ? simpleName : context.getString(id);
    }
}
