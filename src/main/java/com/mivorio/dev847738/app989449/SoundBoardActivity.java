/*
 * Builds the home screen from R.array.activity_000_classes: one ItemViewModel per entry, shown by
 * two ItemAdapter instances over the same array, as rows in the sections list and as cards in the
 * drawer grid. Taps end in onItemClick, which looks the tapped position up in that array again and
 * starts the activity it names.
 */
package com.mivorio.dev847738.app989449;

import android.content.Intent;
import android.content.res.TypedArray;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;

import com.mivorio.dev847738.app989449.bindings.DrawerHomeBinding;
import com.mivorio.dev847738.app989449.bindings.ItemCardBinding;
import com.mivorio.dev847738.app989449.bindings.ItemRowBinding;

/**
 * The home: lists the app's sections (R.array.activity_000_classes) as rows, and as cards in its
 * drawer, and opens the one that is tapped.
 */
public class SoundBoardActivity extends ActionBarListDashboardActivity implements ClickHandler {

    /** The variable ids the item bindings read: the item and the handler of its taps. */
    private static final int ITEM = 8;
    private static final int CLICK_HANDLER = 48;

    private DrawerHomeBinding home;

    @Override
    protected void setContentView() {
        View root = getLayoutInflater().inflate(R.layout.drawer_home, null);
        setContentView(root);
        home = new DrawerHomeBinding(null, root);
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        TypedArray icons = getResources().obtainTypedArray(R.array.home_section_icons);
        // Item i is built from entry i of both arrays, so the order of activity_000_classes
        // decides both the order on screen and the class started for a position; a missing icon
        // entry gives resource id 0.
        ItemViewModel[] items = new ItemViewModel[classes.length];
        for (int i = 0; i < classes.length; i++) {
            items[i] = new ItemViewModel(this, i, AudioLabelFormatter.getLabel(this, i), null, null,
                    icons.getResourceId(i, 0));
        }
        icons.recycle();
        ListView list = (ListView) findViewById(R.id.sections);
        list.setAdapter(new ItemAdapter(items, false));
        list.setOnItemClickListener(this);
        ((GridView) findViewById(R.id.drawer_sections)).setAdapter(new ItemAdapter(items, true));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The array is read again rather than kept, and position is its index: position 2 starts
        // the class named by its third entry, which setClassName looks for in this app's package.
        String className = getResources().getStringArray(R.array.activity_000_classes)[position];
        startActivity(new Intent().setClassName(this, className));
    }

    /** A tap on a section's row or card opens it as a tap on the list does. */
    @Override
    public void onClick(View view, ItemViewModel item) {
        // onItemClick does not read its parent argument, so null is passed; the item's index
        // serves as both position and id.
        onItemClick(null, view, item.index, item.index);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    /** Shows the sections as ItemRowBinding rows, or as ItemCardBinding cards. */
    private final class ItemAdapter extends BaseAdapter {
        private final ItemViewModel[] items;
        private final boolean cards;

        ItemAdapter(ItemViewModel[] items, boolean cards) {
            this.items = items;
            this.cards = cards;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public ItemViewModel getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewDataBinding binding;
            if (convertView == null) {
                View view = getLayoutInflater().inflate(
                        cards ? R.layout.item_card : R.layout.item_row, parent, false);
                binding = cards ? new ItemCardBinding(null, view) : new ItemRowBinding(null, view);
                // The handler never changes, so it is set once when the view is inflated and kept
                // with the binding in the view's tag.
                binding.setVariable(CLICK_HANDLER, SoundBoardActivity.this);
                view.setTag(binding);
            } else {
                binding = (ViewDataBinding) convertView.getTag();
            }
            // A recycled view may have shown another section, so the item is set on every call;
            // executePendingBindings applies it now, so the returned view never shows the old
            // item.
            binding.setVariable(ITEM, items[position]);
            binding.executePendingBindings();
            return binding.getRoot();
        }
    }
}
