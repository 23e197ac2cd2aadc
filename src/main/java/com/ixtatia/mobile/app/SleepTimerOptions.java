/*
 * Shows a list of sleep timer lengths, starts or stops a timer through SleepTimerManager, and
 * displays the time left as a ticking HH:MM:SS countdown. The activity hosts one
 * SleepTimerFragment and stores its action bar in a static field, which the fragment colours using
 * the station colours saved in the "stationSettings" preferences. The fragment and its static
 * startCountdown share the stop button, the preferences editor and the single running
 * CountDownTimer through static fields. The countdown's end time is saved under "sleep-timer-time"
 * as wall-clock milliseconds, so a newly created view can resume the display, and stopping writes
 * 0 there.
 */
package com.ixtatia.mobile.app;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.util.SleepTimerManager;
import com.ixtatia.mobile.util.StationHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SleepTimerOptions extends AppCompatActivity {

    /**
     * Static so the static fragment can reach it; assigned in onCreate and read in the fragment's
     * onCreateView, which checks it for null before styling.
     */
    static ActionBar bar;
    /**
     * Static because onFinish inside the static startCountdown disables it; every onCreateView
     * reassigns it to the newly inflated button.
     */
    static Button stopTimerButton;
    AlarmManager am;
    static FragmentManager fm;
    /**
     * One-slot holder for the display countdown; startCountdown cancels and replaces cd[0] and the
     * stop button cancels it, so at most one countdown ticks across fragment instances.
     */
    static final CountDownTimer[] cd = new CountDownTimer[1];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_timer_options);
        setTitleColor(0xFFFF00FF);
        // On recreation the fragment manager restores the existing fragment, so adding one here
        // again would stack a second fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SleepTimerFragment())
                    .commit();
        }
        getApplicationContext();
        bar = getSupportActionBar();
        am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        fm = getSupportFragmentManager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items; returning true still lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow, enabled by the fragment on the action bar, returns to MainActivity.
        if (id == android.R.id.home) {
            NavUtils.navigateUpTo(this, new Intent(getApplicationContext(), MainActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Applies the exit animations whenever this activity pauses.
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_left);
    }

    /**
     * Fragment listing the sleep timer durations and showing the remaining time.
     */
    public static class SleepTimerFragment extends Fragment {

        /**
         * Static so startCountdown can save the end time; both are set in onCreateView, so
         * startCountdown needs a view to have been created first.
         */
        static SharedPreferences prefs;
        static SharedPreferences.Editor prefEditor;

        public SleepTimerFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // inflate the fragment view
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);

            final TextView sleepRemainingTime;
            sleepRemainingTime = rootView.findViewById(R.id.sleep_time_remaining);

            // Large layouts drop the 5 minute choice and enlarge the remaining-time text.
            final Boolean mIsLargeLayout = getResources().getBoolean(R.bool.large_layout);
            if (mIsLargeLayout) {
                sleepRemainingTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            }

            // JSON Array which will contain durations
            final JSONArray finalValues = new JSONArray();
            // Index i holds the duration in milliseconds for small-layout list position i, e.g.
            // index 2 = 30 * 60,000 = 1,800,000 ms; on large layouts index 0 is never put
            // (JSONArray pads it with null) and is never read, because clicks there are shifted by
            // one.
            try {
                if (!mIsLargeLayout)
                    finalValues.put(0, 5 * (60 * 1000));
                finalValues.put(1, 15 * (60 * 1000));
                finalValues.put(2, 30 * (60 * 1000));
                finalValues.put(3, 60 * (60 * 1000));
                finalValues.put(4, 120 * (60 * 1000));
            }
            catch (JSONException jsonException){
                jsonException.printStackTrace();
            }

            final Context context = container.getContext();
            final SleepTimerManager sleepManager = new SleepTimerManager(context);

            prefs = context != null ? context.getSharedPreferences("stationSettings", Context.MODE_PRIVATE) : null;
            prefEditor = prefs.edit();

            // Labels must line up with finalValues after the large-layout shift, which leaves
            // "Custom Time" at click position 5 in both layouts.
            final ArrayList<String> values = new ArrayList<>();
            if (!mIsLargeLayout)
                values.add("5 minutes");
            values.add("15 minutes");
            values.add("30 minutes");
            values.add("1 hour");
            values.add("2 hours");
            values.add("Custom Time");

            // Both default to black, which falls through the lightness checks to white.
            final String secondaryColour = prefs.getString("secondary-colour", "#000000");
            final String primaryColour = prefs.getString("primary-colour", "#000000");
            Drawable[] actionBarColours = new Drawable[2];
            // If the secondary colour is light enough to see on black use it as the navigation bar highlight
            if (StationHelper.isColourLightEnough(secondaryColour)) {
                actionBarColours[0] = new ColorDrawable(Color.parseColor(secondaryColour));
                sleepRemainingTime.setTextColor(Color.parseColor(secondaryColour));
            }
            // Otherwise if the primary colour is light enough to see on black use that instead
            else if (StationHelper.isColourLightEnough(primaryColour)) {
                actionBarColours[0] = new ColorDrawable(Color.parseColor(primaryColour));
                sleepRemainingTime.setTextColor(Color.parseColor(primaryColour));
            }
            // In the case that two accent colours are provided which are both very dark, use white
            else {
                actionBarColours[0] = new ColorDrawable(Color.WHITE);
                sleepRemainingTime.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
            }
            actionBarColours[1] = new ColorDrawable(0xFF000000);

            // Layer 1 is black, inset 2 pixels from the bottom, so the chosen colour shows only as
            // a thin strip under a black bar.
            final LayerDrawable sleepBackground = new LayerDrawable(actionBarColours);
            sleepBackground.setLayerInset(1, 0, 0, 0, 2);

            // The bar is styled and its up arrow enabled only when the activity has a visible
            // action bar.
            if (bar != null && bar.isShowing()) {
                    bar.setBackgroundDrawable(sleepBackground);
                    bar.setIcon(android.R.drawable.ic_menu_recent_history);
                    bar.setHomeButtonEnabled(true);
                    bar.setDisplayHomeAsUpEnabled(true);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, values);
            final ListView timersList = rootView.findViewById(R.id.timers_list);
            timersList.setAdapter(adapter);

            timersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
                    // The large layout has no 5 minute entry, so shift the index
                    if (mIsLargeLayout) {
                        // Example: on a large layout "30 minutes" is position 1, becomes 2 and
                        // reads 1,800,000 ms; without the shift each choice would read the
                        // duration of the entry above it.
                        position ++;
                    }
                    // Index 5 is "Custom Time", which starts no timer here
                    if (position != 5) {
                        try {
                            // Start the GUI countdown; it replaces any running one
                            startCountdown(sleepRemainingTime, finalValues.getLong(position));
                            // Start the real timer
                            sleepManager.setSleepTimer(finalValues.getLong(position));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The button is enabled only after a preset starts; choosing "Custom Time"
                        // leaves it as it was.
                        stopTimerButton.setEnabled(true);
                        stopTimerButton.setClickable(true);
                    }
                }
            });

            stopTimerButton = rootView.findViewById(R.id.stop_timer_button);

            stopTimerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stopping cancels the display countdown, saves 0 so a recreated view won't
                    // resume it, resets the text and cancels the real timers through
                    // SleepTimerManager.
                    for (final CountDownTimer timer : cd) {
                        if (timer != null) {
                            timer.cancel();
                        }
                    }
                    prefEditor.putLong("sleep-timer-time", 0).apply();
                    sleepRemainingTime.setText(R.string.timer_default_value);
                    sleepManager.cancelAllTimers();
                    stopTimerButton.setClickable(false);
                    stopTimerButton.setEnabled(false);
                }
            });

            // If we have a timer running already we want to display it
            long timeRemaining = prefs.getLong("sleep-timer-time", 0);
            // The saved value is an absolute end time; 0 means stopped and a past time means
            // expired. Example: saved end = now + 600,000 ms restarts the display at 00:10:00.
            if (timeRemaining > 0 && (timeRemaining > System.currentTimeMillis())) {
                    startCountdown(sleepRemainingTime, timeRemaining - System.currentTimeMillis());
                    stopTimerButton.setEnabled(true);
                    stopTimerButton.setClickable(true);
            }
            // Otherwise we do not enable the stop button
            else {
                stopTimerButton.setClickable(false);
                stopTimerButton.setEnabled(false);
            }

            return rootView;
        }
        /**
         * Cancels and replaces cd[0], so a recreated view's countdown leaves no earlier one running.
         * Ticks once per 1000 ms and persists the absolute end time so a recreated view can resume.
         */
        public static void startCountdown(final TextView sleepRemainingTime, long duration){
                // Cancelling first keeps two countdowns from writing to the text at once.
                if (cd[0] != null) {
                    cd[0].cancel();
                }
                CountDownTimer cdt;
                // Counts down the given milliseconds, calling onTick about every 1000 ms.
                cdt = cd[0] = new CountDownTimer(duration, 1000) {

                    public void onTick(long millisUntilFinished) {
                        // Format time remaining for display
                        long seconds = millisUntilFinished / 1000;
                        // Example: 3,725,000 ms gives 3725 s, so 1 h with 125 s left, then 2 min 5
                        // s, shown as "01:02:05"; hours do not wrap at 24.
                        long hr = seconds / 3600;
                        long rem = seconds % 3600;
                        long mn = rem / 60;
                        long sec = rem % 60;
                        String str = String.format("%02d:%02d:%02d", hr, mn, sec);

                        sleepRemainingTime.setText(str);
                    }

                    // Set timer to default text value if it completes
                    public void onFinish() {
                        // Only the display and button are reset; the saved end time stays, and
                        // since it is now in the past the resume check ignores it.
                        sleepRemainingTime.setText(R.string.timer_default_value);
                        stopTimerButton.setEnabled(false);
                        stopTimerButton.setClickable(false);
                    }
                };

            // Saved before starting; when resuming, now plus the remaining time recomputes the
            // same end time.
            prefEditor.putLong("sleep-timer-time", System.currentTimeMillis() + duration).apply();
                cdt.start();

        }
    }
}
