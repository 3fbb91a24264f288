// Stand-in for the input source org.beacon.inputsource (the box's DVB-C tuner and CA module),
// which only the device has: answers the beacon.bm.* requests the app sends with the broadcasts
// the app reads, from the card, subscription, PIN and channel values the run gives it.
package org.beacon.inputsource;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BEACONReceiver extends BroadcastReceiver {
    public static final String INPUT_ID = "org.beacon.inputsource/.BeaconTvInput/HW19";

    /** The CA card: cryptoguard_info_* extras of the about_ca answer. */
    public final Bundle card = new Bundle();
    /** The cryptoguard_subscription* extras of the subscription answer. */
    public final Bundle subscription = new Bundle();
    public String pin = "0000";
    public int maturity = 18;
    /** Channels a scan finds, each with a "frequency" key (MHz) and the channel columns. */
    public final List<ContentValues> transponders = new ArrayList<>();
    /** Every request received, in order. */
    public final List<Intent> requests = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        requests.add(intent);
        Bundle in = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        switch (intent.getAction()) {
            case "beacon.bm.reqcamenu":
                answerCaMenu(context, in);
                break;
            case "beacon.bm.scan":
                int found = 0;
                for (ContentValues channel : transponders) {
                    if (channel.getAsInteger("frequency") == in.getInt("frequency")) {
                        ContentValues row = new ContentValues(channel);
                        row.remove("frequency");
                        row.put(TvContract.Channels.COLUMN_INPUT_ID, INPUT_ID);
                        context.getContentResolver().insert(TvContract.Channels.CONTENT_URI, row);
                        found++;
                    }
                }
                status(context, "finished", String.valueOf(found));
                break;
            case "beacon.bm.scancancel":
                status(context, "cancelled", "0");
                break;
            case "beacon.bm.add_dvb_ch":
                ContentValues row = new ContentValues();
                row.put(TvContract.Channels.COLUMN_INPUT_ID, INPUT_ID);
                row.put(TvContract.Channels.COLUMN_DISPLAY_NAME, in.getString("name"));
                row.put(TvContract.Channels.COLUMN_DISPLAY_NUMBER, String.valueOf(in.getInt("lcn")));
                row.put(TvContract.Channels.COLUMN_ORIGINAL_NETWORK_ID, in.getInt("original_network_id"));
                row.put(TvContract.Channels.COLUMN_TRANSPORT_STREAM_ID, in.getInt("transport_stream_id"));
                row.put(TvContract.Channels.COLUMN_SERVICE_ID, in.getInt("service_id"));
                row.put(TvContract.Channels.COLUMN_SERVICE_TYPE, TvContract.Channels.SERVICE_TYPE_AUDIO_VIDEO);
                context.getContentResolver().insert(TvContract.Channels.CONTENT_URI, row);
                status(context, "added", "100");
                break;
            case "beacon.bm.reset_ch":
                context.getContentResolver().delete(TvContract.Channels.CONTENT_URI,
                        TvContract.Channels.COLUMN_INPUT_ID + " = ?", new String[]{INPUT_ID});
                status(context, "reset", "100");
                break;
        }
    }

    private void answerCaMenu(Context context, Bundle in) {
        Bundle out = new Bundle();
        switch (String.valueOf(in.getString("camenu"))) {
            case "cryptoguardmenuinfo":
                out.putAll(card);
                out.putString("type", "about_ca");
                break;
            case "cryptoguardsubscription":
                out.putAll(subscription);
                out.putString("type", "subscription");
                break;
            case "cryptoguard_change_maturity_level":
                if (pin.equals(in.getString("pincode"))) maturity = Integer.parseInt(in.getString("age"));
                // falls through: the answer is the level now in force
            case "cryptoguard_get_maturity_level":
                out.putString("type", "get_maturity_level");
                out.putInt("level", maturity);
                break;
            case "cryptoguard_unlock_using_pin":
                out.putString("type", "unlock_using_pin");
                out.putBoolean("ret", pin.equals(in.getString("pincode")));
                break;
            case "cryptoguard_change_pin":
                boolean changed = pin.equals(in.getString("oldpin"));
                if (changed) pin = in.getString("newpin");
                out.putString("type", "change_pin");
                out.putBoolean("ret", changed);
                break;
            default:
                return;
        }
        context.sendBroadcast(new Intent("beacon.bm.cryptoguardmenu").putExtras(out));
    }

    private static void status(Context context, String status, String progress) {
        context.sendBroadcast(new Intent("beacon.bm.status").putExtra("status", status).putExtra("progress", progress));
    }
}
