/*
 * Hosts a WebView in a toolbar activity and loads one of three things: a bundled asset page named
 * by an intent extra, the WebView state saved in the bundle, or a URL held in a string resource.
 * The inner chrome client raises database quotas and answers geolocation prompts. A geolocation
 * callback waits in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult
 * settles it under request code 1. The inner view client records currentUrl and lastUrl, shows a
 * retry dialog when the current page fails, and sends tel, sms, mailto, geo, market and
 * vnd.youtube links to other apps through intents. Lifecycle callbacks forward pause and resume to
 * the WebView by reflection and stop or start cookie syncing, while the refresh menu item stays
 * expanded while a page loads.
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
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

public class Facebook_1600010689_784d1ffbc0 extends MivorioActivity {

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook_1600010689_784d1ffbc0_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Static, so every instance of this activity shares one ParentChecker, and isParentReachable
	 * asks it with the key "material".
	 */
	static private MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * A value of -1 marks the id as not yet resolved. Each new instance starts at -1, so the first
     * onCreate of an instance always resolves it from the class name.
     */
    int themeId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(themeId == -1) {
            themeId = AudioLabelFormatter.resolveId(this, getClass().getName());
        }
        setToolbarTitle(R.string.Facebook_1600010689_784d1ffbc0_activity_title);


	    // The instance must exist before onPause, onResume and onPageFinished call
	    // CookieSyncManager.getInstance(), which throws IllegalStateException when createInstance
	    // was never called.
	    CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppWebChromeClient());

        // Geolocation is enabled in the settings only when geolocationEnabled is true. With it
        // false, AppWebChromeClient also denies every geolocation prompt.
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

		webView.setWebViewClient(new AppWebViewClient());
	    webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setLightTouchEnabled(true);
	    webView.getSettings().setDatabaseEnabled(true); 
        // Points the WebView's database storage at the app's own databases directory, built from
        // the package name.
        webView.getSettings().setDatabasePath("/data/data/" + (this).getPackageName() + "/databases/");
	    webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and the per-WebView third-party cookie switch exist only from API 21,
        // so older devices skip both calls.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if(android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // The single zoomEnabled flag drives built-in zoom, zoom support, overview mode and the
        // wide viewport together. Display controls are always off, so zooming works by gesture
        // without on-screen buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
    	webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

	    // Downloads leave the WebView. The URL is first offered to any app that handles the
	    // server's MIME type. If none exists, IntentUtils.openUrl gets the bare URL instead.
	    webView.setDownloadListener(new DownloadListener() {
	        @Override
			public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
	            Intent i = new Intent(Intent.ACTION_VIEW);
	            i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch(ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
	        }

	    });

		// The extra takes priority even when the activity is recreated with saved state. Both null
		// and "" count as absent, and the saved state is used only when there is no extra.
		String page = "";

		Intent intent = getIntent();
		if(intent != null) {
			page = intent.getStringExtra("com.mivorio.dev847738.app989449.NAVIGATION_PAGE");
		}
		
		if(page != null && !page.equals("")) {
			String url = "file:///android_asset/Facebook_1600010689_784d1ffbc0" + page;
			webView.loadUrl(url);
		} else if(savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Facebook_1600010689_784d1ffbc0_webview_content));
		}

        // A banner goes into contentAdLayout here, and onDelayedAdLoad repeats the same call.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// webView is null after onRenderProcessGone destroys it, so saving is skipped in that
		// case.
		if(webView != null) {
			webView.saveState(outState);
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 1 matches both requestPermissions calls in AppWebChromeClient. Access is granted
        // only when the result array is non-empty and every entry is PERMISSION_GRANTED, so an
        // empty array from an interrupted request counts as a denial. The pending pair is cleared
        // afterwards so a later result cannot invoke a stale callback. Any other code goes to the
        // superclass.
        if(requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;
            if(grantResults.length > 0) {
                granted = true;
                for(int grantResult: grantResults) {
                    if(grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The expanded action view of the refresh item serves as the loading indicator. Before the
     * menu exists this does nothing, and onCreateOptionsMenu applies it again if pageLoading is
     * still true.
     */
    protected final void lockRefreshItem() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

	private int pendingCode = -1;
	/**
	 * When true, handleUrl sends non-web links to other apps and skips its dedicated sms/smsto
	 * branch. When false, such links stay in the WebView except for the named schemes.
	 */
	private boolean externalHandling = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can show the
	 * indicator.
	 */
	private boolean pageLoading = false;

    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

	WebView webView;
    MenuItem refreshItem;
	
	/**
	 * True only between onResume and onPause. The connection-error dialog appears only while it is
	 * true.
	 */
	private boolean resumed;

    /**
     * Holds the WebView's geolocation request while the permission dialog or the rationale dialog
     * is open.
     */
    private GeolocationPermissions.Callback pendingGeoCallback =  null;
    private String pendingGeoOrigin = null;

    final class AppWebChromeClient extends WebChromeClient {

 		@Override
 		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
 				long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
 			// Grants twice the estimated size, so an estimate of 5 MB raises the quota to 10 MB.
 			quotaUpdater.updateQuota(estimatedSize * 2);
 		}

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if(geolocationEnabled) {
                if(android.support.v4.content.ContextCompat.checkSelfPermission(Facebook_1600010689_784d1ffbc0.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED   &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Facebook_1600010689_784d1ffbc0.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both location permissions are already held, so the origin is allowed at
                    // once. Passing retain=false means the WebView asks again next time.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before the request so onRequestPermissionsResult, or the rationale
                    // dialog's buttons, can answer the same callback later.
                    pendingGeoCallback =  callback;
                    pendingGeoOrigin = origin;

                    // When neither permission needs a rationale, the system request is shown
                    // directly. Otherwise an explanatory dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook_1600010689_784d1ffbc0.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Facebook_1600010689_784d1ffbc0.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Facebook_1600010689_784d1ffbc0.this,
                                locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the system request under code 1. Cancel denies the
                                // origin without asking.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Facebook_1600010689_784d1ffbc0.this,
                                                locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with Back or a touch outside it counts as a
                        // denial.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                Facebook_1600010689_784d1ffbc0.this);
                        alertDialog.setMessage(message).setPositiveButton(android.R.string.ok, listener).
                                setNegativeButton(android.R.string.cancel, listener).
                                setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                // With geolocation disabled, every origin is denied.
                callback.invoke(origin, false, false);
            }
        }
 	}

	/**
	 * Both fine and coarse location are requested together, and the grant check needs every result
	 * granted.
	 */
	private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };


	final class AppWebViewClient extends WebViewClient {

        @Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys and drops the crashed WebView, so later callers must null-check webView.
            // Returning true reports the crash as handled.
            if(webView != null) {
                webView.destroy();
                webView = null;
            }
		    return true;  // The app continues executing.
		  }
		
        private void handleLoadError(WebView view, String url) {
            // Reacts only when the failing URL is the page in currentUrl. A failing subresource,
            // which the request-based overload also reports, does not blank the page.
            if (currentUrl != null && currentUrl.equals(url)) {
                // Swapping in about:blank replaces the error page. onPageStarted ignores
                // about:blank, so currentUrl still names the page that failed, for Retry and for
                // the refresh item.
                view.loadUrl("about:blank");

                // The dialog is skipped when the activity is paused or finishing. The blank page
                // stays loaded either way.
                if (resumed) {
                    if (!isFinishing()) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                Facebook_1600010689_784d1ffbc0.this);

                        alertDialog.setTitle("No Internet connection");
                        alertDialog.setMessage("Please check your connection and try again.");

                        alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (currentUrl != null) {
                                    view.loadUrl(currentUrl);
                                }
                            }
                        });
                        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog dialog = alertDialog.create();

                        dialog.show();
                    }
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps the failed address in currentUrl after handleLoadError
            // swaps the page out.
            if(!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            lockRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if(refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank page means Back cannot step into it. canGoBack then
            // returns false, so the back key falls through to the activity.
            if(url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String url) {
        	handleLoadError(view,  url);
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            error.getErrorCode();

            // Passes the request URL as a string so handleLoadError can compare it with
            // currentUrl.
            handleLoadError(view,  request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

		@SuppressWarnings("deprecation")
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // A null or empty URL is recorded in lastUrl and cancelled by returning true. Every
	        // other URL is handled by handleUrl.
	        if (url == null || url.equals("")) {
	            lastUrl = url;
	        } else {
	            return handleUrl(view, Uri.parse(url));
	        }
	        return true;
	    }
		
		/**
		 * Remembers the last target handed to another app or let through. When about:blank arrives
		 * later, handleUrl re-routes to this address.
		 */
		private String lastUrl = "";

        private boolean launchIntent(String data, Uri uri, int errorMessage) {
            // Recorded before the launch, so it is set even when startActivity throws.
            lastUrl = uri.toString();
			try {
				Intent intent = new Intent(data, uri);
				startActivity(intent);
				return true;
			} catch(Exception e) {
                // An errorMessage of 0 turns the failure toast off. Any exception from building or
                // starting the intent counts as failure.
                if(errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
			return false;
		}

        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                // IntentUtils builds the intent from the scheme. A failure always shows the no-app
                // toast.
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch(Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
		}

	    @TargetApi(24)
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	    	// The API 24 overload sends the request URL down the same path as the string overload.
	    	return handleUrl(view, request.getUrl());
	    }

		/**
		 * Returns true when the WebView must not load the URI itself and false to let it load. The
		 * branches are tested in order, so a local URL is caught before any scheme check. Each
		 * scheme branch passes its number to UriUtils.rewriteUri unchanged and returns true
		 * whether or not the launch works.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
			String url = uri.toString();
			
            if(IntentUtils.isLocal(url)) {
                if(!IntentUtils.launchFallback(Facebook_1600010689_784d1ffbc0.this, uri.toString())) {
            		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if("tel".equals(scheme)) {
            	// Only tel links are normalized before rewriting, and they open the dialer with
            	// ACTION_DIAL, not ACTION_VIEW.
            	Uri fixedUri = UriUtils.rewriteUri(UrlUtils.normalizeUri(uri), 5432);
            	launchIntent(Intent.ACTION_DIAL, fixedUri, R.string.dialer_not_available);
            	return true;
            } else if(!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            	Uri fixedUri = UriUtils.rewriteUri(uri, 5432);
                launchIntentForUri(fixedUri, scheme);
                return true;
            } else if("mailto".equals(scheme)) {
            	Uri fixedUri = UriUtils.rewriteUri(uri, 5418);
            	launchIntent(Intent.ACTION_VIEW, fixedUri, R.string.no_email_clients_configured);
            	return true;
            } else if("geo".equals(scheme)) {
            	Uri fixedUri = UriUtils.rewriteUri(uri, 5418);
            	launchIntent(Intent.ACTION_VIEW, fixedUri, R.string.no_app_found_to_open_map_location);
            	return true;
            } else if("market".equals(scheme)) {
            	Uri fixedUri = UriUtils.rewriteUri(uri, 5432);
            	launchIntent(Intent.ACTION_VIEW, fixedUri, R.string.no_app_found_to_open_market_link);
            	return true;
            } else if("vnd.youtube".equals(scheme)) {
                Uri fixedUri = UriUtils.rewriteUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, fixedUri, R.string.no_app_found_to_open_url);
                return true;
            } else {
	        	// Web URLs are recorded and return false, so they load in the WebView. Other URIs
	        	// are converted by UriUtils.toExternalUri and opened in another app. A missing app
	        	// only shows a toast and still returns true.
	        	if(externalHandling) {
                    Uri appUri = null;;

                    try {
                        if (UrlUtils.isWebUrl(uri)) {
                            lastUrl = url;
                            return false;
                        }

                        appUri = UriUtils.toExternalUri(uri);

                        try {
                            IntentUtils.openUrl(view.getContext(), appUri.toString());
                        } catch(ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = appUri.toString();

                        return true;
            		}  catch(Exception e) {
					}

                    // The toast names the best address available: the formatted web URL, the
                    // converted appUri, or else the raw URI.
                    if (UrlUtils.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if(appUri != null) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(appUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = appUri.toString();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    return true;
		        } else {
                	// The webkit asset URL returns false and leaves lastUrl unchanged.
                	if(!"file:///android_asset/webkit/".equals(url)) {
                		if("about:blank".equalsIgnoreCase(url)) {
                			Uri resolvedUri = Uri.parse(lastUrl);
                			boolean useIntent = false;
                			if(resolvedUri != null) {
                				String resolvedScheme = resolvedUri.getScheme();
                				if("mivorio".equals(resolvedScheme) || "tel".equals(resolvedScheme) ||
                						"mailto".equals(resolvedScheme) || "geo".equals(resolvedScheme) ||
                						"market".equals(resolvedScheme) || "vnd.youtube".equals(resolvedScheme) ||
                						"sms".equals(resolvedScheme) || "smsto".equals(resolvedScheme))  {
                					useIntent = true;
                				}
                			}
                			if(useIntent) {
                                handleUrl(view, resolvedUri);
                			} else {
                        		view.loadUrl(lastUrl);
                			}
                            return true;
                        } else {
                            // An ordinary URL is recorded and then loads in the WebView through
                            // the final return false.
                            lastUrl = url;
                        }
                    }
	            }
			}
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and reaches the activity only when there is no
		// history or the WebView was destroyed.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// The reference lets the view client expand and collapse the item as pages start and
		// finish.
		refreshItem = menu.findItem(R.id.refresh);

        if(pageLoading) {
			lockRefreshItem();
		}

        return super.onCreateOptionsMenu(menu);
	}
	
	private String currentUrl;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
            if(webView != null) {
                // Loading currentUrl rather than calling reload means that, after an error swapped
                // in about:blank, refresh returns to the failed page instead of reloading the
                // blank one.
                if(currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView, stops cookie syncing and clears resumed, so load errors during the
		// pause produce no dialog.
		callWebViewMethod("onPause");
	    CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause: resumes the WebView, restarts cookie syncing and sets resumed again, so
		// error dialogs can appear.
		callWebViewMethod("onResume");
	    CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it. A missing method, a
     * refused access or an exception thrown inside the method is swallowed, so the call simply
     * does nothing. A null webView is skipped.
     */
    private void callWebViewMethod(String name) {
	    if(webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch(NoSuchMethodException e) {
                // No such method on WebView class
            } catch(IllegalAccessException e) {
                // Cannot access this method on this object
            } catch(InvocationTargetException e) {
                // The WebView instance throws an exception
            }
        }
    }
}
