// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2;

import android.content.Context;

/**
 * Stands for the renderers that would output the decoded audio. This stand-in makes no sound (that
 * is the device's part), so there is nothing to create here.
 */
public final class DefaultRenderersFactory {

  public DefaultRenderersFactory(Context context) {
  }
}
