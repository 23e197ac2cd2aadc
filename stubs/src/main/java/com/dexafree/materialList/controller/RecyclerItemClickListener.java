// Stand-in for dexafree MaterialList's RecyclerItemClickListener (com.dexafree.materialList.controller.RecyclerItemClickListener).
package com.dexafree.materialList.controller;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dexafree.materialList.model.CardItemView;

/**
 * Turns taps and long presses on a card of a MaterialListView into calls with that card's view and
 * adapter position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(CardItemView view, int position);

        void onItemLongClick(CardItemView view, int position);
    }

    private final OnItemClickListener mListener;
    private final GestureDetector mGestureDetector;
    private RecyclerView mRecyclerView;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        mListener = listener;
        // A plain OnGestureListener, so that quick taps on two cards are two taps, not a double tap.
        mGestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = findCard(e);
                if (child != null) {
                    mListener.onItemLongClick((CardItemView) child, mRecyclerView.getChildAdapterPosition(child));
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    private View findCard(MotionEvent e) {
        if (mRecyclerView == null) {
            return null;
        }
        View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child instanceof CardItemView && mRecyclerView.getChildAdapterPosition(child) != RecyclerView.NO_POSITION) {
            return child;
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        mRecyclerView = rv;
        boolean tapped = mGestureDetector.onTouchEvent(e);
        View child = findCard(e);
        if (tapped && child != null) {
            mListener.onItemClick((CardItemView) child, rv.getChildAdapterPosition(child));
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
