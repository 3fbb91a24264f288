/*
 * Main screen of the box: onCreate wires the WebView, the TvView and the ExoPlayer view from the
 * layout, registers a receiver for the input source's broadcasts and starts the init. runInit gets
 * the init result from SystemApi on a worker thread and posts it back to showInitResult, which
 * opens the web app, the auth view, the offline channel list or the retry view. The web app drives
 * playback through WebAppInterface, while the player and TvView listeners write mPlayerStatus,
 * mCurDuration and mCurPosition back into that same object for it to read. myHandler carries the
 * stand-by, hide-loading and position timers, all cleared in onDestroy.
 */
package com.dalrotra.mtssistb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.media.tv.TvTrackInfo;
import android.media.tv.TvView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.dalrotra.mtssistb.databinding.ActivityMainBinding;
import com.dalrotra.mtssistb.model.WebSocketMessage;
import com.dalrotra.mtssistb.service.httpwebsocket.IOSocket;
import com.dalrotra.mtssistb.utils.BlackListMediaCodecSelector;
import com.dalrotra.mtssistb.utils.DrmUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: asks the provider API whether this box is approved, then shows the operator's web
 * app, which drives the box through WebAppInterface. Plays OTT through ExoPlayer and DVB-C
 * through the TvView.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "ContentValues";
    public static final String JS_INTERFACE_NAME = "Android";

    public ActivityMainBinding binding;
    public Context myContext;
    public SystemApi mSysApi;
    public DVBUtils mDvbUtils;
    public DrmUtil drmUtil;
    public WebAppInterface webAppInterface;
    public BeaconReceiver mBeaconReceiver;
    public IOSocket ioSocket;
    public WebSocketMessage notification;
    public WebView myWebView;
    public TvView myTvView;
    public StyledPlayerView myPlayerView;
    public ExoPlayer myPlayer;
    /**
     * new Handler() binds to the looper of the thread that creates the activity, the main thread,
     * so every Runnable posted here runs on the UI thread; runInit relies on this to get its
     * result back to the views.
     */
    public Handler myHandler = new Handler();

    /**
     * Default TV input id; onCreate replaces it with the last listed input whose id has the same
     * package prefix, when the list can be read.
     */
    public String myInputId = "org.beacon.inputsource/.BeaconTvInput/HW19";
    public String distType;
    public String widevineUrl;
    public String myToken = "";
    public String myContentID = "";
    public String myMediaUrl = "";
    public int myLogEpoch = 0;
    public int playerNewStart = 0;
    public long myZapMili = 0;
    public boolean useDbStat = false;
    public boolean useSFCC = false;
    public boolean ttxRunning = false;
    public boolean initAgainOnResume = false;
    /** Seconds without a key press before the box goes to stand-by; 0 turns it off. */
    public int SCREEN_OFF_TIME_OUT = 4 * 3600;

    // ExoPlayer tuning, at ExoPlayer's own defaults
    public long initialBitrate = DefaultBandwidthMeter.DEFAULT_INITIAL_BITRATE_ESTIMATE;
    public int minDurationForQualityIncreaseMs = AdaptiveTrackSelection.DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_MS;
    public int maxDurationForQualityDecreaseMs = AdaptiveTrackSelection.DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS;
    public int minDurationToRetainAfterDiscardMs = AdaptiveTrackSelection.DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS;
    /**
     * playOttNoDrm passes these four buffer durations to DefaultLoadControl in this order, so each
     * new player picks up their current values.
     */
    public int myExoMinBuff = DefaultLoadControl.DEFAULT_MIN_BUFFER_MS;
    public int myExoMaxBuff = DefaultLoadControl.DEFAULT_MAX_BUFFER_MS;
    public int myExoBuff4Playback = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS;
    public int myExoBuff4PlayAfterRebuff = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;

    /**
     * Posted by restartPowerSave; every key press removes and reposts it, so stand-by comes only
     * after SCREEN_OFF_TIME_OUT seconds with no key.
     */
    public Runnable powerSaveAction = () -> mSysApi.setDeviceStandBy();
    public Runnable hideLoadAction = this::hideLoading;
    /**
     * Copies duration and position into webAppInterface once a second while a player exists; the
     * duration is clamped at 0 because ExoPlayer reports a negative unset value until it is known.
     * The chain stops itself once myPlayer is null.
     */
    public Runnable playerPositionAction = new Runnable() {
        @Override
        public void run() {
            if (myPlayer != null) {
                webAppInterface.mCurDuration = Math.max(0, myPlayer.getDuration());
                webAppInterface.mCurPosition = myPlayer.getCurrentPosition();
                myHandler.postDelayed(this, 1000);
            }
        }
    };

    public Player.Listener myOttPlayerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            // Maps ExoPlayer states to the web app's status strings; STATE_IDLE leaves the last
            // status, such as ERROR, in place, and READY splits on playWhenReady so a paused
            // player reads PAUSED.
            if (state == Player.STATE_BUFFERING) webAppInterface.mPlayerStatus = "BUFFERING";
            else if (state == Player.STATE_READY) webAppInterface.mPlayerStatus = myPlayer.getPlayWhenReady() ? "PLAYING" : "PAUSED";
            else if (state == Player.STATE_ENDED) webAppInterface.mPlayerStatus = "ENDED";
            // an offline licence of the item is renewed before it ends; clear items schedule nothing
            if (state == Player.STATE_READY) drmUtil.renewLicHandler();
            Log.d(TAG, "OTT PLAYER STATE: " + webAppInterface.mPlayerStatus);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // Only a READY player changes status here, so pausing while buffering keeps BUFFERING
            // until onPlaybackStateChanged reaches READY and picks PLAYING or PAUSED.
            if (myPlayer.getPlaybackState() == Player.STATE_READY) webAppInterface.mPlayerStatus = playWhenReady ? "PLAYING" : "PAUSED";
        }

        @Override
        public void onEvents(Player player, Player.Events events) {
            // Every batch of player events refreshes the position at once; removing the pending
            // post first keeps a single one-second chain running instead of one per event.
            myHandler.removeCallbacks(playerPositionAction);
            playerPositionAction.run();
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            webAppInterface.mPlayerStatus = "ERROR";
            Log.d(TAG, "OTT PLAYER ERROR: " + error.getErrorCodeName());
        }
    };

    public AnalyticsListener myAnalyticsListener = new AnalyticsListener() {
        @Override
        public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
            // Bandwidth and dropped-frame figures are logged only while useDbStat is set.
            if (useDbStat) Log.d(TAG, "PLAYER STAT BITRATE: " + bitrateEstimate + " LOADED: " + totalBytesLoaded + " IN MS: " + totalLoadTimeMs);
        }

        @Override
        public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
            if (useDbStat) Log.d(TAG, "PLAYER STAT DROPPED FRAMES: " + droppedFrames + " IN MS: " + elapsedMs);
        }
    };

    /**
     * Mirrors the tuner's state into the same mPlayerStatus the OTT listener writes, so the web
     * app reads one status for whichever view plays.
     */
    public final TvView.TvInputCallback myTvCallback = new TvView.TvInputCallback() {
        @Override
        public void onTuned(String inputId, Uri channelUri) {
            webAppInterface.mPlayerStatus = "BUFFERING";
        }

        @Override
        public void onVideoAvailable(String inputId) {
            webAppInterface.mPlayerStatus = "PLAYING";
        }

        @Override
        public void onVideoUnavailable(String inputId, int reason) {
            webAppInterface.mPlayerStatus = "BUFFERING";
        }

        @Override
        public void onConnectionFailed(String inputId) {
            webAppInterface.mPlayerStatus = "ERROR";
        }

        @Override
        public void onDisconnected(String inputId) {
            webAppInterface.mPlayerStatus = "STOPPED";
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OfflineActivity's status poll and DrmUtil's manifest and licence downloads run on the
        // main thread
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        myContext = this;
        myWebView = binding.myWebWiew;
        myTvView = binding.myTvView;
        myPlayerView = binding.myExoView;

        mSysApi = new SystemApi(this);
        mDvbUtils = new DVBUtils(this, myTvView);
        drmUtil = new DrmUtil();
        drmUtil.setContext(this);
        webAppInterface = new WebAppInterface(this);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        // The WebAppInterface is exposed to page JavaScript as window.Android; it is added before
        // any loadUrl, which only showInitResult issues, so the first page already sees it.
        myWebView.addJavascriptInterface(webAppInterface, JS_INTERFACE_NAME);

        // A failing or missing TV input service is only logged and the default input id stays.
        try {
            TvInputManager manager = (TvInputManager) getSystemService(Context.TV_INPUT_SERVICE);
            for (TvInputInfo info : manager.getTvInputList()) {
                if (info.getId().startsWith("org.beacon.inputsource/")) myInputId = info.getId();
            }
        } catch (Exception e) {
            Log.d(TAG, "NO TV INPUT LIST: " + e);
        }
        myTvView.setCallback(myTvCallback);

        // The receiver is handed the big CAS message views; it is registered here and unregistered
        // in onDestroy.
        mBeaconReceiver = new BeaconReceiver(this, mDvbUtils, binding.bigCasMsg, binding.bigCasTextView);
        IntentFilter beaconIntentFilter = new IntentFilter();
        beaconIntentFilter.addAction("beacon.bm.status");
        beaconIntentFilter.addAction("beacon.bm.reqcamenu");
        beaconIntentFilter.addAction("beacon.bm.cryptoguardmenu");
        beaconIntentFilter.addAction("beacon.bm.sms");
        beaconIntentFilter.addAction("beacon.bm.signalSQ");
        registerReceiver(mBeaconReceiver, beaconIntentFilter);

        binding.closeMsgBtn.setOnClickListener(v -> binding.bigCasMsg.setVisibility(View.GONE));
        // Both retry buttons rerun the whole init, which hides both views again before asking.
        binding.retryBtn.setOnClickListener(v -> runInit());
        binding.authRetryBtn.setOnClickListener(v -> runInit());

        // the CA card and IRD for the auth view and the init
        mDvbUtils.sendCasInfo();
        // Init runs from here and again from onResume after a return from OfflineActivity.
        runInit();
    }

    /**
     * Shows the loading view and asks the provider API, off the main thread, whether this box is
     * approved; the answer picks the screen.
     */
    public void runInit() {
        binding.authView.setVisibility(View.GONE);
        binding.relView.setVisibility(View.GONE);
        showLoading();
        // The provider request and the model, MAC and serial reads run on a new thread so the main
        // thread keeps drawing the loading dots; the result is posted back through myHandler
        // because views may be touched only on the main thread.
        new Thread(() -> {
            // Without a network the request is not made and -2 is used; for -2, from either
            // source, checkMWAvailable runs before showInitResult reads isMWAvailable.
            int initResult = isNetworkAvailable() ? mSysApi.getInitUrl() : -2;
            if (initResult == -2) mSysApi.checkMWAvailable();
            // Read on the worker thread and passed along in an array, so showInitResult makes no
            // further SystemApi calls for the auth view.
            String[] authValues = {mSysApi.getModel(), mSysApi.getMacAddr(), mSysApi.getSerial()};
            Log.d(TAG, "INIT RESULT: " + initResult + " MW AVAILABLE: " + mSysApi.isMWAvailable());
            myHandler.post(() -> showInitResult(initResult, authValues));
        }).start();
    }

    /**
     * Chooses the screen from the init result: 1 reads distType and widevineUrl and loads appURL
     * in the WebView; -2 with isMWAvailable true shows the auth view with model, MAC, serial and
     * CAS values; -2 otherwise tries the offline list; any other value shows the retry view.
     * Example: no network and isMWAvailable false give -2, so startOfflineActivity runs.
     */
    public void showInitResult(int initResult, String[] authValues) {
        hideLoading();
        if (initResult == 1) {
            // These two are set only on the approved path, so they stay null until the first
            // approved init.
            distType = mSysApi.getSharedVar("distType");
            widevineUrl = mSysApi.getSharedVar("widevineUrl");
            myWebView.setVisibility(View.VISIBLE);
            myWebView.loadUrl(mSysApi.getSharedVar("appURL"));
            myWebView.requestFocus();
        } else if (initResult == -2 && mSysApi.isMWAvailable()) {
            binding.modelValue.setText(authValues[0]);
            binding.macValue.setText(authValues[1]);
            binding.serialValue.setText(authValues[2]);
            showCasInfo();
            binding.authView.setVisibility(View.VISIBLE);
            binding.authRetryBtn.requestFocus();
        } else if (initResult == -2) {
            startOfflineActivity();
        } else {
            binding.relView.setVisibility(View.VISIBLE);
            binding.retryBtn.requestFocus();
        }
    }

    /** The CA card and IRD that the input source's last answer stored, on the auth view. */
    public void showCasInfo() {
        binding.casCardValue.setText(mSysApi.getSharedVar("casCard"));
        binding.casIrdValue.setText(mSysApi.getSharedVar("casIrd"));
    }

    public void showLoading() {
        binding.relLoad.setVisibility(View.VISIBLE);
        binding.dotProgress.startProgress();
    }

    public void hideLoading() {
        binding.dotProgress.stopProgress();
        binding.relLoad.setVisibility(View.GONE);
    }

    /** Shows the loading view for a moment. */
    public void progressFake() {
        // Cancelling the pending hide before reposting means repeated calls keep the loading view
        // up until 2 seconds after the last call, not the first.
        showLoading();
        myHandler.removeCallbacks(hideLoadAction);
        myHandler.postDelayed(hideLoadAction, 2000);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    /** The offline channel list, or the network view when the TV provider holds no channels. */
    public void startOfflineActivity() {
        // With no channels there is nothing offline to show, so the retry view takes its place.
        if (mDvbUtils.getTifChanCount() == 0) {
            binding.relView.setVisibility(View.VISIBLE);
            binding.retryBtn.requestFocus();
            return;
        }
        // Set before leaving, so onResume on return reruns the init and picks up a network that
        // came back meanwhile.
        initAgainOnResume = true;
        startActivity(new Intent(this, OfflineActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        restartPowerSave();
        if (initAgainOnResume) {
            // Cleared before runInit so a later resume that did not follow OfflineActivity does
            // not init again.
            initAgainOnResume = false;
            runInit();
        }
    }

    @Override
    protected void onDestroy() {
        // null removes every pending Runnable and message, so the stand-by, loading and position
        // timers cannot fire on a destroyed activity.
        myHandler.removeCallbacksAndMessages(null);
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch lets onDestroy go on to release the player and close the
            // socket.
            unregisterReceiver(mBeaconReceiver);
        } catch (Exception e) {
        }
        releasePlayer();
        if (ioSocket != null) ioSocket.closeConnection();
        super.onDestroy();
    }

    public void restartPowerSave() {
        myHandler.removeCallbacks(powerSaveAction);
        // The timeout is in seconds and multiplied as a long: the default 4 * 3600 gives
        // 14,400,000 ms; 0 or below leaves no timer.
        if (SCREEN_OFF_TIME_OUT > 0) myHandler.postDelayed(powerSaveAction, SCREEN_OFF_TIME_OUT * 1000L);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key, down or up, restarts the stand-by countdown before any routing.
        restartPowerSave();
        int keyCode = event.getKeyCode();
        // While the TvView shows, the teletext key is always consumed and toggles teletext on key
        // down only, when teletext runs or getTracksList finds subtitle tracks; while teletext
        // runs, every other key goes to handleTtxEvent and is consumed.
        if (myTvView.getVisibility() == View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_TV_TELETEXT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && (ttxRunning || mDvbUtils.getTracksList(myTvView, TvTrackInfo.TYPE_SUBTITLE))) {
                    ttxRunning = mDvbUtils.toogleTeletext(myTvView, ttxRunning);
                }
                return true;
            }
            if (ttxRunning) {
                mDvbUtils.handleTtxEvent(myTvView, event);
                return true;
            }
        }
        // Otherwise a visible WebView gets the key and its answer is returned without calling
        // super.
        if (myWebView.getVisibility() == View.VISIBLE) {
            return myWebView.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /** 0 shows the ExoPlayer view, 1 the TvView. */
    public void tooglePlayerView(int pv) {
        // Any pv other than 0 selects the TvView; switching to it releases the ExoPlayer first, so
        // OTT playback stops.
        if (pv == 0) {
            myTvView.setVisibility(View.GONE);
            myPlayerView.setVisibility(View.VISIBLE);
        } else {
            releasePlayer();
            myPlayerView.setVisibility(View.GONE);
            myTvView.setVisibility(View.VISIBLE);
        }
    }

    /** fs "1" is full screen; otherwise the player takes w x h pixels at x, y. */
    public void setPositionPlayer(String w, String h, String x, String y, String fs) {
        FrameLayout.LayoutParams params;
        // fs must not be null; with "1" the other arguments are ignored, otherwise each must parse
        // as an int or NumberFormatException is thrown. Example: "640","360","40","20","0" gives a
        // 640 x 360 player 40 px from the left and 20 px from the top of its parent.
        if (fs.contentEquals("1")) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            params = new FrameLayout.LayoutParams(Integer.parseInt(w), Integer.parseInt(h));
            params.leftMargin = Integer.parseInt(x);
            params.topMargin = Integer.parseInt(y);
        }
        binding.pRel.setLayoutParams(params);
    }

    public void setMediaUrl(String url) {
        myMediaUrl = url;
    }

    /** Plays clear content in a new ExoPlayer, from seekSec seconds when above 0. */
    public void playOttNoDrm(String url, long seekSec) {
        // Each call builds a fresh player and releases the old one first; the TvView is reset so
        // the tuner stops before OTT starts.
        releasePlayer();
        myTvView.reset();
        // Decoders are chosen through BlackListMediaCodecSelector, and decoder fallback lets
        // ExoPlayer try another decoder when one fails to initialise.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setMediaCodecSelector(new BlackListMediaCodecSelector())
                .setEnableDecoderFallback(true);
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(myExoMinBuff, myExoMaxBuff, myExoBuff4Playback, myExoBuff4PlayAfterRebuff)
                .build();
        myPlayer = new ExoPlayer.Builder(this, renderersFactory).setLoadControl(loadControl).build();
        myPlayer.addListener(myOttPlayerListener);
        myPlayer.addAnalyticsListener(myAnalyticsListener);
        // With useSFCC set, the view keeps the last frame on screen when the player is reset
        // instead of clearing it.
        myPlayerView.setKeepContentOnPlayerReset(useSFCC);
        myPlayerView.setPlayer(myPlayer);
        if (seekSec > 0) {
            // The start position is given in ms: seekSec 90 starts at 90000 ms; 0 or below starts
            // at the default position.
            myPlayer.setMediaItem(MediaItem.fromUri(url), seekSec * 1000);
        } else {
            myPlayer.setMediaItem(MediaItem.fromUri(url));
        }
        // playWhenReady is set before prepare so playback starts as soon as enough is buffered,
        // with no further call.
        myPlayer.setPlayWhenReady(true);
        myPlayer.prepare();
    }

    public void releasePlayer() {
        // The position timer stops first, and myPlayer is nulled after release so the timer and
        // the listeners see no player.
        myHandler.removeCallbacks(playerPositionAction);
        if (myPlayer != null) {
            myPlayer.release();
            myPlayer = null;
        }
    }

    /** Clears the web app's cache and starts over from the provider init. */
    public void restart() {
        // Clearing the cache including disk files makes the next load of appURL fetch the web app
        // anew.
        myWebView.clearCache(true);
        myWebView.setVisibility(View.GONE);
        runInit();
    }

    public void exitApp() {
        releasePlayer();
        finish();
    }

    /** The installed version name of a package, or "" when it is not installed. */
    public String getAppVersion(String packageName) {
        try {
            return getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public void startNewActivity(Context context, String packageName) {
        // getLaunchIntentForPackage gives null for a package that is missing or has no launcher
        // activity, which is only logged; NEW_TASK lets a non-activity context start it.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Log.d(TAG, "NO LAUNCH INTENT FOR: " + packageName);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Downloads the APK at url and installs it as pkg through PackageInstaller, unless version is
     * installed already. pkg "uninstall" uninstalls the package named in url instead.
     */
    public void runAppUpdate(String url, String pkg, String version) {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        // One broadcast PendingIntent carries the installer's outcome for uninstall and install
        // alike, with the action package name plus ".INSTALL_RESULT"; FLAG_IMMUTABLE is required
        // for PendingIntents from API 31 on.
        PendingIntent result = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".INSTALL_RESULT"), PendingIntent.FLAG_IMMUTABLE);
        // For uninstall, url holds the package name to remove.
        if (pkg.contentEquals("uninstall")) {
            installer.uninstall(url, result.getIntentSender());
            return;
        }
        // Only an exact match of the version name skips the update; any other installed version,
        // older or newer, is replaced. Example: installed "2.1" and asked "2.1" returns here,
        // asked "2.0" downloads.
        if (version.contentEquals(getAppVersion(pkg))) {
            Log.d(TAG, "APP " + pkg + " ALREADY AT VERSION " + version);
            return;
        }
        // The download and session writes block on the network, so they run on a new thread; any
        // error in them is only logged.
        new Thread(() -> {
            try {
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(pkg);
                // createSession returns a session id, which openSession turns into the writable
                // session.
                PackageInstaller.Session session = installer.openSession(installer.createSession(params));
                // The APK is streamed in 64 KiB chunks under the name pkg, with length -1 because
                // the size is not known up front; fsync before close makes the bytes durable
                // before commit.
                try (InputStream in = new URL(url).openStream(); OutputStream out = session.openWrite(pkg, 0, -1)) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
                    session.fsync(out);
                }
                // commit hands the APK to the system, which reports the outcome through result, so
                // the log line below marks hand-over, not a finished install.
                session.commit(result.getIntentSender());
                session.close();
                Log.d(TAG, "APP " + pkg + " HANDED TO INSTALLER");
            } catch (Exception e) {
                Log.d(TAG, "APP UPDATE FAILED: " + e);
            }
        }).start();
    }

    public int getPartnerId() {
        return 1;
    }

    /** The Socket.IO rooms of this box: its customer's and its view code's. */
    public List<String> getSocketIORooms(String customerId, String viewCode) {
        // Null or empty ids are left out, so the list holds zero, one or two rooms, customer
        // first.
        List<String> rooms = new ArrayList<>();
        if (customerId != null && !customerId.isEmpty()) rooms.add(customerId);
        if (viewCode != null && !viewCode.isEmpty()) rooms.add(viewCode);
        return rooms;
    }

    /** Opens the firmware update screen when the provider's firmware is newer than this box's. */
    public void OtaCheck2(String from) {
        try {
            // Only a numeric otaFwVersion greater than getFwRelease opens OtaUpdateActivity; null
            // skips the check and a non-number is logged. Example: "105" against a release of 100
            // opens it.
            String otaFwVersion = mSysApi.getSharedVar("otaFwVersion");
            Log.d(TAG, "OTA CHECK FROM " + from + ": " + otaFwVersion + " FW: " + mSysApi.getFwRelease());
            if (otaFwVersion != null && Long.parseLong(otaFwVersion) > mSysApi.getFwRelease()) {
                startActivity(new Intent(this, OtaUpdateActivity.class));
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, "OTA VERSION NOT A NUMBER");
        }
    }
}
