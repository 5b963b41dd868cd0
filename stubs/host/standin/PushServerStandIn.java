/*
 * Stand-in for the app's own push-registration server, which can't be had here. Own code: an
 * HTTPS server on this machine, at the address in R.string.c2dm_app_server_url, with a
 * certificate that keytool makes at start. It takes the app's form POST (ACTION=REGISTER with
 * GCM=TRUE and REGISTRATION_ID, or ACTION=UNREGISTER with REGISTRATION_ID), keeps the registered
 * ids and answers "OK", or a line naming the fault for a request it can't use. trustIt() makes
 * this JVM (the host side) trust that certificate; the app's code is left as it is.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class PushServerStandIn {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static PushServerStandIn running;
    private final Set<String> registered = ConcurrentHashMap.newKeySet();
    private final SSLContext context;

    /** Starts the server once for this JVM, at the address the app's setting names. */
    public static synchronized PushServerStandIn start(String url) throws IOException, GeneralSecurityException, InterruptedException {
        if (running == null) {
            running = new PushServerStandIn(URI.create(url));
        }
        running.registered.clear();
        return running;
    }

    private PushServerStandIn(URI url) throws IOException, GeneralSecurityException, InterruptedException {
        File store = new File("target/push-stand-in.p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "push", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=" + url.getHost(), "-ext", "SAN=dns:" + url.getHost(),
                "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext(url.getPath(), this::handle);
        server.start();
    }

    /** The host side trusts this server's certificate. */
    public void trustIt() {
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public Set<String> registered() {
        return registered;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String id = form.get("REGISTRATION_ID");
        String answer;
        if (!ex.getRequestMethod().equals("POST") || id == null || id.isEmpty()) {
            answer = "ERROR no REGISTRATION_ID";
        } else if ("REGISTER".equals(form.get("ACTION")) && "TRUE".equals(form.get("GCM"))) {
            registered.add(id);
            answer = "OK";
        } else if ("UNREGISTER".equals(form.get("ACTION"))) {
            answer = registered.remove(id) ? "OK" : "ERROR not registered";
        } else {
            answer = "ERROR unknown ACTION";
        }
        byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
