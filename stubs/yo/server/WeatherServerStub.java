// Stand-in for the weather server's script, which is not here. A small HTTP server on 127.0.0.1 (the
// JDK's HttpServer) that answers the app's script URL (any path) from a data folder holding one JSON
// file a location, <location id>.json:
//   {"time": "<GMT time the data was taken>", "current": {"<provider>": <weather node>, ...}, "forecast": {...}}
// It does the server's own work: picks the location and the request, honours "provider" (default metar
// for current, yrno for forecast; an unknown location, request or provider gives an "error" node), moves
// the data's dates by whole hours so that its "time" falls in the current hour, stamps "serverTime" and
// sends "httpHeaders.maxAge". Dates are GMT "yyyy-MM-ddTHH:mm:ss".
// Start: java -cp target/classes:<android-all jar, for org.json> yo.server.WeatherServerStub stubs/weather-data 8077
package yo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherServerStub {
    public static final int CURRENT_MAX_AGE_SEC = 600;
    public static final int FORECAST_MAX_AGE_SEC = 3600;
    private static final long HOUR_MS = 3600000L;

    /**
     * The query of each request served, in order (the access log).
     */
    public final List<String> queries = new CopyOnWriteArrayList<>();
    /**
     * How far the server's clock is ahead of the machine's.
     */
    public volatile long clockShiftMs = 0;
    private final File myDataDir;
    private HttpServer myServer;

    public static void main(String[] args) throws IOException {
        int port = new WeatherServerStub(new File(args[0])).start(Integer.parseInt(args[1]));
        System.out.println("Weather server stub on http://127.0.0.1:" + port + "/");
    }

    public WeatherServerStub(File dataDir) {
        myDataDir = dataDir;
    }

    /**
     * Port 0 takes a free port. Returns the port.
     */
    public int start(int port) throws IOException {
        myServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        myServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        myServer.start();
        return myServer.getAddress().getPort();
    }

    public void stop() {
        if (myServer == null) return;
        myServer.stop(0);
        myServer = null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        queries.add(String.valueOf(query));
        byte[] body;
        try {
            body = answer(parseQuery(query)).toString().getBytes("UTF-8");
        } catch (JSONException | ParseException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject answer(Map<String, String> query) throws IOException, JSONException, ParseException {
        long now = new Date().getTime() + clockShiftMs;
        JSONObject reply = new JSONObject().put("serverTime", format(now));
        String location = query.get("location");
        String request = query.get("request");
        String provider = query.get("provider");
        if (provider == null) provider = "forecast".equals(request) ? "yrno" : "metar";
        File file = new File(myDataDir, location + ".json");
        if (location == null || !location.matches("[\\w-]+") || !file.isFile()) {
            return reply.put("error", error("unknownLocation", "Unknown location: " + location));
        }
        if (!"current".equals(request) && !"forecast".equals(request)) {
            return reply.put("error", error("unknownRequest", "Unknown request: " + request));
        }
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        JSONObject weather = data.getJSONObject(request).optJSONObject(provider);
        if (weather == null) {
            return reply.put("error", error("unknownProvider", "Unknown provider: " + provider));
        }
        long shift = now / HOUR_MS * HOUR_MS - parse(data.getString("time")) / HOUR_MS * HOUR_MS;
        moveDates(weather, shift);
        weather.put("provider", new JSONObject().put("id", provider));
        int maxAge = "current".equals(request) ? CURRENT_MAX_AGE_SEC : FORECAST_MAX_AGE_SEC;
        return reply.put("weather", weather).put("httpHeaders", new JSONObject().put("maxAge", String.valueOf(maxAge)));
    }

    private static JSONObject error(String id, String text) throws JSONException {
        return new JSONObject().put("id", id).put("$t", text);
    }

    /**
     * Moves every date string under the node by shift ms.
     */
    private static void moveDates(Object node, long shift) throws JSONException, ParseException {
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) moveDates(array.get(i), shift);
        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            for (Iterator<String> i = object.keys(); i.hasNext(); ) {
                String key = i.next();
                Object value = object.get(key);
                if (value instanceof String && ((String) value).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d")) {
                    object.put(key, format(parse((String) value) + shift));
                } else {
                    moveDates(value, shift);
                }
            }
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    private static SimpleDateFormat gmtFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String format(long time) {
        return gmtFormat().format(new Date(time));
    }

    private static long parse(String s) throws ParseException {
        return gmtFormat().parse(s).getTime();
    }
}
