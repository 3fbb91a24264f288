/*
 * Shows a service menu with four entries: device info, CA info, CA subscription and signal data.
 * Selecting an entry fills two side-by-side text views, one with labels and one with values.
 * Device data comes from SystemApi getters, and CA data comes from shared variables. The signal
 * entry tunes the last DVB-C channel in a small TvView. While that entry stays selected, quality
 * and strength values from beacon broadcasts overwrite the value text. Each of the other entries
 * stops playback.
 */
package com.dalrotra.mtssistb;

import static android.content.ContentValues.TAG;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.media.tv.TvView;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class CaMenuActivity extends AppCompatActivity {

    public TextView caItemValue = null;
    public TextView caItemName = null;
    public ListView myLv = null;
    public Context myContext = null;
    public SystemApi mSysApi = null;
    public DVBUtils mDvbcUtils = null;
    public TvView maliTvView = null;
    /**
     * Default input id; playMaliChan replaces it with any listed input whose id has the same
     * prefix.
     */
    public String myInputId = "org.beacon.inputsource/.BeaconTvInput/HW19";
    public MaliBeaconReceiver maliBeaconReceiver = null;
    public IntentFilter beaconIF = new IntentFilter();
    /**
     * Set only while the signal entry is selected; the receiver writes values only when it is
     * true, so other screens are not overwritten.
     */
    public boolean updateSignal = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ca_layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The application context is used for SystemApi and the content resolver.
        myContext = this.getApplicationContext();

        mSysApi = new SystemApi(myContext);

        maliTvView = findViewById(R.id.maliTvView);

        myLv = findViewById(R.id.caMenuList);
        caItemName = findViewById(R.id.caMenuItemName);
        caItemValue = findViewById(R.id.caMenuItemValue);

        // The order of these entries maps to positions 0–3 in the selection listener below.
        String[] stringArray = {"DEVICE INFO", "CA INFO", "CA SUBSCRIPTION", "SIGNAL DATA"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.ca_menu_item, R.id.lstTextView, stringArray);
        myLv.setAdapter(adapter);
        // This fires when the highlighted row changes (e.g. by D-pad focus), not on a click.
        myLv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    updateSignal = false;
                    setDeviceInfo();
                }
                else if (position == 1) {
                    updateSignal = false;
                    setCaInfo();
                }
                else if (position == 2) {
                    updateSignal = false;
                    setCaPackagesInfo();
                }
                else if (position == 3) {
                    //start signal screen here
                    updateSignal = true;
                    // Shows 0 and 0 until the first beacon.bm.signalSQ broadcast arrives.
                    setSignalInfo(0,0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // All five actions are registered, but the receiver acts only on signalSQ and just logs
        // the others.
        beaconIF.addAction("beacon.bm.status");
        beaconIF.addAction("beacon.bm.reqcamenu");
        beaconIF.addAction("beacon.bm.cryptoguardmenu");
        beaconIF.addAction("beacon.bm.sms");
        beaconIF.addAction("beacon.bm.signalSQ");

        maliBeaconReceiver = new MaliBeaconReceiver();

        // The receiver is registered on the application context, so it is not tied to this
        // activity's lifetime.
        this.getApplicationContext().registerReceiver(maliBeaconReceiver, beaconIF);


    }

    public void stopMaliChan() {
        // Resetting releases the current tuning before the view is hidden.
        maliTvView.reset();
        maliTvView.setVisibility(View.GONE);
    }

    public void playMaliChan() {
        maliTvView.setVisibility(View.VISIBLE);

        try {

            TvInputManager manager = (TvInputManager) getSystemService(Context.TV_INPUT_SERVICE);
            List<TvInputInfo> list = manager.getTvInputList() ;
            // The last matching input in the list wins; if none matches, the default id is kept.
            for (TvInputInfo in : list) {
                // only the DVB-C input source's input; the box may list other inputs too
                if (in.getId().startsWith("org.beacon.inputsource/")) myInputId = in.getId();
                Log.i(TAG, "__ INPUT id:" + in.getId() + " PASSTROUGH: " + in.isPassthroughInput());
            }
            // The channel is the URI saved under lastDvbcUri. Any failure in tuning or in the
            // lookup is caught and only logged.
            Uri currentChanel = Uri.parse(mSysApi.getSharedVar("lastDvbcUri"));
            maliTvView.tune(myInputId, currentChanel);

        }
        catch (Exception ex) {
            Log.d(TAG, "PLAY MALI SOMETHING WENT WRONG");
            ex.printStackTrace();
        }
    }

    /**
     * Returns the channel URI of the first row in the TV provider. It returns "" when the cursor
     * is null or empty, and ends in -1 if the _ID column is absent.
     */
    public String getSomeDvbChan () {
        String chanSelection = "";
        String[] chanSelArgs = {""};
        String retUrl = "";
        Cursor cur = myContext.getContentResolver().query(TvContract.Channels.CONTENT_URI, null, chanSelection, chanSelArgs, null);
        if (cur == null) return retUrl;
        if (cur.moveToFirst()) {
            retUrl = "content://android.media.tv/channel/" + getIntValueFromColumnAtCursor(cur, TvContract.Channels._ID);

            Log.d(TAG, "GOT CHANNEL URL: " + retUrl);
        }
        cur.close();
        return retUrl;
    }

    public int getIntValueFromColumnAtCursor(Cursor cursor, String column) {
        int index = getColumnIndex(cursor, column);
        // Yields -1 when the column does not exist in the cursor.
        return (index == -1) ? -1 : cursor.getInt(index);
    }

    public int getColumnIndex(Cursor cursor, String column) {
        return cursor.getColumnIndex(column);
    }



    public void setDeviceInfo() {
        stopMaliChan();
        // The five values are separated by blank lines so they line up with the five labels set
        // next.
        String fullInfo = mSysApi.getModel() + "\n\n" + mSysApi.getSerial() + "\n\n" + mSysApi.getIpAddr() + "\n\n" + mSysApi.getMacAddr() + "\n\n" + mSysApi.getFwRelease();
        caItemName.setText("STB Model" + "\n\n" + "Serijski broj" + "\n\n" + "IP adresa" + "\n\n" + "MAC adresa" + "\n\n" + "Verzija softvera" + "\n");
        caItemValue.setText(fullInfo);
    }

    public void setCaInfo() {
        stopMaliChan();
        // These shared variables are read in the same order as the labels below.
        String fullInfo = mSysApi.getSharedVar("casCard") + "\n\n" +
                mSysApi.getSharedVar("casIrd") + "\n\n" +
                mSysApi.getSharedVar("casCaId") + "\n\n" +
                mSysApi.getSharedVar("casIfaceVersion") + "\n\n" +
                mSysApi.getSharedVar("casCardVersion");

        caItemName.setText("CAS CARD" + "\n\n" +
                "CAS IRD" + "\n\n" +
                "CAS CaID" + "\n\n" +
                "CAS Iface Version" + "\n\n" +
                "CAS CARD Version");

        caItemValue.setText(fullInfo);
    }

    public void setCaPackagesInfo() {
        caItemName.setText("CAS PACKAGES");
        caItemValue.setText(mSysApi.getSharedVar("casSubscription"));
        stopMaliChan();
    }

    /**
     * The arguments show immediately; the receiver replaces them as long as updateSignal is true.
     */
    public void setSignalInfo(int Quality, int Strength) {
        playMaliChan();
        caItemName.setText("SIGNAL QUALITY" + "\n\n" + "SIGNAL STRENGTH");
        caItemValue.setText(Quality + "\n\n" + Strength);
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Any exception from unregistering is ignored.
            this.unregisterReceiver(maliBeaconReceiver);
        }
        catch (Exception ex) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // registered on the application context in onCreate
            this.getApplicationContext().unregisterReceiver(maliBeaconReceiver);
        }
        catch (Exception ex) {

        }

    }

    /**
     * This is an inner class, so it reads the activity's updateSignal and caItemValue directly.
     */
    public class MaliBeaconReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                String actionName = intent.getAction();
                Bundle extras = intent.getExtras();

                if (actionName.contentEquals("beacon.bm.signalSQ")) {
                    // A missing strength or quality reads as 0.
                    int strength = extras.getInt("strength", 0);
                    int quality = extras.getInt("quality", 0);

                    Log.d(TAG, "GOT SOME BROADCAST WITH SIGNAL DATA" + quality + " " + strength);
                    // Quality goes first, then strength, matching the label order from
                    // setSignalInfo.
                    if (updateSignal) caItemValue.setText(quality + "\n\n" + strength);
                } else {
                    Log.d(TAG, "GOT SOME BROADCAST WITH " + extras);
                }

            }
    }
}
