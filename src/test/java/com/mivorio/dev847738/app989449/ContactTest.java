/*
 * Robolectric tests for the Contact screen, each opened with the intent that a tap on the home's
 * "Contact" section starts. One test checks what the phone, address and separator rows show and
 * the intent each row's tap starts. One checks the contacts-insert intent built by the add_contact
 * menu item, and one checks the toasts shown when no app answers. Robolectric records started
 * intents rather than launching them, so each check takes the next one from the activity's shadow.
 */
package com.mivorio.dev847738.app989449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Intents.Insert;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    private Contact36199 openFromHome() {
        // Building from HomeTest.tapSection's intent gives the screen the extras a real tap on the
        // home would give it, and setup() takes it through create, start and resume before any
        // view is read.
        return Robolectric.buildActivity(Contact36199.class, HomeTest.tapSection("Contact")).setup().get();
    }

    private static Intent tap(Contact36199 contact, int id) {
        contact.findViewById(id).performClick();
        // getNextStartedActivity removes and returns the oldest recorded intent, or null if the
        // click started none.
        return shadowOf(contact).getNextStartedActivity();
    }

    @Test
    public void showsItsRowsAndEachTapStartsItsIntent() {
        Contact36199 contact = openFromHome();
        assertEquals("+1 555 0100", ((TextView) contact.findViewById(R.id.phone1)).getText().toString());
        assertEquals("Mobile", ((TextView) contact.findViewById(R.id.phone2Label)).getText().toString());
        // The address view holds one part per line, so index 1 of the split on newline is its
        // second line.
        assertEquals("Springfield", ((TextView) contact.findViewById(R.id.addressText)).getText().toString().split("\n")[1]);
        // phone 3 is an empty string, so its row stays hidden
        assertEquals(View.GONE, contact.findViewById(R.id.phone3Layout).getVisibility());
        assertEquals(View.VISIBLE, contact.findViewById(R.id.descriptionSeparator).getVisibility());

        Intent dial = tap(contact, R.id.phone1Layout);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+1 555 0100", dial.getData().getSchemeSpecificPart());
        Intent mail = tap(contact, R.id.emailLayout);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("hello@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("https://www.example.com", tap(contact, R.id.websiteLayout).getDataString());
        Intent map = tap(contact, R.id.addressLayout);
        // The data string is also the failure message, so a wrong URI shows up in the report.
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:40.7128,-74.0060?q="));
        assertTrue(map.getData().getSchemeSpecificPart().endsWith("(Get in touch)"));
    }

    @Test
    public void addContactFillsTheInsertIntent() {
        Contact36199 contact = openFromHome();
        contact.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact));
        Intent insert = shadowOf(contact).getNextStartedActivity();
        assertEquals(Insert.ACTION, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        assertEquals("Contact", insert.getStringExtra(Insert.NAME));
        assertEquals("+1 555 0100", insert.getStringExtra(Insert.PHONE));
        // getIntExtra falls back to 0 when the extra is absent, and 0 matches neither phone type,
        // so a missing type fails here.
        assertEquals(Phone.TYPE_WORK, insert.getIntExtra(Insert.PHONE_TYPE, 0));
        assertEquals(Phone.TYPE_MOBILE, insert.getIntExtra(Insert.SECONDARY_PHONE_TYPE, 0));
        // phone 3 is empty, so phone 4 takes the third slot with its own label as a custom type
        assertEquals("+1 555 0199", insert.getStringExtra(Insert.TERTIARY_PHONE));
        assertEquals("Studio", insert.getStringExtra(Insert.TERTIARY_PHONE_TYPE));
        assertEquals("hello@example.com", insert.getStringExtra(Insert.EMAIL));
        assertEquals("1 Main Street\nSpringfield", insert.getStringExtra(Insert.POSTAL).trim());
    }

    @Test
    public void withoutAnAppForTheTapAToastShows() {
        Contact36199 contact = openFromHome();
        // With activity checking on, Robolectric makes startActivity fail for any intent that no
        // registered activity resolves. The screen must answer that failure with a toast, and both
        // the insert and the dial intent are tried.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        contact.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact));
        assertEquals("No contacts app found", ShadowToast.getTextOfLatestToast());
        contact.findViewById(R.id.phone2Layout).performClick();
        assertEquals("No phone app found", ShadowToast.getTextOfLatestToast());
    }
}
