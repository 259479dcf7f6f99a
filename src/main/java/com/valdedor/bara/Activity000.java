package com.valdedor.bara;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Start screen: lists the four audio screens and the two store links. Choosing an entry starts
 * that screen or opens that link.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /** The audio screens, in the order of the first list entries; the store links follow. */
    private static final Class<?>[] SCREENS = {Audio281976.class, Audio281978.class, Audio288385.class, Audio288340.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_000);
        String[] entries = {
                getString(R.string.Audio281976_activity_title),
                getString(R.string.Audio281978_activity_title),
                getString(R.string.Audio288385_activity_title),
                getString(R.string.Audio288340_activity_title),
                getString(R.string.Market238965_title),
                getString(R.string.Market238966_title)};
        ListView list = (ListView)findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else if (position == SCREENS.length) {
            new Market238965().runIntent(this);
        } else {
            new Market238966().runIntent(this);
        }
    }
}
