/*
 * Shows one thread's responses in a pull-to-refresh list and reacts to taps on headers, links,
 * thumbnails and menus. onActivityCreated builds the views and calls startLoader; later reloads go
 * through getHttpResponse, which saves the scroll position, raises bolRequestLoader and restarts
 * the loader under a new id. onLoadFinished rereads ThreadData from the database and hands the new
 * list to setAdapterListView, which compares its size with intLastResponseDataSize to choose a
 * notice and feed ListViewAdapter. Each body text is scanned with ALL_MATCH_PATTERN, and every
 * match becomes a ReplyClickableSpan whose taps go to onClickReplyText. Dialogs and async tasks
 * report back through the listener interfaces below, and they share arrThreadResponseList by
 * index.
 */
package thread;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import board.BoardData;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import common.Ascii2dRegisterDialogFragment;
import common.Ascii2dSearchAsyncTask;
import common.ImageShareAsyncTask;

import database.DatabaseQuery;

import download.DownloadRequest;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zallatro.futabaviewer.R;
import jp.zallatro.futabaviewer.ThreadTabActivity;

import org.apache.commons.lang3.StringEscapeUtils;

import utility.D;
import utility.U;

/**
 * Every dialog created here is given this fragment with setTargetFragment, and every async task
 * gets it as its listener, so their results arrive through the interface methods implemented
 * below.
 */
