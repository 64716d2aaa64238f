// Stand-in for the SDK's server and the account sign-in service (a game's server and a sign-in
// service are not rebuilt here): HTTPS on localhost, on the port of the npf.server.host setting,
// with the self-signed certificate for localhost in stubs/localhost.p12. Its data is
// StandInServer.json beside this file. Sign-in grants at once, with no login page: the authorize
// route redirects with a fresh session token code, which the token route exchanges once for an
// access token, the user and the account. The API routes answer 401 without a token it issued.
package com.jaldavan.zara.stubs;

import com.jaldavan.npf.sdk.core.AuthHandler;
import com.jaldavan.npf.sdk.core.WebAuthHandler;
import com.jaldavan.npf.sdk.internal.config.ServerConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String IMAGES_PATH = "/images/";

    private static HttpsServer server;
    private static JSONObject data;
    private static final Set<String> codes = ConcurrentHashMap.newKeySet();
    /** The account that each issued access token belongs to, by its id. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    /** State per account, by its id, over all its sign-ins: point balances and the missions whose gifts were received. */
    private static final Map<String, Map<String, Integer>> pointWallets = new HashMap<>();
    private static final Map<String, Set<String>> receivedMissions = new HashMap<>();

    /** Starts the server unless it runs; a new start knows none of the earlier codes and tokens. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        try (InputStream in = StandInServer.class.getResourceAsStream("StandInServer.json")) {
            data = new JSONObject(new String(read(in), StandardCharsets.UTF_8));
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        String host = ServerConfig.getServerHost();
        server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(host.substring(host.indexOf(':') + 1))), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        codes.clear();
        tokens.clear();
        images.clear();
        synchronized (pointWallets) {
            pointWallets.clear();
            receivedMissions.clear();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String apiBase = ServerConfig.getApiBasePath() + "/";
            if (method.equals("GET") && path.equals(WebAuthHandler.AUTHORIZE_PATH)) {
                String code = UUID.randomUUID().toString();
                codes.add(code);
                exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?session_token_code="
                        + URLEncoder.encode(code, "UTF-8") + "&state=" + URLEncoder.encode(query.get("state"), "UTF-8"));
                send(exchange, 302, "");
            } else if (method.equals("POST") && path.equals(AuthHandler.TOKEN_PATH)) {
                String code = new JSONObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8))
                        .optString("session_token_code");
                if (!codes.remove(code)) {
                    send(exchange, 400, "{\"error\":\"invalid_grant\"}");
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, data.getJSONObject("nintendoAccount").getString("id"));
                send(exchange, 200, new JSONObject().put("user", new JSONObject().put("accessToken", token))
                        .put("nintendoAccount", data.getJSONObject("nintendoAccount")).toString());
            } else if (method.equals("GET") && path.startsWith(IMAGES_PATH) && images.containsKey(path.substring(IMAGES_PATH.length()))) {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                byte[] image = images.get(path.substring(IMAGES_PATH.length()));
                exchange.sendResponseHeaders(200, image.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(image);
                }
            } else if (path.startsWith(apiBase)) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
                if (token == null || !tokens.containsKey(token)) {
                    send(exchange, 401, "{\"error\":\"unauthorized\"}");
                    return;
                }
                api(exchange, method, path.substring(apiBase.length()), query, tokens.get(token));
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            send(exchange, 500, "{\"error\":\"" + e + "\"}");
        }
    }

    /** The API's routes, below the base path, for the signed-in account. */
    private static void api(HttpExchange exchange, String method, String route, Map<String, String> query, String account)
            throws Exception {
        String[] parts = route.split("/");
        if (method.equals("POST") && route.equals("image_upload")) {
            storeImage(exchange);
        } else if (method.equals("GET") && route.equals("report_types")) {
            sendItems(exchange, filter("reportTypes", "language", query.get("language")));
        } else if (method.equals("GET") && route.equals("violation_types")) {
            sendItems(exchange, filter("violationTypes", "language", query.get("language")));
        } else if (method.equals("GET") && route.equals("missions")) {
            sendItems(exchange, filter("missions", "missionGroupId", query.get("missionGroupId")));
        } else if (method.equals("GET") && route.equals("rewards")) {
            sendItems(exchange, filter("rewards", "rewardGroupId", query.get("rewardGroupId")));
        } else if (method.equals("GET") && route.equals("virtual_currency/wallets")) {
            sendItems(exchange, filter("virtualCurrencyWallets", "name", null));
        } else if (method.equals("GET") && route.equals("virtual_currency/purchased_summaries")) {
            sendItems(exchange, filter("virtualCurrencyPurchasedSummaries", "dataType", query.get("dataType")));
        } else if (method.equals("POST") && parts.length == 3 && parts[0].equals("missions") && parts[2].equals("gifts")) {
            JSONArray mission = filter("missions", "id", parts[1]);
            if (mission.length() == 0) {
                send(exchange, 404, "{\"error\":\"no such mission\"}");
                return;
            }
            synchronized (pointWallets) {
                if (receivedMissions.computeIfAbsent(account, a -> new HashSet<>()).add(parts[1])) {
                    wallets(account).merge(mission.getJSONObject(0).getString("pointInstantId"), mission.getJSONObject(0).getInt("pointAmount"), Integer::sum);
                }
                sendWallets(exchange, account);
            }
        } else if (method.equals("POST") && parts.length == 3 && parts[0].equals("rewards") && parts[2].equals("exchange")) {
            JSONArray reward = filter("rewards", "id", parts[1]);
            String pointInstantId = new JSONObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)).getString("pointInstantId");
            if (reward.length() == 0) {
                send(exchange, 404, "{\"error\":\"no such reward\"}");
                return;
            }
            synchronized (pointWallets) {
                int price = reward.getJSONObject(0).getInt("price");
                if (wallets(account).getOrDefault(pointInstantId, 0) < price) {
                    send(exchange, 409, "{\"error\":\"too few points\"}");
                    return;
                }
                wallets(account).merge(pointInstantId, -price, Integer::sum);
                sendWallets(exchange, account);
            }
        } else {
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    /** The data's items whose field has the value; all of them for a null value. */
    private static JSONArray filter(String items, String field, String value) throws Exception {
        JSONArray all = data.getJSONArray(items);
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (value == null || value.equals(all.getJSONObject(i).optString(field))) {
                found.put(all.getJSONObject(i));
            }
        }
        return found;
    }

    private static void sendItems(HttpExchange exchange, JSONArray items) throws Exception {
        send(exchange, 200, new JSONObject().put("items", items).toString());
    }

    /** The account's point balances by pointInstantId, starting from the data's. */
    private static Map<String, Integer> wallets(String account) throws Exception {
        Map<String, Integer> wallets = pointWallets.get(account);
        if (wallets == null) {
            wallets = new TreeMap<>();
            JSONArray initial = data.getJSONArray("pointWallets");
            for (int i = 0; i < initial.length(); i++) {
                wallets.put(initial.getJSONObject(i).getString("pointInstantId"), initial.getJSONObject(i).getInt("balance"));
            }
            pointWallets.put(account, wallets);
        }
        return wallets;
    }

    private static void sendWallets(HttpExchange exchange, String account) throws Exception {
        JSONArray items = new JSONArray();
        for (Map.Entry<String, Integer> wallet : wallets(account).entrySet()) {
            items.put(new JSONObject().put("pointInstantId", wallet.getKey()).put("balance", wallet.getValue()));
        }
        sendItems(exchange, items);
    }

    /** Keeps an uploaded PNG or JPEG and describes it from its own header; serves it back at its url. */
    private static void storeImage(HttpExchange exchange) throws Exception {
        byte[] image;
        try {
            image = Base64.getDecoder().decode(new JSONObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8))
                    .getString("rawContent"));
        } catch (Exception e) {
            send(exchange, 400, "{\"error\":\"rawContent must be Base64\"}");
            return;
        }
        JSONObject content = imageHeader(image);
        if (content == null) {
            send(exchange, 400, "{\"error\":\"not a PNG or JPEG image\"}");
            return;
        }
        String id = UUID.randomUUID().toString();
        images.put(id, image);
        content.put("url", "https://" + ServerConfig.getServerHost() + IMAGES_PATH + id);
        send(exchange, 201, new JSONObject().put("id", id).put("createdAt", System.currentTimeMillis() / 1000)
                .put("content", content).toString());
    }

    /** Width, height and format from a PNG's IHDR chunk or a JPEG's start-of-frame segment; null for anything else. */
    private static JSONObject imageHeader(byte[] b) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(b);
        if (b.length >= 24 && buffer.getLong(0) == 0x89504E470D0A1A0AL && buffer.getInt(12) == 0x49484452) {
            return new JSONObject().put("width", buffer.getInt(16)).put("height", buffer.getInt(20)).put("format", "png");
        }
        if (b.length < 4 || buffer.getShort(0) != (short) 0xFFD8) {
            return null;
        }
        for (int i = 2; i + 9 < b.length && (b[i] & 0xFF) == 0xFF; i += 2 + (buffer.getShort(i + 2) & 0xFFFF)) {
            int marker = b[i + 1] & 0xFF;
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                return new JSONObject().put("width", buffer.getShort(i + 7) & 0xFFFF)
                        .put("height", buffer.getShort(i + 5) & 0xFFFF).put("format", "jpeg");
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
