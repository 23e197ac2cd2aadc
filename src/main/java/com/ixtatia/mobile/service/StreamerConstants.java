package com.ixtatia.mobile.service;

/**
 * Defines action, event and intent constants for the streamer.
 */
public class StreamerConstants {
  /**
   * Event in which stream has finished.
   */
  public final static int EVENT_STREAM_END = 1;
  /**
   * Event fired when the streaming server has died.
   */
  public final static int EVENT_SERVER_DIED = 2;
  /**
   * Event fired when a seek operation completed.
   */
  public final static int EVENT_SEEK_COMPLETE = 3;
  /**
   * Event fired when a stream is prepared.
   */
  public final static int EVENT_PREPARED = 4;
  /**
   * Event fired when the stream errored out.
   */
  public final static int EVENT_STREAM_ERROR = 5;
  /**
   * Event fired when buffering has updated.
   */
  public final static int EVENT_BUFFERING_UPDATE = 6;
  /**
   * Event fired when the pre-roll stream has started.
   */
  public final static int EVENT_PREROLL_STARTED = 7;
  /**
   * Event fired when the pre-roll stream has completed.
   */
  public final static int EVENT_PREROLL_COMPLETE = 8;
  /**
   * Event fired when the pre-roll stream is not ready for playback.
   */
  public final static int EVENT_PREROLL_NOT_READY = 9;

  /**
   * This shares the value 10 with ACTION_PLAY. A switch that receives both events and actions
   * cannot tell these two apart.
   */
  public final static int EVENT_ON_AIR_ITEM_UPDATE = 10;

  /**
   * Action to play.
   */
  public final static int ACTION_PLAY = 10;
  /**
   * Action to stop playback.
   */
  public final static int ACTION_STOP = 11;
  /**
   * Action to pause playback.
   */
  public final static int ACTION_PAUSE = 12;
  /**
   * Action to resume playback.
   */
  public final static int ACTION_RESUME = 13;
  /**
   * Action to trigger a Reminder notification.
   */
  public final static int ACTION_REMINDER_NOTIFICATION = 14;
  /**
   * Action to snooze a Reminder.
   */
  public final static int ACTION_SNOOZE = 15;
  /**
   * Action to go live.
   */
  public final static int ACTION_LIVE = 16;
  /**
   * Action to go play or pause current stream.
   */
  public final static int ACTION_PLAY_PAUSE = 17;
  /**
   * Action to trigger an Alarm
   */
  public final static int ACTION_TRIGGER_ALARM = 18;
  /**
   * Action to sleep the player
   */
  public final static int ACTION_SLEEP = 19;

  // INTENT action constants
  public final static String INTENT_ACTION_PLAY_PAUSE = "play_pause";
  public final static String INTENT_ACTION_RESUME = "resume";
  public final static String INTENT_ACTION_PAUSE = "pause";
  public final static String INTENT_ACTION_PLAY = "play";
  public final static String INTENT_ACTION_STOP = "stop";
  public final static String INTENT_ACTION_LIVE = "live";
  public final static String INTENT_ACTION_ALARM = "alarm";
  public final static String EXTRA_ACTION = "action";

  // Remaining sleep time events
  public final static String SLEEP_TIMER_UPDATE_INTENT = ".sleeptimerupdate";
  public final static String EXTRA_SLEEP_TIMER_REMAINING = "remaining";
  public final static String EXTRA_SLEEP_TIMER_FINISHED = "finished";

  // change playstate events
  public final static String PLAYSTATE_CHANGED_INTENT = ".playstatechanged";

  /**
   * Notification request code.
   */
  public final static int NOTIFICATION_REQUEST_CODE = 121290;
}
