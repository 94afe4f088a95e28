/*
 * Entry screen: it builds the shared message overlay, starts StatusService if it is not already
 * running, then shows the security code screen on top. Back presses close the settings form first,
 * then the server form, and only then finish the activity.
 */
package ru.mellalix.serverstatus;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.mellalix.serverstatus.b.MessageOverlay;
import ru.mellalix.serverstatus.c.SecurityCodeScreen;
import ru.mellalix.serverstatus.statuslistener.StatusService;

public class MainActivity extends Activity {

    private MessageOverlay overlay;

    @Override
    public void onBackPressed(){
        // Each back press closes one open form. The null checks cover an overlay that returns no
        // form.
        if(overlay.getSettingsForm() != null && overlay.getSettingsForm().getVisibility() == View.VISIBLE){
            overlay.getSettingsForm().setVisibility(View.GONE);
        } else if(overlay.getServerForm() != null && overlay.getServerForm().getVisibility() == View.VISIBLE){
            overlay.getServerForm().setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        overlay = new MessageOverlay(this, getApplicationContext());

        Boolean isServiceRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans at most 100 running services, matching by full class name. A match means no second
        // startService call is made.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(100)) {
            if ("ru.mellalix.serverstatus.statuslistener.StatusService".equals(service.service.getClassName())) {
                isServiceRunning = true;
            }
        }
        if(!isServiceRunning){
            startService(new Intent(this, StatusService.class));
        }

        SecurityCodeScreen screen = new SecurityCodeScreen(overlay);
        screen.show();
    }
}
