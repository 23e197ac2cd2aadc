/*
 * Gson fills the public fields from the on-air JSON, and getStartEndTime turns the two timestamps
 * into display text. The Parcelable methods write and read the five fields in one fixed order, so
 * the item can travel in a Bundle.
 */
package com.ixtatia.mobile.retrofit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The show on air. start and end are epoch milliseconds; the fields are public because the
 * service and the player read them directly.
 */
public class OnAirItem implements Parcelable {
  @SerializedName("title") @Expose public String title;
  @SerializedName("caption") @Expose public String caption;
  @SerializedName("image") @Expose public String image;
  @SerializedName("start") @Expose public long start;
  @SerializedName("end") @Expose public long end;

  /**
   * Start and end as local "HH:mm" text, for example 3,600,000 ms gives "01:00" in UTC. A time of
   * 0 means it is unknown and gives null.
   */
  public Pair<String, String> getStartEndTime() {
    // A new SimpleDateFormat is made on each call, so no formatter is shared between threads; it
    // formats in the device's default time zone.
    SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
    String startTime = start == 0 ? null : format.format(new Date(start));
    String endTime = end == 0 ? null : format.format(new Date(end));
    // Each half may be null on its own, so callers check both.
    return new Pair<>(startTime, endTime);
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.title);
    dest.writeString(this.caption);
    dest.writeString(this.image);
    // The long fields follow the strings, and the Parcel constructor must read them in this same
    // position.
    dest.writeLong(this.start);
    dest.writeLong(this.end);
  }

  public OnAirItem() {
  }

  protected OnAirItem(Parcel in) {
    this.title = in.readString();
    this.caption = in.readString();
    this.image = in.readString();
    this.start = in.readLong();
    this.end = in.readLong();
  }

  public static final Parcelable.Creator<OnAirItem> CREATOR = new Parcelable.Creator<OnAirItem>() {
    @Override public OnAirItem createFromParcel(Parcel source) {
      return new OnAirItem(source);
    }

    @Override public OnAirItem[] newArray(int size) {
      return new OnAirItem[size];
    }
  };
}
