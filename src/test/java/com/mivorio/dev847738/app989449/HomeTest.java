/*
 * Robolectric tests of the home screen, which shows its sections both as rows in a ListView and as
 * cards in a GridView drawer. The static helpers open a fresh home, find a section by its title
 * and click the view the adapter builds for that position; ContactTest reuses tapSection to reach
 * its screen. The test checks the section count, what one row and one card show, and which
 * activity a tap on each starts.
 */
package com.mivorio.dev847738.app989449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import com.mivorio.dev847738.app989449.bindings.ItemCardBinding;
import com.mivorio.dev847738.app989449.bindings.ItemRowBinding;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Opens the home and taps the row with this title; returns the intent the tap started. */
    static Intent tapSection(String title) {
        // Each call builds its own home, so the returned intent is the one this tap started and
        // not one left over from an earlier call.
        SoundBoardActivity home = Robolectric.setupActivity(SoundBoardActivity.class);
        ListView list = (ListView) home.findViewById(R.id.sections);
        tap(list, indexOf(list.getAdapter(), title));
        return shadowOf(home).getNextStartedActivity();
    }

    /** The position of the section with this title in the home's list or drawer. */
    static int indexOf(Adapter adapter, String title) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is cast to ItemViewModel, and the first item whose title text
            // matches wins.
            if (title.equals(((ItemViewModel) adapter.getItem(i)).title().toString())) {
                return i;
            }
        }
        throw new AssertionError("no section " + title);
    }

    /** Taps the row or card at this position of the home's list or drawer. */
    static void tap(AdapterView<?> list, int position) {
        // getView with no view to recycle builds a new one. Clicking it starts an activity only if
        // the adapter set a click listener on that view itself, because the AdapterView's
        // item-click path is not used.
        list.getAdapter().getView(position, null, list).performClick();
    }

    @Test
    public void homeShowsARowAndACardPerSectionAndATapOnEitherOpensIt() {
        SoundBoardActivity home = Robolectric.setupActivity(SoundBoardActivity.class);
        ListView list = (ListView) home.findViewById(R.id.sections);
        GridView drawer = (GridView) home.findViewById(R.id.drawer_sections);
        assertEquals(17, list.getAdapter().getCount());
        assertEquals(17, drawer.getAdapter().getCount());

        // The adapter keeps each row's binding in the view's tag, and the child views are reached
        // through it.
        ItemRowBinding row = (ItemRowBinding) list.getAdapter().getView(12, null, list).getTag();
        assertEquals("Radio", row.titleView.getText().toString());
        assertEquals(View.GONE, row.timeView.getVisibility());
        assertEquals(View.GONE, row.subtitleView.getVisibility());
        assertNotNull(row.iconView.getDrawable());
        View card = drawer.getAdapter().getView(14, null, drawer);
        assertNotNull(((ItemCardBinding) card.getTag()).icon.getDrawable());

        card.performClick();
        assertEquals(Contact36199.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(About71856.class.getName(), tapSection("About").getComponent().getClassName());
    }
}
