/*
 * Tests MainActivity's code screen. At launch it shows the keys in the app's text colour and asks
 * for StatusService; with no stored SECURITYCODE the user creates one from the keys that are on,
 * and with one stored the keys must be tapped in its order. Without network the keys stay hidden
 * until a connection appears.
 */
package ru.mellalix.serverstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.mellalix.serverstatus.b.Preferences;
import ru.mellalix.serverstatus.statuslistener.StatusService;

public class SecurityCodeScreenTest extends AppTest {

    @Test
    public void launchShowsTheKeysAndStartsTheService() {
        Activity activity = launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.security).getVisibility());
        Button key = activity.findViewById(R.id.sb_05);
        assertEquals(context.getResources().getColor(R.color.text), key.getCurrentTextColor());
        // Robolectric records started services instead of running them, and the first recorded one
        // must be StatusService.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(StatusService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void firstRunCreatesTheCodeFromTheKeysThatAreOn() {
        Activity activity = launch();
        assertTrue(overlayText(activity).contains(context.getString(R.string.create_an_security_code)));
        View save = activity.findViewById(R.id.saveCode);
        assertEquals(View.VISIBLE, save.getVisibility());

        // Saving with no key on shows an error and stores nothing.
        save.performClick();
        assertTrue(overlayText(activity).contains(context.getString(R.string.code_is_empty)));
        assertNull(Preferences.load(context, "SECURITYCODE"));

        // sb_03 is switched on and then off again, so the code holds 7 then 5 in tap order: "75".
        activity.findViewById(R.id.sb_03).performClick();
        activity.findViewById(R.id.sb_07).performClick();
        activity.findViewById(R.id.sb_03).performClick();
        assertFalse(activity.findViewById(R.id.sb_03).isActivated());
        activity.findViewById(R.id.sb_05).performClick();
        save.performClick();
        assertEquals("75", Preferences.load(context, "SECURITYCODE"));

        idleFor(1200);
        assertNotNull(activity.findViewById(R.id.serverlist));
    }

    @Test
    public void theStoredKeysInTheirOrderUnlock() {
        Preferences.save(context, "SECURITYCODE", "24");
        Activity activity = launch();
        assertEquals("", overlayText(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.saveCode).getVisibility());

        // Tapping 4 then 2 gives "42", not the stored "24", so the list stays closed.
        activity.findViewById(R.id.sb_04).performClick();
        activity.findViewById(R.id.sb_02).performClick();
        idleFor(1200);
        assertNull(activity.findViewById(R.id.serverlist));

        // With the earlier taps still on, taking 4 off and on again leaves 2 before 4 and so
        // matches "24".
        activity.findViewById(R.id.sb_04).performClick();
        activity.findViewById(R.id.sb_04).performClick();
        idleFor(1200);
        assertNotNull(activity.findViewById(R.id.serverlist));
    }

    @Test
    public void withoutNetworkTheFormWaitsUntilOneIsThere() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(ConnectivityManager.class);
        // A null active network means the app sees no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        Activity activity = launch();
        assertTrue(overlayText(activity).contains(context.getString(R.string.no_internet)));
        assertEquals(View.GONE, activity.findViewById(R.id.security).getVisibility());

        // Five seconds of looper time without a network change nothing; the screen keeps waiting.
        idleFor(5000);
        assertTrue(overlayText(activity).contains(context.getString(R.string.no_internet)));
        assertEquals(View.GONE, activity.findViewById(R.id.security).getVisibility());

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Once a connected Wi-Fi network is set, the keys show within another five seconds.
        idleFor(5000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.security).getVisibility());
    }
}
