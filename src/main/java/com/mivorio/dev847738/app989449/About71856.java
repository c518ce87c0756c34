/*
 * Fills an About screen from string resources: a name, a title, an HTML description and up to five
 * link icons, each shown only when its view exists in the layout and its string is non-empty. Each
 * tapped icon passes its captured URL to openUrl. openUrl uses IntentUtils.isLocal to choose
 * between IntentUtils.openUrl and launchFallback, and shows a short Toast when either fails. A
 * banner ad is loaded into contentAdLayout at the end of onCreate and again in onDelayedAdLoad.
 */
package com.mivorio.dev847738.app989449;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * This "Activity" is actually an "MivorioActivity"
 */
public class About71856 extends MivorioActivity {
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }



    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }    int contentAdIndex = -1;
    /**
     * Like contentAdIndex above it, -1 marks an index that has not been resolved yet.
     */
    private int toolbarIndex = -1;

    @Override
    protected String getActivityTitleForAnalytics(){return getString(R.string.About71856_activity_title);}

    @Override
    protected String getActivityTypeForAnalytics(){return "About";}

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.about_us_main);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper.apply(this);

        // The index is resolved from this class's name only while it still holds the -1 sentinel,
        // so a value already set is kept.
        if (contentAdIndex == -1) contentAdIndex = AudioLabelFormatter.resolveId(this, getClass().getName());

        setToolbarTitle(R.string.About71856_activity_title);
        
        // Every lookup is null-checked so a layout without that view is skipped; an empty string
        // leaves the view's visibility as the layout declares it.
        TextView name = (TextView) findViewById(R.id.name);
        if (name!=null) {
            final String nameText = getString(R.string.About71856_name);
            if (!nameText.equals("")) {
                name.setText(nameText);
                name.setVisibility(View.VISIBLE);
            }
        }
        
        TextView title = (TextView) findViewById(R.id.title);
        if (title!=null) {
            final String titleText = getString(R.string.About71856_title);
            if (!titleText.equals("")) {
                title.setText(titleText);
                title.setVisibility(View.VISIBLE);
            }
        }
                                 
        TextView description = (TextView) findViewById(R.id.description);
        if (description!=null) {
            final String descriptionText = getString(R.string.About71856_description);
            if (!descriptionText.equals("")) {
                // Only the description goes through Html.fromHtml, so markup in that string
                // renders as formatting, while name and title are set as plain text.
                description.setText(Html.fromHtml(descriptionText));
                description.setVisibility(View.VISIBLE);
            }
        }        

        
        // Icons are only wired inside this container; if the layout lacks buttonLayout, no icon
        // gets a listener even when its URL is set.
        RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.buttonLayout);
        if (buttonLayout != null) {
            ImageView facebook = (ImageView) findViewById(R.id.aboutUsFacebook);
            if (facebook!=null) {
                // The URL is final so the anonymous listener can capture it; every icon below
                // follows the same pattern with its own string.
                final String url = getString(R.string.About71856_facebook);
                
                if (!url.equals("")) {
                    // The container becomes visible as soon as any one icon has a URL. If all five
                    // strings are empty, it keeps its layout visibility.
                    buttonLayout.setVisibility(View.VISIBLE);
                    facebook.setVisibility(View.VISIBLE);                    
                    facebook.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(url);
                        }
                    });
                }
            }
            ImageView twitter = (ImageView) findViewById(R.id.aboutUsTwitter);
            if (twitter!=null) {
                final String url = getString(R.string.About71856_twitter);

                if (!url.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    twitter.setVisibility(View.VISIBLE);                    
                    twitter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(url);
                        }
                    });
                }
            }
            ImageView linkedIn = (ImageView) findViewById(R.id.aboutUsLinkedIn);
            if (linkedIn!=null) {
                final String url = getString(R.string.About71856_linkedin);

                if (!url.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    linkedIn.setVisibility(View.VISIBLE);                    
                    linkedIn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(url);
                        }
                    });
                }
            }
            ImageView googlePlus = (ImageView) findViewById(R.id.aboutUsGooglePlus);
            if (googlePlus!=null) {
                final String url = getString(R.string.About71856_googleplus);

                if (!url.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    googlePlus.setVisibility(View.VISIBLE);
                    googlePlus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(url);
                        }
                    });
                }
            }
            ImageView website = (ImageView) findViewById(R.id.aboutUsWebsite);
            if (website!=null) {
                final String url = getString(R.string.About71856_website);
                
                if (!url.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    website.setVisibility(View.VISIBLE);                    
                    website.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(url);
                        }
                    });
                }
            }
        }
        
        // Loaded after the views are set up; onDelayedAdLoad repeats this call for the same
        // container.
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }                   

    /**
     * Shared target of all five icon listeners; the URL is passed through unchanged.
     */
    public final void openUrl(String url) {
        // Non-local URLs go to IntentUtils.openUrl, and an ActivityNotFoundException there
        // produces the generic no-app Toast instead of propagating.
        if (!IntentUtils.isLocal(url)) {
            try {
                IntentUtils.openUrl(this, url);
            } catch (ActivityNotFoundException ex)
            {
                //handle a URL that doesn't have a specific app installed to open it
                Toast.makeText(this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Local URLs use launchFallback, which reports failure through its return value rather
            // than an exception; the Toast text then includes the URL.
            boolean success = IntentUtils.launchFallback(this, url);
            if (!success) {
                //handle a URL that couldn't be opened
                Toast.makeText(this, getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This override and the lifecycle and menu overrides below only delegate to the superclass and
     * add no behaviour.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onDelayedAdLoad() {
        // The superclass runs first, then the banner load from onCreate is repeated into the same
        // contentAdLayout.
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}
