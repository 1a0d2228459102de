/*
 * Stand-in for the servers the app talks to, which can't be had here: the app's backend
 * (Contract.Api.DO_MAIN), the update host, the weather service and the three SIM card platforms.
 * One small HTTP server on this machine answers all of them; the app reaches it through the JVM's
 * http.proxyHost/http.proxyPort setting, so requests arrive with the original host in the URI and
 * are routed by path. Its data comes from the files in stubs/server/data. It reads HTTP/1.1 itself,
 * one request a connection, because the JVM's HTTP client sends non-ASCII paths unencoded.
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalServer {
    private final ServerSocket server;
    private final Path data;
    private final Gson gson = new Gson();

    /** mobile → user_id, device_no → user_id, user_id → advert. */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    public final Map<String, String> adverts = new ConcurrentHashMap<>();
    /** Every request as "path form-params", and the payment records and weather reports kept. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> records = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> weatherReports = Collections.synchronizedList(new ArrayList<>());
    /** The update host's ver.txt; starts as data/ver.txt. */
    public volatile String verTxt;
    /** A pause in the middle of the apk download, for trying a cancel. */
    public volatile long apkPauseMillis;
    /** Whether the apk's answer gives its length; a server may leave it out. */
    public volatile boolean apkLengthSent = true;
    /** The weather service's answer in place of the forecast, when a test gives one. */
    public volatile String weatherReply;
    /** A pause before getcity.php answers, for leaving the page meanwhile. */
    public volatile long areaPauseMillis;
    /** The area getcity.php reports: "region,city,county", from the setting localserver.area. */
    public volatile String area = System.getProperty("localserver.area", "广东,广州,番禺");

    public LocalServer(Path data, int port) throws IOException {
        this.data = data;
        verTxt = read("ver.txt");
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "LocalServer").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "LocalServer");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** One request: its path, its query and form parameters, and the connection to answer on. */
    private static final class HttpExchange {
        String path;
        final Map<String, String> form = new LinkedHashMap<>();
        OutputStream out;
    }

    private void serve(Socket socket) {
        try (Socket open = socket) {
            InputStream in = open.getInputStream();
            String[] requestLine = line(in).split(" ");
            int length = 0;
            // Only Content-Length sets the body's size here, so a request sent with
            // Transfer-Encoding: chunked gets no form parameters from its body; an HTTP/1.1
            // server, by contrast, must decode chunked bodies.
            for (String header; !(header = line(in)).isEmpty(); ) {
                if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
            }
            HttpExchange exchange = new HttpExchange();
            String target = requestLine[1].replaceFirst("^[a-z]+://[^/]*", "");
            int query = target.indexOf('?');
            exchange.path = query < 0 ? target : target.substring(0, query);
            exchange.form.putAll(parse(query < 0 ? null : target.substring(query + 1)));
            exchange.form.putAll(parse(new String(in.readNBytes(length), StandardCharsets.UTF_8)));
            exchange.out = open.getOutputStream();
            handle(exchange);
        } catch (IOException | RuntimeException e) {
            // the client went away; nothing to answer
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) throw new IOException("connection closed");
            if (b != '\r') bytes.write(b);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Starts a server on a free port and points this JVM's HTTP proxy setting at it. */
    public static LocalServer startAsProxy(Path data) throws IOException {
        LocalServer local = new LocalServer(data, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(local.port()));
        System.setProperty("http.nonProxyHosts", "");
        return local;
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.path;
        Map<String, String> form = exchange.form;
        requests.add(path + " " + form);
        try {
            if (path.startsWith("/api/weather/")) {
                weather(exchange, path, form);
            } else if (path.startsWith("/api/")) {
                api(exchange, path, form);
            } else if (path.endsWith("/ver.txt")) {
                send(exchange, 200, verTxt.getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".apk")) {
                apk(exchange, Files.readAllBytes(data.resolve("app.apk")));
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void api(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
        String userId = form.getOrDefault("user_id", "");
        boolean known = users.containsValue(userId);
        switch (path) {
            case "/api/device/bind": {
                String mobile = form.get("mobile");
                String user = users.computeIfAbsent(mobile, m -> "u" + (1000 + users.size()));
                devices.put(form.get("device_no"), user);
                JsonObject body = new JsonObject();
                body.addProperty("user_id", user);
                body.addProperty("mobile", mobile);
                answer(exchange, 200, "绑定成功", body);
                return;
            }
            case "/api/device/unbind": {
                String device = form.getOrDefault("device_no", "");
                if (!userId.equals(devices.get(device)) || !userId.equals(users.get(form.get("mobile")))) {
                    answer(exchange, 400, "该设备未绑定到此用户", null);
                    return;
                }
                devices.remove(device);
                answer(exchange, 200, "解绑成功", new JsonObject());
                return;
            }
            case "/api/record/upload":
                if (known) records.add(form);
                answer(exchange, known ? 200 : 401, known ? "ok" : "未知用户", known ? gson.toJsonTree(records.size()) : null);
                return;
            case "/api/device/reportWeather":
                if (known) weatherReports.add(form);
                answer(exchange, known ? 200 : 401, known ? "ok" : "未知用户", null);
                return;
            case "/api/device/setAdvert":
            case "/api/device/unsetAdvert":
                if (known && path.endsWith("/setAdvert")) adverts.put(userId, form.getOrDefault("content", ""));
                if (known && path.endsWith("/unsetAdvert")) adverts.remove(userId);
                answer(exchange, known ? 200 : 401, known ? "ok" : "未知用户", null);
                return;
            case "/api/simcard/info":
                card(exchange, form.get("imei"), 1, "charging_end_date");
                return;
            case "/api/card/query":
                card(exchange, form.get("imei"), 2, "charging_end_date");
                return;
            case "/api/sim/detail":
                card(exchange, form.get("imei"), 3, "expiryDate");
                return;
            default:
                answer(exchange, 404, "not found", null);
        }
    }

    /** A SIM platform: the card from data/cards.json when it is this platform's, its expiry counted from today. */
    private void card(HttpExchange exchange, String imei, int platform, String expiryKey) throws IOException {
        JsonElement card = JsonParser.parseString(read("cards.json")).getAsJsonObject().get(String.valueOf(imei));
        if (card == null || card.getAsJsonObject().get("platform").getAsInt() != platform) {
            answer(exchange, 404, "not found", null);
            return;
        }
        JsonObject body = card.getAsJsonObject().deepCopy();
        long days = body.remove("expires_in_days").getAsLong();
        body.remove("platform");
        body.addProperty(expiryKey, LocalDate.now().plusDays(days).toString());
        answer(exchange, 200, "ok", body);
    }

    private void weather(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
        if (path.endsWith("/getcity.php")) {
            try {
                Thread.sleep(areaPauseMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String[] parts = area.split(",");
            JsonObject where = new JsonObject();
            where.addProperty("region", parts[0]);
            where.addProperty("city", parts[1]);
            where.addProperty("county", parts[2]);
            JsonObject body = new JsonObject();
            body.add("data", where);
            send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (weatherReply != null) {
            send(exchange, 200, weatherReply.getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonElement future = JsonParser.parseString(read("weather.json")).getAsJsonObject().get(String.valueOf(form.get("city")));
        if (future == null) {
            send(exchange, 404, "{\"error_code\":404,\"reason\":\"unknown city code\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject result = new JsonObject();
        result.add("future", future);
        JsonObject body = new JsonObject();
        body.add("result", result);
        send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void apk(HttpExchange exchange, byte[] body) throws IOException {
        try (OutputStream out = exchange.out) {
            head(out, 200, apkLengthSent ? body.length : -1);
            out.write(body, 0, body.length / 2);
            out.flush();
            Thread.sleep(apkPauseMillis);
            out.write(body, body.length / 2, body.length - body.length / 2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void answer(HttpExchange exchange, int code, String message, JsonElement data) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        body.add("data", data);
        send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        try (OutputStream out = exchange.out) {
            head(out, status, body.length);
            out.write(body);
        }
    }

    private static void head(OutputStream out, int status, int length) throws IOException {
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json; charset=utf-8\r\n"
                + (length < 0 ? "" : "Content-Length: " + length + "\r\n") + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }
}
