package com.mivorio.dev847738.app989449;

import android.net.Uri;

/** The URIs the web screens hand on to other apps. */
public final class UriUtils {
    private UriUtils() {
    }

    /**
     * The URI handed on to the app that opens a link of one of the fixed schemes (tel, sms, mailto,
     * geo, market, vnd.youtube): the link's own URI. The second argument is the caller's code for
     * the kind of link; nothing here depends on it.
     */
    public static Uri rewriteUri(Uri uri, int code) {
        return uri;
    }

    /** The URI another app is asked to open: its scheme in lower case, as intent filters match it. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
