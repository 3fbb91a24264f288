/*
 * Manages Widevine licenses for DASH playback on the ExoPlayer held by the MainActivity passed to
 * setContext. rPlayContent reads the manifest's default KID as a content ID and looks up a stored
 * offline key set id in SharedPreferences. If none is found, it downloads one through
 * OfflineLicenseHelper, then builds a DRM media item with it and starts playback. Stored ids are
 * Base64 strings keyed by content ID, each with an expiry time set one hour before the license's
 * remaining time runs out. renewLicHandler schedules renewLicense on licHandler, which releases
 * the license, clears the stored ids and replays the current item at its position so that a new
 * license is fetched.
 */
package com.dalrotra.mtssistb.utils;

import static android.content.ContentValues.TAG;

import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.dalrotra.mtssistb.DownloadLicenseAsyncTask;
import com.dalrotra.mtssistb.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * DRM support utils
 */

public class DrmUtil {
    /**
     * Prefix for preference keys: OFFLINE_KEY_ID plus the content ID holds the Base64 key set id,
     * and OFFLINE_KEY_ID plus "time" plus the content ID holds its expiry in epoch milliseconds.
     */
    private final static String OFFLINE_KEY_ID = "OFFLINE_KEY_ID";
    public final static String PREF_NAME = "DRM_CONF_PREF";
    /**
     * Almost every method dereferences this, so setContext must run before anything but the
     * constructor and the setters.
     */
    private MainActivity context;
    /**
     * Widevine license server URL, used by the lazily built helper in getLicDuration and by the
     * DRM configuration in rPlayContent.
     */
    private String licenseUrl;

    //NEW PLAYER DECLARATION
    // TimeOut constants
    public int myConnTimeout = 1500;
    /**
     * Timeouts are in milliseconds; the connect and read values apply to the manifest fetch in
     * getContentID2 and are defaults for the HTTP factory built in rPlayContent.
     */
    public int myReadTimeout = 2500;
    public int myJoinTimeout = 3000;
    //types
    private OfflineLicenseHelper mOfflineLicenseHelper = null;
    /**
     * These are set through the setters or created by rPlayContent when null, and are then reused,
     * so later changes to the activity's settings do not rebuild them.
     */
    public DefaultDrmSessionManager myDrmSessionManager = null;
    public MediaSourceFactory myMediaSourceFactory = null;
    public HttpDataSource.Factory myHttpDataSourceFactory = null;
    public DefaultBandwidthMeter myBandwidthMeter = null;
    public DefaultRenderersFactory myRenderersFactory = null;
    public AdaptiveTrackSelection.Factory myAdaptiveTSFactory = null;
    public DefaultTrackSelector myTrackSelector = null;
    public DefaultLoadControl myLoadControl = null;
    public MediaDrmCallback myDrmCallback = null;
    /**
     * Default KID of the current manifest, or null when none was found; it keys the stored ids and
     * selects what releaseLicense releases.
     */
    public String myContentID = "";
    //RECOVERY DURATION LIC
    public Handler licHandler = new android.os.Handler();
    /**
     * licHandler is built with no arguments, so it posts to the Looper of the thread that created
     * this object; renewal always uses this same Runnable instance, so removeCallbacks can cancel
     * a pending one.
     */
    public Runnable renewLicAction = this::renewLicense;
    ///////END NEW DECLARATION



    public DrmUtil(){

    }

    public void renewLicHandler(){
        // Cancels any earlier schedule so that at most one renewal is pending.
        licHandler.removeCallbacks(renewLicAction);
        long delay = 0;
        byte[] keys = null;
        try {
            // Any failure in this chain, such as no player, no item or no DRM configuration,
            // leaves keys null; getLicDuration then returns 0, delay becomes -60 and nothing is
            // scheduled.
            keys = context.myPlayer.getCurrentMediaItem().localConfiguration.drmConfiguration.getKeySetId();
        }catch(Exception ee){}
        // Worked example: 7200 s of license left gives 3600 from getLicDuration, so delay is 3540
        // s and the post waits 3,540,000 ms.
        delay = getLicDuration(keys)-60;
        Log.d(TAG,"DRM_LIC RECOVERY DURATION IS: "+delay);
        if(delay>0) {
            Log.d(TAG, "DRM_LIC LICENSE RENEW WILL BE DONE IN: " + delay);
            licHandler.postDelayed(renewLicAction, delay * 1000);
        }
    }

