/*
 * Stand-in for Flickr, for runs and tests on a machine that can't reach it: a local HTTP server that
 * answers the REST methods the app's FlickrImageRetriever calls (flickr.interestingness.getList and
 * flickr.photos.search, format=json) by listing the image files of one folder, and serves those
 * files as the photo host. Each photo's id and secret come from the file's bytes; its url_l points
 * back at this server. A missing api_key, or one other than the key given at start, gets Flickr's
 * failure JSON. JDK only:
 *   java stubs/FlickrStub.java <image folder> [port, default 8080] [accepted key, default any]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class FlickrStub {
    private FlickrStub() {}

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/FlickrStub.java <image folder> [port] [api key]");
            System.exit(2);
        }
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080,
                args.length > 2 ? args[2] : null);
        System.out.println("FlickrStub: serving " + args[0] + " at http://localhost:"
                + server.getAddress().getPort() + "/services/rest/");
    }

    /** Starts serving folder on port (0 takes a free one); key null accepts any non-empty key. */
    public static HttpServer start(File folder, int port, String key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/services/rest/", exchange -> rest(exchange, folder, key));
        server.createContext("/photos/", exchange -> photo(exchange, folder));
        server.start();
        return server;
    }

    private static void rest(HttpExchange exchange, File folder, String key) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String apiKey = query.getOrDefault("api_key", "");
        String method = query.getOrDefault("method", "");
        String body;
        if (apiKey.isEmpty() || (key != null && !key.equals(apiKey))) {
            body = "{\"stat\":\"fail\",\"code\":100,\"message\":\"Invalid API Key (Key not found)\"}";
        } else if (!method.equals("flickr.interestingness.getList") && !method.equals("flickr.photos.search")) {
            body = "{\"stat\":\"fail\",\"code\":112,\"message\":\"Method \\\"" + method + "\\\" not found\"}";
        } else {
            // Every parameter but api_key and method is ignored, so search text, page, per_page
            // and extras change nothing and all files come on one page; Flickr filters and pages
            // results by them and gives url_l only when extras asks for it.
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/photos/";
            StringBuilder photos = new StringBuilder();
            File[] files = images(folder);
            for (File file : files) {
                String hash = sha1(Files.readAllBytes(file.toPath()));
                if (photos.length() > 0) photos.append(',');
                photos.append("{\"id\":\"").append(Long.parseLong(hash.substring(0, 12), 16))
                        .append("\",\"secret\":\"").append(hash, 0, 10)
                        .append("\",\"title\":\"").append(file.getName().replaceAll("[\"\\\\]", ""))
                        .append("\",\"url_l\":\"").append(host).append(file.getName().replace(" ", "%20")).append("\"}");
            }
            body = "{\"photos\":{\"page\":1,\"pages\":1,\"perpage\":" + files.length + ",\"total\":" + files.length
                    + ",\"photo\":[" + photos + "]},\"stat\":\"ok\"}";
        }
        // Replies are always bare JSON, whereas Flickr wraps format=json replies in a
        // jsonFlickrApi(...) call unless nojsoncallback=1 is sent.
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void photo(HttpExchange exchange, File folder) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/photos/".length());
        for (File file : images(folder)) {
            if (file.getName().equals(name)) {
                send(exchange, 200, URLConnection.guessContentTypeFromName(name), Files.readAllBytes(file.toPath()));
                return;
            }
        }
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static File[] images(File folder) {
        File[] files = folder.listFiles(f -> f.isFile() && f.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|webp)"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
