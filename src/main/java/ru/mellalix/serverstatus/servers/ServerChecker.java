/*
 * Static helpers that probe a saved server and record the outcome in the stored server list.
 * updateServerStatus loads the list under the SERVERS preference key and finds the entry by id. It
 * sets _status from an HTTP reachability check of the entry's url and, when isRequest is true,
 * sets _request from a JSON body fetched from the same url. It then saves the list back. Each
 * probe can block for up to 30 seconds on connect and again on read, so callers must run off the
 * main thread.
 */
package ru.mellalix.serverstatus.servers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import ru.mellalix.serverstatus.b.Preferences;

public class ServerChecker {

    /**
     * Both values are in milliseconds: 300000 is five minutes and 120000 is two minutes.
     */
    public static int checkIntervalMs = 300000;
    public static int displayIntervalMs = 120000;

    public static Boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Reachable means the server answered with exactly 200. Any other code, a timeout or a
     * malformed URL gives false.
     */
    private static Boolean isUrlReachable(String urlInfo) {
        Boolean result = false;
        try {
            URL url = new URL(urlInfo);
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setConnectTimeout(1000 * 30);
            urlc.setReadTimeout(1000 * 30);
            urlc.connect();
            result = urlc.getResponseCode() == HttpURLConnection.HTTP_OK;
            urlc.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public static JSONObject updateServerStatus(Context context, String serverId) {
        JSONObject server = null;
        try {
            int position = -1;
            String jsonServerList = Preferences.load(context, "SERVERS");
            if (jsonServerList != null) {
                JSONObject currentObject = new JSONObject(jsonServerList);
                // The loop never breaks, so if ids repeat, the last match is the one updated and
                // written back.
                for (int i = 0; i < currentObject.getJSONArray("servers").length(); i++) {
                    if (currentObject.getJSONArray("servers").getJSONObject(i).getString("id").equals(serverId)) {
                        server = currentObject.getJSONArray("servers").getJSONObject(i);
                        position = i;
                    }
                }
                // If no entry has the id, server is still null here and this call throws. The
                // catch absorbs it, nothing is saved, and null is returned.
                if (server.has("url")) {
                    server.put("_status", isUrlReachable(server.getString("url")));
                    if (server.has("isRequest") && server.getBoolean("isRequest")) {
                        JSONObject request = fetchRequestData(server.getString("url"));
                        // A failed fetch is stored as JSONObject.NULL, which the list view treats
                        // the same as a missing result and shows as a failed request.
                        server.put("_request", request != null ? request : JSONObject.NULL);
                    }
                } else {
                    server.put("_status", false);
                    if (server.has("isRequest") && server.getBoolean("isRequest")) {
                        server.put("_request", JSONObject.NULL);
                    }
                }
                // Putting at the found index replaces the entry in place, so list order is kept.
                currentObject.getJSONArray("servers").put(position, server);
                Preferences.save(context, "SERVERS", currentObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return server;
    }

    /**
     * Returns the response body parsed as a JSON object, or null when the request fails or the
     * body is not a JSON object. Any status code is accepted as long as the body parses.
     */
    private static JSONObject fetchRequestData(String urlInfo) {
        JSONObject result = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 1000 * 30);
            HttpConnectionParams.setSoTimeout(client.getParams(), 1000 * 30);
            HttpGet get = new HttpGet(urlInfo);
            HttpResponse responseGet = client.execute(get);
            HttpEntity resEntityGet = responseGet.getEntity();
            String response = EntityUtils.toString(resEntityGet);
            client.getConnectionManager().shutdown();
            result = new JSONObject(response);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
