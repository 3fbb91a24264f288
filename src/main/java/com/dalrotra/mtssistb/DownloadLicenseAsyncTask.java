/*
 * Fetches a DRM license off the main thread. The caller builds the task with an
 * OfflineLicenseHelper and a LicenseInterface listener, then executes it with a Format.
 * doInBackground asks the helper to download a license for that format, and onPostExecute passes
 * the resulting bytes to the listener on the UI thread. A DrmSessionException is logged and
 * becomes a null result, so listeners must accept null.
 */
package com.dalrotra.mtssistb;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;

public class DownloadLicenseAsyncTask extends AsyncTask<Format, Void, byte[]> {

    private static final String DEBUG_TAG = "ContentValues";

    private OfflineLicenseHelper localOfflineLicenseHelper;

    private LicenseInterface localLicenseInterface;

    /**
     * A null helper is only logged here, not rejected, and the task is still built with it.
     */
    public DownloadLicenseAsyncTask(OfflineLicenseHelper asyncOfflineLicenseHelper, LicenseInterface asyncLicenseInterface) {
        if (asyncOfflineLicenseHelper == null) {
            Log.d(DEBUG_TAG, "[LICENSE] Async TASK HELPER IS NULL!!!");
        }
        localOfflineLicenseHelper = asyncOfflineLicenseHelper;
        localLicenseInterface = asyncLicenseInterface;

        if (localOfflineLicenseHelper == null) {
            Log.d(DEBUG_TAG, "[LICENSE] Local Helper Async TASK HELPER IS NULL!!!");
        }
        else {
            Log.d(DEBUG_TAG, "[LICENSE] Local Helper Async TASK HELPER IS NOT NULL!!!");
        }
    }

    @Override
    protected byte[] doInBackground(Format... formats) {

        try {

            if (localOfflineLicenseHelper == null) {
                Log.d(DEBUG_TAG, "[LICENSE] LOCAL Offline Helper is NULL!!!");
            }
            Log.d(DEBUG_TAG, "[LICENSE] ALEX drmInitData[0] : " + formats[0].toString());
            // Only formats[0] is used; any further formats passed to execute are ignored.
            return localOfflineLicenseHelper.downloadLicense(formats[0]);
        } catch (DrmSession.DrmSessionException e) {
            Log.d(DEBUG_TAG, "[LICENSE Download async error:] ");
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(final byte[] license) {
        super.onPostExecute(license);
        // Runs on the UI thread; license is null when the download threw a DrmSessionException.
        localLicenseInterface.onLicenseDownloaded(license);

    }

    /**
     * Implemented by the task's owner to receive the downloaded license bytes.
     */
    public interface LicenseInterface {
        void onLicenseDownloaded(final byte[] license);

    }

}
