/*
 * Tests three DVBUtils methods on an activity that is built but not started: the Cryptoguard card
 * number format, how CA info updates the shared values, and the routing of on-screen messages by
 * type. Each test uses the same DVBUtils instance, made in setUp without a TvView.
 */
package com.dalrotra.mtssistb;

import static org.junit.Assert.assertEquals;

import android.media.tv.TvView;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DVBUtilsTest {
    private MainActivity activity;
    private DVBUtils utils;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).get();
        utils = new DVBUtils(activity, (TvView) null);
    }

    @Test
    public void cardNumberGetsSuffixAndWeightedControlDigit() {
        // 123 gives "00" + "123" + "24" + control digit; the weighted digit sum from the right is
        // 3*4 + 2 + 3*3 + 2 + 3*1 = 28, so the control digit is 10 - 8 = 2.
        assertEquals("00123242", utils.getCryptoguardControlDigit(123));
        // weighted digit sum 3*9 + 2 + 3*4 = 41: the control digit is 10 - 1
        assertEquals("009249", utils.getCryptoguardControlDigit(9));
        // 3*2 + 2 + 3*4 = 20: the control digit is 0
        assertEquals("002240", utils.getCryptoguardControlDigit(2));
    }

    @Test
    public void caInfoWithCardNumberZeroKeepsStoredValues() {
        Bundle card = new Bundle();
        card.putInt("cryptoguard_info_card_number", 123);
        card.putInt("cryptoguard_info_ird_number", 42);
        utils.setCaInfo(card);
        // The second bundle has no card number, only a new IRD number 99. The field takes the new
        // IRD, but the shared card and IRD values stay those of the first bundle.
        Bundle noCard = new Bundle();
        noCard.putInt("cryptoguard_info_ird_number", 99);
        utils.setCaInfo(noCard);
        assertEquals(99, utils.cas_card_ird);
        assertEquals("00123242", utils.mSysApi.getSharedVar("casCard"));
        assertEquals("42", utils.mSysApi.getSharedVar("casIrd"));
    }

    @Test
    public void smsTextIsTakenFromTheKeyOfItsType() {
        RelativeLayout box = new RelativeLayout(activity);
        TextView text = new TextView(activity);
        // Each pair is a msg_type value and the bundle key parseSms must read that type's text
        // from.
        String[][] types = {{"osd_msg", "cryptoguard_msg_osd_text"}, {"disp_msg", "cryptoguard_msg_disp_text"},
                {"forced_disp_msg", "cryptoguard_msg_disp_forced_text"}, {"scroll_msg", "cryptoguard_msg_scroll_text"},
                {"forced_scroll_msg", "cryptoguard_msg_scroll_forced_text"}};
        for (String[] type : types) {
            // The box is hidden again before each message, so every type must make it visible by
            // itself.
            box.setVisibility(View.GONE);
            Bundle sms = new Bundle();
            sms.putString("msg_type", type[0]);
            sms.putString(type[1], type[0] + " text");
            utils.parseSms(sms, box, text);
            assertEquals(View.VISIBLE, box.getVisibility());
            assertEquals(type[0] + " text", text.getText().toString());
        }
        // A type not in the table must leave the box hidden.
        box.setVisibility(View.GONE);
        Bundle unknown = new Bundle();
        unknown.putString("msg_type", "other");
        utils.parseSms(unknown, box, text);
        assertEquals(View.GONE, box.getVisibility());
    }
}
