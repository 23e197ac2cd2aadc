/*
 * Hooks for showing, querying and stopping an interstitial described by a JSON object.
 */
package com.ixtatia.mobile.app.player

import org.json.JSONObject

interface PlayerFragmentListener {
    fun showInterstitial(jsonObject: JSONObject)
    fun isInterstitialPlaying(): Boolean
    fun stopInterstitial()
}
