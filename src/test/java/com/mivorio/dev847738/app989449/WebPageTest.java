/*
 * Checks the two web-page screens opened from the home. It covers which asset page each loads
 * first, how its WebViewClient routes each kind of link, the refresh spinner, Back through the
 * history, and the retry dialog after a failed load. The helpers call the screen's own client
 * directly through the WebView shadow, so no page really loads. follow pairs the client's return
 * value with the activity intent that was recorded. refreshAndBack feeds page-start and
 * page-finish callbacks and fills the history by hand.
 */
package com.mivorio.dev847738.app989449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * Each screen's pages live under its own asset folder, named after its class, and the first
     * page loaded is index.html there.
     */
    private static final String CUSTOM = "file:///android_asset/Custompage_1604492492_f14a9f0503/";
    private static final String FACEBOOK = "file:///android_asset/Facebook_1600010689_784d1ffbc0/";

    private static <T extends Activity> T open(Class<T> type, Intent fromHome) {
        return Robolectric.buildActivity(type, fromHome).setup().get();
    }

    private static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(R.id.webView1);
    }

    /** Hands a link to the screen's WebViewClient; returns the intent it started, null when the WebView loads it. */
    private static Intent follow(Activity screen, String url) {
        // Both values are asserted to agree: a link the client consumes (returns true) must start
        // an activity, and a link left to the WebView must start none. The URL is the failure
        // message, so a failing link is named.
        boolean handled = shadowOf(webView(screen)).getWebViewClient().shouldOverrideUrlLoading(webView(screen), url);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(url, handled, started != null);
        return started;
    }

    private static void assertView(Activity screen, String url) {
        Intent view = follow(screen, url);
        // mailto, geo and market links all leave the app as ACTION_VIEW with the URI unchanged.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    /** The page loaded first, then a link the WebView loads: the spinner shows while it loads,
     *  refresh loads it again, Back walks the history and then leaves the screen. */
    private static void refreshAndBack(Activity screen, MenuItem refreshItem, String first, String second) {
        WebView webView = webView(screen);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // onPageStarted expands the refresh item's action view, which is the spinner, and
        // onPageFinished collapses it.
        client.onPageStarted(webView, second, null);
        assertTrue(refreshItem.isActionViewExpanded());
        client.onPageFinished(webView, second);
        assertFalse(refreshItem.isActionViewExpanded());
        // The callbacks load nothing, so the last loaded URL is still the first page. Refresh then
        // loads the second URL, the one the latest callback reported.
        assertEquals(first, shadowOf(webView).getLastLoadedUrl());
        screen.onOptionsItemSelected(refreshItem);
        assertEquals(second, shadowOf(webView).getLastLoadedUrl());

        // The shadow's history is filled by hand so goBack has something to return to. The first
        // Back returns to the first page and keeps the screen; the second Back finds no history
        // left and finishes the screen.
        shadowOf(webView).pushEntryToHistory(first);
        shadowOf(webView).pushEntryToHistory(second);
        pressBack(screen);
        assertEquals(first, webView.getUrl());
        assertFalse(screen.isFinishing());
        pressBack(screen);
        assertTrue(screen.isFinishing());
    }

    private static void pressBack(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void customPageOpensItsPageAndRoutesEachKindOfLink() {
        Custompage_1604492492_f14a9f0503 page = open(Custompage_1604492492_f14a9f0503.class,
                HomeTest.tapSection("Our Page"));
        assertEquals("Our Page", page.getTitle());
        assertEquals(CUSTOM + "index.html", shadowOf(webView(page)).getLastLoadedUrl());

        Intent dial = follow(page, "tel:+15550100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent keeps the number exactly as written after "tel:".
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
        Intent sms = follow(page, "sms:+15550101?body=Hello%20Mivorio");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // An sms: link becomes SENDTO with the "+" percent-encoded as %2B, and the body query,
        // once decoded, moves into the "sms_body" extra.
        assertEquals("sms:" + "%2B15550101", sms.getDataString());
        assertEquals("Hello Mivorio", sms.getStringExtra("sms_body"));
        assertView(page, "mailto:hello@example.com");
        assertView(page, "geo:40.7128,-74.0060");
        assertView(page, "market://details?id=com.mivorio.dev847738.app989449");
        // An app-scheme link names a section class by its host, and the client starts that class.
        assertEquals(About71856.class.getName(), follow(page, "mivorio://About71856").getComponent().getClassName());
        // Ordinary https pages and the screen's own asset pages are left for the WebView to load,
        // so follow returns null.
        assertNull(follow(page, "https://www.example.com/"));
        assertNull(follow(page, CUSTOM + "schedule.html"));
        // an app link to no section is consumed with a toast
        assertTrue(shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), "mivorio://Nowhere"));
        assertEquals("Could not open mivorio://Nowhere", ShadowToast.getTextOfLatestToast());

        refreshAndBack(page, page.refreshItem, CUSTOM + "index.html", CUSTOM + "schedule.html");
    }

    @Test
    public void facebookPageOpensTheNavigationPageAndRoutesEachKindOfLink() {
        Intent fromHome = HomeTest.tapSection("Facebook");
        Facebook_1600010689_784d1ffbc0 page = open(Facebook_1600010689_784d1ffbc0.class, fromHome);
        assertEquals(FACEBOOK + "index.html", shadowOf(webView(page)).getLastLoadedUrl());
        // The extra holds a path appended to the screen's asset base, so "/posts.html" makes the
        // reopened screen load posts.html instead of index.html.
        fromHome.putExtra("com.mivorio.dev847738.app989449.NAVIGATION_PAGE", "/posts.html");
        page = open(Facebook_1600010689_784d1ffbc0.class, fromHome);
        assertEquals(FACEBOOK + "posts.html", shadowOf(webView(page)).getLastLoadedUrl());

        assertEquals(Intent.ACTION_DIAL, follow(page, "tel:+15550100").getAction());
        Intent sms = follow(page, "smsto:+15550101");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // An smsto: link keeps its own scheme, unlike sms:.
        assertEquals("smsto", sms.getScheme());
        assertView(page, "mailto:fans@example.com");
        assertView(page, "geo:0,0?q=1%20Main%20Street%20Springfield");
        assertView(page, "market://details?id=com.facebook.katana");
        assertEquals(Contact36199.class.getName(), follow(page, "mivorio://Contact36199").getComponent().getClassName());
        assertNull(follow(page, "https://www.facebook.com/example"));

        // Because this screen was opened with the extra, its first page is posts.html and the
        // followed link is index.html.
        refreshAndBack(page, page.refreshItem, FACEBOOK + "posts.html", FACEBOOK + "index.html");
    }

    /** The WebView reports a failed load of the page (no connection): about:blank, the dialog, Retry. */
    @Test
    public void withNoConnectionTheDialogOffersRetry() {
        // Both screens must behave the same way on a failed load.
        Activity[] screens = {
                open(Custompage_1604492492_f14a9f0503.class, HomeTest.tapSection("Our Page")),
                open(Facebook_1600010689_784d1ffbc0.class, HomeTest.tapSection("Facebook"))};
        for (Activity screen : screens) {
            WebView webView = webView(screen);
            String url = shadowOf(webView).getLastLoadedUrl();
            WebViewClient client = shadowOf(webView).getWebViewClient();
            client.onPageStarted(webView, url, null);
            // The error swaps the page for about:blank and shows an AlertDialog titled "No
            // Internet connection". Its positive button reloads the URL that failed, checked
            // below.
            client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", url);
            assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("No Internet connection",
                    ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling runs anything the button click posted before the reload is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        }
    }
}
