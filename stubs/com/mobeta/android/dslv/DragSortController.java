// Stand-in for DragSortListView's DragSortController (com.mobeta, not served): starts a drag when a
// row's drag handle is touched, moves it with the finger and drops it, or removes it when it is flung
// sideways and removing is on. As the float view manager it lifts a picture of the row.
package com.mobeta.android.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    public static final int ON_DOWN = 0;
    public static final int FLING_REMOVE = 1;

    private final DragSortListView mListView;
    private int mDragHandleId;
    private boolean mRemoveEnabled;
    private boolean mSortEnabled = true;
    private int mDragInitMode = ON_DOWN;
    private int mRemoveMode = FLING_REMOVE;
    private int mDownX;

    public DragSortController(DragSortListView listView) {
        mListView = listView;
    }

    public void setDragHandleId(int id) {
        mDragHandleId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        mRemoveEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        mSortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        mDragInitMode = mode;
    }

    public void setRemoveMode(int mode) {
        mRemoveMode = mode;
    }

    /** The adapter position whose drag handle is under (x, y), or -1. */
    private int handlePosition(int x, int y) {
        int intPosition = mListView.pointToPosition(x, y);
        if (intPosition == DragSortListView.INVALID_POSITION) return -1;
        View row = mListView.getChildAt(intPosition - mListView.getFirstVisiblePosition());
        View handle = (row == null) ? null : (mDragHandleId == 0 ? row : row.findViewById(mDragHandleId));
        if (handle == null || handle.getVisibility() != View.VISIBLE) return -1;
        Rect rect = new Rect();
        handle.getHitRect(rect);
        for (View v = (View) handle.getParent(); v != null && v != mListView; v = (View) v.getParent()) {
            rect.offset(v.getLeft(), v.getTop());
        }
        return rect.contains(x, y) ? intPosition : -1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                if (mSortEnabled && mDragInitMode == ON_DOWN && mListView.isDragEnabled()) {
                    int intPosition = handlePosition(x, y);
                    if (intPosition >= 0) return mListView.startDrag(intPosition, y);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mListView.isDragging()) return false;
                mListView.moveFloatView(x, y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mListView.isDragging()) return false;
                boolean bolRemove = mRemoveEnabled && mRemoveMode == FLING_REMOVE
                        && Math.abs(x - mDownX) > mListView.getWidth() / 2;
                mListView.stopDrag(y, bolRemove);
                return true;
        }
        return false;
    }

    @Override
    public View onCreateFloatView(int position) {
        View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
        if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        ImageView imageView = new ImageView(mListView.getContext());
        imageView.setImageBitmap(bitmap);
        imageView.setBackgroundColor(0x40808080);
        return imageView;
    }

    @Override
    public void onDragFloatView(View floatView, Point position, Point touch) {
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        ((ImageView) floatView).setImageDrawable(null);
    }
}
