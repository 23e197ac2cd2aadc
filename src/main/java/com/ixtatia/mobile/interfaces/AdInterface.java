/*
 * Contract for an ad controller: showing, hiding and refreshing a banner, lifecycle calls, and
 * interstitials driven by a JSON event.
 */
package com.ixtatia.mobile.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

public interface AdInterface {
	
	boolean isInProgress();
	
	void showBanner();

	void hideBanner();

	void start();

	void pause();

	void resume();

	void finish();

	void requestNewBanner(String adUrl);
	
	void showInterstitial(JSONObject event) throws JSONException;

}
