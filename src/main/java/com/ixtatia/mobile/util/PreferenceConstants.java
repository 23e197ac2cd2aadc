/*
 * Declares fixed string constants with no logic, so that other code can refer to each string by
 * name and spell it in one place. At runtime only the string values matter. A constant can
 * therefore be renamed freely, but editing its value gives every user of it a different string.
 * The values mix hyphenated, camelCase and run-together styles, so copy them exactly.
 */
package com.ixtatia.mobile.util;

public class PreferenceConstants {
 	
	public final static String	NOTIFICATIONS_REQUESTED           = "notifications-requested";	
	public final static String	LIVE_STREAM           = "live-stream";
	public final static String	TITLE_COLOUR           = "titleColour";	
	public final static String	PRIMARY_COLOUR           = "primary-colour";	
	/**
	 * The value spells "color", while the constant name and its neighbours use "colour".
	 */
	public final static String	NAV_COLOUR           = "nav-color";	
	public final static String	NAV_SELECTED_COLOUR           = "nav-selected-colour";	
	public final static String	RADIO_COLOUR           = "radiocolour";	
	public final static String	LOGO           = "logo";	
	public final static String	SECONDARY_COLOUR           = "secondary-colour";
	/**
	 * Name of the key that will indicate if it is the first time the
	 * application has run.
	 */
	public final static String	FIRST_RUN           = "firstRun";
	public final static String	GUID           = "guid";
	public final static String	STATION_NAME           = "stationName";
	public final static String	STATION_ID           = "stationId";
	/**
	 * The value is "stationUrl", not a form of the constant name, so a search for one will not
	 * find the other.
	 */
	public final static String	STATION_MOBILE_CONFIG_URL           = "stationUrl";
	public final static String	STATION_BASE_URL   = "stationBaseUrl";
	public final static String	SCHEDULE_ID        = "stationScheduleId";
	public final static String	CURRENT_STREAM     = "current-stream";
	public final static String	STATION_LOGO     = "station-logo";
	public final static String	SAVED_SPLASH_IMAGE     = "saved-splash-image";

	public final static String	NOTIFICATIONS_ENABLED   = "notifications-enabled";
	/**
	 * The value is the shorter "notifications-registered", with no "token" in it.
	 */
	public final static String	NOTIFICATIONS_TOKEN_REGISTERED   = "notifications-registered"; 	
	public final static String	ALARM_VOLUME        = "alarm-volume";
	public final static String	LOCK_SCREEN        = "lock-screen";
	public final static String	STATION_SETTINGS        = "stationSettings";
	public final static String	DAYDREAM_URL        = "daydream-url";

	public final static String	STATION_DESCRIPTION        = "station-description";

}
