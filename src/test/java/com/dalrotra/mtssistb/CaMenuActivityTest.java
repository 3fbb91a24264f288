/*
 * Checks that the CA menu shows the device, card, subscription and signal values that MainActivity
 * collects at start-up, and that it tunes the last DVB-C channel. The host stub is loaded with
 * card, subscription and signal data and one channel. MainActivity is then run until its start-up
 * work ends. Only after that is the menu opened and each of its items selected in turn.
 */
package com.dalrotra.mtssistb;

import static com.dalrotra.mtssistb.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.tv.TvContract;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class CaMenuActivityTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host().install();
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
    }

    /**
     * Selects a menu item, waits until the list reports that position, and lets 100 ms of the test
     * clock pass before it reads the text the menu shows for that item.
     */
    private static String select(CaMenuActivity menu, int item) throws InterruptedException {
        menu.myLv.setSelection(item);
        waitFor(() -> menu.myLv.getSelectedItemPosition() == item);
        TestSupport.advance(100);
        return menu.caItemValue.getText().toString();
    }

    @Test
    public void menuShowsDeviceCaSubscriptionAndSignal() throws Exception {
        host.inputSource.card.putInt("cryptoguard_info_card_number", 123);
        host.inputSource.card.putInt("cryptoguard_info_ird_number", 42);
        host.inputSource.subscription.putString("cryptoguard_subscriptiondata", "BASIC, SPORT");
        host.tvInput.strength = 61;
        host.tvInput.quality = 87;
        // The channel URI is kept as a string so it can be stored as the shared last channel and
        // compared with the URI the TV input was last asked to tune.
        String channel = host.addChannel("1", "News", 1, 1, 101, TvContract.Channels.SERVICE_TYPE_AUDIO_VIDEO, "").toString();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.webAppInterface.refreshCasInfo();
        main.mSysApi.setSharedVar("lastDvbcUri", channel);
        // the init ends too, not in a later test's main looper
        waitFor(() -> main.mSysApi.getSharedVar("casSubscription") != null && main.binding.relLoad.getVisibility() == View.GONE);

        CaMenuActivity menu = Robolectric.buildActivity(CaMenuActivity.class).setup().get();
        assertTrue(select(menu, 0).startsWith("robolectric\n\nSN0001\n\n"));
        // Card 123 comes back as the Cryptoguard card number with suffix and control digit (see
        // DVBUtilsTest), followed by the IRD number 42.
        assertEquals("00123242\n\n42\n\n0\n\n\n\n", select(menu, 1));
        assertEquals("BASIC, SPORT", select(menu, 2));
        // Quality 87 comes before strength 61 in the text, the reverse of the order the test sets
        // them.
        assertEquals("87\n\n61", select(menu, 3));
        assertEquals(View.VISIBLE, menu.maliTvView.getVisibility());
        assertEquals(channel, host.tvInput.tuned.get(host.tvInput.tuned.size() - 1).toString());
    }
}
