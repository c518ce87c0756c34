package com.mivorio.dev847738.app989449;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Opens the home and taps the row with this title; returns the intent the tap started. */
    static Intent tapSection(String title) {
        SoundBoardActivity home = Robolectric.setupActivity(SoundBoardActivity.class);
        ListView list = (ListView) home.findViewById(R.id.sections);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return shadowOf(home).getNextStartedActivity();
            }
        }
        throw new AssertionError("no section " + title);
    }

    @Test
    public void homeListsEverySectionAndOpensTheTappedOne() {
        SoundBoardActivity home = Robolectric.setupActivity(SoundBoardActivity.class);
        ListView list = (ListView) home.findViewById(R.id.sections);
        assertEquals(17, list.getAdapter().getCount());
        assertEquals("Radio", list.getAdapter().getItem(12));

        assertEquals(About71856.class.getName(), tapSection("About").getComponent().getClassName());
        assertEquals(Contact36199.class.getName(), tapSection("Contact").getComponent().getClassName());
    }
}
