/*
 * Holds the visual theme settings read from JSON, such as colours and logo or image references,
 * each stored as a string with a plain getter and setter. The object can also be passed between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor move the twelve
 * fields in one fixed order, and CREATOR is the hook the platform uses to rebuild instances from a
 * Parcel.
 */
package com.ixtatia.mobile.retrofit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Theme implements Parcelable {
  @SerializedName("top_bar_colour_scheme") @Expose private String topBarColourScheme;
  @SerializedName("primary_colour") @Expose private String primaryColour;
  @SerializedName("logo_2x") @Expose private String logo2x;
  @SerializedName("logo_1x") @Expose private String logo1x;
  @SerializedName("on_demand_progress_colour") @Expose private String onDemandProgressColour;
  @SerializedName("app_background_colour") @Expose private String appBackgroundColour;
  @SerializedName("text_on_background_colour") @Expose private String textOnBackgroundColour;
  @SerializedName("navigation_background_colour") @Expose private String navigationBackgroundColour;
  @SerializedName("navigation_selected_item_colour") @Expose private String navigationSelectedItemColour;
  @SerializedName("hero_background_colour") @Expose private String heroBackgroundColour;
  @SerializedName("default_live_image") @Expose private String defaultLiveImage;
  @SerializedName("showcase_background_image") @Expose private String showcaseBackgroundImage;

  public String getTopBarColourScheme() {
    return topBarColourScheme;
  }

  public void setTopBarColourScheme(String topBarColourScheme) {
    this.topBarColourScheme = topBarColourScheme;
  }

  public String getPrimaryColour() {
    return primaryColour;
  }

  public void setPrimaryColour(String primaryColourHex) {
    this.primaryColour = primaryColourHex;
  }

  public String getLogo2x() {
    return logo2x;
  }

  public void setLogo2x(String logo2x) {
    this.logo2x = logo2x;
  }

  public String getLogo1x() {
    return logo1x;
  }

  public void setLogo1x(String logo1x) {
    this.logo1x = logo1x;
  }

  public String getOnDemandProgressColour() {
    return onDemandProgressColour;
  }

  public void setOnDemandProgressColour(String onDemandProgressColour) {
    this.onDemandProgressColour = onDemandProgressColour;
  }

  public String getAppBackgroundColour() {
    return appBackgroundColour;
  }

  public void setAppBackgroundColour(String appBackgroundColour) {
    this.appBackgroundColour = appBackgroundColour;
  }

  public String getTextOnBackgroundColour() {
    return textOnBackgroundColour;
  }

  public void setTextOnBackgroundColour(String textOnBackgroundColour) {
    this.textOnBackgroundColour = textOnBackgroundColour;
  }

  public String getNavigationBackgroundColour() {
    return navigationBackgroundColour;
  }

  public void setNavigationBackgroundColour(String navigationBackgroundColour) {
    this.navigationBackgroundColour = navigationBackgroundColour;
  }

  public String getNavigationSelectedItemColour() {
    return navigationSelectedItemColour;
  }

  public void setNavigationSelectedItemColour(String navigationSelectedItemColour) {
    this.navigationSelectedItemColour = navigationSelectedItemColour;
  }

  public String getHeroBackgroundColour() {
    return heroBackgroundColour;
  }

  public void setHeroBackgroundColour(String heroBackgroundColour) {
    this.heroBackgroundColour = heroBackgroundColour;
  }

  public String getDefaultLiveImage() {
    return defaultLiveImage;
  }

  public void setDefaultLiveImage(String defaultLiveImage) {
    this.defaultLiveImage = defaultLiveImage;
  }

  public String getShowcaseBackgroundImage() {
    return showcaseBackgroundImage;
  }

  public void setShowcaseBackgroundImage(String showcaseBackgroundImage) {
    this.showcaseBackgroundImage = showcaseBackgroundImage;
  }

  /**
   * Returns 0 because no field holds a file descriptor; every field is a plain string.
   */
  @Override public int describeContents() {
    return 0;
  }

  /**
   * Writes the fields in an order that the Parcel constructor reads back one to one. A new field
   * must be added at the same position in both places, or every later value shifts into the wrong
   * field. A null string is written as null and read back as null.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.topBarColourScheme);
    dest.writeString(this.primaryColour);
    dest.writeString(this.logo2x);
    dest.writeString(this.logo1x);
    dest.writeString(this.onDemandProgressColour);
    dest.writeString(this.appBackgroundColour);
    dest.writeString(this.textOnBackgroundColour);
    dest.writeString(this.navigationBackgroundColour);
    dest.writeString(this.navigationSelectedItemColour);
    dest.writeString(this.heroBackgroundColour);
    dest.writeString(this.defaultLiveImage);
    dest.writeString(this.showcaseBackgroundImage);
  }

  /**
   * Gives an instance with every field null, to be filled by Gson or through the setters.
   */
  public Theme() {
  }

  /**
   * Reads the twelve strings in exactly the order writeToParcel wrote them. CREATOR is the caller
   * that goes through this constructor when the platform unparcels a Theme.
   */
  protected Theme(Parcel in) {
    this.topBarColourScheme = in.readString();
    this.primaryColour = in.readString();
    this.logo2x = in.readString();
    this.logo1x = in.readString();
    this.onDemandProgressColour = in.readString();
    this.appBackgroundColour = in.readString();
    this.textOnBackgroundColour = in.readString();
    this.navigationBackgroundColour = in.readString();
    this.navigationSelectedItemColour = in.readString();
    this.heroBackgroundColour = in.readString();
    this.defaultLiveImage = in.readString();
    this.showcaseBackgroundImage = in.readString();
  }

  /**
   * The Parcelable contract needs this public static field. createFromParcel rebuilds one Theme,
   * and newArray allocates a typed array whose slots start out null.
   */
  public static final Parcelable.Creator<Theme> CREATOR = new Parcelable.Creator<Theme>() {
    @Override public Theme createFromParcel(Parcel source) {
      return new Theme(source);
    }

    @Override public Theme[] newArray(int size) {
      return new Theme[size];
    }
  };
}
