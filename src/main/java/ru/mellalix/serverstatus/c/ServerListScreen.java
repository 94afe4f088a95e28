/*
 * Builds the main server list screen. show inflates it into the `views` container, wraps its
 * server form and settings panel, registers both form views with the overlay, creates the
 * ServerListView, adds stored rows, starts a periodic redraw and wires the buttons. Servers
 * persist as one JSON object {"servers":[...]} under the SERVERS preference, each entry matched by
 * its string "id". Saving the form rewrites that list and runs a ServerLoadTask, which calls
 * ServerChecker.updateServerStatus in the background and then adds or refreshes the row.
 * refreshTask re-reads SERVERS and redraws every row at the display interval from SETTINGS.
 */
package ru.mellalix.serverstatus.c;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.mellalix.serverstatus.R;
import ru.mellalix.serverstatus.servers.ServerChecker;
import ru.mellalix.serverstatus.servers.ServerForm;
import ru.mellalix.serverstatus.servers.ServerListView;
import ru.mellalix.serverstatus.servers.SettingsPanel;
import ru.mellalix.serverstatus.b.MessageOverlay;
import ru.mellalix.serverstatus.b.Preferences;
import ru.mellalix.serverstatus.b.ThemeHelper;

public class ServerListScreen {
    private MessageOverlay overlay;
    private View listView = null;
    private ServerForm serverForm;
    private SettingsPanel settingsPanel;
    /**
     * Assigned in show before loadServers starts refreshTask, which depends on it.
     */
    private ServerListView listBuilder;

    /**
     * Created in loadServers on the UI thread; refreshTask posts itself here.
     */
    private Handler handler;
    // Refreshes every server view and re-posts itself with the configured display interval
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // INTERVALDISPLAY from SETTINGS replaces the ServerChecker default when present, while
            // a missing key or bad JSON keeps the default. SettingsPanel stores this value in
            // milliseconds, for example 2 minutes as 120000.
            int refreshPeriod = ServerChecker.displayIntervalMs;

