/*
 * Holds the image URLs and their sizes side by side and sizes the pager from the URL list. Each
 * page object is the page's View itself. Subclasses supply instantiateItem and should add the
 * returned View to the container, because destroyItem removes the object as a View and
 * isViewFromObject compares by identity.
 */
package viewer;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ビュアーのページャー用アダプターの基本部分
 * 画像URLとその[幅, 高さ]を位置ごとに持ち、表示中の位置を覚えて変わったことを知らせる
 */
public abstract class ViewerBasePagerAdapter extends PagerAdapter
{
	protected Context mContext;
	protected List<String> mResources;
	/**
	 * Indexed like mResources but never read in this class.
	 */
	protected List<Integer[]> mResourcesSize;
	
	// 表示中の位置(まだ表示していなければ-1)
	private int mCurrentPosition = -1;
	private OnItemChangeListener mOnItemChangeListener;
	
	public ViewerBasePagerAdapter(Context context, List<String> resources, List<Integer[]> resourcesSize)
	{
		mContext = context;
		mResources = resources;
		mResourcesSize = resourcesSize;
	}
	
	public interface OnItemChangeListener
	{
		void onItemChange(int position);
	}
	
	@Override
	public int getCount()
	{
		return mResources.size();
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		super.setPrimaryItem(container, position, object);
		// The pager calls setPrimaryItem on every layout pass, so the comparison turns repeated
		// calls into one notification per change. The first page shown is always reported, because
		// the field starts at -1. A listener set later misses changes made before it.
		if(mCurrentPosition != position)
		{
			mCurrentPosition = position;
			if(mOnItemChangeListener != null)
			{
				mOnItemChangeListener.onItemChange(position);
			}
		}
	}
	
	public int getCurrentPosition()
	{
		// Returns -1 until the pager has made a page primary.
		return mCurrentPosition;
	}
	
	public void setOnItemChangeListener(OnItemChangeListener listener)
	{
		mOnItemChangeListener = listener;
	}
}
