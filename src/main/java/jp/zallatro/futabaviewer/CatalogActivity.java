/*
 * Loads one board's thread catalog through a LoaderManager loader and hands the parsed list to a
 * CatalogFragment for display, surrounded by a configurable toolbar, a horizontal tab selector of
 * saved thread tabs, a side drawer and a live title search. onCreate reads the preferences, picks
 * the theme and layout, resolves the board from the "strBoardKey" extra and adds the fragments;
 * the public hook onFragmentCreated then builds the toolbar and starts the first load. Loads run
 * one at a time, guarded by bolCatalogLoading and given a fresh loader id each time, and
 * onLoadFinished keeps the result in arrCatalogThreadList, which search, thread posting and
 * redraws all read. The tab list arrThreadTabList is re-read from the database on resume, after
 * each load and on each background timer callback, and the selector adapter, the toolbar badge and
 * the long-tap actions all share it. Threads picked in the drawer are parked in
 * mIntentRequestThreadData and opened only once the drawer has closed.
 */
package jp.zallatro.futabaviewer;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources.Theme;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import background.BackgroundTimerTask;
import background.BackgroundTimerTask.BackgroundTimerTaskListener;

import board.BoardData;

import catalog.CatalogBuildSearchAsyncTask;
import catalog.CatalogBuildSearchAsyncTask.CatalogBuildSearchAsyncTaskListener;
import catalog.CatalogCacheSearchDialogFragment;
import catalog.CatalogDelAsyncTask;
import catalog.CatalogDelAsyncTask.CatalogDelAsyncTaskListener;
import catalog.CatalogFragment;
import catalog.CatalogLoader;
import catalog.CatalogTabSelectorContextDialogFragment;
import catalog.CatalogTabSelectorContextDialogFragment.CatalogTabSelectorContextDialogClickListener;
import catalog.CatalogThreadData;

import com.devsmart.android.ui.HorizontalListView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.picasso.Picasso;

import common.CacheServerStatusAsyncTask;
import common.CookieManager;
import common.OutlineTextView;

import database.DatabaseQuery;

import drawer.DrawerMultiFragment;
import drawer.DrawerWatcherThreadData;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import thread.ThreadData;

import utility.D;
import utility.U;

/* カタログ画面
 * カタログオプションメニュー
 * フラグメントへ解析データクラスのArrayListを送る。
 */
