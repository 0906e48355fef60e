/*
 * Stand-in for the deals web backend (the blog's JSON API under twopeaches/ and the app scripts
 * under wp-content/plugins/twopeaches/app/) that the Android app talks to. JDK only.
 *
 * Articles, categories and the first comments are read from a tab-separated data file (its format
 * is described in the header lines of stubs/server/deals/data.tsv); everything the app sends
 * (comments, push filters, quiet hours, newsletter sign-ups, device registrations) is kept in
 * memory for the life of the server. Every answer is JSON {"status":"ok","data":...} or
 * {"status":"error","name":...,"message":...}. Article thumbnails are served as generated PNGs.
 *
 * Run: java stubs/server/deals/DealsServer.java [PORT] [DATAFILE]
 *      (defaults 8080 and stubs/server/deals/data.tsv, relative to the working directory)
 * In a test: DealsServer server = DealsServer.start(0, "stubs/server/deals/data.tsv");
 *            ... "http://127.0.0.1:" + server.getPort() + "/" ...; server.stop();
 */
package deals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class DealsServer {
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String APP_PATH = "wp-content/plugins/twopeaches/app/";
    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?");
    private static final Pattern MAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private static class Category {
        long id;
        String name;
        String slug;
    }

    private static class Article {
        long id;
        String date;
        List<Long> categories = new ArrayList<>();
        String authorName;
        String authorEmail;
        String title;
        String link;
        String thumbnail;
        String content;
        int commentCount;
    }

    private static class Comment {
        long id;
        long postId;
        String date;
        String authorName;
        String authorEmail;
        String content;
    }

    private static class NightTimes {
        final int on;
        final int sound;
        final String from;
        final String til;

        NightTimes(int on, int sound, String from, String til) {
            this.on = on;
            this.sound = sound;
            this.from = from;
            this.til = til;
        }
    }

    /** An answer: HTTP status, content type and body. */
    private static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    /** An answer with status "error" in the body. */
    private static class ApiError extends Exception {
        final int code;
        final String name;

        ApiError(int code, String name, String message) {
            super(message);
            this.code = code;
            this.name = name;
        }
    }

    // Blog content; guarded by "lock" because comments change articles and comment lists.
    private final Object lock = new Object();
    private final Map<Long, Category> categories = new LinkedHashMap<>();
    private final Map<Long, Article> articles = new HashMap<>();
    private final List<Article> articlesNewestFirst = new ArrayList<>();
    private final Map<Long, List<Comment>> comments = new HashMap<>();
    private final AtomicLong nextCommentId = new AtomicLong(1);

    // What the app sends, per device id.
    private final Map<String, String> pushFilters = new ConcurrentHashMap<>();
    private final Map<String, NightTimes> nightTimes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> registrations = new ConcurrentHashMap<>();
    private final Set<String> newsletter = ConcurrentHashMap.newKeySet();

    private HttpServer server;
    private ExecutorService executor;

    private DealsServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String dataFile = args.length > 1 ? args[1] : "stubs/server/deals/data.tsv";
        DealsServer s = start(port, dataFile);
        System.out.println("DealsServer: http://127.0.0.1:" + s.getPort() + "/ (data " + dataFile + ")");
    }

    /** Loads dataFile and serves on 127.0.0.1:port (0 = any free port). */
    public static DealsServer start(int port, String dataFile) throws IOException {
        DealsServer s = new DealsServer();
        s.load(dataFile);
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "DealsServer");
                t.setDaemon(true);
                return t;
            }
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                s.handle(exchange);
            }
        });
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- data file ----

    private void load(String dataFile) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8);
        long maxCommentId = 0;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t", -1);
            try {
                if (f[0].equals("C") && f.length == 4) {
                    Category c = new Category();
                    c.id = Long.parseLong(f[1]);
                    c.name = f[2];
                    c.slug = f[3];
                    categories.put(c.id, c);
                } else if (f[0].equals("A") && f.length >= 10) {
                    Article a = new Article();
                    a.id = Long.parseLong(f[1]);
                    a.date = checkDate(f[2]);
                    for (String id : f[3].split(",")) {
                        long catId = Long.parseLong(id.trim());
                        if (!categories.containsKey(catId)) {
                            throw new IOException("unknown category " + catId);
                        }
                        a.categories.add(catId);
                    }
                    a.authorName = f[4];
                    a.authorEmail = f[5];
                    a.title = f[6];
                    a.link = f[7];
                    a.thumbnail = f[8];
                    a.content = String.join("\t", java.util.Arrays.copyOfRange(f, 9, f.length));
                    articles.put(a.id, a);
                    articlesNewestFirst.add(a);
                    comments.put(a.id, new ArrayList<Comment>());
                } else if (f[0].equals("M") && f.length >= 7) {
                    Comment c = new Comment();
                    c.id = Long.parseLong(f[1]);
                    c.postId = Long.parseLong(f[2]);
                    c.date = checkDate(f[3]);
                    c.authorName = f[4];
                    c.authorEmail = f[5];
                    c.content = String.join("\t", java.util.Arrays.copyOfRange(f, 6, f.length));
                    Article a = articles.get(c.postId);
                    if (a == null) {
                        throw new IOException("comment for unknown article " + c.postId);
                    }
                    comments.get(a.id).add(c);
                    a.commentCount++;
                    maxCommentId = Math.max(maxCommentId, c.id);
                } else {
                    throw new IOException("unknown record");
                }
            } catch (IOException | RuntimeException e) {
                throw new IOException(dataFile + ":" + (n + 1) + ": " + e.getMessage(), e);
            }
        }
        nextCommentId.set(maxCommentId + 1);
        // Dates in the fixed pattern sort as text; the id breaks ties.
        Collections.sort(articlesNewestFirst, new Comparator<Article>() {
            @Override
            public int compare(Article x, Article y) {
                int c = y.date.compareTo(x.date);
                return c != 0 ? c : Long.compare(y.id, x.id);
            }
        });
        for (List<Comment> list : comments.values()) {
            sortComments(list);
        }
    }

    private static String checkDate(String date) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        format.setLenient(false);
        try {
            format.parse(date);
        } catch (ParseException e) {
            throw new IOException("bad date " + date);
        }
        return date;
    }

    private static void sortComments(List<Comment> list) {
        Collections.sort(list, new Comparator<Comment>() {
            @Override
            public int compare(Comment x, Comment y) {
                int c = x.date.compareTo(y.date);
                return c != 0 ? c : Long.compare(x.id, y.id);
            }
        });
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            if (method.equals("POST")) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                byte[] body = ex.getRequestBody().readAllBytes();
                if (type == null || type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                    parseForm(new String(body, StandardCharsets.UTF_8), params);
                }
            }
            reply = route(method, path, params, host(ex));
        } catch (ApiError e) {
            reply = error(e);
        } catch (Exception e) {
            reply = error(new ApiError(500, "ServerError", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + getPort();
        }
        return host;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private Reply route(String method, String path, Map<String, String> p, String host) throws ApiError {
        String[] parts = path.split("/");
        if (path.equals("twopeaches/categories")) {
            need(method, "GET");
            return ok(categoriesJson());
        }
        if (path.equals("twopeaches/articles")) {
            need(method, "GET");
            return ok(articleList(p, host));
        }
        if (parts.length == 3 && path.startsWith("twopeaches/articles/")) {
            need(method, "GET");
            Article a = article(parts[2]);
            List<Object> data = new ArrayList<>();
            synchronized (lock) {
                data.add(articleJson(a, host));
            }
            return ok(data);
        }
        if (parts.length == 4 && path.startsWith("twopeaches/articles/") && parts[3].equals("comment")) {
            need(method, "POST");
            return ok(addComment(article(parts[2]), p));
        }
        if (parts.length == 3 && path.startsWith("twopeaches/comments/")) {
            need(method, "GET");
            Article a = article(parts[2]);
            List<Object> data = new ArrayList<>();
            synchronized (lock) {
                for (Comment c : comments.get(a.id)) {
                    data.add(commentJson(c));
                }
            }
            return ok(data);
        }
        if (path.startsWith(APP_PATH)) {
            String script = path.substring(APP_PATH.length());
            boolean set = "set".equals(p.get("action"));
            if (script.equals("pushfilter.php")) {
                need(method, "POST");
                return ok(pushFilter(p, set));
            }
            if (script.equals("nighttimes.php")) {
                need(method, "POST");
                return ok(nightTimes(p, set));
            }
            if (script.equals("subscribeNewsletter.php")) {
                need(method, "POST");
                return ok(subscribe(p));
            }
            if (script.equals("app.php")) {
                need(method, "POST");
                return ok(register(p));
            }
        }
        if (path.startsWith("uploads/")) {
            need(method, "GET");
            return thumbnailImage("/" + path);
        }
        throw new ApiError(404, "NotFound", "No route for " + path);
    }

    private static void need(String method, String wanted) throws ApiError {
        if (!method.equals(wanted)) {
            throw new ApiError(405, "MethodNotAllowed", "Use " + wanted);
        }
    }

    private Article article(String rawId) throws ApiError {
        Article a = null;
        try {
            a = articles.get(Long.parseLong(rawId));
        } catch (NumberFormatException e) {
            // not an id: unknown article
        }
        if (a == null) {
            throw new ApiError(404, "NotFound", "Unknown article " + rawId);
        }
        return a;
    }

    // ---- blog content ----

    private List<Object> categoriesJson() {
        List<Object> data = new ArrayList<>();
        synchronized (lock) {
            for (Category c : categories.values()) {
                int count = 0;
                for (Article a : articlesNewestFirst) {
                    if (a.categories.contains(c.id)) {
                        count++;
                    }
                }
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("ID", c.id);
                o.put("name", c.name);
                o.put("slug", c.slug);
                o.put("count", count);
                o.put("parent", 0);
                data.add(o);
            }
        }
        return data;
    }

    /**
     * filter[cat]: comma separated ids, an article matches when one of its categories is listed;
     * present but empty matches nothing, absent means all categories. filter[search]: case-blind
     * substring of the title or the content's text. offset (default 0), postsPerPage (default 25,
     * at most 100). Newest first.
     */
    private List<Object> articleList(Map<String, String> p, String host) {
        Set<Long> cats = null;
        if (p.containsKey("filter[cat]")) {
            cats = new LinkedHashSet<>();
            for (String id : p.get("filter[cat]").split(",")) {
                try {
                    cats.add(Long.parseLong(id.trim()));
                } catch (NumberFormatException e) {
                    // ignored, like an unknown id
                }
            }
        }
        String search = p.get("filter[search]");
        search = search == null ? "" : search.trim().toLowerCase(Locale.GERMAN);
        int offset = Math.max(0, number(p.get("offset"), 0));
        int perPage = number(p.get("postsPerPage"), 25);
        if (perPage <= 0) {
            perPage = 25;
        }
        perPage = Math.min(perPage, 100);

        List<Object> data = new ArrayList<>();
        synchronized (lock) {
            int skipped = 0;
            for (Article a : articlesNewestFirst) {
                if (data.size() >= perPage) {
                    break;
                }
                if (cats != null && Collections.disjoint(cats, a.categories)) {
                    continue;
                }
                if (search.length() > 0
                        && !a.title.toLowerCase(Locale.GERMAN).contains(search)
                        && !plainText(a.content).toLowerCase(Locale.GERMAN).contains(search)) {
                    continue;
                }
                if (skipped < offset) {
                    skipped++;
                    continue;
                }
                data.add(articleJson(a, host));
            }
        }
        return data;
    }

    private static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private Map<String, Object> articleJson(Article a, String host) {
        String text = plainText(a.content);
        String slug = slug(a.title);
        Map<String, Object> author = new LinkedHashMap<>();
        author.put("name", a.authorName);
        author.put("email", a.authorEmail);

        Map<String, Object> o = new LinkedHashMap<>();
        o.put("ID", a.id);
        o.put("guid", "http://deals.example/?p=" + a.id);
        o.put("comment_count", String.valueOf(a.commentCount));
        o.put("author", author);
        o.put("date", a.date);
        o.put("content", a.content);
        o.put("title", a.title);
        o.put("excerpt", shorten(text, 160));
        o.put("status", "publish");
        o.put("password", "");
        o.put("name", slug);
        o.put("parent", 0);
        o.put("type", "post");
        o.put("slug", slug);
        o.put("mobileAppLink", a.link);
        o.put("mobileAppTeaser", firstSentence(text));
        o.put("Abgelaufen", "0");
        o.put("dontPush", "0");
        o.put("thumbnail", a.thumbnail.startsWith("/") ? "http://" + host + a.thumbnail : a.thumbnail);
        o.put("categories", new ArrayList<Long>(a.categories));
        return o;
    }

    private static String plainText(String html) {
        String text = html.replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&");
        return text.replaceAll("\\s+", " ").trim();
    }

    private static String shorten(String text, int max) {
        if (text.length() <= max) {
            return text;
        }
        int cut = text.lastIndexOf(' ', max);
        return text.substring(0, cut > 0 ? cut : max) + " [\u2026]";
    }

    private static String firstSentence(String text) {
        Matcher m = Pattern.compile("^.*?[.!?](?=\\s|$)").matcher(text);
        return m.find() ? m.group() : text;
    }

    private static String slug(String title) {
        String s = title.toLowerCase(Locale.GERMAN)
                .replace("\u00e4", "ae").replace("\u00f6", "oe").replace("\u00fc", "ue").replace("\u00df", "ss")
                .replace("\u20ac", "euro");
        s = s.replaceAll("[^a-z0-9]+", "-");
        return s.replaceAll("^-+|-+$", "");
    }

    private Map<String, Object> addComment(Article a, Map<String, String> p) throws ApiError {
        String name = field(p, "data[author]");
        String email = field(p, "data[author_email]");
        String text = field(p, "data[comment_content]");
        if (name.isEmpty() || email.isEmpty() || text.isEmpty()) {
            throw new ApiError(200, "ValidationError", "data[author], data[author_email] and data[comment_content] are required");
        }
        if (!email.contains("@")) {
            throw new ApiError(200, "ValidationError", "Invalid e-mail address");
        }
        Comment c = new Comment();
        c.id = nextCommentId.getAndIncrement();
        c.postId = a.id;
        c.date = new SimpleDateFormat(DATE_PATTERN).format(new java.util.Date());
        c.authorName = name;
        c.authorEmail = email;
        c.content = text;
        Map<String, Object> data = new LinkedHashMap<>();
        synchronized (lock) {
            List<Comment> list = comments.get(a.id);
            list.add(c);
            sortComments(list);
            a.commentCount++;
            data.put("message", "Danke f\u00fcr deinen Kommentar!");
            data.put("comment", commentJson(c));
        }
        return data;
    }

    private static Map<String, Object> commentJson(Comment c) {
        Map<String, Object> author = new LinkedHashMap<>();
        author.put("ID", "0");
        author.put("name", c.authorName);
        author.put("email", c.authorEmail);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("ID", c.id);
        o.put("post_ID", String.valueOf(c.postId));
        o.put("date", c.date);
        o.put("content", c.content);
        o.put("parent", "0");
        o.put("author", author);
        return o;
    }

    private Reply thumbnailImage(String path) throws ApiError {
        Article found = null;
        synchronized (lock) {
            for (Article a : articlesNewestFirst) {
                if (a.thumbnail.equals(path)) {
                    found = a;
                    break;
                }
            }
        }
        if (found == null) {
            throw new ApiError(404, "NotFound", "No image " + path);
        }
        // A colour per first category, a lighter band whose height depends on the article id.
        long cat = found.categories.get(0);
        int rgb = Color.of(cat);
        return new Reply(200, "image/png", png(160, 120, rgb, (int) (found.id % 60) + 30));
    }

    private static class Color {
        static int of(long seed) {
            long h = seed * 0x9E3779B97F4A7C15L;
            int r = 64 + (int) ((h >>> 8) & 0x7f);
            int g = 64 + (int) ((h >>> 24) & 0x7f);
            int b = 64 + (int) ((h >>> 40) & 0x7f);
            return (r << 16) | (g << 8) | b;
        }
    }

    private static byte[] png(int width, int height, int rgb, int band) {
        byte[] raw = new byte[height * (1 + width * 3)];
        int i = 0;
        for (int y = 0; y < height; y++) {
            raw[i++] = 0; // filter: none
            int c = y < band ? rgb : (rgb >> 1) & 0x7f7f7f | 0x808080;
            for (int x = 0; x < width; x++) {
                raw[i++] = (byte) (c >> 16);
                raw[i++] = (byte) (c >> 8);
                raw[i++] = (byte) c;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, width);
        writeInt(ihdr, height);
        ihdr.writeBytes(new byte[]{8, 2, 0, 0, 0}); // 8 bit, RGB, deflate, no filter set, no interlace
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // ---- app scripts ----

    private static String field(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static String device(Map<String, String> p) throws ApiError {
        String device = field(p, "device");
        if (device.isEmpty()) {
            throw new ApiError(200, "ValidationError", "device is required");
        }
        return device;
    }

    private Map<String, Object> pushFilter(Map<String, String> p, boolean set) throws ApiError {
        String device = device(p);
        if (set) {
            if (!p.containsKey("filteredCategories")) {
                throw new ApiError(200, "ValidationError", "filteredCategories is required");
            }
            Set<Long> ids = new LinkedHashSet<>();
            for (String id : p.get("filteredCategories").split(",")) {
                if (id.trim().isEmpty()) {
                    continue;
                }
                try {
                    ids.add(Long.parseLong(id.trim()));
                } catch (NumberFormatException e) {
                    throw new ApiError(200, "ValidationError", "Not a category id: " + id);
                }
            }
            StringBuilder joined = new StringBuilder();
            for (Long id : ids) {
                if (joined.length() > 0) {
                    joined.append(',');
                }
                joined.append(id);
            }
            pushFilters.put(device, joined.toString());
        }
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("filteredCategories", pushFilters.getOrDefault(device, ""));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("filteredCategories", inner);
        return data;
    }

    private Map<String, Object> nightTimes(Map<String, String> p, boolean set) throws ApiError {
        String device = device(p);
        NightTimes current = nightTimes.getOrDefault(device, new NightTimes(0, 1, "22:00:00", "07:00:00"));
        if (set) {
            current = new NightTimes(
                    flag(p, "nighttime_on", current.on),
                    flag(p, "snipzsound", current.sound),
                    time(p, "nighttime_from", current.from),
                    time(p, "nighttime_til", current.til));
            nightTimes.put(device, current);
        }
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("nighttime_on", current.on);
        inner.put("snipzsound", current.sound);
        inner.put("nighttime_from", current.from);
        inner.put("nighttime_til", current.til);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("nighttimes", inner);
        return data;
    }

    private static int flag(Map<String, String> p, String key, int current) throws ApiError {
        if (!p.containsKey(key)) {
            return current;
        }
        String v = field(p, key);
        if (v.equals("0") || v.equals("1")) {
            return Integer.parseInt(v);
        }
        throw new ApiError(200, "ValidationError", key + " must be 0 or 1");
    }

    /** Accepts "H:mm", "HH:mm" or "HH:mm:ss" and stores "HH:mm:ss". */
    private static String time(Map<String, String> p, String key, String current) throws ApiError {
        if (!p.containsKey(key)) {
            return current;
        }
        Matcher m = TIME.matcher(field(p, key));
        if (m.matches()) {
            int h = Integer.parseInt(m.group(1));
            int min = Integer.parseInt(m.group(2));
            int s = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
            if (h < 24 && min < 60 && s < 60) {
                return String.format(Locale.ROOT, "%02d:%02d:%02d", h, min, s);
            }
        }
        throw new ApiError(200, "ValidationError", key + " must be a time HH:mm");
    }

    private Map<String, Object> subscribe(Map<String, String> p) throws ApiError {
        String mail = field(p, "mail");
        if (!MAIL.matcher(mail).matches()) {
            throw new ApiError(200, "ValidationError", "Invalid e-mail address");
        }
        if (!newsletter.add(mail.toLowerCase(Locale.ROOT))) {
            throw new ApiError(200, "List_AlreadySubscribed", mail + " is already subscribed");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("mail", mail);
        return data;
    }

    private Map<String, Object> register(Map<String, String> p) throws ApiError {
        String device = device(p);
        String pushId = field(p, "pushId");
        if (pushId.isEmpty()) {
            throw new ApiError(200, "ValidationError", "pushId is required");
        }
        Map<String, Object> app = new LinkedHashMap<>();
        app.put("device", device);
        app.put("pushId", pushId);
        app.put("appId", field(p, "appId"));
        app.put("appVersion", field(p, "appVersion"));
        app.put("language", field(p, "language"));
        app.put("premium", field(p, "premium"));
        registrations.put(device, app);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("app", new LinkedHashMap<>(app));
        return data;
    }

    // ---- JSON ----

    private static Reply ok(Object data) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("status", "ok");
        o.put("data", data);
        return json(200, o);
    }

    private static Reply error(ApiError e) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("status", "error");
        o.put("name", e.name);
        o.put("message", e.getMessage());
        return json(e.code, o);
    }

    private static Reply json(int code, Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(value, sb);
        return new Reply(code, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void writeJson(Object v, StringBuilder sb) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeString(String.valueOf(e.getKey()), sb);
                sb.append(':');
                writeJson(e.getValue(), sb);
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) v) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeJson(item, sb);
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            writeString(v.toString(), sb);
        }
    }

    private static void writeString(String s, StringBuilder sb) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }
}
