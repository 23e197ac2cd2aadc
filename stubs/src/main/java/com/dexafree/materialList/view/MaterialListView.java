// Stand-in for dexafree MaterialList's MaterialListView (com.dexafree.materialList.view.MaterialListView).
package com.dexafree.materialList.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.dexafree.materialList.controller.OnDismissCallback;
import com.dexafree.materialList.controller.RecyclerItemClickListener;
import com.dexafree.materialList.model.Card;
import com.dexafree.materialList.model.CardItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView that shows a list of cards. Dismissible cards can be swiped left or right: the
 * card is removed and the dismiss callback is told which card left and from where.
 */
public class MaterialListView extends RecyclerView {

    private final CardAdapter mAdapter = new CardAdapter();
    private OnDismissCallback mDismissCallback;

    public MaterialListView(Context context) {
        super(context);
        init();
    }

    public MaterialListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaterialListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setAdapter(mAdapter);
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                if (position == NO_POSITION || !mAdapter.mCards.get(position).isDismissible()) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, ViewHolder viewHolder, ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                if (position == NO_POSITION) {
                    return;
                }
                Card card = mAdapter.mCards.remove(position);
                mAdapter.notifyItemRemoved(position);
                if (mDismissCallback != null) {
                    mDismissCallback.onDismiss(card, position);
                }
            }
        }).attachToRecyclerView(this);
    }

    public void add(Card card) {
        mAdapter.mCards.add(card);
        mAdapter.notifyItemInserted(mAdapter.mCards.size() - 1);
    }

    public void clear() {
        mAdapter.mCards.clear();
        mAdapter.notifyDataSetChanged();
    }

    public void setOnDismissCallback(OnDismissCallback callback) {
        mDismissCallback = callback;
    }

    public void addOnItemTouchListener(RecyclerItemClickListener.OnItemClickListener listener) {
        addOnItemTouchListener(new RecyclerItemClickListener(getContext(), listener));
    }

    private static class CardAdapter extends Adapter<ViewHolder> {

        final List<Card> mCards = new ArrayList<>();

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CardItemView view = new CardItemView(parent.getContext());
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, parent.getResources().getDisplayMetrics());
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin / 2, margin, margin / 2);
            view.setLayoutParams(params);
            return new ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ((CardItemView) holder.itemView).build(mCards.get(position));
        }

        @Override
        public int getItemCount() {
            return mCards.size();
        }
    }
}
