package com.soldefen.host;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the server-list API at https://api.vpn.example:9998: HTTPS on this machine (the
 * hosts file points the name here), with the key whose certificate the trust store holds,
 * serving stubs/api/proxies.json at /api/proxy/hotspotandroid.
 */
public class ApiStandIn implements Closeable {
    private static final String PATH = "/api/proxy/hotspotandroid";

    private final MockWebServer server = new MockWebServer();
    private volatile String body;

    public static ApiStandIn start() throws Exception {
        return new ApiStandIn(sampleList());
    }

    /**
     * The list it serves: {"proxies":[...]} with a few sample proxies.
     */
    public static String sampleList() throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/api/proxies.json")), StandardCharsets.UTF_8);
    }

    private ApiStandIn(String json) throws Exception {
        body = json;
        char[] password = "stand-in".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return PATH.equals(request.getPath())
                        ? new MockResponse().setHeader("Content-Type", "application/json").setBody(body)
                        : new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("api.vpn.example"), 9998);
    }

    /**
     * Serves another answer from now on.
     */
    public void answer(String json) {
        body = json;
    }

    public int requestCount() {
        return server.getRequestCount();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
