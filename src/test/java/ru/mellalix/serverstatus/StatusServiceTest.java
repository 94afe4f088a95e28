/*
 * Tests StatusService. A started poll checks every stored server, writes the results back into
 * SERVERS and posts one notification with id 13 listing the failing ones, then polls again after
 * INTERVALSERVICE; servers that all pass post nothing, and a boot broadcast starts the service.
 */
package ru.mellalix.serverstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.mellalix.serverstatus.b.Preferences;
import ru.mellalix.serverstatus.statuslistener.StatusService;

public class StatusServiceTest extends AppTest {

    private ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    private NotificationManager manager() {
        return context.getSystemService(NotificationManager.class);
    }

    private void startService() {
        // create then startCommand runs the service as a first start would, with no intent.
        Robolectric.buildService(StatusService.class).create().startCommand(0, 1);
    }

    @Test
    public void aPollNotifiesOfEachFailingServerAndRepeatsAtTheServiceInterval() throws Exception {
        Preferences.save(context, "SETTINGS", "{\"INTERVALSERVICE\":60000,\"INTERVALDISPLAY\":120000}");
        storeServers(server("1", "web", okUrl, false), server("2", "api", componentsUrl, true),
                server("3", "down", refusedUrl, false));
        startService();
        // The poll runs off the main thread, so the looper is drained until its notification
        // appears.
        waitUntil(() -> notifications().getNotification(13) != null);

        Notification notification = notifications().getNotification(13);
        assertEquals("Server status", notification.extras.getString(Notification.EXTRA_TITLE));
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // Only failing servers are listed, one per line joined by the platform line separator: api
        // for its cache component and down for the refused port.
        assertEquals("Server <api> CACHE:failed with 'timeout'. " + System.lineSeparator() + "Server <down> OFFLINE. ", text);
        assertTrue(storedServers().getJSONObject(0).getBoolean("_status"));
        assertFalse(storedServers().getJSONObject(2).getBoolean("_status"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Cancelling first means the notification that reappears after 60000 ms of looper time,
        // the stored interval, comes from a second poll.
        manager().cancelAll();
        idleFor(60000);
        waitUntil(() -> notifications().getNotification(13) != null);
    }

    @Test
    public void nothingIsPostedWhenAllPass() throws Exception {
        storeServers(server("1", "web", okUrl, false), server("2", "json", okUrl, true));
        startService();
        waitUntil(() -> storedServers().getJSONObject(1).has("_request"));
        // _request is written when the last check ends; the short sleep and looper run give any
        // notification time to post before its absence is checked.
        Thread.sleep(500);
        idleFor(1000);
        assertNull(notifications().getNotification(13));
    }

    @Test
    public void bootStartsTheService() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A zero-length idle runs the pending broadcast, whose receiver then starts the service.
        idleFor(0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(StatusService.class.getName(), started.getComponent().getClassName());
    }
}
