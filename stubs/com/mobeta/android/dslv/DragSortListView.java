// Stand-in for DragSortListView (com.mobeta, not served): a ListView whose rows can be dragged to a
// new place, drawn as a floating copy while they move, and dropped through a DropListener; a row
// flung aside is handed to a RemoveListener. A DragSortController starts and drives the drag.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public interface FloatViewManager {
        View onCreateFloatView(int position);
        void onDragFloatView(View floatView, Point position, Point touch);
        void onDestroyFloatView(View floatView);
    }

    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private FloatViewManager mFloatViewManager;
    private boolean mDragEnabled = true;
    private View mFloatView;
    private int mSrcPos = -1;
    private int mFloatY;
    private int mTouchOffsetY;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        mFloatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    /** Lifts the row at the adapter position under a touch at y; false when dragging is off. */
    public boolean startDrag(int position, int y) {
        if (!mDragEnabled || mFloatViewManager == null || position < getHeaderViewsCount()) return false;
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) return false;
        mFloatView = mFloatViewManager.onCreateFloatView(position);
        if (mFloatView == null) return false;
        mFloatView.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        mFloatView.layout(0, 0, row.getWidth(), row.getHeight());
        mSrcPos = position;
        mTouchOffsetY = y - row.getTop();
        mFloatY = row.getTop();
        row.setVisibility(INVISIBLE);
        invalidate();
        return true;
    }

    public boolean isDragging() {
        return mFloatView != null;
    }

    public void moveFloatView(int x, int y) {
        if (mFloatView == null) return;
        mFloatY = y - mTouchOffsetY;
        mFloatViewManager.onDragFloatView(mFloatView, new Point(0, mFloatY), new Point(x, y));
        invalidate();
    }

    /** Drops the lifted row where the touch ended, or removes it when remove is true. */
    public void stopDrag(int y, boolean remove) {
        if (mFloatView == null) return;
        int intFrom = mSrcPos - getHeaderViewsCount();
        int intTo = pointToPosition(getWidth() / 2, y);
        if (intTo == INVALID_POSITION) intTo = (y < 0) ? getFirstVisiblePosition() : getLastVisiblePosition();
        intTo = Math.max(0, Math.min(intTo - getHeaderViewsCount(), getCount() - getHeaderViewsCount() - getFooterViewsCount() - 1));
        mFloatViewManager.onDestroyFloatView(mFloatView);
        mFloatView = null;
        mSrcPos = -1;
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setVisibility(VISIBLE);
        if (remove) {
            if (mRemoveListener != null) mRemoveListener.remove(intFrom);
        } else if (mDropListener != null) {
            mDropListener.drop(intFrom, intTo);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloatView != null) {
            canvas.save();
            canvas.translate(0, mFloatY);
            mFloatView.draw(canvas);
            canvas.restore();
        }
    }
}
