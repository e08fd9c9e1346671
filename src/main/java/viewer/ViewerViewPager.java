/*
 * A ViewPager that reports taps and swipe progress to a listener and lets paging happen only when
 * the assigned image view allows it. onTouchEvent and onInterceptTouchEvent run the same sequence:
 * a tap test on release, recording the start point on press, handleMotionEvent for callbacks and
 * displacement, then a gate that decides whether the ViewPager's own handling runs.
 * mViewerImageView and the listener must be set before any touch, since both are used directly.
 */
package viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ViewerViewPager extends ViewPager
{
	protected OnItemClickListener mOnItemClickListener;
	
	/**
	 * Public fields assigned from outside to point at the current page's views; the web view may
	 * stay null.
	 */
	public ViewerImageView mViewerImageView;
	public ViewerUrlImageView.ViewerWebView mViewerWebView;
	
	/**
	 * Press position from handleMotionEvent, used to compute displacement on release.
	 */
	PointF mPointF;
	
	// スワイプ判定開始点
	private float floStartX;
	private float floStartY;
	/**
	 * Tap tolerance in pixels per axis.
	 */
	private static final int CLICK_ACTION_THRESHHOLD = 5;
	
	private boolean bolSwipeEnable = true;
	

	public ViewerViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ViewerViewPager(Context context)
	{
		super(context);
	}

	public interface OnItemClickListener
	{
		public void onItemClicked(View v, int intPosition);
		public void onStartSwipe(int intCurrentX, int intCurrentY);
		public void onFinishSwipe(int intCurrentX, int intCurrentY);
		public void onChangeSwipe(int intCurrentX, int intCurrentY);
	}
	
	/**
	 * Returns displacement only on ACTION_UP and null otherwise, e.g. press at (100,50) and
	 * release at (40,55) give {-60, 5}; on a move, onChangeSwipe can fire twice if both conditions
	 * hold.
	 */
	private float[] handleMotionEvent(MotionEvent ev) {
        // 手を触れたとき
		switch(ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mPointF = new PointF(ev.getX(0), ev.getY(0));
            mOnItemClickListener.onStartSwipe((int)ev.getX(0), (int)ev.getY(0));
            break;
            // 指を離したとき
        case MotionEvent.ACTION_UP:
        	mOnItemClickListener.onFinishSwipe((int)ev.getX(0), (int)ev.getY(0));
        	PointF curr = new PointF(ev.getX(0), ev.getY(0));
            return new float[] { curr.x - mPointF.x, curr.y - mPointF.y };
            // ドラッグ時
        case MotionEvent.ACTION_MOVE:
        	if(mViewerImageView.bolOnAllSide)
        	{
        		mOnItemClickListener.onChangeSwipe((int)ev.getX(0), (int)ev.getY(0));
        	}
        	// HTMLで実装している場合は、拡大率が初期状態と一致しているかだけ見る
        	// 一致している場合は、画像は自由に動けるものとみなす
        	if(mViewerWebView != null
        			&& mViewerWebView.isWebViewScaleFit()
        			)
        	{
        		mOnItemClickListener.onChangeSwipe((int)ev.getX(0), (int)ev.getY(0));
        	}
            break;
        }
        return null;
    }
	
	 // スワイプの有効を切り替える
    public void setSwipeEnable(boolean bolAvailable)
    {
    	// When false, every gate below returns false and the pager never handles the gesture
    	// itself.
    	bolSwipeEnable = bolAvailable;
    }
	
    @SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev)
    {
		switch(ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
			float floEndX = ev.getX();
	        float floEndY = ev.getY();
			// Compares with the start saved by the previous press; a tap reports the image view
			// and current page index.
			if (isAClick(floStartX, floEndX, floStartY, floEndY)) {
	        	if(mOnItemClickListener != null) {
	            	mOnItemClickListener.onItemClicked(mViewerImageView, getCurrentItem());
	        		}
	        	    } else {
		            super.onTouchEvent(ev);
	        	    }
			break;
		default :
			break;
		}
		// Runs after the release check so each press stores a fresh start point.
		switch(ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			floStartX = ev.getX();
        	floStartY = ev.getY();
            break;
		default :
			break;
	    }
	    
		float[] arrFloatDifference = handleMotionEvent(ev);
			
		boolean bolTouchEventResult;
		// If the image allows paging, swipe enablement alone decides; otherwise a release pages
		// only toward the edge the image touches, e.g. at the right edge a drag from x=300 to 120
		// gives -180 and pages, and other events pass while either edge is reached.
		if(mViewerImageView.isPagerScrollAvailable())
		{
			// 画像のスクロール状態に依らずスワイプできるので、ViewPager側でタッチイベント処理
			bolTouchEventResult = bolSwipeEnable && super.onTouchEvent(ev);
		}
		else
		{
			// 画像のスクロール状態を考慮し、スワイプできるかを判断する
			if(arrFloatDifference != null
					&& mViewerImageView.bolOnRightSide
					&& arrFloatDifference[0] < 0)
			{
				// 画像が右端に行ってる && 右にスワイプされてる
				bolTouchEventResult = bolSwipeEnable && super.onTouchEvent(ev);
			}
			else if(arrFloatDifference != null
					&& mViewerImageView.bolOnLeftSide
					&& arrFloatDifference[0] > 0)
			{
				// 画像が左端に行ってる && 左にスワイプされてる
				
				bolTouchEventResult = bolSwipeEnable && super.onTouchEvent(ev);
			}
			else if(arrFloatDifference == null
					&& (mViewerImageView.bolOnLeftSide
							|| mViewerImageView.bolOnRightSide))
			{
				// 移動してなくて、画像の端っこについてる
				bolTouchEventResult = bolSwipeEnable && super.onTouchEvent(ev);
			}
			else
			{
				// The image is mid-scroll or the drag points away from its reached edge, so the
				// image keeps the gesture.
				bolTouchEventResult = false;
			}
		}
		
		return bolTouchEventResult;
    }
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
    {
		switch(ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
			float endX = ev.getX();
	        float endY = ev.getY();
			if (isAClick(floStartX, endX, floStartY, endY)) {
	        	if(mOnItemClickListener != null) {
	            	mOnItemClickListener.onItemClicked(mViewerImageView, getCurrentItem());
	        		}
	        	    } else {
		            super.onInterceptTouchEvent(ev);
	        	    }
			break;
		default :
			break;
		}
		switch(ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			floStartX = ev.getX();
        	floStartY = ev.getY();
            break;
		default :
			break;
	    }
	    
		float[] arrFloatDifference = handleMotionEvent(ev);
			
		boolean bolTouchEventResult;
		if(mViewerImageView.isPagerScrollAvailable())
		{
			// 画像のスクロール状態に依らずスワイプできるので、ViewPager側でタッチイベント処理
			bolTouchEventResult = bolSwipeEnable && super.onInterceptTouchEvent(ev);
		}
		else
		{
			// 画像のスクロール状態を考慮し、スワイプできるかを判断する
			if(arrFloatDifference != null
					&& mViewerImageView.bolOnRightSide
					&& arrFloatDifference[0] < 0)
			{
				// 画像が右端に行ってる && 右にスワイプされてる
				bolTouchEventResult = bolSwipeEnable && super.onInterceptTouchEvent(ev);
			}
			else if(arrFloatDifference != null
					&& mViewerImageView.bolOnLeftSide
					&& arrFloatDifference[0] > 0)
			{
				// 画像が左端に行ってる && 左にスワイプされてる
				
				bolTouchEventResult = bolSwipeEnable && super.onInterceptTouchEvent(ev);
			}
			else if(arrFloatDifference == null
					&& (mViewerImageView.bolOnLeftSide
							|| mViewerImageView.bolOnRightSide))
			{
				// 移動してなくて、画像の端っこについてる
				bolTouchEventResult = bolSwipeEnable && super.onInterceptTouchEvent(ev);
			}
			else
			{
				bolTouchEventResult = false;
			}
		}
		
		return bolTouchEventResult;
	}
	
	private boolean isAClick(float startX, float endX, float startY, float endY) {
	    float floDifferenceX = Math.abs(startX - endX);
	    float floDifferenceY = Math.abs(startY - endY);
	    // Strictly more than 5 on either axis is a drag; e.g. (10,10) to (15,14) still counts as a
	    // click.
	    if (floDifferenceX > CLICK_ACTION_THRESHHOLD/* =5 */ || floDifferenceY > CLICK_ACTION_THRESHHOLD) {
	        return false;
	    }
	    return true;
	}
	
	public void setOnItemClickListener(OnItemClickListener mOnItemClickListener)
	{
		// Needed for taps and before any press, release or move reaches handleMotionEvent.
		this.mOnItemClickListener = mOnItemClickListener;
	}
}
