/*
 * Provides a screen for creating or editing one alarm. The activity reads an alarm_id extra from
 * its launching intent and treats any nonzero ID as edit mode. It passes the ID in an argument
 * bundle to the nested AlarmManager fragment, which it adds on first creation. The fragment loads
 * the stored Alarm, shows its time, repetition days and label, and lets the user change them
 * through a time picker and a multi-choice day dialog. On confirm it updates the alarm, or creates
 * and schedules a new one, through AlarmsManager, then finishes with result 1. The toolbar, action
 * bar, mode and ID sit in static fields that onCreate fills and the fragment reads; the fragment
 * recolours the bar only when it is non-null.
 */
package com.ixtatia.mobile.app;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.entity.Alarm;
import com.ixtatia.mobile.util.AlarmsManager;
import com.ixtatia.mobile.util.StationHelper;
import com.ixtatia.mobile.util.TimeHelper;

import java.util.Calendar;

/**
 * The static fields below belong to the class, not to one instance, so each launch overwrites the
 * values left by the previous one.
 */
public class AlarmManagerActivity extends AppCompatActivity {


    static FragmentManager fm;
    static Toolbar toolBar;
    static ActionBar bar;
    /**
     * True when the launching intent carried a nonzero alarm_id; onCreateOptionsMenu uses it to
     * decide whether delete is offered.
     */
    static boolean edit_mode;
    /**
     * ID of the alarm being edited, or 0 when creating; the delete action looks the alarm up by
     * this value.
     */
    static long alarm_id;

