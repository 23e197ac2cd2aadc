/*
 * Gson builds the whole tree from the radio JSON: three strings, four nested objects and the
 * interactions list. Parcelable copies that tree field by field. Theme, ShareItem, Config and
 * Notifications go through writeParcelable and the interactions go as a typed list, so every
 * nested class must itself be Parcelable. Only getters are public, so outside this class the
 * values change only by parsing or unparcelling.
 */
package com.ixtatia.mobile.retrofit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The station's radio info, fetched by guid and passed to the messaging sheet as a Parcelable.
 * Interactions default to an empty list, so a response without them still reads as "none".
 */
public class RadioInfo implements Parcelable {
  @SerializedName("name") @Expose private String name;
  @SerializedName("description") @Expose private String description;
  @SerializedName("schedule_id") @Expose private String scheduleId;
  @SerializedName("theme") @Expose private Theme theme;
  @SerializedName("share") @Expose private ShareItem share;
  @SerializedName("config") @Expose private Config config;
  @SerializedName("notifications") @Expose private Notifications notifications;
  /**
   * The default holds because Gson builds RadioInfo through its public no-argument constructor,
   * which runs field initialisers. An explicit "interactions": null in the JSON still sets the
   * field to null.
   */
  @SerializedName("interactions") @Expose private List<Interaction> interactions = new ArrayList<>();

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getScheduleId() {
    return scheduleId;
  }

  public Theme getTheme() {
    return theme;
  }

  public ShareItem getShare() {
    return share;
  }

  public Config getConfig() {
    return config;
  }

  public Notifications getNotifications() {
    return notifications;
  }

  public List<Interaction> getInteractions() {
    return interactions;
  }

  /**
   * Where the live websocket connects and which channel it subscribes to.
   */
  public static class Config implements Parcelable {
    /**
     * Either field is null when the JSON lacks its key.
     */
    @SerializedName("websocket_url") @Expose private String websocketUrl;
    @SerializedName("websocket_channel") @Expose private String websocketChannel;

    public String getWebsocketUrl() {
      return websocketUrl;
    }

    public String getWebsocketChannel() {
      return websocketChannel;
    }

    @Override public int describeContents() {
      return 0;
    }

    /**
     * Config writes its two strings in the order its Parcel constructor reads them; swapping
     * either side would exchange URL and channel.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.websocketUrl);
      dest.writeString(this.websocketChannel);
    }

    public Config() {
    }

    protected Config(Parcel in) {
      this.websocketUrl = in.readString();
      this.websocketChannel = in.readString();
    }

    public static final Parcelable.Creator<Config> CREATOR = new Parcelable.Creator<Config>() {
      @Override public Config createFromParcel(Parcel source) {
        return new Config(source);
      }

      @Override public Config[] newArray(int size) {
        return new Config[size];
      }
    };
  }

  /**
   * The text of the first-run notifications prompt.
   */
  public static class Notifications implements Parcelable {
    @SerializedName("prompt_title") @Expose private String promptTitle;
    @SerializedName("prompt_body") @Expose private String promptBody;

    public String getPromptTitle() {
      return promptTitle;
    }

    public String getPromptBody() {
      return promptBody;
    }

    @Override public int describeContents() {
      return 0;
    }

    /**
     * Title then body, matching the read order in Notifications(Parcel).
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.promptTitle);
      dest.writeString(this.promptBody);
    }

    public Notifications() {
    }

    protected Notifications(Parcel in) {
      this.promptTitle = in.readString();
      this.promptBody = in.readString();
    }

    public static final Parcelable.Creator<Notifications> CREATOR = new Parcelable.Creator<Notifications>() {
      @Override public Notifications createFromParcel(Parcel source) {
        return new Notifications(source);
      }

      @Override public Notifications[] newArray(int size) {
        return new Notifications[size];
      }
    };
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * The write order here must match the read order in RadioInfo(Parcel). Nested objects are
   * written with their class, so a missing one reads back as null.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.name);
    dest.writeString(this.description);
    dest.writeString(this.scheduleId);
    dest.writeParcelable(this.theme, flags);
    dest.writeParcelable(this.share, flags);
    dest.writeParcelable(this.config, flags);
    dest.writeParcelable(this.notifications, flags);
    // writeTypedList writes the size and then each element's own writeToParcel, without class
    // names, which is why the reader must be given Interaction.CREATOR. A null list is written as
    // size -1.
    dest.writeTypedList(this.interactions);
  }

  public RadioInfo() {
  }

  protected RadioInfo(Parcel in) {
    this.name = in.readString();
    this.description = in.readString();
    this.scheduleId = in.readString();
    // Each nested class's own loader is passed so readParcelable can load the class named in the
    // parcel.
    this.theme = in.readParcelable(Theme.class.getClassLoader());
    this.share = in.readParcelable(ShareItem.class.getClassLoader());
    this.config = in.readParcelable(Config.class.getClassLoader());
    this.notifications = in.readParcelable(Notifications.class.getClassLoader());
    // createTypedArrayList returns a new list rebuilt through Interaction(Parcel), or null when
    // size -1 was written.
    this.interactions = in.createTypedArrayList(Interaction.CREATOR);
  }

  /**
   * Android reads this static CREATOR by name when a RadioInfo is unparcelled, for example from a
   * Bundle.
   */
  public static final Parcelable.Creator<RadioInfo> CREATOR = new Parcelable.Creator<RadioInfo>() {
    @Override public RadioInfo createFromParcel(Parcel source) {
      return new RadioInfo(source);
    }

    @Override public RadioInfo[] newArray(int size) {
      return new RadioInfo[size];
    }
  };
}
