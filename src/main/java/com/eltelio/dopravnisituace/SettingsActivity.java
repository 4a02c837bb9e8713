/*
 * Builds the settings screen and writes every change straight to PreferenceTool. init creates one
 * switch per event type at runtime, in enum order, and then wires the three switches from the
 * layout. Each listener stores the value, reports it through FirebaseHelper and raises
 * App.sSettingsChanged; the night-mode switch also raises App.sNightModeChanged.
 */
package com.eltelio.dopravnisituace;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.eltelio.dopravnisituace.tools.PreferenceTool;
import com.eltelio.dopravnisituace.utils.Enums;
import com.eltelio.dopravnisituace.utils.FirebaseHelper;

/**
 * Settings: one switch per event type, clustering of accidents, clustering in highway mode and
 * night mode. Each change is stored at once and sets App.sSettingsChanged, so MainActivity redraws
 * its events on resume.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Receives the event-type switches that init creates in code.
     */
    LinearLayout llSettingsEventTypes;
    SwitchCompat swSettingsClusterAccidents;
    SwitchCompat swSettingsClusterHighway;
    SwitchCompat swSettingsNightMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateTheme();
        setContentView(R.layout.activity_settings);
        initToolbar(R.id.toolbar, true);
        setTitle(R.string.settings_screen_title);
        init();
    }

    private void init() {
        final PreferenceTool preferenceTool = PreferenceTool.getInstance();

        llSettingsEventTypes = findViewById(R.id.llSettingsEventTypes);
        // Adding a constant to the enum adds a switch here without any layout change.
        for (final Enums.TraficEventType traficEventType : Enums.TraficEventType.values()) {
            SwitchCompat swEventType = new SwitchCompat(this);
            swEventType.setText(traficEventType.getNameResourceId());
            // The stored state is set before the listener is attached, so initialising the switch
            // does not write, report or flag anything; the layout switches below follow the same
            // order.
            swEventType.setChecked(preferenceTool.isTraficEventTypeEnabled(traficEventType));
            swEventType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    preferenceTool.setTraficEventTypeEnabled(traficEventType, isChecked);
                    FirebaseHelper.sendChangeSettingsEvent(traficEventType.name(), isChecked);
                    // The flags are only ever raised in this class, never cleared; something else
                    // in the app has to reset them.
                    App.sSettingsChanged = true;
                }
            });
            // Each switch fills the row's width and takes its height from its content.
            llSettingsEventTypes.addView(swEventType, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        swSettingsClusterAccidents = findViewById(R.id.swSettingsClusterAccidents);
        swSettingsClusterAccidents.setChecked(preferenceTool.isClusterAcidentsWithOtherEvents());
        swSettingsClusterAccidents.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceTool.setClusterAcidentsWithOtherEvents(isChecked);
                FirebaseHelper.sendChangedSettingsClusterAcidents(isChecked);
                App.sSettingsChanged = true;
            }
        });

        swSettingsClusterHighway = findViewById(R.id.swSettingsClusterHighway);
        swSettingsClusterHighway.setChecked(preferenceTool.isClusterEventsInHighwayMode());
        swSettingsClusterHighway.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceTool.setClusterEventsInHighwayMode(isChecked);
                FirebaseHelper.sendChangeSettingsClusterOnHigwayMode(isChecked);
                App.sSettingsChanged = true;
            }
        });

        swSettingsNightMode = findViewById(R.id.swSettingsNightMode);
        swSettingsNightMode.setChecked(preferenceTool.isNightMode());
        swSettingsNightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceTool.setNightMode(isChecked);
                FirebaseHelper.sendChangeNightModeSettings(isChecked);
                App.sSettingsChanged = true;
                // Only this switch raises the night-mode flag; the event-type and clustering
                // switches leave it untouched.
                App.sNightModeChanged = true;
            }
        });
    }
}
