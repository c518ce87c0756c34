/*
 * Hosts a WebView screen that loads either an asset page named by an intent extra, its saved
 * state, or a URL from a string resource. UrlWebViewClient decides for each link whether the
 * WebView loads it or it is sent to another app by scheme. On a main-page load error it blanks the
 * view and offers a retry dialog. ChromeClient connects the page's geolocation prompts to the
 * runtime permission request, whose answer arrives in onRequestPermissionsResult. The fields
 * currentUrl, pageLoading, refreshItem and resumed are shared between the clients, the options
 * menu and the lifecycle callbacks.
 */
package com.mivorio.dev847738.app989449;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage_1604492492_f14a9f0503 extends MivorioActivity {

    /**
     * -1 means the id has not been resolved yet; onCreate resolves it only while it still holds
     * -1.
     */
    int themeId = -1;
    /**
     * Fine and coarse location are requested together under REQUEST_LOCATION, and
     * onRequestPermissionsResult matches on that code.
     */
    private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    final static int REQUEST_LOCATION = 1;

    /**
     * Besides routing links, keeps lastUrl, the most recent link it handled, so that navigating to
     * about:blank can relaunch or reload it.
     */
    final class UrlWebViewClient extends WebViewClient {

        String lastUrl = "";
        /**
         * Destroys and nulls the activity's WebView when its renderer dies; returning true reports
         * the crash as handled, and later users of webView null-check it.
         */
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            if(webView != null)
            {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Acts only when the failing URL is the current page, so a failed image or script at
         * another URL does not blank the page. Loading about:blank replaces the error page, and
         * the dialog is skipped when the activity is paused or finishing.
         */
        private void showRetryDialog(final WebView view, String url) {
            if(currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage_1604492492_f14a9f0503.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            if (currentUrl != null) {
                                // currentUrl still holds the failed page here because
                                // onPageStarted does not record about:blank.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Skipping about:blank keeps currentUrl on the real page after showRetryDialog blanks the
         * view, so retry and refresh reload the right URL.
         */
        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                Custompage_1604492492_f14a9f0503.this.currentUrl = url;
            }
            pageLoading = true;
            startRefresh();
        }
        
        /**
         * Ends the loading indicator that onPageStarted began and flushes cookies to storage.
         */
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // When the blank error page finishes, the back/forward list is dropped, so Back
                // does not step back into the failed entries.
                view.clearHistory();
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        /**
         * Older error callback; passes the failing URL to the same retry path.
         */
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            showRetryDialog(webView, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());
        }
        
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        /**
         * A non-empty URL is parsed and routed through handleUrl. A null or empty one is recorded
         * as lastUrl and consumed with true, so the WebView does not load it.
         */
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url != null && !url.equals("")) {
                final Uri uri = Uri.parse(url);
                return handleUrl(webView, uri);
            }

            lastUrl = url;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, final WebResourceRequest request) {
            final Uri uri = request.getUrl();
            return handleUrl(webView, uri);
        }

        /**
         * Records the URI as lastUrl before launching, so it can be replayed from about:blank even
         * when the launch fails. Every exception, including a missing handler, is caught; a toast
         * is shown only when the resource id is non-zero. handleUrl ignores the returned flag.
         */
        private boolean launchIntent(String action, Uri uri, int failureMessageResourceId) {
            boolean launched = false;
            lastUrl = uri.toString();
            try {
                final Intent i = new Intent(action, uri);
                Custompage_1604492492_f14a9f0503.this.startActivity(i);
                launched = true;
            } catch (final Exception exception) {
                if(failureMessageResourceId != 0) {
                    Toast.makeText(Custompage_1604492492_f14a9f0503.this.getApplicationContext(), failureMessageResourceId, Toast.LENGTH_SHORT).show();
                }
            }
            return launched;
        }

        /**
         * Same pattern as launchIntent, but the intent comes from IntentUtils.createIntent with
         * the original scheme as fallback, and failure always shows the generic no-app toast.
         */
        private boolean launchUri(Uri uri, String fallbackScheme) {
            boolean launched = false;
            lastUrl = uri.toString();
            try {
                final Intent i = IntentUtils.createIntent(uri, fallbackScheme);
                Custompage_1604492492_f14a9f0503.this.startActivity(i);
                launched = true;
            } catch (final Exception exception) {
                Toast.makeText(Custompage_1604492492_f14a9f0503.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return launched;
        }

        /**
         * Returns true when the link is consumed and false when the WebView should load it. Checks
         * run in a fixed order: local URLs, special schemes, external-links mode, the webkit asset
         * URL, about:blank, then everything else.
         */
        private boolean handleUrl(final WebView webView, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            if (IntentUtils.isLocal(url)) {
                // Local URLs are always consumed, whether or not the fallback launch succeeded.
                boolean success = IntentUtils.launchFallback(Custompage_1604492492_f14a9f0503.this, uri.toString());
                if (!success) {
                    Toast.makeText(Custompage_1604492492_f14a9f0503.this.getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // Dial links open the dialer pre-filled rather than placing a call; the URI is
                // normalized before it is rewritten.
                launchIntent(Intent.ACTION_DIAL, UriUtils.rewriteUri(UrlUtils.normalizeUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUri(UriUtils.rewriteUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriUtils.rewriteUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriUtils.rewriteUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriUtils.rewriteUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriUtils.rewriteUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Check if we should launch externally
            if(externalLinks) {
                // These are declared outside the try so the failure branch can choose which URL to
                // show in its toast.
                String normalizedUrl = null;
                Uri normalizedUri = null;
                boolean launched = false;
                try {
                    // Web URLs still load inside the WebView even in external-links mode.
                    if( UrlUtils.isWebUrl(uri)) {
                        lastUrl = url;
                        return false;
                    } else {
                        normalizedUri = UriUtils.toExternalUri(uri);
                        normalizedUrl = normalizedUri.toString();
                    }

                    try {
                        // A missing handler is caught right here, so launched still becomes true
                        // after its toast; only other exceptions, such as from toExternalUri,
                        // leave launched false.
                        IntentUtils.openUrl(webView.getContext(), normalizedUrl);
                    } catch(final ActivityNotFoundException exception) {
                        Toast.makeText(Custompage_1604492492_f14a9f0503.this.getApplicationContext(),
                            R.string.no_app_found_to_open_url,
                            Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = normalizedUrl;
                    launched = true;

                } catch(Exception exception) {
                }

                // Did we launch externally?
                if(!launched) {
                    if( UrlUtils.isWebUrl(uri)) {
                        Toast.makeText(Custompage_1604492492_f14a9f0503.this.getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (normalizedUri != null)
                    {
                        // normalizedUri is set, so conversion succeeded and the launch itself
                        // failed; the toast shows the converted URI.
                        Toast.makeText(Custompage_1604492492_f14a9f0503.this.getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(normalizedUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = normalizedUrl;

                    } else {
                        // Conversion itself failed, so the original URI is shown and recorded.
                        Toast.makeText(Custompage_1604492492_f14a9f0503.this.getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }

                // In external-links mode every non-web link is consumed, whatever the outcome.
                return true;
            }

            // This exact asset URL is always loaded by the WebView.
            if("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // Going back from the blank offline page: relaunch the last external link or reload the last url
            if("about:blank".equalsIgnoreCase(url)) {
                // The scheme list matches the schemes handled above, so a link that left the app
                // is dispatched again instead of loaded as a page. For example, after a tel link
                // lastUrl holds its rewritten tel URI, and reaching about:blank reopens the
                // dialer; a web lastUrl is simply reloaded.
                Uri lastUri = Uri.parse(lastUrl);
                boolean shouldLaunchExternally = false;
                if(lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    shouldLaunchExternally = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if(shouldLaunchExternally) {
                    handleUrl(webView, lastUri);
                } else {
                    webView.loadUrl(lastUrl);
                }

                return true;
            }

            // Unhandled link types
            lastUrl = url;
            // Any other link is recorded and loaded by the WebView.
            return false;
        }
    }

    
    /**
     * Assigned in onCreate and set to null by onRenderProcessGone, so every later user checks it
     * for null.
     */
    WebView webView;

    private int requestCode = -1;

    /**
     * When true, handleUrl sends every non-web link outside the app and always consumes it.
     */
    private boolean externalLinks = false;

    /**
     * The last non-blank URL whose load started; used by the retry dialog and the refresh item.
     */
    private String currentUrl;
    /**
     * Null until onCreateOptionsMenu runs, so startRefresh and onPageFinished check it before use.
     */
    MenuItem refreshItem;
    /**
     * Lets onCreateOptionsMenu show the loading state when a load began before the menu existed.
     */
    private boolean pageLoading = false;
    /**
     * Set in onResume and cleared in onPause; the retry dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * Gates both the WebView geolocation setting in onCreate and the answer given to page prompts.
     */
    private boolean geolocationEnabled = false;
    /**
     * Applied to the four zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * The pending prompt's callback and origin are kept across the asynchronous permission request
     * and cleared once it is answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    final class ChromeClient extends WebChromeClient {
        
        /**
         * Grants twice the page's estimated database size; for example, an estimate of 5 MB yields
         * a 10 MB quota.
         */
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                                                  long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }
        
        /**
         * Answers at once when geolocation is off or both permissions are held. Otherwise it
         * stores the callback and origin, then requests the permissions, first showing a rationale
         * dialog when the system asks for one.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (Custompage_1604492492_f14a9f0503.this.geolocationEnabled) {
                // Check for permission
                if (ContextCompat.checkSelfPermission(Custompage_1604492492_f14a9f0503.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Custompage_1604492492_f14a9f0503.this,  Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Allows the origin without retaining the decision, so the page is asked again
                    // next time.
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1604492492_f14a9f0503.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1604492492_f14a9f0503.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage_1604492492_f14a9f0503.this, LOCATION_PERMISSIONS, REQUEST_LOCATION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the rationale denies the page directly,
                                        // without a permission request.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing with Back or an outside tap also denies, so the page is never
                        // left waiting for an answer.
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Custompage_1604492492_f14a9f0503.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener)
                                .create().show();
                    } else {
                        // Request Permission now
                        ActivityCompat.requestPermissions(Custompage_1604492492_f14a9f0503.this, LOCATION_PERMISSIONS, REQUEST_LOCATION);
                    }
                }
            } else {
                // With geolocation disabled, every prompt is denied.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Custompage_1604492492_f14a9f0503_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    /**
     * CookieSyncManager.createInstance must run here, before onPageFinished, onPause or onResume
     * call getInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(themeId == -1) {
            // Resolved from the runtime class name only when no id was set beforehand.
            themeId = AudioLabelFormatter.resolveId(this, getClass().getName());
        }
        setToolbarTitle(R.string.Custompage_1604492492_f14a9f0503_activity_title);

        CookieSyncManager.createInstance(this);

        webView = (WebView)this.findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl below, so the first navigation is already
        // routed through handleUrl.
        webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, giving the app's own databases
        // directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Enable cookies
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // On Lollipop and later, mixed content uses compatibility mode and third-party cookies are
        // accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Allow third party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Setup zoom options
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while leaving pinch zoom as set by zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Tries to open the download with an app that views its MIME type; if none exists, the URL
        // goes to IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch(final ActivityNotFoundException onMarket) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = this.getIntent();
        if(intent != null) {
            navigationPage  = intent.getStringExtra("com.mivorio.dev847738.app989449.NAVIGATION_PAGE");
        }
        if(navigationPage != null && !navigationPage.equals("")) {
            String baseFileUrl = "file:///android_asset/Custompage_1604492492_f14a9f0503";
            String fullUrl = baseFileUrl.concat(navigationPage);
            webView.loadUrl(fullUrl);
        } else {
            // Without an extra, a recreated activity restores the WebView's saved history, and a
            // fresh one loads the URL held in the string resource.
            if( savedInstanceState != null ) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Custompage_1604492492_f14a9f0503_webview_content));
            }
        }

        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call later.
        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adHolder);

    }

    /**
     * Stores the WebView history that onCreate restores; nothing is saved once the renderer crash
     * has destroyed the view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Handles only REQUEST_LOCATION with a pending prompt; other results go to the superclass.
     * Access is granted only when the results are non-empty and all granted, so a cancelled
     * request with empty results counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions, final @NonNull int[] grantResults) {
        if(requestCode == REQUEST_LOCATION && geoCallback != null && geoOrigin != null) {
            boolean granted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            geoCallback.invoke(geoOrigin, granted, false);
            // Cleared after answering so a later result cannot invoke the same callback twice.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Expands the refresh item's action view as the loading indicator; does nothing before the
     * menu exists.
     */
    protected final void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }
    
    /**
     * Back steps through WebView history first and reaches the activity only when there is no
     * history or the view is gone.
     */
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * If a load is already running when the menu is created, the indicator is expanded right away.
     */
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if(pageLoading) {
            startRefresh();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default:
                return super.onOptionsItemSelected(menuItem);
            // Loads currentUrl rather than calling reload, because after an error the view shows
            // about:blank and reload would reload the blank page; reload is used only when no URL
            // has been recorded.
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }
    }

    /**
     * Pauses the WebView, stops cookie syncing and marks the activity as not resumed, which
     * suppresses the retry dialog.
     */
    public void onPause() {
        super.onPause();
        invokeWebView("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Mirrors onPause: resumes the WebView, restarts cookie syncing and allows dialogs again.
     */
    public void onResume() {
        super.onResume();
        invokeWebView("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }
    
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adHolder);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. The three checked
     * reflection failures are swallowed, so a missing method is a silent no-op, and nothing
     * happens when the view is null.
     */
    private void invokeWebView(final String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException ns) {
            } catch (IllegalAccessException ia) {
            } catch (InvocationTargetException e) {
            }
        }
    }

}