    /**
     * Built in onCreate and used only by the delete menu action to unschedule and remove the
     * alarm.
     */
    static AlarmsManager alm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_manager);

        Intent in = getIntent();
        Bundle bundle = new Bundle();

        // Station colours come from the stationSettings preference file; Color.parseColor throws
        // IllegalArgumentException if the stored radiocolour string is not a valid colour.
        SharedPreferences prefs = this.getSharedPreferences("stationSettings", MODE_PRIVATE);
        String radioColour = prefs.getString("radiocolour", "#000000");

        toolBar = findViewById(com.revolution962.R.id.toolbar);
        toolBar.setTitleTextColor(0xFFFFFFFF); // Set toolbar text colour to white
        // The toolbar must be installed as the support action bar before getSupportActionBar is
        // read, so that bar refers to this toolbar.
        setSupportActionBar(toolBar);
        bar = getSupportActionBar();

        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(radioColour)));
        bar.setDisplayShowTitleEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);

        if (in != null) {
            // A missing extra yields 0, the create case. For example, a list tap passing ID 5
            // gives edit mode, while the add menu, which passes nothing, gives create mode.
            alarm_id = in.getLongExtra("alarm_id", 0);

            if (alarm_id != 0)
                edit_mode = true;
            else
                edit_mode = false;

            // The ID is copied into the fragment's arguments so the fragment reads it from its own
            // bundle. If the intent is null the bundle stays empty and the fragment sees 0.
            bundle.putLong("alarm_id", alarm_id);

            Log.d("AlarmActivity", "Setting " + alarm_id + " as the alarm ID");
        } else {
            Log.d("AlarmActivity", "Launched intent is null");
        }

        fm = getSupportFragmentManager();


        // Only on first creation. After a configuration change the fragment manager restores the
        // existing fragment, and adding another here would put a second copy in alarm_container.
        if (savedInstanceState == null) {
            // During initial setup, plug in the details fragment.
            AlarmManager details = new AlarmManager();
            details.setArguments(bundle); // Pass through the alarm ID
            getSupportFragmentManager().beginTransaction().add(R.id.alarm_container, details).commit();
        }

        alm = new AlarmsManager(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.alarm_manager, menu);

        // Delete is offered only in edit mode, because a new alarm has no stored row yet.
        if (edit_mode) {
            menu.findItem(R.id.menu_alarm_delete).setVisible(true);
        } else {
            menu.findItem(R.id.menu_alarm_delete).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Navigates to the parent activity declared for this one in the manifest.
                NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
                return true;

            case R.id.menu_alarm_delete:
                Log.i("AlmManager", "Getting alarm with ID: " + alarm_id);
                // The alarm is re-read from storage by ID. If no row matches, nothing is
                // unscheduled or deleted, but the activity still finishes with result 1.
                Alarm alm_todelete = (Alarm.findById(Alarm.class, alarm_id));

                if (alm_todelete != null) {
                    // Unscheduling uses the loaded entity, so it runs before the row is deleted by
                    // ID.
                    alm.unscheduleAlarm(alm_todelete);
                    alm.deleteAlarm(alarm_id);
                    Toast.makeText(this, this.getString(R.string.alarm_toast_deleted_alarm), Toast.LENGTH_LONG).show();
                }
                // AlarmsListActivity reloads its list in onActivityResult whatever code comes
                // back.
                setResult(1);
                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, including the one caused by finish, so this exit animation replaces
        // the default transition.
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_left);

    }

    /**
     * Form fragment for one alarm. selectedHour and selectedMinute hold the chosen time, alarm
     * holds the loaded entity in edit mode, and alarm_id comes from the arguments the activity
     * set.
     */
    public static class AlarmManager extends Fragment {
        int selectedHour;
        int selectedMinute;

        /**
         * Static, so every instance of the fragment shares the preferences and editor obtained by
         * the latest onCreateView.
         */
        static SharedPreferences prefs;
        static SharedPreferences.Editor prefEditor;

        TextView alarmTime;

        /**
         * Stays 0, meaning create mode, when the arguments bundle is missing or has no alarm_id.
         */
        long alarm_id;
        Alarm alarm;
        boolean edit_mode = false;

        public AlarmManager() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

            final View rootView = inflater.inflate(R.layout.activity_alarmmanager, container, false);
            // The context is taken from the container view that the layout is inflated into.
            final Context ctx = container.getContext();

            alarmTime = rootView.findViewById(R.id.alarmTime);
            alarmTime.setClickable(true);

            Bundle arguments = this.getArguments();

            if (arguments != null) {
                alarm_id = arguments.getLong("alarm_id", 0);
            } else {
                Log.d("AlarmManagerAct", "Bundled arguments are null");
            }

            // Obtain preference editor and settings
            prefs = (ctx != null) ? ctx.getSharedPreferences("stationSettings", Context.MODE_PRIVATE) : null;
            prefEditor = prefs.edit();

            // Colour choice: the secondary colour wins if it is light enough, otherwise the
            // primary colour, otherwise white. For example, a dark secondary with a light primary
            // selects the primary colour. The result goes into color[0] only.
            String secondaryColor = prefs.getString("secondary-colour", "#000000");
            String primaryColor = prefs.getString("primary-colour", "#000000");
            Drawable[] color = new Drawable[2];
            if (StationHelper.isColourLightEnough(secondaryColor)) {
                color[0] = new ColorDrawable(Color.parseColor(secondaryColor));
            } else if (StationHelper.isColourLightEnough(primaryColor)) {
                color[0] = new ColorDrawable(Color.parseColor(primaryColor));
            } else {
                color[0] = new ColorDrawable(Color.WHITE);
            }

            // Cleared before the lookup so alarm stays null in create mode.
            alarm = null;


            // In edit mode the stored alarm is loaded and the confirm button is relabelled. If
            // findById returns null, time, repetition and label fall back to the create defaults,
            // but the button still updates by ID.
            if (alarm_id != 0) {
                edit_mode = true;
                alarm = Alarm.findById(Alarm.class, alarm_id);

                Button enableButton = rootView.findViewById(R.id.alarmEnableButton);
                enableButton.setText(R.string.update_alarm);
            }

            // bar is the activity's static action bar, assigned in its onCreate before this
            // fragment was added.
            if (bar != null) {
                Palette.Builder p = Palette.from(StationHelper.drawableToBitmap(getResources().getDrawable(R.drawable.splash)));
                // Palette.generate runs in the background. When it finishes, the action bar
                // background is replaced with the splash image's dark muted colour, or black if
                // there is none, overriding the radiocolour the activity set.
                p.generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        Log.i("AlarmManager", "Retrieved palette from splash");
                        Log.i("AlarmManager", "Retrieved " + palette.getDarkMutedColor(Color.BLACK));
                        ColorDrawable colour = new ColorDrawable(palette.getDarkMutedColor(Color.BLACK));
                        bar.setBackgroundDrawable(colour);
                    }
                });
                bar.setHomeButtonEnabled(true);
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setDisplayShowTitleEnabled(true);
                if (edit_mode)
                    bar.setTitle(R.string.edit_alarm);
                else
                    bar.setTitle(R.string.add_alarm);

            }

            //get current time
            //Set call instance to 10 minutes after the actual current time
            Calendar c = Calendar.getInstance();
            boolean[] repetition = null;
            if (this.alarm != null) {
                // A stored time of 0 counts as unset and becomes now plus 600000 ms. For example,
                // at 09:55 a new or unset alarm starts at 10:05.
                c.setTimeInMillis((this.alarm.getTime() != 0) ? this.alarm.getTime() : (c.getTimeInMillis() + 600000));
                repetition = this.alarm.getRepetition();
            } else {
                c.setTimeInMillis(c.getTimeInMillis() + 600000);
            }
            // Only hour and minute are kept; the date part of the stored or computed time is
            // dropped here.
            selectedHour = c.get(Calendar.HOUR_OF_DAY);
            selectedMinute = c.get(Calendar.MINUTE);

            // The picker is built once with the initial time and shown on every tap of alarmTime.
            // Its listener stores the picked time and refreshes the label. It uses a 24-hour clock
            // when the device setting asks for one.
            final TimePickerDialog tPicker = new TimePickerDialog(ctx, R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    selectedHour = hourOfDay;
                    selectedMinute = minute;

                    alarmTime.setText(TimeHelper.getTimeString(selectedHour, selectedMinute, ctx));
                }
            }, selectedHour, selectedMinute, DateFormat.is24HourFormat(ctx));

            alarmTime.setText(TimeHelper.getTimeString(selectedHour, selectedMinute, ctx));

            alarmTime.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tPicker.show();
                }
            });

            // The row is found in rootView, and repetitionValue is looked up inside it.
            final RelativeLayout repetitionRow = rootView.findViewById(R.id.alarm_repetitionRow);

            //Set up repetition row
            final CharSequence[] daysOfWeek = {
                    ctx.getString(R.string.monday),
                    ctx.getString(R.string.tuesday),
                    ctx.getString(R.string.wednesday),
                    ctx.getString(R.string.thursday),
                    ctx.getString(R.string.friday),
                    ctx.getString(R.string.saturday),
                    ctx.getString(R.string.sunday)
            };

            // No stored repetition means no days selected. The same seven-slot array, Monday at
            // index 0 to Sunday at index 6, must match daysOfWeek.
            if (repetition == null)
                repetition = new boolean[]{false, false, false, false, false, false, false};

            // Create listener that handles user interaction with the multichoice dialog
            final boolean[] checkedDays = repetition;
            final TextView repetitionValue = repetitionRow.findViewById(R.id.alarm_repetitionValue);
            // checkedDays is the same array object as repetition. The day dialog edits it in
            // place, and the confirm button saves whatever it holds.
            repetitionValue.setText(TimeHelper.getRepetitionString(ctx, repetition));

            final EditText alarmLabelInput = rootView.findViewById(R.id.alarm_label_input);
            // The label is prefilled only when an alarm was loaded.
            if (this.alarm != null)
                alarmLabelInput.setText(this.alarm.getLabel());

            repetitionRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder dlg = new AlertDialog.Builder(ctx, R.style.DialogTheme);
                    dlg.setTitle(ctx.getString(R.string.repeat));
                    // Each toggle writes straight into checkedDays, so choices take effect at
                    // once; the OK button only refreshes the summary text.
                    dlg.setMultiChoiceItems(daysOfWeek, checkedDays, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                            checkedDays[which] = isChecked;
                        }
                    });

                    dlg.setPositiveButton(AlarmManager.this.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            repetitionValue.setText(TimeHelper.getRepetitionString(ctx, checkedDays));

                            dialog.dismiss();
                        }
                    });

                    // Not cancelable, so back and outside taps do not close the dialog; OK is the
                    // only way out.
                    dlg.setCancelable(false);
                    dlg.show();
                }
            });

            // A separate AlarmsManager from the activity's static one, captured by the confirm
            // listener below.
            final AlarmsManager alm = new AlarmsManager(ctx);

            Button enbl = rootView.findViewById(R.id.alarmEnableButton);
            enbl.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Alarm a;
                    // With an ID, the new values go to updateAlarm, and this method schedules
                    // nothing. Otherwise a new alarm is created and scheduled, and a null result
                    // from createAlarm is only logged.
                    if (AlarmManager.this.alarm_id != 0) {
                        alm.updateAlarm(AlarmManager.this.alarm_id, selectedHour, selectedMinute, checkedDays, alarmLabelInput.getText().toString());
                    } else {
                        a = alm.createAlarm(selectedHour, selectedMinute, checkedDays, alarmLabelInput.getText().toString());

                        if (a != null) {
                            Log.w("GMAlarmManager", "Alarm created, scheduling.");
                            alm.scheduleAlarm(a);
                        } else {
                            Log.w("GMAlarmManager", "Alarm is null, unable to schedule!");
                        }
                    }

                    // Writes a fixed alarm-volume of 8 to the shared station preferences on every
                    // save; apply persists it asynchronously.
                    prefEditor.putInt("alarm-volume", 8);
                    prefEditor.apply();

                    // The toast appends the repetition summary unless it reads "never" in any
                    // letter case. For example, a one-off alarm shows the set-for text, the time
                    // and a trailing period only.
                    String repetitionTextResult = TimeHelper.getRepetitionString(ctx, checkedDays);

                    //Display Toast for alarm set time
                    Toast.makeText(ctx,
                            ctx.getString(R.string.alarm_toast_set_for) + " " + TimeHelper.getTimeString(selectedHour, selectedMinute, ctx, TimeHelper.isRepeating(checkedDays))
                                    + ". " + (repetitionTextResult.toLowerCase().equals("never") ? "" : repetitionTextResult),
                            Toast.LENGTH_LONG).show();
                    //finish activity
                    getActivity().setResult(1);
                    // Result 1 is set before finishing. The list screen reloads on any result, and
                    // finishing the activity also removes this fragment.
                    getActivity().finish();
                }
            });

            return rootView;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Drops the reference to the loaded entity when the fragment is destroyed.
            alarm = null;
        }

    }


}
