// Stand-in for the TV input service of org.beacon.inputsource (the box's DVB-C tuner), which
// Robolectric does not publish: a proxy of the platform's ITvInputManager that lists the tuner's
// input and, after it, the box's HDMI input, opens a session for TvView, records what the app asks of it (tune, tracks, teletext
// commands) and answers on the tuner's session as a tuner does: tuned, the channel's tracks, video available, and the
// signal values as a beacon.bm.signalSQ broadcast.
package org.beacon.inputsource;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.hardware.hdmi.HdmiDeviceInfo;
import android.graphics.drawable.Icon;
import android.media.tv.ITvInputClient;
import android.media.tv.ITvInputManager;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.media.tv.TvTrackInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class BeaconTvInput implements InvocationHandler {
    public static final String HDMI_INPUT_ID = "com.android.tv.hdmi/.HdmiInput/HW5";
    public final List<Uri> tuned = new ArrayList<>();
    /** Session calls other than tune, as "name argument" lines. */
    public final List<String> commands = new ArrayList<>();
    public int strength = 70;
    public int quality = 90;

    private final Context context;
    private final Binder token = new Binder();
    private ITvInputClient client;
    private String sessionInput;
    private int seq;

    public BeaconTvInput(Context context) {
        this.context = context;
    }

    public TvInputManager manager() {
        ITvInputManager service = (ITvInputManager) Proxy.newProxyInstance(ITvInputManager.class.getClassLoader(),
                new Class<?>[]{ITvInputManager.class}, this);
        return new TvInputManager(service, 0);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        switch (method.getName()) {
            case "getTvInputList":
                return List.of(inputInfo(BEACONReceiver.INPUT_ID, TvInputInfo.TYPE_TUNER),
                        inputInfo(HDMI_INPUT_ID, TvInputInfo.TYPE_HDMI));
            case "createSession":
                client = (ITvInputClient) args[0];
                sessionInput = (String) args[1];
                seq = (int) args[4];
                client.onSessionCreated((String) args[1], token, null, seq);
                return null;
            case "tune":
                // the HDMI input has no channels to tune
                if (!BEACONReceiver.INPUT_ID.equals(sessionInput)) return null;
                Uri channel = (Uri) args[1];
                tuned.add(channel);
                client.onTuned(channel, seq);
                client.onTracksChanged(tracks(channel), seq);
                client.onVideoAvailable(seq);
                context.sendBroadcast(new Intent("beacon.bm.signalSQ").putExtra("strength", strength).putExtra("quality", quality));
                return null;
            case "selectTrack":
                commands.add("selectTrack " + args[2]);
                client.onTrackSelected((int) args[1], (String) args[2], seq);
                return null;
            case "sendAppPrivateCommand":
                commands.add(args[1] + " " + ((Bundle) args[2]).getInt("Value"));
                return null;
            case "setCaptionEnabled":
            case "timeShiftPause":
                commands.add(method.getName() + (args.length > 2 ? " " + args[1] : ""));
                return null;
            case "asBinder":
                return token;
            default:
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                if (type == List.class) return new ArrayList<>();
                return null;
        }
    }

    /** A subtitle track marked teletext=1 when the channel's provider data says it carries teletext. */
    private List<TvTrackInfo> tracks(Uri channel) {
        List<TvTrackInfo> tracks = new ArrayList<>();
        tracks.add(new TvTrackInfo.Builder(TvTrackInfo.TYPE_VIDEO, "id=1&type=1").build());
        try (Cursor cursor = context.getContentResolver().query(TvContract.Channels.CONTENT_URI, null,
                TvContract.Channels._ID + " = ?", new String[]{String.valueOf(ContentUris.parseId(channel))}, null)) {
            if (cursor != null && cursor.moveToFirst()
                    && String.valueOf(cursor.getString(cursor.getColumnIndex(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA))).contains("teletext=1")) {
                tracks.add(new TvTrackInfo.Builder(TvTrackInfo.TYPE_SUBTITLE, "id=0&type=6&teletext=1").build());
            }
        } catch (RuntimeException e) {
            // a channel URI without an id has no tracks beyond video
        }
        return tracks;
    }

    private static TvInputInfo inputInfo(String id, int type) throws Exception {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = id.substring(0, id.indexOf('/'));
        resolveInfo.serviceInfo.name = resolveInfo.serviceInfo.packageName + id.substring(id.indexOf('/') + 1, id.lastIndexOf('/'));
        Constructor<TvInputInfo> constructor = TvInputInfo.class.getDeclaredConstructor(ResolveInfo.class, String.class,
                int.class, boolean.class, CharSequence.class, int.class, Icon.class, Icon.class, Icon.class, String.class,
                boolean.class, boolean.class, int.class, HdmiDeviceInfo.class, boolean.class, int.class, String.class, Bundle.class);
        constructor.setAccessible(true);
        return constructor.newInstance(resolveInfo, id, type, false, type == TvInputInfo.TYPE_TUNER ? "DVB-C" : "HDMI", 0,
                null, null, null, null, false, false, 1, null, false, 0, null, null);
    }
}
