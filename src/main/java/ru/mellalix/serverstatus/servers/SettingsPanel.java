/*
 * Drives the settings form. Two seek bars choose the status-check and display-refresh intervals in
 * whole minutes, and Save writes both to the SETTINGS preference as milliseconds in one JSON
 * object. The constructor wires Back, Save and the seek-bar labels, then fills the bars from
 * SETTINGS or from the ServerChecker defaults. Progress p means p+1 minutes, so the lowest setting
 * is one minute. ServerListScreen's refresh loop reads INTERVALDISPLAY from the same preference.
 */
package ru.mellalix.serverstatus.servers;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;

import ru.mellalix.serverstatus.R;
import ru.mellalix.serverstatus.b.MessageOverlay;
import ru.mellalix.serverstatus.b.Preferences;

public class SettingsPanel {
    private View view;
    private MessageOverlay overlay;

    public SettingsPanel(MessageOverlay overlay, View view){
        this.view = view;
        this.overlay = overlay;

        // Back hides the panel without saving. Because loadSettings runs only in the constructor,
        // the bars keep any unsaved positions when the panel is next shown.
        this.view.findViewById(R.id.backSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
        this.view.findViewById(R.id.saveSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // saveSettings already hides the panel on success; this second hide closes it even
                // when saving failed.
                saveSettings();
                hide();
            }
        });

        ((SeekBar)this.view.findViewById(R.id.refreshDisplay)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The label shows progress plus one, so progress 4 reads "5 min". fromUser is ignored,
            // so moves made by loadSettings update the label too.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((TextView)view.findViewById(R.id.refreshDisplayVal)).setText(progress+1 + " min");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        ((SeekBar)this.view.findViewById(R.id.refreshService)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((TextView)view.findViewById(R.id.refreshServiceVal)).setText(progress+1 + " min");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Runs after the listeners are attached, so setProgress also refreshes the labels.
        loadSettings();
    }

    private void loadSettings() {
        // Defaults are in milliseconds, like the stored values.
        int intervalService = ServerChecker.checkIntervalMs;
        int intervalDisplay = ServerChecker.displayIntervalMs;

        try {
            String jsonString = Preferences.load(overlay.getContext(), "SETTINGS");
            if (jsonString != null) {
                JSONObject jsonObject = new JSONObject(jsonString);
                // Each key is read separately: if INTERVALSERVICE is present but INTERVALDISPLAY
                // is missing, getInt throws after the first read, so the service value is kept and
                // the display value stays at its default.
                intervalService = jsonObject.getInt("INTERVALSERVICE");
                intervalDisplay = jsonObject.getInt("INTERVALDISPLAY");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Integer division truncates: 300000 ms becomes 5, shown as "5 min" at progress 4, and
        // 90000 ms becomes 1.
        intervalService = IntervalConverter.toMinutes(intervalService);
        intervalDisplay = IntervalConverter.toMinutes(intervalDisplay);

        // Seek bars are zero-based, values start at one minute
        ((TextView)view.findViewById(R.id.refreshServiceVal)).setText(intervalService + " min");
        ((SeekBar)view.findViewById(R.id.refreshService)).setProgress(intervalService-1);

        ((TextView)view.findViewById(R.id.refreshDisplayVal)).setText(intervalDisplay + " min");
        ((SeekBar)view.findViewById(R.id.refreshDisplay)).setProgress(intervalDisplay-1);
    }
    private void saveSettings() {
        try {
            String jsonString = Preferences.load(overlay.getContext(), "SETTINGS");
            JSONObject jsonObject;

            // Any other keys already in SETTINGS are kept, because the stored object is updated
            // rather than replaced.
            if (jsonString == null) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(jsonString);
            }

            // For example, progress 9 gives 10 minutes, which is stored as 600000 ms.
            int intervalService = ((SeekBar)view.findViewById(R.id.refreshService)).getProgress()+1;
            int intervalDisplay = ((SeekBar)view.findViewById(R.id.refreshDisplay)).getProgress()+1;

            intervalService = IntervalConverter.toMillis(intervalService);
            intervalDisplay = IntervalConverter.toMillis(intervalDisplay);

            jsonObject.put("INTERVALSERVICE", intervalService);
            jsonObject.put("INTERVALDISPLAY", intervalDisplay);

            Preferences.save(overlay.getContext(), "SETTINGS", jsonObject.toString());
            hide();
        } catch (Exception e) {
            e.printStackTrace();
            overlay.showError(e.getMessage());
        }
    }

    private void hide(){
        view.setVisibility(View.GONE);
    }
    public void show() {
        view.setVisibility(View.VISIBLE);
    }
}
