/*
 * Implements the ad interface with every operation doing nothing: both constructors ignore their
 * arguments, banner and interstitial calls have no effect, and no ad is ever reported as in
 * progress.
 */
package com.ixtatia.mobile.advertising;

import android.app.Activity;

import com.ixtatia.mobile.interfaces.AdInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class AdCustom implements AdInterface
{

    public AdCustom( Activity act )
    {

    }

    public AdCustom( Activity act, final JSONObject customData )
    {

    }

    /**
     * Always false, so a caller that waits on this before going on is never held up.
     */
    @Override
    public boolean isInProgress( )
    {
        return false;
    }

    @Override
    public void showBanner( )
    {

    }

    @Override
    public void hideBanner( )
    {

    }

    @Override
    public void requestNewBanner( String adUnitId )
    {

    }

    @Override
    public void showInterstitial( JSONObject mAdSettings ) throws JSONException
    {

    }

    @Override
    public void pause( )
    {

    }

    @Override
    public void resume( )
    {

    }

    @Override
    public void start( )
    {

    }

    @Override
    public void finish( )
    {

    }
}
