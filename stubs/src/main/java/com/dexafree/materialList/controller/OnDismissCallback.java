// Stand-in for dexafree MaterialList's OnDismissCallback (com.dexafree.materialList.controller.OnDismissCallback).
package com.dexafree.materialList.controller;

import com.dexafree.materialList.model.Card;

/**
 * Called after a dismissible card has been swiped away and removed from the list.
 */
public interface OnDismissCallback {
    void onDismiss(Card card, int position);
}