    /**
     * Returns how many seconds to wait before renewing: the remaining license time minus a
     * one-hour margin, floored at 0. Null keys, or a DRM error while querying, give 0.
     */
    public long getLicDuration(byte[] keys){
        long delay=0;
        DrmSessionEventListener.EventDispatcher myEv = new DrmSessionEventListener.EventDispatcher();
        if(keys==null){
            Log.d(TAG,"LIC_NEW keySet is NULL");
            return 0;
        }else{
            try {
                if (mOfflineLicenseHelper == null) {
                    // An existing helper, such as the one getMyKeys or getDrmSessionManager
                    // creates, is reused as it is.
                    mOfflineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(licenseUrl, myHttpDataSourceFactory, myEv);
                }
                Pair<Long, Long> l = mOfflineLicenseHelper.getLicenseDurationRemainingSec(keys);
                delay = l.first;
                // The first value is the license duration and the second is the playback duration;
                // when the license is unlimited, a shorter positive playback duration is used
                // instead, so (Long.MAX_VALUE, 5400) gives 5400 and then 1800 after the margin.
                if (delay == Long.MAX_VALUE) {
                    if (l.second < l.first && l.second > 0) {
                        delay = l.second;
                    }
                }
            }catch(DrmSession.DrmSessionException|MediaDrm.MediaDrmStateException ee){
                Log.d(TAG,"LIC_NEW keySet NOT NULL BUT THERE IS AN ERROR: "+ee.toString());
            }
            // VALIDATE LICENSE BEFORE EXPIRATION
            if (delay > 3600) {
                delay -= 3600;
            } else {
                delay = 0;
            }
            return delay;
        }
    }


    /**
     * Runs from licHandler. Releasing first clears the stored ids, so the lookup in rPlayContent
     * misses and getMyKeys downloads a new license.
     */
    public void renewLicense(){
        releaseLicense(myHttpDataSourceFactory,licenseUrl);
        if((context.myPlayer==null) || (context.myPlayer.getMediaItemCount()==0)) return;
        long pos = context.myPlayer.getCurrentPosition();
        // A live item restarts at its default position, because pos 0 makes rPlayContent call
        // setMediaItem without a start position.
        if(context.myPlayer.isCurrentMediaItemLive()) pos=0;
        if((context.myPlayer.getCurrentMediaItem().localConfiguration==null)|| context.myPlayer.getCurrentMediaItem().localConfiguration.uri==null) return;
        String currUrl = context.myPlayer.getCurrentMediaItem().localConfiguration.uri.toString();
        // Keeps the last frame visible and pauses while the item is rebuilt; rPlayContent sets
        // playWhenReady back to true.
        context.myPlayerView.setKeepContentOnPlayerReset(true);
        context.myPlayer.setPlayWhenReady(false);
        try{
            // rPlayContent expects the position in seconds
            rPlayContent(currUrl,pos / 1000);
        }catch(Exception ee){
            // the item is still loaded: play on rather than stay paused
            if (context.myPlayer != null) context.myPlayer.setPlayWhenReady(true);
        }

    }


    /**
     * Reads the drmContentID shared variable that rPlayContent writes; an empty string is turned
     * into null, so callers only need to test for null.
     */
    public String getContentID(){
        //CONTENT ID TO UTILS
        String cont = context.mSysApi.getSharedVar("drmContentID");
        if(cont!=null&&cont.contentEquals("")){
            cont=null;
        }
        return cont;
    }


