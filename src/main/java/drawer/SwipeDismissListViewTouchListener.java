/*
 * Follows one gesture at a time on the list. ACTION_DOWN picks the row under the finger and
 * records the start point. MOVE becomes a swipe once the horizontal travel passes the touch slop
 * and is more than twice the vertical travel. UP or CANCEL then either reports the row to the
 * callbacks or slides it back. start() sets the per-gesture fields and finish() clears them, so a
 * gesture begun on a row that cannot be dismissed is ignored until the next DOWN. The scrolling
 * guard depends on the listener from makeScrollListener being attached to the same list.
 */
package drawer;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ドロワーのリスト(タブ・履歴・監視)の行を横にスワイプして削除するタッチリスナー
 * 行をその幅の半分より先まで動かすか、動かした向きに横へフリックすると削除(onDismiss)、
 * それ以外は行を元の位置に戻す。タップ・長押し・縦のスクロールはListViewに任せる
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /** 削除できる行の判定と、削除の処理 */
    public interface DismissCallbacks {
        /**
         * Asked on each ACTION_DOWN; returning false leaves all of that row's touches to the
         * ListView.
         */
        boolean canDismiss(int position);
        /**
         * Receives a one-element array holding the swiped row's adapter position, after that row's
         * translation has been reset to 0.
         */
        void onDismiss(ListView listView, int[] arrPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    /**
     * Touch slop and fling speeds come from the system, scaled for the screen: pixels, and pixels
     * per second.
     */
    private final int intTouchSlop;
    private final int intMinFlingVelocity;
    private final int intMaxFlingVelocity;

    private View mRowView;               // 指を置いた行
    private int intRowPosition;          // その行の位置
    private float floStartX;
    private float floStartY;
    private boolean bolSwiping = false;  // 行を横に動かしている
    private boolean bolScrolling = false; // リストを指でスクロールしている
    private VelocityTracker mVelocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        mListView = listView;
        mCallbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        intTouchSlop = configuration.getScaledTouchSlop();
        intMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        intMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /** リストのスクロール中は行をスワイプさせないためのスクロールリスナー */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int intScrollState) {
                // Only a finger-driven scroll blocks swiping; a fling or the idle state clears the
                // flag.
                bolScrolling = intScrollState == SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int intFirstVisibleItem, int intVisibleItemCount, int intTotalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int intAction = event.getActionMasked();
        if (intAction == MotionEvent.ACTION_DOWN) {
            start(event);
            // Returns false so the ListView still receives the DOWN and can handle taps, long
            // presses and scrolling if no swipe follows.
            return false;
        }
        // No row was picked on DOWN (list scrolling, invalid position or canDismiss false), so the
        // rest of the gesture goes to the list.
        if (mRowView == null) {
            return false;
        }
        mVelocityTracker.addMovement(event);
        float floMoveX = event.getRawX() - floStartX;

        if (intAction == MotionEvent.ACTION_MOVE && !bolScrolling) {
            // Example with a 16 px slop: 30 px across and 10 px down starts a swipe, since 10*2 =
            // 20 < 30. Moving 30 across and 20 down does not, since 40 > 30, and the list keeps
            // the gesture.
            if (!bolSwiping && Math.abs(floMoveX) > intTouchSlop
                    && Math.abs(event.getRawY() - floStartY) * 2 < Math.abs(floMoveX)) {
                bolSwiping = true;
                // ドロワーに横の動きを取られないようにし、行のタップ・長押しを取り消す
                mListView.requestDisallowInterceptTouchEvent(true);
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                mListView.onTouchEvent(cancel);
                // obtain hands out a pooled copy, so it is recycled once the list has seen it.
                cancel.recycle();
            }
            if (bolSwiping) {
                mRowView.setTranslationX(floMoveX);
            }
            // Moves are consumed only while swiping, so the list cannot scroll under a dragged
            // row; before that, moves still reach the list.
            return bolSwiping;
        }

        if (intAction == MotionEvent.ACTION_UP || intAction == MotionEvent.ACTION_CANCEL) {
            // Read before finish() clears the flag, so an UP that ends a swipe is consumed and the
            // list does not also treat it as a click.
            boolean bolHandled = bolSwiping;
            // A CANCEL never dismisses, even past the threshold; the row only slides back.
            if (bolSwiping && intAction == MotionEvent.ACTION_UP && isDismissed(floMoveX)) {
                // 行のViewは使い回されるので、位置を戻してから削除を知らせる
                mRowView.setTranslationX(0);
                mCallbacks.onDismiss(mListView, new int[] {intRowPosition});
            } else if (bolSwiping) {
                // The row slides back to its resting place over 150 ms.
                mRowView.animate().translationX(0).setDuration(150);
            }
            finish();
            return bolHandled;
        }
        return false;
    }

    /** 指を置いた行が削除できるなら、その行を動かす準備をする */
    private void start(MotionEvent event) {
        // Clears any leftover gesture, for example one whose UP never arrived, and recycles its
        // velocity tracker before a new one is obtained.
        finish();
        if (bolScrolling) {
            return;
        }
        int intPosition = mListView.pointToPosition((int) event.getX(), (int) event.getY());
        if (intPosition == ListView.INVALID_POSITION || !mCallbacks.canDismiss(intPosition)) {
            return;
        }
        // Child views exist only for visible rows, so the child index is the adapter position
        // minus the first visible position.
        mRowView = mListView.getChildAt(intPosition - mListView.getFirstVisiblePosition());
        intRowPosition = intPosition;
        floStartX = event.getRawX();
        floStartY = event.getRawY();
        mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
    }

    /** 行の幅の半分より先まで動かしたか、動かした向きに横へフリックしたら削除 */
    private boolean isDismissed(float floMoveX) {
        // Distance rule: for a 400 px row, moving more than 200 px either way dismisses, whatever
        // the speed.
        if (Math.abs(floMoveX) > mRowView.getWidth() / 2) {
            return true;
        }
        // Otherwise speed decides. The velocity is in px per second, capped at the maximum fling
        // speed. It must reach the minimum fling speed, be more horizontal than vertical, and
        // point the same way as the net movement. A flick back toward the start therefore returns
        // the row instead.
        mVelocityTracker.computeCurrentVelocity(1000, intMaxFlingVelocity);
        float floSpeedX = mVelocityTracker.getXVelocity();
        return Math.abs(floSpeedX) >= intMinFlingVelocity
                && Math.abs(mVelocityTracker.getYVelocity()) < Math.abs(floSpeedX)
                && (floSpeedX < 0) == (floMoveX < 0);
    }

    /** スワイプを終える */
    private void finish() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        // Clearing the row view is what makes later MOVE and UP events fall through to the list
        // until the next DOWN.
        mRowView = null;
        bolSwiping = false;
    }
}
