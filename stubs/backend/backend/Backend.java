// Stand-in for the app's content and ad backend: home screen, categories, search, ad configurations, VAST, pixels,
// images and media, and for Facebook's like counts, all computed from stubs/backend/catalog.json and the request.
// Runs in-process on 127.0.0.1:18080.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern FQL = Pattern.compile("select\\s+url,like_count from link_stat where url = \"(.*)\"");
    private static final Pattern PERMALINK = Pattern.compile("https?://[^/]+/([^/]+)/([^/]+)\\.html");
    private static final String EVENTS = " impression start firstQuartile midpoint thirdQuartile complete ";
    private static final Map<String, AtomicInteger> HITS = new ConcurrentHashMap<>();
    private static JSONObject catalog;
    private static HttpServer server;

    private Backend() {
    }

    /** Starts the server once per JVM; a server already bound by another class loader (Robolectric sandbox) is used. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        // Loading the catalog first makes a missing or unparsable catalog fail start() before the
        // port is bound.
        catalog();
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
            s.createContext("/", Backend::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
        } catch (BindException e) {
            // server stays null on this path, so every later start() call probes the port again
            // instead of returning early.
            hits("/"); // throws unless the port is held by this backend
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Requests so far for exactly this path, or for all paths under it when it ends in '/'. Asks the running server. */
    public static int hits(String path) {
        // Reads the count over HTTP rather than from HITS, so it also sees the counters of a
        // server started under another class loader, whose static HITS is a separate map.
        try (InputStream in = new URL(BASE + "/hits?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8)).openStream()) {
            return Integer.parseInt(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The full bytes served for /media/{file}, e.g. "kaltes-blut.mp4", or null if the catalog has no such file. */
    public static byte[] media(String file) {
        int size = mediaSize(file);
        if (size < 0) {
            return null;
        }
        byte[] b = new byte[size];
        // The bytes depend only on the file name and the index, so every full or ranged request
        // for one file yields the same content that media(file) returns.
        int seed = file.hashCode();
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (seed + i * 31 + (i >>> 10));
        }
        return b;
    }

    private static synchronized JSONObject catalog() {
        if (catalog == null) {
            try (InputStream res = Backend.class.getResourceAsStream("/catalog.json")) {
                byte[] b = res != null ? res.readAllBytes() : Files.readAllBytes(Paths.get("stubs/backend/catalog.json"));
                catalog = new JSONObject(new String(b, StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("backend catalog not readable", e);
            }
        }
        return catalog;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + PORT);
        try {
            if (path.equals("/hits")) {
                String p = q.getOrDefault("path", "");
                int n = 0;
                for (Map.Entry<String, AtomicInteger> e : HITS.entrySet()) {
                    // A trailing slash means prefix match: "/pixel/" sums all pixel requests,
                    // while "/pixel" counts only that exact path.
                    if (p.endsWith("/") ? e.getKey().startsWith(p) : e.getKey().equals(p)) {
                        n += e.getValue().get();
                    }
                }
                send(ex, 200, "text/plain", String.valueOf(n));
                return;
            }
            // Counting comes after the /hits branch has returned, so polling never changes a
            // count; every other path is counted, including those answered with 404.
            HITS.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            if (path.equals("/api/home")) {
                json(ex, home(base));
            } else if (path.startsWith("/api/category/")) {
                JSONObject c = findInt("categories", "id", path.substring(14));
                if (c == null) {
                    notFound(ex);
                } else {
                    json(ex, new JSONObject().put("slug", c.getString("slug")).put("posts", posts(c.getString("slug"), null, base)));
                }
            } else if (path.equals("/api/search")) {
                json(ex, new JSONObject().put("posts", posts(null, q.getOrDefault("q", ""), base)));
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                image(ex, path);
            } else if (path.startsWith("/adconf/") && path.endsWith(".json")) {
                adConf(ex, path.substring(8, path.length() - 5), base);
            } else if (path.startsWith("/vast/") && path.endsWith(".xml")) {
                vast(ex, path.substring(6, path.length() - 4), q.getOrDefault("did", ""), base);
            } else if (path.startsWith("/pixel/")) {
                String[] p = path.split("/");
                if (p.length == 4 && find("ads", "name", p[2]) != null && EVENTS.contains(" " + p[3] + " ")) {
                    send(ex, 200, "image/gif", png(1, 1, Color.WHITE.getRGB(), "gif"));
                } else {
                    notFound(ex);
                }
            } else if (path.startsWith("/click/")) {
                JSONObject ad = find("ads", "name", path.substring(7));
                if (ad == null) {
                    notFound(ex);
                } else {
                    send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>" + xml(ad.getString("title")) + "</h1></body></html>");
                }
            } else if (path.startsWith("/hls/") && path.endsWith("/master.m3u8")) {
                String file = path.substring(5, path.length() - 12);
                if (mediaSize(file) < 0) {
                    notFound(ex);
                } else {
                    send(ex, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n"
                            + base + "/media/" + file + "\n#EXT-X-ENDLIST\n");
                }
            } else if (path.startsWith("/media/")) {
                media(ex, path.substring(7));
            } else if (path.equals("/method/fql.query")) {
                likes(ex, q.getOrDefault("query", ""));
            } else {
                notFound(ex);
            }
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString());
        }
    }

    private static JSONObject home(String base) throws JSONException {
        JSONArray cats = new JSONArray();
        JSONArray rows = new JSONArray();
        JSONArray all = catalog().getJSONArray("categories");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            cats.put(category(c));
            if (c.optBoolean("home")) {
                rows.put(new JSONObject().put("id", c.getInt("id")).put("title", c.getString("title"))
                        .put("slug", c.getString("slug")).put("posts", posts(c.getString("slug"), null, base)));
            }
        }
        return new JSONObject().put("categories", cats).put("homepage_categories", rows);
    }

    private static JSONObject category(JSONObject c) throws JSONException {
        return new JSONObject().put("id", c.getInt("id")).put("slug", c.getString("slug")).put("title", c.getString("title"))
                .put("parent", c.getInt("parent")).put("post_count", posts(c.getString("slug"), null, null).length());
    }

    /** Films of a category slug, or those whose title holds every word of a search; base null gives bare catalog entries. */
    private static JSONArray posts(String slug, String search, String base) throws JSONException {
        String[] words = search == null ? null : search.toLowerCase(Locale.ROOT).trim().split("\\s+");
        JSONArray films = catalog().getJSONArray("films");
        JSONArray out = new JSONArray();
        for (int i = 0; i < films.length(); i++) {
            JSONObject f = films.getJSONObject(i);
            boolean match;
            if (words == null) {
                match = inCategory(f, slug);
            } else {
                String title = f.getString("title").toLowerCase(Locale.ROOT);
                match = !words[0].isEmpty();
                for (String w : words) {
                    match &= title.contains(w);
                }
            }
            if (match) {
                out.put(base == null ? f : film(f, base));
            }
        }
        return out;
    }

    private static boolean inCategory(JSONObject f, String slug) throws JSONException {
        JSONArray cs = f.getJSONArray("categories");
        for (int i = 0; i < cs.length(); i++) {
            if (cs.getString(i).equals(slug)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasBanner(JSONObject f) throws JSONException {
        JSONArray cs = f.getJSONArray("categories");
        for (int i = 0; i < cs.length(); i++) {
            if (find("categories", "slug", cs.getString(i)).optBoolean("banner")) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject film(JSONObject f, String base) throws JSONException {
        String slug = f.getString("slug");
        String cover = base + "/img/cover/" + slug + ".png";
        StringBuilder content = new StringBuilder();
        JSONArray paragraphs = f.getJSONArray("summary");
        for (int i = 0; i < paragraphs.length(); i++) {
            content.append("<p>").append(xml(paragraphs.getString(i))).append("</p>\n");
        }
        JSONArray cats = new JSONArray();
        JSONArray cs = f.getJSONArray("categories");
        for (int i = 0; i < cs.length(); i++) {
            cats.put(category(find("categories", "slug", cs.getString(i))));
        }
        boolean banner = hasBanner(f);
        JSONObject fields = new JSONObject();
        String[][] pairs = {{"Streaming", f.getString("stream")}, {"FSK", f.getString("fsk")}, {"Jahr", f.getString("year")},
                {"Stars", f.getString("stars")}, {"Regisseur", f.getString("director")},
                {"featured_img_seven", banner ? base + "/img/banner/" + slug + "-7.png" : ""},
                {"featured_img_all", banner ? base + "/img/banner/" + slug + ".png" : ""},
                {"notification", f.getString("notification")}, {"IPTV", f.getString("iptv")},
                {"IMDb-Bewertung", f.getString("imdb")}};
        for (String[] p : pairs) {
            fields.put(p[0], new JSONArray().put(p[1]));
        }
        JSONObject o = new JSONObject().put("id", f.getInt("id")).put("title", f.getString("title"))
                .put("content", content.toString()).put("slug", slug).put("thumbnail", cover).put("categories", cats);
        if (f.optBoolean("attachment")) {
            JSONObject full = new JSONObject().put("url", cover).put("width", 172).put("height", 244);
            o.put("attachments", new JSONArray().put(new JSONObject().put("id", f.getInt("id") * 10)
                    .put("mime_type", "image/png").put("images", new JSONObject().put("full", full))));
        }
        return o.put("custom_fields", fields);
    }

    private static void adConf(HttpExchange ex, String name, String base) throws IOException, JSONException {
        JSONObject conf = catalog().getJSONObject("adconf").optJSONObject(name);
        if (conf == null) {
            notFound(ex);
            return;
        }
        JSONArray schedule = new JSONArray();
        for (Iterator<String> it = conf.keys(); it.hasNext(); ) {
            String position = it.next();
            JSONArray ads = conf.getJSONArray(position);
            for (int i = 0; i < ads.length(); i++) {
                if (ads.getString(i).isEmpty()) {
                    continue; // a slot no ad fills: the entry before still names it as next
                }
                JSONObject entry = new JSONObject().put("position", i == 0 ? position : position + "-" + (i + 1))
                        .put("server", new JSONObject().put("type", "direct")
                                .put("tag", base + "/vast/" + ads.getString(i) + ".xml?did={did}"));
                if (i + 1 < ads.length()) {
                    entry.put("next", position + "-" + (i + 2));
                }
                schedule.put(entry);
            }
        }
        JSONObject plugins = new JSONObject().put("simpleVideo", new JSONObject().put("html5server", base + "/media/"))
                .put("ova-jw", new JSONObject().put("ads", new JSONObject().put("schedule", schedule)));
        json(ex, new JSONObject().put("streamer", base + "/hls/").put("plugins", plugins));
    }

    private static void vast(HttpExchange ex, String name, String did, String base) throws IOException, JSONException {
        JSONObject ad = find("ads", "name", name);
        if (ad == null) {
            notFound(ex);
            return;
        }
        String pixel = base + "/pixel/" + name + "/";
        String q = "?did=" + URLEncoder.encode(did, StandardCharsets.UTF_8);
        int s = ad.getInt("seconds");
        String format = ad.optString("format", "mp4");
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"2.0\">\n<Ad id=\"")
                .append(name).append("\"><InLine>\n<AdSystem>backend</AdSystem>\n<AdTitle>").append(xml(ad.getString("title")))
                .append("</AdTitle>\n<Impression id=\"").append(name).append("-imp\"><![CDATA[").append(pixel).append("impression")
                .append(q).append("]]></Impression>\n<Creatives><Creative><Linear>\n<Duration>")
                .append(String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)).append("</Duration>\n<TrackingEvents>\n");
        for (String e : EVENTS.trim().split(" ")) {
            if (!e.equals("impression")) {
                x.append("<Tracking event=\"").append(e).append("\"><![CDATA[").append(pixel).append(e).append(q).append("]]></Tracking>\n");
            }
        }
        x.append("</TrackingEvents>\n<VideoClicks><ClickThrough><![CDATA[").append(base).append("/click/").append(name)
                .append("]]></ClickThrough></VideoClicks>\n<MediaFiles><MediaFile delivery=\"progressive\" bitrate=\"500\"")
                .append(" width=\"640\" height=\"360\" type=\"video/").append(format.equals("flv") ? "x-flv" : format)
                .append("\"><![CDATA[").append(base).append("/media/").append(name).append(".").append(format)
                .append("]]></MediaFile></MediaFiles>\n</Linear></Creative></Creatives>\n</InLine></Ad>\n</VAST>\n");
        send(ex, 200, "application/xml; charset=utf-8", x.toString());
    }

    /** Facebook's count query: the catalog's likes of the app's link or of a film's permalink ({category}/{slug}.html). */
    private static void likes(HttpExchange ex, String query) throws IOException, JSONException {
        Matcher m = FQL.matcher(query);
        if (!m.matches()) {
            send(ex, 400, "text/plain", "unknown query");
            return;
        }
        String link = m.group(1);
        JSONObject app = catalog().getJSONObject("app");
        Matcher p = PERMALINK.matcher(link);
        JSONObject film = p.matches() ? find("films", "slug", p.group(2)) : null;
        JSONObject held = link.equals(app.getString("link")) ? app : film != null && inCategory(film, p.group(1)) ? film : null;
        String row = held == null ? ""
                : "<link_stat><url>" + xml(link) + "</url><like_count>" + held.getInt("likes") + "</like_count></link_stat>";
        send(ex, 200, "application/xml; charset=utf-8", "<fql_query_response>" + row + "</fql_query_response>");
    }

    /** /img/category/{id}.png, /img/cover/{slug}.png, /img/banner/{slug}.png and {slug}-7.png: one colour per path. */
    private static void image(HttpExchange ex, String path) throws IOException, JSONException {
        String[] p = path.split("/");
        String name = p.length == 4 ? p[3].substring(0, p[3].length() - 4) : "";
        JSONObject banner = find("films", "slug", name.replaceFirst("-7$", ""));
        int w;
        int h;
        if (p[2].equals("category") && findInt("categories", "id", name) != null) {
            w = 96;
            h = 96;
        } else if (p[2].equals("cover") && find("films", "slug", name) != null) {
            w = 172;
            h = 244;
        } else if (p[2].equals("banner") && banner != null && hasBanner(banner)) {
            w = 640;
            h = 240;
        } else {
            notFound(ex);
            return;
        }
        // Hue from the path; icons bright, covers dark, banners pale, so kinds and items differ.
        float hue = ((path.hashCode() * 0x9E3779B9) >>> 16) / 65536f;
        int rgb = Color.HSBtoRGB(hue, w == 96 ? 0.7f : w == 172 ? 0.8f : 0.35f, w == 96 ? 0.95f : w == 172 ? 0.6f : 0.95f);
        send(ex, 200, "image/png", png(w, h, rgb, "png"));
    }

    private static byte[] png(int w, int h, int rgb, String format) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** Films are 200 KB ({stream}.mp4) or 100 KB ({stream}_low.mp4), ads 50 KB ({name}.mp4); -1 if unknown. */
    private static int mediaSize(String file) {
        try {
            JSONArray films = catalog().getJSONArray("films");
            for (int i = 0; i < films.length(); i++) {
                String stream = films.getJSONObject(i).getString("stream");
                if (file.equals(stream + ".mp4")) {
                    return 200 * 1024;
                } else if (file.equals(stream + "_low.mp4")) {
                    return 100 * 1024;
                }
            }
            return file.endsWith(".mp4") && find("ads", "name", file.substring(0, file.length() - 4)) != null ? 50 * 1024 : -1;
        } catch (JSONException e) {
            return -1;
        }
    }

    private static void media(HttpExchange ex, String file) throws IOException {
        byte[] all = media(file);
        if (all == null) {
            notFound(ex);
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) {
            send(ex, 200, "video/mp4", all);
            return;
        }
        long from = Long.parseLong(m.group(1));
        long to = m.group(2).isEmpty() ? all.length - 1 : Math.min(Long.parseLong(m.group(2)), all.length - 1);
        if (from >= all.length || to < from) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
            send(ex, 416, "text/plain", "range not satisfiable");
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        send(ex, 206, "video/mp4", Arrays.copyOfRange(all, (int) from, (int) to + 1));
    }

    private static JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray a = catalog().getJSONArray(list);
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getString(key).equals(value)) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject findInt(String list, String key, String value) throws JSONException {
        return value.matches("\\d{1,9}") ? find(list, key, String.valueOf(Integer.parseInt(value))) : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString());
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "not found");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }
}
