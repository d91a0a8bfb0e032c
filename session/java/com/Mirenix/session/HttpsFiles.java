/*
 * Serves a folder's files over HTTPS on the loopback interface, using a key pair that the JDK's
 * keytool generates into a temporary PKCS12 keystore. The keystore's single certificate supplies
 * both the server's key and the client trust, and the resulting SSL context becomes the default
 * for HttpsURLConnection in this JVM. That lets ordinary HTTPS calls reach the server without
 * certificate errors. Call start first, hand out url() to clients, and call stop when done.
 */
package com.Mirenix.session;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An HTTPS server on this machine serving the files of a folder (404 for others), with a
 * certificate for localhost made by keytool, which the device is then set to trust.
 */
public class HttpsFiles {
    /**
     * The running server, kept so url() can read its bound port and stop() can shut it down.
     */
    private final HttpsServer server;

    /**
     * Private so that instances come only from start, which has already configured and started the
     * server.
     */
    private HttpsFiles(HttpsServer server) {
        this.server = server;
    }

    public static HttpsFiles start(final File dir) throws Exception {
        // Only the unique temporary path is wanted, so the file is deleted and keytool then
        // creates the keystore at that path itself.
        File keystore = File.createTempFile("localhost", ".p12");
        keystore.delete();
        char[] password = "changeit".toCharArray();
        // The certificate names localhost both as CN and as a DNS subject alternative name, so
        // hostname checks pass for the host that url() returns; -validity 2 is in days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit").redirectErrorStream(true).start();
        // waitFor blocks until keytool exits; stderr was merged into stdout, so the exception text
        // carries keytool's own error output.
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + new String(keytool.getInputStream().readAllBytes()));
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes from the same keystore, so the self-signed certificate this server presents
        // is the one clients using this context accept.
        trustManagers.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        // Port 0 makes the system pick a free port, and backlog 0 means the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            // The request path is resolved under dir, so a GET of /a/b.txt reads dir/a/b.txt;
            // anything that is not a regular file, a directory included, gets a 404.
            File file = new File(dir, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "Not found".getBytes();
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Done after start, and process-wide: later HttpsURLConnection instances in this JVM use
        // this context.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return new HttpsFiles(server);
    }

    public String url() {
        // The host is "localhost" rather than the loopback IP so that it matches the certificate's
        // DNS name; the port is the one actually bound in start.
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 closes the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
