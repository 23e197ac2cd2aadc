/*
 * Shows full-screen image pre-roll ads in a dialog, optionally with an audio track, and manages a
 * WebView banner inside the host activity. showInterstitial picks a phone or tablet image from
 * JSON settings and hands it to launchPreroll, which builds the dialog and then either plays the
 * audio through an AudioController or shows the image alone. Start and end of the pre-roll are
 * announced by ".playstatechanged" broadcasts carrying an event code and the audio URL. isPlaying
 * is shared by launchPreroll, the audio callbacks and finish, and it blocks a second pre-roll
 * while one is active.
 */
package com.ixtatia.mobile.advertising;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.AdvertActivity;
import com.ixtatia.mobile.interfaces.AdInterface;
import com.ixtatia.mobile.service.AudioController;
import com.ixtatia.mobile.service.StreamerConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays pre-rolls and banners over the top of a main player
 */
public class AdProvider implements AdInterface
{
    private String TAG = "GMAdProvider";

    final Activity act;

    WebView  bannerView;
    /**
     * Set when a pre-roll launches and cleared only by finish or by the audio controller's
     * stopped, error and finished callbacks; dismissing the dialog alone leaves it true.
     */
    boolean  isPlaying     = false;
    Dialog   photoPreroll;
    /**
     * Kept so finish can put the same stream URL into the completion broadcast.
     */
    String   audioUrl;
    /**
     * Created only for pre-rolls that carry audio; finish stops it when it exists.
     */
    AudioController audioController;

    public AdProvider( Activity ctx )
    {
        this.act = ctx;

        // Make sure our ad view is hidden
        bannerView = this.act.findViewById( R.id.adWebView );
        Log.i( TAG, "Activity is " + act );
        Log.i( TAG, "Banner View is " + bannerView );
        // findViewById returns null when the activity layout lacks this view, and setVisibility
        // would then throw; initBanner likewise needs adWebView to be present.
        this.act.findViewById( R.id.custom_banner_ad ).setVisibility( View.GONE );

        // Set up the banner view
        initBanner( );
    }

    @Override
    public boolean isInProgress( )
    {
        return this.isPlaying;
    }

    @Override
    public void showBanner( )
    {
        bannerView.setVisibility( View.VISIBLE );
    }

    @Override
    public void hideBanner( )
    {
        bannerView.setVisibility( View.GONE );
    }

    @Override
    public void requestNewBanner( String adUnitId )
    {
        // Make a new ad request
        if ( bannerView.isShown( ) )
        {
            // The argument is loaded as a URL, and only when the banner and all its ancestors are
            // visible; otherwise the request is dropped.
            bannerView.loadUrl( adUnitId );
        }
    }

    @Override
    public void showInterstitial( JSONObject customData ) throws JSONException
    {
        // Only settings whose "type" is "image" produce a pre-roll; any other type does nothing,
        // and a missing "type" key throws JSONException.
        if ( customData.getString( "type" ).contentEquals( "image" ) )
        {
            DisplayMetrics dm = new DisplayMetrics( );
            act.getWindowManager( ).getDefaultDisplay( ).getMetrics( dm );

            // Work out Screen Size
            double x = Math.pow( dm.widthPixels / dm.xdpi, 2 );
            double y = Math.pow( dm.heightPixels / dm.ydpi, 2 );
            // Diagonal in inches from pixel size over dpi on each axis: a 1200 by 1920 pixel
            // screen at 320 dpi gives 3.75 and 6.0 inches, and sqrt(14.06 + 36.0) is about 7.08.
            double screenInches = Math.sqrt( x + y );

            String url;

            // In that example 7.08 counts as a tablet; a 1080 by 1920 screen at 420 dpi comes to
            // about 5.25 inches and uses the phone image.
            if ( screenInches >= 7.0 )
            {
                url = customData.getString( "tablet-image-url" );
            }
            else
            {
                url = customData.getString( "phone-image-url" );
            }

            // Black background when no colour is given; a missing "audio-url" gives null, which
            // selects the image-only path in launchPreroll.
            String backgroundCol = customData.optString( "background-colour", "#000000" );
            String audio = customData.optString( "audio-url", null );

            // "click-url" and "show-skip" are required, and getString or getBoolean throws
            // JSONException when either is absent.
            launchPreroll( url, customData.getString( "click-url" ), audio, customData.getBoolean("show-skip"), backgroundCol );

        }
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
        // Dismisses the dialog if it is showing and broadcasts completion even when no pre-roll
        // ran; in that case the stream field is empty.
        preRollEnded( photoPreroll, this.audioUrl );

        // If the pre-roll exists, stop it
        if ( audioController != null )
        {
            audioController.stop( );
        }
        isPlaying = false;
    }

