// Stand-in for HorizontalListView (com.devsmart, not served): an AdapterView that lays its adapter's
// views out side by side, scrolls them sideways with the finger, follows notifyDataSetChanged and
// delivers item clicks and long clicks.
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    private int mScrollX;
    private final GestureDetector mGesture;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillViews();
        }

        @Override
        public void onInvalidated() {
            fillViews();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollByX((int) dx);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                int i = childAt(e);
                if (i >= 0) performItemClick(getChildAt(i), i, mAdapter.getItemId(i));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int i = childAt(e);
                if (i >= 0 && getOnItemLongClickListener() != null) {
                    getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, getChildAt(i), i, mAdapter.getItemId(i));
                }
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null) mAdapter.registerDataSetObserver(mObserver);
        mScrollX = 0;
        fillViews();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /** Makes one child view for each adapter item, reusing the old views. */
    private void fillViews() {
        int intCount = (mAdapter == null) ? 0 : mAdapter.getCount();
        for (int i = 0; i < intCount; i++) {
            View old = (i < getChildCount()) ? getChildAt(i) : null;
            View view = mAdapter.getView(i, old, this);
            if (view != old) {
                if (old != null) removeViewInLayout(old);
                LayoutParams params = view.getLayoutParams();
                if (params == null) params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                addViewInLayout(view, i, params, true);
            }
        }
        while (getChildCount() > intCount) removeViewInLayout(getChildAt(getChildCount() - 1));
        requestLayout();
        invalidate();
    }

    private int contentWidth() {
        return getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getRight() + mScrollX;
    }

    private void scrollByX(int dx) {
        mScrollX = Math.max(0, Math.min(mScrollX + dx, Math.max(0, contentWidth() - getWidth())));
        requestLayout();
    }

    private int childAt(MotionEvent e) {
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).getHitRect(rect);
            if (rect.contains((int) e.getX(), (int) e.getY())) return i;
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int intHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int intMaxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            int intWidthSpec = (params.width > 0) ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int intHeightSpec = (params.height > 0) ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || params.height == LayoutParams.WRAP_CONTENT)
                    ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(intHeight, MeasureSpec.EXACTLY);
            child.measure(intWidthSpec, intHeightSpec);
            intMaxHeight = Math.max(intMaxHeight, child.getMeasuredHeight());
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            setMeasuredDimension(getMeasuredWidth(), intMaxHeight + getPaddingTop() + getPaddingBottom());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft() - mScrollX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return mGesture.onTouchEvent(ev) | super.dispatchTouchEvent(ev);
    }
}
