/*
 * Shows the channels stored in the system TV provider and plays them through a TvView. onCreate
 * picks the input id, loads the channels sorted by display number, binds them to the ListView and
 * tunes the top row; onResume then schedules firstRunPlay two seconds later to tune row 0 again.
 * Three Handlers drive the timing: netCheckHandler runs checkMyNet every five seconds and finishes
 * the activity once SystemApi reports the middleware available, chListHandler hides the channel
 * overlay three seconds after the last key, and myHandler carries the delayed first play. D-pad up
 * and down keys show the overlay and move the list selection through scrollMyList.
 */
package com.dalrotra.mtssistb;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.tv.AitInfo;
import android.media.tv.TvContentRating;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.media.tv.TvTrackInfo;
import android.media.tv.TvView;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OfflineActivity extends AppCompatActivity {

    private static final String DEBUG_TAG = "ContentValues";

    public TextView caItemValue = null;
    public TextView caItemName = null;
    public LinearLayout chView = null;
    public ListView myLv =  null;
    public Context myContext = null;
    public SystemApi mSysApi = null;
    public DVBUtils mDvbUtils = null;
    public BeaconReceiver mBeaconReceiver = null;
    public TvView myTvView = null;
    /**
     * Default input id, replaced in onCreate by the org.beacon.inputsource input that
     * TvInputManager lists.
     */
    public String myInputId = "org.beacon.inputsource/.BeaconTvInput/HW19";
    public IntentFilter beaconIF = new IntentFilter();
    public boolean updateSignal = false;
    ArrayList<String> chanNameList = new ArrayList<>();
    /**
     * Rows backing chanListAdapter, built once in onCreate; indexes match ListView positions.
     */
    public ArrayList<DataModel> chanListData;
    public Handler chListHandler = null;
    public Handler netCheckHandler = null;
    public CustomAdapter chanListAdapter;

    /**
     * Used only for the delayed myFirstChan run.
     */
    public Handler myHandler = new Handler();
    /**
     * Position of the last tuned row and the pixel top of its view at that time; dispatchKeyEvent
     * restores the list to these when the overlay is shown again.
     */
    public int myCurPosition = 0;
    public int myTopPosition = 0;
    public Runnable myFirstChan = new Runnable() {
        @Override
        public void run() {
            firstRunPlay();
        }
    };

    /**
     * checkMyNet reposts this runnable itself, which makes a five-second polling loop.
     */
    public Runnable netCheckLooper = new Runnable() {
        @Override
        public void run() {
            checkMyNet();
        }
    };

    /**
     * Posted three seconds after each key event; a newer key event cancels it and posts it again.
     */
    public Runnable hideLooper = new Runnable() {
        @Override
        public void run() {
            hideChList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        myTvView = findViewById(R.id.offTvView);
        myTvView.setCallback(mCallback);
        myTvView.setCaptionEnabled(true);
        chView = findViewById(R.id.chView);
        myLv = findViewById(R.id.chListView);
        myContext = this;
        mSysApi = new SystemApi(myContext);
        mDvbUtils = new DVBUtils(myContext, myTvView);
        chListHandler = new Handler();
        netCheckHandler = new Handler();
        // onResume posts this runnable too, so two posts can be pending until the first checkMyNet
        // clears the queue and leaves a single one.
        netCheckHandler.postDelayed(netCheckLooper, 5000);

        // If the lookup throws, the exception is swallowed and the default myInputId stays. When
        // several inputs match the prefix, the last one listed wins.
        try {
            TvInputManager manager = (TvInputManager) getSystemService(Context.TV_INPUT_SERVICE);
            List<TvInputInfo> inputList = manager.getTvInputList();
            // Only the DVB-C input source's input is taken; the box may list other inputs too.
            for (TvInputInfo info : inputList) {
                if (info.getId().startsWith("org.beacon.inputsource/")) myInputId = info.getId();
            }
        } catch (Exception e) {

        }

        chanListData =  getChannelsData();
        chanListAdapter = new CustomAdapter(chanListData, myContext);
        myLv.setAdapter(chanListAdapter);


        // getChildAt counts only views on screen, so the clicked adapter position minus the first
        // visible position gives the child index; e.g. clicking row 12 while row 9 is at the top
        // reads child 3 for the recorded pixel top.
        myLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int i, long l) {
                int myTop = OfflineActivity.this.myLv.getFirstVisiblePosition();
                DataModel dataModel = chanListData.get(i);

                Log.d(DEBUG_TAG, "ITEM CLICKED: " + i + " NAME: " + dataModel.getName() + " URL: " + dataModel.getchanUrl());
                myTvView.tune(myInputId, Uri.parse(dataModel.getchanUrl()));
                myTvView.setCaptionEnabled(true);

                myCurPosition = i;
                int idx = i - myTop;
                View rowView = OfflineActivity.this.myLv.getChildAt(idx);
                myTopPosition = rowView.getTop();
            }
        });

        // With no channels nothing is tuned; otherwise the row at the top of the list is tuned at
        // once, which is row 0 right after the adapter is set.
        if (chanListData.isEmpty()) return;
        int myTop = myLv.getFirstVisiblePosition();
        DataModel dataModel = chanListData.get(myTop);
        String myUrl =  dataModel.getchanUrl();
        Log.d(DEBUG_TAG, "OFFLINE TRY TO PLAY: " + myUrl);
        myTvView.tune(myInputId, Uri.parse(myUrl));
    }

    /**
     * Tunes the first channel and records row 0 as current, taking myTopPosition from child view
     * 0. It then clears every pending post on myHandler.
     */
    public void firstRunPlay() {
        if (chanListData.isEmpty()) return;
        DataModel dataModel = chanListData.get(0);
        myTvView.tune(myInputId, Uri.parse(dataModel.getchanUrl()));
        myCurPosition = 0;
        View rowView = OfflineActivity.this.myLv.getChildAt(0);
        myTopPosition = rowView.getTop();
        myHandler.removeCallbacksAndMessages(null);
        myHandler.removeCallbacksAndMessages(myFirstChan);
    }

    /**
     * Get OFFLINE CHANNEL list DATA
     */
    public ArrayList<DataModel> getChannelsData() {
        // The provider sorts on the display_number text column, so rows are sorted again by
        // numeric value below; e.g. text order puts 10 before 2.
        Cursor cursor = myContext.getContentResolver().query(TvContract.Channels.CONTENT_URI, null, null, null, "display_number");
        String channelName = null;
        int channelNumber = 0;
        int _id;
        if (cursor == null) {
            Log.d(DEBUG_TAG, "QUERY IS NULL");
            // Returns an empty list when the provider gives no cursor or the cursor has no rows.
            return new ArrayList<>();
        } else {
            if (!cursor.moveToFirst()) {
                cursor.close();
                return new ArrayList<>();
            } else {

                // Column indexes are looked up once, before the loop over the rows.
                int mIdIndex = cursor.getColumnIndex(TvContract.Channels._ID);
                int mDisplayNameIndex = cursor.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME);
                int mDisplayNumberIndex = cursor.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NUMBER);
                int mServiceIdIndex = cursor.getColumnIndex(TvContract.Channels.COLUMN_SERVICE_ID);
                int mTsIdIndex = cursor.getColumnIndex(TvContract.Channels.COLUMN_TRANSPORT_STREAM_ID);
                int mServiceTypeIndex = cursor.getColumnIndex(TvContract.Channels.COLUMN_SERVICE_TYPE);


                ArrayList<DataModel> channels = new ArrayList<>();

                do {
                    channelName = cursor.getString(mDisplayNameIndex);
                    _id = cursor.getInt(mIdIndex);
                    channelNumber = cursor.getInt(mDisplayNumberIndex);
                    // Only channels with a display number above zero are kept. The number is
                    // stored as its decimal string, which the comparator parses back, and the row
                    // _id forms the channel content URI that the TvView tunes.
                    if (channelNumber > 0) {
                        channels.add(new DataModel(channelName, channelNumber + "", "content://android.media.tv/channel/" + _id));
                    }
                } while (cursor.moveToNext());
                cursor.close();

                Collections.sort(channels, new SortByDisplayNumber());
                return channels;
            }
        }
    }

    /**
     * Each run either finishes the activity, once SystemApi reports the middleware available, or
     * just logs. In both cases it clears the queue and posts itself again five seconds later, and
     * the loop stops when onPause or onDestroy clears netCheckHandler.
     */
    public void checkMyNet() {
        mSysApi.checkMWAvailable();

        if (mSysApi.isMWAvailable() == true) {
            Log.d(DEBUG_TAG, "CHECK NET AVAILABLE TRUE!!!");
            finish();
        } else {
            Log.d(DEBUG_TAG, "CHECK NET AVAILABLE FALSE!!!");
        }

        netCheckHandler.removeCallbacksAndMessages(null);
        netCheckHandler.removeCallbacks(netCheckLooper);
        netCheckHandler.postDelayed(netCheckLooper, 5000);
    }

    /**
     * Hides the overlay and drops every pending post on chListHandler; does nothing when the
     * overlay is already hidden.
     */
    public void hideChList() {
        if (chView.getVisibility() == View.VISIBLE) {
            chView.setVisibility(View.GONE);
            chListHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onResume() {
        Log.d(DEBUG_TAG, "OFFLINE ON RESUME");
        try {
            // Restarts the polling loop that onPause stopped, and schedules firstRunPlay two
            // seconds later, so the first channel is tuned on every resume.
            netCheckHandler.postDelayed(netCheckLooper, 5000);
        } catch (Exception e) {

        }

        myHandler.postDelayed(myFirstChan, 2000);
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(DEBUG_TAG, "OFFLINE ON PAUSE");
        try {
            netCheckHandler.removeCallbacksAndMessages(null);
            netCheckHandler.removeCallbacks(netCheckLooper);
        } catch (Exception e) {

        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            netCheckHandler.removeCallbacksAndMessages(null);
            netCheckHandler.removeCallbacks(netCheckLooper);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Moves the selection one row down for DPAD_DOWN and one row up for any other key, keeping the
     * highlighted row at a fixed pixel top where it can. Near the top of the list the target row's
     * own child view gives the top, because there the child index equals the position. In the
     * middle the current row's top is reused, so the list scrolls under the highlight. Near the
     * end plain setSelection is used.
     */
    public void scrollMyList(int myKey) {
        int curPos = myLv.getSelectedItemPosition();
        int myCount = myLv.getAdapter().getCount();
        // An empty list has nothing to move.
        if (myCount == 0) return;


        if (myKey == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Down stops when the last row is already selected.
            if ((curPos + 1) == myCount) {
                return;
            } else {
                Log.d(DEBUG_TAG, "LISTA visible pos: " + myLv.getFirstVisiblePosition() + " position: " + curPos + " childCount: " + myLv.getChildCount());
                if (curPos < 4) {
                    int offset = curPos + 1;
                    int top = myLv.getChildAt(offset).getTop();
                    myLv.setSelectionFromTop(offset, top );

                } else {
                    // e.g. with 20 rows and row 7 selected, 7 + 5 < 20 holds, so row 8 is placed
                    // at the pixel top row 7 has now.
                    if (curPos + 5 < myCount) {
                        int idx = curPos - myLv.getFirstVisiblePosition();
                        int offset = curPos + 1;
                        int top = myLv.getChildAt(idx).getTop();
                        myLv.setSelectionFromTop(offset, top);
                        } else {
                            myLv.setSelection(curPos + 1);
                        }
                }
            }
        } else {
            Log.d(DEBUG_TAG, "LISTA UP position: " + curPos + " count: " + myCount);
            if (curPos == 0) {
                return;
            } else {
                // Up uses the middle branch when the target row lies strictly between 4 and count
                // minus 5, e.g. target 8 of 20 rows. Otherwise a target of 5 or less takes the top
                // from its own child view, and any other target uses setSelection.
                if (((curPos - 1) > 4) && ((curPos - 1) < (myCount - 5))) {
                    int idx = curPos - myLv.getFirstVisiblePosition();
                    int offset = curPos - 1;
                    int top = myLv.getChildAt(idx).getTop();
                    myLv.setSelectionFromTop(offset , top);
                } else if ((curPos - 1) <= 5) {
                    int offset = curPos - 1;
                    int top = myLv.getChildAt(offset).getTop();
                    myLv.setSelectionFromTop(offset, top);
                } else {
                    myLv.setSelection(curPos - 1);
                }
                Log.d(DEBUG_TAG, "LISTA visible pos: " + myLv.getFirstVisiblePosition() + " position: " + curPos + " childCount: " + myLv.getChildCount());
            }
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event, both press and release, passes through this method.
        int keyAction = event.getAction();
        int keyCode = event.getKeyCode();
        Log.d(DEBUG_TAG, "__ EVENT: " + keyAction + " KEY_CODE: " + keyCode + " KEY_NAME: ");

        // Back returns false without calling super, so the activity's own Back handling never
        // runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (chView.getVisibility() == View.VISIBLE) {
                chView.setVisibility(View.GONE);
                try {
                    chListHandler.removeCallbacksAndMessages(null);
                    chListHandler.removeCallbacks(hideLooper);
                } catch (Exception e) {

                }
            }
            //kad se klikne na back button, ugasi UI i nemoj back reagirati da ne izadje sa screena
            return false;
        } else if (chView.getVisibility() == View.GONE) {
            // Before the overlay becomes visible again, the last tuned row is restored to its
            // recorded pixel offset.
            myLv.setSelectionFromTop(myCurPosition, myTopPosition);
            chView.setVisibility(View.VISIBLE);
        }

        try {
            // Any key other than Back restarts the three-second hide timer.
            chListHandler.removeCallbacksAndMessages(null);
            chListHandler.removeCallbacks(hideLooper);
        } catch (Exception e) {

        }

        chListHandler.postDelayed(hideLooper, 3000);


        if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)) {
            Log.d(DEBUG_TAG, "OFFLINE KEY CODE: " + event.getKeyCode());
            // Only ACTION_DOWN scrolls, so one press moves one row. Both the press and the release
            // return without calling super, so they never reach the ListView's own key handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                scrollMyList(event.getKeyCode());
                return false;
            }
            return false;
        }

        // All other keys pass through normal dispatch to the view hierarchy.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Registers a BeaconReceiver for five beacon.bm broadcast actions. Calls should be paired with
     * removeSysReceivers, because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    public void setSysReceivers() {
        mBeaconReceiver = new BeaconReceiver(myContext, mDvbUtils,null, null);
        IntentFilter beaconIntentFilter = new IntentFilter();
        beaconIntentFilter.addAction("beacon.bm.status");
        beaconIntentFilter.addAction("beacon.bm.reqcamenu");
        beaconIntentFilter.addAction("beacon.bm.cryptoguardmenu");
        beaconIntentFilter.addAction("beacon.bm.sms");
        beaconIntentFilter.addAction("beacon.bm.signalSQ");
        registerReceiver(mBeaconReceiver, beaconIntentFilter);
    }


    /**
     * Set on the TvView in onCreate. onTuned is the only callback with a body, and it only logs.
     */
    public final TvView.TvInputCallback mCallback = new TvView.TvInputCallback() {
        String stbEvent = "{type: \"player\", name: \"state\", value: \"PLAYING\", info: \"000\"}";

        @Override
        public void onConnectionFailed(String inputId) {

        }

        @Override
        public void onDisconnected(String inputId) {

        }

        @Override
        public void onChannelRetuned(String inputId, Uri channelUri) {

        }

        @Override
        public void onTracksChanged(String inputId, List<TvTrackInfo> tracks) {

        }

        @Override
        public void onTrackSelected(String inputId, int type, String trackId) {
        }

        @Override
        public void onVideoUnavailable(String inputId, int reason) {
        }

        @Override
        public void onVideoAvailable(String inputId) {

        }

        @Override
        public void onSignalStrengthUpdated(String inputId, int i) {

        }

        @Override
        public void onContentAllowed(String inputId) {

        }

        @Override
        public void onContentBlocked(String inputId, TvContentRating rating) {

        }

        @Override
        public void onTimeShiftStatusChanged(String inputId, int status) {
        }

        @Override
        public void onAitInfoUpdated(String inputId, AitInfo aitInfo) {

        }

        @Override
        public void onTuned(String inputId, Uri channelUri) {
            Log.d(DEBUG_TAG, "ON TUNED");

        }
    };

    public void removeSysReceivers() {
        unregisterReceiver(mBeaconReceiver);
    }

    /**
     * Orders channels by the integer value of the display number string built in getChannelsData.
     */
    class SortByDisplayNumber implements Comparator<DataModel>
    {
        // parameters are of your class type
        @Override
        public int compare(DataModel a, DataModel b)
        {
            // Subtracts the parsed numbers; e.g. 2 against 10 gives -8, so 2 sorts first.
            return Integer.parseInt(a.disp_number) - Integer.parseInt(b.disp_number);
        }
    }




}
