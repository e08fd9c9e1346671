package drawer;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListViewの行を横にスワイプして削除するタッチリスナー
 * 行の幅の半分を超えて動かすか、横にフリックすると削除(onDismiss)、それ以外は元の位置に戻す
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    private ListView mListView;
    private DismissCallbacks mCallbacks;
    private int intSlop;
    private int intMinFlingVelocity;
    private int intMaxFlingVelocity;

    // スワイプ中の行
    private View mDownView;
    private int intDownPosition;
    private float floDownX;
    private float floDownY;
    private boolean bolSwiping = false;
    // リストのスクロール中はスワイプしない
    private boolean bolPaused = false;
    private VelocityTracker mVelocityTracker;

    public interface DismissCallbacks {
        boolean canDismiss(int position);
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(listView.getContext());
        intSlop = viewConfiguration.getScaledTouchSlop();
        intMinFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity() * 16;
        intMaxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();
        mListView = listView;
        mCallbacks = callbacks;
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                bolPaused = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (bolPaused) {
                    return false;
                }
                int intPosition = mListView.pointToPosition((int) motionEvent.getX(), (int) motionEvent.getY());
                if (intPosition != ListView.INVALID_POSITION && mCallbacks.canDismiss(intPosition)) {
                    mDownView = mListView.getChildAt(intPosition - mListView.getFirstVisiblePosition());
                    intDownPosition = intPosition;
                    floDownX = motionEvent.getRawX();
                    floDownY = motionEvent.getRawY();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(motionEvent);
                }
                // タップ・長押し・スクロールはListViewに任せる
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mDownView == null || bolPaused) {
                    break;
                }
                mVelocityTracker.addMovement(motionEvent);
                float floDeltaX = motionEvent.getRawX() - floDownX;
                float floDeltaY = motionEvent.getRawY() - floDownY;
                if (!bolSwiping && Math.abs(floDeltaX) > intSlop && Math.abs(floDeltaY) < Math.abs(floDeltaX) / 2) {
                    bolSwiping = true;
                    // ドロワーなど親に横の動きを取られないようにし、行のタップ・長押しを取り消す
                    mListView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (bolSwiping) {
                    mDownView.setTranslationX(floDeltaX);
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null || mDownView == null) {
                    break;
                }
                boolean bolWasSwiping = bolSwiping;
                float floDeltaX = motionEvent.getRawX() - floDownX;
                mVelocityTracker.addMovement(motionEvent);
                mVelocityTracker.computeCurrentVelocity(1000);
                float floVelocityX = mVelocityTracker.getXVelocity();
                float floVelocityY = mVelocityTracker.getYVelocity();
                // 行の幅の半分を超えたか、動かした向きに横へフリックしたら削除
                boolean bolDismiss = Math.abs(floDeltaX) > mListView.getWidth() / 2
                        || (Math.abs(floVelocityX) >= intMinFlingVelocity
                                && Math.abs(floVelocityX) <= intMaxFlingVelocity
                                && Math.abs(floVelocityY) < Math.abs(floVelocityX)
                                && (floVelocityX < 0) == (floDeltaX < 0));
                if (bolSwiping && bolDismiss) {
                    // 行のViewは使い回されるので位置を戻してから知らせる
                    mDownView.setTranslationX(0);
                    mCallbacks.onDismiss(mListView, new int[] {intDownPosition});
                } else if (bolSwiping) {
                    mDownView.animate().translationX(0).setDuration(150);
                }
                reset();
                return bolWasSwiping;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mDownView != null && bolSwiping) {
                    mDownView.animate().translationX(0).setDuration(150);
                }
                reset();
                break;
            }
        }
        return false;
    }

    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownView = null;
        bolSwiping = false;
    }
}
