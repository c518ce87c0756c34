package com.mivorio.dev847738.app989449;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home: lists the app's sections (R.array.activity_000_classes) by their titles and opens the
 * one that is tapped.
 */
public class SoundBoardActivity extends ActionBarListDashboardActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            titles[i] = AudioLabelFormatter.getLabel(this, i);
        }
        ListView list = (ListView) findViewById(R.id.sections);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String className = getResources().getStringArray(R.array.activity_000_classes)[position];
        startActivity(new Intent().setClassName(this, className));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }
}
