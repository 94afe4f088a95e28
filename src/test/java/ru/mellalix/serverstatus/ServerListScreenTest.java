/*
 * Tests the server list that opens after the code screen. Rows are built from the stored SERVERS
 * and tagged with the server id, and their child views are tagged statusText, requestData, edit,
 * remove, refresh and serverName. The tests add, edit, remove and refresh servers against the
 * local HTTP server and check both the stored JSON and the rows.
 */
package ru.mellalix.serverstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;

public class ServerListScreenTest extends AppTest {

    private static View row(Activity activity, String id) {
        return activity.findViewById(R.id.serverlist).findViewWithTag(id);
    }

    private String status(Activity activity, String id) {
        return text(row(activity, id).findViewWithTag("statusText")).trim();
    }

    @Test
    public void rowsShowStoredStatusesAndRerenderEveryDisplayInterval() throws Exception {
        // The four rows cover the status cases: _status true without a request check gives OK; a
        // request check whose _request holds a component other than "ok" gives Warning; a null
        // _request gives Warning plus the request-failed note; _status false gives Error.
        storeServers(server("1", "web", okUrl, false).put("_status", true),
                server("2", "api", componentsUrl, true).put("_status", true)
                        .put("_request", new JSONObject("{\"db\":\"ok\",\"cache\":\"timeout\"}")),
                server("3", "json", componentsUrl, true).put("_status", true).put("_request", JSONObject.NULL),
                server("4", "down", refusedUrl, false).put("_status", false));
        Activity activity = openList();

        assertEquals(4, ((ViewGroup) activity.findViewById(R.id.serverlist)).getChildCount());
        assertEquals("OK", status(activity, "1"));
        assertEquals("Warning", status(activity, "2"));
        assertEquals("Warning", status(activity, "3"));
        assertTrue(text(row(activity, "3")).contains(context.getString(R.string.request_failed)));
        assertEquals("Error", status(activity, "4"));

        // Each component of _request shows as its own view in key order, and tapping cache shows
        // its value, timeout, in the overlay.
        ViewGroup components = (ViewGroup) row(activity, "2").findViewWithTag("requestData");
        assertEquals("db\ncache\n", text(components));
        components.getChildAt(1).performClick();
        assertTrue(overlayText(activity).contains("timeout"));

        storeServers(server("1", "web", okUrl, false).put("_status", false));
        // 120000 ms is the default display interval of 2 min, so the rows are drawn again from the
        // newly stored status.
        idleFor(120000);
        assertEquals("Error", status(activity, "1"));
    }

    @Test
    public void addingAServerStoresItChecksItAndAddsItsRow() throws Exception {
        Activity activity = openList();
        activity.findViewById(R.id.addServer).performClick();
        View form = activity.findViewById(R.id.serverForm);
        assertEquals(View.VISIBLE, form.getVisibility());

        ((EditText) activity.findViewById(R.id.form_name)).setText("api");
        activity.findViewById(R.id.saveServer).performClick();
        // A name without a url is rejected with the form error.
        assertTrue(overlayText(activity).contains(context.getString(R.string.form_error)));

        ((EditText) activity.findViewById(R.id.form_url)).setText(componentsUrl);
        // form_request makes this a request check, so the body's components count; the spinner
        // shows while the check runs, and the form hides when it ends.
        activity.findViewById(R.id.form_request).performClick();
        activity.findViewById(R.id.saveServer).performClick();
        assertTrue(activity.findViewById(R.id.preLoderImg).isShown());
        waitUntil(() -> form.getVisibility() == View.GONE);

        // The new server is stored with its result: _status true and the parsed body as _request,
        // whose cache timeout gives Warning.
        JSONObject stored = storedServers().getJSONObject(0);
        assertEquals("api", stored.getString("name"));
        assertTrue(stored.getBoolean("_status"));
        assertEquals("timeout", stored.getJSONObject("_request").getString("cache"));
        assertEquals("Warning", status(activity, stored.getString("id")));
        assertEquals("", overlayText(activity));
    }

    @Test
    public void editingReplacesTheEntryWithTheSameId() throws Exception {
        storeServers(server("1", "web", okUrl, false), server("2", "db", okUrl, false));
        Activity activity = openList();
        row(activity, "2").performClick();
        row(activity, "2").findViewWithTag("edit").performClick();
        EditText name = activity.findViewById(R.id.form_name);
        assertEquals("db", name.getText().toString());

        name.setText("database");
        activity.findViewById(R.id.saveServer).performClick();
        waitUntil(() -> activity.findViewById(R.id.serverForm).getVisibility() == View.GONE);

        // Saving keeps the edited entry's id and place, so the list still has two servers and the
        // second one is renamed.
        assertEquals(2, storedServers().length());
        assertEquals("database", storedServers().getJSONObject(1).getString("name"));
        assertEquals("2", storedServers().getJSONObject(1).getString("id"));
        assertEquals("database\n", text(row(activity, "2").findViewWithTag("serverName")));
        assertEquals("OK", status(activity, "2"));
    }

    @Test
    public void removingDropsTheServerFromStorageAndList() throws Exception {
        storeServers(server("1", "web", okUrl, false), server("2", "db", okUrl, false));
        Activity activity = openList();
        // Removal updates storage and rows at once, with no looper run needed.
        row(activity, "1").findViewWithTag("remove").performClick();

        assertEquals(1, storedServers().length());
        assertEquals("2", storedServers().getJSONObject(0).getString("id"));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.serverlist)).getChildCount());
    }

    @Test
    public void refreshingChecksTheServerAgain() throws Exception {
        storeServers(server("1", "web", okUrl, false).put("_status", false));
        Activity activity = openList();
        assertEquals("Error", status(activity, "1"));

        row(activity, "1").findViewWithTag("refresh").performClick();
        // The row turns from Error to OK once the new check ends, so the looper is drained until
        // then.
        waitUntil(() -> "OK".equals(status(activity, "1")));
        assertTrue(storedServers().getJSONObject(0).getBoolean("_status"));
    }

    @Test
    public void aServerThatAcceptsButNeverAnswersEndsAsAnError() throws Exception {
        // The socket accepts connections through its backlog but never reads or answers, so the
        // check must give up on its own; the request check then stores _request and _status false.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            storeServers(server("1", "mute", "http://127.0.0.1:" + silent.getLocalPort() + "/", true));
            Activity activity = openList();
            row(activity, "1").findViewWithTag("refresh").performClick();
            waitUntil(() -> storedServers().getJSONObject(0).has("_request"));
            assertFalse(storedServers().getJSONObject(0).getBoolean("_status"));
            assertEquals("Error", status(activity, "1"));
        }
    }

    @Test
    public void tipsCloseWithOkAndErrorsOnTapOrAfterFiveSeconds() {
        Activity activity = openList();
        activity.findViewById(R.id.info_json).performClick();
        assertTrue(overlayText(activity).contains(context.getString(R.string.is_request_hint)));
        ((View) activity.findViewById(R.id.ok).getParent()).performClick();
        assertFalse(overlayText(activity).isEmpty());
        activity.findViewById(R.id.ok).performClick();
        assertEquals("", overlayText(activity));

        activity.findViewById(R.id.saveServer).performClick();
        ((View) activity.findViewById(R.id.errorText).getParent()).performClick();
        assertEquals("", overlayText(activity));

        activity.findViewById(R.id.saveServer).performClick();
        // At 4 s the error is still shown; by 5 s it has closed by itself.
        idleFor(4000);
        assertTrue(overlayText(activity).contains(context.getString(R.string.form_error)));
        idleFor(1000);
        assertEquals("", overlayText(activity));
    }
}
