/*
 * Binds one ItemViewModel to an item_row layout outside any list and checks what the row shows. It
 * checks the subtitle colour, chosen against the card's background, and checks that the date and
 * subtitle views show only when the item has them. Native graphics mode makes Robolectric render
 * drawables with real pixels.
 */
package com.mivorio.dev847738.app989449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import com.mivorio.dev847738.app989449.bindings.ItemRowBinding;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules a home row rests on (bindings/ItemRowBinding with an ItemViewModel). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemRowTest {

    private static ItemRowBinding bind(Activity context, ItemViewModel item) {
        ItemRowBinding row = new ItemRowBinding(null,
                LayoutInflater.from(context).inflate(R.layout.item_row, null));
        // setVariable with id 8 hands the item to the binding, and executePendingBindings applies
        // it at once, so the views hold the bound values before the assertions read them.
        row.setVariable(8, item);
        row.executePendingBindings();
        return row;
    }

    @Test
    public void subtitleColourIsChosenAgainstTheCardColour() {
        Activity home = Robolectric.setupActivity(SoundBoardActivity.class);
        // The About icon's light amber: dark text, 30% less opaque.
        ItemRowBinding light = bind(home,
                new ItemViewModel(home, 13, "About", "Who we are", null, R.drawable.home_about));
        assertTrue(ColorUtils.isLight(light.cardView.getCardBackgroundColor().getDefaultColor()));
        // Alpha 0xB3 is 179 of 255, about 70% opacity, on black.
        assertEquals(0xB3000000, light.subtitleView.getCurrentTextColor());
        // No icon: the theme's dark blue, light text, 26% less opaque.
        ItemRowBinding dark = bind(home, new ItemViewModel(home, 12, "Radio", "Live", null, 0));
        assertEquals(0xFF1565C0, dark.cardView.getCardBackgroundColor().getDefaultColor());
        // Alpha 0xBD is 189 of 255, about 74% opacity, on white.
        assertEquals(0xBDFFFFFF, dark.subtitleView.getCurrentTextColor());
    }

    @Test
    public void rowShowsItsDateAndSubtitleOnlyWhenItHasThem() {
        Activity home = Robolectric.setupActivity(SoundBoardActivity.class);
        // 5 × 60 × 1000 = 300000 ms before now, which the row shows as relative time. The text
        // reads five minutes only while the test runs within the following minute.
        Date fiveMinutesAgo = new Date(System.currentTimeMillis() - 5 * 60 * 1000);
        ItemRowBinding dated = bind(home,
                new ItemViewModel(home, 0, "Episode 1", "Pilot", fiveMinutesAgo, 0));
        assertEquals("Episode 1", dated.titleView.getText().toString());
        assertEquals("5 minutes ago", dated.timeView.getText().toString());
        assertEquals(View.VISIBLE, dated.timeView.getVisibility());
        assertEquals("Pilot", dated.subtitleView.getText().toString());
        assertEquals(View.VISIBLE, dated.subtitleView.getVisibility());

        // An empty subtitle and a null date both count as missing, so their views are hidden while
        // the title stays visible.
        ItemRowBinding bare = bind(home, new ItemViewModel(home, 1, "Episode 2", "", null, 0));
        assertEquals("Episode 2", bare.titleView.getText().toString());
        assertEquals(View.VISIBLE, bare.titleView.getVisibility());
        assertEquals(View.GONE, bare.timeView.getVisibility());
        assertEquals(View.GONE, bare.subtitleView.getVisibility());
    }
}
