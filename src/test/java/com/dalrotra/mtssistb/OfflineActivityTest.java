/*
 * Checks the offline channel list shown while the provider's status check is down. It covers
 * channel order and hiding, tuning on click, D-pad moves, auto-hide of the list, and closing once
 * the status is up again. The channels are added out of order, and the test clock is advanced by
 * hand to release the timed steps.
 */
package com.dalrotra.mtssistb;

import static com.dalrotra.mtssistb.TestSupport.advance;
import static com.dalrotra.mtssistb.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.tv.TvContract;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class OfflineActivityTest {
    private Host host;
    private Uri sport;

    @Before
    public void setUp() throws Exception {
        host = new Host().install();
        // "0" is a display number the list must leave out, and "10" checks that the order is
        // numeric, not by string.
        host.addChannel("10", "Movies", 1, 2, 201, TvContract.Channels.SERVICE_TYPE_AUDIO_VIDEO, "");
        host.addChannel("0", "Hidden", 1, 2, 202, TvContract.Channels.SERVICE_TYPE_AUDIO_VIDEO, "");
        sport = host.addChannel("2", "Sport", 1, 1, 102, TvContract.Channels.SERVICE_TYPE_AUDIO_VIDEO, "");
        host.addChannel("1", "News", 1, 1, 101, TvContract.Channels.SERVICE_TYPE_AUDIO_VIDEO, "");
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
    }

    @Test
    public void channelListTunesMovesHidesAndClosesWhenMiddlewareIsBack() throws Exception {
        host.provider.statusUp = false;
        OfflineActivity activity = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        List<String> numbers = new ArrayList<>();
        for (DataModel channel : activity.chanListData) numbers.add(channel.getDispNumber());
        // Numeric order gives 1, 2, 10; a string sort would give 1, 10, 2.
        assertEquals(List.of("1", "2", "10"), numbers);

        // Position 1 is Sport, and clicking it must tune Sport's URI.
        activity.myLv.performItemClick(activity.myLv.getChildAt(1), 1, 1);
        assertEquals(sport, host.tvInput.tuned.get(host.tvInput.tuned.size() - 1));

        int selected = activity.myLv.getSelectedItemPosition();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(selected + 1, activity.myLv.getSelectedItemPosition());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(selected, activity.myLv.getSelectedItemPosition());

        // After 3.1 s with no key the list view is hidden, and the next key shows it again.
        advance(3100);
        assertEquals(View.GONE, activity.chView.getVisibility());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(View.VISIBLE, activity.chView.getVisibility());

        // Five seconds with the status still down keep the screen open. Once the status is up,
        // another 5 s close it.
        advance(5000);
        assertFalse(activity.isFinishing());
        host.provider.statusUp = true;
        advance(5000);
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void providerWithoutNumberedChannelsShowsAnEmptyList() throws Exception {
        // This deletes every channel whose display number is not "0", so only the hidden channel
        // remains.
        host.app.getContentResolver().delete(TvContract.Channels.CONTENT_URI, TvContract.Channels.COLUMN_DISPLAY_NUMBER + " != ?", new String[]{"0"});
        host.provider.statusUp = false;
        OfflineActivity activity = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        assertTrue(activity.chanListData.isEmpty());
        // A key on the empty list must tune nothing and must not close the screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        advance(2100);
        assertTrue(host.tvInput.tuned.isEmpty());
        assertFalse(activity.isFinishing());
    }
}