        /**
         * Fetches the manifest directly over URLConnection with the connect and read timeouts and
         * pull-parses it. It returns the cenc:default_KID of the first ContentProtection element
         * that has one, and also writes that value to myContentID and context.myContentID. With
         * namespace processing off, the attribute is matched by its literal prefixed name. No
         * match, an I/O error or a parse error yields null.
         */
        public String getContentID2(DataSource s,String mpdUrl){
        //CONTENT ID TO UTILS
        String cont = null;
        XmlPullParserFactory pullParserFactory;
        try {
            URL url = new URL(mpdUrl);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(myConnTimeout);
            connection.setReadTimeout(myReadTimeout);
            InputStream in = connection.getInputStream();
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            boolean isFeed = false;
            int eventType = parser.getEventType();
            // Stop at the first ContentProtection element carrying a default KID
            while (true) {
                if (eventType == XmlPullParser.END_DOCUMENT || isFeed) break;
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // The break below leaves only the switch; the loop ends through the isFeed
                        // test after parser.next() has advanced once more.
                        if (eventType == XmlPullParser.START_TAG && name.equals("ContentProtection")) {
                            if (parser.getAttributeValue(null, "cenc:default_KID") != null) {
                                cont = parser.getAttributeValue(null, "cenc:default_KID");
                                myContentID = cont;
                                context.myContentID=cont;
                                Log.d(TAG, "DRM_LIC NASAO contentID: " + myContentID);
                                isFeed=true;
                                break;
                            } else
                                break;
                        }
                }
                eventType = parser.next();
            }
            in.close();
        } catch (IOException | XmlPullParserException ee) {
        }
        return cont;
    }

    /**
     * Builds a session manager from the callback. A stored, still-valid key set id switches it to
     * playback mode with those offline keys. Otherwise an asynchronous download starts and the
     * manager is returned without keys, so the downloaded id is only found by a later lookup. A
     * missing content ID returns the plain manager right away.
     */
    public DefaultDrmSessionManager getDrmSessionManager(UUID drm_uuid, HttpDataSource.Factory http_df, Uri uri,String licUrl,MediaDrmCallback callback)
            throws UnsupportedDrmException, IOException, InterruptedException, DrmSession.DrmSessionException,XmlPullParserException {
        Log.d(TAG, "[LICENSE] ZAP ENTERING getDrmSessionManager");
        DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder().build(callback);
            Log.d(TAG, "[LICENSE] ZAP 2 getDrmSessionManager");
            DrmSessionEventListener.EventDispatcher myEv = new DrmSessionEventListener.EventDispatcher();
            Log.d(TAG, "[LICENSE] ZAP 3 getDrmSessionManager");
            // Check for offline keys
            HttpDataSource httpDataSource = http_df.createDataSource();
            Log.d(TAG, "[LICENSE] mpdUri " + uri.toString());
            // getContentID2 also assigns myContentID itself; this assignment makes the two agree.
            myContentID = getContentID2(httpDataSource, uri.toString());
            if(myContentID==null) return drmSessionManager;
            Log.d(TAG, "[LICENSE] ZAP 6 getDrmSessionManager myContentID: " + myContentID);
            byte[] keySetId = getStoredKeySetId(myContentID);
            Log.d(TAG, "[LICENSE] ZAP 4 getDrmSessionManager");
            if (mOfflineLicenseHelper != null) {
                mOfflineLicenseHelper.release();
            }
            // isLicenseValid returns false without a helper, so the helper must be created before
            // the validity check below.
            mOfflineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(licUrl, http_df, myEv);
            if (keySetId != null && isLicenseValid(keySetId)) {
                Log.d(TAG, "[LICENSE] Restore offline license");
                drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, keySetId);
            }else{
                Log.d(TAG, "[LICENSE] Retrieving new license");
                DashManifest manifest = DashUtil.loadManifest(http_df.createDataSource(), uri);
                Format format = DashUtil.loadFormatWithDrmInitData(httpDataSource, manifest.getPeriod(0));
                // A null format means the first period carries no DRM init data, so no license is
                // downloaded and a multi-session manager is returned.
                if (format == null) return new DefaultDrmSessionManager.Builder().setMultiSession(true).build(callback);
                // On success the downloaded id is saved, so a later getStoredKeySetId call for
                // this content finds it.
                new DownloadLicenseAsyncTask(mOfflineLicenseHelper, downloadedKeySetId -> {
                    if (downloadedKeySetId == null) {
                        Log.e(TAG, "[LICENSE] Unable to retrieve license");
                    } else {
                        Log.d(TAG, "[LICENSE] License downloaded successfully");
                        // Store downloaded keySetId
                        storeKeySetId(downloadedKeySetId, myContentID);
                    }
                }).execute(format);
            }
        return drmSessionManager;
    }

    /**
     * With a null key set id this only logs and writes nothing. The expiry saved is now plus
     * getLicDuration in milliseconds: 7200 s remaining gives 3600, so the expiry is now +
     * 3,600,000 ms, one hour before the real end.
     */
    public void storeKeySetId(byte[] keySetId, String contID) {

        Log.d(TAG, "[LICENSE] Storing key set id value ... " + keySetId);
        if (keySetId != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("DALROTRA_PREF", context.MODE_PRIVATE).edit();
            String encoded = Base64.encodeToString(keySetId, Base64.DEFAULT);
            editor.putString(OFFLINE_KEY_ID + contID, encoded);
            Long lt = getLicDuration(keySetId)*1000;
            // A zero duration is stored as 0, which isLicenseValidLocal treats as invalid.
            if(lt>0)lt+=System.currentTimeMillis();
            editor.putLong(OFFLINE_KEY_ID + "time" + contID, lt);
             editor.apply();
            Log.d(TAG, "[LICENSE] SET Stored keySetId for: " + OFFLINE_KEY_ID + contID + " in B64 value :" + encoded);
        }
    }

    /**
     * True only when a non-zero expiry is stored and still in the future; a missing entry reads as
     * 0 and counts as invalid.
     */
    private boolean isLicenseValidLocal(String contID) {
        Long expirTime = context.getSharedPreferences("DALROTRA_PREF", context.MODE_PRIVATE).getLong(OFFLINE_KEY_ID + "time" + contID, 0);
        if(expirTime==0) return false;
        return (expirTime > System.currentTimeMillis());
    }

    /**
     * Returns the decoded key set id when one is stored and its local expiry has not passed;
     * otherwise it returns null, which makes callers download a new license.
     */
    private byte[] getStoredKeySetId(String contID) {
        SharedPreferences prefs = context.getSharedPreferences("DALROTRA_PREF", context.MODE_PRIVATE);
        String encoded = prefs.getString(OFFLINE_KEY_ID + contID, null);
        byte[] keySetId = null;
        if (encoded != null) keySetId = Base64.decode(encoded, Base64.DEFAULT);
        if (keySetId == null || (!isLicenseValidLocal(contID))) {
            storeKeySetId(null,contID);
            return null;
        }
        Log.d(TAG, "[LICENSE] GET Stored keySetId FOR: " + OFFLINE_KEY_ID + contID + " in B64 value :" + encoded);
        return keySetId;
    }

    /**
     * Asks the DRM system for the remaining time and prefers the playback duration whenever it is
     * positive and smaller, with no one-hour margin, so any positive remainder counts as valid. A
     * null helper, null key or DrmSessionException gives false.
     */
    private boolean isLicenseValid(byte[] keySetId) {
        Log.d(TAG, "LICENSE CHECK IS VALID?");
        if (mOfflineLicenseHelper != null && keySetId != null) {
            try {
                Pair<Long, Long> l = mOfflineLicenseHelper.getLicenseDurationRemainingSec(keySetId);
                long delay = l.first;
                if (l.second < l.first && l.second > 0) {
                    delay = l.second;
                }
                Log.d(TAG, "[LICENSE] Time remaining " + delay + " sec");
                Log.d(TAG, "LICENSE CHECK IS VALID DONE!");
                return delay > 0;
            } catch (DrmSession.DrmSessionException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "LICENSE CHECK IS VALID DONE!");
        return false;
    }

    /**
     * Returns without clearing anything when there is no content ID or nothing is stored for it. A
     * missing helper is created here with a null event dispatcher.
     */
    public void releaseLicense(HttpDataSource.Factory http_df, String licUrl) {
        // Try to release the offline license
        if (myContentID == null) return;
        SharedPreferences prefs = context.getSharedPreferences("DALROTRA_PREF", context.MODE_PRIVATE);
        String encoded = prefs.getString(OFFLINE_KEY_ID + myContentID, null);
        if (encoded == null) return;
        byte[] licId = Base64.decode(encoded, Base64.DEFAULT);
        if (licId != null) {
            try {
                if (mOfflineLicenseHelper == null) {
                    mOfflineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(licUrl, http_df, null);
                }
                mOfflineLicenseHelper.releaseLicense(licId);
                Log.d(TAG, "[INFO] License released from the license helper");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                // Delete the locally stored key set ids
                SharedPreferences.Editor editor = prefs.edit();
                // This clears every entry in DALROTRA_PREF, so the key set ids and expiry times of
                // all content are dropped, not only those for myContentID. It runs in finally, so
                // the entries are removed even when the release request fails.
                editor.clear();
                editor.apply();
                Log.d(TAG, "[INFO] Local key set id deleted");
            }
        } else Log.d(TAG, "[INFO] No license to release.");
    }

    /**
     * getMyKeys and getDrmSessionManager release and replace whatever helper is set here.
     */
    public void setmOfflineLicenseHelper(OfflineLicenseHelper mOfflineLicenseHelper) {
        this.mOfflineLicenseHelper = mOfflineLicenseHelper;
    }

    /**
     * True once setLicenseUrl has been given a non-null URL.
     */
    public boolean widevineDashConfigured() {
        return (licenseUrl != null);
    }

    public void setContext(MainActivity con) {
        context = con;
    }

    public void setLicenseUrl(String lic) {
        licenseUrl = lic;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

/// NEW DECLARATIONS SETTERS
    public void setMyDrmSessionManager(DefaultDrmSessionManager drm){
        myDrmSessionManager=drm;
    }

    public void setMyMediaSourceFactory(MediaSourceFactory source){
        myMediaSourceFactory=source;
    }
    public void setMyHttpDataSourceFactory(HttpDataSource.Factory fac){
        myHttpDataSourceFactory=fac;
    }
    public void setMyDrmCallback(MediaDrmCallback ca){
        myDrmCallback=ca;
    }
    public void setMyContentID(String s){
        myContentID=s;
    }
    /// END NEW DECLARATIONS SETTERS

    /// PLAY CONTENT
    public void rPlayContent(String adaptive_mpd_url,long pos) {
        // useSFCC decides whether the view keeps the last frame while the player switches media.
        if (context.useSFCC) {
            context.myPlayerView.setKeepContentOnPlayerReset(true);
        } else {
            context.myPlayerView.setKeepContentOnPlayerReset(false);
        }
        // TimeOut constants
        int tmpConnect = myConnTimeout;
        int tmpRead = myReadTimeout;
        // Shared variables override the timeouts and are parsed with Integer.parseInt, so a
        // non-numeric value throws NumberFormatException. They only take effect when the HTTP
        // factory is built, because an existing factory is reused.
        if (context.mSysApi.getSharedVar("PlayerConnectTimeout")!=null)
            tmpConnect = Integer.parseInt(context.mSysApi.getSharedVar("PlayerConnectTimeout"));
        if (context.mSysApi.getSharedVar("PlayerReadTimeout")!=null)
            tmpRead = Integer.parseInt(context.mSysApi.getSharedVar("PlayerReadTimeout"));
        Log.d(TAG, "DEMO_CHECK 1 TIME: " + (System.currentTimeMillis() - context.myZapMili));
        Uri content_uri = Uri.parse(adaptive_mpd_url);
        // Prepare media source
        if (myBandwidthMeter == null)
            myBandwidthMeter = new DefaultBandwidthMeter.Builder(context).setInitialBitrateEstimate(context.initialBitrate).build();
        // Each component below is created only when null and then reused on every later call, so
        // the activity's bitrate, adaptation and buffer settings are read only at creation.
        if (myAdaptiveTSFactory == null)
            myAdaptiveTSFactory = new AdaptiveTrackSelection.Factory(context.minDurationForQualityIncreaseMs,context.maxDurationForQualityDecreaseMs,context.minDurationToRetainAfterDiscardMs,0.75f);
        // Allows adaptation across MIME types, across non-seamless switches and across tracks with
        // mixed decoder support.
        if (myTrackSelector == null) {
            myTrackSelector = new DefaultTrackSelector(context, myAdaptiveTSFactory);
            myTrackSelector.setParameters(
                    myTrackSelector.getParameters().buildUpon()
                            .setAllowVideoMixedMimeTypeAdaptiveness(true)
                            .setAllowVideoNonSeamlessAdaptiveness(true)
                            .setAllowVideoMixedDecoderSupportAdaptiveness(true)
                            .build());
        }

        if(myLoadControl==null) {
            myLoadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(
                    context.myExoMinBuff,
                    context.myExoMaxBuff,
                    context.myExoBuff4Playback,
                    context.myExoBuff4PlayAfterRebuff).
                    build();
        }

        if (myHttpDataSourceFactory == null) {
            myHttpDataSourceFactory = new DefaultHttpDataSource.Factory().setReadTimeoutMs(tmpRead).setConnectTimeoutMs(tmpConnect);
        }

        Log.d(TAG, "DEMO_CHECK 2 TIME: " + (System.currentTimeMillis() - context.myZapMili));
        // Publishes the content ID for getContentID; it is null when the manifest has no default
        // KID, and in that case no key is looked up or downloaded.
        myContentID = getContentID2(myHttpDataSourceFactory.createDataSource(), content_uri.toString());
        context.mSysApi.setSharedVar("drmContentID", myContentID);
        Log.d(TAG, "DEMO_CHECK 2_1 TIME: " + (System.currentTimeMillis() - context.myZapMili)+" contID: "+ myContentID);
        byte[] keySetId = null;
        if(myContentID!=null) keySetId=getStoredKeySetId(myContentID);
        Log.d(TAG, "DEMO_CHECK 2_2 TIME: " + (System.currentTimeMillis() - context.myZapMili)+" keys: "+ keySetId);
        // With no valid stored key, the license is downloaded synchronously, so this thread blocks
        // on the network until the download finishes or times out.
        if (keySetId == null) {
            keySetId = getMyKeys(myHttpDataSourceFactory, content_uri, licenseUrl,myContentID);
        }
        Log.d(TAG, "DEMO_CHECK 3 TIME: " + (System.currentTimeMillis() - context.myZapMili));
        if (myRenderersFactory == null)
            myRenderersFactory = new DefaultRenderersFactory(context).setEnableDecoderFallback(true).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON).forceEnableMediaCodecAsynchronousQueueing();

        MediaItem mediaItem=null;

        // The item gets a Widevine configuration only when there is both a key set id and a
        // content ID; setPlayClearContentWithoutKey lets clear segments play before keys load.
        // Otherwise the item has no DRM configuration.
        if (keySetId != null&&myContentID!=null) {
                mediaItem=new MediaItem.Builder()
                        .setUri(content_uri)
                        .setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                                .setLicenseUri(licenseUrl).setMultiSession(true).setPlayClearContentWithoutKey(true).setKeySetId(keySetId).build())
                        .build();
            Log.d(TAG, "DEMO_CHECK 3_1 TIME: " + (System.currentTimeMillis() - context.myZapMili));
        } else {
            mediaItem=new MediaItem.Builder().setUri(content_uri).build();
            Log.d(TAG, "DEMO_CHECK 3_2 TIME: " + (System.currentTimeMillis() - context.myZapMili));
        }
        Log.d(TAG, "DEMO_CHECK 4 TIME: " + (System.currentTimeMillis() - context.myZapMili));
        if (myMediaSourceFactory == null) {
            myMediaSourceFactory = new DefaultMediaSourceFactory(context).setDataSourceFactory(myHttpDataSourceFactory);
        }
        // The player is built once, with listeners and the view attached; later calls only replace
        // its media item.
        if (context.myPlayer == null) {
            context.myPlayer = new ExoPlayer.Builder(context,myRenderersFactory).setLoadControl(myLoadControl).setTrackSelector(myTrackSelector).setMediaSourceFactory(myMediaSourceFactory).setUseLazyPreparation(false).build();
            context.myPlayer.addListener(context.myOttPlayerListener);
            context.myPlayer.addAnalyticsListener(context.myAnalyticsListener);
            context.myPlayerView.setPlayer(context.myPlayer);
            Log.d(TAG, "DEMO_CHECK NOVI PLAYER 4_1 TIME: " + (System.currentTimeMillis() - context.myZapMili));
        }
        Log.d(TAG, "DEMO_CHECK 5 TIME: " + (System.currentTimeMillis() - context.myZapMili));
//SETTING MEDIA ITEM
        if (pos>0) {
            context.myPlayer.setMediaItem(mediaItem,pos*1000);
        } else {
            context.myPlayer.setMediaItem(mediaItem);
        }
        Log.d(TAG, "DEMO_CHECK 6 TIME: " + (System.currentTimeMillis() - context.myZapMili));
        // playWhenReady is set before prepare, so playback starts as soon as the player is ready.
        context.myPlayer.setPlayWhenReady(true);
        context.myPlayer.prepare();
        Log.d(TAG, "DEMO_CHECK 7 TIME: " + (System.currentTimeMillis() - context.myZapMili));
    }

    /**
     * Blocking download: builds a new helper for licUrl, loads the manifest, takes the
     * DRM-carrying format of the first period, downloads the license and stores its id. It returns
     * null for a null content ID, for a period without DRM data, or on IOException or
     * IllegalArgumentException.
     */
    public byte[] getMyKeys(HttpDataSource.Factory http_df, Uri uri, String licUrl, String contID) {

        byte[] keySetId = null;
        DrmSessionEventListener.EventDispatcher myEv = new DrmSessionEventListener.EventDispatcher();
        HttpDataSource httpDataSource = http_df.createDataSource();
        if(contID==null) return null;
        // The previous helper is released before it is replaced, whoever created it.
        if (mOfflineLicenseHelper != null) {
            mOfflineLicenseHelper.release();
        }
        mOfflineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(licUrl, http_df, myEv);
        Log.d(TAG, "[LICENSE] Retrieving new license");
        try {
            DashManifest manifest = DashUtil.loadManifest(http_df.createDataSource(), uri);
            Format format = DashUtil.loadFormatWithDrmInitData(httpDataSource, manifest.getPeriod(0));
            if (format == null) return null;
            keySetId = mOfflineLicenseHelper.downloadLicense(format);
            if(keySetId!= null){
                // Store downloaded keySetId
                storeKeySetId(keySetId, contID);
            }
        }catch(IOException | IllegalArgumentException ee){

        }
        return keySetId;
    }

////////////////END NEW DECLARATION


}
