/*
 * Stand-in for the fast-scroll library (com.futuremind.recyclerfastscroll:fastscroll), which no
 * registry serves: a small working replacement with only the members the app uses.
 */
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A handle on the right edge that follows the RecyclerView's scroll position; dragging it scrolls
 * the list to the same proportion, and meanwhile a bubble left of it shows the section title when
 * the adapter is a SectionTitleProvider. Touches left of the handle pass through.
 */
public class FastScroller extends LinearLayout {

    private final View mHandle;
    private final TextView mBubble;
    private RecyclerView mRecyclerView;
    private boolean mDragging;

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.RIGHT | Gravity.TOP);
        float density = getResources().getDisplayMetrics().density;

        mBubble = new TextView(context);
        mBubble.setBackground(new ColorDrawable(0xFF00796B));
        mBubble.setTextColor(Color.WHITE);
        int padding = (int) (8 * density);
        mBubble.setPadding(padding, padding, padding, padding);
        mBubble.setVisibility(INVISIBLE);
        addView(mBubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mHandle = new View(context);
        mHandle.setBackground(new ColorDrawable(0xFF757575));
        addView(mHandle, new LayoutParams((int) (8 * density), (int) (48 * density)));
    }

    public void setRecyclerView(RecyclerView rv) {
        mRecyclerView = rv;
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mDragging) {
                    return;
                }
                int scrollable = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
                setHandlePosition(scrollable > 0 ? recyclerView.computeVerticalScrollOffset() / (float) scrollable : 0);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mRecyclerView == null || event.getX() < mHandle.getLeft()) {
                    return false;
                }
                mDragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                mBubble.setVisibility(VISIBLE);
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                mBubble.setVisibility(INVISIBLE);
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Scrolls the list so that the item at the touched fraction of this view's height is on top.
     */
    private void scrollTo(float y) {
        float fraction = Math.max(0, Math.min(1, y / getHeight()));
        setHandlePosition(fraction);
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count == 0) {
            return;
        }
        int position = Math.round(fraction * (count - 1));
        ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        if (adapter instanceof SectionTitleProvider) {
            mBubble.setText(((SectionTitleProvider) adapter).getSectionTitle(position));
        }
    }

    private void setHandlePosition(float fraction) {
        float handleY = (getHeight() - mHandle.getHeight()) * fraction;
        mHandle.setY(handleY);
        float bubbleY = handleY + (mHandle.getHeight() - mBubble.getHeight()) / 2f;
        mBubble.setY(Math.max(0, Math.min(getHeight() - mBubble.getHeight(), bubbleY)));
    }
}
