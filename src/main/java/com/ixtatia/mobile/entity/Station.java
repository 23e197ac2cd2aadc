package com.ixtatia.mobile.entity;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Station defines a broadcasting entity with a stream, contact information, logo, etc.
 */
public class Station {

    /**
     * API URL
     */
    private String apiUrl;

    /**
     * StationID of the station
     */
    private int id;

    /**
     * The station name
     */
    private String name = "";

    /**
     * Whether this station should really be saved or just stored in memory
     */
    private Boolean rememberStation;

    /**
     * The description of the station
     */
    private String description = "";

    /**
     * The URL to the station logo.
     */
    private String logo = "";

    /**
     * The time between pings to the app analytics when the app is in use
     */
    private int gaClientDispatchPeriod = 0;

    /**
     * The time between pings to the app analytics when the app is in development
     */
    private int gaDevelopmentDispatchPeriod = 0;

    /**
     * Whether the station has requested a pre-roll to be played
     */
    private Boolean preRollEnabled;

    /**
     * The preroll JSON definition
     */
    private JSONObject preroll;

    /**
     * Whether the station has requested ads to be shown
     */
    private Boolean adsEnabled;

    /**
     * Whether the station has requested custom ads to be shown
     */
    private Boolean customAdsEnabled = false;

    /**
     * Custom ad properties
     */
    private JSONObject customAdsProperties;

    /**
     * The URL to the ads
     */
    private String adUrl = "";

    /**
     * The station's email
     */
    private String email = "";

    /**
     * The station's ideal navigation bar colours eg #FF00FF
     * String style allows for easy consumption into Color.
     */
    private String navColour = "";
    /**
     * The station's ideal navigation bar title colour eg #FF00FF
     * String style allows for easy consumption into Color.
     */
    private String navTitleColour = "";
    /**
     * The radio accent colour used for highlights in the station
     * Format is #<6 digit hex colour> eg #FF00FF
     */
    private String radioAccentColour = "";

    /**
     * The station's ideal progress bar color.
     * String style allows for easy consumption into Color.
     */
    private String progressBarColor = "";

    /**
     * Show a prompt before playing if there are multiple stations playing (or expected to be playing)
     * at the same time.
     */
    private Boolean showStationsPrompt;

    /**
     * The URL to get a list of multiple stations.
     */
    private String stationPromptUrl = "";

    /**
     * The main stream URL
     */
    private String streamURL = "";
    /**
     * The decoded logo held in memory, separate from the logo URL string.
     */
    private Bitmap stationLogo;

    /**
     * The SMS number where users may contact the station
     */
    private String smsNumber = "";
    /**
     * A pre-defined SMS keyword that the app should send to smsNumber
     */
    private String smsKeyword = "";

    /**
     * The URL to the station's homepage
     */
    private String homepageURL = "";
    /**
     * The phone number where users may contact the station
     */
    private String phoneNumber = "";

    /**
     * The inner items in the app navigation drawer
     */
    private JSONArray navigation;

    /**
     * The logos of the station
     */
    private JSONArray logos;

    /**
     * The station's streams
     */
    private JSONArray streams;

    /**
     * Lock Screen image URL for Android to use.
     */
    private String lockScreenImage = "";

    /**
     * The highlight colour when the nav item is selected
     */
    private String navSelectedColour = "";

    /**
     * The station's Google Analytics tracking ID
     */
    private String stationGATracking = "";

    /**
     * The station's Google Analytics tracking ID for testing
     */
    private String debugGATracking = "";

    /**
     * apiUrl has no initializer, so it is null until set, unlike the other strings, which start
     * empty.
     */
    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * rememberStation starts null. This returns the Boolean as is, and unboxing an unset value
     * throws NullPointerException.
     */
    public Boolean isStationRemembered() {
        return rememberStation;
    }

