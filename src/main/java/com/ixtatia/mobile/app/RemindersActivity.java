/*
 * Shows the stored reminders in a list, or an empty-state view when there are none. The action bar
 * is tinted with the station's radiocolour and, once Glide has loaded it, shows the station logo.
 * Reminders are read once in onCreate, and nothing in this class reloads them while the activity
 * stays open.
 */
package com.ixtatia.mobile.app;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ixtatia.mobile.R;
import com.ixtatia.mobile.adapter.RemindersListAdapter;
import com.ixtatia.mobile.entity.Reminder;
import com.ixtatia.mobile.util.RemindersManager;

import java.util.List;

public class RemindersActivity extends AppCompatActivity {

    RemindersManager rm;
    ActionBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reminders);

        SharedPreferences prefs = this.getSharedPreferences("stationSettings", MODE_PRIVATE);
        String radioColour = prefs.getString("radiocolour", "#000000");
        String stationName = prefs.getString("stationName", null);
        String stationLogo = prefs.getString("logo", null);

        // Uses the window's own action bar; no toolbar is installed on this screen.
        bar = getSupportActionBar();

        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(radioColour)));
        bar.setDisplayShowTitleEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);

        rm = new RemindersManager(this);

        // The logo loads asynchronously at 400 by 400 pixels and is set on the action bar only
        // when ready; until then the bar shows just the title.
        Glide
                .with(getBaseContext())
                .load(stationLogo)
                .into(new SimpleTarget<GlideDrawable>(400, 400) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        bar.setLogo(resource);
                        bar.setDisplayUseLogoEnabled(true);
                    }
                });

        final List<Reminder> reminders = Reminder.listAll(Reminder.class);

        // The list view gets an adapter only when at least one reminder exists; otherwise only the
        // empty-state view is shown.
        if (reminders.size() > 0) {
            final ArrayAdapter adapter = new RemindersListAdapter(this, R.layout.reminders_row, reminders);
            ((ListView) findViewById(R.id.reminders_list)).setAdapter(adapter);

            // onCreate already runs on the UI thread, so runOnUiThread executes this
            // notifyDataSetChanged immediately.
            runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
            findViewById(R.id.no_reminders).setVisibility(View.GONE);
        } else {
            findViewById(R.id.no_reminders).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up returns to the declared parent activity within the same task.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
