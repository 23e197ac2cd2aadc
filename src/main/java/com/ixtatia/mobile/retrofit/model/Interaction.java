/*
 * Gson fills the private fields through their SerializedName keys, and Parcelable carries the
 * object between components. Only getters are public, so the values are set only by parsing or
 * unparcelling. writeToParcel and Interaction(Parcel) handle the four fields in the same order:
 * type, title, target, extra.
 */
package com.ixtatia.mobile.retrofit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One way of contacting the station. What target and extra hold depends on the type: a number, an
 * address, a URL or a Twitter user, with extra as a subject, consent text or tweet text.
 */
public class Interaction implements Parcelable {

  /**
   * An unknown type in the JSON reads as null.
   */
  public enum InteractionType {
    /**
     * Each SerializedName equals the constant's name, so the JSON value and name() agree. That is
     * what lets the Parcel code store name() and restore it with valueOf.
     */
    @SerializedName("text") text,
    @SerializedName("image") image,
    @SerializedName("call") call,
    @SerializedName("email") email,
    @SerializedName("audio") audio,
    @SerializedName("sms") sms,
    @SerializedName("twitter") twitter
  }

  @SerializedName("type") @Expose private InteractionType type;
  @SerializedName("title") @Expose private String title;
  @SerializedName("target") @Expose private String target;
  @SerializedName("extra") @Expose private String extra;

  public InteractionType getType() {
    return type;
  }

  public String getTitle() {
    return title;
  }

  public String getTarget() {
    return target;
  }

  public String getExtra() {
    return extra;
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * The type goes by name, with null written as null, so it reads back as null.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.type == null ? null : this.type.name());
    dest.writeString(this.title);
    dest.writeString(this.target);
    dest.writeString(this.extra);
  }

  public Interaction() {
  }

  protected Interaction(Parcel in) {
    String typeName = in.readString();
    // valueOf throws IllegalArgumentException for a name that is not a constant; writeToParcel
    // only ever writes a real constant's name or null.
    this.type = typeName == null ? null : InteractionType.valueOf(typeName);
    this.title = in.readString();
    this.target = in.readString();
    this.extra = in.readString();
  }

  /**
   * Android finds this static CREATOR field by name to rebuild instances from a Parcel.
   */
  public static final Parcelable.Creator<Interaction> CREATOR = new Parcelable.Creator<Interaction>() {
    @Override public Interaction createFromParcel(Parcel source) {
      return new Interaction(source);
    }

    @Override public Interaction[] newArray(int size) {
      return new Interaction[size];
    }
  };
}
