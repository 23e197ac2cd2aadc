/*
 * Filters the broadcast to media buttons and reads the KeyEvent from EXTRA_KEY_EVENT. It maps the
 * key code to an intent action plus a Streamer.Actions extra, then starts the Streamer with that
 * intent; unmatched keys start nothing.
 */
package com.ixtatia.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.ixtatia.mobile.service.Streamer;

/**
 * Turns media button presses (headset, lock screen) into Streamer actions, sent the same way the
 * notification buttons send them. Only key-down events count, so one press is one action.
 */
public class RemoteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A broadcast without a key event is dropped here as well.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }

        Intent streamerIntent = new Intent(context, Streamer.class);
        switch (event.getKeyCode()) {
            // The headset hook falls through to the play/pause case, so a single-button headset
            // toggles playback.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                streamerIntent.setAction("play_pause").putExtra("action", Streamer.Actions.PLAY_PAUSE);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                streamerIntent.setAction("play").putExtra("action", Streamer.Actions.PLAY);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                streamerIntent.setAction("pause").putExtra("action", Streamer.Actions.PAUSE);
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                streamerIntent.setAction("stop").putExtra("action", Streamer.Actions.STOP);
                break;
            // Keys such as next or previous return before any service is started.
            default:
                return;
        }
        context.startService(streamerIntent);
    }
}
