/*
 * Stand-in for the display update server, which can't be had here: HTTPS on 127.0.0.1 with the
 * build's self-signed certificate (target/stub-keys.p12, for localhost and 127.0.0.1; the app's JVM
 * trusts it through javax.net.ssl.trustStore=target/stub-trust.p12). GET /update.json gives the
 * version given at start, the address of the image and the image's MD5 as it was at start;
 * GET /display.img gives the image file's bytes. Each request is logged on one line.
 * Run alone: see the README (arguments: port, version, image file).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class UpdateStub implements HttpHandler {
    private final HttpsServer server;
    private final String version, md5;
    private final Path image;

    public UpdateStub(int port, String version, Path image) throws Exception {
        this.version = version;
        this.image = image;
        md5 = DisplayStub.md5(Files.readAllBytes(image));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keys.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
        server.start();
    }

    /** The address the app takes as api_url_base. */
    public String getBase() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("update server: " + exchange.getRequestMethod() + " " + path);
        byte[] reply;
        try {
            if (path.equals("/update.json")) {
                JSONObject update = new JSONObject();
                update.put("version", version);
                update.put("url", getBase() + "display.img");
                update.put("md5", md5);
                reply = update.toString().getBytes("UTF-8");
            } else if (path.equals("/display.img")) {
                reply = Files.readAllBytes(image);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        UpdateStub update = new UpdateStub(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
        System.out.println("update server: listening on " + update.getBase());
    }
}