            try {
                String jsonString = Preferences.load(overlay.getContext(), "SETTINGS");
                if (jsonString != null) {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    refreshPeriod = jsonObject.getInt("INTERVALDISPLAY");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                JSONObject itemsObject;
                String jsonString = Preferences.load(overlay.getContext(), "SERVERS");
                // With no servers saved, only the next run is scheduled, so polling continues
                // until servers exist.
                if (jsonString == null) {
                    handler.postDelayed(refreshTask, refreshPeriod);
                    return;
                }

                itemsObject = new JSONObject(jsonString);
                // This loop only reads stored JSON and hands each entry to
                // ServerListView.refreshServerView. An exception at one entry skips the rest for
                // this run.
                for (int s = 0; s < itemsObject.getJSONArray("servers").length(); s++) {
                    listBuilder.refreshServerView(itemsObject.getJSONArray("servers").getJSONObject(s));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached after any caught exception as well, so a parse failure does not end the
            // cycle.
            handler.postDelayed(refreshTask, refreshPeriod);
        }
    };

    public ServerListScreen(MessageOverlay overlay) {
        this.overlay = overlay;
    }

    public void show() {
        final RelativeLayout layout = (RelativeLayout)overlay.getActivity().findViewById(R.id.views);
        listView = overlay.getActivity().getLayoutInflater().inflate(R.layout.view_serverlist, layout, false);

        serverForm = new ServerForm(listView.findViewById(R.id.serverForm));
        settingsPanel = new SettingsPanel(overlay, listView.findViewById(R.id.settingsForm));
        // The overlay keeps the same two views so other classes can reach them through its
        // getters.
        overlay.setServerForm(listView.findViewById(R.id.serverForm));
        overlay.setSettingsForm(listView.findViewById(R.id.settingsForm));

        listBuilder = new ServerListView(overlay, listView, serverForm);

        // Rows are created and the refresh cycle starts before the screen is added to the layout.
        loadServers();

        listView.findViewById(R.id.addServer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                serverForm.clearForm();
                serverForm.show();
            }
        });
        listView.findViewById(R.id.settingsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingsPanel.show();
            }
        });
        listView.findViewById(R.id.info_json).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                overlay.showTipResource(R.string.is_request_hint);
            }
        });
        listView.findViewById(R.id.saveServer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCurrentFocus is null when nothing has focus, so the keyboard is hidden only
                // when there is a focused view.
                InputMethodManager imm = (InputMethodManager) overlay.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                View focused = overlay.getActivity().getCurrentFocus();
                if (focused != null) {
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }

                try {
                    if (serverForm.isValid()) {
                        JSONObject newItem = serverForm.toJson();
                        // toJson carries an isNew flag that chooses append or replace. It is
                        // removed before storage, so it is never persisted.
                        Boolean isNew = newItem.getBoolean("isNew");
                        newItem.remove("isNew");

                        JSONObject itemsObject;
                        String jsonString = Preferences.load(overlay.getContext(), "SERVERS");
                        // On the first save there is no stored list, so an empty {"servers":[]}
                        // wrapper is created.
                        if (jsonString == null) {
                            itemsObject = new JSONObject();
                            itemsObject.put("servers", new JSONArray());
                        } else {
                            itemsObject = new JSONObject(jsonString);
                        }

                        if (isNew) {
                            itemsObject.getJSONArray("servers").put(newItem);
                        } else {
                            // Rebuild the list, replacing the entry with the same id
                            JSONObject editedObject = new JSONObject();
                            editedObject.put("servers", new JSONArray());

                            // Order is kept: with ids a, b and c stored, editing b yields a, the
                            // new b and c. An id with no match leaves the list unchanged, but the
                            // task below still runs.
                            for (int i = 0; i < itemsObject.getJSONArray("servers").length(); i++) {
                                if (itemsObject.getJSONArray("servers").getJSONObject(i).getString("id").equals(newItem.getString("id"))) {
                                    editedObject.getJSONArray("servers").put(newItem);
                                } else {
                                    editedObject.getJSONArray("servers").put(itemsObject.getJSONArray("servers").getJSONObject(i));
                                }
                            }
                            itemsObject = editedObject;
                        }

                        Preferences.save(overlay.getContext(), "SERVERS", itemsObject.toString());
                        // The task ignores its arguments, so an empty array is passed.
                        new ServerLoadTask(newItem.getString("id"), isNew).execute(new String[0]);
                    } else {
                        overlay.showErrorResource(R.string.form_error);
                    }

                } catch (Exception e) {
                    // JSON errors, such as an entry with no "id", are reported through the overlay
                    // with the exception message.
                    overlay.showError(e.getMessage());
                    e.printStackTrace();
                }
            }
        });

        layout.addView(listView);
        ThemeHelper.apply(overlay.getContext(), listView);
        overlay.hidePreloader();
    }

    /**
     * onPreExecute shows the preloader on the UI thread, and doInBackground runs the status update
     * off it. onPostExecute re-reads SERVERS, adds a row for a new server or refreshes the
     * existing one, then clears and hides the form and removes the preloader.
     */
    private class ServerLoadTask extends AsyncTask<String, Object, String> {
        private String serverId;
        private Boolean isNew;

        ServerLoadTask(String serverId, Boolean isNew) {
            this.serverId = serverId;
            this.isNew = isNew;
        }

        /**
         * Always returns null; applyResult works only from what SERVERS holds afterwards.
         */
        protected String pingServer(String... queries) {
            ServerChecker.updateServerStatus(overlay.getContext(), serverId);
            return null;
        }

        protected void applyResult(String result) {
            // applyResult stands in for onPostExecute, so it calls the base implementation itself.
            super.onPostExecute(result);
            try {
                JSONObject newItem = null;

                String jsonString = Preferences.load(overlay.getContext(), "SERVERS");
                if (jsonString == null) {
                    overlay.showErrorResource(R.string.server_data_corrupted);
                }

                JSONObject dataJson = new JSONObject(jsonString);
                // A linear search by id; with no match, newItem stays null and is passed on as is.
                for (int s = 0; s < dataJson.getJSONArray("servers").length(); s++) {
                    if (dataJson.getJSONArray("servers").getJSONObject(s).getString("id").equals(serverId)) {
                        newItem = dataJson.getJSONArray("servers").getJSONObject(s);
                        break;
                    }
                }

                // A new row gets its refresh button wired here, as loadServers does for stored
                // rows; a refresh always runs with isNew false.
                if (isNew) {
                    View view = listBuilder.createServerView(newItem);
                    view.findViewWithTag("refresh").setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                new ServerLoadTask(serverId, false).execute(new String[0]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    listBuilder.refreshServerView(newItem);
                }

                // This also runs for refreshes started from a row, so the form is cleared and
                // hidden then too.
                serverForm.clearForm();
                serverForm.hide();
                overlay.hidePreloader();
            } catch (Exception e) {
                // showError also removes the preloader, unless an error banner is already
                // displayed.
                overlay.showError(e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... queries) {
            return pingServer(queries);
        }
        @Override
        protected void onPostExecute(String result) {
            applyResult(result);
        }

        @Override
        protected void onPreExecute() {
            overlay.showPreloader();
            super.onPreExecute();
        }
    }

    /**
     * Creates one row per stored server, with a refresh button that updates that id in place. A
     * parse failure stops row creation, but the refresh cycle below still starts.
     */
    private void loadServers(){
        String jsonString = Preferences.load(overlay.getContext(), "SERVERS");
        if(jsonString != null) {
            try {
                JSONObject datainfo = new JSONObject(jsonString);

                for (int s = 0; s < datainfo.getJSONArray("servers").length(); s++) {
                    // Declared final so each refresh listener captures its own entry's JSON.
                    final JSONObject server = datainfo.getJSONArray("servers").getJSONObject(s);
                    View view = listBuilder.createServerView(server);

                    view.findViewWithTag("refresh").setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                new ServerLoadTask(server.getString("id"), false).execute(new String[0]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The handler must exist before the first run, because refreshTask posts to it. The first
        // run is immediate, and later runs follow at each interval.
        handler = new Handler();
        refreshTask.run();
    }
}