    /****************************************************
     * Photo Preroll
     ****************************************************/
    private void launchPreroll( final String imageUrl, final String clickUrl, final String audioUrl,
                                final Boolean skippable, String backgroundCol )
    {
        // A pre-roll that is still marked as playing turns every further launch into a no-op until
        // isPlaying is cleared.
        if ( isPlaying )
        {
            return;
        }
        isPlaying = true;
        Crashlytics.log( "launchPhotoPreroll. imageUrl: " + imageUrl + ". clickUrl: " + clickUrl + ". audioUrl: " +
                         audioUrl + ". Skippable: " + skippable );

        this.audioUrl = audioUrl;

        photoPreroll = new Dialog( act, R.style.FullScreenDialog );

        photoPreroll.requestWindowFeature( Window.FEATURE_NO_TITLE );
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse,
        // before the dialog is ever shown.
        photoPreroll.getWindow( ).setBackgroundDrawable( new ColorDrawable( Color.parseColor( backgroundCol ) ) );
        photoPreroll.setContentView( R.layout.activity_avpreroll );

        // Non-skippable ads also ignore outside taps and back presses for cancelling.
        photoPreroll.setCancelable( skippable );

        photoPreroll.setOnKeyListener( new DialogInterface.OnKeyListener( )
        {
            @Override
            public boolean onKey( DialogInterface arg0, int keyCode, KeyEvent event )
            {
                Log.e( TAG, "PRESSED" );

                // Returning true consumes the back key so the dialog's own cancel handling does
                // not run as well.
                if ( ( keyCode == KeyEvent.KEYCODE_BACK ) && skippable )
                {
                    // As skip does: with audio, finish() also stops it and resumes the main player.
                    if ( audioUrl != null )
                    {
                        finish( );
                    }
                    else
                    {
                        arg0.dismiss( );
                    }
                    return true;
                }
                return false; // pass on to be processed as normal
            }
        } );

        if ( skippable )
        {
            // Allow the user to dismiss the ad
            Button skipButton = photoPreroll.findViewById( R.id.skipPreroll );
            skipButton.setVisibility( View.VISIBLE );
            skipButton.setOnClickListener( new View.OnClickListener( )
            {
                @Override
                public void onClick( View view )
                {
                    // With audio, finish() closes the dialog, stops the audio and resumes the main
                    // player. Without it, only the dialog closes; isPlaying is left to finish().
                    if ( audioUrl != null )
                    {
                        finish( );
                    }
                    else
                    {
                        photoPreroll.dismiss( );
                    }
                }
            } );

        }

        if ( imageUrl != null && imageUrl.length( ) > 0 )
        {
            final ImageView avImage = photoPreroll.findViewById( R.id.avImage );

            Crashlytics.log( "Preroll - Setting image preroll image, using url: " + imageUrl );

            // Loaded through the application context so the request does not follow the activity's
            // lifecycle; the bitmap is fitted within 800 by 800 pixels and shown when it arrives.
            Glide.with( act.getApplicationContext( ) ).load( imageUrl ).asBitmap( ).fitCenter( ).into( new SimpleTarget<Bitmap>( 800, 800 )
            {
                @Override
                public void onResourceReady( Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation )
                {
                    Crashlytics.log( "Preroll - Got preroll image" );

                    avImage.setImageBitmap( resource );
                    avImage.setVisibility( View.VISIBLE );
                }
            } );

            avImage.setOnClickListener( new View.OnClickListener( )
            {
                @Override
                public void onClick( View arg0 )
                {
                    // A tap opens the click URL in AdvertActivity and closes only the dialog; any
                    // audio and the isPlaying flag are left as they are.
                    Intent i = new Intent( act, AdvertActivity.class );
                    i.putExtra( "adUrl", clickUrl );
                    act.startActivity( i );
                    act.overridePendingTransition( R.anim.slide_in_up, R.anim.slide_out_down );

                    photoPreroll.dismiss( );
                }
            } );

            avImage.setVisibility( View.VISIBLE );
        }

        if ( audioUrl != null )
        {
            // stopped, error and finished all end the pre-roll the same way. started sends
            // EVENT_PREROLL_STARTED, and preRollEnded sends EVENT_PREROLL_COMPLETE.
            audioController = new AudioController( act, new AudioController.AudioControllerListener( )
            {
                @Override
                public void started( )
                {
                    // Fires EVENT_PREROLL_STARTED so listeners of the broadcast know the pre-roll
                    // has begun.
                    preRollStarted( photoPreroll, audioUrl );
                }

                @Override
                public void stopped( )
                {
                    Crashlytics.log( "Pre roll has stopped, start playing the main player." );
                    preRollEnded( photoPreroll, audioUrl );
                    // Cleared after preRollEnded so a new pre-roll can be launched once this one
                    // has closed.
                    isPlaying = false;
                }

                @Override
                public void buffering( )
                {

                }

                @Override
                public void paused( )
                {

                }

                @Override
                public void error( Exception ex )
                {
                    Crashlytics.log( "Pre roll has errored, start playing the main player." );
                    preRollEnded( photoPreroll, audioUrl );
                    isPlaying = false;
                }

                @Override
                public void finished( )
                {
                    Crashlytics.log( "Pre roll has completed, start playing the main player." );
                    preRollEnded( photoPreroll, audioUrl );
                    isPlaying = false;
                }
            } );

            // The URL has to be set before play so the controller has a stream to start.
            audioController.setUrl( audioUrl );
            audioController.play( );

            // Shown once playback has been requested; the controller's callbacks then close it
            // through preRollEnded.
            photoPreroll.show( );
        }
        else
        {
            // When the activity is finishing, neither the dialog nor the completion broadcast is
            // produced.
            if ( !act.isFinishing( ) )
            {
                // show ad
                photoPreroll.show( );

                // Report playback as completed
                sendBroadcastIntent( new Intent( ".playstatechanged" )
                        .putExtra( "event", StreamerConstants.EVENT_PREROLL_COMPLETE ), audioUrl );

                // If I can't skip this, start a timer for five seconds and leave
                if ( !skippable )
                {
                    // The Handler posts to the calling thread's looper; after 5000 ms it only
                    // dismisses the dialog, leaving isPlaying set until finish is called.
                    new Handler( ).postDelayed( new Runnable( )
                    {
                        @Override
                        public void run( )
                        {
                            photoPreroll.dismiss( );
                        }
                    }, 5000 );
                }
            }
        }
    }

