/*
 * Hosts the board list fragment and the drawer fragment, ties the drawer toggle to the action bar,
 * and routes menu, drawer and back-key actions to them. onCreate keeps a fixed order: app
 * initialisation before anything reads the database, then theme and content view, intent, drawer,
 * action bar and fragments. A thread picked in the drawer is stored and opened only after the
 * drawer has closed. A background timer task is started in onResume and cancelled in onPause. Its
 * finish callbacks refresh the drawer.
 */
package jp.zallatro.futabaviewer;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import background.BackgroundTimerTask;
import background.BackgroundTimerTask.BackgroundTimerTaskListener;

import board.BoardData;
import board.BoardFragment;

import common.AppInitialize;
import common.CookieManager;
import common.ImageCacheCleanService;
import common.ThreadCacheCleanService;
import common.ThreadHistoryCleanService;
import common.ThreadTabCleanService;

import database.DatabaseQuery;

import drawer.DrawerMultiFragment;
import drawer.DrawerWatcherThreadData;

import thread.ThreadData;

import utility.D;
import utility.U;

/* 板一覧画面（起動画面）
 * 板一覧フラグメントとドロワー（タブ・履歴・ワッチャー）を表示する。
 */
public class MainActivity extends ActionBarActivity implements BackgroundTimerTaskListener {

	private boolean bolDebug = false;

	private String strClassName = MainActivity.class.getSimpleName();

	private Context mContext;

	// フラグメント
	private BoardFragment mBoardFragment;
	private DrawerMultiFragment mDrawerMultiFragment;

	// アクションバー
	private ActionBar mActionBar;

	// ドロワー
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Set by drawer clicks and consumed, then nulled, in onDrawerClosed, so each close opens at
	 * most one pending thread.
	 */
	private ThreadData mIntentRequestThreadData;		// インテントリクエストスレッドデータ

	// 環境設定取得用
	SharedPreferences mPreference;
	/**
	 * Theme key read at creation; onActivityResult compares it with the stored value to detect a
	 * theme change.
	 */
	private String strThemeKey;

	// 外部から渡された板URL（板一覧の準備ができたら追加ダイアログへ）
	private String strIntentBoardUrl;

	// バックグランドタイマータスク
	private BackgroundTimerTask mTimerTask;

