/*
 * A Sugar ORM record: SugarRecord maps the four fields to table columns and supplies saving and
 * querying, while this class only holds the values.
 */
package com.ixtatia.mobile.entity;

import com.orm.SugarRecord;

/**
 * A stored reminder for a show. startTime is wall-clock milliseconds.
 */
public class Reminder extends SugarRecord<Reminder> {
    String title;
    String description;
    /**
     * Unlike title and description, image is never null unless it is set to null.
     */
    String image = "";
    long startTime;

    /**
     * Sugar ORM creates records through this no-argument constructor when reading rows back.
     */
    public Reminder() {

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