    private void preRollStarted( Dialog dialog, String streamUrl )
    {
        // The dialog argument is passed but only the broadcast is sent here.
        sendBroadcastIntent( new Intent( ".playstatechanged" ).putExtra( "event", StreamerConstants.EVENT_PREROLL_STARTED ), streamUrl );
    }

    private void preRollEnded( Dialog dialog, String streamUrl )
    {
        // The broadcast goes out first, and the dialog is dismissed only if one exists and is
        // still showing, so calling this twice is harmless apart from a second broadcast.
        sendBroadcastIntent( new Intent( ".playstatechanged" ).putExtra( "event", StreamerConstants.EVENT_PREROLL_COMPLETE ), streamUrl );
        if ( dialog != null && dialog.isShowing( ) )
        {
            dialog.dismiss( );
        }
    }

    private void sendBroadcastIntent( Intent i, String streamUrl )
    {
        // Every pre-roll broadcast reports the main player as idle on all five state flags.
        i.putExtra( "isPlaying", false );
        i.putExtra( "isBuffering", false );
        i.putExtra( "isPaused", false );
        i.putExtra( "isOnDemand", false );
        i.putExtra( "isSeeking", false );

        String currentStream = streamUrl;
        // A null stream becomes "", so the extra is always a string; the image-only path therefore
        // reports "".
        if ( currentStream == null || currentStream.equals( "" ) )
        {
            currentStream = "";
        }

        i.putExtra( "currentStream", currentStream );

        // Sent as a plain broadcast through the activity, reaching any receiver registered for the
        // ".playstatechanged" action.
        this.act.sendBroadcast( i );
    }

