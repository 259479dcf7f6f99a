/*
 * Checks InterstitialHelperBase in two ways. A subclass with fixed hook answers records in one log
 * when the ad is shown and when the waiting action runs, so each state's order can be checked
 * against the ad callbacks. The static receiver is fed real pause broadcasts from AudioService on
 * an audio screen. The receiver registration, awaitingItem and pendingItem are static, so tearDown
 * resets them after every test.
 */
package com.valdedor.bara;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    /** Drives InterstitialHelperBase's own show() and callbacks with a chosen state and show result. */
    static class Helper extends InterstitialHelperBase {
        /**
         * Fixed answer for getState, one of the AdState constants.
         */
        final int state;
        /**
         * Used as the answer of canShow, isLoaded and showNow alike, so false makes the ad
         * unavailable at every stage.
         */
        final boolean shows;
        /**
         * Records "ad" each time showNow is called and "action" each time the action passed to
         * show runs, in that order.
         */
        final List<String> log = new ArrayList<>();

        Helper(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        @Override protected int getState() { return state; }
        @Override protected boolean canShow(Activity activity) { return shows; }
        @Override protected boolean isLoaded() { return shows; }
        @Override protected void load() { }
        @Override protected boolean showNow(Activity activity) { log.add("ad"); return shows; }

        /** Shows with an action that logs itself; returns what show answered. */
        boolean show() {
            // A null activity is passed, and the hooks here never read it.
            return show(null, new Runnable() {
                @Override
                public void run() {
                    log.add("action");
                }
            });
        }
    }

    @After
    public void tearDown() {
        // Without this reset, a receiver or a kept item from one test would change what the next
        // test sees.
        InterstitialHelperBase.unregisterReceiver(Device.app());
        InterstitialHelperBase.awaitingItem = false;
        InterstitialHelperBase.pendingItem = null;
    }

    /** Each screen opens with the stand-in attached: its content-ad container is hidden and empty. */
    @Test
    public void screensOpenWithNoContentAd() throws Exception {
        Class<?>[] screens = {Audio281976.class, Audio281978.class, Audio288385.class};
        for (Class<?> cls : screens) {
            Device.bindServices();
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) cls).setup().get();
            // Lets the services the screen started run before its layout is inspected.
            Device.runServices();
            LinearLayout ad = screen.findViewById(R.id.contentAdLayout);
            // The screen's class name is the failure message, so a failing assert names the
            // screen.
            assertEquals(cls.getSimpleName(), View.GONE, ad.getVisibility());
            assertEquals(0, ad.getChildCount());
        }
    }

    @Test
    public void beforeShowRunsTheActionBeforeTheAdOnce() {
        Helper helper = new Helper(AdState.BEFORE_SHOW, true);
        assertTrue(helper.show());
        // A close and then a failure after the ad must add nothing: the log still holds one
        // action, placed before the ad.
        helper.onAdClosed();
        helper.onAdFailed();
        assertEquals(List.of("action", "ad"), helper.log);
    }

    @Test
    public void afterShowRunsTheActionRightAfterTheAdOnce() {
        Helper helper = new Helper(AdState.AFTER_SHOW, true);
        assertTrue(helper.show());
        // The close after show must not add a second action, so the log has exactly one action,
        // after the ad.
        helper.onAdClosed();
        assertEquals(List.of("ad", "action"), helper.log);
    }

    /** ON_CLOSE waits for the close; a failure does not run it, and a second close does not rerun it. */
    @Test
    public void onCloseRunsTheActionWhenTheAdClosesOnly() {
        Helper helper = new Helper(AdState.ON_CLOSE, true);
        assertTrue(helper.show());
        helper.onAdFailed();
        assertEquals(List.of("ad"), helper.log);
        helper.onAdClosed();
        helper.onAdClosed();
        assertEquals(List.of("ad", "action"), helper.log);
    }

    /** ON_CLOSE_OR_FAIL runs on a failure (once) and on a close. */
    @Test
    public void onCloseOrFailRunsTheActionOnFailureOrClose() {
        Helper failed = new Helper(AdState.ON_CLOSE_OR_FAIL, true);
        failed.show();
        // Until a callback arrives only the ad is logged, so this state also waits.
        assertEquals(List.of("ad"), failed.log);
        failed.onAdFailed();
        // The close after the failure is ignored, because the action already ran once on the
        // failure.
        failed.onAdClosed();
        assertEquals(List.of("ad", "action"), failed.log);

        Helper closed = new Helper(AdState.ON_CLOSE_OR_FAIL, true);
        closed.show();
        closed.onAdClosed();
        assertEquals(List.of("ad", "action"), closed.log);
    }

    /** An ad that does not show runs the waiting action at once, whatever the state. */
    @Test
    public void unshownAdRunsTheActionAtOnce() {
        Helper helper = new Helper(AdState.ON_CLOSE, false);
        // With shows false every hook answers false, yet showNow is still reached (it logs "ad")
        // and its false answer runs the action; the later close adds nothing.
        assertFalse(helper.show());
        helper.onAdClosed();
        assertEquals(List.of("ad", "action"), helper.log);
    }

    /**
     * The receiver keeps the current item of the first Paused broadcast after awaitingItem is
     * set, from the real AudioService paused with the screen's buttons; later pauses and pauses
     * after unregistering keep nothing.
     */
    @Test
    public void receiverKeepsThePausedItemOnce() throws Exception {
        // An asset is known by its offset in the package; each openFd gives another descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Registers 60 s of media with no preparation delay for each asset, keyed through the
        // offset transform so the service's own openFd finds the same source.
        for (String asset : new String[] {"morning.wav", "river.wav"}) {
            AssetFileDescriptor afd = Device.app().getAssets().openFd(asset);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength()), new ShadowMediaPlayer.MediaInfo(60000, 0));
            afd.close();
        }
        Device.bindServices();
        Audio281976 screen = Robolectric.buildActivity(Audio281976.class).setup().get();
        Device.runServices();
        InterstitialHelperBase.registerReceiver(Device.app());
        InterstitialHelperBase.registerReceiver(Device.app());
        // Registering twice must leave one receiver.
        assertEquals(1, receivers());
        InterstitialHelperBase.awaitingItem = true;

        screen.findViewById(R.id.play).performClick();
        Device.runServices();
        assertEquals(AudioService.PlaybackState.Playing, Device.audio().getPlaybackState());
        // While playing, nothing is kept and awaitingItem stays set: only a pause fills the item.
        assertTrue(InterstitialHelperBase.awaitingItem);
        assertNull(InterstitialHelperBase.pendingItem);

        screen.findViewById(R.id.pause).performClick();
        Device.runServices();
        assertEquals(AudioService.PlaybackState.Paused, Device.audio().getPlaybackState());
        // The first pause takes the current item and clears awaitingItem, and that cleared flag is
        // what stops later pauses from replacing it.
        assertFalse(InterstitialHelperBase.awaitingItem);
        AudioItem kept = InterstitialHelperBase.pendingItem;
        assertEquals("Morning", kept.title);

        screen.findViewById(R.id.next).performClick();
        Device.runServices();
        screen.findViewById(R.id.pause).performClick();
        Device.runServices();
        // The second pause broadcasts River as current, yet the kept item stays Morning.
        assertEquals("River", Device.audio().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Paused, Device.audio().getPlaybackState());
        assertEquals("Morning", InterstitialHelperBase.pendingItem.title);

        InterstitialHelperBase.unregisterReceiver(Device.app());
        assertEquals(0, receivers());
        // After unregistering, a pause changes neither field, even with awaitingItem set again.
        InterstitialHelperBase.awaitingItem = true;
        screen.findViewById(R.id.play).performClick();
        Device.runServices();
        screen.findViewById(R.id.pause).performClick();
        Device.runServices();
        assertTrue(InterstitialHelperBase.awaitingItem);
        assertEquals("Morning", InterstitialHelperBase.pendingItem.title);
    }

    private static long receivers() {
        // Counts only this helper's receivers among all those registered on the application.
        return shadowOf(Device.app()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof InterstitialHelperBase.AudioServiceReceiver).count();
    }
}
