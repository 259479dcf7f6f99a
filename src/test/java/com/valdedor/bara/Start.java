/*
 * Prints the start screen's title and entries. If a label matches the entry property, ignoring
 * case, it clicks that entry. An intent with no component has its action and data printed;
 * otherwise the opened screen is built, the services are run, and each laid-out recycler row's
 * title and description are printed. Services are bound before the start activity exists and run
 * only after the chosen screen is set up.
 */
package com.valdedor.bara;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on Robolectric (the device here) and prints what its start screen shows; with
 * -Dentry=NAME it chooses that entry and prints the screen it opens. Run by the README's start
 * command (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Device.bindServices();
        Activity000 start = Robolectric.setupActivity(Activity000.class);
        ListView list = start.findViewById(R.id.list);
        System.out.println("== " + start.getTitle());
        String entry = System.getProperty("entry", "");
        int chosen = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String label = String.valueOf(list.getAdapter().getItem(i));
            System.out.println("  " + label);
            // When several labels match, the last one wins, because chosen is overwritten on each
            // match.
            if (label.equalsIgnoreCase(entry)) {
                chosen = i;
            }
        }
        // With no match, chosen stays at -1 and only the start screen is printed.
        if (chosen < 0) {
            return;
        }
        shadowOf(list).performItemClick(chosen);
        Intent opened = shadowOf(start).getNextStartedActivity();
        // An intent with no component names no class to build, so only its action and data are
        // shown.
        if (opened.getComponent() == null) {
            System.out.println("-> " + opened.getAction() + " " + opened.getData());
            return;
        }
        // The raw Class cast lets the loaded class pass to buildActivity; the result must extend
        // AndromoActivity or the cast throws.
        AndromoActivity screen = (AndromoActivity) Robolectric.buildActivity(
                (Class) Class.forName(opened.getComponent().getClassName()), opened).setup().get();
        Device.runServices();
        System.out.println("== " + screen.getTitle());
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Measuring and laying out by hand makes the recycler create its child views; only rows
        // that fit in 4000 pixels are printed.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 4000);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView title = recycler.getChildAt(i).findViewById(R.id.track_title);
            TextView description = recycler.getChildAt(i).findViewById(R.id.track_description);
            System.out.println("  " + (i + 1) + ". " + title.getText() + " - " + description.getText());
        }
    }
}
