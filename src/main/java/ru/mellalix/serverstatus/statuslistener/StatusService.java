/*
 * Runs a background service that periodically checks the stored servers and raises one
 * notification listing those that failed. onStartCommand starts a self-rescheduling Runnable on a
 * Handler. Each run reads the poll interval and the server list from Preferences, launches a
 * ServerCheckTask when the network is available, and then posts itself again. The task resets its
 * message and error flag in onPreExecute, queries each server through ServerChecker in
 * doInBackground, and builds the notification on the UI thread in onPostExecute.
 */
package ru.mellalix.serverstatus.statuslistener;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.Iterator;

import org.json.JSONObject;

import ru.mellalix.serverstatus.MainActivity;
import ru.mellalix.serverstatus.R;
import ru.mellalix.serverstatus.servers.ServerChecker;
import ru.mellalix.serverstatus.b.Preferences;

public class StatusService extends Service {

    /**
     * Guards onStartCommand so repeated start requests do not create a second polling loop.
     */
    private Boolean started = false;
    private Runnable pollTask;
    private Handler handler;

    private class ServerCheckTask extends AsyncTask<String, Object, String> {

        private JSONObject serverList;

        private String message;
        private Boolean hasErrors;

        ServerCheckTask(JSONObject serverList) {
            this.serverList = serverList;
        }

        /**
         * Results are not returned; they accumulate in message and hasErrors, which onPostExecute
         * reads afterwards.
         */
        protected String checkServers(String... params) {
            try
            {

                for (int i = 0; i < serverList.getJSONArray("servers").length(); i++)
                {

                    JSONObject serverData = serverList.getJSONArray("servers").getJSONObject(i);

                    // A per-server try means one server throwing is logged and skipped while the
                    // loop continues with the next one.
                    try
                    {
                        Boolean isError = false;
                        JSONObject serverInfo = ServerChecker.updateServerStatus(getApplicationContext(), serverData.getString("id"));

                        String line = "Server <" + serverInfo.getString("name") + "> ";
                        // A missing or false _status both count as offline.
                        if (!serverInfo.has("_status") || !serverInfo.getBoolean("_status"))
                        {
                            isError = true;
                            line += "OFFLINE. ";
                        }

                        if (serverInfo.getBoolean("isRequest"))
                        {

                            // For servers with isRequest set, an absent or null _request means the
                            // request check produced nothing and is reported as failed.
                            if (!serverInfo.has("_request") || serverInfo.isNull("_request")) {
                                isError = true;
                                line += getApplicationContext().getResources().getString(R.string.request_failed) + " ";
                            }
                            else {

                                Iterator<String> requests = serverInfo.getJSONObject("_request").keys();

                                while (requests.hasNext()) {

                                    String key = requests.next();
                                    Object value = serverInfo.getJSONObject("_request").get(key);

                                    // Each request result is compared to "ok" case-insensitively.
                                    // For example, key "get" with value "timeout" appends
                                    // "GET:failed with 'timeout'. ".
                                    if (!value.toString().toLowerCase().equals("ok")) {
                                        isError = true;
                                        line += key.toUpperCase() + ":failed with '" + value.toString() + "'. ";
                                    }
                                }
                            }
                        }

                        if (isError)
                        {
                            hasErrors = true;
                            // Inserts a separator only between entries, so the first failing
                            // server starts the text without a leading newline.
                            if (!message.equals("")) message += System.getProperty("line.separator");
                            message += line;
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return null;
        }

        protected void showNotification(String response){
            super.onPostExecute(response);

            // Nothing is posted when every server passed, so a previous alert stays until
            // dismissed.
            if (hasErrors)
            {
                Uri soundUrl = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Context app = getApplicationContext();

                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_server_burn);

                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(message);
                style.setBigContentTitle("Server status");

                NotificationCompat.Builder builder = new NotificationCompat.Builder(app)
                        .setSmallIcon(R.drawable.icon_server_burn)
                        .setContentTitle("Server status")
                        .setContentText(message)
                        .setLargeIcon(largeIcon)
                        .setStyle(style)
                        .setVibrate(new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500})
                        .setSound(soundUrl);

                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(contentIntent);

                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 13 makes each new alert replace the earlier one instead of
                // stacking.
                mNotificationManager.notify(13, builder.build());

            }
        }

        @Override
        protected String doInBackground(String... params) {
            return checkServers(params);
        }

        @Override
        protected void onPostExecute(String response){
            showNotification(response);
        }

        @Override
        protected void onPreExecute(){
            // Runs on the UI thread before doInBackground, so each task execution starts with an
            // empty message and a cleared flag.
            hasErrors = false;
            message = "";
            super.onPreExecute();
        }
    }


    // Poll step that reschedules itself after every run
    private Runnable createPollTask() {

        // Runs on the Handler's thread, which is the thread that called onStartCommand, so
        // AsyncTask.execute is called from there.
        pollTask = () -> {


            // Default interval, used when no settings are stored or reading INTERVALSERVICE
            // throws. For example, settings {"INTERVALSERVICE":60000} give a 60 s gap.
            int checkIntervalMs = ServerChecker.checkIntervalMs;

            try {
                String settingsString = Preferences.load(getApplicationContext(), "SETTINGS");

                if (settingsString != null) {
                    JSONObject settings = new JSONObject(settingsString);
                    checkIntervalMs = settings.getInt("INTERVALSERVICE");
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            try
            {
                String serverListString = Preferences.load(getApplicationContext(), "SERVERS");

                // Without a stored list or without network, this cycle is skipped, but the
                // reschedule below still runs.
                if (serverListString != null && ServerChecker.isNetworkAvailable(getApplicationContext()))
                {
                    JSONObject serverList = new JSONObject(serverListString);

                    ServerCheckTask task = new ServerCheckTask(serverList);
                    task.execute();


                }

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            // Reposting happens after both try blocks, so the loop continues even when loading or
            // parsing fails.
            handler.postDelayed(pollTask, checkIntervalMs);

        };

        return pollTask;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending poll so the loop stops. The handler is null if onStartCommand never
        // ran.
        if (handler != null) handler.removeCallbacks(pollTask);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!started)
        {
            started = true;
            handler = new Handler();

            pollTask = this.createPollTask();
            pollTask.run();
        }

        // START_STICKY asks the system to recreate the service after it is killed. A new instance
        // has started false, so polling begins again.
        return START_STICKY;
    }
}
