/*
 * Walks the start screen's list entry by entry. Clicking an entry must start the matching audio
 * screen. That screen, built from the started intent, must show one row per title in its
 * playlist's title array, in order.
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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Each audio entry of the start screen opens its screen, which lists its playlist's titles. */
    @Test
    public void opensEachAudioScreenWithItsTitles() throws Exception {
        String[] prefixes = {"Audio281976", "Audio281978", "Audio288385", "Audio288340"};
        for (int entry = 0; entry < prefixes.length; entry++) {
            // Rebound on each pass, so every screen gets new service instances.
            Device.bindServices();
            Activity000 start = Robolectric.setupActivity(Activity000.class);
            ListView list = start.findViewById(R.id.list);
            shadowOf(list).performItemClick(entry);
            Intent opened = shadowOf(start).getNextStartedActivity();
            assertEquals("com.valdedor.bara." + prefixes[entry], opened.getComponent().getClassName());
            Class<? extends AndromoActivity> cls = (Class<? extends AndromoActivity>) Class.forName(opened.getComponent().getClassName());
            // Building from the captured intent hands the screen whatever extras the list put on
            // it.
            AndromoActivity screen = Robolectric.buildActivity(cls, opened).setup().get();
            Device.runServices();
            RecyclerView recycler = screen.findViewById(R.id.recycler);
            // Measuring and laying out gives the recycler child views; the tall 2000-pixel area
            // leaves room for the rows read by getChildAt.
            recycler.measure(0, 0);
            recycler.layout(0, 0, 480, 2000);
            // The array is found by name, the screen's prefix plus _track_titles; a missing one
            // makes getIdentifier return 0 and the lookup throw.
            String[] titles = screen.getResources().getStringArray(
                    screen.getResources().getIdentifier(prefixes[entry] + "_track_titles", "array", screen.getPackageName()));
            assertEquals(titles.length, recycler.getAdapter().getItemCount());
            for (int i = 0; i < titles.length; i++) {
                TextView title = recycler.getChildAt(i).findViewById(R.id.track_title);
                assertEquals(titles[i], title.getText().toString());
            }
        }
    }
}
