/*
 * Receives broadcasts from the CAS beacon service and routes each one by its action. It first logs
 * every extra. Then, based on the extras' type or msg_type, it hands CA info, maturity,
 * subscription, SMS and signal data to the shared DVBUtils instance. For the "about_ca" case it
 * also asks MainActivity to show the CAS info. Nothing here registers the receiver; whoever
 * constructs it must do that.
 */
package com.dalrotra.mtssistb;

import static android.content.ContentValues.TAG;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BeaconReceiver extends BroadcastReceiver {
    Context myContext;
    DVBUtils mDvbUtils;
    /**
     * Big on-screen CAS message panel and its text view; they are only passed on to parseSms,
     * which receives both.
     */
    RelativeLayout mBigCasMsg;
    TextView mBigCasTextView;

    BeaconReceiver(Context ctx, DVBUtils dvbUtils, RelativeLayout big, TextView bigText){
        super();
        myContext = ctx;
        mDvbUtils = dvbUtils;
        mBigCasMsg = big;
        mBigCasTextView = bigText;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String actionName = intent.getAction();
        Bundle extras = intent.getExtras();

            Log.d(TAG, "GOT SOME BROADCAST FROM CAS WITH action: " + actionName);

            // Builds one log line from all extras, e.g. a type extra of about_ca gives " PARAM
            // type=class java.lang.String/about_ca"; null values print as null/null.
            String pass = "";
            for (String key : extras.keySet()) {
                Object value = intent.getExtras().get(key);

                pass += " PARAM " + key + "=" + ( value != null ? value.getClass() : null) + "/" + value;

            }
            Log.d(TAG, "CAS BROADCAST: " + pass);


        if (actionName.contentEquals("beacon.bm.cryptoguardmenu")) {

            // A missing "type" defaults to "", which matches no branch and ends in the final
            // log-only else.
            if (extras.getString("type", "").compareTo("about_ca") == 0) {
                mDvbUtils.setCaInfo(extras);
                // The UI refresh happens only when this receiver was built with a MainActivity
                // context; otherwise the CA data is just stored in DVBUtils.
                if (myContext instanceof MainActivity) ((MainActivity) myContext).showCasInfo();
                Log.d(TAG, "BEACON RECEIVED SOME ACTION " + actionName + " card_number: " + mDvbUtils.cas_card_number);
            }
            else if (extras.getString("type", "").compareTo("get_maturity_level") == 0) {
                mDvbUtils.setCaMaturityInfo(extras);
                Log.d(TAG, "BEACON RECEIVED SOME ACTION " + actionName);
            }
            else if (extras.getString("type", "").compareTo("subscription") == 0) {
                mDvbUtils.setCaSubscriptionInfo(extras);
                Log.d(TAG, "BEACON RECEIVED SOME ACTION " + actionName + " TYPE: " + extras.getString("type", ""));
            }
            else if (extras.getString("type", "").compareTo("unlock_using_pin") == 0) {
                boolean unlocked = false;
                try {
                    // The PIN unlock result defaults to false and stays false if reading it
                    // throws; it is only logged, never acted on.
                    unlocked = extras.getBoolean("ret", false);
                }
                catch (Exception ex) {  }

                Log.d(TAG, "CAS PIN UNLOCK ret: " + unlocked);
            }
            else {
                Log.d(TAG, "CAS BEACON TYPE: " + extras.getString("type", ""));
            }

        }
        else if (actionName.contentEquals("beacon.bm.status")) {
            Log.d(TAG, "BEACON SCNA STATUS: " + extras.getString("status") + " PROGRESS: " + extras.getString("progress"));
        }
        else if (actionName.contentEquals("beacon.bm.sms")) {
            //przyszedł message (smsok)
            if (extras.getString("msg_type") != null ) {
                // PIN requests are only logged here; no PIN is sent in response.
                if (extras.getString("msg_type").contentEquals("pin_msg")) {
                    // the viewer's PIN comes from the web app (dvbUnlockPin); none is sent for them
                    Log.d(TAG, "CAS NEED PIN CODE FOR CHANNEL");
                }
                else {
                    // Every other message type goes to DVBUtils, along with the big message panel,
                    // so it can be displayed.
                    mDvbUtils.parseSms(extras, mBigCasMsg, mBigCasTextView);
                    Log.d(TAG, "CAS SMS MSG");
                }

            }
            else {
                Log.d(TAG,"GOT BEACON SMS: " + extras.toString());
                // Broadcasts without a msg_type are still parsed as a message, after their full
                // extras are logged.
                mDvbUtils.parseSms(extras, mBigCasMsg, mBigCasTextView);
            }
        }
        else if (actionName.contentEquals("beacon.bm.signalSQ")) {
            // Signal extras are stored in DVBUtils; this receiver does not display them.
            mDvbUtils.setSignalStatus(extras);
            Log.d(TAG,"GOT BEACON beacon.bm.signalSQ: " + extras.toString());

        }
        else {
            Log.d(TAG, "CAS UNCOVERED BROADCAST WITH action: " + actionName);
        }
    }
}