    /**********************************************************
     * Banners
     **********************************************************/
    /**
     * Sets up the banner ad. Clicked ads are opened in the AdvertActivity
     */
    private void initBanner( )
    {
        // Disable scrolling ads
        bannerView.setHorizontalScrollBarEnabled( false );
        bannerView.setVerticalScrollBarEnabled( false );
        // Consuming ACTION_MOVE stops drag scrolling of the ad page, while down and up events
        // still pass through so taps reach the page.
        bannerView.setOnTouchListener( new android.view.View.OnTouchListener( )
        {
            @Override
            public boolean onTouch( android.view.View arg0, android.view.MotionEvent arg1 )
            {
                if ( ( arg1.getAction( ) == android.view.MotionEvent.ACTION_MOVE ) )
                {
                    return true;
                }

                return false;
            }
        } );

        // hook up a progress listener so we only show progress when loaded
        bannerView.setWebChromeClient( new WebChromeClient( )
        {
            @Override
            public void onProgressChanged( WebView view, int newProgress )
            {
                // The banner stays hidden while a page loads and appears only at full progress, so
                // partial loads are never shown.
                if ( newProgress == 100 )
                {
                    // Show the ad view
                    view.setVisibility( View.VISIBLE );
                    Log.w( TAG, "Ad view > 90" );
                }
                else
                {
                    view.setVisibility( View.GONE );
                }
            }
        } );

        bannerView.setWebViewClient( new WebViewClient( )
        {
            // Show ad in light box rather than using webview

            public boolean shouldOverrideUrlLoading( WebView view, String url )
            {
                // Every navigation the ad page triggers is sent to AdvertActivity, and returning
                // true keeps the banner WebView on its current page.
                Crashlytics.log( "Opening ad: " + url + ", in external browser" );
                showBannerDialog( url );
                return true;
            }

            @Override
            public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
            {
                Crashlytics.log( "Ad view received error, hide it." );
                // A load error hides the banner until a later load reaches full progress.
                view.setVisibility( View.GONE );
            }
        } );

        // Ad pages may need scripts to render or handle clicks, so JavaScript is turned on for the
        // banner.
        bannerView.getSettings( ).setJavaScriptEnabled( true );

    }

    private void showBannerDialog( String adUrl )
    {
        // Launch the advert activity to show the ad
        Intent i = new Intent( act, AdvertActivity.class );

        // Uses the same "adUrl" extra as the pre-roll image click, so AdvertActivity gets the
        // target URL the same way from either source.
        i.putExtra( "adUrl", adUrl );
        act.startActivity( i );
        act.overridePendingTransition( R.anim.slide_in_up, R.anim.scale_out );
    }
}
