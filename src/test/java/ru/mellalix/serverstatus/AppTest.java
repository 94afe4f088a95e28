/*
 * Base for the app's Robolectric tests. Each test gets the application context, a local HTTP
 * server whose urls are kept in fields, and helpers that seed or read the SERVERS preference,
 * launch and unlock MainActivity, advance or drain the main looper and collect on-screen text.
 * JUnit runs this @Before ahead of a subclass's own @Before, so its urls are ready there, and
 * stopHttp ends the server after every test.
 */
package ru.mellalix.serverstatus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.mellalix.serverstatus.b.Preferences;

/**
 * Starts the app as Android does and serves the urls that its servers watch: /ok answers 200 with
 * {"db":"ok"}, /components answers 200 with {"db":"ok","cache":"timeout"}, and refusedUrl answers
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Context context;
    protected HttpServer http;
    protected String okUrl;
    protected String componentsUrl;
    protected String refusedUrl;

    @Before
    public void startHttp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port and backlog 0 takes the system default; the real
        // port is read back after start.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/ok", "{\"db\":\"ok\"}");
        serve("/components", "{\"db\":\"ok\",\"cache\":\"timeout\"}");
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        okUrl = base + "/ok";
        componentsUrl = base + "/components";
        // The socket is bound only to get a free port and is closed at once, so connections to
        // refusedUrl are expected to be refused while nothing else takes that port.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            refusedUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
    }

    @After
    public void stopHttp() {
        http.stop(0);
    }

    private void serve(String path, String body) {
        // Every request to the path gets status 200 with a fixed-length UTF-8 body; closing the
        // exchange ends the response.
        http.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /**
     * ip, user, pass and port start empty; tests put real values where the console needs them.
     */
    protected static JSONObject server(String id, String name, String url, boolean isRequest) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("url", url).put("isRequest", isRequest)
                .put("ip", "").put("user", "").put("pass", "").put("port", "");
    }

    protected void storeServers(JSONObject... servers) {
        JSONArray list = new JSONArray();
        for (JSONObject server : servers) list.put(server);
        // Replaces the whole stored list with {"servers":[...]}; passing no servers stores an
        // empty array.
        Preferences.save(context, "SERVERS", "{\"servers\":" + list + "}");
    }

    protected JSONArray storedServers() throws Exception {
        return new JSONObject(Preferences.load(context, "SERVERS")).getJSONArray("servers");
    }

    protected static Activity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Launches with the stored code "1", taps its key and lets the list open. */
    protected Activity openList() {
        Preferences.save(context, "SECURITYCODE", "1");
        Activity activity = launch();
        activity.findViewById(R.id.sb_01).performClick();
        // 1200 ms of looper time lets the delayed switch from the code screen to the list happen.
        idleFor(1200);
        return activity;
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Network and SSH work run on other threads and post their results to the main looper, so
        // it is drained every 20 ms of real time for up to 90 s before the test fails.
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** All text in the overlay layout (tips and errors), or "" when it is hidden. */
    protected static String overlayText(Activity activity) {
        View system = activity.findViewById(R.id.system);
        return system.getVisibility() == View.VISIBLE ? text(system) : "";
    }

    protected static String text(View view) {
        // Each TextView gives its text plus a newline, in child order, so one field reads as
        // "text\n" and a group as one line per field; other views give nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
