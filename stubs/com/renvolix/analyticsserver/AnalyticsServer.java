// Stand-in for the analytics upload server (outside, not to be had here): an HTTPS server on
// 127.0.0.1 with a key made by the JDK's keytool at start. It accepts POSTs, keeps each body with
// its Content-Type, Content-Encoded and User-Agent headers for its caller to read, answers 200, and
// answers 400 to a request it can't take (an empty body).
package com.renvolix.analyticsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AnalyticsServer implements AutoCloseable
{
    private static final char[] PASSWORD = "analytics".toCharArray();

    public static class Upload
    {
        public final String contentType, encoded, userAgent;
        public final byte[] body;

        Upload(HttpExchange exchange, byte[] body)
        {
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            encoded = exchange.getRequestHeaders().getFirst("Content-Encoded");
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            this.body = body;
        }
    }

    private final HttpsServer server;
    private final Certificate certificate;
    private final List<Upload> uploads = new ArrayList<>();

    public AnalyticsServer() throws Exception
    {
        File keyFile = File.createTempFile("analytics-server", ".p12");
        keyFile.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process keytoolRun = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyFile.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytoolRun.waitFor() != 0)
        {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile))
        {
            keys.load(in, PASSWORD);
        }
        keyFile.delete();
        certificate = keys.getCertificate("server");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 400;
        if (exchange.getRequestMethod().equals("POST") && body.length > 0)
        {
            synchronized (uploads)
            {
                uploads.add(new Upload(exchange, body));
            }
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** The certificate that a client trusts to reach this server. */
    public Certificate certificate()
    {
        return certificate;
    }

    public String url()
    {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/events";
    }

    public List<Upload> uploads()
    {
        synchronized (uploads)
        {
            return new ArrayList<>(uploads);
        }
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
