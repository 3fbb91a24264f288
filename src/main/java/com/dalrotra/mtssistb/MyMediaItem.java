/*
 * Holds one playable item parsed from a JSON string. The constructor keeps the raw text and calls
 * parseMedia, which fills the public fields that the getters return. mediaId, contentId, srcType,
 * drmType and playUrl are read with getString, so a missing key throws JSONException; licenseUrl
 * and custData are optional.
 */
package com.dalrotra.mtssistb;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMediaItem {

    private static final String DEBUG_TAG = "ContentValues";

    public String mediaId;
    public String contentId;
    public String srcType;
    public String drmType;
    public String playUrl;
    public String licenseUrl;
    public String custData;

    /**
     * Raw JSON text given to the constructor, kept unparsed.
     */
    public String myInput;

    MyMediaItem(String input) {
        myInput = input;
        parseMedia(myInput);
    }

    public void parseMedia(String input) {
        Log.d(DEBUG_TAG, input);

        JSONObject jsonObject;
        try {
            // A JSONException from malformed text or a missing required key is caught and only
            // logged, so fields read before the failure keep their values; e.g. JSON lacking
            // drmType leaves mediaId, contentId and srcType set, while drmType and every later
            // field stay null on a new item.
            jsonObject = new JSONObject(input);


            mediaId  = jsonObject.getString("mediaId");
            contentId  = jsonObject.getString("contentId");
            srcType  = jsonObject.getString("srcType");
            drmType  = jsonObject.getString("drmType");
            playUrl  = jsonObject.getString("playUrl");
            // When an optional key is absent the field keeps its prior value, which is null on a
            // freshly built item.
            if (jsonObject.has("licenseUrl")){
                licenseUrl  = jsonObject.getString("licenseUrl");
            }
            if (jsonObject.has("custData")) {
                custData = jsonObject.getString("custData");
            }



        } catch (JSONException e) {
            Log.d(DEBUG_TAG, "THERE IS SOME PROBLEM WITH JSON PARSE");
        }

    }

    public String getMediaId() {
        return mediaId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getSrcType() {
        return srcType;
    }

    public String getDrmType() {
        return drmType;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public String getCustData() {
        return custData;
    }
}
