/*
 * A RelativeLayout that shows one remote image or video, starting with a large indeterminate
 * progress bar and an image view stacked as children. Callers set the URL, and optionally the size
 * and the webm-to-mp4 switch, before load(). load() picks a path from the URL's last dot-separated
 * extension: gif, webm and mp4 go to a WebView fed with generated HTML, and anything else goes
 * through Picasso into the image view. Bitmaps larger than a memory-dependent side limit are
 * scaled down on a background task before display. The web view's pause state and zoom scale are
 * tracked in fields for later resume and scale-fit checks.
 */
package viewer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.UUID;

import jp.zallatro.futabaviewer.R;

/**
 * URLから画像を読み込むImageView
 */
public class ViewerUrlImageView extends RelativeLayout {

	protected ViewerImageView mViewerImageView;
	/**
	 * Created once in setupLoadingImageView and reused; keeping it in a field gives Picasso's
	 * weakly held target a strong reference while the download runs.
	 */
	private Target mTargetHolder;
	protected ProgressBar mProgressBar;
	protected Context mContext;
	
	
	protected ViewerWebView mViewerWebView;
	
	/* =================
	 * 各種フィールド
	 * ================= */
	public int intWidth;
	/**
	 * intWidth and intHeight are set through setSize and read only by loadWebView to choose which
	 * axis the picture fills.
	 */
	public int intHeight;
	private String strHtml = "";
	/**
	 * Longest allowed bitmap side in pixels; handleLoadedBitmap lowers it to 2000 on devices under
	 * 1.2 GiB, and nothing here raises it back.
	 */
	private int intMaxLength = 4096;
	/**
	 * Set by load() once a path is chosen, so later calls do nothing; it is never reset in this
	 * class.
	 */
	public boolean bolLoaded = false;
	/**
	 * Lets resumeWebView call onResume only after pauseWebView has really paused the web view.
	 */
	public boolean bolPaused = false;

	public String strTargetImageUrl;

	/**
	 * When true, a .webm URL is played from the same URL with .mp4 in the video source tag.
	 */
	private boolean bolWebMSwitchMp4 = false;

	/**
	 * Random identifier created once per instance at construction.
	 */
	public String uuid = UUID.randomUUID().toString();

