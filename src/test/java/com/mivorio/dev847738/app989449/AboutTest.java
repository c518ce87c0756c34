/*
 * Robolectric tests of the About screen, opened with the intent HomeTest.tapSection builds for the
 * "About" section. They check its title and strings, the intents its link icons start, and the
 * toasts shown when a link cannot be opened.
 */
package com.mivorio.dev847738.app989449;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private About71856 openFromHome() {
        // setup runs the activity through create, start and resume, so its views are laid out and
        // can be found.
        return Robolectric.buildActivity(About71856.class, HomeTest.tapSection("About")).setup().get();
    }

    private static String text(About71856 about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsStringsAndOpensEachLink() {
        About71856 about = openFromHome();
        assertEquals("About", about.getTitle());
        assertEquals("Mivorio", text(about, R.id.name));
        assertEquals("Podcasts and radio", text(about, R.id.title));
        assertEquals("We make twelve podcasts and a radio station.", text(about, R.id.description));
        // the Google+ string is empty, so its icon stays hidden
        assertEquals(View.GONE, about.findViewById(R.id.aboutUsGooglePlus).getVisibility());

        about.findViewById(R.id.aboutUsTwitter).performClick();
        // getNextStartedActivity takes the oldest started intent not yet taken, so each click is
        // checked against its own intent.
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://twitter.com/example", web.getDataString());

        // the website string is an app link: the local fallback opens that section
        about.findViewById(R.id.aboutUsWebsite).performClick();
        assertEquals(Contact36199.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksThatCannotOpenShowAToast() {
        About71856 about = openFromHome();
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so the Facebook link finds no app and the toast the screen
        // shows for that case is checked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.aboutUsFacebook).performClick();
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());

        // An app link that names no section fails in a different way, with its own message.
        about.openUrl("mivorio://NoSuchSection");
        assertEquals("Could not open mivorio://NoSuchSection", ShadowToast.getTextOfLatestToast());
    }
}
