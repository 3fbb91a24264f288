/*
 * Bridges a WebView page to the set-top box: its @JavascriptInterface methods are the calls the
 * page's JavaScript can make, and most of them forward to the owning MainActivity, its SystemApi
 * and DvbUtils helpers, or the activity's ExoPlayer and TvView. Work that touches views or the
 * player is posted through one Handler, so it runs on that Handler's looper rather than on the
 * thread the JavaScript bridge calls in on. play() routes each request by source type: OTT streams
 * go to playOtt, which builds a DRM license URL or falls back to no-DRM playback, while DVB
 * requests are turned into TvContract channel URIs and tuned on the TvView. Player state is kept
 * in mPlayerStatus, which the seek, pause and stop paths write and getPlayerState/isPlayerPlaying
 * read. Settings that must survive a restart, such as lastDvbcUri, customerId and adbEnabled, are
 * written through SystemApi shared vars.
 */
package com.dalrotra.mtssistb;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.dalrotra.mtssistb.model.ResolutionModel;
import com.dalrotra.mtssistb.service.httpwebsocket.IOSocket;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {

    private static final String TAG = "ContentValues";

    public Queue<String> eventList = new LinkedList <String>();
    public String lastSource ="ott";
    public int mPlayerState = 0;
    public long mCurDuration=0;
    public long mCurPosition=0;
    public String mPlayerStatus="";
    public MyMediaItem myMediaItem=null;
    public long myTimeStart = 0;
    Context mContext;
    public SystemApi mSysApi;
    /**
     * Bound to the looper of the thread that constructs this object; every posted Runnable below
     * runs there, in posting order.
     */
    Handler myHandler = new Handler();
    public MainActivity myActivity = null;
    public DefaultLoadControl myLoadControl = null;
    public int extensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER;
    public DefaultRenderersFactory myRenderersFactory = null;
    /**
     * Display number of the last channel played by number; play() overwrites it for each
     * dvbDisplayNum request.
     */
    public int mCurDisp=100;
    public SharedPreferences sharedPref = null;
    public SharedPreferences.Editor prefEdit = null;

    // Instantiate the interface and set the context
    WebAppInterface(Context c) {
        // The context must be a MainActivity, or the cast on the next line throws
        // ClassCastException.
        mContext = c;
        myActivity = (MainActivity) mContext;
        mSysApi = new SystemApi(mContext);
    }


    /**
     * Lap timer: the first call after myTimeStart is zeroed only records the start, and each later
     * call logs the time since the previous call and restarts the lap. Example: calls at 1000 ms
     * and 1250 ms log 250.
     */
    public void meriTime(String tip) {
        if (myTimeStart==0)
            myTimeStart = System.currentTimeMillis();
        else{
            long elapsed = System.currentTimeMillis() - myTimeStart;
            Log.d(TAG, "TACKA: "+tip+" VREME: "+elapsed);
            myTimeStart = System.currentTimeMillis();
        }
    }

    // <editor-fold defaultstate="collapsed" desc="STB methods">
    @JavascriptInterface
    public void showToast(final String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void checkOtaUpgrade() {
        Log.d(TAG, "UPOREDNI_CHECK checkOtaUpgrade");
        // OTA check is posted so it runs on the Handler's thread and not on the JavaScript bridge
        // thread.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                myActivity.OtaCheck2("initial");
            }
        });
    }

    @JavascriptInterface
    public int isHybrid() {
        Log.d(TAG, "UPOREDNI_CHECK isHybrid");
        // Returns 1 only for the exact string "DVB-C"; a null or any other distType gives 0.
        return (myActivity.distType != null && myActivity.distType.compareTo("DVB-C") == 0) ? 1 : 0;
    }

    @JavascriptInterface
    public void refreshCasInfo() {
        // The three CAS requests are sent back to back in this order; their answers come back
        // through DvbUtils, not as return values.
        myActivity.mDvbUtils.sendCasInfo();
        myActivity.mDvbUtils.sendCasSubscriptionInfo();
        myActivity.mDvbUtils.sendCasGetMaturity();
    }

    @JavascriptInterface
    public void dvbUnlockPin(final String pin) {
        myActivity.mDvbUtils.sendCasPinUnlock(pin);
    }

    @JavascriptInterface
    public void dvbChangePin(final String oldp,final String newp) {
        myActivity.mDvbUtils.sendCasChangePin(oldp,newp);
    }

    @JavascriptInterface
    public void dvbChangeMaturity(final String pin,final String maturity) {
        myActivity.mDvbUtils.sendCasChangeMaturity(pin,maturity);
    }

    @JavascriptInterface
    public void setValueByName(final String key, final String value) {
        Log.d(TAG, "UPOREDNI_CHECK setValueByName: "+key+" VALUE: "+value);
        Log.d(TAG, "__ SET VALUE KEY: "+key+" VALUE: "+value);

        if (key.compareTo("powerSaveTime") == 0){
            // The value is parsed as whole hours and converted to seconds, with 900 taken off only
            // for 24. Example: "2" gives 7200 and "24" gives 86400 - 900 = 85500. A non-numeric
            // value throws here, so the key is then not stored either.
            myActivity.SCREEN_OFF_TIME_OUT= (Integer.parseInt(value)*3600)-(Integer.parseInt(value) == 24 ? 900 : 0);
        } else if (key.compareTo("widevineUrl")==0){
            myActivity.widevineUrl = value;
        }


        // Every key is persisted, including the two special ones above, so getValueByName can read
        // any unlisted key back later.
        mSysApi.setSharedVar(key,value);
    }

    @JavascriptInterface
    public String getValueByName(final String key) {
        String result = "";
        Log.d(TAG, "INPUTGET VALUE KEY: "+key);
        // The listed keys are read live from the system each time. Any other key falls through to
        // the shared-var store written by setValueByName.
        if(key.compareTo("STB_model")==0){
            result = myActivity.mSysApi.getModel();
        } else if(key.compareTo("product_name")==0){
            result = myActivity.mSysApi.getBrand();
        }else if(key.compareTo("MACAddress")==0){
            result = myActivity.mSysApi.getMacAddr();
            // A MAC that reads as all zeros is replaced by the device ID, so the page still gets
            // an identifier.
            if (result.contentEquals("00:00:00:00:00:00"))
                result = myActivity.mSysApi.getID();
        }else if(key.compareTo("deviceID")==0){
            result = myActivity.mSysApi.getID();
            Log.d(TAG, "DEVICE ID: "+result);
        }else if(key.compareTo("isSysApp")==0){
            result = mSysApi.isAndroidApp(myActivity);
        }else if(key.compareTo("stbIP")==0){
            result = myActivity.mSysApi.getIpAddr();
        }else if(key.compareTo("SoftwareVersion")==0){
            result = String.valueOf(myActivity.mSysApi.getFwRelease());
        }else if(key.compareTo("ntvuseraccount")==0){
            result = myActivity.mSysApi.getMacAddr();
        }else if(key.compareTo("Authenticator")==0){
            result = mSysApi.getAuthenticator();
        }else if(key.compareTo("widevineUrl")==0){
            // Read from the activity field, which setValueByName keeps in step with the stored
            // copy.
            result = myActivity.widevineUrl;
        }else{
            result = mSysApi.getSharedVar(key);
        }

        Log.d(TAG, "INPUTGET VALUE KEY: "+key+" VALUE: "+result);
        Log.d(TAG, "UPOREDNI_CHECK getValueByName: "+key+" VALUE: "+result);
        return result;
    }

    @JavascriptInterface
    public String getBrand() {
        return mSysApi.getBrand();
    }

    @JavascriptInterface
    public String getModel() {
        return myActivity.mSysApi.getModel();
    }

    @JavascriptInterface
    public String getSerial() {
        return myActivity.mSysApi.getSerial();
    }

    @JavascriptInterface
    public String getOsRelease() {
        return myActivity.mSysApi.getOsRelease();
    }

    @JavascriptInterface
    public String getFwRelease() {
        return String.valueOf(myActivity.mSysApi.getFwRelease());
    }

    @JavascriptInterface
    public int getSdkVersion() {
        return myActivity.mSysApi.getSdkVersion();
    }


    @JavascriptInterface
    public String getIpAddr() {
        return myActivity.mSysApi.getIpAddr();
    }

    @JavascriptInterface
    public String getMacAddr() {
        return myActivity.mSysApi.getMacAddr();
    }

    @JavascriptInterface
    public void reboot() {
        // Reboot and shutdown are posted, so the JavaScript call returns before the device action
        // starts.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                myActivity.mSysApi.rebootDevice();
            }
        });
    }

    @JavascriptInterface
    public void shutDown() {
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                myActivity.mSysApi.setShutDown();
            }
        });
    }
    @JavascriptInterface
    public void installAPP(String url, String pkg_id, String version) {
        // Update requests are forwarded unchanged to the activity on the Handler thread.
        myHandler.post(() -> myActivity.runAppUpdate(url, pkg_id, version));
    }

    @JavascriptInterface
    public void uninstallAPP(String url) {
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                // Uninstall reuses the update path, with the marker package "uninstall" and
                // version "0".
                myActivity.runAppUpdate(url, "uninstall", "0");
            }
        });
    }

    @JavascriptInterface
    public String getPackageVersion(final String packageName) {
        String strVersion = myActivity.getAppVersion(packageName);
        Log.d(TAG, "CEDA GET PACKAGE VERSION: "+packageName+" ver: "+strVersion);
        Log.d(TAG, "UPOREDNI_CHECK getPackageVersion: "+strVersion);
        return strVersion;
    }


    @JavascriptInterface
    public void startExternalApp(final String packageName) {
        myHandler.post(() -> myActivity.startNewActivity(mContext, packageName));
    }

    @JavascriptInterface
    public void clearCache() {
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                // Restart happens only while the activity has a WebView; otherwise the request is
                // dropped.
                if (myActivity.myWebView != null) {
                    myActivity.restart();
                }
            }
        });
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="DVBC methods">
    @JavascriptInterface
    public void addDvbcChan(final String inStr, final String freq, final String nfMode) {
        // Expects exactly five '|'-separated fields, each written as name:number, and keeps the
        // text after the first colon of each. Example: "a:1|b:2|c:3|d:4|e:5" gives onid 1, tsid 2,
        // netid 3, trid 4, svid 5. A field without a colon or with a non-numeric part throws.
        String[] paramSplit = inStr.split("\\|");
        if (paramSplit.length == 5){
            int onid = Integer.parseInt(paramSplit[0].split(":")[1]);
            int tsid = Integer.parseInt(paramSplit[1].split(":")[1]);
            int netid = Integer.parseInt(paramSplit[2].split(":")[1]);
            int trid = Integer.parseInt(paramSplit[3].split(":")[1]);
            int svid = Integer.parseInt(paramSplit[4].split(":")[1]);
            Log.d(TAG, "__ IN PARAMS FOR DVB CHAN: "+onid+" - "+tsid+" - "+netid+" - "+trid+" - "+svid+" - "+freq+" - "+nfMode);
            // The frequency string must also be an integer, or Integer.parseInt throws before the
            // channel is added.
            myActivity.mDvbUtils.addDvbcChan(onid, tsid, netid, trid, svid, Integer.parseInt(freq), nfMode);
        } else {
            // Any other field count is only logged; no channel is added.
            Log.d(TAG, "__ ADD DVB CHAN ERROR SPLITING LEN: " + paramSplit.length + " inSTR: " + inStr);
        }
    }

    @JavascriptInterface
    public void clearDvbcDb() {
        myActivity.mDvbUtils.clearDvbcDb();
    }

    @JavascriptInterface
    public void clearDvbcVideoChans() {
        myActivity.mDvbUtils.deleteVideoChans();
    }

    @JavascriptInterface
    public void clearDvbcAudioChans() {
        myActivity.mDvbUtils.deleteAudioChans();
    }

    @JavascriptInterface
    public void startScan(int fr, int sr, String md, boolean so, boolean fsm) {
        // Scan arguments pass straight through to DvbUtils; scan results are not returned here.
        myActivity.mDvbUtils.startScan(fr,sr,md,so,fsm);
    }

    @JavascriptInterface
    public void stopScan() {
        myActivity.mDvbUtils.stopScan();
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Player methods">
    @JavascriptInterface
    public String getPlayerState() {
        return mPlayerStatus;
    }

    @JavascriptInterface
    public boolean isPlayerPlaying() {
        boolean state = false;
        // When the TvView is showing, playing means mPlayerStatus is "PLAYING"; otherwise the
        // ExoPlayer is asked directly.
        if (myActivity.myTvView.getVisibility() == View.VISIBLE){
            if (mPlayerStatus.contentEquals("PLAYING"))
                state = true;
        } else {
            if (myActivity.myPlayer != null) state = myActivity.myPlayer.isPlaying();
        }

        return state;
    }

    @JavascriptInterface
    public int getPlayerDuration() {
        // Reports the cached fields mCurDuration and mCurPosition rather than querying the player.
        return (int)mCurDuration/1000;
    }

    @JavascriptInterface
    public int getPlayerPosition() {
        return (int)mCurPosition/1000;
    }

    @JavascriptInterface
    public void seekFwd(final String ms) {
        // The zap timestamp is stamped before the seek is posted, so it marks the request time.
        myActivity.myZapMili=System.currentTimeMillis();
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                if (myActivity.myPlayer!= null) {
                    long duration = myActivity.myPlayer.getDuration();
                    long position = myActivity.myPlayer.getCurrentPosition();
                    // The string is parsed and scaled by 1000 before being added to the position.
                    // Example: position 10000, argument "30", duration 60000 gives 40000.
                    long nextPos = position + Integer.parseInt(ms)*1000;
                    // Targets at or below 0, or at or past the duration, are ignored silently, and
                    // the status is left unchanged.
                    if (nextPos > 0 && nextPos < duration){
                        mPlayerStatus = "BUFFERING";
                        myActivity.myPlayer.seekTo(nextPos);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void seekRew(final String ms) {
        myActivity.myZapMili=System.currentTimeMillis();
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                if (myActivity.myPlayer!= null) {
                    long duration = myActivity.myPlayer.getDuration();
                    long position = myActivity.myPlayer.getCurrentPosition();
                    // Same bounds as seekFwd. Example: position 10000 and argument "30" give
                    // -20000, so no seek happens.
                    long nextPos = position - Integer.parseInt(ms)*1000;
                    if (nextPos > 0 && nextPos < duration){
                        mPlayerStatus = "BUFFERING";
                        myActivity.myPlayer.seekTo(nextPos);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void seekPlayer(final String ss) {
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                if (myActivity.myPlayer != null) {
                    // Playback is started before the seek and the status is set to BUFFERING. No
                    // bounds check is made on the target, unlike seekFwd and seekRew.
                    mPlayerStatus = "BUFFERING";
                    myActivity.myPlayer.setPlayWhenReady(true);
                    myActivity.myPlayer.play();
                    myActivity.myPlayer.seekTo(Integer.parseInt(ss)*1000);
                    Log.d(TAG, "PLAYER SEEK TO POSITION: "+ss);
                }
            }
        });
    }

    @JavascriptInterface
    public void resumePlayer() {
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                if (myActivity.myPlayer != null) {
                    Log.d(TAG, "PLAYER RESUME");
                    myActivity.myPlayer.play();
                }
            }
        });
    }

    @JavascriptInterface
    public void pausePlayer() {

        myHandler.post(new Runnable() {
            @Override
            public void run() {
                if (myActivity.myPlayer != null) {
                    Log.d(TAG, "PLAYER PAUSED");
                    // Both players may be paused by one call: the ExoPlayer when it exists and the
                    // TvView time-shift when that view is visible.
                    myActivity.myPlayer.pause();
                    mPlayerStatus = "PAUSED";
                }

                if (myActivity.myTvView.getVisibility() == View.VISIBLE) {
                    myActivity.myTvView.timeShiftPause();
                    mPlayerStatus = "PAUSED";
                }

            }
        });
    }

    @JavascriptInterface
    public void stopPlayer() {

        myHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only an existing player is released and detached from its view, and only then is
                // the status set to STOPPED.
                if (myActivity.myPlayer != null) {
                    myActivity.releasePlayer();
                myActivity.myPlayerView.setKeepContentOnPlayerReset(false);
                myActivity.myPlayerView.setPlayer(null);
                    mPlayerStatus = "STOPPED";
                    Log.d(TAG, "DEMO_STOP_PLAYER");
                }
                // The TvView is reset on every stop, whether or not an ExoPlayer existed.
                myActivity.myTvView.reset();

            }
        });
    }

    @JavascriptInterface
    public void setPlayerArea(final String fs, final String x, final String y, final String w,final String h) {

        myHandler.post(new Runnable() {
                           @Override
                           public void run() {
                                 // Note the argument order: the activity takes the two size values
                                 // first, then the two position values, then the first argument.
                                 myActivity.setPositionPlayer(w,h,x,y,fs);
                           }
        });
    }

    @JavascriptInterface
    public void play(final String url,long seekSec) {

        // Zeroing the lap timer makes the next meriTime call start a fresh measurement for this
        // zap.
        myTimeStart = 0;
        myActivity.setMediaUrl(url);
        myActivity.myZapMili = System.currentTimeMillis();
        myMediaItem = new MyMediaItem(url);

        Log.d("PLAY4LOG", "BEFORE SHOULD RUN PLAYER WITH: "+ myMediaItem.getPlayUrl()+" DRM_TYPE: "+myMediaItem.getDrmType()+" CHID: "+myMediaItem.getMediaId());
        if (myMediaItem.getSrcType().equals("ott")) {
            Log.d(TAG, "SHOULD RUN OTT STREAM WITH URL: "+ myMediaItem.getPlayUrl());
            myActivity.tooglePlayerView(0);
            // Every "m3u8" in the URL becomes "mpd", so HLS-style URLs are requested as DASH.
            // Example: ".../index.m3u8?token=abc" becomes ".../index.mpd?token=abc".
            String playUrl = myMediaItem.getPlayUrl().replace("m3u8","mpd");
            playOtt(playUrl,"widevine",myMediaItem.getMediaId(),seekSec,myMediaItem.getCustData());

        } else if (myMediaItem.getSrcType().equals("dvbUri")) {
            myActivity.myToken =  myMediaItem.getPlayUrl();
            myActivity.myLogEpoch = (int)(System.currentTimeMillis()/1000);
            myActivity.myZapMili=System.currentTimeMillis();
            myActivity.playerNewStart=1;
            myActivity.tooglePlayerView(1);
            String mdvbUri = getByInStr(myMediaItem.getPlayUrl());
            Log.d(TAG, "__ PLAY DIRECT DVB 1: "+mdvbUri);
            playDvbcUri(mdvbUri);
        } else if (myMediaItem.getSrcType().equals("dvbDisplayNum")) {
            myActivity.tooglePlayerView(1);
            mCurDisp = Integer.parseInt(myMediaItem.getContentId());
            playDvbc(mCurDisp);
        }

    }


    @JavascriptInterface
    public void setResolution(final String w, final String h, long currentTime) {
        Log.d(TAG, "UPOREDNI_CHECK setResolution: ");

        // The player is captured before posting; if none exists yet, the request is dropped.
        ExoPlayer player = myActivity.myPlayer;
        if (player == null) return;
        // the bitrate of the current video track of that size caps the video
        myHandler.post(() -> {
            for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
                // The type test sits in the loop condition, so non-video groups run zero
                // iterations.
                for (int i = 0; group.getType() == C.TRACK_TYPE_VIDEO && i < group.length; i++) {
                    Format format = group.getTrackFormat(i);
                    if (String.valueOf(format.width).equals(w) && String.valueOf(format.height).equals(h)) {
                        // The first video track whose width and height match the two strings
                        // decides the bitrate cap; return leaves the posted lambda, so later
                        // matches are skipped. With no match, nothing changes.
                        playContent(currentTime, new ResolutionModel(format.width, format.height, format.bitrate));
                        return;
                    }
                }
            }
        });
    }

    // </editor-fold>

    @JavascriptInterface
    public void terminateApp() {
        // Exit is posted so it runs after any Runnables already queued on the Handler.
        myHandler.post(() -> myActivity.exitApp());
    }

    @JavascriptInterface
    public String getApplicationType() {
        Log.d(TAG, "UPOREDNI_CHECK getApplicationType: "+mSysApi.getApplicationType(myActivity).toString());
        return mSysApi.getApplicationType(myActivity).toString();
    }


    @JavascriptInterface
    public void enableDisableADB() {
        try {
            // SystemProperties is looked up by reflection, and its static set(String, String) is
            // called with the property "sys.usb.startadb".
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getDeclaredMethod("set", String.class,String.class);
            method.invoke(clazz, "sys.usb.startadb", "1");
            // The shared var is written only when the reflective call did not throw. On failure
            // only the stack trace is printed.
            mSysApi.setSharedVar("adbEnabled","1");
        } catch (ClassNotFoundException | NoSuchMethodException |
                 InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }

    }


    @JavascriptInterface
    public void connectToSocket(String sourceClient,String viewCode) {
        Log.d(TAG, "CONSOLE UPOREDNI_CHECK connectToSocket");
        Log.d(TAG, "SOCKET_IO TRYING TO CONNECT TO SOCKET");
        // The customer ID is stored before connecting, so it is persisted even if the socket setup
        // below fails.
        myActivity.mSysApi.setSharedVar("customerId", sourceClient);
        List<String> rooms = myActivity.getSocketIORooms(sourceClient, viewCode);
        // Any previous socket is closed before it is replaced, so repeated calls leave one
        // connection from this path.
        if (myActivity.ioSocket != null) myActivity.ioSocket.closeConnection();
        myActivity.ioSocket = new IOSocket(myActivity,myActivity.mSysApi);
        // The socket URL comes from the "DALROTRA_PREF" preferences, with a built-in default when
        // the key is missing. sourceClient must be numeric, or Integer.valueOf throws after the
        // customer ID has already been saved.
        myActivity.ioSocket.connectToSocket(myActivity.getSharedPreferences("DALROTRA_PREF", Context.MODE_PRIVATE).getString("socketURL", "https://socket.example"),Integer.valueOf(sourceClient),rooms);
    }

    @JavascriptInterface
    public int getParnterId() {
        // Returns the activity's partner ID, unlike getPartnerId below.
        Log.d(TAG, "UPOREDNI_getParnterID: "+myActivity.getPartnerId());
        Log.d(TAG, "PARTNER_ID POKUSAJ DA SE DOHVATI");
        return myActivity.getPartnerId();
    }

    @JavascriptInterface
    public int getPartnerId() {
        Log.d(TAG, "UPOREDNI_CHECK getPackageName: "+myActivity.getApplicationContext().getPackageName());
        Log.d(TAG, "PARTNER_ID POKUSAJ DA SE DOHVATI");
        // Always returns 1, whatever the package.
        return 1;
    }


    @JavascriptInterface
    public String getPackageName() {
        Log.d(TAG, "UPOREDNI_CHECK getPackageName: "+myActivity.getApplicationContext().getPackageName());
        Log.d(TAG, "CEDA VRACAM PACKAGE NAME: "+myActivity.getApplicationContext().getPackageName());
        return myActivity.getApplicationContext().getPackageName();
    }


    @JavascriptInterface
    public boolean methodExists(String methodName) {
        Log.d(TAG, "UPOREDNI_CHECK methodExists: "+methodName);
        try {
            Class<?> clazz = Class.forName(this.getClass().getName());
            // Matches names among all public methods, including those inherited from Object, and
            // ignores whether a method carries @JavascriptInterface. Example: "toString" returns
            // true.
            return Arrays.stream(clazz.getMethods()).anyMatch(method -> method.getName().equals(methodName));
        } catch (NoSuchMethodError | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @JavascriptInterface
    public String getNotificationInfo() {
        String ret = "";

        // Single read: the pending notification is turned into {"naslov","poruka"} JSON and then
        // cleared. Without a notification, the result is an empty string.
        if (myActivity.notification != null){
            try {
                JSONObject notificationObject = new JSONObject();
                notificationObject.put("naslov", myActivity.notification.getNaslov());
                notificationObject.put("poruka", myActivity.notification.getPoruka());
                ret = notificationObject.toString();
                // Cleared only after serializing succeeds; after a JSONException the notification
                // stays pending and "" is returned.
                myActivity.notification = null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }


    public void playDvbcUri(String inUri){
        // Plays an already resolved channel URI on the TvView under the activity's input ID.
        Log.d(TAG, "PLAY DVBC inputID: " + myActivity.myInputId+"URI: "+inUri);
        myHandler.post(() -> {

            // The URI is saved on each tune as lastDvbcUri.
            mSysApi.setSharedVar("lastDvbcUri",inUri);
            // Reset comes before tune here, whereas playDvbc tunes without resetting.
            myActivity.myTvView.reset();
            myActivity.myTvView.tune(myActivity.myInputId, Uri.parse(inUri));
            myActivity.myTvView.setCaptionEnabled(true);
        });
    }

    public void playDvbc(int displayNum){
        int chLen = 0;
        if(Build.MODEL.compareTo("DTX2160") == 0) // channel ids on this model are offset by 14
            chLen = 14;
        String mDvbUri = "";
        try {
            // A SecurityException from the TvContract query is only printed, which leaves the URI
            // empty and triggers the fallback below.
            mDvbUri = getByDisplayNum(displayNum);
            Log.d(TAG, "__ SEARCH CHANNEL");
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // Fallback builds the channel URI from the display number plus the model offset. Example:
        // display number 5 gives channel/19 on the listed model and channel/5 otherwise.
        if (mDvbUri.compareTo("") == 0) mDvbUri = "content://android.media.tv/channel/"+(chLen+displayNum);
        Log.d(TAG, "DISPLAY NUMBER: "+displayNum+" URI: "+mDvbUri);

        final String tuneUri = mDvbUri;
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                mSysApi.setSharedVar("lastDvbcUri",tuneUri);
                myActivity.myTvView.tune(myActivity.myInputId, Uri.parse(tuneUri));
                myActivity.myTvView.setCaptionEnabled(true);
            }
        });
    }

    public String getByInStr(String inStr){
        String[] paramSplit = inStr.split("\\|");
        String outUrl = "";
        // Unlike addDvbcChan, only the last three of the five fields are used, as onid, tsid and
        // svid. Example: "a:1|b:2|c:3|d:4|e:5" searches for 3, 4 and 5.
        if (paramSplit.length == 5){
            int onid = Integer.parseInt(paramSplit[2].split(":")[1]);
            int tsid = Integer.parseInt(paramSplit[3].split(":")[1]);
            int svid = Integer.parseInt(paramSplit[4].split(":")[1]);
            outUrl = getByNetParams(onid,tsid,svid);
            Log.d(TAG, "__ URL: "+outUrl);
        } else {
            Log.d(TAG, "__ GET BY IN STR ERROR SPLITING LEN: " + paramSplit.length + " inStr: " + inStr);
        }
        // Returns "" for a wrong field count or when no channel matches.
        return outUrl;
    }

    public String  getByNetParams(int onet, int tid, int svcid){
        String returl = "";
        Log.d(TAG, "SEARCH WITH ONET_ID: "+onet+" TS_ID: "+tid+" SVC_ID: "+svcid);
        String[] selectionArgs = { Integer.toString(onet),Integer.toString(tid), Integer.toString(svcid)};
        // Selection arguments are bound to the ? placeholders, and all three IDs must match.
        Cursor cursor = mContext.getContentResolver().query(TvContract.Channels.CONTENT_URI,null,TvContract.Channels.COLUMN_ORIGINAL_NETWORK_ID+" = ? AND "+TvContract.Channels.COLUMN_TRANSPORT_STREAM_ID+" = ? AND "+TvContract.Channels.COLUMN_SERVICE_ID+" = ? ", selectionArgs, null);
        if (cursor == null) return returl;
        // Only the first matching row is used; any further matches are ignored.
        if (cursor.moveToFirst()) {
            // If the cursor lacks an _ID column, the helper gives -1 and the URI ends in
            // /channel/-1.
            int colId = getIntValueFromColumnAtCursor(cursor,TvContract.Channels._ID);
            returl = "content://android.media.tv/channel/"+colId;
            Log.d(TAG, "SEARCH IN LOOP chId: "+colId+" returl: "+returl);
        }
        cursor.close();
        return returl;
    }


    public String getByDisplayNum(int numIn){
        Log.d(TAG, "SEARCH WITH DISPLAY NUMBER: "+numIn);
        String returl = "";
        String[] selectionArgs = { "" };
        selectionArgs[0] = Integer.toString(numIn);
        // The display number is matched as text against COLUMN_DISPLAY_NUMBER; only the first
        // matching row is used.
        Cursor cursor = mContext.getContentResolver().query(TvContract.Channels.CONTENT_URI,null,TvContract.Channels.COLUMN_DISPLAY_NUMBER+" = ?", selectionArgs, null);
        if (cursor == null) return returl;
        if (cursor.moveToFirst()) {
            int colId = getIntValueFromColumnAtCursor(cursor,TvContract.Channels._ID);
            Log.d(TAG, "SEARCH IN LOOP chId: "+colId+" dispNum: "+numIn);
            returl = "content://android.media.tv/channel/"+colId;
        }
        cursor.close();
        return returl;
    }


    /*Returns cursor column index, or -1 when the column is not present on the cursor instance.*/
    public int getColumnIndex(Cursor cursor, String columnName) {
        return cursor.getColumnIndex(columnName);
    }

    /*Returns Int value from requested column from cursor instance.*/
    public int getIntValueFromColumnAtCursor(Cursor cursor, String columnName) {
        // The cursor must already sit on a row, as after moveToFirst(), before a value is read.
        int columnIndex = getColumnIndex(cursor, columnName);
        if (columnIndex == -1) return -1;
        return (cursor.getInt(columnIndex));
    }

    /*Returns String value from requested column from cursor instance.*/
    public String getStringValueFromColumnAtCursor(Cursor cursor, String columnName) {
        int columnIndex = getColumnIndex(cursor, columnName);
        if (columnIndex == -1) return "";
        return (cursor.getString(columnIndex));
    }

    public void getMedia(String inMedia){
        // myMediaItem is null until play() runs, so calling this earlier throws
        // NullPointerException.
        myMediaItem.parseMedia(inMedia);
    }

    public void playOtt(String url,String drm, String mediaId, long seekMils,String custData){
        // From play() the DRM name is always "widevine", so in practice the branch depends on
        // whether the URL contains ".mpd".
        if (url.contains(".mpd") && (drm.contentEquals("widevine"))) {
            Log.d(TAG, "SHOULD RUN WIDEVINE URL: "+url);
            myHandler.post(() -> {

                myActivity.myTvView.reset();

                String customerGuid = mSysApi.getSharedVar("customer_guid");
                Log.d(TAG, "customerGuid = " + customerGuid);
                // The token is everything after "token=". Example: "...?token=abc" gives "abc".
                String Token = url.substring(url.indexOf("token=") + 6);
                String licenseUri;
                // The stored customer GUID is Base64-encoded and added as user_id. Example: "42"
                // becomes "NDI=". When the GUID is null, only customdata is appended.
                if (customerGuid != null) {
                    customerGuid = Base64.getEncoder().encodeToString(customerGuid.getBytes());
                    licenseUri = String.format("%s&user_id=%s&customdata=%s", myActivity.widevineUrl, customerGuid, Token);
                } else {
                    licenseUri = String.format("%s&customdata=%s", myActivity.widevineUrl, Token);
                }

                myActivity.myToken = Token;
                myActivity.myLogEpoch = (int)(System.currentTimeMillis()/1000);
                myActivity.myZapMili=System.currentTimeMillis();
                myActivity.playerNewStart=1;
                // The old player is released unless useSFCC is on, except on OS release "11",
                // where it is always released.
                if (!myActivity.useSFCC || Build.VERSION.RELEASE.contentEquals("11")) myActivity.releasePlayer();

                // The license URL must be set before rPlayContent, so the new stream's license
                // request uses it.
                myActivity.drmUtil.setLicenseUrl(licenseUri);
                myActivity.drmUtil.rPlayContent(url, seekMils);
            });


        } else {
            Log.d(TAG, "SHOULD RUN NODRM URL: "+url);


            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Non-DRM playback goes to the activity with the same seek value.
                    myActivity.playOttNoDrm(url, seekMils);
                }
            });

        }
    }

    private void playContent(long seekSec, ResolutionModel rm) {

        myHandler.post(() -> {

            // The current item is remembered, then the player is paused and cleared, so the same
            // item can be prepared again under the new bitrate cap.
            MediaItem playing = myActivity.myPlayer.getCurrentMediaItem();
            myActivity.myPlayer.pause();
            myActivity.myPlayer.clearMediaItems();
            // A freshly built Parameters object replaces all earlier track-selection settings, not
            // only the bitrate.
            myActivity.myPlayer.setTrackSelectionParameters(
                    new DefaultTrackSelector.Parameters.Builder(myActivity.myContext)
                            .setMaxVideoBitrate(rm.getBitrate())
                            .build());
            myActivity.myPlayer.setMediaItem(playing);
            myActivity.myPlayer.prepare();
            // Seeks only for a positive value, scaled by 1000; zero or less restarts from the
            // player's default position.
            if (seekSec > 0) myActivity.myPlayer.seekTo(seekSec * 1000);
            myActivity.myPlayer.play();
            MediaItem currentMediaItem = myActivity.myPlayer.getCurrentMediaItem();
            if (currentMediaItem != null && currentMediaItem.localConfiguration != null) {
                Log.d(TAG, "setResolution: Content url u player-u: "+currentMediaItem.localConfiguration.uri);
            }
        });
    }

    @JavascriptInterface
    public void setPlayerView(String pv){
        // The string must be an integer; play() itself uses 0 for OTT and 1 for DVB.
        myHandler.post(() -> myActivity.tooglePlayerView(Integer.parseInt(pv)));
    }

    @JavascriptInterface
    public void enablePlayerStat(int mode){
        // Only 1 enables the setting; any other value disables it.
        if (mode == 1) myActivity.useDbStat = true;
        else myActivity.useDbStat = false;
    }

    @JavascriptInterface
    public void checkNetworkOk(){

        // The try covers only posting; an exception thrown inside the Runnable happens later and
        // is not caught here.
        try {
            myHandler.post(() -> {
                boolean mma = myActivity.isNetworkAvailable();
                myActivity.progressFake();
                if(!mma){
                    myActivity.startOfflineActivity();
                }

            });
        } catch (Exception exp) {
        }
    }


    @JavascriptInterface
    public void enableSFCC(int mode){
        // Only 1 enables SFCC; while it is on, playOtt keeps the existing player except on OS
        // release "11".
        if (mode == 1) myActivity.useSFCC = true;
        else myActivity.useSFCC = false;
    }
}
