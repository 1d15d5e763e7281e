package contentserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in, on this machine, for the servers whose answers are plain files: the guide content
 * hosts (storage.example, update.guideapp.example, cdn.example, ...) and the weather service
 * api.openweathermap.org. While the system property local.server holds url(), the app sends
 * "https://host/path" here as "/host/path" (cdn/FileFetcher.local), and the answer is the file
 * folder/host/path, or 404 when the folder lacks it. A weather answer is the file, in the folder
 * of the request's path, of the request's city: the one named after the city of "q", or for "lat"
 * and "lon" the one whose "coord" lies nearest. Another stand-in answers a host of its own through
 * handle(host, handler). Every request is kept in requests.
 */
public final class ContentServer {
    /** The requests received, as "/host/path?query", in their order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final File folder;
    private final HttpServer server;

    public ContentServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        handle("", exchange -> send(exchange, new File(folder, exchange.getRequestURI().getPath())));
        handle("api.openweathermap.org", exchange -> send(exchange, weather(exchange.getRequestURI())));
        server.start();
    }

    /** The value for the system property local.server. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Answers the requests for one host, or for every other host when it is blank. */
    public void handle(String host, HttpHandler handler) {
        server.createContext(host.isEmpty() ? "/" : "/" + host + "/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            try {
                handler.handle(exchange);
            } finally {
                exchange.close();
            }
        });
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, File file) throws IOException {
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        Files.copy(file.toPath(), exchange.getResponseBody());
    }

    private File weather(URI uri) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        File[] files = new File(folder, uri.getPath()).listFiles();
        File found = null;
        double nearest = Double.MAX_VALUE;
        for (int i = 0; files != null && i < files.length; i++) {
            if (query.containsKey("q")) {
                if (files[i].getName().equalsIgnoreCase(query.get("q").split(",")[0] + ".json")) {
                    return files[i];
                }
            } else if (query.containsKey("lat") && query.containsKey("lon")) {
                JsonNode coord = new ObjectMapper().readTree(files[i]).findValue("coord");
                double distance = Math.hypot(coord.path("lat").asDouble() - Double.parseDouble(query.get("lat")),
                        coord.path("lon").asDouble() - Double.parseDouble(query.get("lon")));
                if (distance < nearest) {
                    nearest = distance;
                    found = files[i];
                }
            }
        }
        return found;
    }
}
