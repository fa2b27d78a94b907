/*
 * Stand-in for the desktop app that the tablet remote controls; the real desktop app cannot be had
 * here. A WebSocket server on 127.0.0.1 (Java-WebSocket) that holds one preset, sends it to each
 * tablet that connects, stores the values the tablet sends back into it, prints every message it
 * receives (save_layout too) and passes every line typed on its standard input to the connected
 * tablets as it is.
 *
 * Usage: DesktopStandIn PORT PRESET_JSON   (PORT 0 = any free port; it prints the one it took)
 */
package desktop;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DesktopStandIn extends WebSocketServer {

    /** The data of the preset event; guarded by itself. */
    private final JSONObject preset;
    /** Every message received, in order, as it came. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    public final CountDownLatch started = new CountDownLatch(1);

    public DesktopStandIn(int port, JSONObject preset) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.preset = preset;
        setReuseAddr(true);
    }

    @Override
    public void onStart() {
        System.out.println("Desktop stand-in listening on 127.0.0.1:" + getPort());
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("Tablet connected: " + conn.getRemoteSocketAddress());
        synchronized (preset) {
            conn.send("{\"event\":\"preset\",\"data\":" + preset + "}");
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        System.out.println("<- " + text);
        try {
            JSONObject msg = new JSONObject(text);
            String uid = msg.optString("uid");
            switch (msg.optString("event")) {
                case "control":
                    setValue(uid, msg.getInt("value"));
                    break;
                case "control_f":
                    setValue(uid, Math.round((float) msg.getDouble("value") * 127));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            System.out.println("Malformed message: " + e.getMessage());
        }
        received.add(text);
    }

    /** Faders keep the 0-127 value; toggles are on at 64 and above. */
    private void setValue(String uid, int value) throws JSONException {
        synchronized (preset) {
            for (String list : new String[] {"faders", "focus_faders", "toggles", "focus_toggles"}) {
                JSONArray widgets = preset.optJSONArray(list);
                for (int i = 0; widgets != null && i < widgets.length(); i++) {
                    JSONObject w = widgets.getJSONObject(i);
                    if (!uid.equals(w.optString("uid"))) continue;
                    if (list.endsWith("faders")) w.put("value", value);
                    else w.put("state", value >= 64);
                }
            }
        }
    }

    /** A copy of the preset as it stands now. */
    public JSONObject preset() throws JSONException {
        synchronized (preset) {
            return new JSONObject(preset.toString());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("Tablet disconnected (" + code + ")");
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        System.out.println("Error: " + e);
    }

    public static void main(String[] args) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        DesktopStandIn server = new DesktopStandIn(Integer.parseInt(args[0]), new JSONObject(json));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) server.broadcast(line);
        }
        Thread.currentThread().join(); // no more input (e.g. run in the background): serve until stopped
    }
}
