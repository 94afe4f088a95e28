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

    private MessageOverlay navigator;

    @Override
    public void onBackPressed(){
        if(navigator.getSettingsForm() != null && navigator.getSettingsForm().getVisibility() == View.VISIBLE){
            navigator.getSettingsForm().setVisibility(View.GONE);
        } else if(navigator.getServerForm() != null && navigator.getServerForm().getVisibility() == View.VISIBLE){
            navigator.getServerForm().setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        navigator = new MessageOverlay(this, getApplicationContext());

        Boolean isServiceRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(100)) {
            if ("ru.mellalix.serverstatus.statuslistener.StatusService".equals(service.service.getClassName())) {
                isServiceRunning = true;
            }
        }
        if(!isServiceRunning){
            startService(new Intent(this, StatusService.class));
        }

        SecurityCodeScreen screen = new SecurityCodeScreen(navigator);
        screen.show();
    }
}
