/*
 * Stand-in for the upload server, which cannot be had: HTTPS on 127.0.0.1:13290 with ProbeServer's
 * key (target/probe.p12), it takes the POSTed JSON report, answers 400 unless it is an object with
 * an "images" array, else stores the body under target/uploads/ and answers 200. stubs/hosts
 * points the code's host name here.
 */
package net.garnetor.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UploadServer {
    public static final File DIR = new File("target/uploads");
    private static HttpsServer sServer;

    /** Starts the server once per JVM (the start and the upload tests call it). */
    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        DIR.mkdirs();
        sServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 13290), 0);
        sServer.setHttpsConfigurator(new HttpsConfigurator(ProbeServer.sslContext()));
        sServer.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            String json = new String(body.toByteArray(), StandardCharsets.UTF_8);
            int code = 400;
            try {
                JsonElement report = new JsonParser().parse(json);
                if ("POST".equals(exchange.getRequestMethod()) && report.isJsonObject()
                        && report.getAsJsonObject().has("images")
                        && report.getAsJsonObject().get("images").isJsonArray()) {
                    Files.write(new File(DIR, "report-" + System.nanoTime() + ".json").toPath(),
                            body.toByteArray());
                    code = 200;
                }
            } catch (RuntimeException e) {
                code = 400;
            }
            byte[] answer = (code == 200 ? "ok" : "bad report").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        sServer.start();
    }

    /** Stops the server, as when it cannot be reached; start() starts it again. */
    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }
}
