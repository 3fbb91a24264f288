package com.dalrotra.mtssistb;

import static org.junit.Assert.assertEquals;

import android.media.tv.TvView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DVBUtilsTest {

    @Test
    public void cardNumberGetsSuffixAndWeightedControlDigit() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        DVBUtils utils = new DVBUtils(activity, (TvView) null);
        assertEquals("00123242", utils.getCryptoguardControlDigit(123));
        // weighted digit sum 3*9 + 2 + 3*4 = 41: the control digit is 10 - 1
        assertEquals("009249", utils.getCryptoguardControlDigit(9));
    }
}