	public ViewerUrlImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}



	public ViewerUrlImageView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public ViewerWebView getViewerWebView()
	{
		return mViewerWebView;
	}
	
	public ViewerImageView getViewerImageView()
	{
		return mViewerImageView;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// The HTML fit rule depends on orientation, so the page is rebuilt; loadWebView does
		// nothing until a web view exists.
		loadWebView();
	}

	protected void init() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		// The bar is vertically centred with 30px side margins and added before the image view, so
		// the full-size image view is drawn above it.
		params.setMargins(30, 0, 30, 0);

		mProgressBar = new ProgressBar(mContext, null,
				android.R.attr.progressBarStyleLarge);
		mProgressBar.setLayoutParams(params);
		mProgressBar.setIndeterminate(true);

		/*
		 * ViewerUrlImageViewの子に進捗バーとImageViewを持たせる
		 */
		addView(mProgressBar);
		
		RelativeLayout.LayoutParams paramsFull = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		mViewerImageView = new ViewerImageView(mContext);
		mViewerImageView.setLayoutParams(paramsFull);
		addView(mViewerImageView);
		
	}

	/**
	 * 対象画像のURLをセットする
	 * 
	 * @param strImageUrl
	 */
	public void setUrl(String strImageUrl) {
		strTargetImageUrl = strImageUrl;
	}
	
	public void setWebMSwitchMp4(boolean bolValue)
	{
		bolWebMSwitchMp4 = bolValue;
	}

	/**
	 * 画像をロードする
	 */
	public void load()
	{
		if(!bolLoaded)
		{
			// Splits on literal dots and takes the last piece, e.g. ".../123.GIF" gives "gif" and
			// goes to the web view; a URL with no dot yields the whole string and takes the image
			// path. setUrl must have been called first.
			String[] arrString = this.strTargetImageUrl.split("\\.");
			String strExt = arrString[arrString.length - 1];
			
			strExt = strExt.toLowerCase(Locale.JAPANESE);
			
			if(!strExt.equals("gif")
					&& !strExt.equals("webm")
					&& !strExt.equals("mp4")
					)
			{
				setupLoadingImageView();
			}
			else
			{
				setupLoadingWebView();
			}

			// Set after the path is chosen, whatever the later download result.
			bolLoaded = true;
		}
	}
	
	/**
	 * 画像のサイズをセットする
	 * @param intWidth
	 * @param intHeight
	 */
	public void setSize(int intWidth, int intHeight)
	{
		this.intWidth = intWidth;
		this.intHeight = intHeight;
	}
	
	/**
	 * WebViewによる画像ロードを行う
	 */
	public void setupLoadingWebView() {
		
		// 進捗バーを消す
		mProgressBar.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		mViewerWebView = new ViewerWebView(mContext);
		
		mViewerWebView.setLayoutParams(params);
		
		// 背景色を黒にしとく
		mViewerWebView.setBackgroundColor(Color.BLACK);
		
		// ViewerUrlImageViewに登録
		addView(mViewerWebView);
		
		// 縮小サイズで表示する
		mViewerWebView.setInitialScale(100);
		// スクロールバーを非表示にする
		mViewerWebView.setVerticalScrollBarEnabled(false);
		
		WebSettings webSettings = mViewerWebView.getSettings();
		
		// WebView内のコンテンツを、WebViewの横幅に収まるよう調整する
		webSettings.setLoadWithOverviewMode(true);
		// Wide viewport plus overview mode makes the page lay out at the view's width instead of a
		// narrow mobile width.
		webSettings.setUseWideViewPort(true);
		webSettings.setBlockNetworkImage(false);
		
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		
		webSettings.setAppCacheEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		
		mViewerWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onScaleChanged(WebView view, float floOldScale,
					float floNewScale) {

				// Zero means not yet recorded, so the old scale of the first change becomes the
				// baseline; the current scale is updated on every change, and isWebViewScaleFit
				// compares the two.
				if (mViewerWebView.floInitWebViewScalse == 0) {
					mViewerWebView.floInitWebViewScalse = floOldScale;
				}
				
				mViewerWebView.floCurrentWebViewScalse = floNewScale;
			}
		});
		
		mViewerWebView.setWebChromeClient(new WebChromeClient() {
			@Override
            public void onProgressChanged(WebView view, int progress) {
			}
		});
		
		mViewerWebView.setOnOverScrollListener(new OnOverScrolledListener() {
			@Override
			public void onOverScrolled(int scrollX, int scrollY,
					boolean clampedX, boolean clampedY) {
			}
		});
		
		// Runs last, after every setting and client is in place.
		loadWebView();
	}
	
	/**
	 * WebViewにHTML文字列をロードする
	 */
	public void loadWebView()
	{
		if(mViewerWebView != null)
		{
			String strSize = "";
			switch (this.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				// 縦画面だった場合
				// 画像の縦横比が1.4を超える場合は縦幅に合わせる
				strSize = "width: 100%;";
				// Portrait fits width unless the image is over 1.4 times taller than wide, e.g.
				// 1000x1500 gives 1.5 and fits height; float division means a zero width gives
				// Infinity rather than an exception.
				if(intHeight > intWidth)
				{
					if((intHeight / (float)intWidth) > 1.4)
					{
						strSize = "height: 100%;";
					}
				}
				break;
			// Landscape and any other orientation fit height unless the image is over 2.5 times
			// wider than tall, e.g. 3000x1000 gives 3.0 and fits width.
			case Configuration.ORIENTATION_LANDSCAPE:
			default:
				// 横画面だった場合
				// 画像の横縦比が2.5を超える場合は横幅に合わせる
				strSize = "height: 100%;";
				if(intWidth > intHeight)
				{
					if((intWidth / (float)intHeight) > 2.5)
					{
						strSize = "width: 100%;";
					}
				}
				break;
			}
			
			String strGraphicHtml = "";
			// This tests for the substrings anywhere in the URL, not only the extension, so a gif
			// URL gets an img tag and webm or mp4 gets a video tag.
			if(strTargetImageUrl.indexOf(".webm") == -1
					&& strTargetImageUrl.indexOf(".mp4") == -1
					)
			{
				/* ======================
				 * 画像を整形する
				 * strSizeはwidth: 100%;などとなる
				 * ====================== */
				String strStyle = "position: absolute; top: 0; bottom: 0; left: 0; right: 0; margin: auto; "
						+ strSize + " max-width: 100%; max-height: 100%;";
				
				// htmlEncode escapes quotes and angle brackets so the URL cannot break out of the
				// attribute.
				strGraphicHtml = "<img src=\"" + TextUtils.htmlEncode(strTargetImageUrl) + "\" style=\""
						+ strStyle + "\" />\n";
			}
			else
			{
				String strVideoUrl = strTargetImageUrl;
				if(bolWebMSwitchMp4 
						&& strTargetImageUrl.indexOf(".webm") != -1
						)
				{
					strVideoUrl = strTargetImageUrl.replace(".webm", ".mp4");
				}
				
				// 動画を整形する
				// サムネイルと同じ名前を付ける
				boolean bolWebM = strTargetImageUrl.indexOf(".webm") != -1 ? true : false;
				// The thumbnail name comes from the original URL, assumed to end with the
				// extension: strip 5 or 4 characters, append "s.jpg", swap "src/" for "thumb/",
				// e.g. ".../src/123.webm" becomes ".../thumb/123s.jpg".
				int intSubIndex = bolWebM ? 5 : 4;
				
				String strThumbUrl = strTargetImageUrl.substring(0, strTargetImageUrl.length() - intSubIndex);
				strThumbUrl += "s.jpg";
				strThumbUrl = strThumbUrl.replace("src/", "thumb/");
				
				String strVideoSrcTag = "";
				
				if(bolWebM)
				{
					strVideoSrcTag = "<source src=\"" + TextUtils.htmlEncode(strVideoUrl) + "\" type=\"video/webm\" />\n";
				}
				else
				{
					strVideoSrcTag = "<source src=\"" + TextUtils.htmlEncode(strVideoUrl) + "\" type=\"video/mp4\" />\n";
				}
				
				/* ======================
				 * 動画を整形する
				 * ====================== */
				String strStyle = "position: absolute; top: 0; bottom: 0; left: 0; right: 0; margin: auto; width: 100%; height: 100%; max-width: 100%; max-height: 100%; z-index: 0;";
				
				// A transparent div over the centre 30% sits above the video (z-index 99) and
				// toggles play and pause; the played flag tracks only taps on that div.
				strGraphicHtml = "<video id=\"player\" poster=\"" + TextUtils.htmlEncode(strThumbUrl) + "\" style=\"" + strStyle + "\" controls loop>"
						+ strVideoSrcTag
						+ "</video>\n"
						+ "<div onclick=\"playVideo();\" style=\"position: absolute; top: 0; bottom: 0; left: 0; right: 0; margin: auto; width: 30%; height: 30%; z-index: 99; background-color: white; opacity: 0.0;\"></div>"
						+ "<script type=\"text/javascript\">"
						+ "var played = false;"
						+ "function playVideo() {"
						+ "\tif(played) { document.getElementById(\"player\").pause(); played = false; }"
						+  "\telse\t{ document.getElementById(\"player\").play(); played = true; }"
						+ "}"
						+ "</script>"
						;
			}
			
			// The viewport allows pinch zoom from 1x up to 5x.
			strHtml = "<!DOCTYPE html><html lang=\"ja\"><head><meta charset=\"UTF-8\"><title></title><meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,minimum-scale=1.0,maximum-scale=5.0,user-scalable=yes\"></head><body " +
            				"textcolor=\"#000000\" " +
            				"bgcolor=\"#000000\"" +
            				">" 
            				+ strGraphicHtml
            				+ "</body></html>";
            		
			// The page has no base URL, so image, video and poster sources must be absolute.
			mViewerWebView.loadDataWithBaseURL(null, strHtml, "text/html", "UTF-8", null);
		}
	}
	
	public void resumeWebView()
	{
		// Only resumes after a pause, so repeated calls do not call onResume twice.
		if(mViewerWebView != null 
				&& bolPaused
				)
		{
			bolPaused = false;
			mViewerWebView.onResume();
		}
	}
	
	public void pauseWebView()
	{
		if(mViewerWebView != null)
		{
			bolPaused = true;
			mViewerWebView.onPause();
		}
	}
	
	/**
	 * 画像ロードを行う
	 */
	public void setupLoadingImageView() {
		if (mTargetHolder == null) {
			mTargetHolder = new Target() {
				@Override
				public void onPrepareLoad(Drawable drawable) {
				}

				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					
					handleLoadedBitmap(bitmap);
				}

				@Override
				public void onBitmapFailed(Drawable drawable) {
					// エラー画像を表示する
					mProgressBar.setVisibility(GONE);

					// On failure the bundled no_photo image is shown centred at its own size.
					mViewerImageView.setScaleType(ScaleType.CENTER);
					Bitmap bitmap = BitmapFactory.decodeResource(
							getResources(), R.drawable.no_photo);
					mViewerImageView.setImageBitmap(bitmap);
				}
			};
		}

		Picasso.with(mContext).load(strTargetImageUrl).into(mTargetHolder);
	}
	
	/**
	 * Chooses between showing the bitmap directly and scaling it first; in the scaling case the
	 * progress bar stays until the task posts its result.
	 */
	public void handleLoadedBitmap(Bitmap bitmap)
	{
		// 端末の総メモリを測る
		ActivityManager actManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        long totalMemory = memInfo.totalMem;
        // The threshold is 1.2 * 1024^3, about 1288490189 bytes of total device RAM.
        if(totalMemory < (1.2 * 1024 * 1024 * 1024))
        {
        	// 1.2GB未満の場合
        	intMaxLength = 2000;
        }
		
		if(bitmap.getWidth() > intMaxLength
				|| bitmap.getHeight() > intMaxLength)
		{
			// 画像をintMaxLength以内に縮める
			new BitmapStretchAsyncTask().execute(bitmap);
		}
		else
		{
			// 進捗バーを消す
			mProgressBar.setVisibility(GONE);

			// MATRIX leaves positioning to the image view's own matrix.
			mViewerImageView.setScaleType(ScaleType.MATRIX);
			mViewerImageView.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * ImageViewのスケールタイプを指定する
	 */
	public void setScaleType(ScaleType scaleType)
	{
		mViewerImageView.setScaleType(scaleType);
	}
	
	
	/**
	 * 画像をダウンロードし、進捗監視を行う
	 *
	 */
	public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... strings) {
			String strUrl = strings[0];
			Bitmap bitmap = null;
			try {
				URL url = new URL(strUrl);

				URLConnection conn = url.openConnection();
				conn.connect();

				InputStream inputStream = conn.getInputStream();
				// getContentLength returns -1 when the server sends no length; the value is passed
				// to the wrapper as is.
				int intTotalLength = conn.getContentLength(); // 取得するファイルの全体のサイズ
				
				ViewerInputStreamWrapper inputStreamWrapper = new ViewerInputStreamWrapper(inputStream, 8192, intTotalLength);
				inputStreamWrapper
						.setProgressListener(new ViewerInputStreamWrapper.InputStreamProgressListener() {
							@Override
							public void onProgress(float progressValue,
									long bytesLoaded, long bytesTotal) {
								// Fraction to percent, e.g. 0.42 becomes 42, delivered to
								// onProgressUpdate on the UI thread.
								publishProgress((int) (progressValue * 100));
							}
						});

				// Bitmapを取得
				bitmap = BitmapFactory.decodeStream(inputStreamWrapper);

				inputStreamWrapper.close();
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			
			if(bitmap == null)
			{
				mViewerImageView.setScaleType(ScaleType.CENTER);
				Bitmap bitmapNoPhoto = BitmapFactory.decodeResource(
						getResources(), R.drawable.no_photo);
				mViewerImageView.setImageBitmap(bitmapNoPhoto);
			}
			else
			{
				mViewerImageView.setScaleType(ScaleType.MATRIX);
				mViewerImageView.setImageBitmap(bitmap);
			}

			// Both outcomes make the image view visible and hide the bar.
			mViewerImageView.setVisibility(VISIBLE);
			mProgressBar.setVisibility(GONE);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// 進捗バーを更新
			mProgressBar.setProgress(progress[0]);
		}
	}
	
	
	/**
	 * WebViewにリスナーを設置し、HTML表示時にOverScrollListerを使う用
	 *
	 */
	public class ViewerWebView extends WebView
	{
		private float floInitWebViewScalse = 0.0f;
		private float floCurrentWebViewScalse = 0.0f;
		
		public ViewerWebView(Context context)
		{
			super(context);
		}
		
		public ViewerWebView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}
		
		public ViewerWebView(Context context, AttributeSet attrs, int intDefStyle)
		{
			super(context, attrs, intDefStyle);
		}
		
		/**
		 * WebViewの拡大率が、初期状態と一致しているか調べる
		 * 
		 * @return
		 */
		public boolean isWebViewScaleFit()
		{
			// Exact float equality; true before any zoom since both fields start at 0.
			return (floInitWebViewScalse == floCurrentWebViewScalse);
		}
		
	    // コールバック用のメンバ
	    private OnOverScrolledListener callback;
	 
	    //コールバックメソッドをオーバライド
	    @Override
	    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
	 
	        //呼び出し
	        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	 
	        // コールバック呼び出し
	        if (callback != null) {
	            // The listener runs after the default over-scroll handling.
	            callback.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	        }
	    }
	 
	    // リスナーを設定する
	    public void setOnOverScrollListener(OnOverScrolledListener onScrollChangedCallback) {
	        this.callback = onScrollChangedCallback;
	    }
		
	}
	
	/**
	 * Bitmap幅 or 高さがintMaxLengthを超えるものを縮める
	 *
	 */
	public class BitmapStretchAsyncTask extends AsyncTask<Bitmap, Integer, Bitmap>
	{
		@Override
		protected Bitmap doInBackground(Bitmap... params) {
			Bitmap bitmapRaw = params[0];
			Bitmap bitmapStretch = null;
			int intRawWidth = bitmapRaw.getWidth();
			int intRawHeight = bitmapRaw.getHeight();
			int intStretchWidth;
			int intStretchHeight;
			
			if(intRawWidth > intRawHeight)
			{
				intStretchWidth = intMaxLength;
				intStretchHeight = intMaxLength * intRawHeight / intRawWidth;
			}
			else if(intRawHeight > intRawWidth)
			{
				intStretchWidth = intMaxLength * intRawWidth / intRawHeight;
				intStretchHeight = intMaxLength;
			}
			else
			{
				intStretchWidth = intMaxLength;
				intStretchHeight = intMaxLength;
			}
			
			// The last argument enables bilinear filtering for smoother downscaling.
			bitmapStretch = Bitmap.createScaledBitmap(bitmapRaw, intStretchWidth, intStretchHeight, true);
			
			return bitmapStretch;
		}
			
		/**
		 * Runs on the UI thread, so the view can be updated here.
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			// 進捗バーを消す
			mProgressBar.setVisibility(GONE);

			mViewerImageView.setScaleType(ScaleType.MATRIX);
			mViewerImageView.setImageBitmap(bitmap);
		}
		
	}
	
	/**
	 * Receives over-scroll positions and clamp flags from ViewerWebView.
	 */
	public interface OnOverScrolledListener
	{
		void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
	}
}
