/*
 * Checks a server for a firmware update, downloads the package to a fixed file, shows download
 * progress and hands the package to the recovery system. onCreate calls OtaCheck, which starts a
 * background thread that gathers device properties and the MAC address, posts them to the update
 * server and parses the reply into otaRespArr and mInitCheck. A one-second main-thread loop in
 * updateProgressBar watches mInitCheck, starts the download once through RunOta, and tracks the
 * file length against the advertised size. The button's action depends on otaState: close, cancel
 * the download and exit, or verify and install.
 */
package com.dalrotra.mtssistb;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.RecoverySystem;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OtaUpdateActivity extends Activity {
    public Button mBtn;
    public TextView mProgressText;
    public ProgressBar mProgress;
    public Context mContext;

    /**
     * Built during field initialisation on the main thread, so every runnable posted here runs on
     * the UI thread and may touch views.
     */
    public final Handler progressHandler = new Handler();

    public static String TAG="RSET";
    public SharedPreferences ota_pref;
    public SharedPreferences.Editor ota_edit;
    public static final String updateStatus = "update_status";
    public static final String mypreference = "go4tv2";

    /**
     * The download, the progress poll, the MD5 check and the install all use this one path, so
     * deleting it resets the progress shown.
     */
    public static String FILE_PATH = "/data/update.zip";

    public int otaState = 0; // 0 je nista, 1 je download, 2 je update

    public Thread mThread = null;

    /**
     * The initial value is replaced by the "size" element in parseXml; progress and completion are
     * measured against it.
     */
    public long mFileSize = 440744253;

    public int mInitCheck = 0; // 1 je no ota, 2 je ota available

    public TextView mOtaTitle;

    /**
     * Only indexes 0 to 4 are written: version, url, size, md5sum and desc, in that order.
     */
    public String[] otaRespArr = new String[10];

    public Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgressBar();
        }
    };

    /**
     * Runs once a second on the main thread. It lets RunOta react to the result of the background
     * check, then turns the downloaded length into a percentage. It only stops rescheduling when
     * the file length equals mFileSize exactly.
     */
    public void updateProgressBar() {

        if(mInitCheck != 0) {
            RunOta();
        }

        long fSize = getFileSize();
        if(fSize > 0) {
            // The percentage is truncated, not rounded: with mFileSize 1000 and fSize 999 it is
            // 99.9, shown as 99%. So 100% only appears on an exact match.
            double exactPercent = (((double) fSize / mFileSize) * 100);
            int procent = (int) exactPercent;
            Log.d(TAG, "OTA FILE SIZE IS: "+fSize+" procent: "+procent+" EXACT: "+exactPercent);
            mProgress.setProgress(procent);
            mProgress.invalidate();
            String fin = "" + procent + "%";
            mProgressText.setText(fin);
        }
        // RunOta may already have posted this runnable. Removing pending copies before reposting
        // keeps a single one-second chain, not two.
        progressHandler.removeCallbacks(updateProgressAction);
        if (fSize != mFileSize) {
            progressHandler.postDelayed(updateProgressAction, 1000);
        }else{
            // Entering state 2 makes the next button press call applyOta.
            otaState = 2;
            mBtn.setText("ZAVRŠI");
            mBtn.requestFocus();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending progress tick so it cannot touch views after the activity is gone.
        progressHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Called on every tick once the check has finished. State 1 shows the up-to-date message and a
     * close button. State 2 starts the download.
     */
    public void RunOta(){
        if (mInitCheck == 1) {
            mOtaTitle.setText("KORISTITE NAJNOVIJU VERZIJU SOFTVERA");
            mProgress.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
            mBtn.setText("ZATVORI");
            mBtn.setVisibility(View.VISIBLE);
            mBtn.requestFocus();
        } else if (mInitCheck == 2) {
            // The otaState guard makes the download start only once, even though this method runs
            // every second.
            if(otaState == 0) {
                mOtaTitle.setText("NADOGRADNJA SOFTVERA");
                otaState = 1;
                // Clears any partial file first, so the size-based progress starts from 0.
                deleteOldOtaFile();
                mProgress.setMin(0);
                mProgress.setMax(100);
                mProgress.setProgress(0);
                mProgress.setIndeterminate(false);
                getOtaFile();
                progressHandler.postDelayed(updateProgressAction, 1000);
                mBtn.setText("OTKAŽI");
                mBtn.setVisibility(View.VISIBLE);
                mBtn.requestFocus();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.ota_update);
        mBtn = findViewById(R.id.otaBtn);
        mProgress = findViewById(R.id.otaProgressBar);
        mProgressText = findViewById(R.id.otaTextProgress);
        mOtaTitle = findViewById(R.id.otaTitle);
        mOtaTitle.setText("TEST VERZIJE SOFTVERA");
        mBtn.setVisibility(View.GONE);

        // The views must be bound before this call, because the first progress tick, one second
        // later, may call RunOta.
        OtaCheck();

        // The outer catch also absorbs exceptions from applyOta, such as a NumberFormatException
        // from an empty md5sum or size.
        mBtn.setOnClickListener(v -> {
            try {
                if (otaState == 0 && mInitCheck == 1) {
                    finish();
                } else if (otaState == 1) {
                    // Cancelling interrupts the download thread, stops the ticks, removes the
                    // partial file and ends the whole process through System.exit.
                    if(mThread != null) {
                        mThread.interrupt();
                    }
                    progressHandler.removeCallbacksAndMessages(null);
                    deleteOldOtaFile();
                    mBtn.setText("OK");
                    otaState = 0;
                    finish();
                    finishAffinity();
                    System.exit(0);
                } else if(otaState == 2) {
                    if(mThread != null) {
                        mThread.interrupt();
                    }
                    applyOta();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Looks for the interface named eth0 and formats its hardware address as uppercase
     * colon-separated hex, for example bytes 0x1A, 0x2B as "1A:2B". Other interfaces are ignored.
     */
    public String getMacAddr() {
        String interfaceMacAddr = "00:00:00:00:00:00";
        try {
            List<NetworkInterface> iList = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface iIterate : iList)
            {
                if (iIterate.getName().equalsIgnoreCase("eth0"))
                {
                    byte[] mac = iIterate.getHardwareAddress();

                    // A null hardware address returns the zero address at once, so the ip link
                    // fallback below is not tried in that case.
                    if (mac == null)
                        return interfaceMacAddr;

                    StringBuilder sb = new StringBuilder();
                    for (byte macPart : mac) {
                        sb.append(String.format("%02X:", macPart));
                    }

                    // Removes the colon left after the last byte.
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }

                    interfaceMacAddr = sb.toString();
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "SOME ERROR ON READING NETWORK INTERFACE");
        }

        // An empty byte array yields "", which has no colon, so this falls back to parsing ip
        // link, as the zero address also does.
        if(interfaceMacAddr.contentEquals("00:00:00:00:00:00") || !interfaceMacAddr.contains(":")) {
            interfaceMacAddr = getMacAddress();
        }
        return interfaceMacAddr;
    }

    /**
     * Runs getprop and scans lines of the form "[key]: [value]", returning the value of the first
     * line whose key equals the requested name.
     */
    public String getProperty(String property, String defaultValue) {
        List<String> lines = new ArrayList<>();
        Matcher matcher;
        // Both groups need at least one character, so a property with an empty value never matches
        // and the default is returned.
        Pattern pattern = Pattern.compile("\\[(.+)\\]: \\[(.+)\\]");
        Process process = null;

        try {
            process = Runtime.getRuntime().exec("getprop");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while((line = reader.readLine()) != null){
                lines.add(line);
                matcher = pattern.matcher(line);
                if(matcher.find()){
                    MatchResult result = matcher.toMatchResult();
                    if(result.group(1).equals(property)){
                        return result.group(2);
                    }
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // also closes its pipes, on the return from the loop too
            if (process != null) process.destroy();
        }

        // Reached when no line matched or the command failed.
        return defaultValue;
    }

    public long getFileSize() {
        File f = new File(FILE_PATH);
        // A missing path or a directory counts as size 0, which the progress loop shows as nothing
        // yet downloaded.
        if(!f.isFile()) {
            return 0;
        }

        return f.length();
    }

    /**
     * The thread is kept in mThread so the button handler can interrupt it.
     */
    public void getOtaFile() {
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadFiles();
            }
        });
        mThread.start();
    }

    /**
     * Streams the URL from otaRespArr[1] into FILE_PATH in 1 KB chunks. Progress is read from the
     * file length by another thread, not reported from here.
     */
    public void DownloadFiles() {
        try {
            Log.d(TAG, "WILL TRY DOWNLOAD FROM : "+otaRespArr[1]);
            URL aurl = new URL(otaRespArr[1]);
            try (InputStream is = aurl.openStream();
                 DataInputStream dis = new DataInputStream(is);
                 FileOutputStream fos_final = new FileOutputStream(new File(FILE_PATH))) {
                //Read Data From Stream
                byte[] fileData = new byte[1024];
                int count;
                int total_c = 0;
                while ((count = dis.read(fileData)) > 0) {
                    fos_final.write(fileData, 0, count);
                    total_c += count;
                }
                Log.d(TAG, "DOWNLOAD DONE WITH SIZE: "+total_c);
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "malformed url error", e);

        } catch (IOException e) {
            Log.e(TAG, "io error", e);
        } catch (SecurityException e) {
            Log.e(TAG, "security error", e);
        }
    }

    /**
     * Fills otaRespArr from the server XML and sets mFileSize from the size element. It returns 1
     * on success and 0 on any exception; OtaCheck ignores the return value and checks the url slot
     * instead.
     */
    public int parseXml(String xmlData) {

        Log.d(TAG, "USAO U PARSE XML: ");

        // Returns the type of current event: START_TAG, END_TAG, etc..
        int eventType = 0;

        // Clears the used slots so that values from an earlier reply cannot survive a reply that
        // omits them.
        otaRespArr[0] = "";
        otaRespArr[1] = "";
        otaRespArr[2] = "";
        otaRespArr[3] = "";
        otaRespArr[4] = "";
        
        try {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            XmlPullParser myparser = xmlFactoryObject.newPullParser();

            myparser.setInput(new StringReader(xmlData));

            eventType = myparser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Text and document events have no name, so the empty check skips them.
                String name = myparser.getName();
                Log.d(TAG, "NODE NAME IS: "+name);
                if (!TextUtils.isEmpty(name)) {
                    switch(eventType) {
                        case XmlPullParser.START_TAG:
                            Log.d(TAG, "Start element " + name);
                            if (name.equals("version"))
                                otaRespArr[0] = myparser.nextText();
                            else if (name.equals("url"))
                                otaRespArr[1] = myparser.nextText();
                            else if (name.equals("size")) {
                                otaRespArr[2] = myparser.nextText();
                                // A non-numeric size throws here and is caught by the generic
                                // handler, returning 0 with the earlier slots already filled.
                                mFileSize = Long.parseLong(otaRespArr[2]);
                            } else if (name.equals("md5sum"))
                                otaRespArr[3] = myparser.nextText();
                            else if (name.equals("desc")) {
                                otaRespArr[4] = myparser.nextText();
                            }

                            break;

                        case XmlPullParser.END_TAG:
                            Log.d(TAG, "End element " + name);
                            break;
                    }
                }
                eventType = myparser.next();
            }

        } catch (XmlPullParserException xmle) {
            Log.d(TAG, "PARSING XML ERROR");
            xmle.printStackTrace();
            return 0;
        } catch(Exception e) {
            return 0;
        }

        Log.d(TAG, "GO VALUES: "+otaRespArr[1] + " " + otaRespArr[2]);
        return 1;
    }

    /**
     * Hashes the file in 1 KB reads. It returns null if the file is missing or cannot be read.
     */
    private static String createMd5(File file) {
        byte[] fileData = new byte[1024];

        if(!file.exists()) {
            return null;
        }

        MessageDigest digest = null;
        FileInputStream in = null;
        try {
            digest = MessageDigest.getInstance("MD5");

            in = new FileInputStream(file);
            int fileLen = 0;
            while(true) {
                fileLen = in.read(fileData, 0 , fileData.length);

                if(fileLen == -1)
                    break;

                digest.update(fileData, 0, fileLen);
            }

            in.close();
        } catch (NoSuchAlgorithmException | FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                in.close();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
            return null;
        }

        byte[] digestBytes = digest.digest();

        // Treats the digest as a positive number, so the lowercase hex has no leading zeros: a
        // digest starting with byte 0x0A gives a string starting "a".
        BigInteger digestBigInt = new BigInteger(1, digestBytes);
        Log.v(TAG, digestBigInt.toString(16) + "");
        return digestBigInt.toString(16);
    }

    public void deleteOldOtaFile() {
        File f = new File(FILE_PATH);
        if(f.exists()) {
            try {
                f.delete();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Compares the given hex MD5 with the file's digest. Both sides pass through BigInteger, so
     * leading zeros and letter case do not matter.
     */
    public static boolean checkMd5(String md5, File updateFile) {
        boolean checkSuccess = false;
        String calculatedDigest = createMd5(updateFile);

        // For example "00ABcd…" becomes "abcd…", matching createMd5's form. An empty or non-hex
        // md5 throws NumberFormatException to the caller.
        String md5Str = new BigInteger(md5, 16).toString(16);

        if (md5Str.equalsIgnoreCase(calculatedDigest)) {
            checkSuccess = true;
            Log.d(TAG, "md5sum = " + calculatedDigest + "Md5=" + md5);
        } else {
            checkSuccess = false;
            Log.d(TAG, " not equals md5sum = " + calculatedDigest + "Md5=" + md5);
        }
        return checkSuccess;
    }

    /**
     * Installs only when the file length equals the advertised size and the MD5 matches.
     * Otherwise, or on a bad signature, it closes the activity.
     */
    public void applyOta() {
        boolean md5OK;
        File f = new File(FILE_PATH);
        md5OK = checkMd5(otaRespArr[3], f);
        long fSize = getFileSize();
        long xmlfSize = Long.parseLong(otaRespArr[2]);

        if (fSize == xmlfSize && md5OK) {
            try {
                // A null certificate file makes RecoverySystem check the signature against the
                // system's default certificates.
                RecoverySystem.verifyPackage(f, null, null);
                // On success the device reboots into recovery, so nothing after this runs.
                RecoverySystem.installPackage(mContext, f);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GeneralSecurityException e) {
                Log.d(TAG, "PACKAGE SIGNATURE NOT VALID");
                e.printStackTrace();
                finish();
            }
        } else {
            Log.d(TAG, "THERE IS ERROR HERE MD5OK: "+md5OK);
            finish();
        }
    }

    /**
     * Resets the result to 0 ("still checking") and starts the poll, then does the network work
     * off the main thread. mInitCheck stays 0 if the reply is neither "noupdate" nor has an http
     * url, so RunOta never acts and the button stays hidden.
     */
    public void OtaCheck() {
        mInitCheck = 0;

        deleteOldOtaFile();

        progressHandler.postDelayed(updateProgressAction, 1000);
        Thread otaTestThread = new Thread(() -> {
            try {
                String firmware = getProperty("ro.product.firmware", "");
                String serialNumber = getProperty("ro.serialno", "");
                String device = getProperty("ro.product.device", "");
                String model = getProperty("ro.product.model", "");
                String mac = getMacAddr();
                /* Post parametri prema OTA serveru */
                final String POST_PARAMS = "firmware=" + firmware + "&sn=" + serialNumber + "&device=" + device + "&model=" + model + "&mac=" + mac;

                String otaResponse = otaUpdateExist(POST_PARAMS); // "noupdate" || "<version>version</version><url>url</url><size>size</size><md5sum>md5sum</md5sum><desc>desc</desc>"
                Log.d(TAG, "RUNING OTA UPDATE WITH: "+POST_PARAMS);
                Log.d(TAG, "OTA RESPONSE IS: " + otaResponse);
                if (otaResponse.equals("noupdate")) {
                    mInitCheck = 1;
                } else {
                    parseXml(otaResponse);
                    // Only a url starting with "http" enables the download; a parsed reply without
                    // one leaves mInitCheck at 0.
                    if (otaRespArr[1].startsWith("http")) {
                        Log.d(TAG, "OtaCheck: "+otaRespArr[1].substring(0,4));
                        mInitCheck = 2;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        otaTestThread.start();
    }

    /**
     * Parses "ip link" output. The line after an entry mentioning eth0 holds "link/ether" followed
     * by the address.
     */
    public String getMacAddress(){
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ip link");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line, prev = "";
            while ((line = reader.readLine()) != null) {
                if(line.contains("link/ether ") && prev.contains("eth0")){
                    // 11 is the length of "link/ether ". A line like "link/ether 02:00:00:aa:bb:cc
                    // brd ff:ff:ff:ff:ff:ff" gives the lowercase "02:00:00:aa:bb:cc".
                    return line.substring(line.indexOf("link/ether ")+11).split(" ")[0];
                }
                prev = line;
            }
        } catch (IOException e) {
            Log.d(TAG, "getMacAddress: error "+e.getMessage());
        } finally {
            if (process != null) process.destroy();
        }
        return "00:00:00:00:00:00";
    }

    /**
     * POSTs the device parameters as a form body to the URL in ro.product.otaupdateurl and returns
     * the body with line breaks removed.
     */
    public String otaUpdateExist(String postParams) {

        HttpsURLConnection httpsURLConnection = null;
        String response = "";

        try {
            // If the property is unset, no request is made and the empty response below becomes
            // "noupdate".
            String otaUrlString = getProperty("ro.product.otaupdateurl", "none");

            Log.d(TAG, "otaUpdateExist: OTA URL "+  otaUrlString);

            if(!otaUrlString.equals("none")) {
                URL otaUrl = new URL(otaUrlString);
                // The cast requires an https URL; a ClassCastException is not caught here and ends
                // OtaCheck's thread with mInitCheck still 0.
                httpsURLConnection = (HttpsURLConnection) otaUrl.openConnection();

                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setDoOutput(true);
                httpsURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                httpsURLConnection.setConnectTimeout(10000);
                httpsURLConnection.setReadTimeout(10000);

                PrintWriter wr = new PrintWriter(httpsURLConnection.getOutputStream());

                wr.println(postParams);
                wr.close();

                BufferedReader br = null;

                br = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()), 8 * 1024);

                String strLine = null;

                // Lines are joined without separators, so the XML reaches parseXml as a single
                // line.
                while ((strLine = br.readLine()) != null) {
                    response += strLine;
                }
                br.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (httpsURLConnection != null) httpsURLConnection.disconnect();
        }

        Log.d(TAG, "ODGOVOR OD OTE JE: "+response);
        // Any reply shorter than 4 characters, including the empty string left by a network error,
        // is treated as no update.
        if(response.length() < 4) {
            return "noupdate";
        }

        return response;

    }
}
