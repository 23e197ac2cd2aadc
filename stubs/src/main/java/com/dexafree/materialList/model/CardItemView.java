// Stand-in for dexafree MaterialList's CardItemView (com.dexafree.materialList.model.CardItemView).
package com.dexafree.materialList.model;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * The view of one card in the list. Once built, its tag is the card's tag, so click listeners can
 * read the card's object straight from the view.
 */
public class CardItemView extends FrameLayout {

    public CardItemView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        ViewCompat.setElevation(this, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
    }

    public void build(Card card) {
        setTag(card.getTag());
        card.render(this);
    }
}
