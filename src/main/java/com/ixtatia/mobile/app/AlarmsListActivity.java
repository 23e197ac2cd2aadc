/*
 * Lists stored alarms as swipe-dismissible cards and opens AlarmManagerActivity to edit or add
 * one. fetchAlarms is the single refresh path: it reloads every Alarm, deletes one-off alarms
 * already past, rebuilds the cards, and switches between the list and the empty view. onCreate, a
 * swipe dismissal and every returning child activity all call it. Tapping a card opens the editor
 * with that alarm's ID, the add menu opens it with none, and a swipe unschedules and deletes the
 * alarm.
 */
package com.ixtatia.mobile.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dexafree.materialList.cards.SmallImageCard;
import com.dexafree.materialList.controller.OnDismissCallback;
import com.dexafree.materialList.controller.RecyclerItemClickListener;
import com.dexafree.materialList.model.Card;
import com.dexafree.materialList.model.CardItemView;
import com.dexafree.materialList.view.MaterialListView;
import com.ixtatia.mobile.R;
import com.ixtatia.mobile.entity.Alarm;
import com.ixtatia.mobile.util.AlarmsManager;
import com.ixtatia.mobile.util.RemindersManager;
import com.ixtatia.mobile.util.TimeHelper;

import java.util.ArrayList;

public class AlarmsListActivity extends AppCompatActivity {

    Toolbar toolBar;
    ActionBar bar;
    MaterialListView recyclerView;
    /**
     * Rebuilt by each fetchAlarms call; each card's tag points at one of its elements.
     */
    ArrayList<Alarm> alarms;

    RemindersManager rm;
    View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarms_list);

        SharedPreferences prefs = this.getSharedPreferences("stationSettings", MODE_PRIVATE);
        String radioColour = prefs.getString("radiocolour", "#000000");
        String secondaryColour = prefs.getString("secondary-colour", "#000000");
        String stationLogo = prefs.getString("logo", null);

        toolBar = findViewById(com.revolution962.R.id.toolbar);
        toolBar.setTitleTextColor(0xFFFFFFFF); // Set toolbar text colour to white
        setSupportActionBar(toolBar);
        bar = getSupportActionBar();

        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(radioColour)));
        bar.setDisplayShowTitleEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);

        // The content root is the anchor for the Snackbar shown after a dismissal.
        rootView = getWindow().getDecorView().findViewById(android.R.id.content);

        rm = new RemindersManager(this);

        recyclerView = findViewById(R.id.alarms_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(CardItemView view, int position) {
                // The card tag set in fetchAlarms carries the Alarm. Its ID becomes the alarm_id
                // extra that puts the editor in edit mode.
                Alarm a = (Alarm) view.getTag();
                Intent detailedAlarmIntent = new Intent(getApplicationContext(), AlarmManagerActivity.class);
                detailedAlarmIntent.putExtra("alarm_id", a.getId());

                // Request code 0 for editing; onActivityResult reloads without looking at the
                // code.
                startActivityForResult(detailedAlarmIntent, 0);
            }

            @Override
            public void onItemLongClick(CardItemView view, int position) {

            }
        });

        recyclerView.setOnDismissCallback(new OnDismissCallback() {
            @Override
            public void onDismiss(Card card, int position) {
                // The alarm is unscheduled before its row is deleted. The list is then rebuilt
                // from storage rather than patched.
                AlarmsManager alarmsManager = new AlarmsManager(getApplicationContext());
                Alarm a = (Alarm) card.getTag();
                if (a != null) {
                    alarmsManager.unscheduleAlarm(a);
                    alarmsManager.deleteAlarm(a.getId());
                }

                Snackbar.make(rootView, R.string.alarm_toast_deleted_alarm, Snackbar.LENGTH_SHORT).show();
                fetchAlarms();
            }
        });

        ColorDrawable cd = new ColorDrawable(Color.parseColor(secondaryColour));
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[] { android.R.attr.state_pressed }, cd);

        fetchAlarms();

        // alarms is set here because fetchAlarms has just assigned it.
        Log.d("AlarmsList", "Retrieved " + alarms.size() + " alarms");
    }

    public int fetchAlarms() {

        alarms = (ArrayList<Alarm>) Alarm.listAll(Alarm.class);
        // The view is cleared before rebuilding so cards are not duplicated across refreshes.
        recyclerView.clear();

        // Iterates over a copy because the loop removes expired entries from alarms itself.
        // Removing from the list being iterated would throw ConcurrentModificationException.
        for (Alarm a : new ArrayList<>(alarms)) {
            // A one-off alarm whose time is more than 20000 ms (20 seconds) in the past is deleted
            // from storage and from the list, and gets no card. Repeating alarms are always shown.
            if (!TimeHelper.isRepeating(a.getRepetition()) && a.getTime() < (System.currentTimeMillis() - 20000)) {
                a.delete();
                alarms.remove(a);
                continue;
            }

            SmallImageCard card = new SmallImageCard(this);
            String title = "";
            // The title is "label - time" when a label exists, otherwise just the time. For
            // example, the label Work gives "Work - " followed by the formatted time.
            if (!a.getLabel().isEmpty())
                title = title.concat(a.getLabel()).concat(" - ");

            title = title.concat(TimeHelper.getTimeString(a.getTime(), this, TimeHelper.isRepeating(a.getRepetition())));

            card.setTitle(title);
            card.setDescription(getString(R.string.alarm_list_repeats_label) + " " + TimeHelper.getRepetitionString(this, a.getRepetition()));
            card.setDrawable(getResources().getDrawable(R.drawable.ic_alarm_black_48dp));
            card.setTag(a);
            // Dismissing a card fires the OnDismissCallback set in onCreate, which deletes its
            // alarm.
            card.setDismissible(true);

            recyclerView.add(card);
        }

        alarms.trimToSize();

        // The count is taken after expired alarms are removed, so a list holding only past one-off
        // alarms shows the empty view.
        if (alarms.size() > 0) {
            findViewById(R.id.alarmListContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.no_alarms).setVisibility(View.GONE);
        } else {
            findViewById(R.id.alarmListContainer).setVisibility(View.GONE);
            findViewById(R.id.no_alarms).setVisibility(View.VISIBLE);
        }

        Log.i("FetchAlarms", "Retrieved " + alarms.size() + " alarms from the database");
        // Returns the number of cards now shown.
        return alarms.size();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_alarms_list, menu);

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads on every return, whatever the request or result code, so edits, deletes and new
        // alarms all appear.
        fetchAlarms();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.menu_alarm_add:
                Intent CreateAlarm = new Intent(getApplicationContext(), AlarmManagerActivity.class);
                // Request code 1 with no alarm_id extra, so the editor opens in create mode.
                startActivityForResult(CreateAlarm,1);
                this.overridePendingTransition(R.anim.slide_in_right,R.anim.scale_out);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
