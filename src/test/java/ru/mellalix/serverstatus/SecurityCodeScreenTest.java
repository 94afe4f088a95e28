package ru.mellalix.serverstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;

import ru.mellalix.serverstatus.statuslistener.StatusService;

public class SecurityCodeScreenTest extends AppTest {

    @Test
    public void launchShowsTheKeysAndStartsTheService() {
        Activity activity = launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.security).getVisibility());
        Button key = activity.findViewById(R.id.sb_05);
        assertEquals(context.getResources().getColor(R.color.text), key.getCurrentTextColor());
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(StatusService.class.getName(), started.getComponent().getClassName());
    }
}
