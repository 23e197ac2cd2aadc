/*
 * Runs a radio station's app shell: a WebView showing the station's pages, a navigation drawer, a
 * player fragment, ads, analytics and a home-screen widget, all styled from a station JSON
 * configuration. Startup runs in a fixed order. onCreate builds the UI only when a network is
 * connected. loadRadioInfo optionally fetches radio info by guid, then loadStation runs
 * getStationObject in the background, and its onPostExecute applies colours, navigation, ads,
 * trackers and playback before dismissing the splash. Until that finishes, currentStation is null,
 * yet many WebView callbacks read it. Pages call back through a JavaScript bridge to switch
 * station, play on-demand audio or share, and the shared editStation editor collects settings that
 * reach disk only on a later apply or commit.
 */
package com.ixtatia.mobile.app;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.integration.okhttp.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.ixtatia.mobile.R;
import com.ixtatia.mobile.adapter.NavigationListAdapter;
import com.ixtatia.mobile.advertising.AdCustom;
import com.ixtatia.mobile.advertising.AdProvider;
import com.ixtatia.mobile.app.player.PlayerFragment;
import com.ixtatia.mobile.app.player.PlayerFragmentListener;
import com.ixtatia.mobile.entity.NavItem;
import com.ixtatia.mobile.entity.Station;
import com.ixtatia.mobile.entity.StationRepository;
import com.ixtatia.mobile.interfaces.AdInterface;
import com.ixtatia.mobile.messaging.MessagingSheet;
import com.ixtatia.mobile.notification.RegisterFirebaseTokenUtil;
import com.ixtatia.mobile.retrofit.AiirRetrofitClient;
import com.ixtatia.mobile.retrofit.model.ChangeStationItem;
import com.ixtatia.mobile.retrofit.model.RadioInfo;
import com.ixtatia.mobile.service.StreamingNotificationManager;
import com.ixtatia.mobile.util.AnalyticsHelper;
import com.ixtatia.mobile.util.Connection;
import com.ixtatia.mobile.util.CurrentBasicStationInfo;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;
import com.ixtatia.mobile.util.RemindersManager;
import com.ixtatia.mobile.util.StationHelper;
import com.ixtatia.mobile.widget.Widget;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Activity that also receives Google API client connection callbacks, location callbacks and
 * player fragment events; the JavaScript setting is deliberate because station pages drive the app
 * through the bridge.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, LocationListener,
		GoogleApiClient.OnConnectionFailedListener, PlayerFragmentListener {
	public static final String TAG = "MainActivity";

	private Boolean isBuffering = false;
	private Boolean isPlaying = false;
	/**
	 * True after the bridge starts on-demand audio and false again after a station change; it is
	 * passed to the player and stops the network receiver from swapping the live stream.
	 */
	private Boolean onDemand = false;
	/**
	 * Set once in onCreate from the physical screen diagonal and sent to the station config as the
	 * tablet query parameter.
	 */
	private Boolean isDeviceTablet = false;
	/**
	 * Shown at the end of onCreate when connected; dismissed by getStationObject after at least
	 * three seconds, or at once by cleanUp.
	 */
	private Dialog splashDialog;
	private WebView webView;
	private List<NavItem> navigationItem;
	private ListView navigationList;
	private NavigationListAdapter navAdapter;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout menu;
	/**
	 * Active network captured in onCreate and refreshed by NetworkStateReceiver on reconnect;
	 * stream choice and getAllInfo read its type and subtype.
	 */
	private NetworkInfo netwk;
	private ProgressBar progressBar;
	private NetworkStateReceiver networkReceiver;
	private RemoteViews views;
	private ComponentName widget;
	private AppWidgetManager awm;
	/**
	 * Replaced on every page start, because a java.util.Timer that has been cancelled rejects any
	 * further schedule call with IllegalStateException.
	 */
	private Timer slowNotice = new Timer();
	private View webProgress;
	/**
	 * Stays null until the overlay is first shown or hidden, which is why onKeyUp checks it for
	 * null before unboxing.
	 */
	private Boolean isWVProgressShowing;
	private RequestManager glide;
	private ActionBar bar;
	private SharedPreferences stationSettings;
	/**
	 * One editor shared by the whole activity: values put by any method stay pending until some
	 * later apply or commit writes them, together with everything else staged.
	 */
	private SharedPreferences.Editor editStation;
	private Tracker track;
	private Tracker debugTrack;
	private RemindersManager rm;
	private Thread.UncaughtExceptionHandler exceptionHandler;

	/**
	 * True while the first-run station prompt page is shown; startPlaying returns early while it
	 * is set, and every new getStationObject resets it to false.
	 */
	private Boolean switchingStation = false;
	private Drawable abLogo = null;
	/**
	 * Screen density used to choose logo, icon and splash resolutions; the bridge's changeStation
	 * reads it again before choosing a splash.
	 */
	private float density;
	private StreamingNotificationManager streamingNotificationManager;

	private View rootView;
	private PlayerFragment playerFragment;

	private PackageInfo pInfo;

	private GoogleApiClient mGoogleApiClient;

	/**
	 * Null until the first getStationObject completes with a station; it is replaced on each later
	 * load.
	 */
	private Station currentStation = null;

	/**
	 * Ad handler for the current station, created in onPostExecute and finished before a
	 * replacement; the activity forwards start, pause, resume and finish to it.
	 */
	private AdInterface ap;

	/**
	 * Radio info from the Retrofit call; the messaging menu item is shown only when it is loaded
	 * and has interactions.
	 */
	private RadioInfo radioInfo = null;

	private static final int ixtatiaApi = 5;

	public String localImageUrl;
	private static final int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Pending file-chooser callback, held from openFileChooser until onActivityResult hands over
	 * the picked file.
	 */
	private ValueCallback<Uri> mUploadMessage;

	/**
	 * Reported to pages as bridge_version in getAllInfo.
	 */
	public static final int BRIDGE_VERSION = 1;

	/**
	 * Delivers the file picked for a web page back to the WebView exactly once and then clears the
	 * callback, so a later result cannot deliver it again. A result for the chooser with no
	 * pending callback is dropped. Every other request code goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage){
				return;
			}
			// A cancelled picker or an empty result yields null. For example, backing out gives
			// RESULT_CANCELED, and the page receives null instead of waiting forever.
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		} else {
			super.onActivityResult( requestCode, resultCode, intent);
		}
	}

	/**
	 * Sets up shared services first, then builds the UI only when a connected network exists, and
	 * finally starts the station load with the splash dialog on top.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Crashlytics is initialised before anything else, since the Crashlytics.log calls below
		// need the kit in place.
		Fabric.with(this, new Crashlytics());

		stationSettings = getSharedPreferences("stationSettings", Context.MODE_PRIVATE);
		editStation = stationSettings.edit();
		String stationUrl = getResources().getString(R.string.jsonurl);
		// The bundled config URL is stored again on every launch; the same resource is also the
		// fallback whenever no stationUrl has been saved.
		editStation.putString("defaultStation", stationUrl);
		editStation.apply();

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The second argument is the hash of the bundled config URL, so it stays the same across
		// launches of the same build.
		streamingNotificationManager = new StreamingNotificationManager(notificationManager, stationUrl.hashCode());
		rm = new RemindersManager(this);

		pInfo = null;
		try {
			pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			// These two values are only staged here and reach disk with the next commit;
			// versionCode also goes into the WebView user agent, and versionName into getAllInfo.
			editStation.putString("versionName", pInfo.versionName);
			editStation.putInt("versionCode", pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;

		//And to figure out if our device is a phone or a tablet
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		// Screen size
		double screenInches = Math.sqrt(x + y);
		Crashlytics.log("Screen inches : " + screenInches);
		// A 1200x1920 screen at 224 dpi gives 5.36 by 8.57 inches, about 10.1 diagonal, which
		// passes this 7-inch threshold and counts as a tablet.
		if (screenInches >= 7) {
			this.isDeviceTablet = true;
		}

		OkHttpClient client = new OkHttpClient();
		Cache cache = null;
		try {
			// OkHttp's Cache size is in bytes, so this allows 15,000,000 bytes in Glide's photo
			// cache directory; if it cannot be created, the client works without a disk cache.
			cache = new Cache(Glide.getPhotoCacheDir(this), 15 * 1000 * 1000);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (cache != null) {
			client.setCache(cache);
		}
		// Routes every Glide URL load through this OkHttp client; it is registered before the
		// first glide request is built below.
		Glide.get(this).register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
		glide = Glide.with(getApplicationContext());

		// Fused-location client used by getGCMLocation; it is connected here and again in
		// onResume, and disconnected in onPause.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		mGoogleApiClient.connect();

		// Full-screen splash using the app theme; it is not cancelable, and the key listener
		// returns false, so keys are logged but never consumed by the dialog.
		splashDialog = new Dialog(this, R.style.AppTheme);
		splashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		splashDialog.setContentView(R.layout.splash_screen);
		splashDialog.setCancelable(false);
		splashDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				Log.e(TAG, "PRESSED");
				return false;
			}
		});

		// When launched by an alarm, dismiss the keyguard
		Intent intent = getIntent();
		if (intent != null && intent.getBooleanExtra("from_alarm", false)) {
			// Lets the activity show over the lock screen when its intent carries the from_alarm
			// extra.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}

		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);

		// Widget views kept for the activity's lifetime; onPostExecute paints them with station
		// colour and logo, and cleanUp resets their play and stop buttons.
		views = new RemoteViews(this.getPackageName(), R.layout.widget);
		widget = new ComponentName(this, Widget.class);
		awm = AppWidgetManager.getInstance(this);

		networkReceiver = new NetworkStateReceiver();
		// Registered before the connectivity check so that the early-return path has a receiver
		// too; cleanUp unregisters it, and its onReceive ignores broadcasts while rootView is
		// null.
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		netwk = connMgr.getActiveNetworkInfo();

		// With no active network at all, the content view is never set and the method stops; later
		// lifecycle methods guard against the missing drawer toggle and drawer.
		if(netwk == null) {
			cleanUp("Could not connect to network. Check that you are connected and try again.", true);
			return;
		}

		// A network that exists but is not connected leaves the activity without a layout and
		// without a splash.
		if (netwk.isConnected()) {
			setContentView(R.layout.activity_main); // Loading the main content view
			menu = findViewById(R.id.drawer_layout);
			rootView = this.getWindow().getDecorView().findViewById(android.R.id.content);
			Toolbar toolbar = findViewById(R.id.toolbar);
			toolbar.setTitleTextColor(Color.WHITE);

			// Rebuilding the options menu on every drawer open and close makes onCreateOptionsMenu
			// run again.
			mDrawerToggle = new ActionBarDrawerToggle(this, menu, toolbar, R.string.drawer_open, R.string.drawer_closed) {
				public void onDrawerClosed(View view) {
					supportInvalidateOptionsMenu();
				}

				public void onDrawerOpened(View drawerView) {
					supportInvalidateOptionsMenu();
				}
			};

			menu.setDrawerListener(mDrawerToggle);
			setSupportActionBar(toolbar);
			bar = getSupportActionBar();
			// The title stays empty until pages report titles; the station logo is put into the
			// bar once Glide loads it.
			bar.setTitle(null);
			bar.setDisplayHomeAsUpEnabled(false);

			String splash = stationSettings.getString("saved-splash-image", "failed");
			if (splash.contentEquals("failed")) {
				loadSplashImage();
			} else {
				loadSplashImage();
			}
			progressBar.setPadding(8, 8, 8, 8);

			// The WebView is configured before any station is known, so its callbacks must not
			// fire for a page until currentStation is set.
			setUpWebView();
			String currentGuid = CurrentBasicStationInfo.Companion.getInstance().getCurrentStationGuid(this);
			String savedStationUrl = stationSettings.getString("stationUrl", getString(R.string.jsonurl));
			// An empty guid skips the radio-info request and goes straight to the station JSON at
			// the saved URL or the bundled one.
			loadRadioInfo(currentGuid, savedStationUrl, false);
			// The fragment is added before the station arrives; onPostExecute and loadRadioInfo
			// pass it the station and radio info when they are ready.
			addPlayerFragment();
			splashDialog.show();
		}
	}

	/**
	 * Creates the player fragment, makes this activity its listener so it can ask for
	 * interstitials, and puts it in the holder under its tag. commit() only schedules the
	 * transaction, which is why onBackPressed also checks isAdded.
	 */
	private void addPlayerFragment() {
		playerFragment = PlayerFragment.Companion.newInstance();
		playerFragment.setPlayerFragmentListener(this);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.playerFragmentHolder, playerFragment, PlayerFragment.Companion.getTag())
				.commit();
	}

	/**
	 * Matches the drawer indicator to the restored drawer state; skipped when onCreate left
	 * without a layout.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (ap != null) {
			ap.start();
		}
	}

	/**
	 * Closes an open drawer when the activity goes to the background, unless it is finishing, so
	 * the user comes back to the content.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (menu != null && navigationList != null) {
			if (!isFinishing()) {
				if (menu.isDrawerOpen(navigationList)) {
					menu.closeDrawer(navigationList);
				}
			}
		}
	}

	/**
	 * Runs again after every invalidate. The messaging item is enabled and visible only when radio
	 * info has arrived with at least one interaction; before the Retrofit response it stays
	 * hidden.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu pmenu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, pmenu);
		MenuItem messagingMenuItem = pmenu.findItem(R.id.menu_messaging);
		boolean enableMessagingMenuItem = radioInfo != null && !radioInfo.getInteractions().isEmpty();
		messagingMenuItem.setEnabled(enableMessagingMenuItem).setVisible(enableMessagingMenuItem);

		if (isBuffering) {
			progressBar.setVisibility(View.VISIBLE);
		}else{
			Crashlytics.log("Is not refreshing");
			progressBar.setVisibility(View.GONE);
		}
		return true;
	}

	/**
	 * The home button toggles the drawer; the messaging item opens the messaging sheet.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
			case android.R.id.home:
				if (menu != null) {
					if (menu.isDrawerOpen(navigationList)) {
						menu.closeDrawer(navigationList);
					} else {
						menu.openDrawer(navigationList);
					}
				}
				return true;
			case R.id.menu_messaging:
				showMessagingMenu();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The player fragment gets the back press first; its onBackPressed returns true when it
	 * handled it, and only otherwise does the activity run its default back action.
	 */
	@Override
	public void onBackPressed() {
		boolean callSuperClassBackMethod = true;
		if (playerFragment != null && playerFragment.isAdded()) {
			callSuperClassBackMethod = !playerFragment.onBackPressed();
		}
		if (callSuperClassBackMethod) {
			super.onBackPressed();
		}
	}

	/**
	 * Listener callback from the player fragment: an interstitial still in progress is finished
	 * before the new one starts, and a malformed preroll is only logged.
	 */
	@Override
	public void showInterstitial(@NotNull JSONObject preroll) {
		try {
			if (ap != null && ap.isInProgress()) {
				ap.finish();
			}
			ap.showInterstitial(preroll);
		} catch (JSONException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
	}

	@Override
	public void stopInterstitial() {
		if (ap != null && ap.isInProgress()) {
			ap.finish();
		}
	}

	@Override
	public boolean isInterstitialPlaying() {
		if (ap != null) {
			return ap.isInProgress();
		}
		return false;
	}

	/**
	 * Wires the page chrome (progress, titles, JS dialogs, geolocation, file upload), link
	 * routing, ad requests and the slow-page notice, then applies settings and exposes the bridge
	 * object.
	 */
	private void setUpWebView() {
		webView = findViewById(R.id.webView);
		webProgress = findViewById(R.id.webProgress);
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Below 90 percent the overlay shows; at 90 or more it hides and the slow-page
				// timer is cancelled, so the slow-connection snackbar appears only for pages that
				// stay under 90 percent for 8 seconds.
				if (progress < 90) {
					showWVProgress();
				} else {
					hideWVProgress();
					slowNotice.cancel();
				}
			}

			public void onReceivedTitle(WebView view, String title) {
				// A page titled with the station name, or untitled, shows the logo; any other
				// title, such as "News", replaces the logo with that text.
				if (title.equals(currentStation.getName()) || title.isEmpty()) {
					Log.i(TAG, "Hide title and show logo");
					bar.setDisplayUseLogoEnabled(true);
					bar.setTitle("");
					bar.setDisplayShowTitleEnabled(false);
				} else {
					Log.i(TAG, "Hide logo and show title");
					bar.setDisplayUseLogoEnabled(false);
					bar.setDisplayShowTitleEnabled(true);
					bar.setTitle(view.getTitle());
				}
			}

			public boolean onConsoleMessage(ConsoleMessage cm) {
				if (cm != null) {
					// JavaScript errors and warnings go to the debug tracker as non-fatal
					// exceptions; returning false keeps the WebView's own console logging.
					if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR) || cm.messageLevel().equals(ConsoleMessage.MessageLevel.WARNING)) {
						debugTrack.send(new HitBuilders.ExceptionBuilder()
								.setDescription("WebView Error: " + cm.message() + ". On line number: " + cm.lineNumber() + ", on page:" + cm.sourceId())
								.setFatal(false)
								.build());
					}
				}
				return false;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(MainActivity.this)
						.setTitle(currentStation.getName())
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.confirm();
									}
								})
						.setCancelable(false)
						.create()
						.show();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(MainActivity.this)
						.setTitle(currentStation.getName())
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.confirm();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.cancel();
									}
								})
						.create()
						.show();
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
				final LayoutInflater factory = LayoutInflater.from(MainActivity.this);
				final View promptView = factory.inflate(R.layout.javascript_prompt, null);
				TextView messageText = promptView.findViewById(R.id.prompt_message_text);
				messageText.setText(message);
				final EditText input = promptView.findViewById(R.id.prompt_input_field);
				input.setText(defaultValue);
				new AlertDialog.Builder(MainActivity.this)
						.setTitle(currentStation.getName())
						.setView(promptView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										String value = input.getText().toString();
										result.confirm(value);
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.cancel();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						})
						.show();
				return true;
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin,
			                                               final GeolocationPermissions.Callback callback) {
				new AlertDialog.Builder(MainActivity.this)
						.setTitle(currentStation.getName())
						.setMessage(getString(R.string.location_prompt, origin))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, true, false);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, false, false);
							}
						})
						.setCancelable(false)
						.show();
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
			{
				openFileChooser(uploadMsg);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
			{
				openFileChooser(uploadMsg);
			}

			// Both narrower overloads delegate here. The callback is kept for onActivityResult,
			// and the picker offers only openable image content; opening a second chooser before a
			// result replaces the earlier callback.
			public void openFileChooser(ValueCallback<Uri> uploadMsg)
			{
				mUploadMessage = uploadMsg;
				Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
				chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
				chooserIntent.setType("image/*");
				startActivityForResult(Intent.createChooser(chooserIntent, "Upload image to " + currentStation.getName()), FILECHOOSER_RESULTCODE);
			}

			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// Wraps the array callback so one picked Uri becomes a one-element array and null
				// stays null; the chooser params are ignored, so it is always an image picker.
				// Returning true promises the callback will be called.
				openFileChooser(uri -> filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri}));
				return true;
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only the station's own pages stay in the web view, as they may call the bridge.
				if (url.startsWith("http") && TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(currentStation.getHomepageURL()).getHost())) {
					// Hosts are compared regardless of scheme and path, so http and https pages of
					// the homepage host both stay; a mailto: or tel: link fails the http test and
					// always goes out.
					return false;
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// With no app to handle the link, it is consumed and nothing opens; the
						// transition only runs after a successful start.
						return true;
					}
					overridePendingTransition(R.anim.slide_in_up, R.anim.scale_out);
					return true;
				}
			}


			@Override
			public void onPageStarted(WebView view, String url, Bitmap b) {
				if (currentStation.getCustomAdsEnabled()) {
					ap.requestNewBanner(currentStation.getAdUrl());
				}
				else if (!currentStation.getCustomAdsEnabled() && currentStation.adsEnabled()) {
					ap.requestNewBanner(currentStation.getAdUrl());
				}
				setWebViewHeight();
				if (!url.contentEquals(currentStation.getStationPromptUrl())) {
					menu.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					bar.show();
				}
				slowNotice.cancel();
				slowNotice.purge();
				slowNotice = new Timer();
				slowNotice.schedule(new TimerTask() {
					@Override
					public void run() {
						// TimerTask runs on the timer's own thread, and the Snackbar has to be
						// built on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Snackbar.make(rootView, R.string.error_slow_connection, Snackbar.LENGTH_LONG).show();
							}
						});
					}
				}, 8000);
				super.onPageStarted(view, url, b);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Snackbar.make(rootView, R.string.error_loading_page, Snackbar.LENGTH_SHORT).setActionTextColor(Color.RED).show();
				if (view.canGoBack()) {
					view.goBack();
				}
			}

		});
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Clears the WebView's disk cache on every setup, so pages are fetched fresh each launch.
		webView.clearCache(true);
		WebSettings webviewsettings = webView.getSettings();
		String userAgent = webviewsettings.getUserAgentString();
		// Appends a token with the platform SDK level and the app version code; for example, SDK
		// 28 and version code 42 add "-28-42" to the token.
		webviewsettings.setUserAgentString(userAgent + " ixtatia-android-" + Build.VERSION.SDK_INT + "-" + pInfo.versionCode + " Aiir");
		webviewsettings.setLoadWithOverviewMode(true);
		webviewsettings.setJavaScriptEnabled(true);
		webviewsettings.setDomStorageEnabled(true);
		webviewsettings.setAllowFileAccess(true);

		// The application cache lives in the app's private appCache directory.
		webviewsettings.setAppCachePath(getApplicationContext().getDir("appCache", Context.MODE_PRIVATE).getPath());
		webviewsettings.setAppCacheEnabled(true);
		webviewsettings.setDatabaseEnabled(true);

		webviewsettings.setSupportZoom(true);
		webviewsettings.setBuiltInZoomControls(true);
		webviewsettings.setDisplayZoomControls(false);
		webviewsettings.setMediaPlaybackRequiresUserGesture(false);
		webviewsettings.setJavaScriptCanOpenWindowsAutomatically(true);

		// One geolocation database per station name with spaces removed; for example, "My Station"
		// gives a file named MyStation in the files directory.
		webviewsettings.setGeolocationDatabasePath(getFilesDir().getPath() + "/" + stationSettings.getString("station-name", "station").replace(" ", ""));
		webviewsettings.setGeolocationEnabled(true);
		webviewsettings.setUseWideViewPort(true);

		// Methods of the bridge object marked @JavascriptInterface can be called from any page the
		// WebView loads, which is why shouldOverrideUrlLoading sends other hosts out of the app.
		webView.addJavascriptInterface(new AiirJavascript(), "Aiir");
	}

	/**
	 * With a guid, radio info is fetched first; a non-200 code or a network failure falls back to
	 * loading the station JSON at newUrl. On success, a due notification prompt holds back the
	 * station load until the user answers, and that later load uses the saved stationUrl, not
	 * newUrl.
	 */
	private void loadRadioInfo(String radioGuid, final String newUrl, final boolean remember) {
		if (radioGuid.isEmpty()) {
			loadStation(newUrl);
		} else {
			AiirRetrofitClient.getClient(this).getRadioInfo(radioGuid).enqueue(new retrofit2.Callback<RadioInfo>() {
				@Override
				public void onResponse(Call<RadioInfo> call, Response<RadioInfo> response) {
					if (response.code() == 200) {
						radioInfo = response.body();
						if (radioInfo != null) {
							// Rebuilds the menu so the messaging item reflects the new
							// interactions.
							invalidateOptionsMenu();
							CurrentBasicStationInfo.Companion.getInstance().setCurrentStationScheduleId(radioInfo.getScheduleId(), remember, MainActivity.this);
							if (NotificationsPreferenceManager.shouldRequestNotifications(MainActivity.this)) {
								requestNotifications(radioInfo);
							} else {
								loadStation(newUrl);
							}
							if (playerFragment != null) {
								playerFragment.setRadioInfo(radioInfo);
							}
						}
					} else {
						loadStation(newUrl);
					}
				}

				@Override
				public void onFailure(Call<RadioInfo> call, Throwable t) {
					loadStation(newUrl);
				}
			});
		}
	}

	/**
	 * Marks the prompt as requested before showing it, so it appears once. The dialog cannot be
	 * cancelled, so one of the two buttons always records the choice and continues the station
	 * load.
	 */
	private void requestNotifications(RadioInfo radioInfo) {
		NotificationsPreferenceManager.setNotificationsRequested(this, true);
		new AlertDialog.Builder(this)
				.setTitle(radioInfo.getNotifications().getPromptTitle())
				.setMessage(radioInfo.getNotifications().getPromptBody())
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						NotificationsPreferenceManager.setNotificationsEnabled(MainActivity.this, true);
						registerForNotifications();
						loadStation(null);
					}
				})
				.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						NotificationsPreferenceManager.setNotificationsEnabled(MainActivity.this, false);
						loadStation(null);
					}
				})
				.setCancelable(false)
				.show();
	}

	/**
	 * A null URL means the saved stationUrl, or the bundled config URL when nothing is saved. Each
	 * call starts a new background task.
	 */
	private void loadStation(String newUrl) {
		new getStationObject()
				.execute(newUrl == null ? stationSettings.getString("stationUrl", getResources().getString(R.string.jsonurl)) : newUrl);
	}

	/**
	 * Registers for push only when the user enabled notifications and no token has been registered
	 * yet.
	 */
	private void registerForNotifications() {
		if (NotificationsPreferenceManager.getNotificationsEnabled(this) && !NotificationsPreferenceManager.getNotificationTokenRegistered(this)){
			RegisterFirebaseTokenUtil.registerNewToken(this);
		}
	}

	/**
	 * Ignored while the first-run station prompt is up; the on-demand flag is forwarded so the
	 * player treats the URL accordingly.
	 */
	public void startPlaying(String streamUrl) {
		if (switchingStation) {
			return;
		}
		playerFragment.startPlaying(streamUrl, onDemand);
	}

	public void stopPlaying() {
		playerFragment.stopPlaying();
	}

	private static final int PERMISSION_REQUEST_CODE = 13625;

	/**
	 * Returns the last fused location as JSON with lat, long, speed, accuracy, provider, bearing,
	 * last_fix and altitude. It returns null when both location permissions are missing on
	 * Marshmallow or later (the request is only started, not awaited) or when no fix is known.
	 * Below Marshmallow the check is skipped because permissions are granted at install.
	 */
	public JSONObject getGCMLocation() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// we need to ask the user for permission
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_CODE);

		} else {
			Location l = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (l == null) {
				return null;
			}
			Float speed = l.getSpeed(); // m/s
			String provider = l.getProvider();
			Float bearing = l.getBearing();
			Float accuracy = l.getAccuracy();
			Long time = l.getTime();
			double alt = l.getAltitude(); // m
			double lat = l.getLatitude();
			double lon = l.getLongitude();
			JSONObject location = new JSONObject();
			try {
				location.put("lat", lat);
				location.put("long", lon);
				location.put("speed", speed);
				location.put("accuracy", accuracy);
				location.put("provider", provider);
				location.put("bearing", bearing);
				location.put("last_fix", time);
				location.put("altitude", alt);
			} catch (JSONException e) {
				location.optString("error", e.getMessage());
				e.printStackTrace();
			}
			return location;
		}
		return null;
	}

	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	@Override
	public void onConnected(Bundle arg0) {
	}

	@Override
	public void onConnectionSuspended(int arg0) {
	}

	/**
	 * Opens Google Play services' resolution screen when the failure has one; without a resolution
	 * nothing happens, and getGCMLocation keeps getting no location from the unconnected client.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (result.hasResolution()) {
			try {
				// Start an Activity that tries to resolve the error
				result.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
			} catch (IntentSender.SendIntentException e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLocationChanged(Location loc) {
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public void showWVProgress() {
		webProgress.setVisibility(View.VISIBLE);
		isWVProgressShowing = true;
	}

	/**
	 * Fades the overlay out, then hides it and restores full alpha so the next show is opaque; the
	 * flag is cleared at once, not when the fade ends.
	 */
	public void hideWVProgress() {
		int shortAnimationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
		webProgress.animate().setDuration(shortAnimationDuration).alpha(0f).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				webProgress.setVisibility(View.GONE);
				webProgress.setAlpha(1f);
			}
		});
		isWVProgressShowing = false;
	}

	/**
	 * Pads the bottom of the content so it is not covered: by the banner height when the ad view
	 * is visible, otherwise by the compact play bar height.
	 */
	private void setWebViewHeight() {
		View adWebView = findViewById(R.id.adWebView);
		View contentHolder = findViewById(R.id.contentHolder);
		int controlBarHeight =  getResources().getDimensionPixelSize(R.dimen.playbar_compact_height);
		if (adWebView.getVisibility() == View.VISIBLE) {
			int adWebViewHeight = getResources().getDimensionPixelSize(R.dimen.banner_ad_height);
			contentHolder.setPadding(0,0, 0, adWebViewHeight);
		} else {
			contentHolder.setPadding(0,0, 0, controlBarHeight);
		}
	}

	/**
	 * The menu key toggles the drawer. Back first hides the page progress overlay, then closes the
	 * drawer, then steps back in web history; returning true in those cases skips super.onKeyUp,
	 * and with it the activity's own back handling.
	 */
	@Override
	public boolean onKeyUp(int keycode, KeyEvent e) {
		switch (keycode) {
			case KeyEvent.KEYCODE_MENU:
				if (menu != null) {
					if (menu.isDrawerOpen(navigationList)) {
						menu.closeDrawer(navigationList);
					} else {
						menu.openDrawer(navigationList);
					}
				}
				return true;

			case KeyEvent.KEYCODE_BACK:
				if (isWVProgressShowing != null && isWVProgressShowing) {
					hideWVProgress();
					return true;
				} else if (menu != null && menu.isDrawerOpen(navigationList)) {
					menu.closeDrawer(navigationList);
					return true;
				} else if (webView != null && webView.canGoBack()) {
					bar.setTitle("");
					WebBackForwardList history = webView.copyBackForwardList();
					// When the oldest history entry's URL contains nostack=1, back is consumed
					// without navigating, so the activity neither goes back nor closes.
					if (history.getItemAtIndex(0).getUrl().contains("nostack=1")) {
						Log.e(TAG, "Webview history contains nostack: " + history.getItemAtIndex(0).getUrl());
					} else {
						webView.goBack();
						if (webView.getTitle() != null) {
							bar.setTitle(webView.getTitle());
						}
					}
					return true;
				}
		}
		return super.onKeyUp(keycode, e);
	}

	/**
	 * Binds drawer taps for the given station. Keyword targets open settings, sleep timer, alarms
	 * or reminders, or compose a tweet, and separators do nothing; any other target is treated as
	 * a URI, opened in the web view or handed to another app.
	 */
	private void setUpOnNavigationClicked(final Station si) {
		// set the onclick for navigation items.
		navigationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
			                        long id) {

				NavItem item = navAdapter.getItem(position);
				String target = item.getItemUrl();

				// Every tap is sent as a navigation event with its target, whatever its type.
				AnalyticsHelper.sendEvent("Navigation", "Menu Item", target, -1, currentStation, track, debugTrack);

				Crashlytics.setString("last-navigation", target);

				// If the setting option is selected
				if (target.contentEquals("settings")) {

					AnalyticsHelper.sendScreen(item.getName(), currentStation, track, debugTrack);

					Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);
				} else if (target.equals("sleep")) {

					AnalyticsHelper.sendScreen(item.getName(), currentStation, track, debugTrack);

					menu.closeDrawers();

					Intent intent = new Intent(MainActivity.this, SleepTimerOptions.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);
				} else if (target.equals("alarm")) {

					AnalyticsHelper.sendScreen(item.getName(), currentStation, track, debugTrack);

					Intent intent = new Intent(MainActivity.this, AlarmsListActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);

					menu.closeDrawers();

				} else if (target.equals("reminders")) {

					AnalyticsHelper.sendScreen(item.getName(), currentStation, track, debugTrack);

					Intent intent = new Intent(MainActivity.this, RemindersActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);

				} else if (target.equals("tweet")) {
					String tweetText = item.getNavExtra();
					String url = "";
					try {
						// The nav extra is URL-encoded as UTF-8, so "Hi there" becomes "Hi+there";
						// UTF-8 is always supported in Java, so the catch does not run in
						// practice.
						url = String.format("https://twitter.com/intent/tweet?source=webclient&text=%s", URLEncoder.encode(tweetText, "UTF-8"));
					} catch (UnsupportedEncodingException x) {
						x.printStackTrace();
					}
					Intent tweet = new Intent(Intent.ACTION_VIEW);
					tweet.setData(Uri.parse(url));
					startActivity(tweet);
				} else if (target.equals("separator")){
					// Intent should be ignored. This is a separator.
				} else {
					// Rewrites the scheme so dialers accept it, for example "telprompt:123"
					// becomes "tel:123".
					if (target.startsWith("telprompt:")) {
						target = target.replace("telprompt:", "tel:");
					}
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(target));
					if(target.startsWith("http")){

						AnalyticsHelper.sendScreen(item.getName(), currentStation, track, debugTrack);

						// Only http map links leave the app; every other http or https target
						// loads inside the web view.
						if (target.startsWith("http://maps")) {

							startActivity(intent);

							overridePendingTransition(R.anim.slide_in_up, R.anim.scale_out);

							menu.closeDrawer(navigationList);

						} else {
							// Choosing the homepage clears the back history, so Back cannot return
							// to pages seen before it.
							if (target.equals(si.getHomepageURL())) {{
									Crashlytics.log("Homepage selected, history cleared");
									webView.clearHistory();
								}
							}
							webView.loadUrl(target);
							menu.closeDrawer(navigationList);
						}
					} else {
						// Other schemes such as mailto:, tel: or sms: go to another app; sms: also
						// carries the nav extra as the message body. A missing handler is logged
						// rather than thrown, and an empty target does nothing.
						if (target.length() > 0) {
							Crashlytics.log("Intent action, option is " + target + ". Extra is: " + item.getNavExtra() + ". Name is: " + item.getName());
							if (target.startsWith("sms:")) {
								intent.putExtra("sms_body", item.getNavExtra());
							}
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Crashlytics.log("Activity not found for option: " + target);
								Crashlytics.logException(e);
							}
							overridePendingTransition(R.anim.slide_in_up, R.anim.scale_out);
						} else {
							Log.w(TAG, "Option was blank. Not taking action, to prevent crash. " + target);
						}
					}
				}
			}
		});
	}

	/**
	 * Shares plain text, with the subject also used as the title; a non-empty streamLogo goes in
	 * as EXTRA_STREAM, so the bridge's share passes its URL there with an empty body.
	 */
	public void shareContent(String subject, String body, String streamLogo) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TITLE, subject);
		if (streamLogo != null) {
			if (!streamLogo.isEmpty()) {
				sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(streamLogo));
			}
		}
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}

	/**
	 * Called from the bridge on a WebView thread, which is why stopping playback is posted to the
	 * UI thread. The choice is saved only when remember is true; loadSplashImage reads the saved
	 * splash, so without remember it shows the previous one. On-demand mode is reset, then the new
	 * station loads through loadRadioInfo.
	 */
	public void changeCurrentStation(String url, String guid, String splashUrl, Boolean remember) {
		Crashlytics.log("Change station: URL: " + url + ". Splash URL: " + splashUrl + ". Remember: " + remember);
		if (remember) {
			editStation.putString("stationUrl", url);
			editStation.putString("guid", guid);
			editStation.putString("saved-splash-image", splashUrl);
			editStation.apply();
		}

		if (!splashUrl.isEmpty()) {
			loadSplashImage();
		}

		CurrentBasicStationInfo.Companion.getInstance().setCurrentStationGuid(guid, remember, this);

		onDemand = false;

		if (playerFragment != null) {
			runOnUiThread(this::stopPlaying);
		}

		loadRadioInfo(guid, url, remember);
	}

	/**
	 * Parses an English date with weekday, day, month name, year, time and numeric zone offset,
	 * shows it in the local short form, and sets a wake-up alarm that reopens this activity's
	 * intent with source set to alarm. FLAG_CANCEL_CURRENT replaces any earlier alarm set this
	 * way, and on newer Android versions set() may deliver late. A bad date throws ParseException
	 * to the caller.
	 */
	public void setAlarmWake(String dateTime) throws ParseException {
		Log.w(TAG, "Received date is " + dateTime);
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		Date date = sdf.parse(dateTime);
		sdf = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy", Locale.getDefault());
		Toast.makeText(this, getString(R.string.alarm_toast_set_for) + " " + sdf.format(date), Toast.LENGTH_SHORT).show();

		Intent intent = getIntent();
		intent.putExtra("source", "alarm");

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 12345, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
		Crashlytics.log("Alarm set, System time is " + System.currentTimeMillis() + ". Alarm set for " + date.toString());
	}

	/**
	 * Fetches and parses the station JSON off the UI thread, picks and resolves the best stream,
	 * then applies the whole station to the UI in onPostExecute; a failed fetch ends in
	 * onCancelled or in the null check there.
	 */
	private class getStationObject extends AsyncTask<String, Station, Station> {
		Station station;
		long timer = 0;

		protected void onPreExecute() {
			// Start time for the three-second splash minimum.
			switchingStation = false;
			timer = System.currentTimeMillis();
		}

		@Override
		protected Station doInBackground(String... urls) {
			String model = Build.DEVICE;
			// Adds api, tablet and model to any query the config URL already has, for example
			// tablet=1 on a 10-inch device and the device codename as model.
			Uri.Builder builder = Uri.parse(urls[0]).buildUpon();
			builder.appendQueryParameter("api", String.valueOf(ixtatiaApi))
					.appendQueryParameter("tablet", isDeviceTablet ? "1" : "0")
					.appendQueryParameter("model", model);
			String streamURL = "";
			String newUrl = "";
			try {
				newUrl = builder.build().toString();
			} catch (NullPointerException x) {
				x.printStackTrace();
			} catch (UnsupportedOperationException z) {
				z.printStackTrace();
			}
			try {
				Log.i(TAG, "Loading " + newUrl);
				station = StationRepository.httpJSONRequest(newUrl);
			} catch (JSONException e1) {
				e1.printStackTrace();
				// clear() is only staged, so the stored settings are wiped at the next commit on
				// this editor, before any values put in the same commit. The station stays null,
				// and onPostExecute then reports the failure.
				editStation.clear();
				Log.w(TAG, "Could not load station settings, may be issue with remote json, clearing settings to rule out any errors.");
			} catch (IOException x) {
				x.printStackTrace();
				// An I/O failure cancels the task, so onCancelled runs instead of onPostExecute.
				cancel(true);
			}
			// If we don't have any streams for some reason, it's not worth dealing with it now - we'll just continue; we can deal with it later.
			try {
				// The stream list is ranked by whether the current network counts as fast; with no
				// station, the NullPointerException is swallowed and streamURL stays empty.
				streamURL = StationHelper.getBestStream(station.getStreams(), Connection.isConnectionFast(netwk.getType(), netwk.getSubtype()));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException ignored) {
			}

			if (streamURL != null && StationRepository.isPlaylist(streamURL)) {
				try {
					// A playlist URL is downloaded and replaced by the stream address it contains;
					// on failure the playlist URL itself is kept.
					streamURL = StationRepository.downloadPlaylist(MainActivity.this, streamURL);
				} catch (IOException f) {
					f.printStackTrace();
				}
			}

			if (streamURL != null && !streamURL.isEmpty()) {
				station.setStreamURL(streamURL);

				// commit() writes synchronously here in the background, before the UI thread reads
				// the live stream.
				editStation.putString("live-stream", streamURL).commit();

				// The API base URL is updated only when a usable stream was found.
				if (station.getApiUrl() != null) {
					CurrentBasicStationInfo.Companion.getInstance().setNewBaseUrl(station.getApiUrl(), false, MainActivity.this);
				}
			}
			return station;
		}

		@Override
		protected void onCancelled(){
			Crashlytics.log("Could not load station info, had to cancel");
			cleanUp("Could not load station info, check your connection and try again.", true);
		}

		/**
		 * Applies the loaded station on the UI thread in this order: player fragment, ads,
		 * analytics, banner, logo and first page, navigation, colours and widget, saved settings,
		 * then preroll or playback, and last the splash dismissal.
		 */
		protected void onPostExecute(Station station) {
			currentStation = station;
			if (playerFragment != null) {
				playerFragment.setCurrentStation(currentStation);
			}
			if (currentStation == null) {
				Crashlytics.log("Could not load station info, had to cancel. Is Null.");
				cleanUp("Could not load station info, check your connection and try again.", true);
				cancel(true);
				return;
			}

			if (ap != null) {
				ap.finish();
			}
			// The ad handler is custom when the station enables custom ads, otherwise the default
			// provider; missing custom ad properties abort the load like a failed fetch.
			try {
				if (currentStation.getCustomAdsEnabled()) {
					ap = new AdCustom(MainActivity.this, currentStation.getCustomAdsProperties());
				} else {
					ap = new AdProvider(MainActivity.this);
				}
			} catch (NullPointerException x) {
				Crashlytics.log("Could not load station info, had to cancel. NullPointerException.");
				cleanUp("Could not load station info, check your connection and try again.", true);
				return;
			}
			editStation.putString("station-tracking", currentStation.getStationGATracking());
			editStation.putString("debug-tracking", currentStation.getDebugGATracking());
			Log.w(TAG, "Analytics: Using the dispatch period " + currentStation.getGaDevelopmentDispatchPeriod());

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(MainActivity.this);
			analytics.setLocalDispatchPeriod(currentStation.getGaDevelopmentDispatchPeriod());

			// The station tracker is created only for a non-empty id; a rejected id is logged, and
			// the tracker from an earlier load, or none, stays in use.
			if (currentStation.getStationGATracking() != null && !currentStation.getStationGATracking().equals("")) {
				try {
					track = analytics.newTracker(currentStation.getStationGATracking());
				} catch (IllegalArgumentException e) {
					Crashlytics.logException(e);
				}
			}
			debugTrack = analytics.newTracker(currentStation.getDebugGATracking());
			// The reporter wraps the current default handler, so the handler that was installed
			// before still runs after it.
			exceptionHandler = new ExceptionReporter(debugTrack, Thread.getDefaultUncaughtExceptionHandler(), MainActivity.this);
			Crashlytics.setInt("station-id", station.getId());
			Crashlytics.setString("station-name", station.getName());
			Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

			// A banner is requested when custom ads are on, or when standard ads are enabled;
			// otherwise it is hidden, and the padding is then fitted to the result.
			if (currentStation.getCustomAdsEnabled()) {
				ap.requestNewBanner(station.getAdUrl());
			}
			else if (!currentStation.getCustomAdsEnabled() && currentStation.adsEnabled()) {
				ap.requestNewBanner(station.getAdUrl());
			} else {
				ap.hideBanner();
			}

			setWebViewHeight();

			// Pick the station logo that suits the screen density
			JSONArray logos = station.getLogoArray();
			try {
				station.setLogo(StationHelper.getSuitableImageUrl(density, logos));
				editStation.putString("station-logo", StationHelper.getSuitableImageUrl(density, logos));

				// On the first run of a station with a prompt, the bar is hidden, the drawer
				// locked and playback held back until the prompt page loads another station;
				// firstRun is saved as false below, so the prompt appears only once.
				if (stationSettings.getBoolean("firstRun", true) && currentStation.isStationPromptEnabled()) {
					switchingStation = true;
					bar.hide();
					menu.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					switchingStation = true;
					webView.loadUrl(station.getStationPromptUrl());
				} else {
					menu.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					bar.show();
					// A slow connection gets a small static page with the accent colour
					// background, the logo and the description in a centred 320x250 box, in place
					// of the homepage.
					if (Connection.isConnectionFast(netwk.getType(), netwk.getSubtype())) {
						webView.loadUrl(station.getHomepageURL());
						AnalyticsHelper.sendScreen("Home", currentStation, track, debugTrack);
					} else {
						Crashlytics.log("Slow connection, using static HTML page");
						String html = "<!DOCTYPE HTML><html><head><style> body { background: " + station.getRadioAccentColour() + "; color:#ffffff;} #centerBox { position:absolute; left:50%; top:50%; margin-left:-160px; margin-top:-125px; width:320px; height:250px; text-align:center}</style></head><body><div id=\"centerBox\"><progressBar><img src=\"" + station.getLogo() + "\" width=\"280\" border=\"0\" alt=\"" + station.getName() + " Logo\" /></progressBar><progressBar>" + station.getDescription() + "</progressBar></div></body></html>";
						webView.loadData(html, "text/html", null);
					}
				}

				// Example: groups titled "" then "More" give no header for the first group, then a
				// blank separator row and a "More" header; a later group with an empty title gets
				// just one blank separator row.
				navigationItem = new ArrayList<>();
				JSONArray newNav = station.getNavigation(); // new Navigation JSON Array
				Boolean first = true;

				for (int i = 0; i < newNav.length(); i++) {
					JSONObject cat = newNav.getJSONObject(i);

					String groupHeader = "";
					if (cat.has("title")) {
						groupHeader = cat.getString("title");
					}

					// The first group only gets a header if its title isn't blank
					if (first) {
						if (groupHeader.trim().length() > 0) {
							navigationItem.add(new NavItem(groupHeader, "separator", "", "", ""));
						}
					} else {
						if (!groupHeader.isEmpty()) {
							navigationItem.add(new NavItem("", "separator", "", "", ""));
						}
						navigationItem.add(new NavItem(groupHeader, "separator", "", "", ""));
					}
					first = false;
					JSONArray items = cat.getJSONArray("items");
					for (int x = 0; x < items.length(); x++) {
						JSONObject a = items.getJSONObject(x);
						String subtitle = "";

						if (!a.has("subtitle")) {
						} else {
							subtitle = a.getString("subtitle");
						}
						// Phone and SMS items are only listed on devices with telephony
						if (a.getString("url").startsWith("sms:") || a.getString("url").startsWith("tel:") || a.getString("url").startsWith("telprompt:")) {
							PackageManager pm = getApplication().getPackageManager();
							boolean isPhone = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
							if (isPhone) {
								navigationItem.add(new NavItem(a.getString("title"), a.getString("url"), StationHelper.getSuitableImageUrl(density, a.getJSONArray("icon")), subtitle, a.optString("keyword")));
							}
							currentStation.setPhoneNumber(a.getString("url"));
						} else {
							navigationItem.add(new NavItem(a.getString("title"), a.getString("url"), StationHelper.getSuitableImageUrl(density, a.getJSONArray("icon")), subtitle, a.optString("keyword")));
						}
						if (a.getString("url").startsWith("mailto:")) {
							currentStation.setEmailAddress(a.getString("url"));
						}
						if (a.getString("url").startsWith("sms:")) {
							if (a.has("keyword")) {
								// The trailing space lets the message start with the keyword ready
								// for more text, for example "WIN "; station and currentStation
								// are the same object here.
								currentStation.setSMSKeyword(a.getString("keyword") + " ");
							} else {
								station.setSMSKeyword("");
								Crashlytics.log("No SMS keyword");
							}

							currentStation.setSMSNumber(a.getString("url"));
						} // continue on adding items
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				Crashlytics.logException(e1);
			}

			navAdapter = new NavigationListAdapter(MainActivity.this,
					R.layout.navigation_row_item, navigationItem);

			navigationList = findViewById(R.id.left_drawer);
			navigationList.setAdapter(navAdapter);
			navigationList.setDividerHeight(1);

			// Set the  navigation background and list cache color.
			navigationList.setBackgroundColor(Color.parseColor(station.getNavColour()));
			navigationList.setCacheColorHint(Color.parseColor(station.getNavColour()));
			navigationList.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

			navigationList.setOverscrollHeader(StationHelper.tintDrawable(navigationList.getOverscrollHeader(), station.getNavColour()));
			navigationList.setOverscrollFooter(StationHelper.tintDrawable(navigationList.getOverscrollFooter(), station.getNavColour()));
			// Selected item colour.
			ColorDrawable cd = new ColorDrawable(Color.parseColor(currentStation.getNavSelectedColour()));
			StateListDrawable states = new StateListDrawable();
			// Only the pressed state gets the selected colour.
			states.addState(new int[]{android.R.attr.state_pressed}, cd);
			navigationList.setSelector(states);
			navigationList.setChoiceMode(ListView.CHOICE_MODE_NONE);

			bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(currentStation.getRadioAccentColour())));
			views.setInt(R.id.widgetBg, "setBackgroundColor", Color.parseColor(station.getRadioAccentColour()));
			awm.updateAppWidget(widget, views);

			// Looks the platform title view up by name; an id of 0 or a missing view skips the
			// colouring.
			int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
			if (titleId > 0) {
				if (!station.getNavTitleColour().contentEquals("")) {
					TextView titleTextView = findViewById(titleId);
					if (titleTextView != null) {
						titleTextView.setTextColor(Color.parseColor(station.getNavTitleColour()));
					}
				}
			}

			glide.load(station.getLogo()).into(new SimpleTarget<GlideDrawable>(300, 100) {
				@Override
				public void onResourceReady(GlideDrawable arg0, GlideAnimation<? super GlideDrawable> an) {
					Log.i(TAG, "Logo resource ready!");
					bar.setLogo(arg0.getCurrent());
					bar.setDisplayUseLogoEnabled(true);

				}
			});

			// A second 400x400 copy of the logo is saved as logo.jpg and put on the home-screen
			// widget.
			glide.load(station.getLogo()).asBitmap().into(new SimpleTarget<Bitmap>(400, 400) {
				@Override
				public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
					try {
						StationHelper.saveToStorage(getApplicationContext(), bitmap, "logo.jpg", Bitmap.CompressFormat.JPEG);
					} catch (IOException e) {
						e.printStackTrace();
					}
					views.setImageViewBitmap(R.id.widget_image, bitmap);
					awm.updateAppWidget(widget, views);
				}
			});
			setUpOnNavigationClicked(station);

			editStation.putInt("stationId", station.getId());
			editStation.putString("current-stream", station.getStreamURL());
			editStation.putString("daydream-url", currentStation.getHomepageURL());
			editStation.putString("stationName", station.getName());
			editStation.putString("station-description", station.getDescription());
			editStation.putString("lock-screen", station.getLockScreenImage());
			editStation.putBoolean("firstRun", false);
			editStation.putString("radiocolour", station.getRadioAccentColour());
			editStation.putString("primary-colour", station.getRadioAccentColour());
			editStation.putString("nav-color", station.getNavColour());
			editStation.putString("nav-selected-colour", station.getNavSelectedColour());
			editStation.putString("secondary-colour", station.getNavSelectedColour());
			editStation.putString("titleColour", station.getNavTitleColour());
			editStation.putString("logo", station.getLogo());
			// One synchronous commit writes these values and everything staged earlier on the
			// shared editor, including tracking ids, logo and version info.
			editStation.commit();

			// True when custom ads are on or a preroll is enabled. The preroll then plays first,
			// and a bad preroll falls back to starting the stream directly.
			if (currentStation.getCustomAdsEnabled() || (!currentStation.getCustomAdsEnabled() && currentStation.isPrerollEnabled())) {
				try {
					Crashlytics.setBool("Silent Mode", StationHelper.isDeviceSilent(MainActivity.this));
					if (ap != null) {
						ap.finish();
					}
					ap.showInterstitial(currentStation.getPreroll());
				} catch (JSONException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
					startPlaying(station.getStreamURL());
				}
			} else {
				if (playerFragment != null && !switchingStation) {
					playerFragment.startPlaying(station.getStreamURL(), false);
				}
			}

			// hide the splash screen here, after it has been shown for at least 3 seconds
			if (splashDialog.isShowing()) {
				Crashlytics.log("Splash: Finished loading JSON and styling the app, dismiss the splash screen");
				long current = System.currentTimeMillis();
				long elapsed = (current - timer);
				// Keeps the splash up for at least 3000 ms in total: a load of 1200 ms waits 1800
				// ms more, and one of 4000 ms gives -1000, which is clamped to 0.
				long calculated = 3000 - elapsed;
				if (calculated < 0) {
					calculated = 0;
				}
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						splashDialog.dismiss();
						// The loading view is made visible so the next time the dialog is shown
						// its loading indicator is visible.
						splashDialog.findViewById(R.id.dialog_loading).setVisibility(View.VISIBLE);
						if (abLogo != null) {
							Log.i(TAG, "Logo height " + abLogo.getIntrinsicHeight() + ". Width " + abLogo.getIntrinsicWidth());
							bar.setLogo(abLogo);
						} else {
							Log.i(TAG, "Logo is null");
							glide.load(station.getLogo()).into(new SimpleTarget<GlideDrawable>(400, 80) {
								@Override
								public void onResourceReady(GlideDrawable arg0, GlideAnimation<? super GlideDrawable> an) {
									Log.i(TAG, "Logo Loaded on second attempt");
									bar.setLogo(arg0);
								}
							});
						}
					}
				}, calculated);
			}
		}
	}

	/**
	 * Reacts to connectivity changes after registration and ignores the sticky broadcast sent at
	 * once on registering. showError allows one no-internet snackbar per outage and is armed again
	 * on reconnect. isFast holds the speed class of the last connected network, so a change of
	 * class can switch a playing live stream.
	 */
	public class NetworkStateReceiver extends BroadcastReceiver {
		Boolean showError = true;
		Boolean croutonStarted = false;
		Boolean isFast = true;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.w(TAG, "Network state has changed. Show Error = " + showError + ". isPlaying: " + String.valueOf(isPlaying));
			// Without a connection at start the content view was never set, so there is nothing to show.
			if (rootView == null) {
				return;
			}
			Snackbar nc = Snackbar.make(rootView, R.string.error_no_internet, Snackbar.LENGTH_LONG);
			if (isInitialStickyBroadcast()) {
			} else {
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();
				if (Connection.isNetworkConnected(activeNetInfo)) {
					Log.w(TAG, "Network state changed, is connected");
					showError = true;
					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					netwk = cm.getActiveNetworkInfo();
					// Example: going from Wi-Fi to a slow mobile network flips isFast from true to
					// false; when live audio is playing, the best stream is chosen again for the
					// slow network and playback restarts on it.
					if (Connection.isConnectionFast(netwk.getType(), netwk.getSubtype()) != isFast) {
						if (!(onDemand) && playerFragment != null && playerFragment.isPlaying()) {
							try {
								currentStation.setStreamURL(StationHelper.getBestStream(currentStation.getStreams(), Connection.isConnectionFast(netwk.getType(), netwk.getSubtype())));
								editStation.putString("live-stream", currentStation.getStreamURL()).commit();
								startPlaying(currentStation.getStreamURL());
							} catch (JSONException | NullPointerException e) {
								e.printStackTrace();
							}
						}
					}
					isFast = Connection.isConnectionFast(netwk.getType(), netwk.getSubtype());
					nc.dismiss();
				} else {
					if (showError) {
						nc.show();
						showError = false;
						croutonStarted = true;
					}
					Log.w(TAG, "Network state changed, is not connected");
				}
			}
		}
	}

	public void showToast(String toastMessage, String shortOrLong) {
		Snackbar.make(rootView, toastMessage, Snackbar.LENGTH_SHORT).show();
	}

	/**
	 * Snapshot for pages: speed and name of the last known network, app version, platform, SDK
	 * level, device model and manufacturer, battery state and level, and the bridge version.
	 */
	public JSONObject getAllInfo() {
		String model = Build.DEVICE;
		String manufacturer = Build.MANUFACTURER;
		String networkType = Connection.getConnectionName(netwk.getType(), netwk.getSubtype());
		Boolean fast = Connection.isConnectionFast(netwk.getType(), netwk.getSubtype());
		int os = Build.VERSION.SDK_INT;
		float batteryLevel = StationHelper.getBatteryLevel(this);
		String chargingState = StationHelper.getBatteryState(this);
		JSONObject data = new JSONObject();
		try {
			data.put("fast_connection", fast);
			data.put("network", networkType);
			data.put("app_version", pInfo.versionName);
			data.put("platform", "android");
			data.put("device_version", os);
			data.put("device_model", model);
			data.put("device_manufacturer", manufacturer);
			data.put("battery_state", chargingState);
			data.put("battery_level", batteryLevel);
			data.put("bridge_version", BRIDGE_VERSION);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Uses the saved splash when there is one: a remote image is downloaded at up to 1000x1000,
	 * saved locally, and the setting is replaced with the file path so later launches load from
	 * disk. The dialog background takes the image's top-left pixel colour so it blends with the
	 * image edges; "default" or empty uses the bundled splash.
	 */
	public void loadSplashImage() {
		// Load the saved splash image and store it locally, or fall back to the bundled splash
		final String splash = stationSettings.getString("saved-splash-image", "default");
		final ImageView dialog_image = splashDialog.findViewById(R.id.dialog_image);
		// Posted to the UI thread because changeCurrentStation calls this from the bridge's
		// thread, and Glide requests must start on the main thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!splash.contentEquals("default") && !splash.isEmpty()) {
					glide.load(splash).asBitmap().into(new SimpleTarget<Bitmap>(1000, 1000) {
						@Override
						public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
							try {
								String filePath = StationHelper.saveToStorage(getApplicationContext(), bitmap, "splash-image.jpg", Bitmap.CompressFormat.JPEG);
								editStation.putString("saved-splash-image", filePath).commit();
								dialog_image.setImageBitmap(bitmap);
								splashDialog.findViewById(R.id.dialog_layout_root).setBackgroundColor(bitmap.getPixel(0, 0));
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					Bitmap b = StationHelper.drawableToBitmap(getResources().getDrawable(R.drawable.splash));
					dialog_image.setImageBitmap(b);
					splashDialog.findViewById(R.id.dialog_layout_root).setBackgroundColor(b.getPixel(0, 0));
				}
			}
		});

	}

	/**
	 * Shows the message when asked, unregisters the network receiver (a second unregister throws
	 * IllegalArgumentException, which is ignored), resets the widget to its play state and
	 * dismisses the splash; the activity keeps running.
	 */
	public void cleanUp(String message, Boolean showError) {
		if (showError) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		try {
			unregisterReceiver(networkReceiver);
		} catch (IllegalArgumentException e) {
			//Don't do anything as we were trying to unregister an non registered receiver
		}

		views.setViewVisibility(R.id.widget_play, View.VISIBLE);
		views.setViewVisibility(R.id.widget_stop, View.GONE);
		awm.updateAppWidget(widget, views);
		Log.e(TAG, "Close app: " + message);

		if (splashDialog.isShowing()) {
			splashDialog.dismiss();
		}
	}

	public void showMessagingMenu() {
		MessagingSheet sheet = MessagingSheet.Companion.newInstance(radioInfo);
		// The sheet asks through this lambda whether audio is playing or buffering; without a
		// player fragment the answer is false.
		sheet.setAudioPlayingStatusRequestListener(() -> playerFragment != null && (playerFragment.isPlaying() || playerFragment.isBuffering()));
		sheet.show(getSupportFragmentManager(), "messaging");
	}

	/**
	 * Builds the alarm notification from the loaded station's name, logo bitmap and accent colour,
	 * so it needs currentStation to be loaded.
	 */
	public void showAlarmNotification(String alarmName, String songToPlay) {
		String radioName = currentStation.getName();
		Bitmap bitmap = currentStation.getLogoBitmap();
		int colour = Color.parseColor(currentStation.getRadioAccentColour());
		streamingNotificationManager.showAlarmNotification(this, radioName, bitmap, colour, alarmName, songToPlay);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (ap != null) {
			ap.resume();
		}

		// Shows Google Play services' error dialog when the services are unavailable; otherwise
		// the location client reconnects, since onPause disconnects it.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			// Get the error dialog from Google Play services
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this,
					123);
			errorDialog.show();
		} else {
			mGoogleApiClient.connect();
		}

		getIntent();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (ap != null) {
			ap.pause();
		}

		mGoogleApiClient.disconnect();
	}

	/**
	 * Runs only for configuration changes the manifest declares as handled; the drawer toggle is
	 * updated to match.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		StationHelper.getMenuOffset(width);
	}

	/**
	 * Finishes the ad handler, writes any staged settings and runs cleanUp without a toast.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (ap != null) {
			ap.finish();
		}
		editStation.commit();
		cleanUp("On Destroy", false);
	}

	/**
	 * Object exposed to pages as the JavaScript bridge. Its methods run on a WebView thread, not
	 * the UI thread.
	 */
	public class AiirJavascript {
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void changeStation(String type, String jsonString) {
			Log.d("AiirJavascript", jsonString);
			ChangeStationItem changeStationItem = new Gson().fromJson(jsonString, ChangeStationItem.class);
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			density = metrics.density;
			// Below 2.0 density the standard splash is used, otherwise the HD one; for example,
			// 1.5 gives the standard splash and 3.0 the HD splash.
			String splashUrl = density < 2 ? changeStationItem.getSplash() : changeStationItem.getSplashHd();
			changeCurrentStation(changeStationItem.getLegacyConfigUrl(), changeStationItem.getStationGuid(), splashUrl, changeStationItem.getRemember());
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void playOnDemand(String filePath) {
			// Set before playback so startPlaying and the network receiver treat the audio as
			// on-demand.
			onDemand = true;
			if (playerFragment != null) {
				playerFragment.playOnDemand(filePath);
			}
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void share(String title, String url) {
			shareContent(title, "", url);
		}
	}

	/**
	 * Starts the current station's live stream when it receives an alarm broadcast, so a station
	 * must be loaded first.
	 */
	class OnAlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			startPlaying(currentStation.getStreamURL());
		}
	}
}
