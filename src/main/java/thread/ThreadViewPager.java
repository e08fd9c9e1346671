/*
 * A ViewPager whose swiping can be switched off. While disabled, both touch and intercept handling
 * return false, so dragging does not change pages and touches are left to the child views.
 */
package thread;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ThreadViewPager extends ViewPager {
	/**
	 * Swiping starts enabled and is changed only through setSwipeEnable.
	 */
	private boolean bolSwipeEnable = true; 
	
	public ThreadViewPager(Context context) {
		super(context);
	}	
	
	public ThreadViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return (bolSwipeEnable ? super.onTouchEvent(event) : false);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return (bolSwipeEnable ? super.onInterceptTouchEvent(event) : false);
	}
	
	public void setSwipeEnable(boolean bolEnable){
		this.bolSwipeEnable = bolEnable;
	}
}
