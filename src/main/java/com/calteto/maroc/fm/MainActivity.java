/*
 * Builds the home screen in code as a ListView of the titles in TITLES and starts the screen at
 * the tapped position. SCREENS and TITLES are parallel arrays: row i shows TITLES[i] and opens the
 * class named by the package name, a dot and SCREENS[i].
 */
package com.calteto.maroc.fm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens by title and opens the chosen one.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Simple class names resolved against the package name at tap time. Each one must be a
     * registered activity, or startActivity throws ActivityNotFoundException.
     */
    static final String[] SCREENS = {"Audio70992", "Audio70993", "Audio70994", "Audio70995", "Audio70996",
            "Audio70997", "Audio70998", "Audio70999", "Audio71000", "Audio71056"};
    static final int[] TITLES = {R.string.Audio70992_activity_title, R.string.Audio70993_activity_title,
            R.string.Audio70994_activity_title, R.string.Audio70995_activity_title, R.string.Audio70996_activity_title,
            R.string.Audio70997_activity_title, R.string.Audio70998_activity_title, R.string.Audio70999_activity_title,
            R.string.Audio71000_activity_title, R.string.Audio71056_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved once in onCreate, so each row shows the string as it stood at creation.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes SCREENS directly, so both arrays must keep the same order
                // and length. The prefix comes from getPackageName(), the application id, not from
                // this class's Java package.
                startActivity(new Intent().setClassName(MainActivity.this, getPackageName() + "." + SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
