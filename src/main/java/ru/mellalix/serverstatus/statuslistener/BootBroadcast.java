/*
 * Starts StatusService on every broadcast this receiver gets, without checking the intent's
 * action.
 */
package ru.mellalix.serverstatus.statuslistener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent svcIntent = new Intent(context, StatusService.class);
        context.startService(svcIntent);
    }
}
