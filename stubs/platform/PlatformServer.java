/*
 * Answers the SDK's HTTP calls and notification-socket messages from in-memory state held by one
 * instance: users keyed by name, with account ids numbered from 100001 in the order they are
 * created, and sessions keyed by the CALDAZA cookie value. For each HTTP request, serve records
 * it, issues a cookie when none came, and finds the user from the caldaza-token header, else the
 * access_token query parameter, else the cookie's session, before choosing an answer by path; a
 * JSONException becomes a 400 reply. A socket "login" command carrying a known access token binds
 * that socket to its user, and the user's notification count is pushed there when notify or a
 * visit to the notifications page changes it. Callers read what arrived through requests(path)
 * once start has opened both listeners.
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.utils.Constants;

/**
 * Stand-in for the publisher's platform server (a game's server, not part of this project). It
 * listens where the SDK's URLs point (Constants.BASE_URL_DOMAIN and URL_WEBSOCKET_NTF), on the
 * address the platform's domain resolves to (the JDK hosts file given in the pom makes that this
 * machine), and answers from what it is sent: accounts made at login, the user a token or the
 * CALDAZA session cookie names, the receipt posted, the notifications of a user. Pages are plain
 * HTML whose forms the SDK binds; the answer to a login is a page whose script calls
 * JsHandler.mobAppSDKexecute('mobLoginSuccess', ...). Each request is kept for reading, socket
 * handshakes under "socket" and socket commands under "socket:&lt;cmd&gt;".
 */
public class PlatformServer {

