/*
 * Click listener that collapses anchorView's parent bottom sheet; if there is no parent View, a
 * click does nothing.
 */
package com.ixtatia.mobile.app.player

import android.support.design.widget.BottomSheetBehavior
import android.view.View

/**
 * The clicked view is ignored; only anchorView picks the sheet.
 */
class CloseClickListener(private val anchorView: View) : View.OnClickListener {
    /**
     * Collapses the bottom sheet that holds anchorView. from() throws if that parent has no
     * BottomSheetBehavior.
     */
    override fun onClick(v: View?) {
        (anchorView.parent as? View)?.let { parent ->
            BottomSheetBehavior.from(parent).also { bottomSheetBehavior ->
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }
    }
}
