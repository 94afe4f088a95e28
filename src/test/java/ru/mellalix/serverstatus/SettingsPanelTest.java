/*
 * Tests the settings panel opened from the list and the order in which back closes panels. Both
 * intervals are shown in minutes and stored in SETTINGS as milliseconds; Save writes them and back
 * discards changes.
 */
package ru.mellalix.serverstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.Test;

import ru.mellalix.serverstatus.b.Preferences;

public class SettingsPanelTest extends AppTest {

    @Test
    public void settingsStoreBothIntervalsInMillisecondsAndBackDiscards() throws Exception {
        Activity activity = openList();
        activity.findViewById(R.id.settingsBtn).performClick();
        View panel = activity.findViewById(R.id.settingsForm);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("5 min\n", text(activity.findViewById(R.id.refreshServiceVal)));
        assertEquals("2 min\n", text(activity.findViewById(R.id.refreshDisplayVal)));

        ((SeekBar) activity.findViewById(R.id.refreshService)).setProgress(9);
        assertEquals("10 min\n", text(activity.findViewById(R.id.refreshServiceVal)));
        activity.findViewById(R.id.saveSettings).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        JSONObject settings = new JSONObject(Preferences.load(context, "SETTINGS"));
        assertEquals(600000, settings.getInt("INTERVALSERVICE"));
        assertEquals(120000, settings.getInt("INTERVALDISPLAY"));

        activity.findViewById(R.id.settingsBtn).performClick();
        ((SeekBar) activity.findViewById(R.id.refreshDisplay)).setProgress(0);
        // Back closes the panel without saving, so the stored JSON stays exactly the same.
        activity.findViewById(R.id.backSettings).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(settings.toString(), Preferences.load(context, "SETTINGS"));

        // A second launch reads the saved 10 min back into the panel.
        Activity again = openList();
        again.findViewById(R.id.settingsBtn).performClick();
        assertEquals("10 min\n", text(again.findViewById(R.id.refreshServiceVal)));
    }

    @Test
    public void backClosesSettingsThenTheFormThenTheApp() {
        Activity activity = openList();
        activity.findViewById(R.id.addServer).performClick();
        activity.findViewById(R.id.settingsBtn).performClick();

        // Back closes the topmost panel first, settings and then the server form, and finishes the
        // activity when nothing is open.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.settingsForm).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.serverForm).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.serverForm).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
