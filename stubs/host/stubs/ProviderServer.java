// Stand-in for the operator's provider API, which cannot be reached from here: the init and status
// calls, the web app page and the data files (media, APKs, firmware) with the OTA answer, served
// over HTTPS on loopback by okhttp's MockWebServer under a certificate made by okhttp-tls. The run
// trusts that certificate on its own side (Host); the app is not changed for it.
package stubs;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderServer extends Dispatcher {
    private static final Pattern INIT = Pattern.compile("/api/client/device/([^/]+)/init");

    public final MockWebServer server = new MockWebServer();
    /** The stand-ins' certificate, for localhost; one for the whole run, as a server has one. */
    public static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();

    /** MACs of the approved boxes. */
    public final Set<String> approvedMacs = new HashSet<>();
    public String distributionType = "OTT";
    public String customerGuid = "customer-0001";
    /** False makes the status call fail, as when the middleware is down. */
    public boolean statusUp = true;
    /** Files served under /data/, by name. */
    public final Map<String, byte[]> files = new HashMap<>();
    /** The firmware on offer: its version and the name of its file in files; none when null. */
    public Long otaVersion = null;
    public String otaFile = null;
    /** Bytes a second at which files are sent; 0 sends them at once. */
    public long bytesPerSecond = 0;
    /** The last init request's JSON body and the last OTA request's form fields. */
    public JSONObject lastInit;
    public Map<String, String> lastOta;

    public ProviderServer start() throws IOException {
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build();
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("localhost"), 0);
        return this;
    }

    public String url(String path) {
        return server.url(path).toString();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        try {
            Matcher init = INIT.matcher(path);
            if (request.getMethod().equals("POST") && init.matches()) {
                return json(init(new JSONObject(request.getBody().readUtf8())));
            }
            if (path.equals("/api/server/status")) {
                return statusUp ? json(new JSONObject().put("success", true).put("srv_epoch", System.currentTimeMillis() / 1000))
                        : new MockResponse().setResponseCode(503);
            }
            if (path.startsWith("/app/")) {
                return new MockResponse().setHeader("Content-Type", "text/html")
                        .setBody("<html><body><h1>STB web app</h1></body></html>");
            }
            if (path.equals("/ota")) {
                return new MockResponse().setBody(ota(form(request.getBody().readUtf8())));
            }
            byte[] file = path.startsWith("/data/") ? files.get(path.substring(6)) : null;
            if (file != null) {
                MockResponse response = new MockResponse().setBody(new Buffer().write(file));
                return bytesPerSecond > 0 ? response.throttleBody(bytesPerSecond, 1, TimeUnit.SECONDS) : response;
            }
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400);
        }
        return new MockResponse().setResponseCode(404);
    }

    private JSONObject init(JSONObject body) throws JSONException {
        lastInit = body;
        JSONObject answer = new JSONObject().put("success", approvedMacs.contains(body.optString("mac")));
        if (!answer.getBoolean("success")) {
            return answer.put("message", "device not approved");
        }
        answer.put("distribution_type", distributionType)
                .put("customer_guid", customerGuid)
                .put("app_server", url("/app/index.html"))
                .put("api_server", url("/api/"))
                .put("data_server", url("/data"))
                .put("drm_server", new JSONObject().put("widevine", url("/drm/widevine")));
        if (otaVersion != null) {
            answer.put("ota_server", new JSONObject().put("version", otaVersion).put("endpoint", "/" + otaFile)
                    .put("filename", otaFile).put("filename_md5", md5(files.get(otaFile)))
                    .put("file_size", files.get(otaFile).length));
        }
        return answer;
    }

    /** "noupdate" when the box's firmware is current, else the update's description. */
    private String ota(Map<String, String> box) {
        lastOta = box;
        long firmware;
        try {
            firmware = Long.parseLong(box.getOrDefault("firmware", "0"));
        } catch (NumberFormatException e) {
            firmware = 0;
        }
        if (otaVersion == null || firmware >= otaVersion) {
            return "noupdate";
        }
        byte[] file = files.get(otaFile);
        return "<update><version>" + otaVersion + "</version><url>" + url("/data/" + otaFile) + "</url><size>"
                + file.length + "</size><md5sum>" + md5(file) + "</md5sum><desc>Firmware " + otaVersion + "</desc></update>";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.trim().split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) fields.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    public static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
