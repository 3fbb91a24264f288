// Runs the stand-in for the operator's Socket.IO management server (stubs/socket/server.js, on
// Node.js with the socket.io package) for a run: starts it with the stand-ins' certificate,
// collects its reports and hands it the events to emit.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketServer {
    private final List<JSONObject> reports = new ArrayList<>();
    private Process process;
    private Writer commands;
    private int port;
    private int filePort;

    public SocketServer start() throws IOException, InterruptedException {
        Path key = Paths.get("target/stubs-key.pem");
        Path cert = Paths.get("target/stubs-cert.pem");
        Files.write(key, ProviderServer.CERTIFICATE.privateKeyPkcs8Pem().getBytes());
        Files.write(cert, ProviderServer.CERTIFICATE.certificatePem().getBytes());
        process = new ProcessBuilder("node", "stubs/socket/server.js", key.toString(), cert.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        commands = new OutputStreamWriter(process.getOutputStream());
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (reports) {
                        reports.add(new JSONObject(line));
                    }
                }
            } catch (IOException | JSONException e) {
                // the server has stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        long end = System.currentTimeMillis() + 20000;
        JSONObject started;
        while ((started = find(r -> r.has("port"))) == null) {
            if (System.currentTimeMillis() > end || !process.isAlive()) throw new IOException("socket server did not start");
            Thread.sleep(20);
        }
        port = started.optInt("port");
        filePort = started.optInt("filePort");
        return this;
    }

    public String url(String path) {
        return "https://localhost:" + port + path;
    }

    /** The plain-HTTP address of the speed test file. */
    public String speedTestFile() {
        return "http://127.0.0.1:" + filePort + "/speedtest.bin";
    }

    /** The first report that matches, or null. */
    public JSONObject find(Predicate<JSONObject> match) {
        synchronized (reports) {
            for (JSONObject report : reports) {
                if (match.test(report)) return report;
            }
        }
        return null;
    }

    /** The data of the first event of that name the box sent, or null. */
    public Object sent(String event) {
        List<Object> all = sentAll(event);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The data of every event of that name the box sent, in order. */
    public List<Object> sentAll(String event) {
        List<Object> data = new ArrayList<>();
        synchronized (reports) {
            for (JSONObject report : reports) {
                if (event.equals(report.optString("event"))) data.add(report.opt("data"));
            }
        }
        return data;
    }

    public void emit(String event, Object data) throws IOException, JSONException {
        commands.write(new JSONObject().put("emit", event).put("data", data).toString() + "\n");
        commands.flush();
    }

    public void stop() {
        if (process != null) process.destroy();
    }
}
