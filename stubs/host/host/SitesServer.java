// Stand-in for the video sites the app talks to (not reachable here): one HTTPS server on 127.0.0.1:443 that
// answers under the sites' real host names (the hosts file beside it points them here). It serves the media
// folder its caller names and makes every page and answer from the request and the files present.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SitesServer {
    /** Size of the pieces an HLS rendition is cut into. */
    public static final int PIECE = 64 * 1024;
    private static SitesServer running;

    public final File media;
    /** "host path" of every request, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpsServer server;

    private SitesServer(File media) {
        this.media = media;
    }

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized SitesServer start(File media) throws Exception {
        if (running != null) return running;
        media.mkdirs();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/host/sites.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        SitesServer sites = new SitesServer(media);
        server.createContext("/", sites::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        sites.server = server;
        return running = sites;
    }

    /** Stops answering, as when the network is down; the next start serves again. */
    public static synchronized void stop() {
        running.server.stop(0);
        running = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        requests.add(host + " " + path);
        try {
            Matcher m;
            if ((m = Pattern.compile("/media/([^/]+)").matcher(path)).matches()) {
                File file = new File(media, m.group(1));
                if (file.isFile()) send(exchange, 200, "video/mp4", Files.readAllBytes(file.toPath()));
                else send(exchange, 404, "text/plain", "not found".getBytes());
            } else if (host.equals("www.instagram.com") && (m = Pattern.compile("/p/([^/]+)/?").matcher(path)).matches()) {
                html(exchange, "<html><head><title>Instagram</title>"
                        + (video(m.group(1)) ? "<meta property=\"og:video\" content=\"https://www.instagram.com/media/"
                        + m.group(1) + ".mp4\" />" : "") + "</head><body></body></html>");
            } else if (host.equals("www.facebook.com") && (m = Pattern.compile("/([^/]+)/videos/([^/]+)/?").matcher(path)).matches()) {
                String id = m.group(2);
                html(exchange, "<html><head><title>Facebook</title>\n" + (video(id)
                        ? "<meta property=\"og:video:url\" content=\"https://www.facebook.com/media/" + id + ".mp4?owner="
                        + m.group(1) + "&amp;dl=1\" /><meta property=\"og:title\" content=\"Video by " + m.group(1) + " " + id + "\" />"
                        : "<meta property=\"og:title\" content=\"Facebook\" />") + "\n</head><body></body></html>");
            } else if (host.equals("likee.video") && (m = Pattern.compile("/@([^/]+)/video/([^/]+)").matcher(path)).matches()) {
                String id = m.group(2);
                html(exchange, "<html><head><title>Likee</title></head><body>" + (video(id)
                        ? "<script>window.data = {\"post_id\":\"" + id + "\",\"nick_name\":\"" + m.group(1)
                        + "\",\"video_url\":\"https://likee.video/media/" + id + "_4.mp4\"};</script>" : "")
                        + "</body></html>");
            } else if (host.equals("www.snackvideo.com") && (m = Pattern.compile("/@([^/]+)/video/([^/]+)").matcher(path)).matches()
                    && video(m.group(2))) {
                html(exchange, "<html><head><title>SnackVideo</title></head><body><script>window.__INITIAL_STATE__ = {\"photoId\":\""
                        + m.group(2) + "\",\"userName\":\"" + m.group(1) + "\",\"shortUrl\":\"https://sck.io/p/" + m.group(2)
                        + "\"};</script></body></html>");
            } else if (host.equals("g-api.snackvideo.com") && path.equals("/rest/bulldog/share/get")) {
                snackVideoShare(exchange);
            } else if (host.equals("twittervideodownloaderpro.com") && path.equals("/twittervideodownloadv2/index.php")) {
                String id = form(exchange).get("id");
                json(exchange, video(id) ? "{\"status\":\"ok\",\"id\":\"" + id + "\",\"videos\":[{\"quality\":\"720\",\"url\":"
                        + "\"https://twittervideodownloaderpro.com/media/" + id + ".mp4\"}]}"
                        : "{\"status\":\"error\",\"message\":\"no video in tweet " + id + "\"}");
            } else if (host.equals("media-lookup.example") && path.equals("/api/info")) {
                dailyMotionInfo(exchange);
            } else if (host.equals("www.dailymotion.com") && (m = Pattern.compile("/cdn/([^/]+)/(playlist\\.m3u8|seg-(\\d+)\\.ts)").matcher(path)).matches()
                    && new File(media, m.group(1) + ".mp4").isFile()) {
                byte[] rendition = Files.readAllBytes(new File(media, m.group(1) + ".mp4").toPath());
                int pieces = (rendition.length + PIECE - 1) / PIECE;
                if (m.group(3) == null) {
                    StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n");
                    for (int i = 0; i < pieces; i++) playlist.append("#EXTINF:2.0,\nseg-").append(i).append(".ts\n");
                    send(exchange, 200, "application/vnd.apple.mpegurl", playlist.append("#EXT-X-ENDLIST\n").toString().getBytes());
                } else if (Integer.parseInt(m.group(3)) < pieces) {
                    int from = Integer.parseInt(m.group(3)) * PIECE;
                    send(exchange, 200, "video/mp2t", Arrays.copyOfRange(rendition, from, Math.min(from + PIECE, rendition.length)));
                } else {
                    send(exchange, 404, "text/plain", "no such segment".getBytes());
                }
            } else {
                send(exchange, 404, "text/html", "<html><body>Page not found</body></html>".getBytes());
            }
        } finally {
            exchange.close();
        }
    }

    // The share API checks the request's signature: lowercase hex MD5 over every "name=value" parameter but sig
    // (query and form), sorted and joined, the rule Kwai's signer follows in this stand-in.
    private void snackVideoShare(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange);
        String sig = params.remove("sig");
        params.putAll(decode(exchange.getRequestURI().getRawQuery()));
        List<String> signed = new ArrayList<>();
        params.forEach((name, value) -> signed.add(name + "=" + value));
        Collections.sort(signed);
        String key = params.get("shortKey");
        if (sig == null || !sig.equals(md5(String.join("", signed)))) {
            json(exchange, "{\"result\":109,\"error_msg\":\"signature mismatch\"}");
        } else if (key == null || !video(key)) {
            json(exchange, "{\"result\":2001,\"error_msg\":\"photo not found\"}");
        } else {
            json(exchange, "{\"result\":1,\"photo\":{\"photo_id\":\"" + key + "\",\"main_mv_urls\":[{\"cdn\":\"www.snackvideo.com\","
                    + "\"url\":\"https://www.snackvideo.com/media/" + key + ".mp4\"}]}}");
        }
    }

    // The lookup server: one HLS format for each rendition file "<id>-<height>.mp4" of the linked video, lowest first.
    private void dailyMotionInfo(HttpExchange exchange) throws IOException {
        Matcher link = Pattern.compile("dailymotion\\.com/video/([A-Za-z0-9]+)")
                .matcher(decode(exchange.getRequestURI().getRawQuery()).getOrDefault("url", ""));
        String id = link.find() ? link.group(1) : "";
        List<Integer> heights = new ArrayList<>();
        String[] names = media.list();
        for (String name : names == null ? new String[0] : names) {
            Matcher rendition = Pattern.compile(Pattern.quote(id) + "-(\\d+)\\.mp4").matcher(name);
            if (!id.isEmpty() && rendition.matches()) heights.add(Integer.parseInt(rendition.group(1)));
        }
        if (heights.isEmpty()) {
            send(exchange, 500, "application/json", ("{\"error\":\"Unable to extract video " + id + "\"}").getBytes());
            return;
        }
        Collections.sort(heights);
        StringBuilder formats = new StringBuilder();
        for (int height : heights) {
            formats.append(formats.length() == 0 ? "" : ",").append("{\"format_id\":\"hls-").append(height)
                    .append("-0\",\"url\":\"https://www.dailymotion.com/cdn/").append(id).append('-').append(height).append("/playlist.m3u8\"}");
        }
        json(exchange, "{\"info\":{\"description\":\"DailyMotion video " + id + "\",\"formats\":[" + formats + "]}}");
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private boolean video(String id) {
        return new File(media, id + ".mp4").isFile();
    }

    private static void html(HttpExchange exchange, String page) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
