package com.mivorio.dev847738.app989449;

import android.net.Uri;

/**
 * Reads the links a web page hands to the web screens: which ones the WebView loads itself, a
 * phone link in one encoded form, and the forms of a link that messages show.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /** True for http and https links, which the WebView loads in place. */
    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The link with its number or address decoded and encoded again, as IntentUtils.dial builds one. */
    public static Uri normalizeUri(Uri uri) {
        return Uri.fromParts(uri.getScheme(), uri.getSchemeSpecificPart(), uri.getFragment());
    }

    /** The link as a reader sees it, its %-escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web address shortened for a message: without its http(s):// prefix and a closing slash. */
    public static String formatDisplayUrl(String url) {
        return url.replaceFirst("^(?i)https?://", "").replaceFirst("/$", "");
    }
}
