/*
 * Shows two checkboxes that mirror the notification and turn-on-at-start settings kept by
 * Contexto, each with a label reading enabled or disabled. onCreate registers the screen in
 * Contexto, finds the views, loads the stored values into them, and only then attaches the change
 * listeners. Each listener writes the new state back through Contexto, where StartActivity reads
 * it.
 */
package com.syrelix.gastry.torch;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingsActivity extends AppCompatActivity {

    private LinearLayout layoutShowNotification;
    private CheckBox checkBoxShowNotification;
    private TextView textViewShowNotificationStatus;
    private CheckBox checkBoxTurOnStart;
    private TextView textViewTurOnStartStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Registered so that dismissing the notification can finish this screen as well.
        Contexto.setSettingsActivity(this);

        layoutShowNotification = findViewById(R.id.layoutShowNotification);
        checkBoxShowNotification = findViewById(R.id.checkBoxShowNotification);
        textViewShowNotificationStatus = findViewById(R.id.textViewShowNotificationStatus);

        checkBoxTurOnStart = findViewById(R.id.checkBoxTurOnStart);
        textViewTurOnStartStatus = findViewById(R.id.textViewTurOnStartStatus);

        // Runs before the listeners are attached, so setting the boxes from stored values does not
        // write those values back.
        loadData();

        checkBoxShowNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Turning notifications off takes effect only when StartActivity next runs
                // setupNotification, for example in its onStart when this screen is left.
                if (checkBoxShowNotification.isChecked()) {
                    textViewShowNotificationStatus.setText(R.string.enabled);
                    Contexto.setShowNotification(true, SettingsActivity.this);
                } else {
                    textViewShowNotificationStatus.setText(R.string.disabled);
                    Contexto.setShowNotification(false, SettingsActivity.this);
                }
            }
        });

        checkBoxTurOnStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Only stored here; StartActivity reads it once, in onAppStart, to light the torch
                // at launch.
                if (checkBoxTurOnStart.isChecked()) {
                    textViewTurOnStartStatus.setText(R.string.enabled);
                    Contexto.setTurnOnStart(true, SettingsActivity.this);
                } else {
                    textViewTurOnStartStatus.setText(R.string.disabled);
                    Contexto.setTurnOnStart(false, SettingsActivity.this);
                }
            }
        });
    }

    /**
     * Copies both settings into the checkboxes and labels; any stored value other than "TRUE"
     * shows as disabled.
     */
    private void loadData() {
        if (Contexto.isShowNotification(SettingsActivity.this)) {
            checkBoxShowNotification.setChecked(true);
            textViewShowNotificationStatus.setText(R.string.enabled);
        } else {
            checkBoxShowNotification.setChecked(false);
            textViewShowNotificationStatus.setText(R.string.disabled);
        }

        if (Contexto.isTurnOnStart(SettingsActivity.this)) {
            checkBoxTurOnStart.setChecked(true);
            textViewTurOnStartStatus.setText(R.string.enabled);
        } else {
            checkBoxTurOnStart.setChecked(false);
            textViewTurOnStartStatus.setText(R.string.disabled);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer settings screen may already have registered itself; only this one is cleared.
        if (Contexto.getSettingsActivity() == this) {
            Contexto.setSettingsActivity(null);
        }
    }
}