    /** A request as received. Header names are lower case. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final Map<String, String> form;

        Request(String method, String path, String query, Map<String, String> headers, Map<String, String> form) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.form = form;
        }
    }

    static class User {
        final String name;
        final String accountId;
        final String token;
        int notifications = 1; // a welcome notification
        WebSocket socket;

        User(String name, int number) {
            this.name = name;
            this.accountId = String.valueOf(100000 + number);
            this.token = UUID.randomUUID().toString().replace("-", "");
        }
    }

    private static final String GAME_CONFIG = "{\"title\":\"Sobvn\",\"app_gaid\":\"UA-000000-1\","
            + "\"fb_appid\":\"000000000000000\",\"conversion_id\":\"ca-app-pub-0000000000000000/0000000000\","
            + "\"google_iab\":\"{\\\"hashkey\\\":\\\"YOUR_PLAY_PUBLIC_KEY\\\"}\","
            + "\"paypal\":\"{\\\"client_id_production\\\":\\\"YOUR_PAYPAL_CLIENT_ID\\\",\\\"merchant_name\\\":\\\"Sobvn\\\","
            + "\\\"privacy_url\\\":\\\"http://a.sdkhost.example/plf/privacy\\\",\\\"user_agreement_url\\\":\\\"http://a.sdkhost.example/plf/terms\\\","
            + "\\\"accept_credit_cards\\\":true}\","
            + "\"adway\":\"{\\\"appIdPartyTrack\\\":1000,\\\"appKeyPartyTrack\\\":\\\"YOUR_PARTYTRACK_KEY\\\"}\","
            + "\"appsflyer\":\"{\\\"appsflyer_dev_key\\\":\\\"YOUR_APPSFLYER_KEY\\\",\\\"currency\\\":\\\"VND\\\",\\\"is_use_http\\\":\\\"0\\\"}\","
            + "\"adwords\":\"{\\\"conversion_id\\\":\\\"000000000\\\",\\\"conversion_status\\\":\\\"true\\\"}\"}";

    private final String base = URI.create(Constants.BASE_URL_DOMAIN).getPath();
    private final HttpServer http;
    private final WebSocketServer socket;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, User> sessions = new HashMap<String, User>();

    private PlatformServer() throws IOException {
        URI httpUri = URI.create(Constants.BASE_URL_DOMAIN);
        URI socketUri = URI.create(Constants.URL_WEBSOCKET_NTF);
        InetAddress address = InetAddress.getByName(httpUri.getHost());
        http = HttpServer.create(new InetSocketAddress(address, httpUri.getPort() == -1 ? 80 : httpUri.getPort()), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext(base + "/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (JSONException e) {
                    send(exchange, 400, "application/json", "{\"error\":\"" + e.getMessage() + "\"}", null);
                } finally {
                    exchange.close();
                }
            }
        });
        socket = new WebSocketServer(new InetSocketAddress(address, socketUri.getPort())) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                Map<String, String> headers = new HashMap<String, String>();
                for (java.util.Iterator<String> it = handshake.iterateHttpFields(); it.hasNext();) {
                    String name = it.next();
                    headers.put(name.toLowerCase(), handshake.getFieldValue(name));
                }
                requests.add(new Request("GET", "socket", null, headers, new HashMap<String, String>()));
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                Map<String, String> form = new HashMap<String, String>();
                form.put("user", conn.<String>getAttachment());
                requests.add(new Request("WS", "socket:close", null, new HashMap<String, String>(), form));
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                onSocketMessage(conn, message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                ex.printStackTrace();
            }

            @Override
            public void onStart() {
            }
        };
        socket.setReuseAddr(true);
    }

    /** Starts the HTTP pages and the notification socket. */
    public static PlatformServer start() throws IOException {
        PlatformServer server = new PlatformServer();
        server.http.start();
        server.socket.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        try {
            socket.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The requests received on a path under the platform base, oldest first. */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<Request>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.equals(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /** An account as a login makes it; returns its access token. */
    public synchronized String account(String name) {
        return user(name).token;
    }

    /** The account id of an account. */
    public synchronized String accountId(String name) {
        return user(name).accountId;
    }

    /** A new notification for the user, pushed on the user's socket. */
    public synchronized void notify(String name) {
        User user = user(name);
        user.notifications++;
        pushCount(user);
    }

    private User user(String name) {
        User user = users.get(name);
        if (user == null) {
            user = new User(name, users.size() + 1);
            users.put(name, user);
        }
        return user;
    }

    private synchronized User byToken(String token) {
        for (User user : users.values()) {
            if (user.token.equals(token)) {
                return user;
            }
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException, JSONException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath().substring(base.length());
        Map<String, String> headers = new HashMap<String, String>();
        for (String name : exchange.getRequestHeaders().keySet()) {
            headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
        }
        Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
        Map<String, String> query = parseForm(uri.getRawQuery());
        requests.add(new Request(exchange.getRequestMethod(), path, uri.getRawQuery(), headers, form));

        // the session cookie is made on the first visit and names the user once one logs in
        String session = cookie(headers.get("cookie"));
        String setCookie = null;
        if (session == null) {
            session = UUID.randomUUID().toString();
            setCookie = "CALDAZA=" + session + "; Path=/";
        }
        User user = byToken(headers.get("caldaza-token"));
        if (user == null) {
            user = byToken(query.get("access_token"));
        }
        if (user == null) {
            synchronized (this) {
                user = sessions.get(session);
            }
        }

        if (path.equals("/Oauthv2/getGame.json")) {
            send(exchange, 200, "application/json", GAME_CONFIG, setCookie);
        } else if (path.equals("/Oauthv2/saveLogin.json")) {
            send(exchange, 200, "text/plain", user != null ? "true" : "false", setCookie);
        } else if (path.equals("/Oauthv2/userInfo.json")) {
            if (user == null) {
                send(exchange, 401, "application/json", "{\"error\":\"invalid access token\"}", setCookie);
            } else {
                send(exchange, 200, "application/json", new JSONObject().put("user", userJson(user, "user_name")).toString(), setCookie);
            }
        } else if (path.equals("/Oauthv2/getNft.json")) {
            send(exchange, 200, "application/json", "{\"nft\":" + (user == null ? 0 : user.notifications) + "}", setCookie);
        } else if (path.equals("/Oauthv2/saveCharacter.json") || path.equals("/Oauthv2/saveGCM.json")) {
            send(exchange, 200, "text/plain", "true", setCookie);
        } else if (path.equals("/users/login_email") && "POST".equals(exchange.getRequestMethod())) {
            String name = form.get("username");
            send(exchange, 200, "text/html", name == null || name.length() == 0
                    ? page("Đăng nhập", "<p>Nhập tên đăng nhập.</p>" + loginForm())
                    : loginSuccess(session, name), setCookie);
        } else if (path.equals("/users/reveiceMacAddress")) {
            String mac = String.valueOf(form.get("mac_address"));
            send(exchange, 200, "text/html", sha1(mac + "abc").equals(form.get("key"))
                    ? loginSuccess(session, "guest_" + sha1(mac).substring(0, 8))
                    : page("Khách", "<p>Thiết bị không hợp lệ.</p>"), setCookie);
        } else if (path.equals("/users/reveiceAccessToken")) {
            String fbToken = String.valueOf(form.get("access_token"));
            send(exchange, 200, "text/html", page("Facebook", "<form method=\"post\" action=\"" + Constants.BASE_URL_DOMAIN
                    + "/users/facebook_register\"><input type=\"text\" name=\"username\" value=\"fb_"
                    + sha1(fbToken).substring(0, 8) + "\"><input type=\"hidden\" name=\"access_token\" value=\""
                    + fbToken + "\"><input type=\"submit\" value=\"OK\"></form>"), setCookie);
        } else if (path.equals("/users/facebook_register")) {
            send(exchange, 200, "text/html", loginSuccess(session, String.valueOf(form.get("username"))), setCookie);
        } else if (path.equals("/users/updateFromFacebook")) {
            send(exchange, 200, "text/html", user == null ? page("Facebook", "<p>Chưa đăng nhập.</p>")
                    : page("Facebook", "<p>Tài khoản " + user.name + " đã liên kết Facebook.</p>"), setCookie);
        } else if (path.equals("/notifications/index")) {
            StringBuilder list = new StringBuilder("<ul>");
            if (user != null) {
                for (int i = 0; i < user.notifications; i++) {
                    list.append("<li>Thông báo ").append(i + 1).append("</li>");
                }
                synchronized (this) {
                    user.notifications = 0;
                }
                pushCount(user);
            }
            send(exchange, 200, "text/html", page("Thông báo", list.append("</ul>").toString()), setCookie);
        } else if (path.equals("/payments/googleRetrieveReceipt.json") || path.equals(Constants.URL_PAYPAL_RETRIEVE_RECEIPT)) {
            send(exchange, 200, "application/json", order(path, new JSONObject(form.get("transaction_receipt")), user), setCookie);
        } else if (path.equals("/payments/thecaonl")) {
            send(exchange, 200, "text/html", page("Thanh toán", "<p>Thẻ " + form.get("serial")
                    + " không hợp lệ.</p>"), setCookie);
        } else if (path.equals("/ads/campaigns/view.json")) {
            send(exchange, 200, "application/json", "{\"code\":\"1\",\"data\":[{\"id\":\"7\",\"banner\":\""
                    + Constants.BASE_URL_DOMAIN + "/ads/banner.png\",\"display_time\":\"5\",\"link\":\""
                    + Constants.BASE_URL_DOMAIN + "/games/dashboard\",\"open_in_app\":true}]}", setCookie);
        } else if (path.startsWith("/ads/campaigns/click/")) {
            send(exchange, 200, "application/json", "{\"code\":\"1\"}", setCookie);
        } else if (path.equals("/ads/banner.png")) {
            BufferedImage banner = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics graphics = banner.getGraphics();
            graphics.setColor(new Color(255, 140, 0));
            graphics.fillRect(0, 0, 320, 50);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(banner, "png", png);
            send(exchange, 200, "image/png", png.toByteArray(), setCookie);
        } else if (path.equals("/users") || path.equals("/users/login_email")) {
            send(exchange, 200, "text/html", page("Đăng nhập", loginForm()
                    + "<input type=\"button\" value=\"Chơi ngay\" onclick=\"JsHandler.mobAppSDKexecute('mobLoginGuest','')\">"
                    + "<input type=\"button\" value=\"Facebook\" onclick=\"JsHandler.mobAppSDKexecute('mobLoginStartFb','')\">"), setCookie);
        } else if (path.equals("/games/dashboard") || path.equals("/problems/report")) {
            if ("POST".equals(exchange.getRequestMethod())) {
                send(exchange, 200, "text/html", page("Báo lỗi", "<p>Đã nhận báo lỗi: " + form.get("content") + "</p>"), setCookie);
            } else {
                send(exchange, 200, "text/html", page(user == null ? "Tin tức" : user.name, "<form method=\"post\" action=\""
                        + Constants.BASE_URL_DOMAIN + "/problems/report\"><textarea name=\"content\"></textarea>"
                        + "<input type=\"submit\" value=\"Gửi\"></form>"), setCookie);
            }
        } else if (path.equals("/payments/pay")) {
            send(exchange, 200, "text/html", page("Thanh toán", "<form method=\"post\" action=\"" + Constants.BASE_URL_DOMAIN
                    + "/payments/thecaonl\"><select name=\"card_type\"><option>VTT</option></select>"
                    + "<input type=\"text\" name=\"serial\"><input type=\"text\" name=\"pin\">"
                    + "<input type=\"submit\" value=\"Nạp\"></form>"), setCookie);
        } else if (path.equals("/categories/index")) {
            send(exchange, 200, "text/html", page("Tin tức", "<p>Tin tức</p>"), setCookie);
        } else {
            send(exchange, 404, "text/plain", "not found", setCookie);
        }
    }

    private String loginForm() {
        return "<form method=\"post\" action=\"" + Constants.BASE_URL_DOMAIN + "/users/login_email\">"
                + "<input type=\"text\" name=\"username\"><input type=\"password\" name=\"password\">"
                + "<input type=\"submit\" value=\"Đăng nhập\"></form>";
    }

    /** The page that hands the logged-in user to the SDK; the session cookie now names the user. */
    private String loginSuccess(String session, String name) throws JSONException {
        User user;
        synchronized (this) {
            user = user(name);
            sessions.put(session, user);
        }
        JSONObject params = new JSONObject().put("User", userJson(user, "username").toString())
                .put("maccess_token", user.token).put("token_expire", String.valueOf(System.currentTimeMillis() / 1000 + 86400));
        return page("Đăng nhập", "<p>Xin chào " + user.name + "</p><script>JsHandler.mobAppSDKexecute('mobLoginSuccess', "
                + JSONObject.quote(params.toString()) + ");</script>");
    }

    private static JSONObject userJson(User user, String nameKey) throws JSONException {
        return new JSONObject().put(nameKey, user.name).put("account_id", user.accountId);
    }

    /** The order of a posted receipt: paid (status "0") for a purchased or approved payment. */
    private String order(String path, JSONObject receipt, User user) throws JSONException {
        JSONObject order = new JSONObject();
        boolean paid;
        if (path.equals(Constants.URL_PAYPAL_RETRIEVE_RECEIPT)) {
            JSONObject response = receipt.getJSONObject("response");
            paid = "approved".equals(response.optString("state"));
            order.put("order_id", response.optString("id"))
                    .put("order_product", receipt.getJSONObject("payment").optString("short_description"));
        } else {
            JSONObject purchase = new JSONObject(receipt.getString("data"));
            paid = purchase.optInt("purchaseState", -1) == 0;
            order.put("order_id", purchase.optString("orderId")).put("order_product", purchase.optString("productId"));
        }
        return order.put("status", paid ? "0" : "1").put("message", paid ? "Giao dịch thành công" : "Giao dịch thất bại")
                .put("user_id", user == null ? "" : user.accountId).put("details", receipt.toString())
                .put("time", String.valueOf(System.currentTimeMillis() / 1000)).toString();
    }

    private void onSocketMessage(WebSocket conn, String message) {
        try {
            JSONObject command = new JSONObject(message);
            Map<String, String> form = new HashMap<String, String>();
            form.put("data", command.optString("data"));
            requests.add(new Request("WS", "socket:" + command.getString("cmd"), null, new HashMap<String, String>(), form));
            if ("login".equals(command.getString("cmd"))) {
                User user = byToken(command.getJSONObject("data").optString("access_token"));
                if (user != null) {
                    synchronized (this) {
                        user.socket = conn;
                        conn.setAttachment(user.name);
                    }
                    pushCount(user);
                }
            }
        } catch (JSONException e) {
            conn.send("{\"cmd\":\"error\",\"data\":\"bad command\"}");
        }
    }

    private void pushCount(User user) {
        WebSocket conn = user.socket;
        if (conn != null && conn.isOpen()) {
            conn.send("{\"cmd\":\"nft\",\"data\":" + JSONObject.quote("{\"nft\":" + user.notifications + "}") + "}");
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String cookie(String header) {
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("CALDAZA")) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        if (body != null && body.length() > 0) {
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return form;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body, String setCookie) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes("UTF-8"), setCookie);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body, String setCookie) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (setCookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", setCookie);
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
