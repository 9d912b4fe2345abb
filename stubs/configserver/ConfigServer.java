// Stand-in for the vendor's config server: answers GET /download/check.php with the JSON file of the product `pr`
// and any other path with the file of that name (the promote images), all from the folder files/ beside it.
// The app keeps its address and reaches it through http.proxyHost=127.0.0.1 and http.proxyPort=<port>.
// Start: java stubs/configserver/ConfigServer.java <port>
package configserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class ConfigServer {
    public static final File FILES = new File("stubs/configserver/files");

    public static HttpServer start(File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.equals("/download/check.php")) {
                name = "null";
                for (String param : String.valueOf(uri.getQuery()).split("&")) {
                    if (param.startsWith("pr=")) name = param.substring(3);
                }
                name += ".json";
            }
            File file = new File(dir, name);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(FILES, Integer.parseInt(args[0]));
        System.out.println("config server stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }
}
