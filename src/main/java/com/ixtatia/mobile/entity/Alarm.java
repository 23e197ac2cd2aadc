/*
 * Persists an alarm through SugarRecord with a time, a label defaulting to "Hello World", and
 * seven day-repeat flags. The flags are @Ignore'd, so only their JSON text form is stored;
 * setRepetition writes both forms and getRepetition rebuilds the array from the text on each call.
 */
package com.ixtatia.mobile.entity;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import org.json.JSONArray;
import org.json.JSONException;

public class Alarm extends SugarRecord<Alarm> {
    @Ignore
    boolean[] repetition;
    String repetition_string;
    long time;

    String label = "Hello World";

    public Alarm() {

    }

    public Alarm(long time) {
        this.time = time;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Any null, empty or unparseable text gives seven false flags, and entries that aren't
     * booleans also stay false.
     */
    public boolean[] getRepetition() {
        repetition = new boolean[] { false, false, false, false, false, false, false };
        if (repetition_string == null || repetition_string.isEmpty()) {
            return repetition;
        }
        JSONArray repetition_array = null;
        try {
            repetition_array = new JSONArray(repetition_string);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (repetition_array == null) {
            return repetition;
        }
        for (int i = 0; i < repetition_array.length(); i++) {
            try {
                repetition[i] = repetition_array.getBoolean(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return repetition;
    }

    public void setRepetition(boolean[] repetition) {
        // Example: {true, false} is stored as "[true,false]"; the caller's array itself is kept in
        // the field.
        JSONArray repetition_array = new JSONArray();
        for (boolean bol : repetition) {
            repetition_array.put(bol);
        }
        this.repetition_string = repetition_array.toString();
        this.repetition = repetition;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String toString() {
        return String.valueOf(this.time);
    }
}
