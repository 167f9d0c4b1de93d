package raffles;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the game's raffles server, not had here: answers from what the app sent before, kept
 * per uid; awards and announcements come from stubs/raffles/data.properties. Serves HTTPS with the
 * javax.net.ssl key store (the pom makes target/raffles.p12). Run: RafflesServer PORT
 */
public class RafflesServer {

    static final String FAIL = "{\"result\":-1}";

    final Properties data = new Properties();
    final Map<String, Integer> signs = new HashMap<>();
    final Map<String, Long> best = new HashMap<>();
    final Map<String, JSONArray> levels = new HashMap<>();
    final Map<String, JSONObject> users = new HashMap<>();
    final Map<String, JSONArray> buttons = new HashMap<>();

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws Exception {
        RafflesServer raffles = new RafflesServer();
        try (Reader in = new InputStreamReader(new FileInputStream("stubs/raffles/data.properties"), UTF_8)) {
            raffles.data.load(in);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/raffles/service", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            String answer;
            try {
                answer = raffles.answer(query, body);
            } catch (Exception e) {
                answer = FAIL;
            }
            byte[] out = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        return server;
    }

    synchronized String answer(Map<String, String> query, String body) throws Exception {
        String uid = query.get("uid");
        String level = query.get("level");
        for (String key : new String[] {"app_id", "channel_id", "uid"}) {
            if (query.getOrDefault(key, "").isEmpty()) {
                return FAIL;
            }
        }
        Object result;
        switch (String.valueOf(query.get("action"))) {
            case "7":
                result = signs.merge(uid, 1, Integer::sum);
                break;
            case "10":
                long score = Long.parseLong(query.get("score"));
                result = new JSONObject().put("uid", uid).put("level", level)
                        .put("is_pass", "1".equals(query.get("is_pass"))).put("score", score)
                        .put("duration", Integer.parseInt(query.get("duration")));
                levels.computeIfAbsent(level, k -> new JSONArray()).put(result);
                best.merge(uid, score, Math::max);
                break;
            case "1000":
                String held = levels.getOrDefault(level, new JSONArray()).toString();
                result = Base64.getEncoder().encodeToString(held.getBytes(UTF_8));
                break;
            case "1001":
                List<Map.Entry<String, Long>> ranked = new ArrayList<>(best.entrySet());
                ranked.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
                JSONArray ranking = new JSONArray();
                for (Map.Entry<String, Long> e : ranked) {
                    ranking.put(new JSONObject().put("uid", e.getKey()).put("score", e.getValue()));
                }
                result = ranking;
                break;
            case "1100":
                result = users.getOrDefault(uid, new JSONObject());
                break;
            case "1101":
                result = new JSONObject().put("name", query.get("name"))
                        .put("phone", query.get("phone")).put("addr", query.get("addr"));
                users.put(uid, (JSONObject) result);
                break;
            case "1102":
                result = buttons.computeIfAbsent(uid, k -> new JSONArray()).put(body);
                break;
            case "1103":
                result = new JSONArray(data.getProperty("awards"));
                break;
            case "1104":
                result = new JSONArray(data.getProperty("announcements"));
                break;
            default:
                return FAIL;
        }
        return new JSONObject().put("result", 0).put("data", result).toString();
    }
}
