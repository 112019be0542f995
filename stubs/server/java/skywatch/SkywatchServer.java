// Small working replacement for the Skywatch data server, its Ovation page and image, which can't
// be reached here. It serves one JSON data file in the shape that androiddata.php returns, read
// afresh on each request, and the images that lie beside it. The app's own URLs stay as written:
// the JVM's http.proxyHost and http.proxyPort point at this server, so requests come in absolute
// form and are routed on the request path alone.
package skywatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class SkywatchServer {

    private final HttpServer server;
    private final Path dataFile;

    public SkywatchServer(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Points the JVM's HTTP proxy at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = null;
        String type = "application/json";
        try {
            JSONObject document = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
            String key = null;
            switch (name) {
                case "androiddata.php":
                    body = document.toString().getBytes(StandardCharsets.UTF_8);
                    break;
                case "androiddata0.php":
                    key = "forecast";
                    break;
                case "androiddata1.php":
                case "androiddata2.php":
                    key = "data";
                    break;
                case "androiddata4.php":
                    key = "historickp";
                    break;
                case "androiddata5.php":
                    key = "month";
                    break;
                case "androiddata6.php":
                    key = "threeday";
                    break;
                case "forecastmap.html":
                    type = "text/html";
                    String image = document.getJSONArray("imageaddrs").getJSONObject(0).getString("ovaladdr");
                    body = ("<html><body><img src=\"" + image + "\" alt=\"Ovation\"></body></html>").getBytes(StandardCharsets.UTF_8);
                    break;
                default:
                    Path file = dataFile.resolveSibling(name);
                    if (!name.isEmpty() && !name.equals(dataFile.getFileName().toString()) && Files.isRegularFile(file)) {
                        type = "image/png";
                        body = Files.readAllBytes(file);
                    }
            }
            if (key != null) {
                body = new JSONObject().put(key, document.get(key)).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", "Bad data file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (body == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, type, body);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
