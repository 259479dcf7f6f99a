/*
 * Checks where the start screen's store entries 4 and 5 lead under each StoreUtils setting, by
 * clicking an entry and reading the data of the next started activity. Every test starts with a
 * package manager that resolves only the activities it knows, with one browser for http and https
 * installed before the start activity is created. Tests then install more apps or remove the
 * browser to change what resolves. The static StoreUtils flags are reset after each test.
 */
package com.valdedor.bara;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The start screen's two store entries, for each store the app may be built for. */
@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    /**
     * Created in setUp only after the browser is installed, so the start screen sees it.
     */
    Activity000 start;

    @Before
    public void setUp() {
        // Nothing resolved opens: a VIEW no activity takes fails as on a device.
        shadowOf(Device.app()).checkActivities(true);
        installed("browser", null, "http", "https");
        start = Robolectric.setupActivity(Activity000.class);
    }

    @After
    public void tearDown() {
        // These flags are static, so without this reset a later test would run under the previous
        // test's store.
        StoreUtils.amazon = false;
        StoreUtils.marketApp = false;
    }

    /** Chooses entry 4 (Market238965) or 5 (Market238966); returns the URL opened, or null. */
    String choose(int entry) {
        shadowOf((ListView) start.findViewById(R.id.list)).performItemClick(entry);
        Intent opened = shadowOf(start).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so each call sees only what its own click
        // started; null means nothing started.
        return opened == null ? null : opened.getDataString();
    }

    /** Installs an app that views links of scheme (and host, when given). */
    static void installed(String name, String host, String... schemes) {
        ComponentName app = new ComponentName(name, name + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With no host, the filter takes any authority of its schemes, so the browser takes every
        // http and https link.
        for (String scheme : schemes) filter.addDataScheme(scheme);
        if (host != null) filter.addDataAuthority(host, null);
        // The activity must be known before its filter is added; the IfNotPresent form makes
        // installing the same name twice harmless.
        shadowOf(Device.app().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(Device.app().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** On Amazon the app's link opens in Amazon's app, else on its site; a link with no app id shows a toast. */
    @Test
    public void amazonOpensTheAppPageOrSaysItCannot() {
        StoreUtils.amazon = true;
        assertEquals("http://www.amazon.com/gp/mas/dl/com.valdedor.bara", choose(4));
        // Once something takes amzn, the same entry switches from the web URL to the amzn link.
        installed("amazon", null, "amzn");
        assertEquals("amzn://apps/com.valdedor.bara", choose(4));
        // Entry 5 starts nothing here; the toast that replaces it is checked next.
        assertNull(choose(5));
        assertEquals(start.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    /** With a market app, a link it opens goes to it; one it does not open does nothing. */
    @Test
    public void marketAppOpensTheLinksItTakes() {
        StoreUtils.marketApp = true;
        installed("market", "details", "market");
        assertEquals("market://details?id=com.valdedor.bara", choose(4));
        assertNull(choose(5));
        // No toast appears at all, so the link the market app does not take is dropped silently.
        assertNull(ShadowToast.getLatestToast());
    }

    /** With no store setting, a market:// link opens if something takes it, else the Play page of its form. */
    @Test
    public void noStoreOpensThePlayLinkOfEachForm() {
        assertEquals("http://play.google.com/store/apps/details?id=com.valdedor.bara", choose(4));
        assertEquals("http://play.google.com/store/apps/developer?id=Valdedor", choose(5));

        new Market238965().runIntent(linking("dev?id=123"));
        // The wrapper hands startActivity on to the application, so the intent is read from the
        // application's shadow, not from start.
        assertEquals("https://play.google.com/store/apps/dev?id=123", shadowOf(Device.app()).getNextStartedActivity().getDataString());
        new Market238966().runIntent(linking("collection/topselling_free"));
        assertEquals("http://play.google.com/store/collection/topselling_free", shadowOf(Device.app()).getNextStartedActivity().getDataString());
        installed("market", null, "market");
        assertEquals("market://developer?id=Valdedor", choose(5));
    }

    /** With nothing installed to open either URL, choosing a link shows a toast instead. */
    @Test
    public void linkNothingOpensSaysSo() {
        // Removing the only browser leaves nothing to resolve http; with checkActivities on, the
        // start fails and the toast appears.
        shadowOf(Device.app().getPackageManager()).removeActivity(new ComponentName("browser", "browser.View"));
        assertNull(choose(4));
        assertEquals(start.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    /** A context whose store sublinks read link. */
    static Context linking(String link) {
        Resources real = Device.app().getResources();
        // Built on the real assets, metrics and configuration so that only getString differs, and
        // it returns link whatever the id.
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return link;
            }
        };
        return new ContextWrapper(Device.app()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
