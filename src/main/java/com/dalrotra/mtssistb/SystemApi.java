/*
 * Collects device identity (brand, model, serial, firmware, a MAC address or a composite Android
 * ID), sends it in an init request to a provider backend, and stores the server settings from the
 * reply in the private "DALROTRA_PREF" preferences that other methods here read back. getInitUrl
 * drives the main path. It gathers identity through getMacAddr, getSerial and getFwRelease, which
 * fall back to getProperty's getprop parsing, then posts JSON through sendHttpJSON2. It then
 * writes keys such as distType, mac_address_approved, appURL and the OTA fields, which isHybrid,
 * getDeviceId and isSystemAppForWebAppInterface read later. Other methods change the screen-off
 * timeout, sleep, reboot, shut down or wipe the device, and classify how the app is installed.
 * Each instance keeps the Context it was built with and uses it for preferences, system services
 * and settings.
 */
package com.dalrotra.mtssistb;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HardwarePropertiesManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device and platform helpers for the app: shared preferences under "DALROTRA_PREF", system
 * properties read through getprop, network identity, power and screen timeout control, and the
 * init call to the provider API. Most methods catch failures and return a default value instead of
 * throwing.
 */
public class SystemApi {

    MainActivity myActivity;
    public String mojPomLog = "";
    /**
     * Gates two outputs: showMessage shows toasts when this is above 0, and log2file writes only
     * when it is exactly 2. At 0 both are off.
     */
    public int logDebug = 0;
    public String debugFilePath = "/data/systemLogFile.txt";
    /**
     * Default base for the init request, used when the preferences hold no initURL override;
     * getInitUrl appends the MAC address and "/init" to it.
     */
    public String initURL = "https://api-1.tvprovider.example/api/client/device/";
    /**
     * myLog prints only while this is above 0.
     */
    public int log_level = 0;
    /**
     * Result of the last checkMWAvailable call; it stays false until a status reply holds both
     * success and srv_epoch.
     */
    private boolean isMWAvailable = false;


    /**
     * Source of preferences, system services, settings and the content resolver for every instance
     * method; set once by the constructor.
     */
    Context myContext;

    SystemApi(Context context) {
        myContext = context;
    }


    /**
     * Stores 3000 ms connect and read defaults as JVM system properties; a failure is only logged.
     * The two HTTP helpers below set their own per-connection timeouts.
     */
    public void setAllTimeout() {
        try {

            System.setProperty("sun.net.client.defaultConnectTimeout", "3000");
            System.setProperty("sun.net.client.defaultReadTimeout", "3000");
        } catch (Exception e) {
            Log.d(TAG, "DEMO_TIMEOUT SET PROBLEM");
        }

    }

    /**
     * Returns 1 only when the stored distType, written by getInitUrl from distribution_type, is
     * exactly "DVB-C"; any other value or a missing key gives 0. getDeviceId chooses the MAC
     * address on 1 and the brand.model.id string otherwise.
     */
    public int isHybrid () {
        if (getSharedVar("distType") != null) {
            if (getSharedVar("distType").contentEquals("DVB-C")) {
                Log.d(TAG, "R_DIST TYPE: " + getSharedVar("distType"));
                return 1;
            } else {
                return 0;
            }
        } else {
            return 0;
        }

    }