	// アクティビティ作成時
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		U.log(strClassName, "onCreate()", bolDebug);
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		// 設定とテーブルの初期化（板一覧がデータベースを読む前に行う）
		AppInitialize appInitialize = new AppInitialize(this);
		// A failed initialisation only shows its message, and startup continues with the remaining
		// setup.
		if (!appInitialize.run()) {
			U.toastAtCenter(appInitialize.strErrMsg, this);
		}
		// The same named file that the settings fragments select with setSharedPreferencesName.
		mPreference = getSharedPreferences("preferences", MODE_PRIVATE);
		// テーマ設定
		setupTheme();
		// インテント設定
		setupIntent(getIntent());
		// ドロワー設定
		setupDrawer();
		// アクションバー設定
		setupActionbar();
		// フラグメント設定
		setupFragment();
		// キャッシュ・履歴・タブの整理
		if (savedInstanceState == null) startCleanServices();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// 左上ドロワーボタン同期
		mDrawerToggle.syncState();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setupIntent(intent);
		// A link that arrives while this activity already exists is handled at once, since the
		// board fragment is already attached. On a fresh start the URL waits in strIntentBoardUrl
		// until onFragmentCreated runs with the fragment attached.
		onFragmentCreated();
	}

	@Override
	public void onResume() {
		super.onResume();
		// クッキーマネージャ初期化
		CookieManager.getInstance().setupPreference(getApplicationContext());
		// タイマータスク開始
		if (mTimerTask == null) {
			mTimerTask = new BackgroundTimerTask();
			mTimerTask.setArgument(this, this, mContext);
		}
		mTimerTask.start();
	}

	@Override
	public void onPause() {
		// タイマータスク終了
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		super.onPause();
	}

	// テーマ設定
	private void setupTheme() {
		strThemeKey = mPreference.getString("designTheme", "default");
		// ステータスバー色設定
		Window window = getWindow();
		// System bar colors apply only with this flag set. The navigation bar keeps its default
		// color unless the designNavigationBar option is on.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));
		if (mPreference.getBoolean("designNavigationBar", false)) {
			window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));
		}
		// テーマをセット＆コンテンツビューセット
		setTheme(U.getThemeRscIdByThemeKey(strThemeKey));
		// setTheme must precede setContentView so the inflated views take the theme's attributes.
		setContentView(R.layout.activity_main);
		// メインパネル・サイドパネル背景色
		FrameLayout fl = (FrameLayout)findViewById(R.id.idMainFrameLayoutMain);
		fl.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));
		LinearLayout ll = (LinearLayout)findViewById(R.id.idMainLinearLayoutSideNavi);
		ll.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));
	}

	// インテント設定（板へのリンクから起動された場合）
	private void setupIntent(Intent intent) {
		// Only a VIEW intent carrying data is taken. Any other launch leaves a previously stored
		// URL untouched.
		if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			strIntentBoardUrl = intent.getData().toString();
		}
	}

	// ドロワー設定
	private void setupDrawer() {
		mDrawerLayout = (DrawerLayout)findViewById(R.id.idMainDrawerLayoutRoot);
		// The two string resources are the toggle's open and close descriptions for accessibility;
		// both use the app name.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {
			// スレッドはドロワーが閉じてから開く
			@Override
			public void onDrawerClosed(View drawerView) {
				if (mIntentRequestThreadData != null) {
					// Opening from the close callback lets the drawer finish closing before the
					// thread screen starts. Clearing the field keeps a later close from reopening
					// it.
					createThreadIntent(mIntentRequestThreadData);
					mIntentRequestThreadData = null;
				}
			}
		};
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		// Registering the toggle as the drawer listener keeps the home indicator in step with the
		// drawer's slide.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	// アクションバー設定
	private void setupActionbar() {
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setElevation(0f);
		mActionBar.setTitle(getString(R.string.app_name));
	}

	// フラグメント設定（再生成時は既存のフラグメントを再利用）
	private void setupFragment() {
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// Set when either fragment has to be created, so the transaction is committed only when
		// something was added. After recreation both are found by tag and reused.
		boolean bolInstance = false;
		mBoardFragment = (BoardFragment)getFragmentManager().findFragmentByTag(BoardFragment.class.getSimpleName());
		if (mBoardFragment == null) {
			bolInstance = true;
			mBoardFragment = new BoardFragment();
			fragmentTransaction.add(R.id.idMainFrameLayoutMain, mBoardFragment, BoardFragment.class.getSimpleName());
		}
		mDrawerMultiFragment = (DrawerMultiFragment)getFragmentManager().findFragmentByTag(DrawerMultiFragment.class.getSimpleName());
		if (mDrawerMultiFragment == null) {
			bolInstance = true;
			mDrawerMultiFragment = new DrawerMultiFragment();
			fragmentTransaction.add(R.id.idMainLinearLayoutSideNavi, mDrawerMultiFragment, DrawerMultiFragment.class.getSimpleName());
		}
		if (bolInstance) fragmentTransaction.commit();
	}

	// キャッシュ・履歴・タブの整理サービスを開始
	private void startCleanServices() {
		Class<?>[] arrServices = {
			ImageCacheCleanService.class, ThreadCacheCleanService.class,
			ThreadHistoryCleanService.class, ThreadTabCleanService.class
		};
		// Each service is started with bolForceClear false. This runs only on a fresh creation,
		// since onCreate skips it when saved state exists.
		for (Class<?> service : arrServices) {
			Intent intent = new Intent(this, service);
			intent.putExtra("bolForceClear", false);
			startService(intent);
		}
	}

	// 板一覧フラグメントの準備完了
	public void onFragmentCreated() {
		// Needs a pending URL and an attached board fragment. The URL is cleared before the dialog
		// opens, so it is offered only once, even if this runs again from onNewIntent.
		if (strIntentBoardUrl != null && mBoardFragment != null && mBoardFragment.getActivity() != null) {
			String strUrl = strIntentBoardUrl;
			strIntentBoardUrl = null;
			mBoardFragment.createAddDialogByIntent(strUrl);
		}
	}

	// メニュー作成
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	// メニュー項目がクリックされた時
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every id, handled here or not, then reaches the drawer toggle, which is what lets the
		// home button open and close the drawer.
		switch (item.getItemId()) {
			case R.id.idMenuBoardAdd:
				mBoardFragment.createAddDialog();
				break;
			case R.id.idMenuBoardUpdate:
				mBoardFragment.createUpdateDialog();
				break;
			case R.id.idMenuBoardSort:
				mBoardFragment.switchSortMode();
				break;
			case R.id.idMenuBoardDelete:
				mBoardFragment.switchDeleteMode();
				break;
			case R.id.idMenuCommonSetting:
				createAppSettingIntent();
				break;
			case R.id.idMenuCommonHelp:
				createHelpIntent();
				break;
			default:
		}
		// ドロワートグルを先に処理し、ホームボタンでドロワーを開閉する
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Passes configuration changes delivered to this activity on to the toggle so its
		// indicator stays correct.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	// 戻るキー：ドロワーを閉じる、並べ替え・削除モードを解除する
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Acts on key release only; the DOWN still goes through super. The order is: close an open
		// drawer, else leave sort or delete mode. Only when neither applies does back reach the
		// default handling.
		if (e.getAction() == KeyEvent.ACTION_UP && e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
				return true;
			}
			// The || short-circuits, so delete mode is checked only when sort mode was not reset.
			if (mBoardFragment.isSortModeReset() || mBoardFragment.isDeleteModeReset()) {
				return true;
			}
		}
		return super.dispatchKeyEvent(e);
	}

	// アクティビティリザルト
	@Override
	protected void onActivityResult(int intRequestCode, int intResultCode, Intent intent) {
		super.onActivityResult(intRequestCode, intResultCode, intent);
		// Only the settings-complete result is handled. Other result codes, even under the same
		// FROM_BOARD request code, change nothing here.
		if (intResultCode == D.VAL.INTENT.RESULT_CODE.APP_SETTING_COMPLETE) {
			if (!strThemeKey.equals(mPreference.getString("designTheme", "default"))) {
				// テーマ変更時は再起動
				Intent intentRestart = new Intent(this, MainActivity.class);
				intentRestart.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				finish();
				overridePendingTransition(0, 0);
				startActivity(intentRestart);
			} else {
				mBoardFragment.setListAdapter();
				updateDrawerFragment();
			}
		}
	}

	// インテント
	public void createCatalogIntent(String strBoardKey) {
		Intent intent = new Intent(this, CatalogActivity.class);
		intent.putExtra("strBoardKey", strBoardKey);
		// Catalog, settings and thread screens all share the FROM_BOARD request code, and
		// onActivityResult tells them apart only by result code.
		startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.FROM_BOARD);
	}
	public void createAppSettingIntent() {
		Intent intent = new Intent(this, AppSettingActivity.class);
		intent.putExtra("fromActivity", MainActivity.class.getSimpleName());
		startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.FROM_BOARD);
	}
	public void createHelpIntent() {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}
	public void createThreadIntent(ThreadData threadData) {
		Intent intent = new Intent(this, ThreadTabActivity.class);
		intent.putExtra("strBoardKey", threadData.strBoardKey);
		intent.putExtra("strThreadUrl", threadData.strUrl);
		intent.putExtra("strThreadTitle", threadData.strTitle);
		// The reply count goes in as an int extra even though its key starts with str.
		intent.putExtra("strThreadRes", threadData.intRes);
		intent.putExtra("strThreadThumb", threadData.strThumb);
		startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.FROM_BOARD);
	}

	/**
	 * ドロワーのクリックは要求を保存してドロワーを閉じるだけで、インテントは onDrawerClosed で送る。
	 */
	public void onClickDrawerTabItem(ThreadData tabData) {
		mIntentRequestThreadData = tabData;
		mDrawerLayout.closeDrawer(Gravity.LEFT);
	}
	public void onClickDrawerHistoryItem(ThreadData history) {
		mIntentRequestThreadData = history;
		mDrawerLayout.closeDrawer(Gravity.LEFT);
	}
	public void onClickDrawerWatcherItem(DrawerWatcherThreadData watcher) {
		// Looks up the watched URL among the tabs, and its board by board URL. The query is closed
		// before branching.
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		ThreadData threadData = dbQuery.getThreadTabByUrl(watcher.strUrl);
		BoardData boardData = dbQuery.getBoardDataByUrl(U.getBoardUrl(watcher.strUrl));
		dbQuery.close();
		// 板が登録されている時だけ開く。タブにあればそれを使い、なければ新しいスレッドデータを作る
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
			// Integer.valueOf throws NumberFormatException when the stored reply count is not a
			// decimal integer.
			data.intRes = Integer.valueOf(watcher.strRes);
			data.strThumb = watcher.strThumb;
			mIntentRequestThreadData = data;
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
	}

	// ドロワーフラグメント更新
	public void updateDrawerFragment() {
		mDrawerMultiFragment.updateView();
	}

	// スレ更新チェック強制開始
	public void startThreadUpdateCheck() {
		// Ignored until onResume has created the timer task.
		if (mTimerTask != null) {
			mTimerTask.forceThreadUpdateCheck();
		}
	}

	/**
	 * Both timer-task completion callbacks just refresh the drawer view.
	 */
	@Override
	public void onBackgroundTimerTaskThreadExistFinish() {
		updateDrawerFragment();
	}

	@Override
	public void onBackgroundTimerTaskThreadUpdateFinish() {
		updateDrawerFragment();
	}
}
