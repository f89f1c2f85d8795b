/*
 * Stand-in for the two public sites that the app's network check probes (NetworkUtil), which
 * this machine cannot reach: stubs/hosts points their names at 127.0.0.1, where this HTTPS
 * server answers 200 on port 443 with the key that the build makes in target/probe.p12; the
 * test JVM trusts that key (javax.net.ssl.trustStore in pom.xml).
 */
package net.garnetor.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProbeServer {
    private static HttpsServer sServer;

    /** Starts the server once per JVM (the start and the upload tests call it). */
    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        sServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        sServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        sServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        sServer.start();
    }

    /** TLS with the build's key, target/probe.p12 (the upload server stand-in serves it too). */
    static SSLContext sslContext() throws Exception {
        char[] password = "probepass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/probe.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }
}
