/*
 * Pager adapter that builds one ViewerUrlImageView per page from the URL and size lists, loading
 * it at creation when preload is on, or else when it becomes the primary page. setPrimaryItem uses
 * mCurrentPosition so its work runs once per page change: it loads if needed, hands the page's web
 * and image views to the ViewerViewPager, resumes it and pauses the previous video page. Pages
 * whose URL contains ".webm" or ".mp4" count as video.
 */
package viewer;

import android.content.Context;
import android.view.ViewGroup;

import java.util.List;

public class ViewerViewPagerAdapter extends ViewerBasePagerAdapter {

    // 當前頁位置
    private int mCurrentPosition = -1;
    // 預載
    private boolean bolPreload = true;
    // WebM 切換播放 Mp4
    private boolean bolWebMSwitchMp4 = false;
    // 當前觸控視圖
    public ViewerUrlImageView urlViewerImageViewCurrent = null;
    // 最後觸控視圖
    public ViewerUrlImageView urlViewerImageViewRecent = null;

    public ViewerViewPagerAdapter(Context context, List<String> resources, List<Integer[]> resourcesSize) {
        super(context, resources, resourcesSize);
    }

    @Override
    public Object instantiateItem(ViewGroup viewPager, int position) {

        ViewerUrlImageView urlViewerImageView = new ViewerUrlImageView(mContext);
        // Each position needs a size entry holding at least two values, read by index 0 and 1.
        urlViewerImageView.setSize(mResourcesSize.get(position)[0], mResourcesSize.get(position)[1]);
        urlViewerImageView.setUrl(mResources.get(position));
        urlViewerImageView.setWebMSwitchMp4(bolWebMSwitchMp4);
        if (bolPreload) urlViewerImageView.load();
        // Both -1 values are MATCH_PARENT, so the page fills the pager.
        urlViewerImageView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        viewPager.addView(urlViewerImageView, 0);
        return urlViewerImageView;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager calls setPrimaryItem many times for the same page, so this guard makes loading
        // and pause/resume happen once per change.
        if (mCurrentPosition != position) {
            ViewerUrlImageView urlViewerImageView = (ViewerUrlImageView) object;

            urlViewerImageView.setWebMSwitchMp4(bolWebMSwitchMp4);
            // With preload off this loads every time the page becomes primary again; with preload
            // on it loads only pages not yet loaded.
            if (!bolPreload) urlViewerImageView.load();
            if (bolPreload && !urlViewerImageView.bolLoaded) urlViewerImageView.load();

            ((ViewerViewPager) container).mViewerWebView = urlViewerImageView.getViewerWebView();
            ((ViewerViewPager) container).mViewerImageView = urlViewerImageView.getViewerImageView();

            urlViewerImageView.resumeWebView();
            // Recent still holds the previous page here, e.g. swiping from page 2 to 3 pauses page
            // 2's video before both fields move to page 3.
            if (urlViewerImageViewRecent != null && isVideoUrl(urlViewerImageViewRecent.strTargetImageUrl))
                urlViewerImageViewRecent.pauseWebView();
            urlViewerImageViewCurrent = urlViewerImageView;
            urlViewerImageViewRecent = urlViewerImageView;
            mCurrentPosition = position;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        ViewerUrlImageView urlViewerImageView = (ViewerUrlImageView) object;
        // The current page goes only when the adapter is set again (reload); its new page must
        // pass the guard in setPrimaryItem to load.
        if (position == mCurrentPosition) mCurrentPosition = -1;
        // Pausing stops a video page that leaves the pager from playing on.
        if (isVideoUrl(urlViewerImageView.strTargetImageUrl)) urlViewerImageView.pauseWebView();
    }

    // 恢復觸控 WebView
    public void resumeCurrentTouchWebView() {
        if (urlViewerImageViewCurrent != null && isVideoUrl(urlViewerImageViewCurrent.strTargetImageUrl))
            urlViewerImageViewCurrent.resumeWebView();
    }

    // 暫停觸控 WebView
    public void pauseCurrentTouchWebView() {
        if (urlViewerImageViewCurrent != null && isVideoUrl(urlViewerImageViewCurrent.strTargetImageUrl))
            urlViewerImageViewCurrent.pauseWebView();
    }

    // 設定 預載
    public void setPreload(boolean bolValue) {
        // Only pages created or made primary after this call see the new value.
        this.bolPreload = bolValue;
    }

    // 設定 WebM 切換播放 Mp4
    public void setWebMSwitchMp4(boolean bolValue) {
        this.bolWebMSwitchMp4 = bolValue;
    }

    // 判斷影片 URL
    private boolean isVideoUrl(String strUrl) {
        // Matches the extension anywhere in the URL, so "a.mp4?x=1" counts; a null URL throws.
        return strUrl.indexOf(".webm") != -1 || strUrl.indexOf(".mp4") != -1;
    }

}
