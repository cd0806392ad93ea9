/*
 * Stand-in for the weather servers that the app downloads from (weather.yahoo.co.jp,
 * static.tenki.jp, imageflux.tenki.jp, site.weathernews.jp, www.weather-app.example), which
 * cannot be reached here. It serves the files of a folder laid out as <folder>/<host>/<path> over
 * http (port 80) and https (port 443, with the key pair in stubs/standin.p12) and answers 404 for
 * anything missing. The app's JVM finds it through stubs/hosts and trusts it through standin.p12.
 *
 * Start, from the project's folder: java stubs/standin/WeatherServers.java FOLDER
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WeatherServers {
    private static final char[] PASSWORD = "standin".toCharArray();
    private final HttpServer[] servers = new HttpServer[2];

    public WeatherServers(Path folder) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs", "standin.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servers[0] = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        servers[1] = https;
        Path root = folder.toAbsolutePath().normalize();
        for (HttpServer server : servers) {
            server.createContext("/", exchange -> serve(root, exchange));
            server.start();
        }
    }

    private static void serve(Path root, HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        Path file = root.resolve(host + exchange.getRequestURI().getPath()).normalize();
        if (file.startsWith(root) && Files.isRegularFile(file)) {
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new WeatherServers(Paths.get(args[0]));
        System.out.println("serving " + args[0] + " on ports 80 and 443");
    }
}
