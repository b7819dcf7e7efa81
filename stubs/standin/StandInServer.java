/*
 * Stand-in for the game server, the game portal and the resource folder that the app talks to (a
 * game's server and a sign-in and billing portal are not rebuilt here): one HTTPS server on
 * loopback, with the keystore stubs/server.p12 (CN=localhost, password changeit). A player's point
 * balance starts at 0 (unpaid); only the caller's own setBalance gives points.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class StandInServer {

    public static final String KEYSTORE = "stubs/server.p12";
    public static final String PASSWORD = "changeit";

    /** What the portal knows of one player. */
    public static class Player {
        public final String guid;
        public final String username;
        public int balance;

        Player(String guid, String username) {
            this.guid = guid;
            this.username = username;
        }
    }

    private final HttpsServer server;
    private final Map<String, Player> players = Collections.synchronizedMap(new HashMap<String, Player>());
    private final Map<String, Integer> orderCosts = Collections.synchronizedMap(new HashMap<String, Integer>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile int status = 2;
    private volatile String apkVersion = "1.0.0";
    private volatile String apkPath = "";
    private volatile boolean gameServerFails = false;
    private volatile Map<String, String> lastPayment;
    private volatile File resourceFolder;
    private volatile byte[] resourceZip;
    private final List<String> corrupted = Collections.synchronizedList(new ArrayList<String>());
    private int sequence = 0;

    public StandInServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream keyInput = new FileInputStream(KEYSTORE);
        keyStore.load(keyInput, PASSWORD.toCharArray());
        keyInput.close();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** host:port, as VersionCheckManager.serverIPString takes it. */
    public String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String url(String path) {
        return "https://" + getHost() + path;
    }

    /** Back to an open server of app version 1.0.0, with no payment and no request seen. */
    public void reset() {
        status = 2;
        apkVersion = "1.0.0";
        apkPath = url("/apk/game.apk");
        gameServerFails = false;
        lastPayment = null;
        requests.clear();
    }

    public void setServerStatus(int status) {
        this.status = status;
    }

    public void setApkVersion(String apkVersion, String apkPath) {
        this.apkVersion = apkVersion;
        this.apkPath = apkPath;
    }

    public void setGameServerFails(boolean fails) {
        this.gameServerFails = fails;
    }

    /** The form of the last checkPayment that the game server took, or null. */
    public Map<String, String> getLastPayment() {
        return lastPayment;
    }

    /** Each request's method and path, oldest first. */
    public List<String> getRequests() {
        return requests;
    }

    /** Serves folder's files under /res/, its hashkey.txt, and NewResource.zip taken now; null serves none. */
    public void serveResources(File folder) throws IOException {
        resourceFolder = folder;
        corrupted.clear();
        if (folder != null) {
            publishZip();
        }
    }

    /** The md5 that hashkey.txt gives for a file of the resource folder. */
    public String hashOf(String name) throws IOException {
        return md5(Files.readAllBytes(new File(resourceFolder, name).toPath()));
    }

    /** Takes NewResource.zip again from the folder as it is now. */
    public void publishZip() throws IOException {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(zipBytes);
        for (String name : listFiles(resourceFolder, "")) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(Files.readAllBytes(new File(resourceFolder, name).toPath()));
            zip.closeEntry();
        }
        zip.putNextEntry(new ZipEntry("hashkey.txt"));
        zip.write(hashKey().getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();
        resourceZip = zipBytes.toByteArray();
    }

    /** From now on name is served with its first byte changed, so it fails its md5. */
    public void corrupt(String name) {
        corrupted.add(name);
    }

    /** A player the portal knows, signed in under a new token. */
    public String registerPlayer(String username) {
        String token = "token-" + UUID.randomUUID();
        players.put(token, new Player("guid-" + username, username));
        return token;
    }

    public Player getPlayer(String token) {
        return players.get(token);
    }

    public void setBalance(String token, int points) {
        players.get(token).balance = points;
    }

    private synchronized String next(String prefix) {
        sequence++;
        return prefix + sequence;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Map<String, String> form = parseForm(exchange);
        try {
            if (path.startsWith("/res/")) {
                serveResource(exchange, path.substring("/res/".length()));
                return;
            }
            switch (path) {
                case "/h5/proxyAction.php":
                    JSONObject state = new JSONObject().put("status", status);
                    reply(exchange, 200, new JSONObject().put("0", state)
                            .put("resourcePath", getHost() + "/res").put("apkVersion", apkVersion)
                            .put("apkPath", apkPath).toString());
                    return;
                case "/h5/LsjPaymentControlApk.php":
                    if (gameServerFails || !"checkPayment".equals(form.get("action"))) {
                        reply(exchange, 500, "error");
                        return;
                    }
                    lastPayment = form;
                    reply(exchange, 200, new JSONObject().put("orderNo", next("order-")).toString());
                    return;
                case "/portal/mobileLogin":
                    mobileLogin(exchange, form);
                    return;
                case "/portal/getUserByToken":
                    userByToken(exchange, form);
                    return;
                case "/portal/cp/initiation":
                    initiation(exchange, form);
                    return;
                case "/portal/cp/checkGameOrderAndroid/":
                    checkGameOrder(exchange, form);
                    return;
                case "/portal/getPointByToken":
                    pointByToken(exchange, form);
                    return;
                default:
                    if (path.startsWith("/portal/")) {
                        reply(exchange, 200, "<html><body>" + path + "</body></html>");
                    } else {
                        reply(exchange, 404, "not found");
                    }
            }
        } catch (Exception e) {
            reply(exchange, 500, e.toString());
        }
    }

    private void mobileLogin(HttpExchange exchange, Map<String, String> form) throws Exception {
        String username = form.get("username");
        String password = form.get("password");
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            reply(exchange, 200, new JSONObject().put("code", "2").toString());
            return;
        }
        reply(exchange, 200, new JSONObject().put("code", "1").put("token", registerPlayer(username)).toString());
    }

    private void userByToken(HttpExchange exchange, Map<String, String> form) throws Exception {
        Player player = players.get(form.get("token"));
        if (player == null) {
            reply(exchange, 200, new JSONObject().put("code", "4").toString());
            return;
        }
        JSONObject userInfo = new JSONObject().put("guid", player.guid).put("oauth_provider", "portal")
                .put("oauth_uid", player.guid).put("username", player.username)
                .put("lsj_point", String.valueOf(player.balance)).put("lsj_name", player.username)
                .put("first_name", "").put("last_name", "").put("lsj_email", player.username + "@portal.test")
                .put("email", "").put("phone", "").put("locale", "zh_TW").put("created", "2026-01-01 00:00:00")
                .put("modified", "2026-01-01 00:00:00").put("gender", "");
        reply(exchange, 200, new JSONObject().put("code", "1").put("userInfo", userInfo).toString());
    }

    private void initiation(HttpExchange exchange, Map<String, String> form) throws Exception {
        Player player = players.get(form.get("token"));
        if (player == null) {
            reply(exchange, 200, new JSONObject().put("code", "4").toString());
            return;
        }
        String gameOrderNo = next("game-order-");
        orderCosts.put(gameOrderNo, Integer.parseInt(form.get("unitPrice")) * Integer.parseInt(form.get("quantity")));
        reply(exchange, 200, new JSONObject().put("code", "1").put("point", String.valueOf(player.balance))
                .put("gameOrderNo", gameOrderNo).toString());
    }

    private void checkGameOrder(HttpExchange exchange, Map<String, String> form) throws Exception {
        Player player = players.get(form.get("token"));
        Integer cost = orderCosts.get(form.get("gameOrderNo"));
        String code;
        if (player == null) {
            code = "4";
        } else if (cost == null) {
            code = "6";
        } else if (player.balance < cost) {
            code = "5";
        } else {
            player.balance -= cost;
            orderCosts.remove(form.get("gameOrderNo"));
            code = "1";
        }
        reply(exchange, 200, new JSONObject().put("code", code).toString());
    }

    private void pointByToken(HttpExchange exchange, Map<String, String> form) throws Exception {
        Player player = players.get(form.get("token"));
        if (player == null) {
            reply(exchange, 200, new JSONObject().put("code", "4").toString());
            return;
        }
        reply(exchange, 200, new JSONObject().put("code", "1").put("point", String.valueOf(player.balance)).toString());
    }

    private void serveResource(HttpExchange exchange, String name) throws Exception {
        if (resourceFolder == null) {
            reply(exchange, 404, "no resources");
        } else if (name.equals("NewResource.zip")) {
            reply(exchange, 200, resourceZip);
        } else if (name.equals("hashkey.txt")) {
            reply(exchange, 200, hashKey().getBytes("UTF-8"));
        } else {
            File file = new File(resourceFolder, name);
            if (file.isFile() && file.getCanonicalPath().startsWith(resourceFolder.getCanonicalPath())) {
                byte[] data = Files.readAllBytes(file.toPath());
                if (corrupted.contains(name)) {
                    data[0]++;
                }
                reply(exchange, 200, data);
            } else {
                reply(exchange, 404, "not found");
            }
        }
    }

    /** A line "name;key = ...;md5 = ...;size = ..." for each file of the resource folder. */
    private String hashKey() throws IOException {
        StringBuilder lines = new StringBuilder();
        for (String name : listFiles(resourceFolder, "")) {
            byte[] data = Files.readAllBytes(new File(resourceFolder, name).toPath());
            if (lines.length() > 0) {
                lines.append("\n");
            }
            lines.append(name).append(";key = ").append(name).append(";md5 = ").append(md5(data))
                    .append(";size = ").append(data.length);
        }
        return lines.toString();
    }

    private static List<String> listFiles(File folder, String prefix) {
        List<String> names = new ArrayList<String>();
        File[] files = folder.listFiles();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    names.addAll(listFiles(file, prefix + file.getName() + "/"));
                } else {
                    names.add(prefix + file.getName());
                }
            }
        }
        return names;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        String text = (query == null ? "" : query) + "&" + body;
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        reply(exchange, code, body.getBytes("UTF-8"));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream output = exchange.getResponseBody();
        output.write(body);
        output.close();
    }
}
