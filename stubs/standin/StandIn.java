/*
 * Stand-in for the app's own backend, which can't be had here: the storage service (its /api:
 * sign-in and tokens, resources, synced sketches, publishes and the feeds computed from them,
 * likes, comments, follows, blocks, reports, search, collabs and legacy collaborations, devices,
 * usage events) and the app service (client_actions). An in-memory HTTP server on the JDK's
 * com.sun.net.httpserver, listening on 127.0.0.1; the app is pointed at it through the device
 * properties config.sketch.storage_url / app_url / content_url.
 *
 * Start: java -cp <classes> standin.StandIn [port]   (port 0 or none = a free port).
 * In a test: StandIn s = StandIn.start(0); s.baseUrl(); ... s.stop().
 * Other stand-ins add their own paths with register(path, handler) (or server().createContext):
 * the longest registered prefix wins over this one's "/".
 *
 * The Basic and SimpleToken credentials that the app sends are accepted as they come; they are
 * never decoded or compared. Business errors come as {code, message, info} under HTTP 400,
 * because the client takes any 401 or 403 as a lost token.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every request on its in-memory state: handle() parses the exchange into a Req, which
 * strips a leading /api, splits the path into segments and reads the query, the form body and the
 * bearer token. It then calls route() while holding the instance lock, so the maps are read and
 * changed by one request at a time. route() dispatches on the first segment to per-area methods,
 * which return a Res or throw Http; handle() turns a thrown Http into its status and JSON body,
 * any other RuntimeException into a 500, and writes byte[] bodies raw with a type sniffed from
 * their first bytes. Lists go through page(), which builds the "next" link. Publishes made from a
 * parent, or with allow_edits, are grouped into a Collab, which is dropped once its last publish
 * is deleted through feed().
 */
public class StandIn implements HttpHandler {

    /** Lifetime of an issued token: the client refuses tokens with less than a day left. */
    public static final long TOKEN_SECONDS = 30L * 24 * 3600;
    /** How long a username stays fixed after it was set (error 5001 before that). */
    public static final long USERNAME_FIXED_MS = 30L * 24 * 3600 * 1000;
    /** Items per page when the request names no limit. */
    public volatile int pageSize = 20;
    /** Most users one may follow (error 5000 past it). */
    public volatile int followLimit = 1000;

