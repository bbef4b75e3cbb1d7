/*
 * Stand-in for the boccia scoreboard display, a device that can't be had here: plain HTTP on
 * 127.0.0.1 that keeps the scoreboard state which the app's /set actions change and /status
 * returns, the display's configuration (/config-get, /config-set), its version (/version) and
 * an /upgrade that takes a posted image and reports its size and MD5. Each request is logged on
 * one line. Run alone: see the README (arguments: port, version).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class DisplayStub implements HttpHandler {
    private final HttpServer server;
    private final String version;
    private final JSONObject state = new JSONObject();
    private final JSONObject config = new JSONObject();
    /** One line for each request: method, path and body (for /upgrade its size and MD5). */
    public final List<String> log = new ArrayList<>();

    public DisplayStub(int port, String version) throws Exception {
        this.version = version;
        String[] keys = {"lname", "rname", "lteam", "rteam", "lscore", "rscore", "setNr", "ltime", "rtime",
                "lballs", "rballs", "lstopwatch", "rstopwatch"};
        String[] values = {"", "", "", "", "0", "0", "1", "06:00", "06:00", "0", "0", "stopped", "stopped"};
        for (int i = 0; i < keys.length; i++) {
            state.put(keys[i], values[i]);
        }
        state.put("lastUpdate", 0);
        config.put("BOSS_WLAN_PSK", "boccia-court");
        config.put("BOSS_COURT", "1");
        config.put("BOSS_WLAN_MODE", "AP");
        config.put("BOSS_WLAN_SSID", "");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What POST /status answers now. */
    public synchronized JSONObject status() throws Exception {
        return new JSONObject(state.toString());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            String line = exchange.getRequestMethod() + " " + path + " ";
            JSONObject reply = new JSONObject();
            synchronized (this) {
                if (path.equals("/upgrade")) {
                    reply.put("size", body.length);
                    reply.put("md5", md5(body));
                    line += reply;
                } else {
                    line += new String(body, "UTF-8");
                }
                if (path.equals("/status")) {
                    reply = state;
                } else if (path.equals("/set")) {
                    apply(new JSONObject(new String(body, "UTF-8")));
                } else if (path.equals("/config-get")) {
                    reply = config;
                } else if (path.equals("/config-set")) {
                    JSONObject got = new JSONObject(new String(body, "UTF-8"));
                    copy(got, config);
                    // the app clears the SSID for AP mode and sends one only for CLIENT mode
                    config.put("BOSS_WLAN_MODE", got.has("BOSS_WLAN_SSID") ? "CLIENT" : "AP");
                } else if (path.equals("/version")) {
                    reply.put("version", version);
                } else if (!path.equals("/upgrade")) {
                    throw new IllegalArgumentException("unknown path");
                }
                log.add(line);
                System.out.println("display: " + line);
                send(exchange, 200, reply.toString());
            }
        } catch (Exception e) {
            System.out.println("display: error " + e);
            send(exchange, 400, "{}");
        }
    }

    /** What POST /set does with one request. */
    public synchronized void apply(JSONObject request) throws Exception {
        String action = request.getString("actionName");
        JSONObject params = request.optJSONObject("params");
        String side = (params == null) ? "" : params.optString("side").equals("left") ? "l" : "r";
        switch (action) {
            case "display":
                copy(params, state);
                break;
            case "resetClock":
                state.put(side + "time", params.getString("time"));
                if (params.has("cycleCount")) state.put(side + "balls", params.getString("cycleCount"));
                break;
            case "startClock":
            case "stopClock":
                state.put(side + "stopwatch", action.equals("startClock") ? "running" : "stopped");
                break;
            case "resetBalls":
                state.put(side + "balls", params.getString("cycleCount"));
                break;
            case "showCountdown":
            case "startCountdown":
                state.put("countdownTitle", params.getString("countdownTitle"));
                state.put("countdownTime", params.getString("time"));
                state.put("countdown", action.equals("startCountdown") ? "running" : "stopped");
                break;
            case "stopCountdown":
                state.put("countdown", "stopped");
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
        state.put("lastUpdate", System.currentTimeMillis());
    }

    private static void copy(JSONObject from, JSONObject to) throws Exception {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int c;
        while ((c = in.read(buf)) > 0) {
            out.write(buf, 0, c);
        }
        return out.toByteArray();
    }

    public static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        DisplayStub display = new DisplayStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "1.0.0");
        System.out.println("display: listening on http://127.0.0.1:" + display.getPort() + "/");
    }
}