public class CatalogActivity extends ActionBarActivity implements 
	LoaderCallbacks<ArrayList<CatalogThreadData>> ,
	SearchView.OnQueryTextListener ,
	CatalogDelAsyncTaskListener,
	CatalogTabSelectorContextDialogClickListener,
	CatalogBuildSearchAsyncTaskListener,
	BackgroundTimerTaskListener {
	
	/**
	 * Passed as the last argument of every U.log call in this class.
	 */
	private boolean bolDebug = false;

	private String strClassName = CatalogActivity.class.getSimpleName();
		
	/**
	 * Application context set in initPrms; used for database queries, tasks and adapters so they
	 * do not hold the activity itself.
	 */
	private Context mContext;
	
	// フラグメント
	private CatalogFragment mCatalogFragment;
	private DrawerMultiFragment mDrawerTabFragment;
	
	// アクションバー
	private ActionBar mActionBar;
	private LinearLayout mCustomToolbar;
	
	// ドロワー
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Set by the drawer click handlers just before the drawer is told to close, then consumed and
	 * cleared in onDrawerClosed, so the thread screen starts only after the drawer has shut and a
	 * later close does nothing.
	 */
	private ThreadData mIntentRequestThreadData;		// インテントリクエストスレッドデータ
	// 環境設定取得用
	SharedPreferences mPreference;

	// フラグメントトランザクション
	private FragmentTransaction mFragmentTransaction;

	/**
	 * Board name, set in setupActionbar from mBoardData.
	 */
	private String strActionBarTitle = "";
	/**
	 * Sort name, set by setIconSortMenu; both strings go through U.fromHtml in
	 * updateActionBarTitle.
	 */
	private String strActionBarSubTitle = "";
	
	// カタログスレデータリスト
	private ArrayList<CatalogThreadData> arrCatalogThreadList;

	// ボードデータ
	private BoardData mBoardData;
	// ボードキー
	private String mBoardKey;

	// 検索・並べ替え・設定関係
	private MenuItem menuItemSearch;
	private SearchView mSearchView;
	private TextView txvSearchViewResult;
	/**
	 * View type and sort order as stored under "catalogViewMode" and "catalogSort"; the sort value
	 * is sent to each new loader.
	 */
	private int intCatalogViewType, intCatalogSort;
	// タブセレクター表示系
	private HorizontalListView mTabSelector;
	private CatalogTabSelectorAdapter mCatalogTabSelectorAdapter;
	/**
	 * Replaced, not edited in place, each time updateTabSelector or setupSelector queries the
	 * database; the adapter, the badge and the click handlers read it by position, so
	 * notifyDataSetChanged has to follow each replacement.
	 */
	ArrayList<ThreadData> arrThreadTabList;

	private Typeface customFontTypeFace;
	
	// カタログ機能
	private boolean bolCatalogLoading;
	/**
	 * Incremented before every restartLoader call, so each load gets a new id; onPause destroys
	 * whichever id is current.
	 */
	private int intLoaderId = 0;
	/**
	 * Availability gates the cache search dialog; bypass drives the bypass toolbar icon and the
	 * overflow menu title.
	 */
	private boolean bolCacheServerAvailable, bolCacheServerBypass;
	private boolean bolCatalogNgEnable, bolCatalogPrivacy, bolEco;
	/**
	 * Display settings cached by setupConfig; onResume compares them with the stored preferences
	 * to decide whether to reload.
	 */
	public boolean bolGridViewResCountOnThumb;
	public int intGridViewTitleLength, intListViewTitleLength;
	public int intGridViewTitleFontSize, intListViewTitleFontSize;
	public int intGridViewPortraitColumns, intGridViewLandscapeColumns;
	public int intListViewLineNum;
	/**
	 * Alpha in the 0 to 255 range, derived from the percentage preference in setupConfig and
	 * handed to the cache search dialog.
	 */
	private int intCatalogPrivacyAlpha;
	// サムネイルのクロップ
	private boolean bolCatalogThumbCrop;
	// 音量キー
	private String strCatalogVolumeKeyMode;
	private String strTabSelectorLongTapMode, strTabSelectorLocation;
	/**
	 * Whether the tab selector starts visible; the toolbar tab button toggles it afterwards
	 * without writing the preference.
	 */
	private boolean bolTabSelectorOpened;
	
	// ローディング・テーマ
	private ImageView imvLoading;
	private String strThemeKey;
	/**
	 * Side length in pixels of the loading spinner, 50 dp converted in onFragmentCreated.
	 */
	private int intLoadingViewSize;

	// メニュー
	private Menu mMenu;

	// ローダーマネージャ
	private Loader<ArrayList<CatalogThreadData>> mCatalogLoader;
	
	// バックグランドタイマータスク
	private BackgroundTimerTask mTimerTask;
	
	/**
	 * Only logs and defers to the default theme handling.
	 */
	@Override
	protected void onApplyThemeResource (Theme theme, int resid, boolean first) {
		U.log(strClassName, "onApplyThemeResource()", bolDebug);
		super.onApplyThemeResource (theme, resid, first);
	}
	
	// アクティビティ作成時
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The setup calls below depend on their order: initPrms supplies mPreference to every
		// later step, setupConfig must precede setupTheme because the layout choice reads
		// strTabSelectorLocation, setupTheme sets the content view that setupDrawer and
		// setupFragment look views up in, and setupIntent loads mBoardData before setupActionbar
		// reads its name.
		U.log(strClassName, "onCreate()", bolDebug);
		super.onCreate(savedInstanceState);
		// When Google Play services report anything other than success, no UI is built: a toast is
		// shown, the activity finishes and the store page for the services is opened.
		if (!setupGooglePlayServices()) {
			// Google Play サービスが有効でない場合の処理
			U.toastAtCenter(getString(R.string.common_google_play_service_failure), this);
			finish();    // アプリを終了する
			// A market URI is opened with ACTION_VIEW, so the installed store app handles it.
			Uri uri = Uri.parse("market://details?id=com.google.android.gms");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} else {
			// 設定関連初期化
			initPrms();
			// コンフィグ設定
			setupConfig();
			// テーマ設定
			setupTheme();
			// インテント設定
			setupIntent();
			// ドロワー設定
			setupDrawer();
			// アクションバー設定
			setupActionbar();
			// キャッシュサーバ設定
			setupCacheServer();
			// フラグメント設定
			setupFragment();
			// セレクター設定
			setupSelector();
			
			// アクションバータイトル設定
			updateActionBarTitle();
		}
	}
		
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Run after state restore so the drawer toggle icon matches whether the drawer is open.
        super.onPostCreate(savedInstanceState);
        // 左上ドロワーボタン同期
        mDrawerToggle.syncState();
    }
	
	@Override
	public void onResume() {
		// Brings the screen up to date with anything changed while it was paused: cookies, toolbar
		// layout, privacy, bypass icon and display settings, then restarts the background timer.
		super.onResume();
		U.log(strClassName, "onResume()", bolDebug);
		// クッキーマネージャ初期化
		CookieManager.getInstance().setupPreference(getApplicationContext());

		// ツールバー更新
		if (mCustomToolbar != null) {
			// Rebuilt on every resume once it exists, so a toolbar key list changed in the toolbar
			// settings screen shows without restarting.
			createCustomToolbar();
		}
		// ロード停止
		if (!bolCatalogLoading && mCatalogLoader != null) {
			// ロード中でない時はロード中止
			mCatalogLoader.stopLoading();
		}
		// ローカル変数
		boolean bolRequestRestart = false;
		// The checks below compare the values cached by the last setupConfig with the current
		// preferences, so they must run before setupConfig is called again further down; when both
		// flags end up set, the restart wins over the reload.
		boolean bolRequestReload = false;
		
		// 要再起動チェック
		// グリッドビューのレス数表示
		if (bolGridViewResCountOnThumb != mPreference.getBoolean("catalogGridViewResCountOnThumb", true)) {
			bolRequestRestart = true;
		}
		// タブセレクター上下
		if (strTabSelectorLocation != mPreference.getString("designTabSelectorLocation", "above")) {
			// The placement selects the above or over layout in setupTheme, which only runs in
			// onCreate, so a change needs a new activity instance.
			bolRequestRestart = true;
		}
		//プライバシーモード切り替え
		if (bolCatalogPrivacy != mPreference.getBoolean("commonPrivacy", false)) {
			// Toggling brings the field to the stored value because it differs from it, and
			// switchCatalogPrivacy writes that same value back.
			switchCatalogPrivacy();
		}
		// バイパス変更
		boolean bolServerBypass = mPreference.getBoolean("networkCacheServerBypass", false);
		if (bolCacheServerBypass != bolServerBypass) {
			// The bypass button is found through the drawable id that createCustomToolbar gives it
			// as its view id; the lookup returns null when "bypass" is not among the toolbar keys.
			ImageButton btnServer = (ImageButton) mCustomToolbar.findViewById(R.drawable.menu_ico_catalog_toolbar_server_bypass_on);
			if (btnServer != null) {
				btnServer.setImageResource(
					bolServerBypass ? R.drawable.menu_ico_catalog_toolbar_server_bypass_on : R.drawable.menu_ico_catalog_toolbar_server_bypass_off
				);
			}
		}
		// 変更チェック
		if (bolCatalogThumbCrop != mPreference.getBoolean("catalogThumbCrop", false)) {
			// Thumbnail crop, eco, title length, font size, column and line settings are applied
			// by reloading the catalog rather than restarting.
			bolRequestReload = true;
		}
		if (bolEco != mPreference.getBoolean("catalogEco", false)) {
			bolRequestReload = true;
		}
		// List preferences are stored as strings and parsed for the comparison; the default "4"
		// becomes 4.
		if (intGridViewTitleLength != Integer.parseInt(mPreference.getString("catalogGridViewTitleLength", "4"))) {
			bolRequestReload = true;
		}
		if (intGridViewTitleFontSize != Integer.parseInt(mPreference.getString("catalogGridViewTitleFontSize", "14"))) {
			bolRequestReload = true;
		}
		if (intGridViewPortraitColumns != Integer.parseInt(mPreference.getString("catalogGridViewPortraitClmNum", "5"))) {
			bolRequestReload = true;
		}
		if (intGridViewLandscapeColumns != Integer.parseInt(mPreference.getString("catalogGridViewLandscapeClmNum", "7"))) {
			bolRequestReload = true;
		}
		if (intListViewTitleLength != Integer.parseInt(mPreference.getString("catalogListViewTitleLength", "4"))) {
			bolRequestReload = true;
		}
		if (intListViewTitleFontSize != Integer.parseInt(mPreference.getString("catalogListViewTitleFontSize", "14"))) {
			bolRequestReload = true;
		}
		if (intListViewLineNum != Integer.parseInt(mPreference.getString("catalogListViewLineNum", "7"))) {
			bolRequestReload = true;
		}

		
		// 設定再読み込み
		setupConfig();
		
		// タブセレクターデータ更新
		updateTabSelector();
	
		// タイマータスク開始
		if (mTimerTask == null) {
			// Created once and reused across resumes; onPause cancels it and each resume calls
			// start again.
			mTimerTask = new BackgroundTimerTask();
			mTimerTask.setArgument(this, this, mContext);
		}
		mTimerTask.start();
		
		// A restart rebuilds everything, so no separate reload is needed in that case.
		if (bolRequestRestart) {
			// 再起動必須ならアクティビティ再起動
			restartForChangeLayout();
		} else if (bolRequestReload) {
			// リロード必要ならリロード
			getCatalogData(true);
		}
	}
	
	// メニュー作成
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Always returns true so the menu is shown; setupMenu also keeps the menu for
		// setMenuVisible.
		setupMenu(menu);
		return true;
	}

	// アクティビティリザルト
	@Override
	protected void onActivityResult(int intRequestCode, int intResultCode, Intent intent) {
		super.onActivityResult(intRequestCode, intResultCode, intent);
		U.log(strClassName, "onActivityResult() intResultCode = " + intResultCode, bolDebug);
		// Result 1 means a new thread was posted; the number saved in commonPostBuildNo is cleared
		// and used to open that thread as "res/<no>.htm" under the board URL. Without a number the
		// new thread is looked up in the catalog and opened from onBuildSearchFinish.
		if (intResultCode == D.VAL.INTENT.RESULT_CODE.CATALOG_BUILD_THREAD_COMPLETE) {
			U.toast("スレ立てを送信しました" , this);
			String strBuildNo = mPreference.getString("commonPostBuildNo", "");
			if (0 < strBuildNo.length()) {
				// 環境設定クリア
				SharedPreferences.Editor editor = mPreference.edit();
				// Both stored values are cleared before opening the thread, so the same number is
				// not used again on a later result.
				editor.putString("commonPostBuildNo", "");
				editor.putString("commonPostBuildText", "");
				editor.commit();
				// スレタブ表示intent
				Intent intentThread = new Intent(this,ThreadTabActivity.class);
				// The new thread is opened by its URL, built as board URL plus "res/" plus the
				// number, e.g. "res/123.htm".
				intentThread.putExtra("strBoardKey", mBoardKey);
				intentThread.putExtra(
						"strThreadUrl", 
						mBoardData.strUrl + "res/" + strBuildNo + ".htm");
				startActivityForResult(intentThread, D.VAL.INTENT.REQUEST_CODE.FROM_CATALOG);
			} else {
				// Runs the catalog search in the background; this activity is its listener and
				// receives onBuildSearchFinish.
				CatalogBuildSearchAsyncTask task = new CatalogBuildSearchAsyncTask();
				task.setArgument(this, mContext, mBoardData);
				task.execute();
			}
		}
		// カタログ更新
		if ((
				intResultCode == D.VAL.INTENT.RESULT_CODE.CATALOG_SETTING_COMPLETE ||
				intResultCode == D.VAL.INTENT.RESULT_CODE.APP_SETTING_COMPLETE ||
				intResultCode == D.VAL.INTENT.RESULT_CODE.THREAD_ACTIVITY
			) && mCatalogFragment != null) {
			// Returning from the settings screens or a thread only asks the fragment to redraw; no
			// new load is started here.
			mCatalogFragment.refreshView();
		}
	}
	
	// 立て逃げ検索で見つかったスレを開く
	@Override
	public void onBuildSearchFinish(String strBuildUrl, String strBuildTitle, String strBuildRes, String strBuildThumb) {
		// strBuildRes must hold a decimal integer, since createThreadIntent parses it.
		createThreadIntent(strBuildUrl, strBuildTitle, strBuildRes, strBuildThumb);
	}

	// ポーズ時
	@Override
	public void onPause() {
		// ロード中終了
		getLoaderManager().destroyLoader(intLoaderId);
		// Destroying the current loader means its result is not delivered, so the loading flag and
		// spinner are reset here instead of in onLoadFinished.
		bolCatalogLoading = false;
		if (imvLoading != null) {
			imvLoading.setVisibility(View.GONE);
			imvLoading.clearAnimation();
		}
		if (mCatalogFragment != null) {
			mCatalogFragment.onRefreshComplete();
		}
		// タイマータスク終了
		if (mTimerTask != null) {
			// Stops background thread checks while the screen is not in front; onResume starts the
			// same task again.
			mTimerTask.cancel();
		}
		super.onPause();
	}

	// メニューが開かれる時、検索のキーボードを閉じる
	@Override
	public boolean onMenuOpened(int intFeatureId, Menu menu) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the search view's window token, so this relies on setupMenu having created
		// mSearchView.
		imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		return super.onMenuOpened(intFeatureId, menu);
	}
	
	// メニュー項目がクリックされた時
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 検索を閉じる
		menuItemSearch.collapseActionView();
		// The search action view is collapsed before any item is handled, which also restores the
		// full catalog through the collapse listener set in setupMenu.
		switch(item.getItemId())
		{
			case R.id.idMenuCommonHelp :
				createHelpIntent();
				break;
			case R.id.idMenuCommonSetting:
				createAppSettingIntent();
				break;
			case R.id.idMenuCatalogSetting:
				createCatalogSettingIntent();
				break;
			case R.id.idMenuCatalogToolbar:
				createCatalogToolbarIntent();
				break;
			default:
		}
		// Items not matched above, including the home button, are offered to the drawer toggle,
		// which opens or closes the drawer for the home button.
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // The drawer toggle is told of the change so its icon layout follows the new
        // configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    //ボリュームキー制御
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// In "screen" volume-key mode a volume press moves the catalog one screen up or down on
		// key-down and is consumed on key-up as well, so neither event reaches the default
		// handling that changes the volume.
		switch (e.getAction()) {
			case KeyEvent.ACTION_DOWN:
			// ずっと押しっぱなしにすると連続してACTION_DOWNが来る
				switch (e.getKeyCode()) {
					case KeyEvent.KEYCODE_VOLUME_UP:
						// The mode is read by setupConfig with "none" as default; only the exact
						// string "screen" enables paging.
						if (strCatalogVolumeKeyMode != null && strCatalogVolumeKeyMode.equals("screen")) {
							setSelectionPrevAtScreen();
							return true;
						}
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						if (strCatalogVolumeKeyMode != null && strCatalogVolumeKeyMode.equals("screen")) {
							setSelectionNextAtScreen();
							return true;
						}
				}
				return super.dispatchKeyEvent(e);
			case KeyEvent.ACTION_UP:
			// ずっと押しっぱなしにすると離すとき一度だけACTION_UPが来る
				switch(e.getKeyCode()){
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						if (strCatalogVolumeKeyMode != null && strCatalogVolumeKeyMode.equals("screen")) {
							return true;
						}
					case KeyEvent.KEYCODE_VOLUME_UP:
						if (strCatalogVolumeKeyMode != null && strCatalogVolumeKeyMode.equals("screen")) {
							return true;
						}
					case KeyEvent.KEYCODE_BACK:
						// The back key is acted on at key-up: an open left drawer is closed first,
						// then an overlaid tab selector is hidden, and only when neither applies
						// does the event reach the default handling that leaves the screen.
						if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
							// ドロワーが開いていれば閉じて離すだけ
							mDrawerLayout.closeDrawer(Gravity.LEFT);
							return true;
						}
						// タブセレクタ上開いていればオーバーレイの場合閉じて離すだけ
						if (strTabSelectorLocation.equals("over") && mTabSelector != null && mTabSelector.getVisibility() == View.VISIBLE) {
							mTabSelector.setVisibility(View.GONE);
							return true;
						}
					default:
						return super.dispatchKeyEvent(e);
				}
		}
		return super.dispatchKeyEvent(e);
	}
    
	//セットアップGooglePlayServices
	private boolean setupGooglePlayServices() {
		// Returns true only when the availability check reports ConnectionResult.SUCCESS.
		boolean bolAvailableGoogle = false;
		int intRetCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (intRetCode == ConnectionResult.SUCCESS) {
		    // Google Play サービスが有効な場合の処理
			bolAvailableGoogle = true;
		} else {
			GooglePlayServicesUtil.isUserRecoverableError(intRetCode);
		}
		return bolAvailableGoogle;
	}

	// 初期化
	private void initPrms() {
		// コンテキスト取得
		mContext = getApplicationContext();
		// 環境設定取得
		mPreference=getSharedPreferences("preferences", MODE_PRIVATE);
	}
	
	// コンフィグ設定
	private void setupConfig() {
		// ビュータイプ
		intCatalogViewType = mPreference.getInt("catalogViewMode", D.VAL.CATALOG.VIEW_TYPE.GRID_VIEW);
		// 並び順
		intCatalogSort = mPreference.getInt("catalogSort", D.VAL.CATALOG.SORT.DEFAULT);
		// NG有効無効
		bolCatalogNgEnable = mPreference.getBoolean("catalogNg", true);
		// プライバシー
		bolCatalogPrivacy = mPreference.getBoolean("commonPrivacy", false);
		// The percentage is scaled to 0 to 255 with integer arithmetic, e.g. the default "20"
		// gives 20 * 255 / 100 = 51.
		intCatalogPrivacyAlpha = Integer.parseInt(mPreference.getString("commonPrivacyAlpha", "20")) * 255 / 100;
		// キャッシュサーバ使用可否
		bolCacheServerAvailable = mPreference.getBoolean("networkCacheServerAvailable", false);
		// キャッシュサーババイパス設定
		bolCacheServerBypass = mPreference.getBoolean("networkCacheServerBypass", false);
		// 音量ボタン移動モード
		strCatalogVolumeKeyMode = mPreference.getString("controlCatalogVolumeKey", "none");
		// タブセレクターロングタップモード
		strTabSelectorLongTapMode = mPreference.getString("controlTabSelectorLongTap", "menu");
		// タブセレクターロケーション
		strTabSelectorLocation = mPreference.getString("designTabSelectorLocation", "above");
		// タブセレクター表示モード
		bolTabSelectorOpened = mPreference.getBoolean("designTabSelectorOpened", false);
		// 節約モード
		bolEco = mPreference.getBoolean("catalogEco", false);
		// サムネイルのクロップ
		bolCatalogThumbCrop = mPreference.getBoolean("catalogThumbCrop", false);
		// グリッドビューのレス数表示
		bolGridViewResCountOnThumb = mPreference.getBoolean("catalogGridViewResCountOnThumb", true);
		// Every list preference below is parsed from its stored string; the grid defaults are 4
		// characters, 14 sp, 5 portrait and 7 landscape columns.
		intGridViewTitleLength = Integer.parseInt(mPreference.getString("catalogGridViewTitleLength", "4"));
		intGridViewTitleFontSize = Integer.parseInt(mPreference.getString("catalogGridViewTitleFontSize", "14"));
		intGridViewPortraitColumns = Integer.parseInt(mPreference.getString("catalogGridViewPortraitClmNum", "5"));
		intGridViewLandscapeColumns = Integer.parseInt(mPreference.getString("catalogGridViewLandscapeClmNum", "7"));
		intListViewTitleLength = Integer.parseInt(mPreference.getString("catalogListViewTitleLength", "4"));
		intListViewTitleFontSize = Integer.parseInt(mPreference.getString("catalogListViewTitleFontSize", "14"));
		intListViewLineNum = Integer.parseInt(mPreference.getString("catalogListViewLineNum", "7"));
		
	}
	
	// テーマ設定
	private void setupTheme() {
		// テーマ取得
		strThemeKey = mPreference.getString("designTheme", "default");
		// カスタムフォント取得
		customFontTypeFace = U.getCustomFontTypeface(this);
		// ステータスバー色設定
		Window window = getWindow();
		// This flag is needed for the window to paint the status and navigation bar colors set
		// next.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));
		// The navigation bar is only recolored when the "designNavigationBar" option is on.
		if (mPreference.getBoolean("designNavigationBar", false)) {
			window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));
		}

		// テーマをセット＆コンテンツビューセット
		setTheme(U.getThemeRscIdByThemeKey(mPreference.getString("designTheme", "default")));
		// The theme is set before setContentView so the inflated views use it; the "above"
		// placement gets its own layout and every other value the overlay layout.
		setContentView(
			strTabSelectorLocation.equals("above") ? R.layout.activity_catalog_above : R.layout.activity_catalog_over
		);
		// メインパネル背景色
		FrameLayout fl = (FrameLayout)findViewById(R.id.idCatalogFrameLayoutMain);
		// Main and side panels share the theme's background color.
		fl.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));
		// サイドパネル背景色
		LinearLayout ll = (LinearLayout)findViewById(R.id.idCatalogLinearLayoutSideNavi);
		ll.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));
		// タブセレクター表示設定
		HorizontalListView tabSelector = (HorizontalListView)findViewById(R.id.idCatalogTabSelector);
		// The selector visibility is set here and again in setupTabSelector, both from the same
		// preference.
		tabSelector.setVisibility(bolTabSelectorOpened ? View.VISIBLE : View.GONE);
		tabSelector.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));		
	}

	// インテント設定
	private void setupIntent() {
		// 前のアクティビティから受け取るstrBoardKeyをセット。
		Intent intent = getIntent();
		// The board key from the starting intent identifies the board; both CatalogActivity
		// restarts in this class pass it again.
		if (intent != null) {
			mBoardKey = intent.getStringExtra("strBoardKey");
			// ボードデータ参照
			DatabaseQuery dbQuery = new DatabaseQuery(mContext);
			// The returned data with a null strKey is treated as an unregistered board.
			mBoardData = dbQuery.getBoardDataByKey(mBoardKey);
			dbQuery.close();
			// ボードデータチェック
			if (mBoardData.strKey == null) {
				U.toastAtCenter("登録されてない板です", this);
				finish();
			}
			U.log(strClassName, "intent data mBoardData.strName " + mBoardData.strName, bolDebug);
		} else {
			U.toastAtCenter("受け渡しデータがありません", this);
			finish();
		}
	}
	
	// ドロワー設定
	private void setupDrawer() {
		// The toggle is only built when the layout contains the drawer root.
		mDrawerLayout = (DrawerLayout)findViewById(R.id.idCatalogDrawerLayoutRoot);
		if (mDrawerLayout != null) {
	        mDrawerToggle = new ActionBarDrawerToggle(
	                this,					//ホストアクティビティ
	                mDrawerLayout,			//DrawerLayoutオブジェクト
	                R.string.app_name,		//アクセシビリティ用
	                R.string.app_name)		//アクセシビリティ用
	                {
	        				@Override
	        				public void onDrawerClosed(View drawerView) {
	        					// インテント要求が来ていたらドロワーを閉じた状態で呼出
	        					if (mIntentRequestThreadData != null) {
	         						// The parked thread is opened once and then cleared, so
	         						// closing the drawer without a new request opens nothing.
	         						createThreadIntent(mIntentRequestThreadData);
	        						mIntentRequestThreadData = null;
	        					}
	        				}

                            @Override
                            public void onDrawerOpened(View drawerView) {
                            }
                            
                            @Override
                            public void onDrawerStateChanged(int intState) {
                            }

                            @Override   
                            public void onDrawerSlide(View drawerView,float slideOffset) {
                                super.onDrawerSlide(drawerView,slideOffset);
                            }
	                };
	                //ドロワーを開閉するボタンを表示する
	                mDrawerToggle.setDrawerIndicatorEnabled(true);
	                // Registering the toggle as the drawer listener makes it animate the home icon
	                // and receive the onDrawerClosed override above.
	                mDrawerLayout.setDrawerListener(mDrawerToggle);
		}
	}
	
	// アクションバー設定
	private void setupActionbar() {
		// アクションバーの取得
		mActionBar = getSupportActionBar();
		// 左上にホームボタンを表示
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
	    // アクションバーのエレベーション（影の高さ）設定
	    mActionBar.setElevation(0f);
		// 板名をタイトルに設定
		strActionBarTitle = mBoardData.strName;
	}
	
	//キャッシュサーバステータス取得タスク開始
	private void setupCacheServer() {
		// Starts a background status query for the cache server; this activity itself reads
		// availability only from the "networkCacheServerAvailable" preference.
		CacheServerStatusAsyncTask task = new CacheServerStatusAsyncTask();
		task.setArgument(mContext);
		task.execute();
	}
	
	// フラグメント設定
	private void setupFragment() {
		// フラグメント追加
		mFragmentTransaction = getFragmentManager().beginTransaction();
		// Fragments are looked up by their class-name tags, so instances kept by the
		// FragmentManager across recreation are reused instead of added twice; the transaction is
		// committed only when something was added.
		boolean bolInstance = false;
		
		if (getFragmentManager().findFragmentByTag(CatalogFragment.class.getSimpleName()) == null) {
			bolInstance = true;
			mCatalogFragment = new CatalogFragment();
			// The board data is set on new and reused fragments alike, since this activity
			// instance has just loaded it.
			mCatalogFragment.setBoardData(mBoardData);
			mFragmentTransaction.add(R.id.idCatalogFrameLayoutMain,mCatalogFragment,CatalogFragment.class.getSimpleName());
		} else {
			mCatalogFragment = (CatalogFragment)getFragmentManager().findFragmentByTag(CatalogFragment.class.getSimpleName());
			mCatalogFragment.setBoardData(mBoardData);
		}
		if (getFragmentManager().findFragmentByTag(DrawerMultiFragment.class.getSimpleName()) == null) {
			bolInstance = true;
			mDrawerTabFragment = new DrawerMultiFragment();
			mFragmentTransaction.add(R.id.idCatalogLinearLayoutSideNavi,mDrawerTabFragment,DrawerMultiFragment.class.getSimpleName());
		} else {
			mDrawerTabFragment = (DrawerMultiFragment)getFragmentManager().findFragmentByTag(DrawerMultiFragment.class.getSimpleName());
		}
		if (bolInstance) mFragmentTransaction.commit();
		// カタログ表示設定
		mCatalogFragment.setViewModeSwitch(intCatalogViewType);
		// View mode and privacy are pushed to the fragment on every setup, whichever branch
		// created it.
		mCatalogFragment.setSwitchPrivacyMode(bolCatalogPrivacy);		
	}
	// カタログセレクター設定
	private void setupSelector() {
		// カタログタブデータ取得
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		// MEMO threadTab取得
		arrThreadTabList = dbQuery.getThreadTabForTabSelector();
		// The list must exist before setupTabSelector, since the adapter reads its size.
		dbQuery.close();
		setupTabSelector();
	}

	// メニュー設定
	private void setupMenu(Menu menu) {
		// メニュー保存
		mMenu = menu;
		// メニューパネル表示
		getMenuInflater().inflate(R.menu.catalog_menu,menu);
		// 検索アイテム
		menuItemSearch = menu.findItem(R.id.idMenuCatalogSearch);
		// The SearchView is the action view of the search menu item; the toolbar buttons expand
		// and collapse it through menuItemSearch.
		mSearchView = (SearchView)menuItemSearch.getActionView();
		mSearchView.clearFocus();
		// While search is open the other menu items are hidden; on both expand and collapse the
		// fragment is reset to the full loaded list, so each search starts unfiltered and closing
		// it removes the filter.
		MenuItemCompat.setOnActionExpandListener(menuItemSearch, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionCollapse(MenuItem menuItem) {
					setMenuVisible(true);
					mCatalogFragment.updateCatalogView(arrCatalogThreadList);
					return true;
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem menuItem) {
					setMenuVisible(false);
					mCatalogFragment.updateCatalogView(arrCatalogThreadList);
					//キーボードを出す
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is shown right away so typing can start as soon as the search
					// expands.
					imm.showSoftInput(mSearchView, 0);
					return true;
				}
			}
		);
		// Configures the search view and registers this activity as its query listener.
		initSearchView(menuItemSearch);
	}
    // タブセレクター
    private void setupTabSelector() {
    		// The adapter reads the outer arrThreadTabList, so later replacements of that list
    		// show after notifyDataSetChanged.
    		mCatalogTabSelectorAdapter = new CatalogTabSelectorAdapter(mContext);
    		mTabSelector = (HorizontalListView)findViewById(R.id.idCatalogTabSelector);
    		mTabSelector.setVisibility(bolTabSelectorOpened ? View.VISIBLE : View.GONE);
    		mTabSelector.setAdapter(mCatalogTabSelectorAdapter);
    		//タブセレクタークリック時、intent呼び出し
    		mTabSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent,View view,int intPosition,long id){
    				// The clicked position indexes arrThreadTabList directly, the same list the
    				// adapter draws from.
    				ThreadData threadData = arrThreadTabList.get(intPosition);
					// The response count is turned into a string here and parsed back to an int in
					// createThreadIntent.
					createThreadIntent(threadData.strUrl, threadData.strTitle,String.valueOf(threadData.intRes),threadData.strThumb);
    			}
    		});
    		//タブセレクターロングタップ系処理
    		mTabSelector.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    			@Override
    			public boolean onItemLongClick(AdapterView<?> parent,View view,int intPosition,long id){
    				// Returning true marks the long tap as handled, so no click is delivered after
    				// it.
    				actionTabSelectorLongTap(intPosition);
    				return true;
    			}
    		});
    }
    //タブセレクターロングタップ処理
    private void actionTabSelectorLongTap(int intPosition) {
    		// The mode string is compared with each known value; "none" and any unknown value do
    		// nothing.
    		if (strTabSelectorLongTapMode.equals("none")) {
    		}
    		if (strTabSelectorLongTapMode.equals("menu")) {
    			// The dialog receives the position in its arguments; its choices come back through
    			// onClickTabSelectorContextCheck and onClickTabSelectorContextClose below.
    			DialogFragment fragment = new CatalogTabSelectorContextDialogFragment(); 
    			Bundle bundle = new Bundle();
    			bundle.putInt("intPosition", intPosition);
    			fragment.setArguments(bundle);
    			fragment.show(getFragmentManager(), CatalogTabSelectorContextDialogFragment.class.getSimpleName());
    		}
    		if (strTabSelectorLongTapMode.equals("check")) {
				startThreadUpdateCheck();
    		}
    		// The "reload" and "post" modes both open the thread in the same way as a normal tap.
    		if (strTabSelectorLongTapMode.equals("reload")) {
    			ThreadData threadData = arrThreadTabList.get(intPosition);
				createThreadIntent(threadData.strUrl, threadData.strTitle,String.valueOf(threadData.intRes),threadData.strThumb);
    		}
    		if (strTabSelectorLongTapMode.equals("post")) {
    			ThreadData threadData = arrThreadTabList.get(intPosition);
				createThreadIntent(threadData.strUrl, threadData.strTitle,String.valueOf(threadData.intRes),threadData.strThumb);
    		}
    		if (strTabSelectorLongTapMode.equals("close")) {
    			DatabaseQuery dbQuery = new DatabaseQuery(mContext);
    			// The tab is deleted by its URL, then the drawer and the selector are refreshed
    			// from the database.
    			dbQuery.deleteThreadTabDataByUrl(arrThreadTabList.get(intPosition).strUrl);
    			dbQuery.close();
    			updateTabViewForDeleteSelectorItem();
    		}
    }
    //タブセレクター長押しコンテキストメニュー処理
    @Override
	public void onClickTabSelectorContextCheck(int intPosition) {
		// The position is not used; this starts the timer task's forced update check.
		startThreadUpdateCheck();
	}
    @Override
	public void onClickTabSelectorContextClose(int intPosition) {
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		// Same deletion as the "close" long-tap mode.
		dbQuery.deleteThreadTabDataByUrl(arrThreadTabList.get(intPosition).strUrl);
		dbQuery.close();
		updateTabViewForDeleteSelectorItem();
	}
	// タブセレクターAdapter
	public class CatalogTabSelectorAdapter extends BaseAdapter {
		private Context mContext; 
		private LayoutInflater mLayoutInflater;
		
		public CatalogTabSelectorAdapter(Context context) {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(mContext);
		}
		@Override
		public int getCount() {
			// Counts the current outer list, so the count changes as soon as the list is replaced.
			return arrThreadTabList.size();
		}
		@Override
		public Object getItem(int position) {
			return arrThreadTabList.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Positions double as ids; they are not stable across list refreshes.
			return position;
		}
		@Override
		public View getView(int intPosition, View convertView, ViewGroup viewGruop) {
			ViewHolder holder;
			// New item views are inflated once and their child views kept in a ViewHolder tag;
			// recycled views reuse the holder.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.catalog_tab_selector_item, 
						null
				);
				holder = new ViewHolder();
				holder.imvThumb = (ImageView)convertView.findViewById(R.id.idCatalogTabSelectorThumb);
				holder.otxvTitle = (OutlineTextView)convertView.findViewById(R.id.idCatalogTabSelectorOutlineTitle);
				holder.otxvIncRes = (OutlineTextView)convertView.findViewById(R.id.idCatalogTabSelectorOutlineIncRes);
				// The custom font, when one is set, is applied only to the title.
				if (customFontTypeFace != null) {
					holder.otxvTitle.setTypeface(customFontTypeFace);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			// サムネイル
			if (arrThreadTabList.get(intPosition).strThumb != null) {
				// An empty or null thumbnail string shows the no-thumbnail image instead.
				if (0 < arrThreadTabList.get(intPosition).strThumb.length()) {
					// キャッシュのパスに変更されていなければ変更
					if (arrThreadTabList.get(intPosition).strThumb.indexOf("data/") == -1) {
						arrThreadTabList.get(intPosition).strThumb = U.getImageCachePath(mContext, arrThreadTabList.get(intPosition).strThumb);
					}
					Picasso.with(mContext)
						.load(arrThreadTabList.get(intPosition).strThumb)
						.into(holder.imvThumb);
				} else {
					// サムネナイ
					Picasso.with(mContext)
					.load(R.drawable.cmn_no_thumb)
					.into(holder.imvThumb);
				}
			} else {
				// サムネナイ
				Picasso.with(mContext)
				.load(R.drawable.cmn_no_thumb)
				.into(holder.imvThumb);
			}
			// IncRes
			String strIncreasedRes = "";
			// A badge appears only when the checked count exceeds the stored count, e.g. intRes 10
			// and intResCheck 13 give "+3"; otherwise the text is empty so recycled views do not
			// keep an old badge.
			if (arrThreadTabList.get(intPosition).intRes < arrThreadTabList.get(intPosition).intResCheck) {
				strIncreasedRes = "+" + 
						String.valueOf((arrThreadTabList.get(intPosition).intResCheck - arrThreadTabList.get(intPosition).intRes));
			}
			holder.otxvIncRes.setText(strIncreasedRes);
		
			// Title
			if (arrThreadTabList.get(intPosition).strTitle != null) {
				// The title is shortened with U.trimString and a length of 4; a null title leaves
				// the recycled view's old text in place.
				holder.otxvTitle.setText(U.trimString(arrThreadTabList.get(intPosition).strTitle,4));
			}
			// intActive
			if (arrThreadTabList.get(intPosition).intActive == 1) {
				// Tabs with intActive 1 get the active thumbnail alpha and an opaque red badge;
				// all others get the delete alpha and a light gray badge.
				holder.imvThumb.setImageAlpha(D.VAL.COMMON.TAB_SELECTOR_THUMB_ACTIVE_ALPHA);
				holder.otxvIncRes.setTextColor(0xffff0000);
			} else {
				holder.imvThumb.setImageAlpha(D.VAL.COMMON.TAB_SELECTOR_THUMB_DELETE_ALPHA);
				holder.otxvIncRes.setTextColor(0xffcccccc);
			}
			return convertView;
		}
		private class ViewHolder {
			public ImageView imvThumb;
			public OutlineTextView otxvTitle;
			public OutlineTextView otxvIncRes;
		}
	}
	
	// カタログ読み込み・表示
	public void onFragmentCreated() {
		// Public hook that sets the sort subtitle, builds the toolbar, adds the loading spinner if
		// needed and starts a catalog load.
		U.log(strClassName, "onFragmentCreated()", bolDebug);
		// ソート更新
		setIconSortMenu();		
		// パネル更新
		createCustomToolbar();
		// ローディングビュー追加
		if (imvLoading == null) {
			// The spinner is added to the main frame only once, guarded by the null check, and
			// centered as a 50 dp square.
			FrameLayout idCatalogFrameLayoutMain = (FrameLayout)findViewById(R.id.idCatalogFrameLayoutMain);
			imvLoading = new ImageView(this);
			imvLoading.setImageResource(U.getLoadingImageRscIdByThemeKey(strThemeKey, mContext));
			// 画像サイズ
			intLoadingViewSize = U.dpi2px(mContext,50);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(intLoadingViewSize, intLoadingViewSize);
			lp.gravity = Gravity.CENTER;
			imvLoading.setLayoutParams(lp);
			idCatalogFrameLayoutMain.addView(imvLoading);
			// Brought to the front so it draws above the fragment's views in the same frame.
			imvLoading.bringToFront();
		}
		// カタログ読み込み
		getCatalogData(true);
	}
	
	/**
	 * Rebuilds the toolbar from scratch from the key list stored in the database; every button
	 * uses the same layout params and padding.
	 */
	private void createCustomToolbar() {
		// All existing buttons are removed first, so repeated calls from onResume do not stack
		// duplicates.
		mCustomToolbar = (LinearLayout)findViewById(R.id.idCatalogCustomToolbar);
		// 一度削除
		mCustomToolbar.removeAllViews();
		// 背景色設定
		mCustomToolbar.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));
		// Zero width with weight 1 gives every button an equal share, e.g. three keys plus the
		// always-present overflow button make four quarter-width buttons.
		LinearLayout.LayoutParams layoutPrms = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		layoutPrms.weight = 1.0f;
		int intPadding = U.dpi2px(mContext, 5);
		
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		ArrayList<String> arrToolbarKeyList = dbQuery.getCatalogToolbarKeyList();
		dbQuery.close();
		if (0 < arrToolbarKeyList.size()) {
		
			// Buttons are added in the stored key order; an unknown key adds nothing and a key
			// listed twice adds two buttons.
			for (String strKey : arrToolbarKeyList) {
				
				//スレ立て
				if (strKey.equals("post")) {
					ImageButton btnPost = new ImageButton(this);
					btnPost.setImageResource(R.drawable.menu_ico_catalog_toolbar_post);
					btnPost.setScaleType(ScaleType.FIT_CENTER);
					btnPost.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnPost.setPadding(0, intPadding, 0, intPadding);
					btnPost.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							createPostBuildIntent();
						}
					});
					mCustomToolbar.addView(btnPost,layoutPrms);
				}
				//リロード
				if (strKey.equals("reload")) {
					ImageButton btnReload = new ImageButton(this);
					btnReload.setImageResource(R.drawable.menu_ico_catalog_toolbar_reload);
					btnReload.setScaleType(ScaleType.FIT_CENTER);
					btnReload.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnReload.setPadding(0, intPadding, 0, intPadding);
					btnReload.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// カタログ更新。
							getCatalogData(true);
						}
					});
					mCustomToolbar.addView(btnReload,layoutPrms);
				}
				//検索
				if (strKey.equals("search")) {
					ImageButton btnSearch = new ImageButton(this);
					btnSearch.setImageResource(R.drawable.menu_ico_catalog_toolbar_search);
					btnSearch.setScaleType(ScaleType.FIT_CENTER);
					btnSearch.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnSearch.setPadding(0, intPadding, 0, intPadding);
					btnSearch.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// When the search is already open it is collapsed and expanded again,
							// which resets the view to the full list and shows the keyboard again.
							if (!menuItemSearch.isActionViewExpanded()) {
								menuItemSearch.expandActionView();
							} else {
								menuItemSearch.collapseActionView();
								menuItemSearch.expandActionView();
							}
						}
					});
					mCustomToolbar.addView(btnSearch,layoutPrms);
				}
				//ソート
				if (strKey.equals("sort")) {
					ImageButton btnSort = new ImageButton(this);
					btnSort.setImageResource(R.drawable.menu_ico_catalog_sort);
					btnSort.setScaleType(ScaleType.FIT_CENTER);
					btnSort.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnSort.setPadding(0, intPadding, 0, intPadding);
					btnSort.setOnClickListener(new View.OnClickListener() {
						public void onClick(View btnView) {
							createToolbarSortMenu(btnView);
						}
					});
					mCustomToolbar.addView(btnSort,layoutPrms);
				}
				//板リスト
				if (strKey.equals("board")) {
					ImageButton btnBoard = new ImageButton(this);
					btnBoard.setImageResource(R.drawable.menu_ico_catalog_toolbar_board);
					btnBoard.setScaleType(ScaleType.FIT_CENTER);
					btnBoard.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnBoard.setPadding(0, intPadding, 0, intPadding);
					btnBoard.setOnClickListener(new View.OnClickListener() {
						public void onClick(View btnView) {
							createBoardListMenu(btnView);
						}
					});
					mCustomToolbar.addView(btnBoard,layoutPrms);
				}
				//タブセレクタ
				if (strKey.equals("tab")) {
					ImageButton btnTab = new ImageButton(this);
					// The drawable id doubles as the view id so updateToolbarTabButtonBadge can
					// find this button later.
					btnTab.setId(R.drawable.menu_ico_catalog_toolbar_tab);
					btnTab.setImageResource(R.drawable.menu_ico_catalog_toolbar_tab);
					btnTab.setScaleType(ScaleType.FIT_CENTER);
					btnTab.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnTab.setPadding(0, intPadding, 0, intPadding);
					btnTab.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (mTabSelector != null) {
								mTabSelector.setVisibility(mTabSelector.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
							}
						}
					});
					mCustomToolbar.addView(btnTab,layoutPrms);
				}
				//プライバシー
				if (strKey.equals("privacy")) {
					ImageButton btnPrivacy = new ImageButton(this);
					btnPrivacy.setImageResource(R.drawable.menu_ico_catalog_toolbar_privacy);
					btnPrivacy.setScaleType(ScaleType.FIT_CENTER);
					btnPrivacy.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnPrivacy.setPadding(0, intPadding, 0, intPadding);
					btnPrivacy.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							switchCatalogPrivacy();
						}
					});
					mCustomToolbar.addView(btnPrivacy,layoutPrms);
				}

				//キャッシュサーバーバイパス
				if (strKey.equals("bypass")) {
					ImageButton btnServer = new ImageButton(this);
					// Same id trick as the tab button; the icon starts from the current bypass
					// state and switchBypass and onResume update it through this id.
					btnServer.setId(R.drawable.menu_ico_catalog_toolbar_server_bypass_on);
					btnServer.setImageResource(bolCacheServerBypass ? R.drawable.menu_ico_catalog_toolbar_server_bypass_on : R.drawable.menu_ico_catalog_toolbar_server_bypass_off);
					btnServer.setScaleType(ScaleType.FIT_CENTER);
					btnServer.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnServer.setPadding(0, intPadding, 0, intPadding);
					btnServer.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							switchBypass();
						}
					});
					mCustomToolbar.addView(btnServer,layoutPrms);
				}
				//スレ更新チェック
				if (strKey.equals("check")) {
					ImageButton btnCheck = new ImageButton(this);
					btnCheck.setImageResource(R.drawable.menu_ico_catalog_toolbar_check);
					btnCheck.setScaleType(ScaleType.FIT_CENTER);
					btnCheck.setBackgroundResource(R.drawable.bg_toolbar_button);
					btnCheck.setPadding(0, intPadding, 0, intPadding);
					btnCheck.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							startThreadUpdateCheck();
						}
					});
					mCustomToolbar.addView(btnCheck,layoutPrms);
				}
			}
		}
		//その他
		ImageButton btnOther = new ImageButton(this);
		// The overflow button is always added last, even when the key list is empty.
		btnOther.setImageResource(R.drawable.menu_ico_catalog_toolbar_other);
		btnOther.setScaleType(ScaleType.FIT_CENTER);
		btnOther.setBackgroundResource(R.drawable.bg_toolbar_button);
		btnOther.setPadding(0, intPadding, 0, intPadding);
		btnOther.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btnView) {
				createToolbarOverflowMenu(btnView);
			}
		});
		mCustomToolbar.addView(btnOther,layoutPrms);
		// Applies the update badge right away, since the buttons were just created with the plain
		// tab icon.
		updateToolbarTabButtonBadge();
	}
	
	
	// カタログデータ取得
	public void getCatalogData(boolean bolShowLoading) {
		U.log(strClassName, "getHttpCatalogData()", bolDebug);
		// 検索切る
		if (menuItemSearch != null) {
			// Closing the search first means the new list is not shown through a stale query
			// filter.
			menuItemSearch.collapseActionView();
		}
		//ロード中・再読み込みブロック
		if (bolCatalogLoading) {
			// A second request while loading is refused with a toast; the flag is cleared in
			// onLoadFinished, onLoaderReset, onLoaderStop and onPause.
			U.toastAtCenter("まだ読み込み中です", this);
		} else {
			bolCatalogLoading = true;
			if (imvLoading != null && bolShowLoading) {
				imvLoading.setVisibility(View.VISIBLE);
				// The spinner turns once every 500 ms about its own center at constant speed,
				// repeating until clearAnimation is called.
				RotateAnimation rotate = new RotateAnimation(
					0, 360, 
                		Animation.RELATIVE_TO_SELF, 0.5f, 
                		Animation.RELATIVE_TO_SELF, 0.5f
                	);
                	rotate.setDuration(500);
                	rotate.setInterpolator(new LinearInterpolator());
                	rotate.setRepeatCount(Animation.INFINITE);
                	imvLoading.startAnimation(rotate);
			}
			// ローダーマネージャー起動
			Bundle bundle = new Bundle();
			// The board key and sort order go to the loader through this bundle and are read back
			// in onCreateLoader.
			bundle.putString("key", mBoardData.strKey);
			bundle.putInt("sort", intCatalogSort);
			intLoaderId++;
			// A fresh id with restartLoader always builds a new CatalogLoader instead of returning
			// a cached result.
			mCatalogLoader = getLoaderManager().restartLoader(intLoaderId, bundle, this);
		}
	}
	
	@Override
	public Loader<ArrayList<CatalogThreadData>> onCreateLoader(int id, Bundle bundle) {
		U.log(strClassName, "onCreateLoader()", bolDebug);
		// Reads back the "key" and "sort" values that getCatalogData put in the bundle.
		return new CatalogLoader(this, bundle.getString("key"), bundle.getInt("sort"));
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<CatalogThreadData>> loader, ArrayList<CatalogThreadData> arrData) {
		U.log(strClassName, "onLoadFinished()", bolDebug);
		//カタログスレッドリスト保管(解析は終わっている)
		arrCatalogThreadList = arrData;
		//スレ一覧表描写(解析後のArrayList渡す)
		mCatalogFragment.createCatalogView(arrCatalogThreadList);
		// Clearing the flag re-enables reloads and volume-key paging, both of which check it.
		bolCatalogLoading = false;
		//ドロワータブ更新
		updateDrawerFragment();
		//タブセレクター更新
		updateTabSelector();
		//ロード終了
		if (imvLoading != null) {
			imvLoading.setVisibility(View.GONE);
			imvLoading.clearAnimation();
		}
	}
	
	@Override
	public void onLoaderReset(Loader<ArrayList<CatalogThreadData>> loader) {
		U.log(strClassName, "onLoaderReset()", bolDebug);
		// Resets the same loading state as onLoadFinished, without touching the list.
		bolCatalogLoading = false;
		if (imvLoading != null) {
			imvLoading.setVisibility(View.GONE);
			imvLoading.clearAnimation();
		}
	}
	
	// 強制終了
	public void onLoaderStop() {
		// Public way to end a load early from elsewhere: resets the loading flag and spinner and
		// tells the fragment its refresh has completed.
		U.log(strClassName, "onLoaderStop()", bolDebug);
		bolCatalogLoading = false;
		if (imvLoading != null) {
			imvLoading.setVisibility(View.GONE);
			imvLoading.clearAnimation();
		}
		if (mCatalogFragment != null) {
			mCatalogFragment.onRefreshComplete();
		}
	}
	
	// ソートメニュー更新
	public void setIconSortMenu() {
		if (mActionBar != null) {
			// An unknown sort value leaves the previous subtitle unchanged.
			switch(intCatalogSort) {
				case D.VAL.CATALOG.SORT.DEFAULT:
					strActionBarSubTitle = getString(R.string.menu_catalog_sort_default);
					break;
				case D.VAL.CATALOG.SORT.NEW:
					strActionBarSubTitle = getString(R.string.menu_catalog_sort_new);
					break;
				case D.VAL.CATALOG.SORT.OLD:
					strActionBarSubTitle = getString(R.string.menu_catalog_sort_old);
					break;
				case D.VAL.CATALOG.SORT.MANY:
					strActionBarSubTitle = getString(R.string.menu_catalog_sort_many);
					break;
				case D.VAL.CATALOG.SORT.FEW:
					strActionBarSubTitle = getString(R.string.menu_catalog_sort_few);
					break;
				case D.VAL.CATALOG.SORT.LIVELY:
					strActionBarSubTitle = getString(R.string.menu_catalog_sort_lively);
					break;
				default:
					break;
			}
		}
		// Called even without an action bar, so the title is refreshed in every case.
		updateActionBarTitle();
	}
	
	private void updateActionBarTitle() {
		// In privacy mode both title and subtitle are wrapped in a font tag colored for the theme
		// before HTML parsing.
		if (bolCatalogPrivacy) {
			String strPrivacyFontColor = U.getTextColorPrivacyActionBarByThemeKey(strThemeKey);
			mActionBar.setTitle(U.fromHtml("<font color=\"" + strPrivacyFontColor + "\">" + strActionBarTitle + "</font>"));
			mActionBar.setSubtitle(U.fromHtml("<font color=\"" + strPrivacyFontColor + "\">" + strActionBarSubTitle + "</font>"));
		} else {
			mActionBar.setTitle(U.fromHtml(strActionBarTitle));
			mActionBar.setSubtitle(U.fromHtml(strActionBarSubTitle));
		}
	}
	
	// 音量キー
	public void setSelectionPrevAtScreen() {
		// Paging is ignored while a load runs.
		if (!bolCatalogLoading) {
			mCatalogFragment.setSelectionPrevAtScreen();
		}
	}
	public void setSelectionNextAtScreen() {
		if (!bolCatalogLoading) {
			mCatalogFragment.setSelectionNextAtScreen();
		}
	}
	
	// SortMenuクリック時呼び出される。
	public void setSortOrder(int intSortOrder) {
		//環境設定にセット
		intCatalogSort = intSortOrder;
		// The sort is stored before reloading, so the next loader and later sessions use it.
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt("catalogSort" , intCatalogSort);
		editor.commit();
		// アイコン更新・カタログ再読み込み
		setIconSortMenu();
		getCatalogData(true);
	}
	// 板リストメニュー
	public void createBoardListMenu(View btnView) {
		PopupMenu popup = new PopupMenu(this, btnView);
		Menu menu = popup.getMenu();
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		ArrayList<BoardData> arrBoardList = dbQuery.getBoardList();
		dbQuery.close();
		// The current board is checked in the list; if its key is not found the first entry is
		// checked.
		int intSelectPos = 0;
		int i = 0;
		for (BoardData data : arrBoardList) {
		    // グループID、アイテムID、表示順(リストの位置)、表示文字列の順番。
			menu.add(0, 0, i, data.strName);
			if (data.strKey.equals(mBoardData.strKey)) {
				intSelectPos = i;
			}
			i++;
		}
		menu.getItem(intSelectPos).setChecked(true);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The board list is queried again on click and indexed by order, which relies on
				// the same order as when the menu was built.
				DatabaseQuery dbQuery = new DatabaseQuery(mContext);
				ArrayList<BoardData> arrBoardList = dbQuery.getBoardList();
				dbQuery.close();
				//MEMO 表示順を板リストの位置として使う
				BoardData boardData = arrBoardList.get(item.getOrder());
				// Picking the current board does nothing; another board replaces this screen with
				// a new CatalogActivity for that key, without transition animation.
				if (!mBoardData.strKey.equals(boardData.strKey)) {
					Intent intent = new Intent(mContext, CatalogActivity.class);
					intent.putExtra("strBoardKey", boardData.strKey);
					//アニメーション消す
					overridePendingTransition(0,0);
					//アニメーションなしフラグをセット
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					//現在のカタログ画面を終了
					finish();
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}
				return true;
			}
		});
		popup.show();
	}
	
	// ツールバーソートメニュー
	public void createToolbarSortMenu(View btnView) {
		PopupMenu popup = new PopupMenu(this, btnView);
		popup.inflate(R.menu.catalog_toolbar_sort);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Each item maps to one sort constant, which setSortOrder stores before reloading.
				switch (item.getItemId())
				{
					case R.id.idMenuCatalogSortDefault:
						setSortOrder(D.VAL.CATALOG.SORT.DEFAULT);
						break;
					case R.id.idMenuCatalogSortNew:
						setSortOrder(D.VAL.CATALOG.SORT.NEW);
						break;
					case R.id.idMenuCatalogSortOld:
						setSortOrder(D.VAL.CATALOG.SORT.OLD);
						break;
					case R.id.idMenuCatalogSortMany:
						setSortOrder(D.VAL.CATALOG.SORT.MANY);
						break;
					case R.id.idMenuCatalogSortFew:
						setSortOrder(D.VAL.CATALOG.SORT.FEW);
						break;
					case R.id.idMenuCatalogSortLively:
						setSortOrder(D.VAL.CATALOG.SORT.LIVELY);
						break;
					default:
				}
				return true;
			} 
		});
		popup.show();
	}
	// ツールバーオーバーフローメニュー
	public void createToolbarOverflowMenu(View btnView) {
		PopupMenu popup = new PopupMenu(this, btnView);
		popup.inflate(R.menu.catalog_toolbar_overflow);
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		ArrayList<String> arrToolbarKeyList = dbQuery.getCatalogToolbarKeyList();
		dbQuery.close();
		//ツールバーにあるのは非表示
		boolean bolSearch = false;
		boolean bolPrivacy = false;
		boolean bolBypass = false;
		boolean bolCheck = false;
		if (0 < arrToolbarKeyList.size()) {
			for (String strKey : arrToolbarKeyList) {
				if (strKey.equals("search")) {
					bolSearch = true;
				}
				if (strKey.equals("privacy")) {
					bolPrivacy = true;
				}
				if (strKey.equals("bypass")) {
					bolBypass = true;
				}
				if (strKey.equals("check")) {
					bolCheck = true;
				}
			}
		}
		Menu popupMenu = popup.getMenu();
		if (bolSearch) {
			popupMenu.findItem(R.id.idMenuCatalogToolbarSearch).setVisible(false);
		}
		if (bolPrivacy) {
			popupMenu.findItem(R.id.idMenuCatalogToolbarPrivacy).setVisible(false);
		}
		if (bolBypass) {
			popupMenu.findItem(R.id.idMenuCatalogToolbarBypass).setVisible(false);
		}
		if (bolCheck) {
			popupMenu.findItem(R.id.idMenuCatalogToolbarCheck).setVisible(false);
		}
		//NG有効無効で片方を非表示
		if (bolCatalogNgEnable) {
			popupMenu.findItem(R.id.idMenuCatalogToolbarNgEnable).setVisible(false);
		} else {
			popupMenu.findItem(R.id.idMenuCatalogToolbarNgDisable).setVisible(false);
		}
		// バイパスボタンタイトル
		if (!bolBypass) {
			popupMenu.findItem(R.id.idMenuCatalogToolbarBypass).setTitle(
				bolCacheServerBypass ? "通信軽量化オフ" : "通信軽量化オン"
			);
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId())
				{
					case R.id.idMenuCatalogToolbarExtract:
						createCatalogExtractIntent();
						break;
					case R.id.idMenuCatalogToolbarRefuse:
						createCatalogRefuseIntent();
						break;
					case R.id.idMenuCatalogToolbarIgnore:
						createCatalogIgnoreIntent();
						break;
					case R.id.idMenuCatalogToolbarNgEnable:
						switchCatalogNg();
						break;
					case R.id.idMenuCatalogToolbarNgDisable:
						switchCatalogNg();
						break;
					case R.id.idMenuCatalogToolbarSearch:
						if (!menuItemSearch.isActionViewExpanded()) {
							menuItemSearch.expandActionView();
						} else {
							menuItemSearch.collapseActionView();
							menuItemSearch.expandActionView();
						}
						break;
					case R.id.idMenuCatalogToolbarWatcher:
						createWatcherIntent();
						break;
					case R.id.idMenuCatalogToolbarCache:
						createCacheSearchDialog();
						break;
					case R.id.idMenuCatalogToolbarIntent:
						createExternalIntent();
						break;
					// The view mode is switched and stored, then the activity restarts so the new
					// layout is built.
					case R.id.idMenuCatalogToolbarSwitch:
						switchCatalogViewMode();
						//スイッチ時再起動
						restartForChangeLayout();
						break;
					case R.id.idMenuCatalogToolbarTop:
						if (mCatalogFragment != null) {
							mCatalogFragment.setSelectionFirst();
						}
						break;
					case R.id.idMenuCatalogToolbarPrivacy:
						switchCatalogPrivacy();
						break;
					case R.id.idMenuCatalogToolbarBypass:
						switchBypass();
						break;
					case R.id.idMenuCatalogToolbarCheck:
						startThreadUpdateCheck();
						break;
					default:
				}
				return true;
			} 
		});
		popup.show();
	}

	public void createCatalogExtractIntent() {
		Intent intent = new Intent(this, CatalogExtractActivity.class);
		intent.putExtra("strBoardKey", mBoardKey);
		startActivity(intent);
	}

	public void createCatalogRefuseIntent() {
		Intent intent = new Intent(this, CatalogRefuseActivity.class);
		intent.putExtra("strBoardKey", mBoardKey);
		startActivity(intent);
	}
	
	public void createCatalogIgnoreIntent() {
		Intent intent = new Intent(this, CatalogIgnoreActivity.class);
		intent.putExtra("strBoardKey", mBoardKey);
		startActivity(intent);
	}

	// カタログ表示切替
	public void switchCatalogViewMode() {
		// Flips between grid and list: grid becomes list and every other value becomes grid.
		intCatalogViewType = (intCatalogViewType == D.VAL.CATALOG.VIEW_TYPE.GRID_VIEW) ? D.VAL.CATALOG.VIEW_TYPE.LIST_VIEW : D.VAL.CATALOG.VIEW_TYPE.GRID_VIEW;
		// 環境設定にセット
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putInt("catalogViewMode" , intCatalogViewType);
		editor.commit();
		// 表示切替
		mCatalogFragment.setViewModeSwitch(intCatalogViewType);
	}
	// 外部ブラウザ呼び出し
	public void createExternalIntent() {
		// Opens the board's catalog page, board URL plus "futaba.php?mode=cat", in an external
		// app.
		Uri uri = Uri.parse(mBoardData.strUrl + "futaba.php?mode=cat");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
	// ふたばワッチャー呼び出し
	public void createWatcherIntent() {
		String strPackageName = "jp.zallatro.futabawatcher";
		try {
			PackageManager pm = this.getPackageManager();
			// インストール確認
			pm.getApplicationInfo(strPackageName, PackageManager.GET_META_DATA);
			Intent intent = pm.getLaunchIntentForPackage(strPackageName);
			startActivity(intent);
		} catch (NameNotFoundException e) {
			U.toast("インストールされていません", this);
			// ストアを開く
			Uri uri = Uri.parse("market://details?id=jp.zallatro.futabawatcher");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
	//キャッシュしらべ
	public void createCacheSearchDialog() {
		// The cache search needs the server marked available and a board URL accepted by
		// U.isNijiura; the first failing check shows its toast.
		if (!bolCacheServerAvailable) {
			U.toastAtCenter("サーバーが利用できません", this);
		} else if (!U.isNijiura(mBoardData.strUrl)) {
			U.toast("非対応の板です", this);
		} else {
			CatalogCacheSearchDialogFragment fragment = new CatalogCacheSearchDialogFragment(); 
			Bundle bundle = new Bundle();
			bundle.putString("strBoardKey", mBoardKey);
			fragment.setArguments(bundle);
			fragment.setSetting(strThemeKey, customFontTypeFace, bolCatalogPrivacy, intCatalogPrivacyAlpha, bolCatalogThumbCrop);
			fragment.show(getFragmentManager(), CatalogCacheSearchDialogFragment.class.getSimpleName());
		}
	}
	//NG切り替え
	public void switchCatalogNg() {
		// The toggled NG setting is stored and applied by a full reload.
		bolCatalogNgEnable = !bolCatalogNgEnable;
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putBoolean("catalogNg" , bolCatalogNgEnable);
		editor.commit();
		getCatalogData(true);
	}
	// プライバシー切り替え
	public void switchCatalogPrivacy() {
		// Flips privacy, stores it, and updates both the fragment and the action bar title colors.
		bolCatalogPrivacy = !bolCatalogPrivacy;
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putBoolean("commonPrivacy" , bolCatalogPrivacy);
		editor.commit();
		if (bolCatalogPrivacy) {
			U.toastAtCenter("プライバシー表示", this, Color.rgb(128,203,196));
		} else {
			U.toastAtCenter("プライバシー解除", this);
		}
		mCatalogFragment.setSwitchPrivacyMode(bolCatalogPrivacy);
		updateActionBarTitle();
	}
	// 通信軽量化切り替え
	public void switchBypass() {
		// バイパス切り替え
		bolCacheServerBypass = !bolCacheServerBypass;
		// Toast
		if (bolCacheServerBypass) {			
			U.toastAtCenter("通信の軽量化オン", this, Color.rgb(128,203,196));
		} else {
			U.toastAtCenter("通信の軽量化オフ", this);
		}
		// The new bypass state is stored so onResume and later screens read the same value.
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putBoolean("networkCacheServerBypass" , bolCacheServerBypass);
		editor.commit();
		// パネル更新
		ImageButton btnServer = (ImageButton) mCustomToolbar.findViewById(R.drawable.menu_ico_catalog_toolbar_server_bypass_on);
		if (btnServer != null) {
			btnServer.setImageResource(
				bolCacheServerBypass ? R.drawable.menu_ico_catalog_toolbar_server_bypass_on : R.drawable.menu_ico_catalog_toolbar_server_bypass_off
			);
		}
	}
	/**
	 * Hides or shows the four settings and help items while search is open; does nothing before
	 * the menu has been created.
	 */
	private void setMenuVisible(boolean bolVisible) {
		if (mMenu != null) {
			mMenu.findItem(R.id.idMenuCatalogSetting).setVisible(bolVisible);
			mMenu.findItem(R.id.idMenuCatalogToolbar).setVisible(bolVisible);
			mMenu.findItem(R.id.idMenuCommonSetting).setVisible(bolVisible);
			mMenu.findItem(R.id.idMenuCommonHelp).setVisible(bolVisible);
		}
	}
	
   //設定へ
	public void createCatalogSettingIntent() {
		Intent intent = new Intent(this, CatalogSettingActivity.class);
		// Started for a result so onActivityResult redraws the catalog when the settings screen
		// reports completion.
		startActivityForResult(intent,D.VAL.INTENT.REQUEST_CODE.FROM_CATALOG);
	}
	public void createCatalogToolbarIntent() {
		Intent intent = new Intent(this,CatalogToolbarActivity.class);
		// Started without a result; the toolbar is rebuilt in onResume instead.
		startActivity(intent);
	}
	public void createAppSettingIntent() {
		Intent intent = new Intent(this,AppSettingActivity.class);
		intent.putExtra("fromActivity",CatalogActivity.class.getSimpleName());
		startActivityForResult(intent,D.VAL.INTENT.REQUEST_CODE.FROM_CATALOG);
	}
	public void createHelpIntent() {
		Intent intent = new Intent(this,HelpActivity.class);
		startActivity(intent);
	}
    //タブセレクタースレIntent
	public void createThreadIntent(String strThreadUrl, String strTitle,String strRes,String strThumb) {
		//オーバーレイ時自動閉じる
		if (strTabSelectorLocation.equals("over")) {
			mTabSelector.setVisibility(View.GONE);
		}
		Intent intent = new Intent(this,ThreadTabActivity.class);
		intent.putExtra("strBoardKey",mBoardKey);
		intent.putExtra("strThreadUrl",strThreadUrl);
		intent.putExtra("strThreadTitle",strTitle);
		// strRes must hold a decimal integer; it is sent as an int extra under "strThreadRes".
		intent.putExtra("strThreadRes",Integer.parseInt(strRes));
		intent.putExtra("strThreadThumb",strThumb); 
		startActivityForResult(intent,D.VAL.INTENT.REQUEST_CODE.FROM_CATALOG);
	}
	public void createThreadIntent(ThreadData threadData) {
		//オーバーレイ時自動閉じる
		if (strTabSelectorLocation.equals("over")) {
			mTabSelector.setVisibility(View.GONE);
		}
		Intent intent = new Intent(this,ThreadTabActivity.class);
		// The thread's own board key is sent, so a drawer entry from another board opens under
		// that board.
		intent.putExtra("strBoardKey",threadData.strBoardKey);
		intent.putExtra("strThreadUrl",threadData.strUrl);
		intent.putExtra("strThreadTitle",threadData.strTitle);
		intent.putExtra("strThreadRes",threadData.intRes);
		intent.putExtra("strThreadThumb",threadData.strThumb);
		startActivityForResult(intent,D.VAL.INTENT.REQUEST_CODE.FROM_CATALOG);
	}
	public void onClickDrawerTabItem(ThreadData tabData) {
		// The thread opens from onDrawerClosed, after this close finishes.
		mIntentRequestThreadData = tabData;
		mDrawerLayout.closeDrawer(Gravity.LEFT);
	}
	public void onClickDrawerHistoryItem(ThreadData history) {
		mIntentRequestThreadData = history;
		mDrawerLayout.closeDrawer(Gravity.LEFT);
	}
	public void onClickDrawerWatcherItem(DrawerWatcherThreadData watcher) {
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		// The watcher entry is matched against saved tabs by URL and against registered boards by
		// its board URL.
		ThreadData threadData = dbQuery.getThreadTabByUrl(watcher.strUrl);
		BoardData boardData = dbQuery.getBoardDataByUrl(U.getBoardUrl(watcher.strUrl));
		dbQuery.close();
		// An unregistered board only shows a toast; a saved tab is opened as stored; otherwise a
		// valid thread URL gets a new ThreadData built from the watcher fields; any other URL does
		// nothing.
		if (boardData.strKey == null) {
			U.toastAtCenter("板が未登録のスレッドです", this);
		} else if (threadData.strUrl != null) {
			mIntentRequestThreadData = threadData;
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		} else if (U.isThreadUrl(watcher.strUrl)) {
			ThreadData data = new ThreadData();
			data.init();
			data.strBoardKey = boardData.strKey;
			data.strUrl = watcher.strUrl;
			data.strTitle = watcher.strTitle;
			// The watcher response count is a string and must parse as an integer.
			data.intRes = Integer.valueOf(watcher.strRes);
			data.strThumb = watcher.strThumb;
			mIntentRequestThreadData = data;
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
	}
	//アクティビティ再起動
	public void restartForChangeLayout() {
		// Replaces this screen with a fresh instance for the same board, without transition
		// animation, so layout choices made in onCreate take effect.
		final Intent intent = new Intent(mContext, CatalogActivity.class);
		intent.putExtra("strBoardKey", mBoardKey);
		//アニメーション消す
		overridePendingTransition(0,0);
		//アニメーションなしフラグをセット
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		//現在のカタログ画面を終了
		finish();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	//スレ立て
	public void createPostBuildIntent() {
		// Posting a new thread needs a loaded, non-empty catalog; null and empty lists get the
		// same toast.
		if (arrCatalogThreadList == null) {
			U.toastAtCenter("カタログデータがありません", this);
		} else if (arrCatalogThreadList.size() == 0) {
			U.toastAtCenter("カタログデータがありません", this);
		} else {
			Intent intent = new Intent(this, PostBuildActivity.class);
			intent.putExtra("strBoardKey", mBoardKey);
			startActivityForResult(intent,D.VAL.INTENT.REQUEST_CODE.FROM_CATALOG);
		}
	}
	//スレデータNG登録
	public void refuseThreadData(CatalogThreadData threadData) {
		// 板データ
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		// The board is looked up again to confirm it is still registered before the NG entry is
		// stored.
		BoardData boardData = dbQuery.getBoardDataByKey(mBoardData.strKey);
		dbQuery.close();
		if (boardData.strKey == null) {
			U.toastAtCenter("板データがありません", this);
		} else {
			String strTitle = U.trimString(threadData.strTitle, 4);
			DatabaseQuery dbQuery2 = new DatabaseQuery(mContext);
			// The NG entry stores the shortened title and the thread URL, then the catalog is
			// reloaded.
			dbQuery2.insertCatalogRefuseData(mBoardData.strKey, strTitle, threadData.strUrl);
			U.toastAtCenter(strTitle + " " + "をNGスレッドに登録しました", this);
			getCatalogData(true);
		}
	}
	//スレデータ削除
	public void createDelDialog(CatalogThreadData threadData) {
		// Sends the deletion request straight away with the fixed reason string "110"; no choice
		// is offered here.
		onClickDelDialog(threadData.strUrl,"110");
	}
	public void onClickDelDialog(String strThreadUrl,String strReasonNo) {
		CatalogDelAsyncTask task = new CatalogDelAsyncTask();
		task.setArgument(this, mContext, strThreadUrl, strReasonNo);
		task.execute();
	}
	@Override
	public void onDelTaskFinished(String strErrMsg) {
		// An empty error message is reported as a successful send.
		U.toastAtCenter(strErrMsg.length() <= 0 ? "送信しました" : strErrMsg, this);
	}
	//カタログデータタブに追加
	public void addTabThreadData(CatalogThreadData catalogThreadData) {
		// Saves a catalog thread as a tab and a history entry, unless its board is no longer
		// registered or its URL already has a tab.
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		BoardData boardData = dbQuery.getBoardDataByKey(mBoardData.strKey);
		dbQuery.close();
		if (boardData.strKey == null) {
			U.toastAtCenter("板データがありません", this);
		} else {
			DatabaseQuery dbQuery2 = new DatabaseQuery(mContext);
			// -1 means no tab with this URL exists yet.
			int intPosition = dbQuery2.getPositionThreadTabByUrl(catalogThreadData.strUrl);
			dbQuery2.close();
			if (intPosition != -1) {
				U.toastAtCenter("既に追加されています", this);
			} else {
				ThreadData threadData = new ThreadData();
				threadData.init();
				threadData.intNo = U.getThreadNo(catalogThreadData.strUrl);
				threadData.strUrl = catalogThreadData.strUrl;
				threadData.strTitle = catalogThreadData.strTitle;
				threadData.strThumb = catalogThreadData.strSrc;
				threadData.intRes = 0;
				threadData.intResCheck = 0;
				threadData.strDelete = "";
				threadData.intOld = catalogThreadData.bolOld ? 1 : 0;
				threadData.intActive = 1;
				// Update and insert times are whole seconds since the epoch, cast to int.
				threadData.intUpdate = (int)(System.currentTimeMillis() / 1000);
				threadData.intLastPos = 0;
				threadData.intLastPosPx = 0;
				threadData.intFavorite = 0;
				threadData.strBoardKey = boardData.strKey;
				threadData.strBoardName = boardData.strName;
				threadData.intInsert = (int)(System.currentTimeMillis() / 1000);
				//タブ追加・しおり追加
				DatabaseQuery dbQuery3 = new DatabaseQuery(mContext);
				// The tab and the history row are written through one query object, then the
				// selector and drawer are refreshed.
				dbQuery3.insertOrUpdateThreadTab(threadData);
				dbQuery3.insertThreadHistory(threadData);
				dbQuery3.close();
				//タブセレクター更新
				updateTabSelector();
				//しおり更新
				updateDrawerFragment();
				String strTitle = U.trimString(catalogThreadData.strTitle, 4);
				U.toastAtCenter(strTitle + " " + "をタブに追加しました", this);
			}
		}
	}
	/**
	 * Configures the search view once per menu creation: always expanded inside its action item, a
	 * small hit-count label at its end, and this activity as the text listener.
	 */
	private void initSearchView(MenuItem searchItem) {
		searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		mSearchView.setIconifiedByDefault(false); //SearchViewをIconにするか否か
		mSearchView.setIconified(false); //IconifiedがFalseの時、SearchViewを直ちにExpandするか否か
		mSearchView.setQueryHint("検索文字"); //デフォルト文字
		// Caps the expanded width at 1920 pixels.
		mSearchView.setMaxWidth(1920); //最大幅

		// 虫眼鏡を縮小
		ImageView search_mag_icon = (ImageView)mSearchView.findViewById(R.id.search_mag_icon);
		// Zero size hides the magnifier icon without removing it from the view tree.
		search_mag_icon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		
		// The hit-count label is appended to the search view's first child, taken to be a
		// LinearLayout.
		LinearLayout llSearchView = (LinearLayout)mSearchView.getChildAt(0);
		
		//検索結果件数テキストビュー
		txvSearchViewResult = new TextView(mContext);
		// サイズ
		txvSearchViewResult.setTextSize(14);
		// 白色
		txvSearchViewResult.setTextColor(Color.WHITE);		
		// 中央
		txvSearchViewResult.setGravity(Gravity.CENTER);
		llSearchView.addView(txvSearchViewResult);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.MATCH_PARENT
		);
		layoutParams.rightMargin = U.dpi2px(this, 10); 
		txvSearchViewResult.setLayoutParams(layoutParams);
		
		mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean queryTextFocused) {
				// Gaining focus in the query field brings up the keyboard for the focused view.
				if (queryTextFocused) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            	  		if (imm != null) imm.showSoftInput(view.findFocus(), 0);
				}
			}
		});

		mSearchView.setOnQueryTextListener(this);
		//フォーカス解除・キーボード閉じる
		mSearchView.clearFocus();
	}
	
	@Override
	public boolean onQueryTextChange(String strText) {
		// Filters on every keystroke; returning false leaves default handling in place.
		searchThread(strText);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning true consumes the submit; filtering has already happened as the text changed.
		return true;  /* ここで入力が済んだ文字列に対する検索も可 */
    }
	
    /**
     * Filters the loaded catalog by title and shows the result in the fragment, with a
     * "hits/total件" label in the search view.
     */
    public void searchThread(String strText) {
    		// カタログ一覧リストなし
    		if (arrCatalogThreadList == null) {
    			txvSearchViewResult.setText("");
    		} else {
    			//　検索ＨＩＴカタログスレリスト
    			ArrayList<CatalogThreadData> arrSearchHitThreadList = new ArrayList<CatalogThreadData>();
    			//　スペースなし
    			String strConvertReg = "(　| )";
    			String strSearchText = strText.replaceAll(strConvertReg, "");
    			
    			//　検索文字列なし
    			if (strSearchText.length() == 0) {
    				txvSearchViewResult.setText("");
    				//検索文字なし。フルカタログ
    				mCatalogFragment.updateCatalogView(arrCatalogThreadList);
    			} else {
    				//　カウンタ
    				int intHitCount = 0;
    				// フラグ
    				boolean bolHit = false;
    				//　小文字ー＞大文字
    				String strSearchUp = Normalizer.normalize(strText.toUpperCase(Locale.JAPAN), Normalizer.Form.NFKC);
    				String strSearchKatakana, strTitleText;
    				// Query and titles are upper-cased and NFKC-normalized so full- and half-width
    				// forms compare alike, and the pattern also accepts the katakana form from
    				// U.replaceKatakana; both parts are quoted, e.g. "abc" becomes
    				// ".*(\QABC\E|\Q…\E).*".
    				String strReg = ".*("+Pattern.quote(strSearchUp)+"|";
    				//ひらがなから全カタカナパターン作成
    				strSearchKatakana = U.replaceKatakana(strSearchUp);
    				//パターンは二つ
    				strReg += Pattern.quote(strSearchKatakana)+").*";

    				for (CatalogThreadData data : arrCatalogThreadList) {
    			 		bolHit = false;
    					strTitleText = data.strTitle;
    					//　タイトル(小文字ー＞大文字)
    					strTitleText = strTitleText.toUpperCase(Locale.JAPAN);
    					strTitleText = Normalizer.normalize(strTitleText,Normalizer.Form.NFKC);
    					// matches needs the whole title to fit, hence the leading and trailing .*,
    					// so a query hit anywhere in the title counts.
    					bolHit = strTitleText.matches(strReg);
    					//HIT時リスト格納
    					if (bolHit) {
    						intHitCount++;
    						arrSearchHitThreadList.add(data);
    					}
    				}
    				mCatalogFragment.updateCatalogView(arrSearchHitThreadList);
    				// Shows hits over total, e.g. 3 matches in a 40-thread catalog give "3/40件".
    				txvSearchViewResult.setText(
    						String.valueOf(intHitCount)+"/"+String.valueOf(arrCatalogThreadList.size())+"件"
    				);
    				
    			}
    		}
	}

	
	// ドロワーフラグメント更新
	public void updateDrawerFragment() {
		// Asks the drawer fragment to refresh its lists.
		mDrawerTabFragment.updateView();
	}
	
	@Override
	public void onBackgroundTimerTaskThreadExistFinish() {
		// After the timer's background run finishes, the tab list and drawer are re-read so the
		// updated thread states show.
		updateTabSelector();
		updateDrawerFragment();
	}

	public void updateTabSelector() {
		// Re-reads the saved tabs, redraws the selector and refreshes the toolbar update badge.
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		// MEMO threadTab取得
		arrThreadTabList = dbQuery.getThreadTabForTabSelector();
		dbQuery.close();
		if(mCatalogTabSelectorAdapter != null){
			mCatalogTabSelectorAdapter.notifyDataSetChanged();
		}
		updateToolbarTabButtonBadge();
	}

	/**
	 * Public entry used after a tab is removed from the drawer; only the selector side needs
	 * refreshing.
	 */
	public void updateTabViewForDeleteDrawerItem() {
		updateTabSelector();
	}
	
	/**
	 * A tab removed from the selector also has to disappear from the drawer, so both are
	 * refreshed.
	 */
	private void updateTabViewForDeleteSelectorItem() {
		updateDrawerFragment();
		updateTabSelector();
	}
	
	// スレ更新チェック強制開始
	public void startThreadUpdateCheck() {
		// Does nothing before onResume has created the timer task.
		if (mTimerTask != null) {
			mTimerTask.forceThreadUpdateCheck();
		}
	}
	
	@Override
	public void onBackgroundTimerTaskThreadUpdateFinish() {
		updateTabSelector();
		updateDrawerFragment();
	}
	
	// タブボタンバッジ表示更新
	private void updateToolbarTabButtonBadge() {
		// A null or empty tab list, or a missing toolbar, leaves the tab button icon as it is.
		if (arrThreadTabList == null) return;
		if (arrThreadTabList.size() == 0) return;
		if (mCustomToolbar == null) return;
		ImageButton btnTab = (ImageButton) mCustomToolbar.findViewById(R.drawable.menu_ico_catalog_toolbar_tab);
		if (btnTab != null) {
			boolean bolUpdate = false;
			for (ThreadData data : arrThreadTabList) {
				// The badge icon shows when any active tab has a checked count above its stored
				// count.
				if (data.intActive != 0 && data.intResCheck > data.intRes) {
					bolUpdate = true;
					break;
				}
			}
			btnTab.setImageResource(
				bolUpdate ? R.drawable.menu_ico_catalog_toolbar_tab_update : R.drawable.menu_ico_catalog_toolbar_tab
			);
		}
	}

	// その他
	public String getCatalogUrl() {
		// Board URL plus the catalog query string, the same address createExternalIntent opens.
		return mBoardData.strUrl + "futaba.php?mode=cat";
	}
}
