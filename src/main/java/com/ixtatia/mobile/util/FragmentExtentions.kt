package com.ixtatia.mobile.util

import android.support.v4.app.Fragment
import android.view.View

/**
 * The support Fragment of this library version has no requireView; this gives the same contract:
 * the root view from onCreateView, or IllegalStateException while there is none.
 */
fun Fragment.requireView(): View =
    view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
