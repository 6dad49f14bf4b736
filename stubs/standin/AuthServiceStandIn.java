/*
 * Stand-in for the account service's authorization server, which can't be had here: the OAuth
 * endpoints that the account library's OAuthClient, VersaClient and AuthGatewayClient call
 * (authorize page, token, account behind a token, sign-out page, gateway token), plus the Date
 * header its ExpirationChecker reads. An in-memory HTTP server on the JDK's
 * com.sun.net.httpserver, listening on 127.0.0.1; the library is pointed at it through the device
 * property config.sketch.auth_url.
 *
 * The browser is the host's part: a run or test fetches authorizeRedirect(url) and delivers the
 * returned redirect to BrowserRedirectReceiverActivity. Only clients added with addClient are
 * known. The authorize page signs in the account given with setAccount, or answers access_denied
 * when there is none; the sign-out page returns to the client's registered redirect URI.
 * In a test: AuthServiceStandIn s = AuthServiceStandIn.start(0); s.baseUrl(); ... s.stop().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthServiceStandIn {

    private final HttpServer server;
    private final Map<String, String> clients = new HashMap<>();
    private final Map<String, String> redirects = new HashMap<>();
    /** code or refresh token -> account id */
    private final Map<String, String> grants = new HashMap<>();
    /** access token -> account id */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> accounts = new HashMap<>();
    private volatile String signedInAccount;
    public volatile int signOuts;
    /** HEAD requests: the library's expiry check reading the Date header */
    public volatile int dateChecks;

    private AuthServiceStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AuthServiceStandIn start(int port) throws IOException {
        return new AuthServiceStandIn(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A registered client; its sign-out page sends the browser back to redirectUri. */
    public synchronized void addClient(String clientId, String secret, String redirectUri) {
        clients.put(clientId, secret);
        redirects.put(clientId, redirectUri);
    }

    /** The account the authorize page signs in; null makes the user deny. */
    public synchronized void setAccount(String accountId, String accountName) {
        signedInAccount = accountId;
        if (accountId != null) {
            accounts.put(accountId, accountName);
        }
    }

    /** Plays the browser: opens url and returns the Location it redirects to. */
    public static String authorizeRedirect(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.getResponseCode();
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            q.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        if ("HEAD".equals(ex.getRequestMethod())) {
            dateChecks++;
            send(ex, 200, null);
        } else if (path.equals("/2.0/oauth/authorize")) {
            authorize(ex, q);
        } else if (path.equals("/2.0/oauth/token")) {
            token(ex, q);
        } else if (path.startsWith("/2.0/oauth/token/")) {
            String account = tokens.get(path.substring("/2.0/oauth/token/".length()));
            send(ex, account == null ? 404 : 200, account == null ? error(0x103B)
                    : "{\"account_id\":\"" + account + "\",\"account_name\":\"" + accounts.get(account) + "\"}");
        } else if (path.equals("/2.0/oauth/logout")) {
            signOuts++;
            tokens.clear();
            grants.clear();
            redirect(ex, q.containsKey("redirect_uri") ? q.get("redirect_uri") : redirects.get(q.get("client_id")),
                    "state=" + enc(q.get("state")));
        } else if (path.equals("/2.0/authgw/token")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            boolean ok = auth != null && tokens.containsKey(auth.replace("Bearer ", ""));
            send(ex, ok ? 200 : 401, ok ? "{\"token\":\"jws." + UUID.randomUUID() + "\"}" : error(0x104C));
        } else {
            send(ex, 404, error(0x0005));
        }
    }

    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        String redirect = q.get("redirect_uri");
        String state = "&state=" + enc(q.get("state"));
        if (!clients.containsKey(q.get("client_id")) || redirect == null) {
            redirect(ex, redirect, "error=unauthorized_client&error_code=" + 0x1037 + state);
        } else if (signedInAccount == null) {
            redirect(ex, redirect, "error=access_denied" + state);
        } else {
            String code = UUID.randomUUID().toString();
            grants.put(code, signedInAccount);
            redirect(ex, redirect, "code=" + code + state);
        }
    }

    private void token(HttpExchange ex, Map<String, String> q) throws IOException {
        String clientId = q.get("client_id");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            clientId = clients.containsKey(pair[0]) && pair.length == 2 && pair[1].equals(clients.get(pair[0])) ? pair[0] : null;
        }
        String grant = "refresh_token".equals(q.get("grant_type")) ? q.get("refresh_token") : q.get("code");
        String account = grant == null ? null : grants.remove(grant);
        if (clientId == null || !clients.containsKey(clientId)) {
            send(ex, 401, error(0x104D));
        } else if (account == null) {
            send(ex, 400, error(0x103F));
        } else {
            String access = UUID.randomUUID().toString();
            String refresh = UUID.randomUUID().toString();
            tokens.put(access, account);
            grants.put(refresh, account);
            send(ex, 200, "{\"access_token\":\"" + access + "\",\"token_type\":\"bearer\",\"expires_in\":3599,"
                    + "\"id_token\":\"idtoken." + account + "\",\"refresh_token\":\"" + refresh + "\",\"scope\":\""
                    + q.get("scope") + "\"}");
        }
    }

    private static String error(int code) {
        return "{\"error\":\"error\",\"error_code\":" + code + "}";
    }

    private static void redirect(HttpExchange ex, String to, String query) throws IOException {
        if (to == null) {
            send(ex, 200, "{}");
            return;
        }
        ex.getResponseHeaders().set("Location", to + (to.contains("?") ? "&" : "?") + query);
        send(ex, 302, null);
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, json == null ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> m = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String kv : query.split("&")) {
                String[] p = kv.split("=", 2);
                m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        }
        return m;
    }

    private static String enc(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
