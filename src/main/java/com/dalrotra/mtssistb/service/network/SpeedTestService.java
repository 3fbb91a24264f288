/*
 * Runs a download speed test as a background task and reports progress and the final rate through
 * two callbacks. The socket and the test URL are static, so setTestSpeedUrl must be called before
 * execute. At most one test runs at a time across all instances, and stopSpeedTest can cancel it
 * from anywhere.
 */
package com.dalrotra.mtssistb.service.network;

import android.os.AsyncTask;

import com.dalrotra.mtssistb.service.httpwebsocket.OnAsyncTaskFinished;
import com.dalrotra.mtssistb.service.httpwebsocket.OnSpeedTestProgress;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

import java.util.Locale;

public class SpeedTestService extends AsyncTask<Void, Void, String> {

    public static final String TAG = "SpeedTest";
    private final OnAsyncTaskFinished asyncTaskFinished;
    private final OnSpeedTestProgress onSpeedTestProgress;
    /**
     * Non-null only while a test runs; completion, error and stopSpeedTest each reset it so a
     * later execute can start a new test.
     */
    private static SpeedTestSocket speedTestSocket;
    private static String testSpeedUrl;

    public SpeedTestService(OnAsyncTaskFinished asyncTaskFinished, OnSpeedTestProgress onSpeedTestProgress) {
        this.asyncTaskFinished = asyncTaskFinished;
        this.onSpeedTestProgress = onSpeedTestProgress;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // If a test is already running, this call starts nothing and returns at once.
        if(speedTestSocket == null) {
            speedTestSocket = new SpeedTestSocket();
            speedTestSocket.addSpeedTestListener(new ISpeedTestListener() {
                @Override
                public void onCompletion(SpeedTestReport report) {
                    speedTestSocket = null;
                    // Bits per second divided by one million gives Mb/s: 12345678 bit/s becomes
                    // 12.345678 and is formatted as "12.35Mb/s".
                    double finalSpeed = report.getTransferRateBit().doubleValue() / 1000000;
                    String speedFinal = String.format("%sMb/s", String.format(Locale.US, "%.2f", finalSpeed));
                    asyncTaskFinished.onFinished(speedFinal, "100%");
                }

                @Override
                public void onProgress(float percent, SpeedTestReport report) {
                    // Integer division drops the fraction, so 12345678 bit/s reports as "12Mb/s",
                    // while a progress of 42.5 is formatted as "42.50%".
                    long currentSpeed = report.getTransferRateBit().longValue() / 1000000;
                    String speed = String.format(Locale.US, "%.2f%%", report.getProgressPercent());
                    String speedProgress = String.format("%sMb/s", currentSpeed);
                    onSpeedTestProgress.currentProgress(speedProgress, speed);
                }

                @Override
                public void onError(SpeedTestError speedTestError, String errorMessage) {
                    speedTestSocket = null;
                    asyncTaskFinished.onFinished( "No Internet Connection, " + errorMessage, "-1%");
                }
            });
            speedTestSocket.startDownload(testSpeedUrl);
        }
        // The result is always null; every outcome arrives through the listener callbacks instead.
        return null;
    }

    public static void stopSpeedTest(){
        if(speedTestSocket != null){
            // Detaches the listener before the forced stop, then clears the field so a new test
            // can start.
            speedTestSocket.clearListeners();
            speedTestSocket.forceStopTask();
            speedTestSocket = null;
        }
    }

    public static void setTestSpeedUrl(String testSpeedUrl) {
        SpeedTestService.testSpeedUrl = testSpeedUrl;
    }
}
