/*
 * Reads two stored values when the screen is built: the station colour saved as "radiocolour" in
 * the "stationSettings" preferences, for the action bar, and the notifications flag, for the
 * switch. Every toggle then writes through NotificationsPreferenceManager, and the flag is stored
 * before any token registration starts.
 */
package com.ixtatia.mobile.app;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.notification.RegisterFirebaseTokenUtil;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;

/**
 * Turns push notifications on or off. Turning them on registers the token unless it already is,
 * as accepting the first-run prompt does.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            String radioColour = getSharedPreferences("stationSettings", MODE_PRIVATE).getString("radiocolour", null);
            if (radioColour != null) {
                // Color.parseColor throws IllegalArgumentException on text it cannot parse, such
                // as a hex value without its leading "#"; with no stored colour the bar keeps its
                // theme background.
                bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(radioColour)));
            }
            bar.setDisplayHomeAsUpEnabled(true);
        }

        SwitchCompat notificationsSwitch = findViewById(R.id.notificationsSwitch);
        // The stored state is set before the listener is attached, so showing it does not count as
        // a user choice and writes nothing.
        notificationsSwitch.setChecked(NotificationsPreferenceManager.getNotificationsEnabled(this));
        notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NotificationsPreferenceManager.setNotificationsEnabled(SettingsActivity.this, isChecked);
                // A choice made here answers the first-run prompt, so it is not shown afterwards.
                NotificationsPreferenceManager.setNotificationsRequested(SettingsActivity.this, true);
                // Turning notifications off only stores the flag and makes no token call.
                if (isChecked && !NotificationsPreferenceManager.getNotificationTokenRegistered(SettingsActivity.this)) {
                    RegisterFirebaseTokenUtil.registerNewToken(SettingsActivity.this);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
