// Stand-in for the app's web site and its update servers, which can't be reached here: a small HTTPS server
// on 127.0.0.1:443 that serves the files of a folder, FOLDER/<Host header>/<path> ("/" is index.html), and
// answers 404 for what the folder lacks. stubs/hosts points the names at it; stubs/stub.p12 holds its certificate.
// By hand (as root): java stubs/StubServer.java <folder>
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static void main(String[] args) throws Exception {
        start(new File(args[0]));
    }

    public static HttpsServer start(File folder) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File("stubs/stub.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
            String path = exchange.getRequestURI().getPath();
            File file = new File(new File(folder, host), path.equals("/") ? "index.html" : path);
            boolean found = file.isFile();
            byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
