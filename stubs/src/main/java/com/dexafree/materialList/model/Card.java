// Stand-in for dexafree MaterialList's Card model (com.dexafree.materialList.model.Card).
package com.dexafree.materialList.model;

import android.content.Context;

/**
 * One entry of a MaterialListView. It carries a tag for the caller and whether it may be swiped
 * away; subclasses fill the card's view with their content.
 */
public abstract class Card {

    private final Context mContext;
    private Object mTag;
    private boolean mDismissible;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public boolean isDismissible() {
        return mDismissible;
    }

    public void setDismissible(boolean dismissible) {
        mDismissible = dismissible;
    }

    /**
     * Puts this card's content into the given view, replacing what it showed before.
     */
    public abstract void render(CardItemView view);
}
