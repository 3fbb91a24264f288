/*
 * Connects a live TvView and the platform TV channel table to a separate input-source service on
 * the device. During teletext, remote-control key presses become "TTX_SETPAGE" private commands on
 * the view. Teletext itself is switched on and off by selecting or clearing a subtitle track.
 * Channel, scan and conditional-access requests go out as broadcast intents to one fixed receiver
 * class. Bundles passed to the set* methods are stored as strings through SystemApi shared
 * variables. Channel deletion, listing and counting query TvContract.Channels directly through the
 * content resolver.
 */
package com.dalrotra.mtssistb;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvTrackInfo;
import android.media.tv.TvView;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class DVBUtils {
    /**
     * myActivity and myContext refer to the same object, because the constructor casts the context
     * it is given.
     */
    public Activity myActivity;
    public Context myContext;
    /**
     * This is the view used by startTeletext, stopTeletext and sendStop; the other teletext
     * methods take their view as an argument.
     */
    public TvView myTvView;
    public SystemApi mSysApi;
    /**
     * Holds the last key mapped by handleTtxEvent. Each mapped press overwrites it, and an
     * unmapped key leaves it unchanged.
     */
    public TtxKey ttxkey;

    DVBUtils(Context context,TvView tv) {
        myContext=context;
        // The cast requires the context to be an Activity, otherwise construction throws
        // ClassCastException; sendBroadcastNoComponent depends on this field.
        myActivity=(Activity)context;
        myTvView=tv;

        // Shared-variable store written by setSignalStatus and the setCa* methods.
        mSysApi = new SystemApi(myContext);
    }

    /*
    #############################################################
    # TELETEXT HANDLING
    #############################################################
     */

    enum TtxKey {
        /**
         * Each constant carries the integer sent as "Value" in TTX_SETPAGE. The values run from
         * 0x0 to 0x10 in declaration order, so each value equals its ordinal, but callers read
         * getValue().
         */
        EBUTT_EVENT_QUICK_NAVIGATE_1 (0x0),
        EBUTT_EVENT_QUICK_NAVIGATE_2 (0x1),
        EBUTT_EVENT_QUICK_NAVIGATE_3 (0x2),
        EBUTT_EVENT_QUICK_NAVIGATE_4 (0x3),
        EBUTT_EVENT_0                (0x4),
        EBUTT_EVENT_1                (0x5),
        EBUTT_EVENT_2                (0x6),
        EBUTT_EVENT_3                (0x7),
        EBUTT_EVENT_4                (0x8),
        EBUTT_EVENT_5                (0x9),
        EBUTT_EVENT_6                (0xa),
        EBUTT_EVENT_7                (0xb),
        EBUTT_EVENT_8                (0xc),
        EBUTT_EVENT_9                (0xd),
        EBUTT_EVENT_BACK             (0xe),
        EBUTT_EVENT_NEXTPAGE         (0xf),
        EBUTT_EVENT_PREVIOUSPAGE     (0x10);

        /**
         * Set once by the constructor and never changed afterwards.
         */
        int value;

        TtxKey(int val) {
            value=val;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Each mapped key builds a fresh Bundle holding one int "Value" and sends it to the view
     * passed in, not to myTvView. Digits map to EBUTT_EVENT_0..9, whose values are 4 to 13; for
     * example, KEYCODE_7 sends 0xb = 11.
     */
    void handleTtxEvent(TvView view,KeyEvent event) {
        // Only key-down events pass, so a single press sends one command rather than a second one
        // on key-up.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return;
        int keyCode = event.getKeyCode();
        Log.d(TAG,"__ TELETEXT keyCode : "+keyCode);

        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                ttxkey=TtxKey.EBUTT_EVENT_0;
                Bundle telBundle0 = new Bundle();
                telBundle0.putInt("Value", ttxkey.getValue());
                view.sendAppPrivateCommand("TTX_SETPAGE", telBundle0);
                break;
            case KeyEvent.KEYCODE_1:
                ttxkey=TtxKey.EBUTT_EVENT_1;
                Bundle telBundle1 = new Bundle();
                telBundle1.putInt("Value", ttxkey.getValue());
                view.sendAppPrivateCommand("TTX_SETPAGE", telBundle1);
                break;
            case KeyEvent.KEYCODE_2:
                ttxkey=TtxKey.EBUTT_EVENT_2;
                Bundle telBundle2 = new Bundle();
                telBundle2.putInt("Value", ttxkey.getValue());
                view.sendAppPrivateCommand("TTX_SETPAGE", telBundle2);
                break;
            case KeyEvent.KEYCODE_3:
                ttxkey=TtxKey.EBUTT_EVENT_3;
                Bundle telBundle3 = new Bundle();
                telBundle3.putInt("Value", ttxkey.getValue());
                view.sendAppPrivateCommand("TTX_SETPAGE", telBundle3);
                break;
            case KeyEvent.KEYCODE_4:
                ttxkey=TtxKey.EBUTT_EVENT_4;
                Bundle telBundle4 = new Bundle();
                telBundle4.putInt("Value", ttxkey.getValue());
                view.sendAppPrivateCommand("TTX_SETPAGE", telBundle4);
                break;
            case KeyEvent.KEYCODE_5:
                ttxkey=TtxKey.EBUTT_EVENT_5;
                Bundle telBundle5 = new Bundle();
                telBundle5.putInt("Value", ttxkey.getValue());
                view.sendAppPrivateCommand("TTX_SETPAGE", telBundle5);
                break;
            case KeyEvent.KEYCODE_6:
                ttxkey=TtxKey.EBUTT_EVENT_6;
                Bundle telBundle6 = new Bundle();
                telBundle6.putInt("Value", ttxkey.getValue());
                view.sendAppPrivateCommand("TTX_SETPAGE", telBundle6);
                break;
            case KeyEvent.KEYCODE_7:
                ttxkey=TtxKey.EBUTT_EVENT_7;
                Bundle telBundle7 = new Bundle();
                telBundle7.putInt("Value", ttxkey.getValue());
                view.sendAppPrivateCommand("TTX_SETPAGE", telBundle7);
                break;
            case KeyEvent.KEYCODE_8:
                ttxkey=TtxKey.EBUTT_EVENT_8;
                Bundle telBundle8 = new Bundle();
                telBundle8.putInt("Value", ttxkey.getValue());
                view.sendAppPrivateCommand("TTX_SETPAGE", telBundle8);
                break;
            case KeyEvent.KEYCODE_9:
                ttxkey=TtxKey.EBUTT_EVENT_9;
                Bundle telBundle9 = new Bundle();
                telBundle9.putInt("Value", ttxkey.getValue());
                view.sendAppPrivateCommand("TTX_SETPAGE", telBundle9);
                break;
            // Back goes to the teletext session as value 0xe; this method has no return value to
            // report whether the key was handled.
            case KeyEvent.KEYCODE_BACK:
                ttxkey=TtxKey.EBUTT_EVENT_BACK;
                Bundle telBundle = new Bundle();
                telBundle.putInt("Value", ttxkey.getValue());
                view.sendAppPrivateCommand("TTX_SETPAGE", telBundle);
                break;
            // The red, green, yellow and blue keys map in order to quick navigate 1 to 4.
            case KeyEvent.KEYCODE_PROG_RED:
                ttxkey=TtxKey.EBUTT_EVENT_QUICK_NAVIGATE_1;
                Bundle telBundle183 = new Bundle();
                telBundle183.putInt("Value", ttxkey.getValue());
                view.sendAppPrivateCommand("TTX_SETPAGE", telBundle183);
                break;
            case KeyEvent.KEYCODE_PROG_GREEN:
                ttxkey=TtxKey.EBUTT_EVENT_QUICK_NAVIGATE_2;
                Bundle telBundle184 = new Bundle();
                telBundle184.putInt("Value", ttxkey.getValue());
                view.sendAppPrivateCommand("TTX_SETPAGE", telBundle184);
                break;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                ttxkey=TtxKey.EBUTT_EVENT_QUICK_NAVIGATE_3;
                Bundle telBundle185 = new Bundle();
                telBundle185.putInt("Value", ttxkey.getValue());
                view.sendAppPrivateCommand("TTX_SETPAGE", telBundle185);
                break;
            case KeyEvent.KEYCODE_PROG_BLUE:
                ttxkey=TtxKey.EBUTT_EVENT_QUICK_NAVIGATE_4;
                Bundle telBundle186 = new Bundle();
                telBundle186.putInt("Value", ttxkey.getValue());
                view.sendAppPrivateCommand("TTX_SETPAGE", telBundle186);
                break;
            // Down pages backward (0x10) and up pages forward (0xf).
            case KeyEvent.KEYCODE_DPAD_DOWN:
                ttxkey=TtxKey.EBUTT_EVENT_PREVIOUSPAGE;
                Bundle telBundleDown = new Bundle();
                telBundleDown.putInt("Value", ttxkey.getValue());
                view.sendAppPrivateCommand("TTX_SETPAGE", telBundleDown);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                ttxkey=TtxKey.EBUTT_EVENT_NEXTPAGE;
                Bundle telBundleUp = new Bundle();
                telBundleUp.putInt("Value", ttxkey.getValue());
                view.sendAppPrivateCommand("TTX_SETPAGE", telBundleUp);
                break;
            // Unmapped keys send nothing and only write a log line.
            default:
                Log.d(TAG,"__ TELETEXT DEFAULT ACTION");
                break;
        }
    }

    /**
     * Returns true as soon as any track of the given type has an id containing "teletext=1", the
     * same marker used in the track id that sendTelextMessage selects. An empty list returns
     * false. No track is selected here.
     */
    public boolean getTracksList(TvView mTv,int trackType) {
        boolean ttxSupport=false;

        List<TvTrackInfo> tracks_list = mTv.getTracks(trackType);
        Log.d(TAG,"__ TRACKS IN FUNCT LIST SIZE: "+tracks_list.size());
        for (TvTrackInfo track_info : tracks_list) {
            Log.d(TAG,"__ TRACKS INFOS LANG: "+track_info.getLanguage()+" TYPE: "+track_info.getType()+" DESCRIPTION: "+track_info.getDescription()+" ID_INFO: "+track_info.getId());
            String trackId=track_info.getId();
            if (trackId.contains("teletext=1")) {
                ttxSupport=true;
                Log.d(TAG, "__ TELETEXT IS SUPPORTED: "+trackId);
                // Stops the search at the first match, since one teletext track is enough to
                // answer.
                break;
            }
        }
        return ttxSupport;

    }

    /**
     * Both start and stop act on the view passed to the constructor.
     */
    public void startTeletext() {
        sendTelextMessage(myTvView,1);
    }
    public void stopTeletext() {
        sendTelextMessage(myTvView,0);
    }
    /**
     * Returns the new running state: true sends stop and returns false, and false sends start and
     * returns true. The caller keeps the result and passes it back on the next toggle.
     */
    public boolean toogleTeletext(TvView mTv,boolean isRunning) {
        if (isRunning) {
            sendTelextMessage(mTv,0);
            return false;
        } else {
            sendTelextMessage(mTv,1);
            return true;
        }
    }
    public void sendTelextMessage(TvView tv,int val) {
        // Only 1 starts teletext; 0 or any other value stops it.
        if (val==1) {
            Log.d(TAG, "__ STARTING TELETEXT");
            // Selects a fixed subtitle track id rather than one found by getTracksList.
            tv.selectTrack(TvTrackInfo.TYPE_SUBTITLE, "id=0&type=6&teletext=1");
        } else {
            Log.d(TAG, "__ STOP TELETEXT");
            // Captions are turned off before the subtitle track is cleared by selecting null.
            tv.setCaptionEnabled(false);
            tv.selectTrack(TvTrackInfo.TYPE_SUBTITLE, null);
        }
    }

    /**
     * Broadcasts the page number as the "page" extra with no target class set.
     */
    public void sendTelextPageMessage(int val) {
        Intent intent = new Intent();
        intent.setAction("beacon.bm.ttx");
        intent.putExtra("page", val);
        sendBroadcastNoComponent(intent);
    }

    /**
     * Disables the view and sets its stream volume to 0 before reset() is called on it.
     */
    public void sendStop() {
        myTvView.setActivated(false);
        myTvView.setEnabled(false);
        myTvView.setStreamVolume(0);
        myTvView.reset();
    }


    /*
    #############################################################
    # CHANNEL EDITING HANDLING
    #############################################################
     */

    public void deleteAudioChans() {
        // The single-slot array is filled in on the next line and bound to the "?" in the
        // selection; every channel row with that service_type is deleted.
        String[] selectionArgs = { "" };
        selectionArgs[0] = "SERVICE_TYPE_AUDIO";
        myContext.getContentResolver().delete(TvContract.Channels.CONTENT_URI, "service_type = ?", selectionArgs);
        Log.d(TAG, "RADIO KANALI BRISANJE");
    }
    public void deleteVideoChans() {
        String[] selectionArgs = { "" };
        selectionArgs[0] = "SERVICE_TYPE_AUDIO_VIDEO";
        myContext.getContentResolver().delete(TvContract.Channels.CONTENT_URI, "service_type = ?", selectionArgs);
        Log.d(TAG, "VIDEO KANALI BRISANJE");
    }
    /**
     * Logs the id and name of each audio channel. moveToFirst handles the first row and the
     * moveToNext loop handles the rest, so an empty result logs nothing. Columns that are missing
     * log -1 or an empty string.
     */
    public void listAudioChan() {
        String[] selectionArgs = { "" };
        selectionArgs[0] = "SERVICE_TYPE_AUDIO";
        Cursor cursor = myContext.getContentResolver().query(TvContract.Channels.CONTENT_URI, null, "service_type = ?", selectionArgs, null);
        if (cursor.moveToFirst()) {
            Log.d(TAG, "RADIO KANALI ID: "+getIntValueFromColumnAtCursor(cursor,TvContract.Channels._ID)+" NAME: "+ getStringValueFromColumnAtCursor(cursor,TvContract.Channels.COLUMN_DISPLAY_NAME));
            while (cursor.moveToNext()) {
                Log.d(TAG, "RADIO KANALI ID: "+getIntValueFromColumnAtCursor(cursor,TvContract.Channels._ID)+" NAME: "+ getStringValueFromColumnAtCursor(cursor,TvContract.Channels.COLUMN_DISPLAY_NAME));
            }
        }
        cursor.close();
    }

    /**
     * Packs the DVB-C tuning values and service identity into extras for the receiver, then
     * broadcasts through the activity.
     */
    public void addDvbcChan(int freq,int symbol,int onid,int tsid,int sid,int lcn,String chan_name) {
        Intent intent = new Intent();
        intent.setClassName("org.beacon.inputsource","org.beacon.inputsource.BEACONReceiver");
        intent.setAction("beacon.bm.add_dvb_ch");
        intent.putExtra("freq", freq);
        intent.putExtra("symbol", symbol);
        intent.putExtra("original_network_id", onid);
        intent.putExtra("transport_stream_id", tsid);
        intent.putExtra("service_id", sid);
        intent.putExtra("lcn", lcn);
        intent.putExtra("name", chan_name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendBroadcastNoComponent(intent);
    }

    /**
     * Asks the receiver to reset its channels; unlike deleteVideoChans, this does not touch the
     * channel table itself.
     */
    public void clearDvbcDb() {
        Log.d(TAG,"BEACON CLEAR TIF");
        Intent intent = new Intent();
        intent.setClassName("org.beacon.inputsource","org.beacon.inputsource.BEACONReceiver");
        intent.setAction("beacon.bm.reset_ch");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendBroadcastNoComponent(intent);
    }

    /**
     * Frequency, symbol rate, modulation and the network and retune flags are passed through as
     * they are. The broadcast goes out through myContext, which is the same object the activity
     * helper uses.
     */
    public void startScan(int freq,int symbol,String modulation,boolean network,boolean retune) {
        Intent intent = new Intent();
        intent.setClassName("org.beacon.inputsource","org.beacon.inputsource.BEACONReceiver");
        intent.setAction("beacon.bm.scan");
        intent.putExtra("frequency", freq);
        intent.putExtra("symbolrate", symbol);
        intent.putExtra("modulation", modulation);
        intent.putExtra("network", network);
        intent.putExtra("retune", retune);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.sendBroadcast(intent);
    }
    /**
     * Cancel carries no extras and no flags.
     */
    public void stopScan() {
        Intent intent = new Intent();
        intent.setClassName("org.beacon.inputsource","org.beacon.inputsource.BEACONReceiver");
        intent.setAction("beacon.bm.scancancel");
        myContext.sendBroadcast(intent);
    }


    /**
     * Shows the message text in tv and makes rl visible. Missing or unknown types leave the views
     * untouched.
     */
    public void parseSms(Bundle bundle,RelativeLayout rl,TextView tv) {
        Log.d(TAG,"GOT SOME SMS MSG ");
        // The "" default keeps a missing msg_type out of every case, because switching on a null
        // String throws NullPointerException.
        String msg_type=bundle.getString("msg_type","");
        switch(msg_type) {
            // Each case reads its own text key, which must match the msg_type; if that key is
            // absent, getString returns null and the text view is given null.
            case "osd_msg":
                String msg_osd=bundle.getString("cryptoguard_msg_osd_text");
                rl.setVisibility(View.VISIBLE);
                tv.setText(msg_osd);
                break;
            case "disp_msg":
                String msg_disp=bundle.getString("cryptoguard_msg_disp_text");
                int duration_disp=bundle.getInt("cryptoguard_msg_disp_duration");
                rl.setVisibility(View.VISIBLE);
                tv.setText(msg_disp);
                break;
            case "forced_disp_msg":
                String msg_disp_forced=bundle.getString("cryptoguard_msg_disp_forced_text");
                Log.d(TAG,"DVB UTILS SMS - "+msg_disp_forced+" duration: "+bundle.getInt("cryptoguard_msg_disp_forced_duration"));
                rl.setVisibility(View.VISIBLE);
                tv.setText(msg_disp_forced);
                break;
            case "scroll_msg":
                String msg_scroll=bundle.getString("cryptoguard_msg_scroll_text");
                int duration_scroll=bundle.getInt("cryptoguard_msg_scroll_forced_duration");
                int font_color_scroll=bundle.getInt("cryptoguard_msg_scroll_fontcolor");
                int back_color_scroll=bundle.getInt("cryptoguard_msg_scroll_backcolor");
                // If the speed key is absent, 12000 is used.
                int scroll_speed_scroll=bundle.getInt("cryptoguard_msg_scroll_scrollspeed",12000);
                rl.setVisibility(View.VISIBLE);
                tv.setText(msg_scroll);
                break;
            case "forced_scroll_msg":
                String msg_scroll_forced=bundle.getString("cryptoguard_msg_scroll_forced_text");
                int duration_scroll_forced=bundle.getInt("cryptoguard_msg_scroll_forced_duration");
                int font_color_scroll_forced=bundle.getInt("cryptoguard_msg_scroll_forced_fontcolor");
                int back_color_scroll_forced=bundle.getInt("cryptoguard_msg_scroll_forced_backcolor");
                int scroll_speed_scroll_forced=bundle.getInt("cryptoguard_msg_scroll_scrollspeed",12000);
                rl.setVisibility(View.VISIBLE);
                tv.setText(msg_scroll_forced);
                break;
        }
    }

    public void sendCasPinLock() {
    }
    /**
     * Every CA request uses the action "beacon.bm.reqcamenu". The "camenu" extra picks the
     * operation, and the other extras carry its arguments, with the PIN sent as a plain string.
     */
    public void sendCasPinUnlock(String pin) {
        Log.d(TAG,"BEACON SEND CAS PIN UNLOCK");
        Intent intent = new Intent();
        intent.setClassName("org.beacon.inputsource","org.beacon.inputsource.BEACONReceiver");
        intent.setAction("beacon.bm.reqcamenu");
        intent.putExtra("camenu","cryptoguard_unlock_using_pin");
        intent.putExtra("pincode",pin);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.sendBroadcast(intent);
    }

    /**
     * Sends the old and new PIN strings together in one request.
     */
    void sendCasChangePin(String oldPin,String newPin) {
        Log.d(TAG,"BEACON SEND CAS PIN CHANGE");
        Intent intent = new Intent();
        intent.setClassName("org.beacon.inputsource","org.beacon.inputsource.BEACONReceiver");
        intent.setAction("beacon.bm.reqcamenu");
        intent.putExtra("camenu","cryptoguard_change_pin");
        intent.putExtra("oldpin",oldPin);
        intent.putExtra("newpin",newPin);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.sendBroadcast(intent);
    }

    /**
     * Request only; any reply is handled by setCaMaturityInfo when a bundle is passed to it.
     */
    void sendCasGetMaturity() {
        Log.d(TAG,"BEACON SEND CAS GET MATURITY INFO INTENT");
        Intent intent = new Intent();
        intent.setClassName("org.beacon.inputsource","org.beacon.inputsource.BEACONReceiver");
        intent.setAction("beacon.bm.reqcamenu");
        intent.putExtra("camenu","cryptoguard_get_maturity_level");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.sendBroadcast(intent);
    }

    /**
     * The new level goes out as the string extra "age", together with the PIN.
     */
    void sendCasChangeMaturity(String pin,String newlevel) {
        Log.d(TAG,"BEACON SEND CAS CHANGE MATURITY");
        Intent intent = new Intent();
        intent.setClassName("org.beacon.inputsource","org.beacon.inputsource.BEACONReceiver");
        intent.setAction("beacon.bm.reqcamenu");
        intent.putExtra("camenu","cryptoguard_change_maturity_level");
        intent.putExtra("pincode",pin);
        intent.putExtra("age",newlevel);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.sendBroadcast(intent);
    }


    /**
     * Broadcasts through the activity without changing the intent, so any class name already set
     * on it still applies.
     */
    private  void sendBroadcastNoComponent(Intent intent) {
        myActivity.sendBroadcast(intent);
    }



    /**
     * Request only; the card details are stored when a bundle reaches setCaInfo.
     */
    public void sendCasInfo() {
        Log.d(TAG,"BEACON SEND CAS INFO INTENT");
        Intent intent = new Intent();
        intent.setClassName("org.beacon.inputsource","org.beacon.inputsource.BEACONReceiver");
        intent.setAction("beacon.bm.reqcamenu");
        intent.putExtra("camenu","cryptoguardmenuinfo");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.sendBroadcast(intent);
    }

    /**
     * Request only; the data is stored when a bundle reaches setCaSubscriptionInfo.
     */
    public void sendCasSubscriptionInfo() {
        Log.d(TAG,"BEACON SEND CAS SUBSCRIPTION INFO INTENT");
        Intent intent = new Intent();
        intent.setClassName("org.beacon.inputsource","org.beacon.inputsource.BEACONReceiver");
        intent.setAction("beacon.bm.reqcamenu");
        intent.putExtra("camenu","cryptoguardsubscription");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.sendBroadcast(intent);
    }

    /**
     * Missing keys default to 0. Values are stored as decimal strings, so a strength of 57 becomes
     * "57".
     */
    public void setSignalStatus(Bundle bundle) {
        int signal_str=bundle.getInt("strength",0);
        int signal_qual=bundle.getInt("quality",0);
        Log.d(TAG,"SIGNAL PARAMETERS Strength: "+signal_str+" Quality: "+signal_qual);
        mSysApi.setSharedVar("signalStrength",""+signal_str);
        mSysApi.setSharedVar("signalQuality",""+signal_qual);
    }

    /*
    SAVED CAS CARD INFO
     */
    public String cas_card_version="";
    /**
     * These cached card fields are overwritten on every setCaInfo call, even when the card number
     * is 0.
     */
    public int cas_card_number=0;
    public int cas_card_ird=0;
    public int cas_card_ca_id=0;
    public String cas_card_iface_version="";
    /**
     * Updates the cached fields first. A card number of 0, whether missing or real, returns before
     * any shared variable is written, so the stored values from the previous card stay. Otherwise
     * the card is stored in control-digit form; for example, 123 is stored as "00123242".
     */
    public void setCaInfo(Bundle bundle) {
        String casNumber="";

        cas_card_version=bundle.getString("cryptoguard_info_card_version","");
        cas_card_number=bundle.getInt("cryptoguard_info_card_number",0);
        cas_card_ird=bundle.getInt("cryptoguard_info_ird_number",0);
        cas_card_ca_id=bundle.getInt("cryptoguard_info_ca_id",0);
        cas_card_iface_version=bundle.getString("cryptoguard_info_cardinterface_version","");
        if (cas_card_number==0) {
            return;
        }
        // A negative number puts "-" at position 0 of the string, and parseInt would throw
        // NumberFormatException on it.
        casNumber=getCryptoguardControlDigit(cas_card_number);

        mSysApi.setSharedVar("casCard",""+casNumber);
        mSysApi.setSharedVar("casIrd",""+cas_card_ird);
        mSysApi.setSharedVar("casCaId",""+cas_card_ca_id);
        mSysApi.setSharedVar("casIfaceVersion",""+cas_card_iface_version);
        mSysApi.setSharedVar("casCardVersion",""+cas_card_version);

        Log.d(TAG,"CA_VER: "+cas_card_version+" CA_NUM: "+casNumber+" CA_IRD: "+cas_card_ird+" CA_ID: "+cas_card_ca_id+" CA_IFACE_VER: "+cas_card_iface_version);
    }

    public void setCaSubscriptionInfo(Bundle bundle) {
        // Absent keys default to "" and 0, and these defaults are stored too.
        String ca_sub=bundle.getString("cryptoguard_subscriptiondata","");
        int ca_subs_cnt=bundle.getInt("cryptoguard_subscriptioncount",0);
        int ca_subs_len=bundle.getInt("cryptoguard_subscriptionlength",0);
        mSysApi.setSharedVar("casSubscription",""+ca_sub);
        mSysApi.setSharedVar("casSubscriptionCount",""+ca_subs_cnt);
        mSysApi.setSharedVar("casSubscriptionLength",""+ca_subs_len);
        Log.d(TAG,"CAS CA_SUBSCRIPTIONT: "+ca_sub+" CA_SUBSCOUNT: "+ca_subs_cnt+" CA_SUBSCRIPTION_LENGTH: "+ca_subs_len);
    }

    public void setCaMaturityInfo(Bundle bundle) {
        // A missing level is stored as "0".
        int ca_mat=bundle.getInt("level",0);
        mSysApi.setSharedVar("casMaturity",""+ca_mat);
    }

    // Appends "24" to the card number and a control digit from a weighted (3/1) digit sum
    String getCryptoguardControlDigit(int number) {
        // Example: 123 gives "12324". Weights 3,1,3,1,3 give 3+2+9+2+12 = 28, control 10-8 = 2,
        // result "00123242". A sum ending in 0 gives control 0.
        String kartica=""+number+"24";
        int len=kartica.length();
        int sum=0;
        Log.d(TAG,"KARTICA len: "+len+" val: "+kartica);
        for (int i=0;i<len;i++) {
            Log.d(TAG,"KARTICA step: "+i+" val: "+kartica);
            // Positions 1, 3, 5 and so on (even i) are weighted 3, and the others are weighted 1.
            if (((i+1) % 2)==1) {
                sum+=Integer.parseInt(kartica.substring(i,(i+1)),10)*3;
            } else {
                sum+=Integer.parseInt(kartica.substring(i,(i+1)),10);
            }
        }

        int control=(10-(sum % 10)) % 10;
        Log.d(TAG,"KARTICA: "+kartica+control);
        // The result is the "00" prefix, the card digits, "24" and the control digit, so it is
        // five characters longer than the number.
        return "00"+kartica+control;
    }

    /**
     * Cursor.getColumnIndex returns -1 for a column that is absent.
     */
    public int getColumnIndex(Cursor cursor,String columnName) {
        return cursor.getColumnIndex(columnName);
    }
    /**
     * The -1 returned for a missing column cannot be told apart from a stored value of -1.
     */
    public int getIntValueFromColumnAtCursor(Cursor cursor,String columnName) {
        int columnIndx=getColumnIndex(cursor,columnName);
        if (columnIndx==-1) return -1;
        return cursor.getInt(columnIndx);
    }
    /**
     * An absent column returns ""; a NULL value in a column that exists comes back from getString
     * as null.
     */
    public String getStringValueFromColumnAtCursor(Cursor cursor,String columnName) {
        int columnIndx=getColumnIndex(cursor,columnName);
        if (columnIndx==-1) return "";
        return cursor.getString(columnIndx);
    }
    /**
     * Counts every channel row visible to this app, for all inputs, and closes the cursor before
     * returning.
     */
    public int getTifChanCount() {
        Cursor cursor = myContext.getContentResolver().query(TvContract.Channels.CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        Log.d(TAG, "GET TIF CHANNEL COUNT");
        return count;
    }
}
