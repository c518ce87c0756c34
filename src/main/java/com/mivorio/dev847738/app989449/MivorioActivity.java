package com.mivorio.dev847738.app989449;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of every screen: it inflates the screen's layout through the setContentView() hook,
 * sets up the toolbar (title, up arrow, swatch colours), reports the screen to analytics and
 * starts the delayed ad load once the screen is shown.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether up navigation to a parent screen is offered for a UI style. In the
     * "material" style the up arrow shows whenever a parent screen lies below this one in its task.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            return "material".equals(style) && !activity.isTaskRoot();
        }
    }

    /** Applies the app theme's window colours: the status bar takes colorPrimaryDark. */
    public static class ThemeHelper {
        public static void apply(Activity activity) {
            if (Build.VERSION.SDK_INT >= 21) {
                activity.getWindow().setStatusBarColor(
                        ThemeUtils.resolveColor(activity, android.support.v7.appcompat.R.attr.colorPrimaryDark));
            }
        }
    }

    /** Inflates the screen's own layout; called by onCreate before the toolbar is set up. */
    protected void setContentView() {
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the screens this one may return to on up navigation. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** A detail screen belongs to the section listed in the parent array whose name it extends. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called once the toolbar's colour and its text colour are known. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called once the screen is shown, so that ads load after the content. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (getHandleCustomWindowColor()) {
            ThemeHelper.apply(this);
        }
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
                // The swatch is handed over once the screen's content is in place (after onCreate),
                // as a swatch read from artwork would be.
                final int color = ThemeUtils.resolveColor(this, android.support.v7.appcompat.R.attr.colorPrimary);
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        onToolbarSwatchReady(color, ColorUtils.contrastColor(color));
                    }
                });
            } else {
                toolbar.hide();
            }
        }
        Analytics.trackEvent(getActivityTypeForAnalytics(), "Show", getActivityTitleForAnalytics());
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Ends a screen's menu set-up; the screen's items are already inflated. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // A detail screen goes up to its section's list; any other screen to the one below it.
        String self = getClass().getName();
        for (String parent : getParentClassNamesArray()) {
            if (isDetailActivity() && self.startsWith(parent + "_")) {
                startActivity(new Intent().setClassName(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            }
        }
        finish();
        return true;
    }
}
