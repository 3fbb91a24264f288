// Sets up the stand-ins of a Robolectric run: the TV provider, the org.beacon.inputsource TV
// input and receiver, the getprop values of target/getprop.props, and the provider API stand-in
// with the app's settings pointed at it. Call before the activity starts.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.media.tv.TvContract;
import android.net.Uri;

import org.beacon.inputsource.BEACONReceiver;
import org.beacon.inputsource.BeaconTvInput;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.tls.HandshakeCertificates;

public class Host {
    static {
        // The JVM trusts the stand-ins' certificate as the box trusts its operator's (the platform's
        // default trust store, which TlsUtils uses), and checks host names as Android does.
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("stand-ins", ProviderServer.CERTIFICATE.certificate());
            Files.createDirectories(Paths.get("target"));
            try (OutputStream out = Files.newOutputStream(Paths.get("target/stubs-trust.p12"))) {
                trust.store(out, "stand-ins".toCharArray());
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("javax.net.ssl.trustStore", "target/stubs-trust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-ins");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        // HttpsURLConnection keeps the default socket factory it first made, perhaps before the above
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(ProviderServer.CERTIFICATE.certificate()).build().sslSocketFactory());
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final ProviderServer provider = new ProviderServer();
    public final BEACONReceiver inputSource = new BEACONReceiver();
    public final BeaconTvInput tvInput = new BeaconTvInput(app);
    public final StringBuilder props = new StringBuilder();

    public Host install() throws IOException {
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        shadowOf(app).setSystemService(Context.TV_INPUT_SERVICE, tvInput.manager());
        IntentFilter requests = new IntentFilter();
        for (String action : new String[]{"beacon.bm.reqcamenu", "beacon.bm.scan", "beacon.bm.scancancel",
                "beacon.bm.add_dvb_ch", "beacon.bm.reset_ch"}) {
            requests.addAction(action);
        }
        app.registerReceiver(inputSource, requests);
        provider.start();
        app.getSharedPreferences("DALROTRA_PREF", Context.MODE_PRIVATE).edit()
                .putString("initURL", provider.url("/api/client/device/"))
                .putString("statusURL", provider.url("/api/server/status"))
                .apply();
        prop("ro.product.otaupdateurl", provider.url("/ota"));
        return this;
    }

    /** Adds a channel of the input source to the TV provider; returns its URI. */
    public Uri addChannel(String displayNumber, String name, int onid, int tsid, int sid, String serviceType, String providerData) {
        ContentValues row = new ContentValues();
        row.put(TvContract.Channels.COLUMN_INPUT_ID, BEACONReceiver.INPUT_ID);
        row.put(TvContract.Channels.COLUMN_DISPLAY_NUMBER, displayNumber);
        row.put(TvContract.Channels.COLUMN_DISPLAY_NAME, name);
        row.put(TvContract.Channels.COLUMN_ORIGINAL_NETWORK_ID, onid);
        row.put(TvContract.Channels.COLUMN_TRANSPORT_STREAM_ID, tsid);
        row.put(TvContract.Channels.COLUMN_SERVICE_ID, sid);
        row.put(TvContract.Channels.COLUMN_SERVICE_TYPE, serviceType);
        row.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA, providerData);
        return app.getContentResolver().insert(TvContract.Channels.CONTENT_URI, row);
    }

    /** Sets a getprop value for this run; it comes before the defaults of stubs/getprop.props. */
    public Host prop(String name, String value) throws IOException {
        props.append('[').append(name).append("]: [").append(value).append("]\n");
        Path file = Paths.get("target/getprop.props");
        Files.createDirectories(file.getParent());
        Files.write(file, props.toString().getBytes());
        return this;
    }

    public void shutdown() throws IOException {
        provider.server.shutdown();
        Files.deleteIfExists(Paths.get("target/getprop.props"));
    }
}