    /**
     * Writes with apply, so a read right after sees the new value from memory while the disk write
     * happens later. A null value removes the key, which is how getInitUrl clears appURL; any
     * exception is swallowed.
     */
    public void setSharedVar(String myKey, String myVal) {

        try {
            SharedPreferences sharedPref = myContext.getSharedPreferences("DALROTRA_PREF", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString(myKey, myVal);
            editor.apply();
        } catch (Exception e) {

        }

    }

    /**
     * Unlike the string overload, this has no try block, so a failure here reaches the caller.
     */
    public void setSharedVar(String myKey, boolean myVal) {

        SharedPreferences sharedPref = myContext.getSharedPreferences("DALROTRA_PREF", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(myKey, myVal);
        editor.apply();

    }


    /**
     * Returns null for an absent key. If the key holds a boolean, such as mac_address_approved,
     * getString throws ClassCastException; the catch then leaves null as the result.
     */
    public String getSharedVar(String myKey) {

        String myVal = null;
        SharedPreferences sharedPref = myContext.getSharedPreferences("DALROTRA_PREF", Context.MODE_PRIVATE);
        try {
            if (sharedPref.contains(myKey)) {
                myVal = sharedPref.getString(myKey, null);

            } else {
                return null;
            }

        } catch (Exception e) {

        }

        return myVal;
    }

    public String getBrand() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    /**
     * UCA-BI60R devices use the stored casCard value, which is null if it was never saved; other
     * models read ro.serialno, which is an empty string when getprop lacks it. The initial "0"
     * survives only if an exception is thrown before either assignment.
     */
    public String getSerial() {
        String myStr = "0";
        try {
            if (getModel().equals("UCA-BI60R")) {
                myStr = getSharedVar("casCard");
                Log.d(TAG,"CAS card: "+getSharedVar("casCard")+" casIrd: "+getSharedVar("casIrd")+" casCaId: "+getSharedVar("casCaId"));
            } else {
                myStr = getProperty("ro.serialno", "");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return myStr;
    }

    /**
     * getProperty catches its own failures, so this returns the property value or an empty string.
     */
    public String getDevice() {
        String myStr = "0";
        try {
            myStr = getProperty("ro.product.device", "");
        } catch (Exception e) {

        }
        return myStr;
    }

    public String getOsRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Firmware number as a long: UCA-BI60R devices parse ro.build.version.incremental, other
     * models ro.product.firmware. A non-numeric value such as "eng.1234" makes parseLong throw,
     * and the result stays 0. A missing property also gives 0, by parsing the default "0".
     */
    public long getFwRelease() {

        long fwRel = 0;

        try {

            if ( Build.MODEL.compareTo("UCA-BI60R") == 0) {

                // Each getProperty call starts its own getprop process, so logging the value here
                // reads the full property list a second time.
                Log.d(TAG, "FIRMWARE JE: "+getProperty("ro.build.version.incremental", "0"));
                fwRel = Long.parseLong(getProperty("ro.build.version.incremental", "0"));
            } else {
                fwRel = Long.parseLong(getProperty("ro.product.firmware", "0"));
            }

        } catch (Exception e) {
            Log.d(TAG, "COULD NOT READ FIRMWARE FROM OS");

        }

        Log.d(TAG, "__ FOUND FIRMWARE: "+fwRel);

        return fwRel;
    }

    public int getSdkVersion() {

        return android.os.Build.VERSION.SDK_INT;
    }


    /**
     * Builds an identifier through fallbacks. First comes the eth0 hardware address from the Java
     * interface list, then the Android ID, then the ro.boot.mac property, then the ip link output
     * from getMacAddress. Each later step runs only while the value is still all zeros or contains
     * no colon. An Android ID has no colons, so the next check goes on to ro.boot.mac, and an
     * empty property value in turn leads to getMacAddress.
     */
    public String getMacAddr() {

        String macRet = "00:00:00:00:00:00";

        try {

            List<NetworkInterface> interfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaceList) {
                Log.d(TAG, "TOMATESTIRA networkInterface: "+intf);
                if (intf.getName().equalsIgnoreCase("eth0")) {
                    byte[] mac = intf.getHardwareAddress();
                    intf.getInetAddresses();

                    if (mac != null ) {
                            StringBuilder buf = new StringBuilder();

                            // Each byte becomes two uppercase hex digits plus a colon; %X treats
                            // the byte as unsigned, so -1 prints as FF. Six bytes give
                            // "00:1A:2B:3C:4D:5E:", and the line below drops the trailing colon.
                            for (int i = 0, mlen = mac.length; i < mlen; i++)
                                buf.append(String.format("%02X:", mac[i]));
                            if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                            macRet = buf.toString();
                    }

                }
                Log.d(TAG, "NET INTERFACE INFO - " + intf.getName() + " MAC: " + macRet);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, "SOME ERROR ON READING NETWORK INTERFACE: "+ex);
        }


        //try for Android ID
        if (macRet.contentEquals("00:00:00:00:00:00")) {
            try {
                String android_id = Settings.Secure.getString(myContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                Log.d(TAG, "MAC ZERO ANDROID ID: "+android_id);
                macRet = android_id;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The checks use contentEquals and contains on macRet, so a null Android ID from the step
        // above throws NullPointerException here, outside any try.
        if (macRet.contentEquals("00:00:00:00:00:00") || !macRet.contains(":")) {
             macRet = getProperty("ro.boot.mac", "");
        }

        if (macRet.contentEquals("00:00:00:00:00:00") || !macRet.contains(":")) {
             macRet = getMacAddress();
        }


        return macRet;
    }



    /**
     * Runs the ip link command and returns the first field after "link/ether " on the line that
     * directly follows a line mentioning eth0. ifCount works as a one-line flag: an eth0 line sets
     * it and any other line clears it. For "2: eth0: <...>" followed by "    link/ether
     * 00:11:22:33:44:55 brd ff:ff:ff:ff:ff:ff", the result is 00:11:22:33:44:55. It returns the
     * all-zero default when no such line appears or the command fails.
     */
    public String getMacAddress(){

        String macOTT = "00:00:00:00:00:00";
        Process proc = null;

        try {
            proc = Runtime.getRuntime().exec("ip link");
            BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line;
            int ifCount = 0;
            // the "link/ether" line following the eth0 line holds its MAC
            while ((line=br.readLine()) != null) {
                // The flag test comes before the eth0 test below, so the link/ether line is judged
                // by the flag set from the previous line.
                if (line.contains("link/ether ") && ifCount>0) {
                    // Adding 11, the length of "link/ether " with its trailing space, makes the
                    // substring start at the MAC address.
                    int idx = line.indexOf("link/ether ")+11;
                    String macLine = line.substring(idx);
                    String[] macLineArr = macLine.split(" ");
                    return macLineArr[0];
                }
                if (line.contains("eth0")) {
                    ifCount = 1;
                } else {
                    ifCount = 0;
                }
            }
        } catch (IOException e){
            Log.d(TAG, "getMacAddress: error "+ e.getMessage());
        } finally {
            // also closes its pipes, on the return from the loop too
            if (proc != null) proc.destroy();
        }

        return macOTT;
    }

    /**
     * Returns "yes" when the app holds WRITE_SETTINGS or the product name is vip7300gb, and "no"
     * otherwise; the ternary is the negation of "not vip7300gb and no permission". Each call runs
     * getprop through getProductName. setSleepPref returns early on "no".
     */
    public String isSystemApp() {
        boolean brightness_perm = false;

        boolean SDKpermissionOK = myContext.checkSelfPermission(
                Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        if(SDKpermissionOK) {
            brightness_perm = true;
        }

        boolean yes_no = ( !getProductName().equals("vip7300gb") && (brightness_perm == false) ) ? false : true;

        String statusSystemApp = "no";
        if(yes_no)
            statusSystemApp = "yes";
        else
            statusSystemApp = "no";

        return statusSystemApp;
    }

    /**
     * Returns "no" only when getInitUrl has not stored mac_address_approved as true and
     * isSystemApp also says no; either one passing gives "yes".
     */
    public String isSystemAppForWebAppInterface() {

        if (!getSharedVarBoolean("mac_address_approved") && !isSystemApp().contentEquals("yes")) {
            return "no";
        }

        return "yes";
    }

    /**
     * Wraps getAndroidId so that any exception, such as a null Android ID failing the replace
     * call, yields an empty string.
     */
    public String getID() {

        String myStr = "";
        try {
            myStr = getAndroidId();

            Log.d(TAG, "DEMO DEVICE ID: "+myStr);

        } catch (Exception e) {
        }
        return myStr;


    }

    /**
     * Uses the active network's type name to choose interfaces. On Ethernet only eth0 addresses
     * count; otherwise any non-loopback interface except eth0 counts. The first address whose text
     * has no colon, meaning IPv4, is returned. IPv6 candidates are passed over, and if nothing
     * qualifies the result is 127.0.0.1. An empty string comes back only when there is no active
     * network.
     */
    public String getIpAddr() {


        String retStr = "";

        ConnectivityManager connManager = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        if(networkInfo == null) {

            return retStr;
        }

        try {

            String nwName = networkInfo.getTypeName();

            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) continue;
                    switch (nwName) {
                        case "Ethernet":
                            if (intf.getName().equals("eth0")) {
                                retStr = addr.getHostAddress().toUpperCase();
                                if (!retStr.contains(":")) {return retStr;};
                            }
                            break;
                        default:

                            // For networks other than Ethernet, eth0 addresses are skipped.
                            if (nwName.equals("Ethernet") || intf.getName().equals("eth0")) continue;
                                retStr = addr.getHostAddress().toUpperCase();
                                if (!retStr.contains(":")) {return retStr;};
                            break;
                    }

                }
            }


        } catch (Exception ex) {

        }
        return "127.0.0.1";
    }


    /**
     * Schedules goToSleep 2000 ms later. new Handler() binds to the calling thread's Looper and
     * throws without one, so this must be called from a thread that has a Looper, such as the main
     * thread.
     */
    public void setDeviceStandBy() {

        new Handler().postDelayed(new Runnable() {
            public void run() {

                goToSleep(myContext); //go to stand by

            }
        }, 2000);

    }

    /**
     * PowerManager.reboot requires the REBOOT permission; without it the platform throws
     * SecurityException, which is not caught here.
     */
    public void rebootDevice() {

            PowerManager pm;
            pm = (PowerManager) myContext.getSystemService(Context.POWER_SERVICE);

            pm.reboot("App controled reboot");

    }

    /**
     * Starts the platform's internal shutdown request activity with confirmation turned off.
     * FLAG_ACTIVITY_NEW_TASK is needed because myContext may not be an Activity.
     */
    public void setShutDown() {

        Intent shutdownIntent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
        shutdownIntent.putExtra("android.intent.extra.KEY_CONFIRM", false);
        shutdownIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(shutdownIntent);

    }

    /**
     * Calls PowerManager.goToSleep(long) through reflection, since it is not part of the public
     * SDK; the uptime value is the time of the request. A failure inside the call, such as a
     * SecurityException, arrives wrapped in InvocationTargetException and is only printed.
     */
    public static void goToSleep(Context context) {

        PowerManager powerManager = (PowerManager)
                context.getSystemService(Context.POWER_SERVICE);

        try {

            Method m = powerManager.getClass().getMethod("goToSleep", long.class);
            m.invoke(powerManager, SystemClock.uptimeMillis());
        } catch (IllegalAccessException | InvocationTargetException
                | NoSuchMethodException e) {
            e.printStackTrace();

        }
    }



    /**
     * Joins brand, model and Android ID with dots after removing spaces: brand "Foo Bar", model "X
     * 1" and ID "abc123" give "FooBar.X1.abc123". A null Android ID throws NullPointerException at
     * the replace call; getID catches it.
     */
    public  String getAndroidId(){


        String brand = getBrand();
        brand = brand.replace(" ","");

        String model = android.os.Build.MODEL;
        model = model.replace(" ","");

        String android_id = Settings.Secure.getString(myContext.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        android_id = android_id.replace(" ","");

        String deviceUniqueIdentifier = brand + "." + model + "." + android_id;
        Log.d(TAG, "DEMO androidID: "+deviceUniqueIdentifier);
        return deviceUniqueIdentifier;
    }


    /**
     * Posts device identity to the init endpoint and copies the reply into preferences. Returns -1
     * when the request JSON can't be built or the reply can't be parsed. Returns -2 when the reply
     * lacks distribution_type, after storing mac_address_approved as false. Otherwise it returns 1
     * if a non-empty appURL was stored and 0 if not. It blocks on network I/O, which Android
     * refuses on the main thread.
     */
    public int getInitUrl() {

        // Clearing appURL first makes the final check reflect only this reply, not a value left
        // over from an earlier run.
        setSharedVar("appURL", null);

        int initOK = 0;

        String mac, brand, model, serialNum;
        long fwRelease;

        int sdkVer;
        // A stored initURL preference overrides the field default.
        String endpointUrl = myContext.getSharedPreferences("DALROTRA_PREF", Context.MODE_PRIVATE).getString("initURL", initURL);
        String osRelease = "";

        mac = getMacAddr();
        brand = getBrand();
        model = getModel();
        serialNum = getSerial();
        fwRelease = getFwRelease(); //TODO protect from >2^32-1
        sdkVer = getSdkVersion();
        osRelease = getOsRelease();

        //endpoint added together with MAC
        endpointUrl = endpointUrl + mac + "/init";

        // urlParams feeds only the log line below; the request body is the JSON object.
        String urlParams = "mac="+mac;
        urlParams += "&serial="+serialNum;
        urlParams += "&brand="+brand;
        urlParams += "&model="+model;
        urlParams += "&fwrelease="+fwRelease;
        urlParams += "&sdkver="+sdkVer;

        Log.d(TAG,"API URL : "+endpointUrl+" params: "+urlParams);

        // fw_version is sent as a JSON number, and os_type as "Android" joined to the release,
        // e.g. "Android11".
        JSONObject jsonObjSend = new JSONObject();
        try {
            jsonObjSend.put("mac", mac);
            jsonObjSend.put("serial", serialNum);
            jsonObjSend.put("brand", brand);
            jsonObjSend.put("model", model);
            jsonObjSend.put("fw_version", fwRelease);
            jsonObjSend.put("os_type", "Android"+osRelease);
        } catch (org.json.JSONException ex) {
            Log.d(TAG, "PROBLEM JSON");
            return -1;
        }

        // A non-200 reply comes back as the text "403", which parses as a number rather than an
        // object and gives -1. An I/O error yields "{}", which parses but lacks distribution_type
        // and gives -2.
        String jsonString = sendHttpJSON2(endpointUrl, jsonObjSend.toString());

        try {
            Log.d(TAG, "JSON RESPONSE: "+jsonString);
            JSONObject jsonObject = new JSONObject(jsonString);

            if (jsonObject.has("success")) {
                Log.d(TAG, "initSuccess: "+jsonObject.getString("success")+" FROM sysAPI");
                setSharedVar("initSuccess", jsonObject.getString("success"));
            }
            // Returning here skips every server URL below, so on -2 appURL stays cleared.
            if (!jsonObject.has("distribution_type")) {
                setSharedVar("mac_address_approved", false);

                return -2;
            } else {
                setSharedVar("distType", jsonObject.getString("distribution_type"));
                setSharedVar("mac_address_approved", true);
            }

            if (jsonObject.has("customer_guid")) {
                Log.d(TAG, "customer_guid: "+jsonObject.getString("customer_guid")+" FROM sysAPI");
                setSharedVar("customer_guid", jsonObject.getString("customer_guid"));
            }

            if (jsonObject.has("app_server") ) {

                setSharedVar("appURL",  (jsonObject.getString("app_server")));

            }

            if (jsonObject.has("api_server") ) {

                setSharedVar("apiURL",  (jsonObject.getString("api_server")));
                setSharedVar("apiEndpoint",  (jsonObject.getString("api_server")));

            }

            if (jsonObject.has("data_server") ) {

                setSharedVar("dataURL",  (jsonObject.getString("data_server")));

            }

            if (jsonObject.has("drm_server") ) {

                // getJSONObject throws when drm_server is not an object, ending init with -1; the
                // widevine URL is stored with a fixed query string appended.
                setSharedVar("widevineUrl", jsonObject.getJSONObject("drm_server").getString("widevine")+"?pX=E5625E");

            }

            if (jsonObject.has("ota_server") ) {

                // If ota_server is null or not an object, getJSONObject throws and init returns
                // -1, although keys stored above this point stay saved.
                JSONObject jsonObject2 = jsonObject.getJSONObject("ota_server");

                if (jsonObject2.has("version") && !jsonObject2.isNull("version") ){
                    setSharedVar("otaFwVersion", Long.toString(jsonObject2.getLong("version")));

                }

                if (jsonObject2.has("endpoint") && !jsonObject2.isNull("endpoint")) {
                    // The OTA file URL is data_server joined to the endpoint; if data_server is
                    // missing, getString throws and init returns -1.
                    setSharedVar("otaFileUrl", jsonObject.getString("data_server") + jsonObject2.getString("endpoint"));

                }
                if (jsonObject2.has("filename") && !jsonObject2.isNull("filename")) {
                    setSharedVar("otaFileName", jsonObject2.getString("filename"));

                }

                if (jsonObject2.has("filename_md5") && !jsonObject2.isNull("filename_md5") ){
                    setSharedVar("otaFileHash", jsonObject2.getString("filename_md5"));
                }

                if (jsonObject2.has("file_size") && !jsonObject2.isNull("file_size")) {
                    // Numbers are saved as decimal text, since every preference value read by
                    // getSharedVar is a string.
                    setSharedVar("otaFileSize", Integer.toString(jsonObject2.getInt("file_size")) );
                }

            }

            if (jsonObject.has("launcher_app")) {

                JSONObject jsonObjectLA = jsonObject.getJSONObject("launcher_app");
                if (jsonObjectLA.has("package_name") && !jsonObjectLA.isNull("package_name") ){
                    setSharedVar("launcherAppPckName", jsonObjectLA.getString("package_name"));

                }

                if (jsonObjectLA.has("version_name") && !jsonObjectLA.isNull("version_name") ){
                    setSharedVar("launcherVersionName", jsonObjectLA.getString("version_name"));

                }

                if (jsonObjectLA.has("version_code") && !jsonObjectLA.isNull("version_code") ){
                    setSharedVar("launcherVersionCode", Integer.toString(jsonObjectLA.getInt("version_code")) );
                }

                if (jsonObjectLA.has("endpoint") && !jsonObjectLA.isNull("endpoint") ){
                    setSharedVar("launcherAppFileUrl", jsonObject.getString("data_server") + jsonObjectLA.getString("endpoint"));

                }

                if (jsonObjectLA.has("filesize") && !jsonObjectLA.isNull("filesize") ){
                    setSharedVar("launcherAppFileSize", Integer.toString(jsonObjectLA.getInt("filesize")) );

                }

            }

        } catch (org.json.JSONException ex) {
            Log.d(TAG, "__ GRESKA INIT JSON: "+ex.getMessage());
            return -1;
        }
        // Both null and empty count as no app server, so a reply with "app_server": "" gives 0.
        if (this.getSharedVar("appURL") == null || this.getSharedVar("appURL").compareTo("") == 0) {
            initOK = 0;
        } else {
            initOK = 1;
        }

        return initOK;

    }

    /**
     * Absent keys give false. If the key holds a string, getBoolean throws ClassCastException,
     * which is printed, and the result stays false.
     */
    public boolean getSharedVarBoolean(String myKey) {


        Boolean myVal = false;
        SharedPreferences sharedPref = myContext.getSharedPreferences("DALROTRA_PREF", Context.MODE_PRIVATE);
        try {
            if (sharedPref.contains(myKey)) {
                myVal = sharedPref.getBoolean(myKey, false);
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return myVal;


    }

    /**
     * For GET, non-empty params are appended after "?"; for POST they are sent as a form-encoded
     * body. Any non-200 status returns the text "403", an IOException returns an empty string, and
     * a 200 body is read fully as UTF-8. An http URL makes the HttpsURLConnection cast throw
     * ClassCastException, which this catch does not cover.
     */
    public String sendHttpRequest(String surl, String params, String method) {

        String result = "";

        try {


            if (method.compareTo("GET") == 0 && params.compareTo("") != 0) {
                surl = surl + "?" + params;
            }

            Log.d(TAG, "MY URL: "+surl);

            URL url = new URL(surl);

            HttpsURLConnection urlConnection;
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(1500);
            urlConnection.setReadTimeout(3000);
            urlConnection.setRequestMethod(method);


            if (method.compareTo("POST") == 0 && params.compareTo("") != 0) {


                urlConnection.setDoOutput(true);   //set to true when posting(uploading) data.
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream out = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write(params);
                writer.flush();
                writer.close();
                out.close();

            } else if (method.compareTo("GET") == 0) {

                urlConnection.setDoOutput(false);
                urlConnection.setDoInput(true);
            }

            // getResponseCode sends the request and waits for the status; the next call reuses the
            // cached code.
            Log.d(TAG, "RESP CODE: "+String.valueOf(urlConnection.getResponseCode()) );

            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                // The 10 MiB figure only sizes the StringWriter's initial buffer; it does not cap
                // the body.
                result = copyStreamToString(urlConnection.getInputStream(), 10 * 1024 * 1024, "UTF-8");

            } else {

                return "403";
            }
        } catch (IOException e) {

            e.printStackTrace();

        }

        return result;

    }

    /**
     * Always POSTs params as a JSON body, with a 1500 ms connect and 3000 ms read timeout. It
     * returns the reply text on 200, "403" for any other status, and "{}" on an IOException, so
     * getInitUrl can tell the last two apart only by how parsing fails.
     */
    public String sendHttpJSON2(String surl, String params) {

        String result;

        try {

            URL url = new URL(surl);

            HttpsURLConnection urlConnection;
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(1500);
            urlConnection.setReadTimeout(3000);
            urlConnection.setRequestMethod("POST");


                urlConnection.setDoOutput(true);   //set to true when posting(uploading) data.
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                OutputStream out = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write(params);
                writer.flush();
                writer.close();
                out.close();


            Log.d(TAG, "RESP CODE: "+String.valueOf(urlConnection.getResponseCode()) );

            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                result = copyStreamToString(urlConnection.getInputStream(), 10 * 1024 * 1024, "UTF-8");

            } else {

                return "403";
            }
        } catch (IOException e) {
            result = "{}";
            e.printStackTrace();

        }

        return result;

    }

    /**
     * Sets isMWAvailable from a GET to the status URL, taken from the statusURL preference or the
     * built-in default. Only a JSON object with both success and srv_epoch counts as available;
     * "403", an empty reply or malformed text gives false. The request runs on the calling thread.
     */
    public void checkMWAvailable() {

        String surls = myContext.getSharedPreferences("DALROTRA_PREF", Context.MODE_PRIVATE).getString("statusURL", "https://api-1.tvprovider.example/api/server/status");

        String respStr =  sendHttpRequest((surls), "", "GET");


        try {


            Log.d(TAG, "CHECK AVAILABILITY JSON RESPONSE: "+respStr);
            try {
                JSONObject jsonObj = new JSONObject(respStr);

                if (jsonObj.has("success") && jsonObj.has("srv_epoch"))
                    isMWAvailable = true;
                else
                    isMWAvailable = false;
            } catch (JSONException ex) {
                isMWAvailable = false;
            }

        } catch (Exception e) {
            isMWAvailable = false;


        }
    }

    public boolean isMWAvailable() {

        return isMWAvailable;
    }



    /**
     * Reads the stream to its end in 20 KiB chunks and returns the text; the stream is left open
     * for the caller. A negative size estimate is raised to 0, because StringWriter rejects a
     * negative capacity.
     */
    public static String copyStreamToString(InputStream is, int sizeEstimate, String charset) throws IOException {


        Reader reader;

        if (charset == null) {
            reader = new InputStreamReader(is); // using default charset (ok as we read until EOF)
        } else {
            reader = new InputStreamReader(is, charset);
        }

        StringWriter writer = new StringWriter(Math.max(0, sizeEstimate));


        char[] chars = new char[20 * 1024];
        int read;
        while ((read = reader.read(chars)) != -1) {
            writer.write(chars, 0, read);
        }
        return writer.toString();
    }

    /**
     * Converts SCREEN_OFF_TIMEOUT from milliseconds to whole hours by integer division: 14400000
     * ms gives 4, and anything under an hour, such as 30 minutes, gives 0. If the setting can't be
     * read, the result is the default 12.
     */
    public int getSleepPref() {

        int prefSleepTime = 12;
        try {

            ContentResolver cResolver = myContext.getContentResolver();

            prefSleepTime=Settings.System.getInt(cResolver, Settings.System.SCREEN_OFF_TIMEOUT)/3600/1000; // in hours
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "__ SCREEN OFF TIMEOUT: "+prefSleepTime);
        return prefSleepTime;
    }

    /**
     * Sets the screen-off timeout to 1000 ms, so the screen turns off after one second without
     * input. The value stays until setSleepPref or setFirstSleepPref writes another; a refused
     * write is caught and logged.
     */
    public void setSleepNow(){

        try {

            boolean setOK = android.provider.Settings.System.putInt(myContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000);
            Log.d(TAG, "__ SCREEN SET TIMEOUT 1s: "+setOK);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "__ SCREEN SET TIMEOUT FAILED ");
        }

    }

    /**
     * Acquires and at once releases a dim wake lock; acquiring needs the WAKE_LOCK permission, and
     * any failure is printed.
     */
    public void standByNow() {
        try {
            PowerManager powerManager = (PowerManager) myContext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock myLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
            myLock.acquire();
            myLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes hours and writes hours*3600*1000 ms, so 4 gives 14400000. Returns the previous timeout
     * in whole hours, 24 if reading failed, or 0 without writing when isSystemApp says no. Inputs
     * above 596 overflow int. A failed read skips the write too, since both are in one try.
     */
    public int setSleepPref(int inSleepTime){

        int prefSleepTime = 24;

        if (isSystemApp().contentEquals("no") ) {return 0;}

        try {

            ContentResolver cResolver = myContext.getContentResolver();

            prefSleepTime=Settings.System.getInt(cResolver, Settings.System.SCREEN_OFF_TIMEOUT)/3600/1000;

            boolean setOK = android.provider.Settings.System.putInt(myContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, inSleepTime*3600*1000);
            Log.d(TAG, "__ SCREEN SET TIMEOUT: "+setOK+" FROM : "+prefSleepTime);
        } catch (java.lang.SecurityException se) {
            se.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "__ SCREEN SET TIMEOUT FAILED ");
        }
        Log.d(TAG, "__ SCREEN OFF TIMEOUT: "+prefSleepTime);
        return prefSleepTime;
    }

    /**
     * Reads ro.product.name, giving an empty string when it is absent; isSystemApp compares the
     * result with vip7300gb.
     */
    public String getProductName() {
        String myStr = "";
        try {
            myStr = getProperty("ro.product.name", "");
            Log.d(TAG,"PROD_NAME: "+myStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myStr;
    }

    /**
     * Only logs device properties; each getProperty call runs its own getprop process.
     */
    public void getFwInfo() {
        try {

            String prod_firmware = getProperty("ro.product.firmware", "");
            String prod_sn = getProperty("ro.serialno", "");
            String prod_device = getProperty("ro.product.device", "");
            String prod_model = getProperty("ro.product.model", "");
            String prod_otaurl = getProperty("ro.product.otaupdateurl", "");
            String prod_extra = getProperty("ro.product.name", "");

            Log.d(TAG,"__ FW INFO firmware: "+prod_firmware+" sn: "+prod_sn+" device: "+prod_device+" model: "+prod_model+" product_name: "+prod_extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs getprop once and scans its output line by line, returning the value from the first line
     * whose bracketed name equals propName. An empty value doesn't match the (.+) group, so that
     * property counts as missing and defaultValue comes back, as it does on any failure.
     */
    public String getProperty(String propName, String defaultValue) {
        java.util.ArrayList<String> list = new java.util.ArrayList<String>();
        // getprop prints lines as "[name]: [value]"
        Pattern p = Pattern.compile("\\[(.+)\\]: \\[(.+)\\]");
        Process process = null;

        try {
            process = Runtime.getRuntime().exec("getprop");

            BufferedReader rd = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = rd.readLine()) != null) {
                list.add(line);

                Matcher m = p.matcher(line);
                if (m.find()) {
                    MatchResult mr = m.toMatchResult();
                    if (mr.group(1).equals(propName)) return mr.group(2);
                }
            }
            rd.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // also closes its pipes, on the return from the loop too
            if (process != null) process.destroy();
        }
        return defaultValue;
    }

    public void myLog(String tag, String s){
        if (log_level >0) {
            Log.d(tag, s);
        }
    }

    /**
     * Writes a fixed 4-hour timeout, 14400000 ms, and returns 0 whether the write succeeded or
     * not.
     */
    public int setFirstSleepPref(){

        try {

            android.provider.Settings.System.putInt(myContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 4*3600*1000);
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Asks DevicePolicyManager to factory-reset the device with no flags. This works only for an
     * active device admin with the wipe policy; any exception is swallowed.
     */
    public void wipeData(){

        try {

            ((DevicePolicyManager) myContext.getSystemService(Context.DEVICE_POLICY_SERVICE)).wipeData(0);
        } catch (Exception e) {

        }
    }

    public String getDeviceId() {
        return (isHybrid() == 1) ? getMacAddr() : getID();
    }

    /**
     * Returns "yes" for HYBRID, an app sharing the platform's signature, or SYSTEM_ANDROID, an app
     * flagged as a system app; ANDROID and UNKNOWN give "no".
     */
    public String isAndroidApp(Activity myAct) {

        ApplicationType appType = getApplicationType(myAct);

        Log.d(TAG, "TOMOTESITRA appType: "+appType);

        return (appType == ApplicationType.HYBRID || appType == ApplicationType.SYSTEM_ANDROID) ? "yes" : "no";
    }

    /**
     * Checks the signature first: a match with the "android" package's first signature gives
     * HYBRID before the system flags are consulted. UNKNOWN comes back only when the app's own
     * package can't be found.
     */
    public ApplicationType getApplicationType(Activity myAct) {

        ApplicationType result = ApplicationType.UNKNOWN;
        String packageName = myAct.getApplicationContext().getPackageName();

        try {
            PackageManager pm = myAct.getApplicationContext().getPackageManager();

            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);

            boolean systemApp = isSignedBySystem(pm, packageName);

            Log.d(TAG, "INPUT VALUE SIGNED BY SYSTEM: " + systemApp);

            if(systemApp) {

                result = ApplicationType.HYBRID;

            } else {

                boolean systemAndroid = isAppInSystemPartition(pm, packageName);
                Log.d(TAG, "INPUT VALUE UNDER SYS FOLDER: " + systemAndroid);

                if(systemAndroid){
                    result = ApplicationType.SYSTEM_ANDROID;
                }else {
                    result = ApplicationType.ANDROID;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "isSystemApp Error "+e.getMessage());
            result = ApplicationType.UNKNOWN;
        }

        return result;
    }

    /**
     * True for apps on the system image and for updates of them, through FLAG_SYSTEM or
     * FLAG_UPDATED_SYSTEM_APP.
     */
    private boolean isAppInSystemPartition(PackageManager pm, String packageName){

        boolean result = false;
        try {

            ApplicationInfo packageInfo = pm.getApplicationInfo(packageName, 0);

            result = (packageInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;

        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "exception", e);
        }

        return result;
    }

    /**
     * Compares only the first signature of each package; Signature.equals compares the raw
     * signature bytes.
     */
    private boolean isSignedBySystem(PackageManager pm, String packageName){

        boolean result = false;

        try {

            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            PackageInfo sys = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
            result = packageInfo != null && packageInfo.signatures != null && sys.signatures[0].equals(packageInfo.signatures[0]);

        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "exception", e);
        }

        return result;
    }

    /**
     * Calls the hidden ApplicationInfo.isPrivilegedApp through reflection; any failure, including
     * a missing method, gives false.
     */
    private boolean isPrivilegedApp(ApplicationInfo ai) {

        try {
            return (boolean) ApplicationInfo.class.getDeclaredMethod("isPrivilegedApp").invoke(ai);

        } catch (Exception e) {

            Log.d(TAG, "exception", e);
        }

        return false;
    }

    /**
     * Appends a timestamped, tab-separated line to a fixed file on shared storage only while
     * logDebug is 2, creating the file first when needed. The hh pattern is a 12-hour clock
     * without an AM/PM marker, so 14:05 and 02:05 print alike. Write errors show a centered toast,
     * which needs a thread with a Looper.
     */
    public void log2file(String data) {
        if (logDebug == 2) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            String currentDateandTime = sdf.format(new Date());

            try {
                //Double check if file exist or not
                File fileLog = new File("/storage/emulated/0/systemLogFile.txt");


                if (!fileLog.exists()){
                    boolean fileCreated = fileLog.createNewFile();
                }

                    //true = append file
                    if (fileLog.exists()){

                        FileWriter fileWritter = new FileWriter(fileLog, true);
                        fileWritter.append(currentDateandTime+"\t"+data+"\n");
                        fileWritter.flush();
                        fileWritter.close();
                    }

            } catch (IOException e) {

                Toast myToast = Toast.makeText(myContext, "ERROR WRITING FILE: "+e.getMessage(), Toast.LENGTH_LONG);
                myToast.setGravity(Gravity.CENTER, 0,0);
                myToast.show();
            }
        }
    }
    /**
     * createNewFile returns false without error when the file already exists; only an IOException,
     * such as a missing directory or no storage access, shows the toast.
     */
    public void createLogFile(){
        try {
            File fileLog = new File("/storage/emulated/0/systemLogFile.txt");
            boolean fileCreated = fileLog.createNewFile();

        } catch (IOException e) {
            Toast myToast = Toast.makeText(myContext, "ERROR CREATING FILE", Toast.LENGTH_LONG);
            myToast.setGravity(Gravity.CENTER, 0,0);
            myToast.show();
        }
    }

    /**
     * Requests the current CPU temperatures, and the result is their
     * average; {40.0, 50.0} gives 45.0. Returns 0 when no sensor reports or the call fails, for
     * example when the app lacks the access the platform requires.
     */
    public Float getSystemTemp() {

        float temp = 0;
        try {
            // getSystemService returns null where this service is not recognized; the
            // NullPointerException that follows is caught and 0 is returned.
            HardwarePropertiesManager mgr = (HardwarePropertiesManager)    myContext.getSystemService(Context.HARDWARE_PROPERTIES_SERVICE);

            float temps[] = mgr.getDeviceTemperatures(HardwarePropertiesManager.DEVICE_TEMPERATURE_CPU, HardwarePropertiesManager.TEMPERATURE_CURRENT);

            // average over all reported sensors
            if (temps.length > 0) {
                for (int i = 0; i < temps.length; i++) {

                    temp = temp + temps[i];
                }
                temp = temp / temps.length;
            }

            Log.d(TAG, "DEMO_HARDWARE TEMP: " + temp);
        } catch (Exception e) {

        }
        return temp;
    }


    /**
     * Shows a long toast only while logDebug is above 0; otherwise the message is dropped.
     */
    public void showMessage(String message) {

        if (logDebug > 0) {
            Toast atoast = Toast.makeText(myContext, message, Toast.LENGTH_LONG);
            atoast.show();
        }
    }

    public String getAuthenticator() {

        return "bzv";

    }



}
