/*
 * Stand-in for the upload server at TrackService.API, a web-app deployment that can't be had here.
 * Written from its one caller, TrackService.post: it takes the text/plain JSON bodies that
 * TrackService builds, {"action":"position",...} and {"action":"position_batch",...,"points":[...]},
 * keeps every position it accepted with its pin and van, prints each as it arrives and answers
 * 200. A body it can't parse, or an unknown action, gets 400 and nothing is kept.
 *
 * Run by itself (port 8099 unless one is given), with org.json from android-all on the class path:
 *   java -cp ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar stubs/UploadServer.java
 * and point the app at it with -Drenvano.api=http://127.0.0.1:8099/exec.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class UploadServer {
    /** One accepted point: ts is the batch point's stamp, or the arrival time of a single position. */
    public record Position(String action, String pin, String van, long ts, double lat, double lng, Object speed) {}

    private final HttpServer http;
    private final List<Position> positions = new ArrayList<>();

    public UploadServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ex -> {
            int code = 200;
            try {
                accept(new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (JSONException | IllegalArgumentException e) {
                System.out.println("upload rejected: " + e.getMessage());
                code = 400;
            }
            byte[] out = (code == 200 ? "ok" : "bad request").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, out.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(out); }
        });
        http.start();
    }

    private void accept(JSONObject o) throws JSONException {
        String action = o.getString("action"), pin = o.getString("pin"), van = o.getString("van");
        List<Position> got = new ArrayList<>();
        if ("position".equals(action)) {
            got.add(new Position(action, pin, van, System.currentTimeMillis(),
                    o.getDouble("lat"), o.getDouble("lng"), o.get("speed")));
        } else if ("position_batch".equals(action)) {
            JSONArray points = o.getJSONArray("points");
            for (int i = 0; i < points.length(); i++) {
                JSONArray p = points.getJSONArray(i);
                got.add(new Position(action, pin, van, p.getLong(0), p.getDouble(1), p.getDouble(2), p.get(3)));
            }
        } else {
            throw new IllegalArgumentException("unknown action " + action);
        }
        synchronized (positions) { positions.addAll(got); }
        System.out.println("upload " + (got.size() == 1 ? got.get(0) : action + " " + pin + "/" + van + ": " + got.size() + " points"));
    }

    public int port() { return http.getAddress().getPort(); }

    /** What was accepted so far, oldest first. */
    public List<Position> positions() { synchronized (positions) { return new ArrayList<>(positions); } }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        UploadServer s = new UploadServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("upload stand-in listening on http://127.0.0.1:" + s.port() + "/exec");
    }
}