public class ThreadTabFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<ThreadResponseData>>,
		ThreadExtractionDialogFragment.ThreadExtractionDialogClickListener,
		ThreadImageContextDialogFragment.ThreadImageContextDialogClickListener,
		ThreadContextDialogFragment.ThreadContextDialogClickListener,
		ThreadSpeechDialogFragment.ThreadSpeechDialogFragmentListener,
		ThreadNgRegisterDialogFragment.ThreadNgRegisterDialogClickListener,
		ThreadQuoteDialogFragment.ThreadQuoteDialogClickListener,
		ThreadExtractionKeywordDialogFragment.ThreadExtractionKeywordDialogClickListener,
		ThreadWebSearchDialogFragment.ThreadWebSearchDialogClickListener,
		ThreadEraseDialogFragment.ThreadEraseDialogClickListener, ThreadEraseAsyncTask.ThreadEraseAsyncTaskListener,
		ThreadDelDialogFragment.ThreadDelDialogClickListener, ThreadDelAsyncTask.ThreadDelAsyncTaskListener,
		ThreadSoudaneAsyncTask.ThreadSoudaneAsyncTaskListener, ThreadSaveHtmlDialogFragment.ThreadSaveHtmlDialogListener,
		ThreadSaveHtmlAsyncTask.ThreadSaveHtmlAsyncTaskListener, ThreadSaveMhtmlDialogFragment.ThreadSaveMhtmlDialogListener,
		ThreadSaveMhtmlAsyncTask.ThreadSaveMhtmlAsyncTaskListener, ThreadTabLoader.ThreadTabLoaderListener,
		ImageShareAsyncTask.ImageShareAsyncTaskListener {

	/**
	 * Mode keys for showExtractionResponsePopupWindow. The per-response modes "quote", "id" and
	 * "ip" are plain literals instead, because they need a target response and are only reached
	 * from header long presses.
	 */
	public static final String EXTRACT_SELF_POST = "selfPost";
	public static final String EXTRACT_MANY_SOUDANE = "manySoudane";
	public static final String EXTRACT_MANY_QUOTE = "manyQuote";
	public static final String EXTRACT_ERACE = "erace";
	public static final String EXTRACT_URL = "url";
	public static final String EXTRACT_IMAGE = "image";
	public static final String EXTRACT_KEYWORD = "keyword";

	/**
	 * Set in onAttach before onCreate runs, and used as the Context for preferences, the database,
	 * toasts and the activity callbacks throughout the class.
	 */
	private ThreadTabActivity mThreadTabActivity;

	/**
	 * Opened by initPrms from the "preferences" file and reread by updateSetting on every
	 * refreshView.
	 */
	SharedPreferences mPreference;
	private String strThemeKey;
	private Typeface customFontTypeFace;

	/**
	 * Only passed to U.log in onActivityCreated.
	 */
	private boolean bolDebug = false;
	/**
	 * The constructor appends the thread number from the URL, so each tab gets its own name.
	 */
	private String strClassName = ThreadTabFragment.class.getSimpleName();

	private View mRootView;
	/**
	 * Rotating spinner, started by startLoadingAnim and stopped with clearAnimation plus GONE when
	 * a load ends or is refused.
	 */
	private ImageView imvLoading;

	/**
	 * Progress bar whose width starts at zero and is widened by onLoaderUpdateProgress.
	 */
	private ImageView imvProgress;
	private int intLoadingViewSize;

	/**
	 * Public so the hosting activity can reach it; mListView is the ListView it wraps.
	 */
	public PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;

	/**
	 * Adapter positions to highlight. getView looks up each row's intPos here, so the list must
	 * hold row indexes, not response numbers.
	 */
	private ArrayList<Integer> arrSearchHitPosition;

	/**
	 * Collects every extraction and reply popup opened. setSelectionQuote and setSelectionPosition
	 * dismiss them all and clear the list.
	 */
	ArrayList<PopupWindow> arrPopupWindow;

	/**
	 * The adapter keeps a reference to this list. The first load adopts the loaded list itself,
	 * and later loads refill it in place so the adapter keeps seeing the current data.
	 */
	public ArrayList<ThreadResponseData> arrThreadResponseList;
	private ListViewAdapter mListViewAdapter;

	public String strFormHash;
	public String strFormPtua;

	/**
	 * Font size handed straight to setTextSize. Headers use it minus two, and the quote drawable
	 * in imageGetter is scaled from it.
	 */
	public int intThreadFontSize;
	public boolean bolThreadPrivacy;
	/**
	 * Thumbnail alpha on the 0 to 255 scale, converted from a percentage in updateSetting.
	 */
	public int intThreadPrivacyAlpha;
	/**
	 * Choose between the compact header form (the quote icon, or a bare "x" count) and the longer
	 * text form in createHeaderHtml.
	 */
	public boolean bolThreadHeaderQuoteSimple;
	public boolean bolThreadHeaderSoudaneSimple;
	private boolean bolThreadPullToRefresh;
	private boolean bolThreadFastScroll;
	public boolean bolThreadAdminDeleteShow;
	/**
	 * When true, setDownloadManger queues a download even if no download directory has been
	 * configured.
	 */
	private boolean bolDownloadSimple = false;
	/**
	 * Thumbnail box size in dp. updateViewSize converts it, so updateSetting has to run first.
	 */
	private int intThumbSizeDp;
	/**
	 * Minimum counts for the many-quote and many-soudane extraction modes. Both are compared with
	 * >=.
	 */
	private int intExtractQuote;
	private int intExtractSoudane;

	/**
	 * Pixel sizes recomputed by updateViewSize on start and on each configuration change.
	 * intActionBarHeightPx offsets the screen-up jump in setSelectionAtScreen.
	 */
	private int intActionBarHeightPx;
	private int intThumbWidthPx;
	private int intThumbHeightPx;

	/**
	 * Built in updateSetting; it resolves the 'quote' img tag emitted by createHeaderHtml and is
	 * also handed to the speech dialog.
	 */
	Html.ImageGetter imageGetter;

	/**
	 * Matches from a '>' to the end of its line; MULTILINE makes $ stop at each line break rather
	 * than only at the end of the text.
	 */
	private final String rgxQuote = ">(.*?)$";
	/**
	 * http or https, one or more dotted host parts, a last part that may carry a port colon, then
	 * an optional path built from a fixed character set.
	 */
	private final String rgxUrl = "http(s)?://([0-9a-zA-Z-_]+\\.)+[0-9a-zA-Z-_:]+(/[0-9a-zA-Z-_\\./?%&=!#~:;]*)?";
	/**
	 * 's', one of seven letters, 5 to 10 digits and an optional 2 to 4 character extension, for
	 * example "su1234567.png".
	 */
	private final String rgxSioFile = "s[apusqz]\\d{5,10}(\\.[0-9a-z]{2,4})?";
	/**
	 * 'f' with an optional 'u', 4 to 6 digits and a required extension, for example "fu12345.jpg".
	 */
	private final String rgxUploader = "f[u]{0,1}\\d{4,6}\\.[0-9a-z]{2,4}";
	/**
	 * 'vo', 1 to 6 digits and one of five listed extensions.
	 */
	private final String rgxVoiroda = "vo\\d{1,6}\\.(mp3|wav|webm|mp4|ccs)";
	/**
	 * Fixed notice lines matched literally. They only decide the colour of a span in
	 * updateDrawState and are never acted on when tapped.
	 */
	private final String rgxDropSoon = "この\u30b9\u30ec\u306f\u53e4\u3044\u306e\u3067、もうすぐ消えます。";
	private final String rgxIpThread = "この\u30b9\u30ec\u306e書き込みはＩＰアドレスが表示されます。";
	/**
	 * Captures the text before a closing bracket and an optional trailing count of up to five
	 * digits.
	 */
	private final String rgxRemainTime = "消\u6ec5：(.*?)）(\\d{1,5}\u4eba)?";
	/**
	 * Captures a count of one to three digits.
	 */
	private final String rgxErace = "削\u9664された記事が(\\d{1,3})件あります\\.";

	/**
	 * Compiled once per fragment so that getView and updateDrawState, which run for every row and
	 * every span, do not recompile them.
	 */
	private final Pattern ptnQuote = Pattern.compile(rgxQuote, Pattern.MULTILINE);
	private final Pattern ptnUrl = Pattern.compile(rgxUrl, Pattern.MULTILINE);
	private final Pattern ptnSioFile = Pattern.compile(rgxSioFile, Pattern.MULTILINE);
	private final Pattern ptnUploader = Pattern.compile(rgxUploader, Pattern.MULTILINE);
	private final Pattern ptnVoiroda = Pattern.compile(rgxVoiroda, Pattern.MULTILINE);
	private final Pattern ptnDropSoon = Pattern.compile(rgxDropSoon, Pattern.MULTILINE);
	private final Pattern ptnIpThread = Pattern.compile(rgxIpThread, Pattern.MULTILINE);
	private final Pattern ptnRemainTime = Pattern.compile(rgxRemainTime, Pattern.MULTILINE);
	private final Pattern ptnErace = Pattern.compile(rgxErace, Pattern.MULTILINE);
	private final Pattern ALL_MATCH_PATTERN = Pattern.compile(
			">(.*?)$|http(s)?://([0-9a-zA-Z-_]+\\.)+[0-9a-zA-Z-_:]+(/[0-9a-zA-Z-_\\./?%&=!#~:;]*)?|" +
					"s[apusqz]\\d{5,10}(\\.[0-9a-z]{2,4})?|" +
					"f[u]{0,1}\\d{4,6}\\.[0-9a-z]{2,4}|" +
					"vo\\d{1,6}\\.(mp3|wav|webm|mp4|ccs)|" +
					"この\u30b9\u30ec\u306f\u53e4\u3044\u306e\u3067、もうすぐ消えます。|" +
					"この\u30b9\u30ec\u306e書き込みはＩＰアドレスが表示されます。|" +
					"消\u6ec5：(.*?)）(\\d{1,5}\u4eba)?|" +
					"削\u9664された記事が(\\d{1,3})件あります\\.", Pattern.MULTILINE);

	/**
	 * Null only when the framework recreated the fragment through the no-argument constructor;
	 * onActivityCreated then asks the activity to restart.
	 */
	public ThreadData mThreadData;
	/**
	 * Response count from the previous load. It is the threshold for new-response notices and the
	 * row that carries the new-responses banner. The constructor seeds it with intRes + 1, for
	 * example 11 for intRes 10.
	 */
	public int intLastResponseDataSize;
	/**
	 * Last list position this class selected. The navigation methods compare against it so that a
	 * repeated press moves one step further when the list did not move.
	 */
	private int intSelectedSelection;

	/**
	 * True from startLoader until onLoadFinished, destroyLoader or onLoaderReset. getHttpResponse
	 * refuses to start while it is set, and onLoadFinished ignores results that arrive after it
	 * was cleared.
	 */
	public boolean bolDataLoaded = false;
	public boolean bolRequestLoader = false;
	/**
	 * Sent to the loader as "strLoadCache". It is false for a tab's first load unless the
	 * constructor requested the cache, and onActivityCreated sets it to true afterwards.
	 */
	public boolean bolRequestLoadCache = false;
	/**
	 * Set by non-forced reloads so that setAdapterListView may show the "no new" and "not active"
	 * notices. It is cleared after each adapter update so a load that follows does not repeat
	 * them.
	 */
	public boolean bolCheckIncreaseResCount = false;
	/**
	 * True between onResume and onPause; the save-finish callbacks dismiss their dialogs only
	 * while it is true.
	 */
	public boolean bolActive = false;

	/**
	 * Set in onCreateLoader and cleared in onLoadFinished.
	 */
	public ThreadTabLoader mThreadTabLoader = null;
	/**
	 * Incremented before each restartLoader, so every load runs under a fresh id; destroyLoader
	 * destroys the current one.
	 */
	private int intLoaderId = 0;

	/**
	 * Dialog and task are created together. The task reference is cleared when it ends, and
	 * onResume dismisses a dialog whose task has already gone.
	 */
	private ThreadSaveHtmlDialogFragment mThreadSaveHtmlDialogFragment;
	private ThreadSaveHtmlAsyncTask mThreadSaveHtmlAsyncTask;

	private ThreadSaveMhtmlDialogFragment mThreadSaveMhtmlDialogFragment;
	private ThreadSaveMhtmlAsyncTask mThreadSaveMhtmlAsyncTask;

	/**
	 * Message from the loader through prepareQuoteAddToast. setAdapterListView shows it once in
	 * place of the count notice and then empties it.
	 */
	private String strQuoteAddMessage = "";

	/**
	 * Used when the framework recreates the fragment; mThreadData stays null, and
	 * onActivityCreated requests a restart instead of building views.
	 */
	public ThreadTabFragment() {
	}

	/**
	 * When bolRequestCache is true, the first startLoader asks the loader to use its cache.
	 */
	public ThreadTabFragment(ThreadData threadData, boolean bolRequestCache) {
		strClassName = strClassName + U.getThreadNo(threadData.strUrl);

		mThreadData = threadData;
		intLastResponseDataSize = threadData.intRes + 1;

		bolRequestLoadCache = bolRequestCache;
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast fails with ClassCastException if the host is any other activity.
		mThreadTabActivity = (ThreadTabActivity)activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Relies on mThreadTabActivity from onAttach, which the framework calls before onCreate.
		initPrms();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Kept so createLoadingView and createListView can find their views once the activity
		// exists.
		mRootView = inflater.inflate(R.layout.thread_tab_fragment, container, false);

		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		U.log(strClassName, "onActivityCreated()", bolDebug);

		// 履歴などからFragmentが復習された際にＮＰＥがある
		if (mThreadData == null) {
			// The views and loader are not built in this case, which is why later view code checks
			// mListView and the image views for null.
			mThreadTabActivity.bolRequestRestart = true;
		} else {

			// Order matters: updateSetting reads the thumbnail dp that updateViewSize converts,
			// and the list must exist before startLoader because onLoadFinished writes to it.
			updateSetting();

			updateViewSize();

			createLoadingView();

			createListView();

			// bolRequestLoadCache is still the constructor value here. It is set to true only
			// after this call, so it affects just the first load.
			startLoader(bolRequestLoadCache, false);

			// Any later run of this method, for example after the activity is recreated, reloads
			// from the cache.
			if (!bolRequestLoadCache) {
				bolRequestLoadCache = true; // ローダーからキャッシュを利用するか判定
			}
		}
	}

	@Override
	public void onResume() {

		// Set before the checks below, which dismiss save dialogs whose task finished while the
		// fragment was paused, because the finish callbacks skip the dismiss when bolActive is
		// false.
		bolActive = true;

		if (mThreadSaveHtmlAsyncTask == null && mThreadSaveHtmlDialogFragment != null) {
			mThreadSaveHtmlDialogFragment.dismiss();
			mThreadSaveHtmlDialogFragment = null;
		}

		if (mThreadSaveMhtmlAsyncTask == null && mThreadSaveMhtmlDialogFragment != null) {
			mThreadSaveMhtmlDialogFragment.dismiss();
			mThreadSaveMhtmlDialogFragment = null;
		}

		super.onResume();
	}

	@Override
	public void onPause() {

		// Clears bolActive and then saves the scroll position to the database through
		// closeThreadData.
		bolActive = false;

		closeThreadData();

		super.onPause();
	}

	@Override
	public void onStop() {

		super.onStop();

		// Drops any load still running and clears bolRequestLoader, so the next getHttpResponse is
		// not refused as "already loading".
		destroyLoader();
	}

	@Override
	public void onDestroy() {

		// Stops a late load result from being treated as a user-requested check.
		bolCheckIncreaseResCount = false;

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Action bar height and thumbnail pixels depend on the configuration, so they are
		// recomputed here.
		updateViewSize();
	}

	private void initPrms() {

		mPreference = mThreadTabActivity.getSharedPreferences("preferences", Context.MODE_PRIVATE);

		// Theme key used for the loading images, background selectors, popup backgrounds and the
		// highlight colour.
		strThemeKey = mPreference.getString("designTheme", "default");

		customFontTypeFace = U.getCustomFontTypeface(mThreadTabActivity);

		// Created here, before any view exists, so getView and the extraction code never see null
		// lists.
		arrSearchHitPosition = new ArrayList<>();

		arrThreadResponseList = new ArrayList<>();

		arrPopupWindow = new ArrayList<>();
	}

	public void updateSetting() {

		if (mPreference != null) {
			bolThreadHeaderQuoteSimple = mPreference.getBoolean("threadHeaderQuoteSimple", false);
			bolThreadHeaderSoudaneSimple = mPreference.getBoolean("threadHeaderSoudaneSimple", false);
			bolThreadPrivacy = mPreference.getBoolean("commonPrivacy", false);
			// Percentage to 0 to 255 with integer maths. The default "20" gives 20 * 255 / 100 =
			// 51. A value that is not a number throws NumberFormatException.
			intThreadPrivacyAlpha = Integer.parseInt(mPreference.getString("commonPrivacyAlpha", "20")) * 255 / 100;
			bolThreadPullToRefresh = mPreference.getBoolean("threadPullToRefresh", true);
			bolThreadFastScroll = mPreference.getBoolean("threadFastScroll", false);
			bolThreadAdminDeleteShow = mPreference.getBoolean("threadAdminDeleteShow", false);
			bolDownloadSimple = mPreference.getBoolean("commonDownLoadSimple", false);
			// Stored as strings in preferences and parsed here; a value that is not a number
			// throws NumberFormatException.
			intThreadFontSize = Integer.parseInt(mPreference.getString("threadFontSize", "14"));
			intThumbSizeDp = Integer.parseInt(mPreference.getString("threadThumbSize", "250"));
			intExtractSoudane = Integer.parseInt(
					mPreference.getString("threadExtractSoudaneNum", "3"));
			intExtractQuote = Integer.parseInt(
					mPreference.getString("threadExtractQuoteNum", "3"));
			// 引用リンクを表す引用文字(">")のドローアブルリソース設定
			imageGetter = new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					// Only the source 'quote' is handled. It matches the img tag emitted by
					// createHeaderHtml in compact mode.
					if (source.equalsIgnoreCase("quote")) {
						int resId = R.drawable.thread_header_quote;
						// The size follows the font: width is 1.2 times the value from U.dpi2px,
						// and height is that value times 48 / 5 / 10, left to right in integers.
						// If U.dpi2px returns 28, the width is 336 / 10 = 33 and the height is
						// 1344 / 5 = 268, then 268 / 10 = 26.
						int intWidth = U.dpi2px(getActivity(), intThreadFontSize) * 12 / 10;
						int intHeight = U.dpi2px(getActivity(), intThreadFontSize)
								* 48 / 5 / 10;
						Drawable drawable = getResources().getDrawable(resId);
						drawable.setBounds(0, 0, intWidth, intHeight);
						return drawable;
					} else {
						// createHeaderHtml emits no other source, so reaching this would mean the
						// header HTML changed.
						throw new IllegalArgumentException();
					}
				}
			};
		}
	}

	/**
	 * Needs intThumbSizeDp from updateSetting. The action bar height stays 0 when the theme does
	 * not resolve the attribute.
	 */
	public void updateViewSize() {
		if (mThreadTabActivity != null) {
			TypedValue tv = new TypedValue();
			intActionBarHeightPx = 0;
			if (mThreadTabActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				intActionBarHeightPx = TypedValue.complexToDimensionPixelSize(tv.data,
						getResources().getDisplayMetrics());
			}

			// Width and height come from the same dp value, so the thumbnail box is square;
			// getView and the popup rely on that.
			intThumbWidthPx = U.dpi2px(mThreadTabActivity, intThumbSizeDp);
			intThumbHeightPx = U.dpi2px(mThreadTabActivity, intThumbSizeDp);
		}
	}

	public void createLoadingView() {

		// Loadingアニメーション
		imvLoading = (ImageView)mRootView.findViewById(R.id.idThreadTabFragmentLoading);
		// The image resource depends on the theme key, and the spinner box is 50 dp square and
		// centred.
		imvLoading.setImageResource(U.getLoadingImageRscIdByThemeKey(strThemeKey, mThreadTabActivity));
		intLoadingViewSize = U.dpi2px(mThreadTabActivity, 50);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(intLoadingViewSize, intLoadingViewSize);
		lp.gravity = Gravity.CENTER;
		imvLoading.setLayoutParams(lp);

		// ロード状況アニメーション
		imvProgress = (ImageView)mRootView.findViewById(R.id.idThreadTabFragmentProgress);
		// FIT_XY stretches the progress image to whatever width onLoaderUpdateProgress sets. It
		// starts zero wide and 60 high, so it is invisible until progress arrives.
		imvProgress.setImageResource(U.getProgressImageRscIdByThemeKey(strThemeKey, mThreadTabActivity));
		imvProgress.setScaleType(ImageView.ScaleType.FIT_XY);
		FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(U.dpi2px(mThreadTabActivity, 0),
				U.dpi2px(mThreadTabActivity, 60));
		lp2.gravity = Gravity.CENTER;
		imvProgress.setLayoutParams(lp2);

		// The first load starts from onActivityCreated right after this, so the spinner is running
		// from the moment the views exist.
		startLoadingAnim();
	}

	public void startLoadingAnim() {
		// A full turn about the view's own centre every 500 ms at constant speed, repeated until a
		// load end calls clearAnimation.
		RotateAnimation rotate = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(500);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setRepeatCount(Animation.INFINITE);
		imvLoading.startAnimation(rotate);
	}

	@SuppressLint({ "InlinedApi", "ClickableViewAccessibility" })
	public void createListView() {

		mPullToRefreshListView = (PullToRefreshListView)mRootView.findViewById(R.id.idThreadTabFragmentPullToRefreshListView);
		// BOTH enables pulling at both the top and the bottom; either pull triggers the same
		// reload.
		mPullToRefreshListView.setMode(bolThreadPullToRefresh ? Mode.BOTH : Mode.DISABLED);// プルトゥリフレッシュ
		mPullToRefreshListView.setShowIndicator(false);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
				// A quiet reload with no spinner, no server update and no force. On a dead thread
				// getHttpResponse refuses it, and runRefreshComplete closes the pull header a
				// second later.
				getHttpResponse(false, false, false);
			}
		});

		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setSelector(R.drawable.bg_view_selector_transparent);// セレクター
		mListView.setDrawSelectorOnTop(true);
		mListView.setScrollbarFadingEnabled(true);// スクロールバー
		mListView.setFastScrollEnabled(bolThreadFastScroll);// スクロールバー
		mListView.setFastScrollAlwaysVisible(false);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mThreadTabActivity.onClickThreadListViewItem();
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view, int intPosition, long longId) {

				// List positions here are one ahead of indexes into arrThreadResponseList,
				// matching the + 1 that setSelectionQuote and setSelectionPosition add.
				int intDataPosition = intPosition - 1;

				createContextDialog(intDataPosition); // コンテキストダイアログ作成

				return true;
			}
		});

		FrameLayout layout = (FrameLayout)mRootView.findViewById(R.id.idThreadTabFragmentFrameLayoutRoot);
		// Only the "futaba" theme gets a fixed root background colour; other themes keep the
		// layout's own.
		if (strThemeKey.equals("futaba")) {
			layout.setBackgroundColor(0xfff0e0d6);
		}

		if (mListViewAdapter != null) {
			mListViewAdapter = new ListViewAdapter(mThreadTabActivity, arrThreadResponseList);
			mPullToRefreshListView.setAdapter(mListViewAdapter);
		}

		// 表示位置再確保
		if (mListView != null && mThreadData != null) {
			// Restores the saved first item and its pixel offset, for example when the views are
			// rebuilt.
			mListView.setSelectionFromTop(mThreadData.intLastPos, mThreadData.intLastPosPx);
		}
	}

	public void refreshView() {

		// Settings are reread before sizes because updateViewSize uses the thumbnail dp loaded by
		// updateSetting.
		updateSetting();

		updateViewSize();

		// プルトゥリフレッシュ
		if (mPullToRefreshListView != null) {
			mPullToRefreshListView.setMode(bolThreadPullToRefresh ? Mode.BOTH : Mode.DISABLED);
			// Safe without its own check, since createListView assigns mListView right after
			// mPullToRefreshListView.
			mListView.setFastScrollEnabled(bolThreadFastScroll);
		}

		if (mListView != null) {
			// invalidateViews rebinds visible rows, so new font, privacy and header settings take
			// effect without reloading data.
			mListView.invalidateViews();
		}
	}

	public void setSwitchPrivacyMode(boolean bolPrm) {
		bolThreadPrivacy = bolPrm;
		if (mListView != null) {
			// getView sets thumbnail alpha on every bind, so a redraw is enough to apply or remove
			// privacy mode.
			mListView.invalidateViews();
		}
	}

	@Override
	public Loader<ArrayList<ThreadResponseData>> onCreateLoader(int id, Bundle bundle) {
		// A fresh loader is built for each new id. The bundle keys must match the ones startLoader
		// writes.
		mThreadTabLoader = null;
		mThreadTabLoader = new ThreadTabLoader(this, mThreadTabActivity);
		mThreadTabLoader.setThreadUrl(bundle.getString("strThreadUrl"));
		mThreadTabLoader.setBoardKey(bundle.getString("strBoardKey"));
		mThreadTabLoader.setLoadCache(bundle.getBoolean("strLoadCache"));
		mThreadTabLoader.setServerUpdate(bundle.getBoolean("strServerUpdate"));
		return mThreadTabLoader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<ThreadResponseData>> loader,
			ArrayList<ThreadResponseData> arrData) {

		// Results are applied only while a load is still wanted. After destroyLoader or
		// onLoaderReset cleared the flag, the data is dropped.
		if (bolRequestLoader) {

			bolRequestLoader = false;

			// Threadデータ更新
			DatabaseQuery dbQuery = new DatabaseQuery(mThreadTabActivity);
			// Rereads the thread row by URL so intActive and the saved position are current.
			// setAdapterListView reads intActive and the next step scrolls to intLastPos.
			mThreadData = dbQuery.getThreadTabByUrl(mThreadData.strUrl);
			dbQuery.close();

			// リストビューセット
			setAdapterListView(arrData, mThreadData);

			// 表示位置再確保
			mListView.setSelectionFromTop(mThreadData.intLastPos, mThreadData.intLastPosPx);

			// ページャー更新
			mThreadTabActivity.refreshViewForLoaderFinish(mThreadData.strUrl);

			// ローディングアニメーション
			if (imvLoading != null) {
				imvLoading.setVisibility(View.GONE);
				imvLoading.clearAnimation();
			}

			// ロード状況アニメーション
			if (imvProgress != null) {
				// Resets the progress bar to zero width before hiding it, so the next load starts
				// from empty.
				setLoaderProgressReset();
				imvProgress.setVisibility(View.GONE);
			}

			if (mPullToRefreshListView != null) {
				// Closes the pull header whether the load came from a pull or from elsewhere.
				mPullToRefreshListView.onRefreshComplete();
			}
		}

		// Cleared whether or not the result was applied.
		mThreadTabLoader = null;
	}

	// ローダーなどが格納しているデータを初期化
	public void destroyLoader() {

		// Destroys only the loader under the current intLoaderId, then does the same UI reset as
		// the end of onLoadFinished.
		this.getLoaderManager().destroyLoader(intLoaderId);

		bolRequestLoader = false;

		// ローディングアニメーション
		if (imvLoading != null) {
			imvLoading.setVisibility(View.GONE);
			imvLoading.clearAnimation();
		}

		// ロード状況アニメーション
		if (imvProgress != null) {
			setLoaderProgressReset();
			imvProgress.setVisibility(View.GONE);
		}

		if (mPullToRefreshListView != null) {
			mPullToRefreshListView.onRefreshComplete();
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<ThreadResponseData>> loader) {

		// The loader is gone, so the load state and its animations are reset the same way as in
		// destroyLoader.
		bolRequestLoader = false;

		if (imvLoading != null) {
			imvLoading.setVisibility(View.GONE);
			imvLoading.clearAnimation();
		}

		if (imvProgress != null) {
			setLoaderProgressReset();
			imvProgress.setVisibility(View.GONE);
		}

		if (mPullToRefreshListView != null) {
			mPullToRefreshListView.onRefreshComplete();
		}
	}

	private void setLoaderProgressReset() {
		// Width 0 dp and height 60 dp, the same as createLoadingView sets up.
		FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(U.dpi2px(mThreadTabActivity, 0),
				U.dpi2px(mThreadTabActivity, 60));
		lp2.gravity = Gravity.CENTER;
		imvProgress.setLayoutParams(lp2);
	}

	@Override
	public void onLoaderUpdateProgress(int intValue) {
		if (imvProgress != null) {
			// Width is intValue * 50 / 100 dp in integers: 100 gives 50, 60 gives 30 and 1 gives
			// 0.
			FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(U.dpi2px(mThreadTabActivity, intValue * 50 / 100),
					U.dpi2px(mThreadTabActivity, 60));
			lp2.gravity = Gravity.CENTER;
			imvProgress.setLayoutParams(lp2);
		}
	}

	@Override
	public void prepareQuoteAddToast(String strMessage) {
		// Stored, not shown. setAdapterListView shows it in place of the count notice when the
		// next load brings new responses.
		strQuoteAddMessage = strMessage;
	}

	@Override
	public void prepareThreadDownloadCacheConfirmDialog(int intResCount) {
		// Clears the flag so the coming adapter update does not also show a "no new" or "not
		// active" notice.
		bolCheckIncreaseResCount = false;
		mThreadTabActivity.prepareThreadDownloadCacheConfirmDialog(mThreadData.strUrl, intResCount);
	}

	public void setAdapterListView(ArrayList<ThreadResponseData> arrData, ThreadData threadData) {

		// The old count is the current list size. For a first load into an empty list it stays at
		// the constructor's intRes + 1.
		if (arrThreadResponseList.size() > 0) {
			intLastResponseDataSize = arrThreadResponseList.size();
		}

		// With an old count of 11 and 14 loaded, the increase is 3. Notices are checked only when
		// the old count is above 1.
		if (intLastResponseDataSize > 1) {
			int intIncreaseResCount = arrData.size() - intLastResponseDataSize;
			if (mThreadData.intActive == 1) {
				if (intIncreaseResCount > 0) {
					// A pending quote message replaces the count notice once and is then cleared.
					if (strQuoteAddMessage.length() > 0) {
						mThreadTabActivity.createQuoteAddToast(threadData.strUrl, strQuoteAddMessage);
						strQuoteAddMessage = "";
					} else {
						mThreadTabActivity.createIncreaseResCountToast(threadData.strUrl, intIncreaseResCount);
					}
				}
				// "No new" and "not active" appear only for reloads that set
				// bolCheckIncreaseResCount, meaning non-forced calls to getHttpResponse.
				if (intIncreaseResCount == 0 && bolCheckIncreaseResCount) {
					mThreadTabActivity.createNotNewResCountToast(threadData.strUrl);
				}
			} else {
				if (bolCheckIncreaseResCount) {
					mThreadTabActivity.createNotActiveToast(threadData.strUrl);
				}
			}
		}

		// The first load hands the loaded list to the adapter; later loads copy into the same list
		// and notify, because the adapter and the other holders keep that reference.
		if (mListViewAdapter == null) {
			arrThreadResponseList = arrData;
			mListViewAdapter = new ListViewAdapter(mThreadTabActivity, arrThreadResponseList);
			mPullToRefreshListView.setAdapter(mListViewAdapter);
		} else {
			arrThreadResponseList.clear();
			arrThreadResponseList.addAll(arrData);
			mListViewAdapter.notifyDataSetChanged();
		}
		bolCheckIncreaseResCount = false;
	}

	// スレッドタブのリストビューに表示するヘッダー部分を作成
	private String createHeaderHtml(ThreadResponseData data) {

		// Builds the header HTML. The number is coloured for the user's own post or a reply to it,
		// name and mail appear only when non-empty, and quote and soudane counts follow the
		// compact settings. An ID or IP turns red when its total count is above 4: a total of 5 is
		// red, 4 is not. The file name goes on a new line.
		return (data.bolSelfPost ? "<font color='#005ce6'><b>" + data.intPosition + "</b></font> "
				: (data.bolSelfQuote ? "<font color='#f48fb1'><b>" + data.intPosition + "</b></font> "
						: (data.intPosition + " "))) +
				"<font color='#cc1105'><b>" + data.strSubject + "</b></font> " +
				(data.strName.length() > 0 ? "<font color='#117743'><b>" + data.strName + "</b></font> " : "") +
				(data.strMail.length() > 0 ? "<font color='#005ce6'>[" + data.strMail + "]</font> " : "") +
				data.strDate + " "
				+
				(bolThreadHeaderQuoteSimple ? (data.intQuote > 0 ? "<font color='#cc1105'>" +
						"<img src='quote' />" + data.intQuote + "</font> " : "") :
						(data.intQuote > 0 ? "<font color='#cc1105'>" + data.intQuote + "レス</font> " : ""))
				+
				(data.intQuoteAdd > 0 ? "<font color='#117743'>+" + data.intQuoteAdd + "</font> " : "")
				+
				(bolThreadHeaderSoudaneSimple ? (data.intSoudane > 0 ? "<font color='#800000'>x" + data.intSoudane + "</font> " : "")
						: (data.intSoudane > 0 ? "<font color='#800000'>そうだねx" + data.intSoudane + "</font> " : ""))
				+
				(data.strId.length() > 0 ? (data.intIdTotalCount > 4 ? "<font color='#cc1105'>" : "") +
						"ID:" + data.strId + "(" + data.intIdCount + "/" + data.intIdTotalCount + ") " +
						(data.intIdTotalCount > 4 ? "</font>" : "") : "") +
				(data.strIp.length() > 0 ? (data.intIpTotalCount > 4 ? "<font color='#cc1105'>" : "") +
						"IP:" + data.strIp + "(" + data.intIpCount + "/" + data.intIpTotalCount + ") " +
						(data.intIpTotalCount > 4 ? "</font>" : "") : "") +
				"<font>No." + data.intNo + "</font>" +
				(data.strFileName.length() > 0 ?
						"<br><font color=#005ce6>" + data.strFileName + "</font>" : "");
	}

	// 表示位置再確保用
	public int getListViewPosition() {
		// Returns 0 before the list view exists.
		int intPos = 0;
		if (mListView != null) {
			intPos = mListView.getFirstVisiblePosition();
		}
		return intPos;
	}

	// 一番上に移動
	public void setSelectionFirst() {

		// Stores 0 so a later next-response press starts from the top.
		if (mListView != null) {
			intSelectedSelection = 0;
			mListView.setSelection(intSelectedSelection);
		}
	}

	// 一番下に移動
	public void setSelectionLast() {

		// A first press jumps to the first new response and a second press goes to the end.
		if (mListView != null) {
			// 選択済みの場合はもう一度選択ボタンで最下部へ移動
			if (arrThreadResponseList != null) {

				// Example: with an old count of 11 and the first visible position at 3, the jump
				// goes to 12. Pressed again with 12 visible first, 12 < 12 is false, so it goes to
				// the list size.
				if (intLastResponseDataSize > 1) {

					int intCurrentPosition = mListView.getFirstVisiblePosition();
					int intNewResponsePosition = intLastResponseDataSize + 1;

					if (intCurrentPosition < intNewResponsePosition) {
						intSelectedSelection = intNewResponsePosition;
					} else {
						intSelectedSelection = arrThreadResponseList.size();
					}

				} else {

					// With no earlier count, the press goes straight to the last position.
					intSelectedSelection = arrThreadResponseList.size();
				}
			}

			// A value past the end is left to ListView.setSelection.
			mListView.setSelection(intSelectedSelection);
		}
	}

	// 上下の投稿へ移動
	public void setSelectionAtResponse(boolean bolNext) {

		if (mListView != null) {
			// 選択済みの投稿の場合はもう一度を1つ移動
			int intMoveSelection = mListView.getFirstVisiblePosition() + (bolNext ? 1 : -1);
			// If the list did not move after the previous press, the first visible position still
			// produces the stored target. One more step is added so the press is not lost: with
			// first visible 5 and a stored 6, "next" goes to 7.
			if (intSelectedSelection == intMoveSelection) {
				intMoveSelection += bolNext ? 1 : -1;
			}
			intSelectedSelection = intMoveSelection;
			mListView.setSelection(intSelectedSelection);
		}
	}

	// 上下の画面へ移動
	public void setSelectionAtScreen(boolean bolNext) {

		if (mListView != null) {
			// "Next" moves to the last visible position, stepping one further when it equals the
			// previous selection, so the next press continues downward.
			if (bolNext) {
				// 選択済みの投稿の場合はもう一度を1つ移動
				int intMoveSelection = mListView.getLastVisiblePosition();
				if (intSelectedSelection == intMoveSelection) {
					intMoveSelection++;
				}
				intSelectedSelection = intMoveSelection;
				mListView.setSelection(intSelectedSelection);
			} else {
				// "Previous" keeps the current first item but places its top near the bottom of
				// the screen, leaving space for the action bar and a margin from U.dpi2px(40). The
				// content moves down by about one screen.
				mListView.setSelectionFromTop(
						mListView.getFirstVisiblePosition(),
						U.getDisplayHeightPx(mThreadTabActivity) - mListView.getChildAt(0).getHeight() - intActionBarHeightPx - U.dpi2px(mThreadTabActivity, 40));
			}
		}
	}

	// ヘッダ部分をタップした時の処理
	public boolean onClickHeaderText(String strHeaderWithMail, int intPosition, String strResponseText) {

		// The header plus mail is tested against URL, sio file, uploader file, voiroda file and
		// mail address in that order; the first hit wins. It returns false when nothing matched,
		// so the caller can treat the tap as a plain row tap.
		boolean bolHandled = true;

		// The caller appends the mail field to the header text, so a URL or address written in the
		// mail field can also be opened.
		Matcher matcherUrl = ptnUrl.matcher(strHeaderWithMail);
		if (matcherUrl.find()) {
			createHttpIntent(matcherUrl.group(0));
		} else {
			Matcher matcherSio = ptnSioFile.matcher(strHeaderWithMail);
			if (matcherSio.find()) {
				createSioIntent(matcherSio.group(0), intPosition, strResponseText);
			} else {
				Matcher matcherUps = ptnUploader.matcher(strHeaderWithMail);
				if (matcherUps.find()) {
					createUpsIntent(matcherUps.group(0), intPosition, strResponseText);
				} else {
					Matcher matcherVoi = ptnVoiroda.matcher(strHeaderWithMail);
					if (matcherVoi.find()) {
						createVoirodaIntent(matcherVoi.group(0), intPosition, strResponseText);
					} else {
						// Compiled on each call, and it matches only lowercase local and domain
						// parts.
						Matcher matcherMail = Pattern.compile("[-+.0-9a-z]+@[-a-z0-9]+(\\.[-a-z0-9]+)*\\.[a-z]{2,6}", Pattern.MULTILINE)
								.matcher(strHeaderWithMail);
						if (matcherMail.find()) {

							@SuppressWarnings("deprecation")
							ClipboardManager clipboardManager = (ClipboardManager)mThreadTabActivity
									.getSystemService(Context.CLIPBOARD_SERVICE);
							// The matched address goes to the clipboard as plain text.
							clipboardManager.setPrimaryClip(
									ClipData.newPlainText("simple text", matcherMail.group(0)));

							U.toastAtCenter("メールをコピーしました\n" + matcherMail.group(0), mThreadTabActivity);

						} else {

							// Tells the caller to fall back to onClickThreadListViewItem.
							bolHandled = false;

						}
					}
				}
			}
		}

		// True means the tap was used for a link, a file or the mail copy.
		return bolHandled;
	}

	public boolean onLongClickHeaderText(ThreadResponseData data) {
		// 表示判定
		if (data.intQuote > 0 && (data.strId.length() == 0) && (data.strIp.length() == 0)) {
			// When exactly one of quote, ID or IP is present, its extraction opens directly; when
			// two or more are present, a dialog lets the user choose; with none, only a message
			// appears.
			showExtractionResponsePopupWindow("quote", data, null);
		} else if (data.intQuote == 0 && (data.strId.length() > 0) && (data.strIp.length() == 0)) {
			showExtractionResponsePopupWindow("id", data, null);
		} else if (data.intQuote == 0 && (data.strId.length() == 0) && (data.strIp.length() > 0)) {
			showExtractionResponsePopupWindow("ip", data, null);
		} else if (data.intQuote > 0 || (data.strId.length() > 0) || (data.strIp.length() > 0)) {
			// Reached only when at least two of the three are present, since each single case is
			// taken above.
			android.app.DialogFragment fragment = new ThreadExtractionDialogFragment();
			Bundle bundle = new Bundle();
			// The dialog reads these keys and returns the chosen mode along with intItemPosition.
			bundle.putInt("intItemPosition", data.intPosition);
			bundle.putInt("intQuoteCount", data.intQuote);
			bundle.putString("strId", data.strId);
			bundle.putString("strIp", data.strIp);
			fragment.setArguments(bundle);
			fragment.setTargetFragment(this, 0);
			fragment.show(getFragmentManager(), ThreadExtractionDialogFragment.class.getSimpleName());
		} else {
			U.toastAtCenter("抽出する要素が見つかりません", mThreadTabActivity);
		}
		// Always true, so the long press never also fires the row's click.
		return true;
	}

	@Override
	public void onClickExtractionDialog(String strMode, int intItemPosition) {
		// Uses the data's intPosition as an index into arrThreadResponseList, which holds only
		// while the two agree.
		showExtractionResponsePopupWindow(strMode, arrThreadResponseList.get(intItemPosition), null);
	}

	public void showExtractionByOverflowMenu(String strMode) {
		// Keyword mode first asks for the word. The other overflow modes run at once with a null
		// target, so they must not be the quote, ID or IP modes, which read dataTarget.
		if (strMode.equals(EXTRACT_KEYWORD)) {
			android.app.DialogFragment fragment = new ThreadExtractionKeywordDialogFragment();
			fragment.setTargetFragment(this, 0);
			fragment.show(getFragmentManager(), ThreadExtractionKeywordDialogFragment.class.getSimpleName());
		} else {
			showExtractionResponsePopupWindow(strMode, null, null);
		}
	}

	@Override
	public void onClickExtractionKeyword(String strKeyword) {

		// Trims the ends, then tests emptiness with ASCII and ideographic spaces removed. "  a b "
		// searches "a b", and a keyword made only of spaces does nothing.
		String strTrimmed = strKeyword.trim();
		String strKeywordNoSpace = strTrimmed.replaceAll("( |\u3000)", "");

		if (strKeywordNoSpace.length() != 0) {
			showExtractionResponsePopupWindow(EXTRACT_KEYWORD, null, strTrimmed);
		}
	}

	private void showExtractionResponsePopupWindow(String strMode, final ThreadResponseData dataTarget, String strKeyword) {

		// An empty thread shows nothing at all, not even the not-found message.
		if (!(arrThreadResponseList.size() == 0)) {

			// Each mode is a separate if on the same string, so a known mode fills this once; an
			// unknown mode leaves it empty and leads to the not-found message.
			ArrayList<ThreadResponseData> arrExtractResponseList = new ArrayList<>();
			String strTitle = "";

			// ---------------------------------------
			// 返信抽出
			// ---------------------------------------
			if (strMode.equals("quote")) {
				strTitle = "返信レス No." + dataTarget.intNo;
				// arrQuotePositionList holds indexes into arrThreadResponseList.
				for (int intPosition : dataTarget.arrQuotePositionList) {
					arrExtractResponseList.add(arrThreadResponseList.get(intPosition));
				}
			}

			// ---------------------------------------
			// ID抽出
			// ---------------------------------------
			if (strMode.equals("id")) {
				strTitle = "ID:" + dataTarget.strId;
				for (ThreadResponseData data : arrThreadResponseList) {
					// Exact string match on the ID, so every post by that ID, including the
					// target, is listed.
					if (data.strId.equals(dataTarget.strId)) {
						arrExtractResponseList.add(data);
					}
				}
			}
			// ---------------------------------------
			// IP抽出
			// ---------------------------------------
			if (strMode.equals("ip")) {
				strTitle = "IP:" + dataTarget.strIp;
				for (ThreadResponseData data : arrThreadResponseList) {
					if (data.strIp.equals(dataTarget.strIp)) {
						arrExtractResponseList.add(data);
					}
				}
			}

			// ---------------------------------------
			// 自身の書き込み抽出
			// ---------------------------------------
			if (strMode.equals(EXTRACT_SELF_POST)) {
				strTitle = "書き込んだレス";
				for (ThreadResponseData data : arrThreadResponseList) {
					if (data.bolSelfPost) {
						arrExtractResponseList.add(data);
					}
				}
			}

			// ---------------------------------------
			// そうだね抽出
			// ---------------------------------------
			if (strMode.equals(EXTRACT_MANY_SOUDANE)) {
				strTitle = "そうだねの多いレス";
				for (ThreadResponseData data : arrThreadResponseList) {
					// At or above the setting, so with the default 3, a response with 3 soudane is
					// included.
					if (data.intSoudane >= intExtractSoudane) {
						arrExtractResponseList.add(data);
					}
				}
			}

			// ---------------------------------------
			// 引用抽出
			// ---------------------------------------
			if (strMode.equals(EXTRACT_MANY_QUOTE)) {
				strTitle = "返信の多いレス";
				for (ThreadResponseData data : arrThreadResponseList) {
					if (data.intQuote >= intExtractQuote) {
						arrExtractResponseList.add(data);
					}
				}
			}

			// ---------------------------------------
			// 削除抽出
			// ---------------------------------------
			if (strMode.equals(EXTRACT_ERACE)) {
				strTitle = "削除されたレス";
				for (ThreadResponseData data : arrThreadResponseList) {
					// Collects administrator-deleted and isolated responses, and text that
					// contains the fixed deleted-by-poster phrase.
					if (data.bolAdminDelete) {
						arrExtractResponseList.add(data);
					}
					if (data.bolIsolated) {
						arrExtractResponseList.add(data);
					} else if (data.strResponseText.indexOf(
							"書き込みをした人によって削除されました") != -1) {
						arrExtractResponseList.add(data);
					}
				}
			}

			// ---------------------------------------
			// URL抽出
			// ---------------------------------------
			if (strMode.equals(EXTRACT_URL)) {
				strTitle = "URL";
				for (ThreadResponseData data : arrThreadResponseList) {
					// Any response whose text contains "://" counts, whatever the scheme.
					if (data.strResponseText.indexOf("://") != -1) {
						arrExtractResponseList.add(data);
					}
				}
			}

			// ---------------------------------------
			// 画像抽出
			// ---------------------------------------
			if (strMode.equals(EXTRACT_IMAGE)) {
				strTitle = "画像レス";
				for (ThreadResponseData data : arrThreadResponseList) {
					// A non-empty source URL marks a response with an attached file.
					if (data.strSrcUrl.length() > 0) {
						arrExtractResponseList.add(data);
					}
				}
			}

			// ---------------------------------------
			// キーワード抽出
			// ---------------------------------------
			if (strMode.equals(EXTRACT_KEYWORD)) {
				strTitle = "キーワード:" + strKeyword;
				for (ThreadResponseData data : arrThreadResponseList) {
					// Header is checked before body, and the else-if adds each response at most
					// once.
					if (data.strHeaderText.indexOf(strKeyword) != -1) {
						arrExtractResponseList.add(data);
					} else if (data.strResponseText.indexOf(strKeyword) != -1) {
						arrExtractResponseList.add(data);
					}
				}
			}

			// データ判定
			if (arrExtractResponseList.size() == 0) {

				// Shown for any mode that matched nothing, including a mode name no branch
				// recognises.
				U.toastAtCenter("該当するレスが見つかりません", mThreadTabActivity);

			} else {

				// ----------------------------------------
				// ポップアップウィンドウの生成
				// ----------------------------------------
				View view = getActivity().getLayoutInflater().inflate(R.layout.thread_listview_extract_window, null);
				// タイトル設定
				TextView tx = (TextView)(view.findViewById(R.id.idThreadExtractWindowTitle));
				// The title gets the thread font size and a theme selector background.
				tx.setText(strTitle);
				tx.setTextSize(intThreadFontSize);
				tx.setBackgroundResource(U.getBackgroundSelectorByThemeKey(strThemeKey));
				// レスリスト設定
				LinearLayout ll = (LinearLayout)(view.findViewById(R.id.idThreadExtractWindowLinearLayout));
				ll.setBackgroundResource(U.getBackgroundPopWindowRscIdByThemeKey(strThemeKey));
				ListView listView = (ListView)(view.findViewById(R.id.idThreadExtractWindowListView));
				// The popup uses its own ListViewAdapter over the filtered list, so row positions
				// there are not thread positions.
				listView.setAdapter(new ThreadTabFragment.ListViewAdapter(mThreadTabActivity, arrExtractResponseList)); // データセット
				// リスナー
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						mThreadTabActivity.onClickThreadListViewItem();
					}
				});
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> adapter, View view, int intPosition, long longId) {
						ThreadResponseData data = (ThreadResponseData)adapter.getItemAtPosition(intPosition);
						// The response's own intPosition is used instead of the filtered row
						// index, so the context menu acts on the right entry in
						// arrThreadResponseList.
						createContextDialog(data.intPosition); // コンテキストダイアログ作成
						return true;
					}
				});

				final PopupWindow popupWindow = new PopupWindow(getActivity());
				// Setting a background drawable together with outside-touchable and focusable lets
				// a tap outside close the popup.
				popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				popupWindow.setContentView(view);
				popupWindow.setOutsideTouchable(true);
				popupWindow.setFocusable(true);

				// ポップアップウィンドウのサイズ計算に使う
				final int intPopWindowWidth = U.getDisplayWidthPx(mThreadTabActivity);

				// ステータスバーの高さ取得
				int intStatusBarHeight = 0;
				// The status bar height comes from the system dimen resource and stays 0 when it
				// cannot be found.
				int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
				if (resourceId > 0) {
					intStatusBarHeight = getResources().getDimensionPixelSize(resourceId);
				}
				final int intFinalStatusBarHeight = intStatusBarHeight;

				// アクションバーの高さ取得
				int intActionBarHeight = 0;
				TypedValue tv = new TypedValue();
				// Stays 0 when the theme does not resolve the attribute.
				if (mThreadTabActivity.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
					intActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
				}
				final int intFinalActionBarHeight = intActionBarHeight;

				popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
					}
				});

				// Viewを画面の一番左へ表示
				popupWindow.showAtLocation(mListView, Gravity.NO_GRAVITY, 0, 0);

				// 表示位置の調整
				popupWindow.getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener removes itself, so the resize below runs only on the first
						// layout pass.
						popupWindow.getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(this); // 一度のみ
						popupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

						// 最大の高さ（StatusBarとActionBarの高さを引く）
						int intMaxWindowHeight = U.getDisplayHeightPx(mThreadTabActivity)
								- (intFinalStatusBarHeight + intFinalActionBarHeight)
								- U.dpi2px(mThreadTabActivity, 40);

						// The popup is shown at the top left first and moved once laid out: full
						// width, just under the status and action bars. Its height is the display
						// height minus both bars and a 40 dp margin. With a display of 1920, bars
						// of 72 and 168, and a margin of 120, the height is 1560.
						popupWindow.update(0, intFinalStatusBarHeight + intFinalActionBarHeight, intPopWindowWidth,
								intMaxWindowHeight); // 表示位置の調整
					}
				});
				// Tracked so a later jump can dismiss it together with reply popups.
				arrPopupWindow.add(popupWindow);
			}
		}
	}

	// 本文中の返信をタップした時の処理
	public void onClickReplyText(String strReply, int intPosition, View view) {

		// Redraws the tapped view 100 ms later so the span's pressed colour is cleared.
		final View viewTarget = view;
		new Handler().postDelayed(new Runnable() {//色変更のアニメーション
			@Override
			public void run() {
				viewTarget.invalidate();
			}
		}, 100);

		// Taps are ignored while a context dialog is showing, so the long press that opened it
		// does not also follow a link.
		if (getFragmentManager().findFragmentByTag(ThreadContextDialogFragment.class.getSimpleName()) == null) {

			// A quote is checked before a URL, so a quoted line with a link searches for the
			// quote.
			Matcher matcherRes = ptnQuote.matcher(strReply);
			if (matcherRes.find()) {

				searchResponseFromReply(strReply, intPosition, view);

			} else {

				Matcher matcherUrl = ptnUrl.matcher(strReply);
				if (matcherUrl.find()) {

					// The whole span text is passed on, not just the matched part, since the span
					// already holds exactly one ALL_MATCH_PATTERN match.
					createHttpIntent(strReply);

				} else {

					Matcher matcherSio = ptnSioFile.matcher(strReply);
					if (matcherSio.find()) {

						// intPosition indexes arrThreadResponseList; the response text goes along
						// to the image viewer.
						createSioIntent(strReply, intPosition, arrThreadResponseList.get(intPosition).strResponseText);

					} else {

						Matcher matcherUps = ptnUploader.matcher(strReply);
						if (matcherUps.find()) {

							createUpsIntent(strReply, intPosition, arrThreadResponseList.get(intPosition).strResponseText);

						} else {

							Matcher matcherVoi = ptnVoiroda.matcher(strReply);
							if (matcherVoi.find()) {

								// Only the matched file name is passed on, unlike the sio and
								// uploader branches.
								createVoirodaIntent(matcherVoi.group(0), intPosition,
										arrThreadResponseList.get(intPosition).strResponseText);
							}
						}
					}
				}
			}
		}

	}

	// ">引用文"形式の返信元データを探す、発見したらレスポップアップウィンドウ
	private void searchResponseFromReply(String strReply, int intPosition, View view) {

		// Removes only the first '>', so ">>abc" searches for ">abc".
		String strWithoutQuote = strReply.replaceFirst(">", "");

		// A bare ">" leaves nothing to search and does nothing, not even the not-found message.
		if (!(strWithoutQuote.length() == 0)) {

			String strSearch = strWithoutQuote.trim();
			boolean bolHit = false;

			// Searches backwards from the response just before the tapped one, so the nearest
			// earlier match is found first.
			for (int i = intPosition - 1; i > -1; i--) {

				// After a hit, the remaining iterations skip everything, so only one popup opens.
				if (bolHit) {
					continue;
				}

				// A response counts only if it contains the text without a '>' in front. For
				// ">abc", an earlier ">abc" quote is passed over and the first plain "abc" is the
				// hit.
				if (getHeaderText(arrThreadResponseList.get(i)).indexOf(strSearch) != -1) {
					if (getHeaderText(arrThreadResponseList.get(i)).indexOf(">" + strSearch) == -1) {
						bolHit = true;
					}
				}

				if (getResponseText(arrThreadResponseList.get(i)).indexOf(strSearch) != -1) {
					if (getResponseText(arrThreadResponseList.get(i)).indexOf(">" + strSearch) == -1) {
						bolHit = true;
					}
				}

				// Mail and file name are searched as well, since a quote can copy those fields.
				if (arrThreadResponseList.get(i).strMail.indexOf(strSearch) != -1) {
					if (arrThreadResponseList.get(i).strMail.indexOf(">" + strSearch) == -1) {
						bolHit = true;
					}
				}

				if (arrThreadResponseList.get(i).strFileName.indexOf(strSearch) != -1) {
					if (arrThreadResponseList.get(i).strFileName.indexOf(">" + strSearch) == -1) {
						bolHit = true;
					}
				}

				// Opens the popup for the first hit; later iterations skip before reaching here.
				if (bolHit) {
					showReplyResponsePopupWindow(arrThreadResponseList.get(i), view);
				}
			}

			// No earlier response matched.
			if (!bolHit) {
				U.toastAtCenter("見つかりません", mThreadTabActivity);
			}
		}
	}

	public void showReplyResponsePopupWindow(final ThreadResponseData data, View view) {

		// ----------------------------------------
		// ポップアップウィンドウの生成
		// ----------------------------------------
		// コンテント
		View viewResponse = getActivity().getLayoutInflater().inflate(R.layout.thread_listview_popup_window, null);

		// レイアウト背景
		LinearLayout ll = (LinearLayout)(viewResponse.findViewById(R.id.idThreadPopupWindowLinearLayout));
		// Builds the same header, thumbnail and clickable body as a list row, inside a popup
		// placed above the tapped view.
		ll.setBackgroundResource(U.getBackgroundPopWindowRscIdByThemeKey(strThemeKey));

		// ヘッダー部
		TextView txvHeader = (TextView)(viewResponse.findViewById(R.id.idThreadPopupWindowHeader));
		if (customFontTypeFace != null) {
			txvHeader.setTypeface(customFontTypeFace);
		}
		// Uses imageGetter so the compact quote icon in the header resolves.
		txvHeader.setText(U.fromHtml(createHeaderHtml(data), imageGetter));

		txvHeader.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// As in getView, the mail is appended, and a tap that opens nothing falls
						// back to a plain row tap.
						if (!onClickHeaderText(getHeaderText(data) + " " + data.strMail, data.intPosition, data.strResponseText)) {
							mThreadTabActivity.onClickThreadListViewItem();
						}
					}
				});

		txvHeader.setOnLongClickListener(
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return onLongClickHeaderText(data);
					}
				});
		// The header is drawn two sizes smaller than the body, as in getView.
		txvHeader.setTextSize(intThreadFontSize - 2);
		txvHeader.setBackgroundResource(U.getBackgroundSelectorByThemeKey(strThemeKey)); // 背景セレクター

		// サムネイル
		ImageView imvThumb = (ImageView)(viewResponse.findViewById(R.id.idThreadPopupWindowThumb));

		// The thumbnail URL is used as stored; unlike getView, it is not rewritten through
		// U.getImageCachePath here.
		if (data.strThumbUrl.length() > 0) {

			U.setImageLoader(getActivity(), data.strThumbUrl, imvThumb);

			int intResizeWidth = 0, intResizeHeight = 0;
			// Keeps the aspect ratio inside intThumbWidthPx. With 500 px, a 250 by 125 thumbnail
			// becomes 500 by 250, and a 125 by 250 one becomes 250 by 500.
			if (data.intThumbWidth > data.intThumbHeight) {
				intResizeWidth = intThumbWidthPx;
				intResizeHeight = intThumbWidthPx * data.intThumbHeight / data.intThumbWidth;
			} else {
				intResizeWidth = intThumbWidthPx * data.intThumbWidth / data.intThumbHeight;
				intResizeHeight = intThumbWidthPx;
			}
			ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(intResizeWidth, intResizeHeight);
			// LinearLayout.LayoutParams is a MarginLayoutParams, so the cast works and margins can
			// be set.
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp; // マージン設定のためMarginLayoutParamsとして扱う
			mlp.setMargins(U.dpi2px(mThreadTabActivity, 5), 0, U.dpi2px(mThreadTabActivity, 5), U.dpi2px(mThreadTabActivity, 5));
			imvThumb.setLayoutParams(mlp); // 再びセットしてあげればOK
		} else {
			// サムネール無し
			U.setImageLoader(getActivity(), R.drawable.cmn_blank, imvThumb);
			// A zero-size layout collapses the image when there is no thumbnail.
			imvThumb.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		}

		// サムネイルアルファ値
		if (bolThreadPrivacy) {
			// Alpha is set only when privacy is on; each popup builds a fresh view, so nothing
			// needs resetting.
			imvThumb.setImageAlpha(intThreadPrivacyAlpha);
		}

		// サムネイルリスナー
		imvThumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the viewer at the response's own position.
				mThreadTabActivity.createViewerIntent(data.intPosition);
			}
		});

		// 本文
		TextView txvResponse = (TextView)(viewResponse.findViewById(R.id.idThreadPopupWindowResponse));
		if (customFontTypeFace != null) {
			txvResponse.setTypeface(customFontTypeFace);
		}

		// The spans are placed on this text using offsets from a second conversion of the same
		// HTML, so both must produce the same text.
		SpannableString spannable = new SpannableString(U.fromHtml(getResponseHtml(data)));

		Matcher matcher = ALL_MATCH_PATTERN.matcher(U.fromHtml(getResponseHtml(data)));
		while (matcher.find()) {
			ReplyClickableSpan span = new ReplyClickableSpan(matcher.group(), data.intPosition);

			spannable.setSpan(span, matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		txvResponse.setText(spannable);
		// LinkMovementMethod is what delivers taps to ClickableSpan; without it the spans are only
		// coloured.
		txvResponse.setMovementMethod(LinkMovementMethod.getInstance());
		txvResponse.setTextSize(intThreadFontSize);

		// A long press on the body opens the context menu for the response itself.
		txvResponse.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				createContextDialog(data.intPosition); // コンテキストダイアログ作成
				return true;
			}
		});

		// Same popup setup as the extraction window: a transparent background with outside touches
		// enabled.
		final PopupWindow popupWindow = new PopupWindow(getActivity());
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setContentView(viewResponse);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);

		// ポップアップウィンドウのサイズ計算に使う
		final int intPopWindowWidth = U.getDisplayWidthPx(mThreadTabActivity);

		// ステータスバーの高さ取得
		int intStatusBarHeight = 0;
		// Same status bar lookup as the extraction popup, 0 when the resource is missing.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			intStatusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		final int intFinalStatusBarHeight = intStatusBarHeight;

		// アクションバーの高さ取得
		int intActionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (mThreadTabActivity.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
			intActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		final int intFinalActionBarHeight = intActionBarHeight;

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {

			}
		});

		// 縦方向の位置を求める
		final int[] anchorPos = new int[2];
		// The tapped view's screen position is the anchor.
		view.getLocationOnScreen(anchorPos);// タップ場所
		int intViewPosY = anchorPos[1];
		int intStartWindowsPosY = 0;
		// Y is the anchor minus the status bar plus half the action bar: 800 - 72 + 168 / 2 = 812.
		intStartWindowsPosY += intViewPosY - intFinalStatusBarHeight + intFinalActionBarHeight / 2;
		final int intWindowsPosY = intStartWindowsPosY;

		// タップ位置を基準にViewを表示
		popupWindow.showAtLocation(mListView, Gravity.NO_GRAVITY, 0, intWindowsPosY);

		// 表示位置の調整
		popupWindow.getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// One-shot, as in the extraction popup: the window is measured after it is first
				// shown.
				popupWindow.getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(this); // 一度のみ
				popupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int intPosY;
				// The popup is moved up by its own height so it sits above the tap. With Y 812 and
				// height 500 it goes to 312; with height 900 it would be -88 and is clamped to 72
				// + 168 = 240.
				intPosY = intWindowsPosY - popupWindow.getContentView().getMeasuredHeight(); // タップ部分の上に表示
				if (intPosY < (intFinalStatusBarHeight + intFinalActionBarHeight)) {
					intPosY = intFinalStatusBarHeight + intFinalActionBarHeight;
				}
				// Full display width and wrap-content height, at the corrected Y.
				popupWindow.update(0, intPosY, intPopWindowWidth, ViewGroup.LayoutParams.WRAP_CONTENT); // 表示位置の調整
			}
		});
		// Tracked so a jump to the quoted response can close it.
		arrPopupWindow.add(popupWindow);
	}

	// アドレス部分をタップした時の処理
	private void createHttpIntent(String strUrl) {

		// Every "https" becomes "http" before testing, so both schemes map to the same thread URL
		// and board lookup.
		String strThreadUrl = strUrl.replace("https", "http");

		// A recognised thread URL opens inside this activity when the board is known. Other URLs
		// open through ACTION_VIEW using the unchanged strUrl.
		if (U.isThreadUrl(strThreadUrl)) {
			DatabaseQuery dbQuery = new DatabaseQuery(mThreadTabActivity); // DBのインスタンス生成
			BoardData boardData = dbQuery.getBoardDataByUrl(U.getBoardUrl(strThreadUrl));
			dbQuery.close();
			// A null key means the board has no database entry, so the thread cannot be opened
			// here.
			if (boardData.strKey != null) {
				ThreadData threadData = new ThreadData();
				// init() runs first so the other fields have starting values, then only board key
				// and URL are filled in before the activity restarts on it.
				threadData.init();
				threadData.strBoardKey = boardData.strKey;
				threadData.strUrl = strThreadUrl;
				mThreadTabActivity.restartForNewThread(threadData);
			} else {
				U.toastAtCenter("未登録の板です", mThreadTabActivity);
			}
		} else {

			Uri uri = Uri.parse(strUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	// sioファイルをタップした時の処理
	private void createSioIntent(String strFilename, int intPosition, String strResponseText) {

		// The directory is chosen by the first of the two-letter codes sa, sp, su, ss and sq found
		// anywhere in the name; a name with none of them falls back to the last directory.
		String strDir = "";
		if (strFilename.indexOf("sa") != -1) {
			strDir = "http://www.nijibox6.com/futabafiles/001/src/";
		} else if (strFilename.indexOf("sp") != -1) {
			strDir = "http://www.nijibox2.com/futabafiles/003/src/";
		} else if (strFilename.indexOf("su") != -1) {
			strDir = "http://www.nijibox5.com/futabafiles/tubu/src/";
		} else if (strFilename.indexOf("ss") != -1) {
			strDir = "http://www.nijibox5.com/futabafiles/kobin/src/";
		} else if (strFilename.indexOf("sq") != -1) {
			strDir = "http://www.nijibox6.com/futabafiles/mid/src/";
		} else {
			strDir = "http://www.siokarabin.com/futabafiles/big/src/";
		}
		// Image and video extensions open in the in-app viewer. Anything else opens in the browser
		// with ".html" appended to the directory path.
		Matcher matcher = Pattern.compile("(\\.bmp|\\.jpg|\\.jpeg|\\.png|\\.gif|\\.webp|\\.webm|\\.mp4)").matcher(strFilename);
		if (matcher.find()) {
			String strUrl = strDir + strFilename;
			mThreadTabActivity.createViewerIntentForExternalImage(strUrl, intPosition, strResponseText);
		} else {
			Uri uri = Uri.parse(strDir + strFilename + ".html");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	// uploaderのファイルをタップした時の処理
	private void createUpsIntent(String strFilename, int intPosition, String strResponseText) {
		String strUrl;
		// A name containing "fu" uses the first directory and any other name uses the second,
		// matching the two forms that rgxUploader accepts.
		if (strFilename.indexOf("fu") != -1) {
			strUrl = "http://dec.2chan.net/up2/src/" + strFilename;
		} else {
			strUrl = "http://dec.2chan.net/up/src/" + strFilename;
		}

		// The same extension test as for sio files. Media opens in the viewer, and other files
		// open the plain URL in the browser.
		Matcher matcher = Pattern.compile("(\\.bmp|\\.jpg|\\.jpeg|\\.png|\\.gif|\\.webp|\\.webm|\\.mp4)").matcher(strFilename);
		if (matcher.find()) {
			mThreadTabActivity.createViewerIntentForExternalImage(strUrl, intPosition, strResponseText);
		} else {
			Uri uri = Uri.parse(strUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	// voirodaのファイルをタップした時の処理
	private void createVoirodaIntent(String strFilename, int intPosition, String strResponseText) {
		// The file is always opened in the browser, with no viewer check.
		String strUrl = "https://voiroda.git-server.com/v/" + strFilename;

		Uri uri = Uri.parse(strUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	// 指定した位置へ移動
	public void setSelectionQuote(int intPosition) {

		// The + 1 turns a data index into a list position, as in the long-click handler.
		intSelectedSelection = intPosition + 1;
		mListView.setSelection(intSelectedSelection);

		// All open popups are closed, since the jump makes them stale.
		for (PopupWindow popupWindow : arrPopupWindow) {
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
		}
		arrPopupWindow.clear();
	}

	// 一致リスト初期化
	public void setSearchHitListClear() {

		// A new empty list replaces the old one, and the redraw removes the highlights.
		arrSearchHitPosition = new ArrayList<>();
		if (mListView != null) {
			mListView.invalidateViews();
		}
	}

	// 一致リスト設定
	public void setSearchHitList(ArrayList<Integer> arrData) {

		// The list is stored but nothing is redrawn; highlights appear when rows are next bound.
		arrSearchHitPosition = arrData;
	}

	// 投稿の一致位置へ移動
	public void setSelectionPosition(int intPosition) {

		// Closes popups first so the jump is visible, then applies the same + 1 offset as
		// setSelectionQuote.
		for (PopupWindow popupWindow : arrPopupWindow) {
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
		}
		arrPopupWindow.clear();

		if (mListView != null) {
			mListView.setSelection(intPosition + 1);
		}
	}

	// 投稿の一致位置へ移動
	public void setSearchHitPosition(int intPosition) {

		if (mListView != null) {
			// Records the target so the next/previous methods continue from it.
			intSelectedSelection = intPosition + 1;
			mListView.setSelection(intSelectedSelection);
		}
	}

	// レスポンスデータを取得
	public void getHttpResponse(boolean bolShowLoading, boolean bolCacheServerUpdate, boolean bolForceReload) {

		// A reload is refused while another load runs, or when the thread is inactive and not
		// forced. A null mThreadData skips everything, including the refresh-complete call.
		boolean bolStatus = true; // 処理可能判定

		// The loading message is shown but the code still reaches the inactive check, so both
		// messages can appear.
		if (bolRequestLoader) {
			U.toastAtCenter("読み込み中です", mThreadTabActivity);
			bolStatus = false;
		}

		if (mThreadData != null) {

			// An inactive thread is reloaded only when forced.
			if (mThreadData.intActive == 0) {
				// 強制リロードの場合はこのレス数取得は行わない
				if (!bolForceReload) {
					// Forced reloads skip this message.
					U.toastAtCenter("スレッドは落ちています", mThreadTabActivity);
					bolStatus = false;
				}
			}

			// On refusal the animations are hidden and the pull header is closed one second later
			// by runRefreshComplete.
			if (!bolStatus) {

				// ローディングアニメーション
				if (imvLoading != null) {
					imvLoading.setVisibility(View.GONE);
					imvLoading.clearAnimation();
				}

				// ロード状況アニメーション
				if (imvProgress != null) {
					setLoaderProgressReset();
					imvProgress.setVisibility(View.GONE);
				}

				// リロード終了判定
				new Handler().postDelayed(runRefreshComplete, 1000);
			} else {

				// Only non-forced reloads raise bolCheckIncreaseResCount, so forced ones never
				// show the "no new" or "not active" notice.
				if (!bolForceReload) {
					// キャッシュロード時に増加レスを判定するフラグ
					bolCheckIncreaseResCount = true;
				}

				// リロード判定
				bolRequestLoader = true;

				// ローディングアニメーション
				if (imvLoading != null) {
					// The spinner is shown only on request; the progress bar is shown on every
					// accepted reload.
					if (bolShowLoading) {
						imvLoading.setVisibility(View.VISIBLE);
						startLoadingAnim();
					}
				}

				// ロード状況アニメーション
				if (imvProgress != null) {
					setLoaderProgressReset();
					imvProgress.setVisibility(View.VISIBLE);
				}

				// 位置を取得してから初期化
				if (mListView != null && mListView.getChildAt(0) != null) {
					// The current position is saved before loading, written to the database and
					// read back in onLoadFinished, so the list returns to the same place.
					mThreadData.intLastPos = mListView.getFirstVisiblePosition();
					mThreadData.intLastPosPx = mListView.getChildAt(0).getTop();
				}

				// データベースの最後のポジションを更新
				DatabaseQuery dbQuery = new DatabaseQuery(mThreadTabActivity); // DBのインスタンス生成
				dbQuery.updateThreadTabLastPos(mThreadData);
				// The next call passes bolForceReload as the cache flag, so only forced reloads
				// ask the loader for its cache.
				dbQuery.close();

				// ローダーを初期化
				startLoader(!bolForceReload ? false : true, bolCacheServerUpdate);
			}
		}
	}

	private void startLoader(boolean bolRequestLoadCache, boolean bolRequestServerUpdate) {

		// Sets the flag here as well, so the first load from onActivityCreated also blocks
		// overlapping reloads.
		bolRequestLoader = true;
		// A new id makes restartLoader build a fresh ThreadTabLoader instead of reusing one that
		// is still running.
		intLoaderId++;// ローダーID更新

		// These keys must match what onCreateLoader reads. The parameter shadows the field of the
		// same name, so the argument is what gets sent.
		Bundle bundle = new Bundle();
		bundle.putString("strThreadUrl", mThreadData.strUrl);
		bundle.putString("strBoardKey", mThreadData.strBoardKey);
		bundle.putBoolean("strLoadCache", bolRequestLoadCache);
		bundle.putBoolean("strServerUpdate", bolRequestServerUpdate);

		getLoaderManager().restartLoader(intLoaderId, bundle, this);
	}

	/**
	 * Posted with a one-second delay by getHttpResponse when a reload is refused.
	 */
	private final Runnable runRefreshComplete = new Runnable() {
		@Override
		public void run() {
			if (mPullToRefreshListView != null) {
				mPullToRefreshListView.onRefreshComplete();
			}
		}
	};

	// スレッドデータのクローズ処理
	public void closeThreadData() {

		// The in-memory first position is updated whenever the list exists, but the database is
		// written only when a first child view exists to give the pixel offset.
		if (mListView != null && mThreadData != null) {
			mThreadData.intLastPos = mListView.getFirstVisiblePosition();
			if (mListView.getChildAt(0) != null) {

				mThreadData.intLastPosPx = mListView.getChildAt(0).getTop();

				DatabaseQuery dbQuery = new DatabaseQuery(mThreadTabActivity); // DBのインスタンス生成
				dbQuery.updateThreadTabLastPos(mThreadData);
				dbQuery.close();
			}
		}
	}

	/*
	 * ------------------------------------------------------
	 * コンテキストダイアログ
	 * ------------------------------------------------------
	 */
	public void createContextDialog(int intDataPosition) {
		// The position is passed through and returned in onClickContext, where it indexes
		// arrThreadResponseList.
		DialogFragment fragment = new ThreadContextDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("intDataPosition", intDataPosition);
		fragment.setArguments(bundle);
		fragment.setTargetFragment(this, 0);
		fragment.show(getFragmentManager(), ThreadContextDialogFragment.class.getSimpleName());
	}

	@Override
	public void onClickContext(int intPosition, int intWhich) {

		// Each menu choice goes to its own handler; unknown values do nothing.
		switch (intWhich) {

			case ThreadContextDialogFragment.CONTEXT_WEB:
				createWebSearchDialog(intPosition);
				break;
			case ThreadContextDialogFragment.CONTEXT_EXTRACT:
				// Reuses the header long-press logic to pick quote, ID or IP extraction.
				onLongClickHeaderText(arrThreadResponseList.get(intPosition));
				break;
			case ThreadContextDialogFragment.CONTEXT_NG:
				createNgDialog(intPosition);
				break;
			case ThreadContextDialogFragment.CONTEXT_DEL:
				createDelDialog(intPosition);
				break;
			case ThreadContextDialogFragment.CONTEXT_ERASE:
				createEraseDialog(intPosition);
				break;
			case ThreadContextDialogFragment.CONTEXT_SOUDANE:
				createSoudaneAsynTask(intPosition);
				break;
			case ThreadContextDialogFragment.CONTEXT_QUICK:
				setupQuickReply(intPosition);
				break;
			case ThreadContextDialogFragment.CONTEXT_QUOTE:
				createQuoteDialog(intPosition, true);
				break;
			case ThreadContextDialogFragment.CONTEXT_COPY:
				createQuoteDialog(intPosition, false);
				break;
		}
	}

	private void createQuoteDialog(int intPosition, boolean bolQuote) {

		// ダイアログを生成
		DialogFragment fragment = new ThreadQuoteDialogFragment();
		// 値をセット
		Bundle bundle = new Bundle();
		// Header and body are unescaped by getHeaderText and getResponseText, with mail and file
		// name as stored. bolQuote tells the dialog whether to quote or copy.
		bundle.putString("strHeaderText", getHeaderText(arrThreadResponseList.get(intPosition)));
		bundle.putString("strResponseText", getResponseText(arrThreadResponseList.get(intPosition)));
		bundle.putString("strMail", arrThreadResponseList.get(intPosition).strMail);
		bundle.putString("strFileName", arrThreadResponseList.get(intPosition).strFileName);
		bundle.putBoolean("bolQuote", bolQuote);
		fragment.setArguments(bundle);
		// 表示
		fragment.setTargetFragment(this, 0);
		fragment.show(getFragmentManager(), ThreadQuoteDialogFragment.class.getSimpleName());
	}

	@Override
	public void onClickQuoteDialog(String strResponse, int intWitch) {
		// The dialog's result either replaces the post comment, is appended to it, or goes to the
		// clipboard.
		switch (intWitch) {
			case ThreadQuoteDialogFragment.SELECT_OVERRIDE:
				mThreadTabActivity.setOverridePostComment(strResponse);
				break;
			case ThreadQuoteDialogFragment.SELECT_ADD:
				mThreadTabActivity.setAppendPostComment(strResponse);
				break;
			case ThreadQuoteDialogFragment.SELECT_COPY:
				mThreadTabActivity.setClipBoard(strResponse);
				break;
		}
	}

	// Web検索ダイアログ(単語リスト)
	private void createWebSearchDialog(int intPosition) {

		DialogFragment fragment = new ThreadWebSearchDialogFragment(); // ダイアログを生成
		Bundle bundle = new Bundle(); // 値をセット
		// Passes the unescaped body so the dialog can offer its words.
		bundle.putString("strResponseText", getResponseText(arrThreadResponseList.get(intPosition)));
		fragment.setArguments(bundle);
		fragment.setTargetFragment(this, 0);
		fragment.show(getFragmentManager(), ThreadWebSearchDialogFragment.class.getSimpleName());
	}

	@Override
	public void onClickWebSearchDialog(ArrayList<String> arrSearchWords) {
		// The chosen words are joined with '+' and appended to a web search query, which opens in
		// the browser.
		String strUrl = "https://www.google.co.jp/search?q=" + TextUtils.join("+", arrSearchWords);
		Uri uri = Uri.parse(strUrl);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	}

	// 削除ダイアログ
	private void createEraseDialog(int intPosition) {

		DialogFragment fragment = new ThreadEraseDialogFragment(); // ダイアログを生成
		Bundle bundle = new Bundle(); // 値をセット
		// Only the response number is sent; the dialog collects the delete key and the image-only
		// choice.
		bundle.putInt("intNo", arrThreadResponseList.get(intPosition).intNo);
		fragment.setArguments(bundle);
		fragment.setTargetFragment(this, 0);
		fragment.show(getFragmentManager(), ThreadEraseDialogFragment.class.getSimpleName());
	}

	@Override
	public void onClickEraseDialog(String strResponseNo, String strDeleteKey, boolean bolOnlyImage) {

		// Deletion runs in ThreadEraseAsyncTask and reports through onEraseTaskFinished.
		ThreadEraseAsyncTask task = new ThreadEraseAsyncTask();
		task.setArgument(this, mThreadTabActivity, mThreadData.strUrl, strResponseNo, strDeleteKey, bolOnlyImage);
		task.execute();
	}

	@Override
	public void onEraseTaskFinished(String strErrMsg) {

		// An empty message means success; either way the thread is reloaded.
		if (strErrMsg.length() > 0) {
			U.toastAtCenter(strErrMsg, mThreadTabActivity);
		}
		// Reloads with the spinner on and the server-update flag set, not forced.
		getHttpResponse(true, true, false);
	}

	// 通報
	private void createDelDialog(int intPosition) {

		// No dialog is shown: the report goes out directly with the response number and the fixed
		// reason "110".
		onClickDelDialog(Integer.toString(arrThreadResponseList.get(intPosition).intNo), "110");
	}

	@Override
	public void onClickDelDialog(String strResponseNo, String strReason) {
		// ------------------------------------------------------------
		// 通報タスク実行
		// ------------------------------------------------------------
		ThreadDelAsyncTask task = new ThreadDelAsyncTask();
		// Reports go through ThreadDelAsyncTask, which calls onDelTaskFinished.
		task.setArgment(this, mThreadTabActivity, mThreadData.strUrl, strResponseNo, strReason);
		task.execute();
	}

	@Override
	public void onDelTaskFinished(String strErrMsg) {
		// An empty error means the report was sent.
		U.toastAtCenter(strErrMsg.length() <= 0 ? "送信しました" : strErrMsg, mThreadTabActivity);
	}

	// そうだねを送信する
	private void createSoudaneAsynTask(int intPosition) {

		ThreadSoudaneAsyncTask task = new ThreadSoudaneAsyncTask();
		// intPosition goes out with the task and comes back in onSoudaneTaskFinished, so only that
		// row needs updating.
		task.setArgument(this, mThreadTabActivity, mThreadData.strUrl, arrThreadResponseList.get(intPosition).intNo, intPosition);
		task.execute();
	}

	@Override
	public void onSoudaneTaskFinished(boolean bolResult, String strMsg, int intCount, int intPosition) {

		// メッセージ表示＋リストビューのそうだねアイコンを処理
		if (bolResult) {
			U.toastAtCenter("そうだねx" + intCount, mThreadTabActivity);
			// 特定アイテムのみ変更
			if (arrThreadResponseList.get(intPosition) != null) {
				// Updates the count in place and notifies the adapter instead of reloading the
				// thread.
				ThreadResponseData data = arrThreadResponseList.get(intPosition);
				data.intSoudane = intCount;
				arrThreadResponseList.set(intPosition, data);
				mListViewAdapter.notifyDataSetChanged(); // コメント反映
			}
		} else {
			U.toastAtCenter(strMsg, mThreadTabActivity);
		}
	}

	// アンカーを貼る
	public void setupQuickReply(int intPosition) {

		// Builds a reply that quotes the response: each non-blank line gets a '>' prefix and a
		// newline, so "a\n\nb" becomes ">a\n>b\n".
		String strHeaderText = getHeaderText(arrThreadResponseList.get(intPosition));
		String strResponseText = getResponseText(arrThreadResponseList.get(intPosition));

		String strMerge = "";

		// 空行と定型文の行を除いて引用テキストを作る
		String[] arrRes = strResponseText.split("\n");
		for (String strLine : arrRes) {
			// Lines made only of ASCII or ideographic spaces are dropped.
			if (strLine.replaceAll(" |\u3000", "").length() > 0) {
				// Fixed notice and deletion lines are skipped, but only when they start the line.
				if (strLine.indexOf("この\u30b9\u30ec\u306f古いので、もうすぐ消えます。") == 0
						|| strLine.indexOf("この\u30b9\u30ec\u306e書き込みはＩＰアドレスが表示されます。") == 0
						|| strLine.indexOf("スレッドを立てた人によって削除されました") == 0
						|| strLine.indexOf("書き込みをした人によって削除されました") == 0
						|| strLine.indexOf("削除依頼によって隔離されました") == 0
						|| strLine.indexOf("\uff77\uff80\u2501\u2501\u2501(\uff9f\u2200\uff9f)\u2501\u2501\u2501!!") == 0
						|| strLine.indexOf("消\u6ec5：") == 0
						|| strLine.indexOf("削\u9664された記事が") == 0) {
					continue;
				}
				strMerge = strMerge + ">" + strLine + "\n";
			}
		}

		// 内容がない場合はレス番
		if (strMerge.length() == 0) {
			// When every line was dropped, the reply quotes the response number from the header,
			// such as ">No.123".
			Matcher matcher = Pattern.compile("No\\.(\\d{1,20})").matcher(strHeaderText);
			if (matcher.find()) {
				strMerge = ">No." + matcher.group(1) + "\n";
			}
		}

		// Replaces any comment already typed rather than appending to it.
		mThreadTabActivity.setOverridePostComment(strMerge);
	}

	// ** NGダイアログ
	private void createNgDialog(int intPosition) {

		DialogFragment fragment = new ThreadNgRegisterDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("strSubject", arrThreadResponseList.get(intPosition).strSubject);
		bundle.putString("strName", arrThreadResponseList.get(intPosition).strName);
		bundle.putString("strId", arrThreadResponseList.get(intPosition).strId);
		bundle.putString("strIp", arrThreadResponseList.get(intPosition).strIp);
		// The number is passed as a string, next to subject, name, ID and IP, for the dialog to
		// offer as NG choices.
		bundle.putString("strNo", String.valueOf(arrThreadResponseList.get(intPosition).intNo));
		fragment.setArguments(bundle);
		fragment.setTargetFragment(this, 0);
		fragment.show(getFragmentManager(), ThreadNgRegisterDialogFragment.class.getSimpleName());
	}

	@Override
	public void onClickNgRegisterDialog(boolean bolStatus, String strWord) {

		// A successful registration reloads the thread so the list is rebuilt. False means the
		// word was already registered.
		if (bolStatus) {
			U.toastAtCenter(strWord + "\n" + "登録しました", mThreadTabActivity); // メッセージ表示
			getHttpResponse(true, false, false);
		} else {
			U.toastAtCenter(strWord + "\n" + "重複しています", mThreadTabActivity); // メッセージ表示
		}
	}

	/*
	 * ------------------------------------------------------
	 * 画像のコンテキストダイアログ
	 * ------------------------------------------------------
	 */
	private void createImageContextDialog(int intPosition) {
		// intPosition comes from the row's data and is returned in onClickImageContext.
		DialogFragment fragment = new ThreadImageContextDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("intPosition", intPosition);
		fragment.setArguments(bundle);
		fragment.setTargetFragment(this, 0);
		fragment.show(getFragmentManager(), ThreadImageContextDialogFragment.class.getSimpleName());
	}

	@Override
	public void onClickImageContext(int intPosition, int intWhich) {
		// The numbers 0 to 6 must follow the item order of ThreadImageContextDialogFragment.
		switch (intWhich) {

			case 0:
				setDownloadManger(intPosition);
				break;
			case 1:
				setClipImageUrl(intPosition);
				break;
			case 2:
				createBrowserIntent(intPosition);
				break;
			case 3:
				createImageUrlShareIntent(intPosition);
				break;
			case 4:
				createImageFileShareAsyncTask(intPosition);
				break;
			case 5:
				createGoogleImageSearchIntent(intPosition);
				break;
			case 6:
				createAscii2dImageSearchIntent(intPosition);
				break;

		}
	}

	public void onClickSaveMode(int intSaveMode) {

		// Checks run in order: a non-empty thread, storage permission, then a download directory;
		// the first failure shows its dialog and stops.
		if (!(arrThreadResponseList.size() == 0)) {

			if (!U.hasStoragePermission(mThreadTabActivity)) {
				U.createStoragePermissionDialog(mThreadTabActivity);
			} else if (!U.hasDownloadDirUri(mThreadTabActivity)) {
				mThreadTabActivity.createRequireDownloadSettingDialog();
			} else {

				// All four HTML and image modes share one task and dialog; MHTML uses a dialog
				// that does the saving itself.
				switch (intSaveMode) {
					case ThreadSaveHtmlAsyncTask.SAVE_HTML:
					case ThreadSaveHtmlAsyncTask.SAVE_HTML_THUMB:
					case ThreadSaveHtmlAsyncTask.SAVE_HTML_THUMB_SRC:
					case ThreadSaveHtmlAsyncTask.SAVE_IMAGE:
						createSaveAsyncTask(intSaveMode);
						break;
					case ThreadSaveMhtmlAsyncTask.SAVE_MHTML:
						createSaveMhtmlDialogFragment();
						break;
					default:
						break;
				}
			}
		}

	}

	private void createSaveAsyncTask(int intSaveMode) {

		// The dialog cannot be cancelled by the back key; its cancel button reaches
		// onThreadSaveHtmlDialogClickCancel instead.
		mThreadSaveHtmlDialogFragment = new ThreadSaveHtmlDialogFragment();
		mThreadSaveHtmlDialogFragment.setCancelable(false);
		mThreadSaveHtmlDialogFragment.setTargetFragment(this, 0);
		mThreadSaveHtmlDialogFragment.show(getFragmentManager(), ThreadSaveHtmlDialogFragment.class.getSimpleName());

		mThreadSaveHtmlAsyncTask = new ThreadSaveHtmlAsyncTask();
		mThreadSaveHtmlAsyncTask.setListener(this);
		mThreadSaveHtmlAsyncTask.setActivity(mThreadTabActivity);
		mThreadSaveHtmlAsyncTask.setThreadData(mThreadData);
		mThreadSaveHtmlAsyncTask.setResponseList(arrThreadResponseList);
		mThreadSaveHtmlAsyncTask.setSaveMode(intSaveMode);
		// Progress, sub-progress and message callbacks go to the dialog while it exists.
		mThreadSaveHtmlAsyncTask.execute();

	}

	@Override
	public void onThreadSaveHtmlDialogClickCancel() {
		// Cancels with interrupt; the task reports back through onThreadSaveHtmlAsyncTaskCancel.
		mThreadSaveHtmlAsyncTask.cancel(true);
	}

	@Override
	public void onThreadSaveHtmlAsyncTaskCancel(String strMessage) {
		U.toastAtCenter(strMessage, mThreadTabActivity);
		// Dismisses the dialog and clears both references so a new save can start.
		mThreadSaveHtmlDialogFragment.dismiss();
		mThreadSaveHtmlDialogFragment = null;
		mThreadSaveHtmlAsyncTask = null;
	}

	@Override
	public void onThreadSaveHtmlAsyncTaskFinish(String strMessage) {
		U.toastAtCenter(strMessage, mThreadTabActivity);
		// While paused the dialog is left open. The task reference is still cleared, so onResume
		// sees no task and dismisses the dialog then.
		if (bolActive && mThreadSaveHtmlDialogFragment != null) {
			mThreadSaveHtmlDialogFragment.dismiss();
			mThreadSaveHtmlDialogFragment = null;
		}
		mThreadSaveHtmlAsyncTask = null;
	}

	@Override
	public void onThreadSaveHtmlAsyncTaskSetProgress(int intPercent) {
		if (mThreadSaveHtmlDialogFragment != null) {
			mThreadSaveHtmlDialogFragment.setPercent(intPercent);
		}
	}

	@Override
	public void onThreadSaveHtmlAsyncTaskSetProgressSub(int intPercent) {
		if (mThreadSaveHtmlDialogFragment != null) {
			mThreadSaveHtmlDialogFragment.setProgressSub(intPercent);
		}
	}

	@Override
	public void onThreadSaveHtmlAsyncTaskSetMessage(String strMessage) {
		if (mThreadSaveHtmlDialogFragment != null) {
			mThreadSaveHtmlDialogFragment.setMessage(strMessage);
		}
	}

	private void createSaveMhtmlDialogFragment() {

		// The dialog receives the activity and thread data because it writes the file itself once
		// the task delivers the HTML.
		mThreadSaveMhtmlDialogFragment = new ThreadSaveMhtmlDialogFragment();
		mThreadSaveMhtmlDialogFragment.setCancelable(false);
		mThreadSaveMhtmlDialogFragment.setTargetFragment(this, 0);
		mThreadSaveMhtmlDialogFragment.setActivity(mThreadTabActivity);
		mThreadSaveMhtmlDialogFragment.setThreadData(mThreadData);
		mThreadSaveMhtmlDialogFragment.show(getFragmentManager(), ThreadSaveHtmlDialogFragment.class.getSimpleName());

		// The task only builds the HTML. onThreadSaveMhtmlAsyncTaskGetHtmlFinish passes the result
		// to the dialog, which reports back through onThreadSaveMhtmlDialogFinish.
		mThreadSaveMhtmlAsyncTask = new ThreadSaveMhtmlAsyncTask();
		mThreadSaveMhtmlAsyncTask.setListener(this);
		mThreadSaveMhtmlAsyncTask.setActivity(mThreadTabActivity);
		mThreadSaveMhtmlAsyncTask.setThreadData(mThreadData);
		mThreadSaveMhtmlAsyncTask.setResponseList(arrThreadResponseList);
		mThreadSaveMhtmlAsyncTask.execute();
	}

	@Override
	public void onThreadSaveMhtmlDialogClickCancel() {
		mThreadSaveMhtmlAsyncTask.cancel(true);
	}

	@Override
	public void onThreadSaveMhtmlAsyncTaskCancel(String strMessage) {

		U.toastAtCenter(strMessage, mThreadTabActivity);

		// Guarded here since the dialog may already be gone.
		if (mThreadSaveMhtmlDialogFragment != null) {
			mThreadSaveMhtmlDialogFragment.dismiss();
			mThreadSaveMhtmlDialogFragment = null;
		}

		mThreadSaveMhtmlAsyncTask = null;
	}

	@Override
	public void onThreadSaveMhtmlAsyncTaskGetHtmlFinish(String strHtml) {

		if (mThreadSaveMhtmlDialogFragment != null) {
			// The HTML must be set before save() is called.
			mThreadSaveMhtmlDialogFragment.setHtml(strHtml);
			mThreadSaveMhtmlDialogFragment.save();
		}
	}

	@Override
	public void onThreadSaveMhtmlAsyncTaskSetProgress(int intPercent) {
		if (mThreadSaveMhtmlDialogFragment != null) {
			mThreadSaveMhtmlDialogFragment.setProgress(intPercent);
		}
	}

	@Override
	public void onThreadSaveMhtmlAsyncTaskSetMessage(String strMessage) {
		if (mThreadSaveMhtmlDialogFragment != null) {
			mThreadSaveMhtmlDialogFragment.setMessage(strMessage);
		}
	}

	@Override
	public void onThreadSaveMhtmlDialogFinish(String strMessage) {

		// An empty message shows no notice.
		if (strMessage.length() > 0) {
			U.toastAtCenter(strMessage, mThreadTabActivity);
		}

		// As with HTML saving, a dialog left open while paused is dismissed in onResume.
		if (bolActive && mThreadSaveMhtmlDialogFragment != null) {
			mThreadSaveMhtmlDialogFragment.dismiss();
			mThreadSaveMhtmlDialogFragment = null;
		}
		mThreadSaveMhtmlAsyncTask = null;
	}

	private void setDownloadManger(int intPosition) {
		// The file name is taken from the source URL path.
		String strUrl = arrThreadResponseList.get(intPosition).strSrcUrl;
		String strFileName = U.getFileNameByPath(arrThreadResponseList.get(intPosition).strSrcUrl);

		if (!U.hasStoragePermission(getActivity())) {
			U.createStoragePermissionDialog(getActivity());
		} else if (bolDownloadSimple || U.hasDownloadDirUri(getActivity())) {
			// Queued when simple download is on or a download directory exists; otherwise the user
			// is asked to set a directory.
			DownloadRequest downloadRequest = new DownloadRequest(mThreadTabActivity);
			downloadRequest.setQueue(strUrl, strFileName);
		} else {
			// 保存先設定
			mThreadTabActivity.createRequireDownloadSettingDialog();
		}
	}

	private void setClipImageUrl(int intPosition) {

		@SuppressWarnings("deprecation")
		ClipboardManager clipboardManager = (ClipboardManager)mThreadTabActivity
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copies the source URL as plain text and shows it in the notice.
		clipboardManager.setPrimaryClip(
				ClipData.newPlainText("image url", arrThreadResponseList.get(intPosition).strSrcUrl));
		U.toastAtCenter("コピーしました\n" + arrThreadResponseList.get(intPosition).strSrcUrl, mThreadTabActivity);
	}

	private void createBrowserIntent(int intPosition) {
		Uri uri = Uri.parse(arrThreadResponseList.get(intPosition).strSrcUrl);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	}

	/**
	 * Shares the source URL as plain text, not the file.
	 */
	public void createImageUrlShareIntent(int intPosition) {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, arrThreadResponseList.get(intPosition).strSrcUrl);
		startActivity(intent);
	}

	/**
	 * The task fetches the file and calls recieveSharePath with a local path, or recieveShareAlert
	 * with a message.
	 */
	private void createImageFileShareAsyncTask(int intPosition) {
		ImageShareAsyncTask task = new ImageShareAsyncTask();
		task.setArgument(this, getActivity(), mThreadTabActivity, arrThreadResponseList.get(intPosition).strSrcUrl);
		task.execute();
	}

	@Override
	public void recieveSharePath(String strImagePath) {
		U.createFileSendIntent(strImagePath, mThreadTabActivity);
	}

	@Override
	public void recieveShareAlert(String strMesssage) {
		U.toast(strMesssage, mThreadTabActivity);
	}

	private void createGoogleImageSearchIntent(int intPosition) {

		// The extension decides whether the file can be searched; WebM and MP4 are refused.
		String strFileName = U.getFileNameByPath(arrThreadResponseList.get(intPosition).strSrcUrl).toString();
		String strExt = U.getExtByFileName(strFileName);

		// WebM＆MP4は対応していない
		if (strExt.equals("webm") || strExt.equals("mp4")) {
			U.toastAtCenter("WebM\uff65MP4は検索できません", mThreadTabActivity);
		} else {
			// The image URL is appended unencoded to a web image search address opened in the
			// browser.
			Uri uri = Uri.parse("https://www.google.co.jp/searchbyimage?hl=ja&safe=off&site=search&image_url="
					+ arrThreadResponseList.get(intPosition).strSrcUrl);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
		}

	}

	private void createAscii2dImageSearchIntent(int intPosition) {

		// Until the setting is enabled, a registration dialog is shown instead of searching.
		if (mPreference.getBoolean("commonAscii2dSearch", false)) {

			String strFileName = U.getFileNameByPath(arrThreadResponseList.get(intPosition).strSrcUrl).toString();
			String strExt = U.getExtByFileName(strFileName);

			// GIF＆WebM＆MP4は検索対象外
			if (strExt.equals("gif") || strExt.equals("webm") || strExt.equals("mp4")) {
				// GIF is refused as well as the two video types.
				U.toastAtCenter("GIF\uff65WebM\uff65MP4は検索できません", mThreadTabActivity);
			} else {

				U.toastAtCenter("検索中", mThreadTabActivity);

				// The search runs in Ascii2dSearchAsyncTask, which only needs the activity and the
				// source URL.
				Ascii2dSearchAsyncTask task = new Ascii2dSearchAsyncTask();
				task.setArgument(mThreadTabActivity, arrThreadResponseList.get(intPosition).strSrcUrl);
				task.execute();
			}
		} else {

			DialogFragment dialogFragment = new Ascii2dRegisterDialogFragment();
			dialogFragment.show(getFragmentManager(), Ascii2dRegisterDialogFragment.class.getSimpleName());
		}
	}

	/*
	 * ------------------------------------------------------
	 * 読み上げダイアログ
	 * ------------------------------------------------------
	 */
	public void createSpeechDialog() {

		// An empty thread opens no speech dialog.
		if (!(arrThreadResponseList.size() == 0)) {

			ThreadSpeechDialogFragment fragment = new ThreadSpeechDialogFragment();
			fragment.setTargetFragment(this, 1);

			fragment.setArgument(mThreadTabActivity, mThreadTabActivity);
			// Reading starts at the first visible item minus header views, clamped at 0; with one
			// header and the first visible position at 0, it starts at 0.
			fragment.setList(arrThreadResponseList, Math.max(0, mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount()));
			fragment.setFont(customFontTypeFace, intThreadFontSize);
			fragment.setImageGetter(imageGetter);

			fragment.show(getFragmentManager(), ThreadSpeechDialogFragment.class.getSimpleName());
		}
	}

	@Override
	public void onFailedSpeechInit() {
		U.toast("読み上げ機能の準備に失敗しました", mThreadTabActivity);
	}

	@Override
	public void requestSetSelection(int intPosition) {
		// Uses the position as given, with no + 1 offset.
		if (mListView != null) {
			intSelectedSelection = intPosition;
			mListView.setSelection(intPosition);
		}
	}

	@Override
	public boolean requestIsActiveForSpeech() {
		// Lets the speech dialog decide whether reloading is worthwhile.
		return mThreadData.intActive == 1 ? true : false;
	}

	@Override
	public void requestReloadForSpeech() {
		// Reloads with the spinner on, not forced.
		getHttpResponse(true, false, false);
	}

	@Override
	public ArrayList<ThreadResponseData> requestResponseListForSpeech() {
		// Returns the live list, so reloads are visible to the speech dialog.
		return arrThreadResponseList;
	}

	@Override
	public String requestHeaderTextForSpeech(ThreadResponseData data) {
		// Returns the header HTML, not plain text, so the caller needs imageGetter for the quote
		// icon.
		return createHeaderHtml(data);
	}

	@Override
	public String requestResponseHtmlForSpeech(ThreadResponseData data) {
		return getResponseHtml(data);
	}

	@Override
	public String requestResponseTextForSpeech(ThreadResponseData data) {
		return getResponseText(data);
	}

	/*
		ここから共通処理
	*/

	public String getHeaderText(ThreadResponseData data) {

		// Decodes HTML entities in the stored header text.
		return StringEscapeUtils.unescapeHtml4(data.strHeaderText);
	}

	public String getResponseHtml(ThreadResponseData data) {

		String strHtml = "";
		// Administrator-deleted or isolated responses show fixed red text unless the setting to
		// show them is on.
		if (data.bolAdminDelete && !bolThreadAdminDeleteShow) {
			strHtml = "<font color=\"#ff0000\">スレッドを立てた人によって削除されました</font>";
		} else if (data.bolIsolated && !bolThreadAdminDeleteShow) {
			strHtml = "<font color=\"#ff0000\">削除依頼によって隔離されました</font>";
		} else {
			strHtml = data.strResponseHtml;
			// Removes blockquote and anchor tags, keeping their inner text, and puts a newline
			// after each <br> in the raw HTML. Links are then found by ALL_MATCH_PATTERN instead
			// of by anchors.
			strHtml = strHtml.replaceAll("<blockquote(.*?)>", "").replaceAll("</blockquote>", "")
					.replace("<br>", "<br>\n")
					.replaceAll("<a(.*?)>", "").replace("</a>", "");
		}

		return strHtml;
	}

	public String getResponseText(ThreadResponseData data) {

		// Uses the same replacements as getResponseHtml, so speech, quoting and searching see the
		// same fixed text.
		return data.bolAdminDelete && !bolThreadAdminDeleteShow ? "スレッドを立てた人によって削除されました" :
				(data.bolIsolated && !bolThreadAdminDeleteShow ? "削除依頼によって隔離されました" :
						StringEscapeUtils.unescapeHtml4(data.strResponseText));

	}

	// リストアダプター
	public class ListViewAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private Context mContext;
		private ArrayList<ThreadResponseData> arrList;
		/**
		 * One Matcher field reused across getView calls, each time reset to a new input.
		 */
		private Matcher matcher;

		/**
		 * Keeps a row's child views in its tag so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			public LinearLayout llContainer;
			public TextView txvAttention;
			public TextView txvHeader;
			public ImageView imvThumb;
			public TextView txvResponse;
		}

		public ListViewAdapter(Context context, ArrayList<ThreadResponseData> arrData) {

			mContext = context;
			arrList = arrData;
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			return arrList.size();
		}

		@Override
		public Object getItem(int position) {

			return arrList.get(position);
		}

		@Override
		public long getItemId(int position) {

			// The id is just the position.
			return position;
		}

		@SuppressLint({ "InlinedApi", "NewApi" })
		@Override
		public View getView(final int intPos, View convertView, ViewGroup viewGruop) {

			ViewHolder holder;
			// Views and typefaces are set up only when a row is first inflated. Content and
			// listeners are rebound on every call because the row may be recycled.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.thread_listview_item, null);
				holder = new ViewHolder();
				holder.llContainer = (LinearLayout)convertView.findViewById(R.id.idThreadListItemContainer);
				holder.txvAttention = (TextView)convertView.findViewById(R.id.idThreadListItemAttention);
				holder.txvHeader = (TextView)convertView.findViewById(R.id.idThreadListItemHeader);
				holder.imvThumb = (ImageView)convertView.findViewById(R.id.idThreadListItemThumb);
				// Starting size only; each bind below replaces it.
				holder.imvThumb.setLayoutParams(
						new LinearLayout.LayoutParams(intThumbWidthPx, intThumbHeightPx));
				holder.txvResponse = (TextView)convertView.findViewById(R.id.idThreadListItemResponse);
				if (customFontTypeFace != null) {
					holder.txvAttention.setTypeface(customFontTypeFace);
					holder.txvHeader.setTypeface(customFontTypeFace);
					holder.txvResponse.setTypeface(customFontTypeFace);
				}
				// Store the holder with the view.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			// ヘッダー部
			holder.txvHeader.setText(U.fromHtml(createHeaderHtml(arrList.get(intPos)), imageGetter));
			// Listeners capture intPos on each bind, so a recycled row acts on the item it
			// currently shows.
			holder.txvHeader.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!onClickHeaderText(getHeaderText(arrList.get(intPos)) + " " + arrList.get(intPos).strMail,
									arrList.get(intPos).intPosition, arrList.get(intPos).strResponseText)) {
								mThreadTabActivity.onClickThreadListViewItem();
							}
						}
					});
			holder.txvHeader.setOnLongClickListener(
					new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							return onLongClickHeaderText(arrList.get(intPos));
						}
					});
			holder.txvHeader.setTextSize(intThreadFontSize - 2);
			holder.txvHeader.setBackgroundResource(U.getBackgroundSelectorByThemeKey(strThemeKey)); // 背景セレクター

			// Rows without a thumbnail URL get a blank image and a zero-size view instead.
			if (arrList.get(intPos).strThumbUrl.length() > 0) {

				// A thumbnail URL without "data/" is rewritten once through U.getImageCachePath
				// and stored back in the item, so later binds skip the rewrite.
				if (arrList.get(intPos).strThumbUrl.indexOf("data/") == -1) {
					arrList.get(intPos).strThumbUrl = U.getImageCachePath(mContext, arrList.get(intPos).strThumbUrl);
				}
				U.setImageLoader(mContext, arrList.get(intPos).strThumbUrl, holder.imvThumb);

				int intResizeWidth = 0, intResizeHeight = 0;
				// Landscape thumbnails fill intThumbWidthPx and portrait ones intThumbHeightPx,
				// keeping the aspect ratio; the two are equal after updateViewSize.
				if (arrList.get(intPos).intThumbWidth > arrList.get(intPos).intThumbHeight) {
					intResizeWidth = intThumbWidthPx;
					intResizeHeight = intThumbWidthPx * arrList.get(intPos).intThumbHeight / arrList.get(intPos).intThumbWidth;
				} else {
					intResizeWidth = intThumbWidthPx * arrList.get(intPos).intThumbWidth / arrList.get(intPos).intThumbHeight;
					intResizeHeight = intThumbHeightPx;
				}
				ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(intResizeWidth, intResizeHeight);
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp; // マージン設定のためMarginLayoutParamsとして扱う
				// Rows use left and right margins from U.dpi2px(10), wider than the 5 used in
				// popups.
				mlp.setMargins(U.dpi2px(mContext, 10), 0, U.dpi2px(mContext, 10), U.dpi2px(mContext, 5));
				holder.imvThumb.setLayoutParams(mlp); // 再びセットしてあげればOK

				// サムネイルリスナー
				holder.imvThumb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mThreadTabActivity.createViewerIntent(arrList.get(intPos).intPosition);
					}
				});
				// A long press on a thumbnail opens the image menu instead of the row's context
				// menu.
				holder.imvThumb.setOnLongClickListener(
						new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								// 画像のコンテキストダイアログを表示
								createImageContextDialog(arrList.get(intPos).intPosition);
								// Returns true so the row's long-click handler is not also called.
								return true;
							}
						});
			} else {
				// サムネイル無し
				U.setImageLoader(mContext, R.drawable.cmn_blank, holder.imvThumb);
				// A zero-size view hides the blank image and any leftover size from a recycled
				// row.
				holder.imvThumb.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			}

			// サムネイルアルファ値
			if (bolThreadPrivacy) {
				// Alpha is set in both branches because a recycled row may still hold the other
				// value.
				holder.imvThumb.setImageAlpha(intThreadPrivacyAlpha);
			} else {
				holder.imvThumb.setImageAlpha(D.VAL.COMMON.IMAGE_NORMAL_ALPHA);
			}

			// 本文
			SpannableString spannable = new SpannableString(U.fromHtml(getResponseHtml(arrList.get(intPos))));

			// 正規表現で文字列を切り取って、その長さと切り取った部分のindexをスパンにセットする
			matcher = ALL_MATCH_PATTERN.matcher(U.fromHtml(getResponseHtml(arrList.get(intPos))));
			// Each match gets a span over the same offsets in the spannable, which is why both
			// come from converting the same HTML.
			while (matcher.find()) {
				ReplyClickableSpan span = new ReplyClickableSpan(matcher.group(), arrList.get(intPos).intPosition);

				spannable.setSpan(span, matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			// Text, movement method and size are reapplied on every bind so setting changes reach
			// recycled rows.
			holder.txvResponse.setText(spannable);
			holder.txvResponse.setMovementMethod(LinkMovementMethod.getInstance());
			holder.txvResponse.setTextSize(intThreadFontSize);

			// ----------------------------------------
			// 背景：検索一致時はハイライト
			// ----------------------------------------
			if (arrSearchHitPosition.indexOf(intPos) > -1) {
				// intPos is boxed to an Integer, so indexOf compares by value.
				holder.llContainer.setBackgroundColor(U.getBackgroundColorHighlightByThemeKey(strThemeKey));
			} else {
				holder.llContainer.setBackgroundResource(U.getBackgroundSelectorByThemeKey(strThemeKey));
			}

			// 最後に受信した最終レスポンスの場合
			if (intLastResponseDataSize > 1) {
				// The banner sits on the row whose index equals the old count. With an old count
				// of 11 and 14 rows, row 11 shows 3 new responses.
				if (intLastResponseDataSize == intPos) {
					holder.txvAttention.setVisibility(View.VISIBLE);
					holder.txvAttention.setText("新着レス " +
							(arrList.size() - intLastResponseDataSize) + "件");
				} else {
					holder.txvAttention.setVisibility(View.GONE);
					holder.txvAttention.setText("");
				}
			}

			// ----------------------------------------
			// NG判定
			// ----------------------------------------
			holder.llContainer.setVisibility(arrList.get(intPos).bolDisplay ? View.VISIBLE : View.GONE);

			// A hidden response also hides its banner; a visible one keeps the banner state set
			// above.
			holder.txvAttention.setVisibility(arrList.get(intPos).bolDisplay ? (holder.txvAttention.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE) : View.GONE);

			holder.txvHeader.setVisibility(arrList.get(intPos).bolDisplay ? View.VISIBLE : View.GONE);

			holder.imvThumb.setVisibility(arrList.get(intPos).bolDisplay ? View.VISIBLE : View.GONE);

			holder.txvResponse.setVisibility(arrList.get(intPos).bolDisplay ? View.VISIBLE : View.GONE);

			// Hidden responses still return a row, with all of its parts set to GONE.
			return convertView;
		}
	}

	/**
	 * Holds the matched text and the response position, and forwards taps to onClickReplyText.
	 */
	class ReplyClickableSpan extends ClickableSpan {
		private int intPosition;
		private String strReply;

		public ReplyClickableSpan(String strReply, int intPosition) {
			this.strReply = strReply;
			this.intPosition = intPosition;
		}

		@Override
		public void onClick(View view) {
			onClickReplyText(strReply, intPosition, view);
		}

		@Override
		public void updateDrawState(TextPaint ds) {// override updateDrawState

			// Default colour, kept when none of the checks below match.
			ds.setColor(0xff009688);

			// The checks run in a fixed order, URL, quote, drop-soon, IP, deletion count and
			// remaining time, and the first match picks the style. Only URLs get an underline.
			Matcher matcherUrl = ptnUrl.matcher(strReply);
			if (matcherUrl.find()) {

				ds.setUnderlineText(true);
			} else {

				// Quote lines get their own colour; a quote containing a URL was already styled as
				// a link above.
				Matcher matcherRes = ptnQuote.matcher(strReply);
				if (matcherRes.find()) {

					ds.setColor(0xff789922);
					ds.setUnderlineText(false); // No underline
				} else {

					// The drop-soon notice is coloured as a warning; tapping it does nothing in
					// onClickReplyText.
					Matcher matcherOldDrop = ptnDropSoon.matcher(strReply);
					if (matcherOldDrop.find()) {
						// 消滅予定
						ds.setColor(0xffcc1105);
						ds.setUnderlineText(false); // No underline
					} else {

						Matcher matcherIpDisp = ptnIpThread.matcher(strReply);
						if (matcherIpDisp.find()) {
							// IP表示
							ds.setColor(0xff0000f0);
							ds.setUnderlineText(false); // No underline
						} else {

							// The deletion count line is greyed out.
							Matcher matcherErace = ptnErace.matcher(strReply);
							if (matcherErace.find()) {
								// 削除
								ds.setColor(0xffcccccc);
								ds.setUnderlineText(false); // No underline
							} else {

								// The remaining-time text is the only style here with a partly
								// transparent colour.
								Matcher matcherRemain = ptnRemainTime.matcher(strReply);
								if (matcherRemain.find()) {
									// 残り時間
									ds.setColor(0x80808080);
									ds.setUnderlineText(false); // No underline
								} else {

									// Anything else, such as sio, uploader or voiroda names, keeps
									// the default colour without an underline.
									ds.setUnderlineText(false); // No underline
								}
							}
						}
					}
				}
			}
		}
	}
}