    private static final Object NULL = new Object();
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)", Pattern.UNICODE_CHARACTER_CLASS);

    static final class User {
        String id, name, username, imageKey, backdropKey, description, status, gender, email;
        int modVersion = 1;
        long usernameSet;
        boolean admin;
        final Set<String> linked = new LinkedHashSet<>();
    }

    static final class Token {
        String userId, scope;
        long expires;
    }

    static final class Resource {
        String type, owner;
        byte[] data;
    }

    static final class Sketch {
        String id, owner, resourceKey, previewKey, parentId, collabId;
        long version, created, modified;
    }

    static final class Publish {
        String id, owner, resourceKey, previewKey, title, parentId, collabId;
        boolean allowEdits, allowImageExport;
        long created;
        final Set<String> likes = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Comment {
        String id, user, text;
        long created;
    }

    static final class Collab {
        String id, creator;
        long created;
        final List<Publish> publishes = new ArrayList<>();
        final Set<String> followers = new LinkedHashSet<>();
    }

    static final class Legacy {
        String id, creator;
        long created;
        final List<LegacySketch> sketches = new ArrayList<>();
        final Set<String> followers = new LinkedHashSet<>();
    }

    static final class LegacySketch {
        String id, collabId, owner, resourceKey, previewKey, parentId;
        long created;
        final Set<String> likes = new LinkedHashSet<>();
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> accounts = new HashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Resource> resources = new HashMap<>();
    final Map<String, Sketch> sketches = new LinkedHashMap<>();
    final Map<String, Publish> publishes = new LinkedHashMap<>();
    final Map<String, Collab> collabs = new LinkedHashMap<>();
    final Map<String, Legacy> legacies = new LinkedHashMap<>();
    final Map<String, Set<String>> following = new HashMap<>();
    final Map<String, Set<String>> blocks = new HashMap<>();
    final Set<String> featured = new LinkedHashSet<>();
    final Map<String, Map<String, String>> devices = new HashMap<>();
    final Map<String, String> clientActions = new LinkedHashMap<>();
    final Set<String> answered = new HashSet<>();
    /** Reports received, each {about, by, and the form fields sent}. */
    public final List<Map<String, String>> reports = new ArrayList<>();
    /** Usage events received, each {type, user, body}. */
    public final List<Map<String, String>> usage = new ArrayList<>();

    private final HttpServer mServer;
    private final String mBase;
    private long mClock;

    private StandIn(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        }));
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        register(ContentService.PATH, new ContentService(this));
    }

    /** Starts a stand-in on 127.0.0.1:port (0 = a free port). */
    public static StandIn start(int port) throws IOException {
        return new StandIn(port);
    }

    public static void main(String[] args) throws IOException {
        StandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in at " + s.baseUrl() + " (storage API under /api)");
    }

    /** http://127.0.0.1:PORT: the value for config.sketch.storage_url and app_url. */
    public String baseUrl() {
        return mBase;
    }

    public HttpServer server() {
        return mServer;
    }

    /** Serves path (and below) with handler instead of this stand-in; replaces an earlier one. */
    public synchronized void register(String path, HttpHandler handler) {
        try {
            mServer.removeContext(path);
        } catch (IllegalArgumentException e) {
            // none yet
        }
        mServer.createContext(path, handler);
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Puts a publish into the "featured" feed, as the service's editors do. */
    public synchronized void feature(String publishId) {
        featured.add(publishId);
    }

    /** Adds a client action (a JSON object as ClientActions reads it) for client_actions. */
    public synchronized void addClientAction(String id, String json) {
        clientActions.put(id, json);
    }

    // ---------------------------------------------------------------------------------------
    // HTTP plumbing

    static final class Http extends RuntimeException {
        final int status;
        final Object body;

        Http(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    /** A reply: JSON (a Map) or raw bytes. */
    static final class Res {
        final int status;
        final Object body;

        Res(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    final class Req {
        final String method, path, auth;
        final List<String> segs = new ArrayList<>();
        final Map<String, String> query, form;
        final byte[] body;
        final HttpExchange ex;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String p = ex.getRequestURI().getPath();
            if (p.equals("/api") || p.startsWith("/api/")) {
                p = p.substring(4);
            }
            for (String s : p.split("/")) {
                if (!s.isEmpty()) {
                    segs.add(s);
                }
            }
            path = String.join("/", segs);
            auth = ex.getRequestHeaders().getFirst("Authorization");
            body = ex.getRequestBody().readAllBytes();
            query = parseForm(ex.getRequestURI().getRawQuery());
            form = method.equals("GET") ? new HashMap<>()
                    : parseForm(new String(body, StandardCharsets.UTF_8));
        }

        String param(String name) {
            String v = form.get(name);
            return v != null ? v : query.get(name);
        }

        String seg(int i) {
            return i < segs.size() ? segs.get(i) : null;
        }

        /** The signed-in caller, or null when there is no bearer token. A bad token is a 401. */
        User caller() {
            if (auth == null || !auth.startsWith("Bearer ")) {
                return null;
            }
            Token t = tokens.get(auth.substring(7).trim());
            if (t == null || t.expires < System.currentTimeMillis() || !users.containsKey(t.userId)) {
                throw new Http(401, obj("error", "invalid_token"));
            }
            return users.get(t.userId);
        }

        User need() {
            User u = caller();
            if (u == null) {
                throw new Http(401, obj("error", "invalid_token"));
            }
            return u;
        }
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return out;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            try {
                out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                // not a form: ignored
            }
        }
        return out;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                res = route(r);
            }
        } catch (Http e) {
            res = new Res(e.status, e.body);
        } catch (RuntimeException e) {
            res = new Res(500, error(500, String.valueOf(e), null));
        }
        byte[] out = null;
        if (res.body instanceof byte[]) {
            out = (byte[]) res.body;
            ex.getResponseHeaders().set("Content-Type", contentType(out));
        } else if (res.body != null) {
            out = json(res.body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(res.status, out == null || res.status == 204 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (out != null && res.status != 204) {
                os.write(out);
            }
        }
    }

    static String contentType(byte[] b) {
        if (b.length > 3 && b[0] == (byte) 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 3 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8) return "image/jpeg";
        if (b.length > 3 && b[0] == 'P' && b[1] == 'K') return "application/zip";
        return "application/octet-stream";
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> error(int code, String message, Map<String, Object> info) {
        return obj("code", code, "message", message, "info", info);
    }

    /** A business error: HTTP 400 with {code, message, info}. */
    static Http fail(int code, String message, Object... info) {
        return new Http(400, error(code, message, info.length > 0 ? obj(info) : null));
    }

    static Http notFound(String what) {
        return new Http(404, error(404, what + " not found", null));
    }

    static Res ok(Object body) {
        return new Res(200, body);
    }

    static Res created(Object body) {
        return new Res(201, body);
    }

    static final Res NO_CONTENT = new Res(204, null);

    /** Writes Map / Collection / String / Number / Boolean; null map values are left out, NULL is null. */
    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null || o == NULL) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                if (!first) sb.append(',');
                first = false;
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object e : (Collection<?>) o) {
                if (!first) sb.append(',');
                first = false;
                write(sb, e);
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Raw) {
            sb.append(((Raw) o).json);
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    /** JSON text passed through as it is. */
    static final class Raw {
        final String json;

        Raw(String json) {
            this.json = json;
        }
    }

    /**
     * One page of items: offset and limit come from the query, "next" repeats the request's path
     * and query as "api/<path>?<query>" with the next offset, and is left out on the last page.
     */
    <T> Map<String, Object> page(Req r, List<T> all, Function<T, Object> toJson) {
        int offset = Math.max(0, intParam(r.query.get("offset"), 0));
        int limit = Math.min(100, Math.max(1, intParam(r.query.get("limit"), pageSize)));
        List<Object> data = new ArrayList<>();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
            data.add(toJson.apply(all.get(i)));
        }
        String next = null;
        if (offset + limit < all.size()) {
            StringBuilder q = new StringBuilder("offset=" + (offset + limit) + "&limit=" + limit);
            for (Map.Entry<String, String> e : new TreeMap<>(r.query).entrySet()) {
                if (!e.getKey().equals("offset") && !e.getKey().equals("limit")) {
                    q.append('&').append(enc(e.getKey())).append('=').append(enc(e.getValue()));
                }
            }
            next = "api/" + r.path + "?" + q;
        }
        return obj("data", data, "paging", obj("next", next, "total_count", all.size()));
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static int intParam(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static long longParam(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** Strictly increasing milliseconds, so that "newest first" has no ties. */
    long now() {
        mClock = Math.max(System.currentTimeMillis(), mClock + 1);
        return mClock;
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    String fileUrl(String key) {
        return key == null ? null : mBase + "/files/" + key;
    }

    Set<String> set(Map<String, Set<String>> m, String key) {
        return m.computeIfAbsent(key, k -> new LinkedHashSet<>());
    }

    /** Whether a has blocked b. */
    boolean blocked(String a, String b) {
        return set(blocks, a).contains(b);
    }

    // ---------------------------------------------------------------------------------------
    // Routing

    Res route(Req r) throws IOException {
        String m = r.method;
        int n = r.segs.size();
        switch (n == 0 ? "" : r.seg(0)) {
            case "auth":
                if (n == 1 && m.equals("POST")) return auth(r);
                if (n == 2 && r.seg(1).equals("migrate") && m.equals("POST")) return migrate(r);
                break;
            case "files":
                if (n == 2) return file(r, r.seg(1));
                break;
            case "resources":
                if (n == 1 && m.equals("POST")) return newResource(r);
                break;
            case "sketches":
                return sketches(r);
            case "feeds":
                if (n == 1 && m.equals("GET")) return feedTabs(r);
                if (n >= 2) return feed(r, 2, feedFilter(r.seg(1), r.caller()), true);
                break;
            case "tags":
                if (n == 1 && m.equals("GET")) return tagSearch(r);
                String tag = r.seg(1).toLowerCase();
                return feed(r, 2, p -> hashtags(p.title).contains(tag), true);
            case "users":
                return users(r);
            case "collabs":
                return collabs(r);
            case "collaborations":
                return legacy(r);
            case "feed":
                // share URL <base>/feed/<uid>/<pid>/
                if (n == 3 && m.equals("GET")) {
                    Publish p = publishes.get(r.seg(2));
                    if (p == null || !p.owner.equals(r.seg(1))) throw notFound("Publish");
                    return ok(item(p, r.caller()));
                }
                break;
            case "public":
                if ((n == 2 || n == 3) && m.equals("GET")) return invite(r);
                break;
            case "usage":
                if (n == 2 && m.equals("POST")) {
                    User u = r.caller();
                    usage.add(new LinkedHashMap<>(Map.of("type", r.seg(1), "user", u == null ? "" : u.id,
                            "body", new String(r.body, StandardCharsets.UTF_8))));
                    return NO_CONTENT;
                }
                break;
            case "client_actions":
                return clientActions(r);
            default:
                break;
        }
        throw notFound("/" + r.path);
    }

    // ---------------------------------------------------------------------------------------
    // Sign-in

    static String family(String codeType) {
        switch (codeType) {
            case "npticket":
            case "npidtoken":
                return "snei";
            case "googlejwt":
                return "google";
            case "facebook":
                return "facebook";
            default:
                return null;
        }
    }

    /** The account a provider code stands for: a JWT's subject, else the code itself. */
    static String[] identity(String code) {
        String[] parts = code.split("\\.");
        if (parts.length == 3) {
            try {
                String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
                Matcher sub = Pattern.compile("\"sub\"\\s*:\\s*\"([^\"]*)\"").matcher(payload);
                Matcher name = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"").matcher(payload);
                if (sub.find()) {
                    return new String[]{sub.group(1), name.find() ? name.group(1) : null};
                }
            } catch (IllegalArgumentException e) {
                // not a JWT
            }
        }
        return new String[]{code, null};
    }

    Res auth(Req r) {
        if (r.auth == null || !r.auth.startsWith("Basic ")) {
            throw new Http(401, obj("error", "invalid_client"));
        }
        String type = r.param("code_type");
        String code = r.param("code");
        String family = empty(type) ? null : family(type);
        if (!"authorization_code".equals(r.param("grant_type")) || family == null || empty(code)) {
            throw new Http(400, obj("error", "invalid_request"));
        }
        String scope = r.param("scope");
        boolean migrate = "migrate".equals(scope);
        if (migrate && !family.equals("snei")) {
            throw new Http(400, obj("error", "invalid_scope"));
        }
        String[] id = identity(code);
        String userId = accounts.get(family + ":" + id[0]);
        if (userId == null) {
            if (migrate) {
                throw new Http(403, obj("error_code", "100"));
            }
            User u = new User();
            u.id = newId();
            u.name = id[1];
            users.put(u.id, u);
            u.linked.add(family);
            accounts.put(family + ":" + id[0], u.id);
            userId = u.id;
        }
        return ok(token(users.get(userId), empty(scope) ? "read write" : scope,
                "true".equals(r.param("request_migrated"))));
    }

    Map<String, Object> token(User u, String scope, boolean withMigrated) {
        Token t = new Token();
        t.userId = u.id;
        t.scope = scope;
        t.expires = System.currentTimeMillis() + TOKEN_SECONDS * 1000;
        String value = UUID.randomUUID().toString().replace("-", "");
        tokens.put(value, t);
        List<String> migrated = new ArrayList<>(u.linked);
        migrated.remove("snei");
        return obj("token_type", "Bearer", "access_token", value, "expires_in", TOKEN_SECONDS,
                "user_id", u.id,
                "migrated", withMigrated && !migrated.isEmpty() ? String.join(" ", migrated) : null);
    }

    /** Links a Google/Facebook account to the SNEI user whose migrate-scope token is sent. */
    Res migrate(Req r) {
        User u = r.need();
        if (!"migrate".equals(tokens.get(r.auth.substring(7).trim()).scope)) {
            throw new Http(401, obj("error", "insufficient_scope"));
        }
        String type = r.param("code_type");
        String family = empty(type) ? null : family(type);
        if (family == null || family.equals("snei") || empty(r.param("code"))) {
            throw new Http(400, obj("error", "invalid_request"));
        }
        String key = family + ":" + identity(r.param("code"))[0];
        String owner = accounts.get(key);
        if (owner != null && !owner.equals(u.id)) {
            throw new Http(403, obj("error_code", "120"));
        }
        if (owner == null && u.linked.contains(family)) {
            throw new Http(403, obj("error_code", "110"));
        }
        accounts.put(key, u.id);
        u.linked.add(family);
        String scope = r.param("to_scope");
        return ok(token(u, empty(scope) ? "read write" : scope, true));
    }

    // ---------------------------------------------------------------------------------------
    // Resources and synced sketches

    Res newResource(Req r) {
        User u = r.need();
        String type = r.param("type");
        if (type == null) {
            type = "normal";
        }
        if (!type.equals("normal") && !type.equals("public_image")) {
            throw fail(400, "Unknown resource type " + type);
        }
        Resource res = new Resource();
        res.type = type;
        res.owner = u.id;
        String key = newId();
        resources.put(key, res);
        return created(obj("resource_key", key, "resource_url", fileUrl(key)));
    }

    Res file(Req r, String key) {
        Resource res = resources.get(key);
        if (res == null) throw notFound("Resource");
        if (r.method.equals("PUT")) {
            res.data = r.body;
            return new Res(200, null);
        }
        if (r.method.equals("GET") && res.data != null) {
            return ok(res.data);
        }
        throw notFound("Resource data");
    }

    /** An uploaded resource's key, checked; null when the parameter is absent or empty. */
    String uploaded(String key, String what) {
        if (empty(key)) {
            return null;
        }
        Resource res = resources.get(key);
        if (res == null || res.data == null) {
            throw fail(400, "Unknown " + what + " " + key);
        }
        return key;
    }

    Map<String, Object> sketchJson(Sketch s) {
        return obj("id", s.id, "resource_url", fileUrl(s.resourceKey), "version", s.version,
                "created_date", s.created, "modified_date", s.modified, "parent_id", s.parentId,
                "collaboration_id", s.collabId, "legacy_collaboration", s.collabId != null ? true : null);
    }

    Res sketches(Req r) {
        User u = r.need();
        String m = r.method;
        if (r.segs.size() == 1) {
            if (m.equals("GET")) {
                List<Object> data = new ArrayList<>();
                for (Sketch s : sketches.values()) {
                    if (s.owner.equals(u.id)) data.add(sketchJson(s));
                }
                return ok(obj("data", data));
            }
            if (m.equals("POST")) {
                Sketch s = new Sketch();
                s.id = newId();
                s.owner = u.id;
                s.resourceKey = uploaded(r.param("resource_key"), "resource");
                if (s.resourceKey == null) throw fail(400, "resource_key missing");
                s.previewKey = uploaded(r.param("preview_key"), "preview");
                s.parentId = empty(r.param("parent_id")) ? null : r.param("parent_id");
                s.version = 1;
                long t = now();
                s.created = longParam(r.param("created_date"), t);
                s.modified = longParam(r.param("modified_date"), t);
                sketches.put(s.id, s);
                return created(sketchJson(s));
            }
        } else if (r.segs.size() == 2) {
            Sketch s = sketches.get(r.seg(1));
            if (s == null || !s.owner.equals(u.id) || m.equals("GET")) throw notFound("Sketch");
            if (!String.valueOf(s.version).equals(r.ex.getRequestHeaders().getFirst("If-Match"))) {
                throw new Http(412, error(412, "Version mismatch", obj("version", s.version)));
            }
            if (m.equals("DELETE")) {
                sketches.remove(s.id);
                return NO_CONTENT;
            }
            if (m.equals("PUT")) {
                String key = uploaded(r.param("resource_key"), "resource");
                if (key != null) s.resourceKey = key;
                String preview = uploaded(r.param("preview_key"), "preview");
                if (preview != null) s.previewKey = preview;
                if (!empty(r.param("parent_id"))) s.parentId = r.param("parent_id");
                s.modified = longParam(r.param("modified_date"), now());
                s.version++;
                return ok(sketchJson(s));
            }
        }
        throw notFound("/" + r.path);
    }

    // ---------------------------------------------------------------------------------------
    // Users

    Map<String, Object> userJson(User u, User viewer) {
        int followers = 0;
        for (Map.Entry<String, Set<String>> e : following.entrySet()) {
            if (e.getValue().contains(u.id)) followers++;
        }
        int sketchCount = 0;
        for (Publish p : publishes.values()) {
            if (p.owner.equals(u.id)) sketchCount++;
        }
        boolean self = viewer != null && viewer.id.equals(u.id);
        return obj("id", u.id, "name", u.name, "username", u.username, "image_url", fileUrl(u.imageKey),
                "backdrop_url", fileUrl(u.backdropKey), "mod_version", u.modVersion,
                "followers", followers, "following", set(following, u.id).size(),
                "sketches", sketchCount, "collaborations", collabsOf(u.id).size(),
                "share_url", mBase + "/profile/" + u.id, "description", u.description,
                "status", u.status, "gender", u.gender,
                "username_editable", self ? usernameEditable(u) : null,
                "show_as_admin", u.admin ? true : null,
                "by_me", viewer == null || self ? null : obj("followed", set(following, viewer.id).contains(u.id),
                        "blocked", blocked(viewer.id, u.id)));
    }

    boolean usernameEditable(User u) {
        return u.username == null || System.currentTimeMillis() >= u.usernameSet + USERNAME_FIXED_MS;
    }

    User user(String id) {
        User u = users.get(id);
        if (u == null) throw notFound("User");
        return u;
    }

    static boolean startsWith(String s, String prefix) {
        return s != null && s.toLowerCase().startsWith(prefix.toLowerCase());
    }

    List<User> byPrefix(Collection<User> in, String prefix) {
        List<User> out = new ArrayList<>();
        for (User u : in) {
            if (empty(prefix) || startsWith(u.username, prefix) || startsWith(u.name, prefix)) out.add(u);
        }
        return out;
    }

    Res users(Req r) {
        String m = r.method;
        int n = r.segs.size();
        User me = r.caller();
        if (n == 1 && m.equals("GET")) {
            List<Object> data = new ArrayList<>();
            for (String id : (empty(r.param("ids")) ? "" : r.param("ids")).split(",")) {
                if (users.containsKey(id)) data.add(userJson(users.get(id), me));
            }
            return ok(obj("data", data));
        }
        if (n == 2 && r.seg(1).equals("search") && m.equals("GET")) {
            List<User> found = byPrefix(users.values(), r.param("prefix"));
            found.sort(Comparator.comparingInt((User u) -> -followersOf(u.id).size()));
            return ok(page(r, found, u -> userJson(u, me)));
        }
        if (n == 2 && r.seg(1).equals("username") && m.equals("GET")) {
            User owner = byUsername(r.param("username"));
            return ok(obj("available", !empty(r.param("username")) && (owner == null || owner == me)));
        }
        User u = user(r.seg(1));
        if (n == 2) {
            if (m.equals("GET")) return ok(userJson(u, me));
            if (m.equals("PUT")) return updateUser(r, u);
        }
        String what = n >= 3 ? r.seg(2) : "";
        switch (what) {
            case "publishes":
                return feed(r, 3, p -> p.owner.equals(u.id), false);
            case "followers":
                if (n == 3 && m.equals("GET")) {
                    List<User> list = new ArrayList<>();
                    for (String id : followersOf(u.id)) list.add(users.get(id));
                    return ok(page(r, byPrefix(list, r.param("prefix")), x -> userJson(x, me)));
                }
                if (n == 3 && m.equals("POST")) return follow(r.need(), u);
                if (n == 4 && m.equals("DELETE")) {
                    mine(r, r.seg(3));
                    return set(following, r.seg(3)).remove(u.id) ? NO_CONTENT : notFoundRes("Follow");
                }
                break;
            case "following":
                if (n == 3 && m.equals("GET")) {
                    List<User> list = new ArrayList<>();
                    for (String id : set(following, u.id)) list.add(users.get(id));
                    return ok(page(r, byPrefix(list, r.param("prefix")), x -> userJson(x, me)));
                }
                break;
            case "blocks":
                mine(r, u.id);
                if (n == 3 && m.equals("POST")) {
                    user(r.param("user_id"));
                    set(blocks, u.id).add(r.param("user_id"));
                    return created(obj("user_id", r.param("user_id")));
                }
                if (n == 4 && m.equals("DELETE")) {
                    return set(blocks, u.id).remove(r.seg(3)) ? NO_CONTENT : notFoundRes("Block");
                }
                break;
            case "reports":
                if (n == 3 && m.equals("POST")) {
                    return report(r, "user/" + u.id, "report_type", "reported_item",
                            "avatar", "backdrop", "username", "name", "description", "status");
                }
                break;
            case "collabs":
                if (n == 3 && m.equals("GET")) {
                    boolean legacy = String.valueOf(r.param("include")).contains("legacy");
                    List<Object> all = new ArrayList<>();
                    for (Object c : collabsOf(u.id)) {
                        if (legacy || c instanceof Collab) all.add(c);
                    }
                    return ok(page(r, all, c -> c instanceof Collab ? collabJson((Collab) c, me)
                            : legacyAsCollab((Legacy) c, me)));
                }
                break;
            case "devices":
                mine(r, u.id);
                Map<String, String> own = devices.computeIfAbsent(u.id, k -> new LinkedHashMap<>());
                if (n == 3 && m.equals("POST")) {
                    String id = newId();
                    own.put(id, r.param("ad_id"));
                    return created(obj("id", id));
                }
                if (n == 4 && m.equals("DELETE")) {
                    return own.remove(r.seg(3)) != null ? NO_CONTENT : notFoundRes("Device");
                }
                break;
            default:
                break;
        }
        throw notFound("/" + r.path);
    }

    static Res notFoundRes(String what) {
        return new Res(404, error(404, what + " not found", null));
    }

    /** The caller must be the user whose data the path names. */
    User mine(Req r, String userId) {
        User me = r.need();
        if (!me.id.equals(userId)) {
            throw fail(400, "Not allowed for this user");
        }
        return me;
    }

    User byUsername(String username) {
        for (User u : users.values()) {
            if (u.username != null && u.username.equalsIgnoreCase(username)) return u;
        }
        return null;
    }

    List<String> followersOf(String id) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : following.entrySet()) {
            if (e.getValue().contains(id)) out.add(e.getKey());
        }
        return out;
    }

    Res follow(User me, User u) {
        if (me == u) throw fail(400, "Can't follow yourself");
        if (blocked(u.id, me.id)) throw fail(403, "You are blocked by this user");
        Set<String> mine = set(following, me.id);
        if (!mine.contains(u.id) && mine.size() >= followLimit) {
            throw fail(5000, "Follow limit reached", "limit", followLimit, "current", mine.size());
        }
        mine.add(u.id);
        return created(userJson(u, me));
    }

    Res updateUser(Req r, User u) {
        mine(r, u.id);
        String username = r.form.get("username");
        if (username != null && !username.equals(u.username)) {
            User owner = byUsername(username);
            if (empty(username) || owner != null && owner != u) {
                throw fail(5002, "Username is not available");
            }
            if (!usernameEditable(u)) {
                throw fail(5001, "Username can't be changed yet",
                        "earliest_change_date", u.usernameSet + USERNAME_FIXED_MS);
            }
        }
        String image = uploaded(r.form.get("image_key"), "image");
        String backdrop = uploaded(r.form.get("backdrop_key"), "backdrop");
        if (username != null && !username.equals(u.username)) {
            u.username = username;
            u.usernameSet = System.currentTimeMillis();
        }
        if (r.form.containsKey("name")) u.name = r.form.get("name");
        if (r.form.containsKey("description")) u.description = r.form.get("description");
        if (r.form.containsKey("status")) u.status = r.form.get("status");
        if (r.form.containsKey("gender")) u.gender = r.form.get("gender");
        if (r.form.containsKey("email")) u.email = r.form.get("email");
        if (image != null) u.imageKey = image;
        if (backdrop != null) u.backdropKey = backdrop;
        u.modVersion++;
        return ok(userJson(u, u));
    }

    /** Stores a report: the type field must be copyright or offensive, the item one of items. */
    Res report(Req r, String about, String typeField, String itemField, String... items) {
        User me = r.need();
        String type = r.param(typeField);
        if (!"copyright".equals(type) && !"offensive".equals(type)) {
            throw fail(400, "Unknown report type " + type);
        }
        if (itemField != null && !List.of(items).contains(r.param(itemField))) {
            throw fail(400, "Unknown reported item " + r.param(itemField));
        }
        Map<String, String> rep = new LinkedHashMap<>(r.form);
        rep.put("about", about);
        rep.put("by", me.id);
        reports.add(rep);
        return created(obj("id", newId()));
    }

    // ---------------------------------------------------------------------------------------
    // Publishes and feeds

    static Set<String> hashtags(String title) {
        Set<String> tags = new LinkedHashSet<>();
        if (title != null) {
            Matcher m = HASHTAG.matcher(title);
            while (m.find()) tags.add(m.group(1).toLowerCase());
        }
        return tags;
    }

    Predicate<Publish> feedFilter(String name, User me) {
        switch (name) {
            case "global":
            case "popular":
                return p -> true;
            case "featured":
                return p -> featured.contains(p.id);
            case "my":
                return p -> me != null && (set(following, me.id).contains(p.owner)
                        || collabs.containsKey(p.collabId) && collabs.get(p.collabId).followers.contains(me.id));
            default:
                throw notFound("Feed " + name);
        }
    }

    Res feedTabs(Req r) {
        List<Object> data = new ArrayList<>();
        for (String[] f : new String[][]{{"popular", "Popular"}, {"featured", "Featured"},
                {"global", "World"}, {"my", "My feed"}}) {
            data.add(obj("name", f[0], "type", "feed", "label", f[1]));
        }
        List<Map.Entry<String, Integer>> tags = new ArrayList<>(tagCounts().entrySet());
        tags.sort((a, b) -> b.getValue() - a.getValue());
        for (Map.Entry<String, Integer> t : tags.subList(0, Math.min(3, tags.size()))) {
            data.add(obj("name", t.getKey(), "type", "hashtag", "label", "#" + t.getKey()));
        }
        return ok(obj("data", data));
    }

    Map<String, Integer> tagCounts() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Publish p : publishes.values()) {
            for (String t : hashtags(p.title)) counts.merge(t, 1, Integer::sum);
        }
        return counts;
    }

    Res tagSearch(Req r) {
        String prefix = r.param("prefix");
        List<Map.Entry<String, Integer>> tags = new ArrayList<>();
        for (Map.Entry<String, Integer> e : tagCounts().entrySet()) {
            if (empty(prefix) || startsWith(e.getKey(), prefix.replace("#", ""))) tags.add(e);
        }
        tags.sort((a, b) -> b.getValue() - a.getValue());
        return ok(page(r, tags, e -> obj("name", e.getKey(), "count", e.getValue())));
    }

    Map<String, Object> item(Publish p, User me) {
        return obj("publish_id", p.id, "created_date", p.created, "preview_url", fileUrl(p.previewKey),
                "user", p.owner, "likes", p.likes.size(), "comments", p.comments.size(),
                "title", p.title == null ? NULL : p.title,
                "collaboration_id", p.collabId == null ? NULL : p.collabId,
                "parent_id", p.parentId == null ? NULL : p.parentId,
                "resource_url", p.resourceKey == null ? NULL : fileUrl(p.resourceKey),
                "allow_image_export", p.allowImageExport,
                "share_url", mBase + "/feed/" + p.owner + "/" + p.id,
                "by_me", me == null ? null : obj("liked", p.likes.contains(me.id)),
                "preview_info", obj("previews", List.of(obj("type", "s", "url", fileUrl(p.previewKey)))));
    }

    /**
     * A feed path P (its first k segments) and below it: P lists, P/{pid} is one item, and
     * P/{pid}/likes, /comments, /reports act on it. Public feeds leave out users blocked either
     * way.
     */
    Res feed(Req r, int k, Predicate<Publish> in, boolean shared) {
        String m = r.method;
        int n = r.segs.size();
        User me = r.caller();
        if (n == k) {
            if (m.equals("POST") && r.seg(0).equals("users")) return publish(r, r.seg(1));
            if (!m.equals("GET")) throw notFound("/" + r.path);
            List<Publish> list = new ArrayList<>();
            for (Publish p : publishes.values()) {
                if (in.test(p) && (!shared || me == null || !blocked(me.id, p.owner) && !blocked(p.owner, me.id))) {
                    list.add(p);
                }
            }
            list.sort(Comparator.comparingLong((Publish p) -> -p.created));
            if (r.path.equals("feeds/popular")) {
                list.sort(Comparator.comparingInt((Publish p) -> -p.likes.size()));
            }
            return ok(page(r, list, p -> item(p, me)));
        }
        Publish p = publishes.get(r.seg(k));
        if (p == null || !in.test(p)) throw notFound("Publish");
        String what = n > k + 1 ? r.seg(k + 1) : "";
        if (n == k + 1) {
            if (m.equals("GET")) return ok(item(p, me));
            if (m.equals("PUT") || m.equals("DELETE")) {
                mine(r, p.owner);
                if (m.equals("DELETE")) {
                    publishes.remove(p.id);
                    Collab c = p.collabId == null ? null : collabs.get(p.collabId);
                    if (c != null && c.publishes.remove(p) && c.publishes.isEmpty()) collabs.remove(c.id);
                    return NO_CONTENT;
                }
                if (r.form.containsKey("title")) p.title = empty(r.param("title")) ? null : r.param("title");
                if (r.form.containsKey("allow_image_export")) {
                    p.allowImageExport = "true".equals(r.param("allow_image_export"));
                }
                return ok(item(p, me));
            }
        } else if (what.equals("likes")) {
            if (n == k + 2 && m.equals("GET")) {
                List<User> list = new ArrayList<>();
                for (String id : p.likes) list.add(users.get(id));
                return ok(page(r, list, u -> userJson(u, me)));
            }
            if (n == k + 2 && m.equals("POST")) {
                User u = r.need();
                if (blocked(p.owner, u.id)) throw fail(403, "You are blocked by this user");
                p.likes.add(u.id);
                return created(item(p, u));
            }
            if (n == k + 3 && m.equals("DELETE")) {
                mine(r, r.seg(k + 2));
                return p.likes.remove(r.seg(k + 2)) ? NO_CONTENT : notFoundRes("Like");
            }
        } else if (what.equals("comments")) {
            if (n == k + 2 && m.equals("GET")) {
                List<Comment> list = new ArrayList<>(p.comments);
                list.sort(Comparator.comparingLong((Comment c) -> -c.created));
                return ok(page(r, list, c -> obj("id", c.id, "text", c.text, "created_date", c.created,
                        "user", userJson(users.get(c.user), me))));
            }
            if (n == k + 2 && m.equals("POST")) {
                User u = r.need();
                if (blocked(p.owner, u.id)) throw fail(403, "You are blocked by this user");
                String text = r.param("text");
                if (empty(text) || text.trim().isEmpty() || text.length() > 600) {
                    throw fail(400, "A comment has 1 to 600 characters");
                }
                Comment c = new Comment();
                c.id = newId();
                c.user = u.id;
                c.text = text;
                c.created = now();
                p.comments.add(c);
                return created(obj("id", c.id, "text", c.text, "created_date", c.created,
                        "user", userJson(u, u)));
            }
            if (n == k + 3 && m.equals("DELETE")) {
                User u = r.need();
                for (Comment c : p.comments) {
                    if (c.id.equals(r.seg(k + 2))) {
                        if (!c.user.equals(u.id) && !p.owner.equals(u.id)) {
                            throw fail(400, "Only the author or the sketch owner may delete a comment");
                        }
                        p.comments.remove(c);
                        return NO_CONTENT;
                    }
                }
                throw notFound("Comment");
            }
        } else if (what.equals("reports") && n == k + 2 && m.equals("POST")) {
            return report(r, "publish/" + p.id, "type", null);
        }
        throw notFound("/" + r.path);
    }

    /**
     * POST users/{me}/publishes: of a synced sketch (sketch_id, If-Match its version, else 412) or
     * of an uploaded resource (resource_key). allow_edits starts a collab; a parent_id joins the
     * parent's collab.
     */
    Res publish(Req r, String userId) {
        User me = mine(r, userId);
        Publish p = new Publish();
        String sketchId = r.param("sketch_id");
        if (!empty(sketchId)) {
            Sketch s = sketches.get(sketchId);
            if (s == null || !s.owner.equals(me.id)
                    || !String.valueOf(s.version).equals(r.ex.getRequestHeaders().getFirst("If-Match"))) {
                throw new Http(412, error(412, "Sketch version mismatch", null));
            }
            p.resourceKey = s.resourceKey;
        } else {
            p.resourceKey = uploaded(r.param("resource_key"), "resource");
            if (p.resourceKey == null) throw fail(400, "resource_key or sketch_id missing");
        }
        p.previewKey = uploaded(r.param("preview_key"), "preview");
        if (p.previewKey == null) throw fail(400, "preview_key missing");
        p.id = newId();
        p.owner = me.id;
        p.title = empty(r.param("title")) ? null : r.param("title");
        p.allowEdits = "true".equals(r.param("allow_edits"));
        p.allowImageExport = "true".equals(r.param("allow_image_export"));
        p.parentId = empty(r.param("parent_id")) ? null : r.param("parent_id");
        Publish parent = p.parentId == null ? null : publishes.get(p.parentId);
        if (parent != null && blocked(parent.owner, me.id)) {
            throw fail(403, "You are blocked by this user");
        }
        p.created = now();
        if (parent != null) {
            if (parent.collabId == null) newCollab(parent);
            p.collabId = parent.collabId;
            collabs.get(p.collabId).publishes.add(p);
        } else if (p.allowEdits) {
            newCollab(p);
        }
        publishes.put(p.id, p);
        return created(item(p, me));
    }

    Collab newCollab(Publish first) {
        Collab c = new Collab();
        c.id = newId();
        c.creator = first.owner;
        c.created = first.created;
        c.publishes.add(first);
        first.collabId = c.id;
        collabs.put(c.id, c);
        return c;
    }

    // ---------------------------------------------------------------------------------------
    // Collabs (publishes with edits allowed) and legacy collaborations

    /** The collabs and legacy collaborations that a user started or published into. */
    List<Object> collabsOf(String userId) {
        List<Object> out = new ArrayList<>();
        for (Collab c : collabs.values()) {
            for (Publish p : c.publishes) {
                if (p.owner.equals(userId)) {
                    out.add(c);
                    break;
                }
            }
        }
        for (Legacy l : legacies.values()) {
            for (LegacySketch s : l.sketches) {
                if (s.owner.equals(userId)) {
                    out.add(l);
                    break;
                }
            }
        }
        return out;
    }

    Map<String, Object> collabJson(Collab c, User me) {
        Publish first = c.publishes.get(0);
        Publish last = c.publishes.get(c.publishes.size() - 1);
        Set<String> people = new HashSet<>();
        for (Publish p : c.publishes) people.add(p.owner);
        return obj("collab_id", c.id, "created_date", c.created, "preview_url", fileUrl(last.previewKey),
                "share_url", mBase + "/feed/" + first.owner + "/" + first.id, "user", c.creator,
                "publishes", c.publishes.size(), "users", people.size(),
                "followed", me != null && c.followers.contains(me.id), "first_publish_id", first.id,
                "legacy", false, "resource_url", fileUrl(first.resourceKey));
    }

    Map<String, Object> legacyAsCollab(Legacy l, User me) {
        LegacySketch first = l.sketches.get(0);
        LegacySketch last = l.sketches.get(l.sketches.size() - 1);
        Set<String> people = new HashSet<>();
        for (LegacySketch s : l.sketches) people.add(s.owner);
        return obj("collab_id", l.id, "created_date", l.created, "preview_url", fileUrl(last.previewKey),
                "share_url", mBase + "/public/" + l.id, "user", l.creator,
                "publishes", l.sketches.size(), "users", people.size(),
                "followed", me != null && l.followers.contains(me.id), "first_publish_id", first.id,
                "legacy", true, "resource_url", fileUrl(first.resourceKey));
    }

    Res collabs(Req r) {
        int n = r.segs.size();
        Collab c = n >= 2 ? collabs.get(r.seg(1)) : null;
        if (c == null) throw notFound("Collab");
        String what = n >= 3 ? r.seg(2) : "";
        if (n == 2 && r.method.equals("GET")) return ok(collabJson(c, r.caller()));
        if (what.equals("publishes")) {
            return feed(r, 3, p -> c.id.equals(p.collabId), false);
        }
        if (what.equals("followers")) {
            if (n == 3 && r.method.equals("POST")) {
                c.followers.add(r.need().id);
                return created(collabJson(c, r.caller()));
            }
            if (n == 4 && r.method.equals("DELETE")) {
                mine(r, r.seg(3));
                return c.followers.remove(r.seg(3)) ? NO_CONTENT : notFoundRes("Follow");
            }
        }
        throw notFound("/" + r.path);
    }

    Map<String, Object> legacySketchJson(LegacySketch s, User me, boolean userObject) {
        return obj("sketch_id", s.id, "collaboration_id", s.collabId, "created_date", s.created,
                "resource_url", fileUrl(s.resourceKey), "preview_url", fileUrl(s.previewKey),
                "share_url", mBase + "/public/" + s.collabId + "/" + s.id, "likes", s.likes.size(),
                "by_me", me == null ? null : obj("liked", s.likes.contains(me.id)),
                "user", userObject ? userJson(users.get(s.owner), me) : s.owner, "parent_id", s.parentId);
    }

    /** The collaboration as of its latest sketch, or its first with data-from=first. */
    Map<String, Object> legacyJson(Legacy l, User me, boolean fromFirst) {
        LegacySketch s = l.sketches.get(fromFirst ? 0 : l.sketches.size() - 1);
        List<Object> all = new ArrayList<>();
        int likes = 0;
        for (LegacySketch x : l.sketches) {
            all.add(legacySketchJson(x, me, false));
            likes += x.likes.size();
        }
        return obj("collaboration_id", l.id, "created_date", l.created, "modified_date",
                l.sketches.get(l.sketches.size() - 1).created, "share_url", mBase + "/public/" + l.id,
                "preview_url", fileUrl(s.previewKey), "resource_url", fileUrl(s.resourceKey),
                "sketch_id", s.id, "sketches", all, "likes", likes, "user", l.creator,
                "by_me", me == null ? null : obj("liked", s.likes.contains(me.id),
                        "followed", l.followers.contains(me.id)));
    }

    /** A new sketch of a legacy collaboration, from a synced sketch (If-Match) or a resource key. */
    LegacySketch legacySketch(Req r, User me, String collabId) {
        LegacySketch s = new LegacySketch();
        String sketchId = r.param("sketch_id");
        if (!empty(sketchId)) {
            Sketch synced = sketches.get(sketchId);
            if (synced == null || !synced.owner.equals(me.id)
                    || !String.valueOf(synced.version).equals(r.ex.getRequestHeaders().getFirst("If-Match"))) {
                throw new Http(412, error(412, "Sketch version mismatch", null));
            }
            s.resourceKey = synced.resourceKey;
            synced.collabId = collabId;
        } else {
            s.resourceKey = uploaded(r.param("resource_key"), "resource");
            if (s.resourceKey == null) throw fail(400, "resource_key or sketch_id missing");
        }
        s.previewKey = uploaded(r.param("preview_key"), "preview");
        if (s.previewKey == null) throw fail(400, "preview_key missing");
        s.id = newId();
        s.collabId = collabId;
        s.owner = me.id;
        s.parentId = empty(r.param("parent_id")) ? null : r.param("parent_id");
        s.created = now();
        return s;
    }

    Res legacy(Req r) {
        String m = r.method;
        int n = r.segs.size();
        if (n == 1 && m.equals("POST")) {
            User me = r.need();
            Legacy l = new Legacy();
            l.id = newId();
            l.creator = me.id;
            LegacySketch s = legacySketch(r, me, l.id);
            l.created = s.created;
            l.sketches.add(s);
            legacies.put(l.id, l);
            return created(legacyJson(l, me, false));
        }
        Legacy l = n >= 2 ? legacies.get(r.seg(1)) : null;
        if (l == null) throw notFound("Collaboration");
        User me = r.caller();
        if (n == 2 && m.equals("GET")) return ok(legacyJson(l, me, "first".equals(r.param("data-from"))));
        String what = n >= 3 ? r.seg(2) : "";
        if (what.equals("followers")) {
            if (n == 3 && m.equals("GET")) {
                List<User> list = new ArrayList<>();
                for (String id : l.followers) list.add(users.get(id));
                return ok(page(r, list, u -> userJson(u, me)));
            }
            if (n == 3 && m.equals("POST")) {
                l.followers.add(r.need().id);
                return created(legacyJson(l, r.caller(), false));
            }
            if (n == 4 && m.equals("DELETE")) {
                mine(r, r.seg(3));
                l.followers.remove(r.seg(3));
                return NO_CONTENT;
            }
        }
        if (!what.equals("sketches")) throw notFound("/" + r.path);
        if (n == 3 && m.equals("GET")) {
            List<LegacySketch> list = new ArrayList<>(l.sketches);
            if ("descending".equals(r.param("order"))) list.sort((a, b) -> Long.compare(b.created, a.created));
            return ok(page(r, list, s -> legacySketchJson(s, me, false)));
        }
        if (n == 3 && m.equals("POST")) {
            User u = r.need();
            if (blocked(l.creator, u.id)) throw fail(403, "You are blocked by this user");
            LegacySketch s = legacySketch(r, u, l.id);
            l.sketches.add(s);
            return created(legacySketchJson(s, u, false));
        }
        LegacySketch s = null;
        for (LegacySketch x : l.sketches) {
            if (x.id.equals(r.seg(3))) s = x;
        }
        if (s == null) throw notFound("Sketch");
        if (n == 4 && m.equals("GET")) return ok(legacySketchJson(s, me, false));
        if (n == 4 && m.equals("DELETE")) {
            mine(r, s.owner);
            l.sketches.remove(s);
            if (l.sketches.isEmpty()) legacies.remove(l.id);
            return NO_CONTENT;
        }
        String sub = r.seg(4);
        if ("likes".equals(sub) && n == 5 && m.equals("POST")) {
            User u = r.need();
            if (blocked(s.owner, u.id)) throw fail(403, "You are blocked by this user");
            s.likes.add(u.id);
            return created(legacySketchJson(s, u, false));
        }
        if ("likes".equals(sub) && n == 6 && m.equals("DELETE")) {
            mine(r, r.seg(5));
            s.likes.remove(r.seg(5));
            return NO_CONTENT;
        }
        if ("reports".equals(sub) && n == 5 && m.equals("POST")) {
            return report(r, "collaboration/" + l.id + "/" + s.id, "type", null);
        }
        throw notFound("/" + r.path);
    }

    /** GET <base>/public/{cid}[/{sid}]/?include=specified_sketch: the sketch with its sender. */
    Res invite(Req r) {
        Legacy l = legacies.get(r.seg(1));
        if (l == null) throw notFound("Collaboration");
        LegacySketch s = l.sketches.get(l.sketches.size() - 1);
        if (r.segs.size() == 3) {
            s = null;
            for (LegacySketch x : l.sketches) {
                if (x.id.equals(r.seg(2))) s = x;
            }
            if (s == null) throw notFound("Sketch");
        }
        return ok(obj("specified_sketch", legacySketchJson(s, r.caller(), true)));
    }

    // ---------------------------------------------------------------------------------------
    // App service: client actions

    /**
     * GET client_actions lists the actions not yet answered by the user whose token comes as the
     * "token" parameter; POST client_actions/{id}/... (an action's API_CALL) answers one.
     */
    Res clientActions(Req r) {
        if (r.segs.size() == 1 && r.method.equals("GET")) {
            Token t = empty(r.param("token")) ? null : tokens.get(r.param("token"));
            List<Object> data = new ArrayList<>();
            for (Map.Entry<String, String> e : clientActions.entrySet()) {
                if (t == null || !answered.contains(t.userId + "/" + e.getKey())) data.add(new Raw(e.getValue()));
            }
            return ok(obj("data", data));
        }
        if (r.segs.size() >= 2 && r.method.equals("POST")) {
            if (!clientActions.containsKey(r.seg(1))) throw notFound("Client action");
            User u = r.caller();
            answered.add((u == null ? "" : u.id) + "/" + r.seg(1));
            return created(obj("id", r.seg(1)));
        }
        throw notFound("/" + r.path);
    }
}