    public void setStationRemembered(Boolean stationRemembered) {
        this.rememberStation = stationRemembered;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {

        this.description = description;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    /**
     * preRollEnabled is null until set.
     */
    public Boolean isPrerollEnabled() {
        return preRollEnabled;
    }

    /**
     * Must not be null, because the argument is unboxed for the check. false also replaces preroll
     * with an empty JSONObject; true leaves preroll unchanged.
     */
    public void setPrerollEnabled(Boolean prerollEnabled) {
        preRollEnabled = prerollEnabled;
        if (!prerollEnabled) {
            preroll = new JSONObject();
        }
    }

    /**
     * adsEnabled is null until set.
     */
    public Boolean adsEnabled() {
        return adsEnabled;
    }

    /**
     * false also clears adUrl. A later setAdUrl call still stores a URL even while ads are
     * disabled.
     */
    public void setAdsEnabled(Boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
        if (!adsEnabled) {
            this.adUrl = "";
        }
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    /**
     * An empty accent colour falls back to black, #000000.
     */
    public String getRadioAccentColour() {
        if (radioAccentColour == null || radioAccentColour.equals("")) {
            return("#000000");
        } else {
            return radioAccentColour;
        }
    }

    public void setRadioAccentColour(String accentColour) {
        radioAccentColour = accentColour;
    }

    public String getNavSelectedColour() {
        return navSelectedColour;
    }

    public void setNavSelectedColour(String navSelectedColour) {
        this.navSelectedColour = navSelectedColour;
    }

    /**
     * An empty nav colour falls back to #303030; other getters return their value unchanged.
     */
    public String getNavColour() {
        if (navColour == null || navColour.equals("")) {
            return("#303030");
        } else {
            return navColour;
        }
    }

    public void setNavColour(String navColour) {
        this.navColour = navColour;
    }

    public String getNavTitleColour() {
        return navTitleColour;
    }

    public void setNavTitleColour(String navTitleColour) {
        this.navTitleColour = navTitleColour;
    }

    public String getProgressBarColor() {
        return progressBarColor;
    }

    public void setProgressBarColor(String progressBarColor) {
        this.progressBarColor = progressBarColor;
    }

    /**
     * showStationsPrompt is null until set.
     */
    public Boolean isStationPromptEnabled() {
        return showStationsPrompt;
    }

    /**
     * false also clears stationPromptUrl; the argument must not be null, because it is unboxed.
     */
    public void setStationPromptEnabled(Boolean showStationsPrompt) {
        this.showStationsPrompt = showStationsPrompt;
        if (!showStationsPrompt) {
            this.stationPromptUrl = "";
        }
    }

    public String getStationPromptUrl() {
        return stationPromptUrl;
    }

    public void setStationPromptUrl(String stationPromptUrl) {
        this.stationPromptUrl = stationPromptUrl;
    }

    public String getStreamURL() {
        return streamURL;
    }

    public void setStreamURL(String streamURL) {
        this.streamURL = streamURL;
    }

    public String getHomepageURL() {
        return homepageURL;
    }

    public void setHomepageURL(String homepageURL) {
        this.homepageURL = homepageURL;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmailAddress() {
        return email;
    }

    public void setEmailAddress(String emailAddress) {
        this.email = emailAddress;
    }

    public String getSMSNumber() {
        return smsNumber;
    }

    public void setSMSNumber(String smsNumber) {
        this.smsNumber = smsNumber;
    }

    public String getSMSKeyword() {
        return smsKeyword;
    }

    public void setSMSKeyword(String smsKeyword) {
        this.smsKeyword = smsKeyword;
    }

    /**
     * navigation, logos and streams are null until their setters run.
     */
    public JSONArray getNavigation() {
        return navigation;
    }

    public void setNavigation(JSONArray navigation) {
        this.navigation = navigation;
    }

    public JSONArray getLogoArray() {
        return logos;
    }

    public void setLogoArray(JSONArray logoArray) {
        this.logos = logoArray;
    }

    public JSONArray getStreams() {
        return streams;
    }

    public void setStreams(JSONArray streams) {
        this.streams = streams;
    }

    public Bitmap getLogoBitmap() {
        return stationLogo;
    }

    public void setLogoBitmap(Bitmap logoBitmap) {
        stationLogo = logoBitmap;
    }

    public String getStationGATracking() {
        return stationGATracking;
    }

    public void setStationGATracking(String stationGATracking) {
        this.stationGATracking = stationGATracking;
    }

    public String getDebugGATracking() {
        return debugGATracking;
    }

    public void setDebugGATracking(String debugGATracking) {
        this.debugGATracking = debugGATracking;
    }

    /**
     * Null until set, or an empty object after setPrerollEnabled(false).
     */
    public JSONObject getPreroll() {
        return preroll;
    }

    public void setPreroll(JSONObject preroll) {
        this.preroll = preroll;
    }

    /**
     * Both dispatch periods default to 0.
     */
    public int getGaClientDispatchPeriod() {
        return gaClientDispatchPeriod;
    }

    public void setGaClientDispatchPeriod(int period) {
        gaClientDispatchPeriod = period;
    }

    public int getGaDevelopmentDispatchPeriod() {
        return gaDevelopmentDispatchPeriod;
    }

    public void setGaDevelopmentDispatchPeriod(int period) {
        gaDevelopmentDispatchPeriod = period;
    }

    public String getLockScreenImage() {
        return lockScreenImage;
    }

    public void setLockScreenImage(String image) {
        lockScreenImage = image;
    }

    /**
     * Unlike the other flags, this starts as false rather than null.
     */
    public Boolean getCustomAdsEnabled() {
        return customAdsEnabled;
    }

    /**
     * Null until set; customAdsEnabled does not fill it in.
     */
    public JSONObject getCustomAdsProperties() {
        return customAdsProperties;
    }

    public void setCustomAdsProperties(JSONObject customAdsProperties) {
        this.customAdsProperties = customAdsProperties;
    }

    public void setCustomAdsEnabled(Boolean customAdsEnabled) {
        this.customAdsEnabled = customAdsEnabled;
    }
}
