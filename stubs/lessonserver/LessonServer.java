/*
 * Stand-in for the app's API server (AppConfig.BASE_URL), which cannot be reached from here.
 * It runs on 127.0.0.1 only. It issues tokens, serves the Sunday School manual from manual.json
 * (dated on the Sundays of the current year), and its licence routes always refuse.
 */
package lessonserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LessonServer {
    private static final DateTimeFormatter VALID_TO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final String[] FIELDS = {"part", "title", "objective", "bibleText", "bibleReading",
            "hymns", "memoryVerse", "memoryText", "body", "personalQuestion"};

    private final String username;
    private final String password;
    private final JSONObject churches;
    private final Map<String, Instant> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    private LessonServer(String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        try (InputStream in = LessonServer.class.getResourceAsStream("manual.json")) {
            if (in == null) {
                throw new IOException("manual.json not found on the class path");
            }
            churches = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("churches");
        } catch (JSONException e) {
            throw new IOException("manual.json is not valid", e);
        }
    }

    public static LessonServer start(int port) throws IOException {
        return start(port, "YOUR_API_USERNAME", "YOUR_API_PASSWORD");
    }

    public static LessonServer start(int port, String username, String password) throws IOException {
        LessonServer s = new LessonServer(username, password);
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "lessonserver");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        System.out.println(start(port).url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (method.equals("POST") && path.equals("/auth/token")) {
                token(ex, body);
            } else if (method.equals("GET") && path.startsWith("/church/manual/")
                    && path.length() > 15 && path.indexOf('/', 15) < 0) {
                manual(ex, path.substring(15));
            } else if (method.equals("POST") && path.equals("/licence/use")) {
                send(ex, 404, error(404).put("errorMessage", "PIN not found"));
            } else if (method.equals("GET") && path.equals("/licence")) {
                send(ex, 404, error(404).put("errorMessage", "No licence for this device"));
            } else if (method.equals("POST") && path.equals("/licence/add")) {
                send(ex, 403, error(403).put("errorMessage", "Licences cannot be issued here"));
            } else {
                send(ex, 404, error(404));
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 500, "{\"status\":500}");
        } finally {
            ex.close();
        }
    }

    private void token(HttpExchange ex, String body) throws IOException, JSONException {
        boolean ok;
        try {
            JSONObject json = new JSONObject(body);
            ok = username.equals(json.opt("Username")) && password.equals(json.opt("Password"));
        } catch (JSONException e) {
            ok = false;
        }
        if (!ok) {
            send(ex, 401, error(401).put("errorMessage", "Invalid credentials"));
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        Instant validTo = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
        tokens.put(token, validTo);
        send(ex, 200, new JSONObject().put("access_token", token).put("valid_to", VALID_TO.format(validTo)));
    }

    private void manual(HttpExchange ex, String churchId) throws IOException, JSONException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Instant validTo = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (validTo == null || !Instant.now().isBefore(validTo)) {
            send(ex, 401, error(401));
            return;
        }
        JSONObject church = churches.optJSONObject(churchId);
        if (church == null || !"SUNDAYSCHOOL".equals(query(ex, "type"))) {
            send(ex, 404, error(404));
            return;
        }
        int year = LocalDate.now().getYear();
        LocalDate sunday = LocalDate.of(year, 1, 1).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
        JSONArray lessons = church.getJSONArray("lessons");
        JSONArray details = new JSONArray();
        for (int i = 0; i < lessons.length(); i++) {
            LocalDate date = sunday.plusWeeks(i);
            for (String language : new String[] {"english", "yoruba"}) {
                JSONObject text = lessons.getJSONObject(i).getJSONObject(language);
                JSONObject item = new JSONObject()
                        .put("year", date.getYear())
                        .put("month", date.getMonthValue())
                        .put("day", date.getDayOfMonth())
                        .put("number", String.valueOf(i + 1));
                for (String field : FIELDS) {
                    item.put(field, text.optString(field));
                }
                details.put(item);
            }
        }
        send(ex, 200, new JSONObject()
                .put("manualYear", year)
                .put("englishTheme", church.optString("englishTheme"))
                .put("englishBibleText", church.optString("englishBibleText"))
                .put("yorubaTheme", church.optString("yorubaTheme"))
                .put("yorubaBibleText", church.optString("yorubaBibleText"))
                .put("details", details));
    }

    private static String query(HttpExchange ex, String name) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return null;
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name)) {
                return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    private static JSONObject error(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, json.toString());
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
