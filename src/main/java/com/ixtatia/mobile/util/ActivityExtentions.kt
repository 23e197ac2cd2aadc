/*
 * Hides the soft keyboard from this activity's window, and does nothing if the input method
 * service is unavailable.
 */
package com.ixtatia.mobile.util

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

fun Activity.dismissKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    imm.hideSoftInputFromWindow(window.decorView.rootView.windowToken, 0)
}
