/*
 * Hosts a tabbed thread viewer. Each open thread tab is a database row loaded into
 * arrThreadTabList, and both the ViewPager adapter and the horizontal tab selector read that list,
 * so every reload of it must be followed by notifying or replacing those adapters. onCreate runs a
 * fixed chain of setup steps that ends with the launching intent: either it jumps to a saved tab,
 * or it runs an existence check whose callback stores the new tab and only then builds the pager.
 * Toolbar buttons, popup menus, volume keys, drawer callbacks and dialog listeners act on the
 * fragment that getThreadFragmentByCurrent resolves from the pager's current item. A background
 * timer runs between onResume and onPause and reports back so the selector and drawer refresh.
 * Restarts finish this activity and relaunch it without animation, passing thread details as
 * intent extras.
 */
package jp.zallatro.futabaviewer;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import background.BackgroundTimerTask;

import board.BoardData;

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

import gallery.GalleryData;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;

import thread.ThreadContextDialogFragment;
import thread.ThreadData;
import thread.ThreadDownloadCacheAsyncTask;
import thread.ThreadDownloadCacheConfirmDialogFragment;
import thread.ThreadExistCheckerAsyncTask;
import thread.ThreadResponseData;
import thread.ThreadScrollDialogFragment;
import thread.ThreadTabFragment;
import thread.ThreadTabSelectorContextDialogFragment;
import thread.ThreadViewPager;

import utility.D;
import utility.U;

/**
 * タブ型スレッド画面アクティビティ
 */
public class ThreadTabActivity extends ActionBarActivity
    implements
    SearchView.OnQueryTextListener,
    ThreadExistCheckerAsyncTask.ThreadExistCheckerAsyncTaskListener,
    ThreadScrollDialogFragment.ThreadScrollDialogClickListener,
    ThreadTabSelectorContextDialogFragment.ThreadTabSelectorContextDialogClickListener,
    ThreadDownloadCacheConfirmDialogFragment.ThreadDownloadCacheConfirmClickListener,
    BackgroundTimerTask.BackgroundTimerTaskListener,
    ThreadDownloadCacheAsyncTask.DownloadCacheAsyncTaskListener {
  
  // ●UI関連変数
  private Context mContext;                            // コンテキスト
  /**
   * Stays null when the inflated layout has no view with this id; setupDrawer, dispatchKeyEvent
   * and onClickThreadListViewItem check for that before using it.
   */
  private DrawerLayout mDrawerLayout;                  // スレッドタブドロワーレイアウト
  /**
   * Either created and committed in setupFragment or recovered by its tag after recreation;
   * refreshed through updateView whenever tab rows in the database change.
   */
  private DrawerMultiFragment mDrawerTabFragment;    // スレッドタブドロワーフラグメント
  /**
   * Assigned only in setupTabSelector, so it is null until the pager adapter has been built; shown
   * or hidden by the toolbar tab button, the back key and list taps.
   */
  private HorizontalListView mTabSelector;         // タブセレクター
  /**
   * Its current item is the index into arrThreadTabList that getThreadFragmentByCurrent turns into
   * a fragment; null until setupAdapter runs.
   */
  ThreadViewPager mThreadTabViewPager;           // スレッドタブビューページャー
  /**
   * Created only when the drawer layout exists; it also receives home-button presses and
   * configuration changes.
   */
  private ActionBarDrawerToggle mDrawerToggle;          // ドロワートグル
  private ActionBar mActionBar;                        // アクションバー
  /**
   * Used only in setupFragment to add the drawer fragment.
   */
  private FragmentTransaction mFragmentTransaction;    // フラグメントトランザクション
  /**
   * Kept from onCreateOptionsMenu so setMenuVisible can hide the other items while searching; null
   * until the menu exists.
   */
  private Menu mMenu;
  /**
   * Expanding or collapsing this item fires the listener set in setupMenu, which resets
   * intRecentSelection and the pager's swipe lock.
   */
  private MenuItem menuItemSearch;                     // 検索アイコン
  private SearchView mSearchView;                      // 検索ビュー
  /**
   * Added into the SearchView's own row by setupSearchView; shows "current/total件" for search
   * hits.
   */
  private TextView txvSearchViewResult;                // 検索ビュー結果
  /**
   * Applied to newly inflated tab selector labels only when non-null.
   */
  private Typeface customFontTypeFace;                 // カスタムフォント
  /**
   * Looked up again on every createCustomToolbar call; onResume, switchBypass and
   * updateToolbarTabButtonBadge find buttons in it by the drawable ids used as view ids.
   */
  private LinearLayout mCustomToolbar;                 // カスタムツールバーレイアウト
  /**
   * Replaced by a new instance in updateTabViewPager, so callers read the field each time instead
   * of keeping a reference.
   */
  ThreadTabViewPagerAdapter mThreadTabViewPagerAdapter;
  /**
   * Created in setupTabSelector; on every call it reads arrThreadTabList, intPagerCurrentPosition
   * and strThemeKey from the activity.
   */
  private ThreadTabSelectorAdapter mThreadTabSelectorAdapter;
  /**
   * Private file named "preferences"; read by setupConfig, setupTheme and onResume, and written by
   * the three switch methods.
   */
  SharedPreferences mPreference;          // プリファレンス
  /**
   * Initial visibility of the tab selector, from designTabSelectorOpened.
   */
  private boolean bolTabSelectorOpened;                // タブセレクター表示
  
  // ●スレッドデータ関連変数
  ArrayList<ThreadData> arrThreadTabList;    // スレッドタブリスト
  
  
  // ●スレッド設定変数
  private boolean bolThreadAdminDeleteShow;            // 管理者削除表示
  /**
   * Index of the tab to show first. It is set from the launching intent when the thread already
   * has a tab. The pager adapter's getItem sets it to -1 the first time that page is built.
   */
  private int intFirstPagePosition;                    // ビューページャ初期位置
  /**
   * Toggled and saved by switchThreadNg; decides which of the two NG items the overflow popup
   * keeps.
   */
  private boolean bolThreadNgEnable;                   // NG有効
  /**
   * When true, the action bar title and subtitle get the privacy colour, and nearby fragments are
   * switched into privacy mode.
   */
  private boolean bolThreadPrivacy;                    // プライバシー
  /**
   * "response", "screen" and "thread" each give the volume keys a role; any other value, such as
   * the default "none", leaves them to the default key handling.
   */
  private String strThreadVolumeKeyMode;               // 音量キー動作
  /**
   * Selects the branch in actionTabSelectorLongTap: "menu" (default), "check", "reload", "post" or
   * "close"; "none" does nothing.
   */
  private String strTabSelectorLongTapMode;            // タブセレクター長押し動作
  /**
   * "above" picks one layout in setupTheme and any other value the "over" one. Only "over" lets
   * the back key and list taps hide the selector. The layout is chosen only at creation, so a
   * changed value seen in onResume forces a restart.
   */
  private String strTabSelectorLocation;               // タブセレクター位置
  /**
   * Lets a tap on the response list open the drawer, but only when that tap did not have to hide
   * the selector.
   */
  private boolean bolTouchOpenDrawer;                  // タッチ領域でドロワー起動
  /**
   * When true, closing a tab finishes the activity instead of rebuilding the tabs.
   */
  private boolean bolThreadCloseBack;                  // 戻る動作
  /**
   * Must be true before prepareThreadDownloadCacheAsyncTask will start a download.
   */
  private boolean bolCacheServerAvailable;             // キャッシュサーバー有効
  /**
   * When true, no download dialog is offered after an existence check; switchBypass flips and
   * saves it.
   */
  private boolean bolCacheServerBypass;                // キャッシュサーバーバイパス
  /**
   * Response index of the highlighted search hit. It is 0 after the search view expands or
   * collapses, and becomes the first hit after each searchResponse.
   */
  private int intRecentSelection;                   // 検索ヒット最後の選択値
  /**
   * Last page reported by onPageSelected. It drives the selector highlight and volume-key paging,
   * and is clamped in updateTabViewPager when tabs disappear.
   */
  private int intPagerCurrentPosition;                 // 表示位置
  /**
   * Set by onResume when the selector location preference changed; onResume then restarts the
   * activity. It is public, so other classes may also set it.
   */
  public boolean bolRequestRestart;                   // 再起動要求
  /**
   * Blocks a second close until unlockThreadCloseLock runs one second after the first.
   */
  public boolean bolThreadCloseLock;                  // スレッドクローズロック
  
  // ●その他変数
  private BackgroundTimerTask mTimerTask;              // バックグラウンドタイマータスク
  /**
   * Read from designTheme once, in setupTheme; passed to the U colour lookups and compared with
   * "futaba" for the title strip background.
   */
  private String strThemeKey;                          // テーマキー
  private boolean bolDebug = false;                       // デバッグ
  private String strClassName = ThreadTabActivity.class.getSimpleName();
  /**
   * Response indices of the current search's hits, in list order; null before the first search.
   * searchResponse replaces it and setSelectionSearchResponse steps through it.
   */
  ArrayList<Integer> arrHitSelection;                  // 検索ヒット一覧
  
  /**
   * スレッドクローズロック解除動作
   */
   private final Runnable unlockThreadCloseLock = new Runnable() {
		@Override
		public void run() {
			// Runs through the Handler posted in closeThreadFragmentByCurrent, on the same looper
			// as the click that closed the tab.
			bolThreadCloseLock = false;
		}
	};

  
  @Override
  protected void onApplyThemeResource(Resources.Theme theme, int intResId, boolean bolFirst) {
    super.onApplyThemeResource(theme, intResId, bolFirst);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    U.log(strClassName, "onCreate()", bolDebug);
    // Set before anything else, so the caller receives this code however the activity ends.
    setResult(D.VAL.INTENT.RESULT_CODE.THREAD_ACTIVITY);

    // Google Play Service Check
    if (!setupGooglePlayServices()) {

      // Failed Google Play Service
      U.toastAtCenter(getString(R.string.common_google_play_service_failure), this);
      // finish only schedules the end of the activity, so the market intent below still starts and
      // shows the Play Services store page.
      finish();
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
      startActivity(intent);
    } else {
      // The order matters. initPrms creates mPreference and mContext, which every later step
      // reads. setupConfig must precede setupTheme because the layout depends on
      // strTabSelectorLocation. setupTheme inflates the views that the next steps look up.
      // setupRecieveIntent comes last because it may build the pager, and its async path needs
      // mDrawerTabFragment.
      initPrms();
      setupConfig();
      setupTheme();
      setupActionBar();
      setupDrawer();
      setupCacheServer();
      setupFragment();
      setupToolbar();
      setupRecieveIntent();
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Sync the toggle state after onRestoreInstanceState has occurred.
    mDrawerToggle.syncState();
  }

  @Override
  public void onResume() {
    super.onResume();

    // クッキーの更新とSharedPreferencesの更新
    CookieManager.getInstance().setupPreference(getApplicationContext());
    
    // カスタムツールバーの更新
    if (mCustomToolbar != null ) {
      // Rebuilt on every resume so toolbar keys changed in the database while away take effect; it
      // still uses the old bypass flag, because setupConfig has not run yet.
      createCustomToolbar();
    }
    
    // タブセレクターの配置変更か否かをチェック
    String strLocation = mPreference.getString("designTabSelectorLocation", "above");
    // Compared with the value loaded at creation, before setupConfig below overwrites the field.
    if (!strLocation.equals(strTabSelectorLocation)) bolRequestRestart = true;
    
    // サーバーバイパスの状態が変更されていたらツールバーのアイコンも変更
    boolean bolServerBypass = mPreference.getBoolean("networkCacheServerBypass", false);
    // The field still holds the value from before this resume, so a difference means the
    // preference changed elsewhere; the bypass button was just rebuilt with the old state, and its
    // icon is corrected here.
    if (bolCacheServerBypass != bolServerBypass) {
      ImageButton btnBypass = (ImageButton)mCustomToolbar.findViewById(R.drawable.menu_ico_thread_toolbar_server_bypass_on);
      if (btnBypass != null ) {
        btnBypass.setImageResource(
            (!bolServerBypass) ?
                R.drawable.menu_ico_thread_toolbar_server_bypass_off:
                  R.drawable.menu_ico_thread_toolbar_server_bypass_on);
      }
    }
    
    // 設定の読み込み
    setupConfig();
    
    // バックグラウンドタイマータスクの生成と開始
    if (mTimerTask == null) {
      // Created once per activity instance and reused; onPause cancels it and the next onResume
      // starts it again.
      mTimerTask = new BackgroundTimerTask();
      mTimerTask.setArgument(this, this, mContext);
    }
    mTimerTask.start();
    
    // 再起動要求時の再動作
    if (bolRequestRestart) {
      // Done last, after the timer started; the new instance reads everything again from
      // preferences and the database.
      restartForMemoryClearOrChangeLayout();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    setupMenu(menu);
    return true;
  }

  
  @Override
  protected void onActivityResult(int intRequestCode, int intResultCode, Intent intent) {
    super.onActivityResult(intRequestCode, intResultCode, intent);
    if (intent != null) {
      Bundle bundle = intent.getExtras();
      
      // Cases are told apart by result code, not request code, because every child started here
      // for a result uses FROM_THREAD. bundle is read without a null check, so these two results
      // must carry extras.
      if(intResultCode == D.VAL.INTENT.RESULT_CODE.THREAD_BACK_IMG_ATTACH_SELECTION) {
        getThreadFragmentByCurrent().setSelectionPosition(bundle.getInt("intRequestPosition"));
      }
      
      if (intResultCode == D.VAL.INTENT.RESULT_CODE.THREAD_REQUEST_GALLERY) {
        // A child returning with a gallery request reopens the gallery at the grid position it
        // sent back.
        createGalleryIntent(bundle.getInt("intRequestPosition"));
      }
    }
    if (intResultCode == D.VAL.INTENT.RESULT_CODE.THREAD_POST_RESPONSE_COMPLETE) {
      U.toastAtCenter("レスを送信しました", this);
      // Reloads the visible thread so the response just posted appears.
      getThreadFragmentByCurrent().getHttpResponse(true, true, false);
    }
    if (intResultCode == D.VAL.INTENT.RESULT_CODE.THREAD_SETTING_COMPLETE ||
        intResultCode == D.VAL.INTENT.RESULT_CODE.APP_SETTING_COMPLETE ||
        intResultCode == D.VAL.INTENT.RESULT_CODE.GALLERY_ACTIVITY  ||
        intResultCode == D.VAL.INTENT.RESULT_CODE.VIEWER_ACTIVITY) {
      
      // 現在のタブと前後１を指定している
      int intCurrentTabIndex = mThreadTabViewPager.getCurrentItem();
      // Refreshes only the current tab and its direct neighbours. For example, with 5 tabs and
      // item 0 current, i runs 0 to 4 and only 0 and 1 refresh. The loop bounds keep i from ever
      // being -1 or past the list.
      int intThreadTabListSize = arrThreadTabList.size();
      for(int i = 0; i < intThreadTabListSize; i++) {
        if (i == intCurrentTabIndex - 1 ||
            i == intCurrentTabIndex ||
            i == intCurrentTabIndex + 1) {
          getThreadFragmentByPosition(i).refreshView();
        }
      }
    }
  }
  
  @Override
  public void onPause() {
    // Stops the timer while the activity is not in front; onResume starts it again.
    if (mTimerTask != null ) mTimerTask.cancel();
    super.onPause();
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    
    // どのメニューを押しても必ずアクションビューを折りたたむ
    menuItemSearch.collapseActionView();
    
    // システム関連
    switch (item.getItemId()) {
      case R.id.idMenuCommonHelp:
        createHelpIntent();
        break;
      case R.id.idMenuCommonSetting:
        createAppSettingIntent();
        break;
      case R.id.idMenuThreadSetting:
        createThreadSettingIntent();
        break;
      case R.id.idMenuThreadToolbar:
        createThreadToolbarIntent();
        break;
      default:
        break;
    }
    // Items not matched above still reach the drawer toggle, which handles the home button that
    // opens the drawer; anything else goes to the superclass.
    return (mDrawerToggle.onOptionsItemSelected(item)) ? true : super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The toggle needs configuration changes to keep its indicator in step.
    mDrawerToggle.onConfigurationChanged(newConfig);
  }
  
  /**
   * キー操作
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent e) {
    // Volume keys are handled on both down and up. Down performs the move, and up is consumed as
    // well, so the release is not passed on. Back is handled only on release.
    switch (e.getAction()) {
      case KeyEvent.ACTION_DOWN:
        switch (e.getKeyCode()) {
          case KeyEvent.KEYCODE_VOLUME_UP:
            // Volume up passes false to the fragment's stepping methods, and in "thread" mode it
            // moves to the next tab; volume down below is the mirror image.
            if (strThreadVolumeKeyMode != null) {
              if (strThreadVolumeKeyMode.equals("response")) {
                getThreadFragmentByCurrent().setSelectionAtResponse(false);
                return true;
              } else if (strThreadVolumeKeyMode.equals("screen")) {
                getThreadFragmentByCurrent().setSelectionAtScreen(false);
                return true;
              } else if (strThreadVolumeKeyMode.equals("thread")) {
                setSelectionPagerNext();
                return true;
              }
            }
            // With no assigned mode the switch breaks, and the final super call handles the key
            // normally.
            break;
          case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (strThreadVolumeKeyMode != null) {
              if (strThreadVolumeKeyMode.equals("response")) {
                getThreadFragmentByCurrent().setSelectionAtResponse(true);
                return true;
              } else if (strThreadVolumeKeyMode.equals("screen")) {
                getThreadFragmentByCurrent().setSelectionAtScreen(true);
                return true;

              } else if (strThreadVolumeKeyMode.equals("thread")) {
                setSelectionPagerPrev();
                return true;
              }
            }
            break;
          default:
            // Other keys, including back on key down, go straight to the default handling.
            return super.dispatchKeyEvent(e);
           }
        break;
      case KeyEvent.ACTION_UP:
        switch (e.getKeyCode()) {
          case KeyEvent.KEYCODE_VOLUME_UP:
            // There is no break, so a volume-up release without an assigned role runs the same
            // check again and then reaches the back-key handling below.
            if (strThreadVolumeKeyMode != null) {
              if (strThreadVolumeKeyMode.equals("response") ||
                  strThreadVolumeKeyMode.equals("screen") ||
                  strThreadVolumeKeyMode.equals("thread"))return true;
            }
          case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (strThreadVolumeKeyMode != null) {
              if (strThreadVolumeKeyMode.equals("response") ||
                  strThreadVolumeKeyMode.equals("screen") ||
                  strThreadVolumeKeyMode.equals("thread")) return true;
            }
            // 音量キー未割当時は戻るキーと同じ処理へ続く
          case KeyEvent.KEYCODE_BACK:
            // Back first closes an open drawer, then hides an "over" tab selector; only when
            // neither applies does it reach the default back handling.
            if (mDrawerLayout != null) {
              if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                return true;
              }
            }
            if (strTabSelectorLocation.equals("over") &&
                mTabSelector != null &&
                mTabSelector.getVisibility() == View.VISIBLE ) {
              mTabSelector.setVisibility(View.GONE);
              return true;
            }
            break;
          default:
            return super.dispatchKeyEvent(e);
        }
        break;
    }
    return super.dispatchKeyEvent(e);
  }

  /**
   * Google Play ServicesチェックAPI
   * @return API利用可能
   */
  private boolean setupGooglePlayServices() {
    boolean bolAvailableGoogle = false;
    int intRetCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    // Only SUCCESS counts as available; any other status makes onCreate leave for the store page.
    if (intRetCode == ConnectionResult.SUCCESS) {
      bolAvailableGoogle = true;
    } else {
      GooglePlayServicesUtil.isUserRecoverableError(intRetCode);
    }
    return bolAvailableGoogle;
  }
  
  
  /**
   * パラメータ初期化メソッド
   */
  private void initPrms() {
    // The application context, not the activity, is what database queries, adapters and tasks
    // receive.
    mContext = getApplicationContext();
    mPreference = getSharedPreferences("preferences", MODE_PRIVATE);
    // Empty until setupAdapter reads the tabs, so early callers see size 0 rather than null.
    arrThreadTabList = new ArrayList<ThreadData>();
    bolThreadAdminDeleteShow = false;
    intFirstPagePosition = 0;
    intRecentSelection = 0;
    bolRequestRestart = false;
    bolThreadCloseLock = false;
  }
  
  
  
  /**
   * コンフィグ設定読みこみメソッド
   */
  private void setupConfig() {
    // Called at creation and on each resume, so changes made in setting screens apply on return;
    // the defaults here hold for keys never written.
    bolThreadNgEnable = mPreference.getBoolean("threadNg", true);
    bolThreadPrivacy = mPreference.getBoolean("commonPrivacy", false);
    bolThreadAdminDeleteShow = mPreference.getBoolean("threadAdminDeleteShow", false);
    strThreadVolumeKeyMode = mPreference.getString("controlThreadVolumeKey", "none");
    strTabSelectorLongTapMode = mPreference.getString("controlTabSelectorLongTap", "menu");
    strTabSelectorLocation = mPreference.getString("designTabSelectorLocation", "above");
    bolTabSelectorOpened = mPreference.getBoolean("designTabSelectorOpened", false);
    bolTouchOpenDrawer = mPreference.getBoolean("controlTouchOpenDrawer", false);
    bolThreadCloseBack = mPreference.getBoolean("controlThreadCloseBack", false);
    bolCacheServerAvailable = mPreference.getBoolean("networkCacheServerAvailable", false);
    bolCacheServerBypass = mPreference.getBoolean("networkCacheServerBypass", false);
  }
  
  /**
   * テーマ設定メソッド
   */
  private void setupTheme() {
    // Read only here, at creation, so a theme change applies only after the activity restarts.
    strThemeKey = mPreference.getString("designTheme", "default");
    customFontTypeFace = U.getCustomFontTypeface(this);
    Window window = getWindow();
    // The status and navigation bar colours below are drawn by the window only with this flag.
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));
    if (mPreference.getBoolean("designNavigationBar", false)) {
      window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));
    }
    // The theme must be in place before setContentView, so the inflated views pick it up.
    setTheme(U.getThemeRscIdByThemeKey(mPreference.getString("designTheme", "default")));
    setContentView(
        (strTabSelectorLocation.equals("above")) ?
            R.layout.activity_thread_tab_above :
              R.layout.activity_thread_tab_over);
    
    LinearLayout fl = (LinearLayout)findViewById(R.id.idThreadLinearLayoutMain);
    fl.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));
    LinearLayout ll = (LinearLayout)findViewById(R.id.idThreadLinearLayoutSideNavi);
    ll.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));
    PagerTitleStrip pts = (PagerTitleStrip) findViewById(R.id.idThreadViewPagerTitleStrip);
    // 12dip text normally, 16dip on displays measured above six inches.
    pts.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (U.getDisplayInch(mContext) > 6.0) ? 16 : 12);
    pts.setTextColor(U.getTextColorPrimaryByThemeKey(strThemeKey));
    // The "futaba" theme uses a fixed colour here instead of the theme background.
    pts.setBackgroundColor(
        (strThemeKey.equals("futaba") ? Color.parseColor("#f0e0d6") :
          U.getBackgroundColorByThemeKey(strThemeKey)
        ));
    HorizontalListView tabSelector = (HorizontalListView)findViewById(R.id.idThreadTabSelector);
    // Sets the initial visibility before any adapter exists; setupTabSelector sets it again on the
    // same view.
    tabSelector.setVisibility((bolTabSelectorOpened) ? View.VISIBLE : View.GONE);
    tabSelector.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));
  }
  
  /**
   * ActionBar設定メソッド
   */
  private void setupActionBar() {
    mActionBar = getSupportActionBar();
    mActionBar.setDisplayHomeAsUpEnabled(true);
    mActionBar.setDisplayShowHomeEnabled(true);
    mActionBar.setElevation(0);
    // Left blank until updateActionBarTitle fills in the thread title and counts.
    mActionBar.setTitle("");
  }
  
  /**
   * Drawer設定メソッド
   */
  private void setupDrawer() {
    mDrawerLayout = (DrawerLayout)findViewById(R.id.idThreadDrawerLayoutRoot);
    // Layouts without this view get no drawer and no toggle.
    if (mDrawerLayout != null ) {
      mDrawerToggle = new ActionBarDrawerToggle(
          this,
          mDrawerLayout,
          R.string.app_name, // Description
          R.string.app_name // Description
          ) {
    
        /** When a drawer has finished closing */
        @Override
        public void onDrawerClosed(View drawerView) { }
    
        /** Called when a drawer has finished opening */
        @Override
        public void onDrawerOpened(View drawerView) { }
    
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
          // Only the slide event is forwarded, which lets the toggle animate its indicator; open,
          // close and state changes are ignored.
          super.onDrawerSlide(drawerView, slideOffset);
        }
    
        @Override
        public void onDrawerStateChanged(int intState) { }
      };
      mDrawerToggle.setDrawerIndicatorEnabled(true);
      mDrawerLayout.setDrawerListener(mDrawerToggle);
    }
  }
  
  /**
   * キャッシュサーバー設定メソッド
   */
  private void setupCacheServer() {
    // The task gets only the context, and no result is read back here.
    CacheServerStatusAsyncTask task = new CacheServerStatusAsyncTask();
    task.setArgument(mContext);
    task.execute();
  }
  
  /**
   * フラグメント設定メソッド
   */
  private void setupFragment(){
    mFragmentTransaction = getFragmentManager().beginTransaction();
    // After a recreation the fragment manager already holds the drawer fragment under this tag, so
    // it is reused instead of being added a second time.
    if (getFragmentManager().findFragmentByTag(DrawerMultiFragment.class.getSimpleName()) == null) {
      mDrawerTabFragment = new DrawerMultiFragment();
      mFragmentTransaction.add(R.id.idThreadLinearLayoutSideNavi, mDrawerTabFragment, DrawerMultiFragment.class.getSimpleName());
      mFragmentTransaction.commit();
    } else {
      mDrawerTabFragment = (DrawerMultiFragment) getFragmentManager().findFragmentByTag(DrawerMultiFragment.class.getSimpleName());
    }
  }
  
  /**
   * カスタムツールバー設定メソッド
   */
  private void setupToolbar() {
    createCustomToolbar();
  }
  
  /**
   * カスタムツールバー作成メソッド
   * <p>
   * カスタムツールバーを動的に配置、更新する。
   * </p>
   */
  private void createCustomToolbar() {
    // Can be called repeatedly, because every child is removed before the row is rebuilt.
    mCustomToolbar = (LinearLayout)findViewById(R.id.idThreadCustomToolbar);
    mCustomToolbar.removeAllViews();
    mCustomToolbar.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));
    
    // Zero width with weight 1 gives each button an equal share of the row; four keys plus the
    // fixed "other" button make five equal fifths.
    LinearLayout.LayoutParams layoutPrms = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
    layoutPrms.weight = 1;
    int intPadding = U.dpi2px(mContext, 5);
    DatabaseQuery dbQuery = new DatabaseQuery(mContext);
    // Button order follows the stored key list. Unknown keys add nothing, and a repeated key adds
    // its button again.
    ArrayList<String> arrToolbarKeyList = dbQuery.getThreadToolbarKeyList();
    dbQuery.close();
    if (arrToolbarKeyList.size() > 0) {
      for (String strKey : arrToolbarKeyList) {
        
        // 書き込み
        if (strKey.equals("post")) {
          ImageButton btnPost = new ImageButton(this);
          btnPost.setImageResource(R.drawable.menu_ico_thread_toolbar_post);
          btnPost.setScaleType(ImageView.ScaleType.FIT_CENTER);
          btnPost.setBackgroundResource(R.drawable.bg_toolbar_button);
          btnPost.setPadding(0, intPadding, 0, intPadding);
          btnPost.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                createPostResponseIntent();
              }
           });
          mCustomToolbar.addView(btnPost, layoutPrms);
        }
        
        // 再読み込み
        if (strKey.equals("reload")) {
          ImageButton btnReload = new ImageButton(this);
          btnReload.setImageResource(R.drawable.menu_ico_thread_toolbar_reload);
          btnReload.setScaleType(ImageView.ScaleType.FIT_CENTER);
          btnReload.setBackgroundResource(R.drawable.bg_toolbar_button);
          btnReload.setPadding(0, intPadding, 0, intPadding);
          btnReload.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Plain reload of the visible tab, with the same three flags as the other plain
                // reloads in this class.
                getThreadFragmentByCurrent().getHttpResponse(true, false, false);
              }
           });
          mCustomToolbar.addView(btnReload, layoutPrms);
        }
        
        // 検索
        if (strKey.equals("search")) {
          ImageButton btnSearch = new ImageButton(this);
          btnSearch.setImageResource(R.drawable.menu_ico_thread_toolbar_search);
          btnSearch.setScaleType(ImageView.ScaleType.FIT_CENTER);
          btnSearch.setBackgroundResource(R.drawable.bg_toolbar_button);
          btnSearch.setPadding(0, intPadding, 0, intPadding);
          btnSearch.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // When the view is already expanded, collapsing and expanding again runs both
                // listeners, which clears the hit label and resets intRecentSelection for a fresh
                // search.
                if (!menuItemSearch.isActionViewExpanded()) {
                  menuItemSearch.expandActionView();
                } else {
                  menuItemSearch.collapseActionView();
                  menuItemSearch.expandActionView();
                }
              }
           });
          mCustomToolbar.addView(btnSearch, layoutPrms);
        }
        
        // リストの先頭
        if (strKey.equals("top")) {
          ImageButton btnTop = new ImageButton(this);
          btnTop.setImageResource(R.drawable.menu_ico_thread_toolbar_top);
          btnTop.setScaleType(ImageView.ScaleType.FIT_CENTER);
          btnTop.setBackgroundResource(R.drawable.bg_toolbar_button);
          btnTop.setPadding(0, intPadding, 0, intPadding);
          btnTop.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                getThreadFragmentByCurrent().setSelectionFirst();
              }
           });
          mCustomToolbar.addView(btnTop, layoutPrms);
        }
        
        // リストの末尾
        if (strKey.equals("bottom")) {
          ImageButton btnBottom = new ImageButton(this);
          btnBottom.setImageResource(R.drawable.menu_ico_thread_toolbar_bottom);
          btnBottom.setScaleType(ImageView.ScaleType.FIT_CENTER);
          btnBottom.setBackgroundResource(R.drawable.bg_toolbar_button);
          btnBottom.setPadding(0, intPadding, 0, intPadding);
          btnBottom.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                getThreadFragmentByCurrent().setSelectionLast();
              }
           });
          mCustomToolbar.addView(btnBottom, layoutPrms);
        }
        
        // ギャラリー
        if (strKey.equals("gallery")) {
          ImageButton btnGallery = new ImageButton(this);
          btnGallery.setImageResource(R.drawable.menu_ico_thread_toolbar_gallery);
          btnGallery.setScaleType(ImageView.ScaleType.FIT_CENTER);
          btnGallery.setBackgroundResource(R.drawable.bg_toolbar_button);
          btnGallery.setPadding(0, intPadding, 0, intPadding);
          btnGallery.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Opens the gallery at grid position 0.
                createGalleryIntent(0);
              }
           });
          mCustomToolbar.addView(btnGallery, layoutPrms);
        }
        
        // タブ
        if (strKey.equals("tab")) {
          ImageButton btnTab = new ImageButton(this);
          // The drawable id doubles as the view id, so updateToolbarTabButtonBadge can find this
          // button.
          btnTab.setId(R.drawable.menu_ico_thread_toolbar_tab);
          btnTab.setImageResource(R.drawable.menu_ico_thread_toolbar_tab);
          btnTab.setScaleType(ImageView.ScaleType.FIT_CENTER);
          btnTab.setBackgroundResource(R.drawable.bg_toolbar_button);
          btnTab.setPadding(0, intPadding, 0, intPadding);
          btnTab.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // The selector does not exist until the pager adapter has been built.
                if (mTabSelector != null) {
                  mTabSelector.setVisibility(
                      (mTabSelector.getVisibility() == View.VISIBLE) ?
                          View.GONE :
                            View.VISIBLE);
                }
              }
           });
          mCustomToolbar.addView(btnTab, layoutPrms);
        }
        
        // 抽出
        if (strKey.equals("extract")) {
          ImageButton btnExtract = new ImageButton(this);
          btnExtract.setId(R.drawable.menu_ico_thread_toolbar_extract);
          btnExtract.setImageResource(R.drawable.menu_ico_thread_toolbar_extract);
          btnExtract.setScaleType(ImageView.ScaleType.FIT_CENTER);
          btnExtract.setBackgroundResource(R.drawable.bg_toolbar_button);
          btnExtract.setPadding(0, intPadding, 0, intPadding);
          btnExtract.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View btnView) {
                createToolbarExtractMenu(btnView);
              }
           });
          mCustomToolbar.addView(btnExtract, layoutPrms);
        }
        
        // 通信の軽量化
        if (strKey.equals("bypass")) {
          ImageButton btnBypass = new ImageButton(this);
          // Found again by this id in onResume and switchBypass, which swap its icon when the flag
          // changes.
          btnBypass.setId(R.drawable.menu_ico_thread_toolbar_server_bypass_on);
          btnBypass.setImageResource(
              (bolCacheServerBypass) ?
                  R.drawable.menu_ico_thread_toolbar_server_bypass_on:
                    R.drawable.menu_ico_thread_toolbar_server_bypass_off);
          btnBypass.setScaleType(ImageView.ScaleType.FIT_CENTER);
          btnBypass.setBackgroundResource(R.drawable.bg_toolbar_button);
          btnBypass.setPadding(0, intPadding, 0, intPadding);
          btnBypass.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                switchBypass();
              }
           });
          mCustomToolbar.addView(btnBypass, layoutPrms);
        }
        
        // プライバシー
        if (strKey.equals("privacy")) {
          ImageButton btnPrivacy = new ImageButton(this);
          btnPrivacy.setImageResource(R.drawable.menu_ico_thread_toolbar_privacy);
          btnPrivacy.setScaleType(ImageView.ScaleType.FIT_CENTER);
          btnPrivacy.setBackgroundResource(R.drawable.bg_toolbar_button);
          btnPrivacy.setPadding(0, intPadding, 0, intPadding);
          btnPrivacy.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                switchThreadPrivacy();
              }
           });
          mCustomToolbar.addView(btnPrivacy, layoutPrms);
        }
        
        // スクロール
        if (strKey.equals("scroll")) {
          ImageButton btnScroll = new ImageButton(this);
          btnScroll.setImageResource(R.drawable.menu_ico_thread_toolbar_scroll);
          btnScroll.setScaleType(ImageView.ScaleType.FIT_CENTER);
          btnScroll.setBackgroundResource(R.drawable.bg_toolbar_button);
          btnScroll.setPadding(0, intPadding, 0, intPadding);
          btnScroll.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                createScrollDialog();              }
           });
          mCustomToolbar.addView(btnScroll, layoutPrms);
        }
        
        // 更新チェック
        if (strKey.equals("check")) {
          ImageButton btnCheck = new ImageButton(this);
          btnCheck.setImageResource(R.drawable.menu_ico_thread_toolbar_check);
          btnCheck.setScaleType(ImageView.ScaleType.FIT_CENTER);
          btnCheck.setBackgroundResource(R.drawable.bg_toolbar_button);
          btnCheck.setPadding(0, intPadding, 0, intPadding);
          btnCheck.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                startThreadUpdateCheck();

              }
           });
          mCustomToolbar.addView(btnCheck, layoutPrms);
        }
        
        // スレ閉じる
        if (strKey.equals("close")) {
          ImageButton btnClose = new ImageButton(this);
          btnClose.setImageResource(R.drawable.menu_ico_thread_toolbar_close);
          btnClose.setScaleType(ImageView.ScaleType.FIT_CENTER);
          btnClose.setBackgroundResource(R.drawable.bg_toolbar_button);
          btnClose.setPadding(0, intPadding, 0, intPadding);
          btnClose.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                closeThreadFragmentByCurrent();
              }
           });
          mCustomToolbar.addView(btnClose, layoutPrms);
        }
      }
    }
    
    // その他
    ImageButton btnOther = new ImageButton(this);
    // The "other" button is added last in every case, even with an empty key list, so the overflow
    // popup is always reachable.
    btnOther.setImageResource(R.drawable.menu_ico_thread_toolbar_other);
    btnOther.setScaleType(ImageView.ScaleType.FIT_CENTER);
    btnOther.setBackgroundResource(R.drawable.bg_toolbar_button);
    btnOther.setPadding(0, intPadding, 0, intPadding);
    btnOther.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View btnView) {
          createToolbarOverflowMenu(btnView);
        }
     });
    mCustomToolbar.addView(btnOther, layoutPrms);
    // Runs after the buttons exist, so the tab button can show that tabs have new responses.
    updateToolbarTabButtonBadge();
  }
  
  /**
   * レシーブインテント設定メソッド
   */
  private void setupRecieveIntent() {
    // Extras carry the target thread. An intent without strThreadUrl, such as one from
    // restartForMemoryClearOrChangeLayout, just loads the saved tabs.
    Intent intent = getIntent();
    if (intent != null) {
      boolean bolNewThread = false;
      String strBoardKey = intent.getStringExtra("strBoardKey");
      String strThreadUrl = intent.getStringExtra("strThreadUrl");
      String strThreadTitle = intent.getStringExtra("strThreadTitle");
      // Read with getIntExtra even though the key starts with "str"; restartForNewThread puts an
      // int under this key. The number becomes a string here and is parsed back into an Integer
      // below.
      String strThreadRes = String.valueOf(intent.getIntExtra("strThreadRes", 0));
      String strThreadThumb = intent.getStringExtra("strThreadThumb");
      DatabaseQuery dbQuery = new DatabaseQuery(mContext);
      BoardData boardData = dbQuery.getBoardDataByKey(strBoardKey);
      dbQuery.close();
      if (strThreadUrl != null) {
        // An unregistered board only shows a message; bolNewThread stays false and the saved tabs
        // still load.
        if (boardData.strKey == null) {
          U.toastAtCenter("表示できません\n※未登録の板", this);
        } else {
          DatabaseQuery dbQuery1 = new DatabaseQuery(mContext);
          // -1 means no saved tab has this URL. Otherwise the pager opens at that tab, so position
          // 2 makes page 2 the first page built.
          int intPosition = dbQuery1.getPositionThreadTabByUrl(strThreadUrl);
          dbQuery1.close();
          if (intPosition != -1) {
            intFirstPagePosition = intPosition;
          } else {
            bolNewThread = true;
          }
        }
      }
      // A new thread takes the asynchronous path. The pager is built only in
      // onThreadExistCheckerTaskFinished, so mThreadTabViewPager stays null until then.
      if (bolNewThread) {
        ThreadData threadData = new ThreadData();
        threadData.strUrl = strThreadUrl;
        threadData.strBoardKey = strBoardKey;
        threadData.strTitle = strThreadTitle;
        threadData.intRes = Integer.valueOf(strThreadRes);
        threadData.strThumb = strThreadThumb;
        ThreadExistCheckerAsyncTask task = new ThreadExistCheckerAsyncTask();
        task.setArgument(this, this);
        task.setThreadData(threadData);
        task.execute();
      } else {
        setupAdapter();
      }
    } else {
      U.toastAtCenter("不正な呼び出しです", this);
    }
  }
  
  /**
   * メニュー設定メソッド
   * <p>
   * メニューと検索ビューを設定
   * </p>
   */
  private void setupMenu(Menu menu) {
    // Kept so setMenuVisible can reach the other items later.
    mMenu = menu;
    getMenuInflater().inflate(R.menu.thread_menu, menu);
    menuItemSearch = menu.findItem(R.id.idMenuThreadSearch);
    mSearchView = (SearchView) menuItemSearch.getActionView();
    
    //入力フォームがフォーカスされると、デフォルトでキーボードが出力されるので、フォーカスを解放する。
    mSearchView.clearFocus();
    
    // Expanding hides the other menu items and locks swiping, so the tab cannot change while the
    // hits still belong to the current fragment; collapsing undoes both.
    MenuItemCompat.setOnActionExpandListener(
      menuItemSearch,
      new MenuItemCompat.OnActionExpandListener() {

        //SearchViewが折りたたまれた際に呼び出されるコールバックメソッド
        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
          setMenuVisible(true);
          intRecentSelection = 0;
          if (mThreadTabViewPager != null) mThreadTabViewPager.setSwipeEnable(true);
          return true;
        }
        // SearchViewが展開された際に呼び出されるコールバックメソッド
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
          // Clears the label left from an earlier search.
          txvSearchViewResult.setText("");
          setMenuVisible(false);
          intRecentSelection = 0;
          if (mThreadTabViewPager != null) mThreadTabViewPager.setSwipeEnable(false);
          return true;
        }
      }
    );
    setupSearchView(menuItemSearch);
  }
  
  /**
   * アダプター設定メソッド
   */
  private void setupAdapter() {
    
    // データ読み込み
    DatabaseQuery dbQuery = new DatabaseQuery(mContext);
    // Replaces the list wholesale. Both adapters read this field, which is why the load comes
    // before the pager adapter is created.
    arrThreadTabList = dbQuery.getThreadTabForTabSelector();
    dbQuery.close();
    
    // ViewPagerのレイアウトファイル指定、アダプタ初期化、アダプタ設定
    mThreadTabViewPagerAdapter = new ThreadTabViewPagerAdapter(getFragmentManager());
    mThreadTabViewPager = (ThreadViewPager)findViewById(R.id.idThreadViewPager);
    mThreadTabViewPager.setAdapter(mThreadTabViewPagerAdapter);
    // onPageSelected keeps intPagerCurrentPosition, the selector highlight and the action bar
    // title in step with the visible page.
    mThreadTabViewPager.setOnPageChangeListener(
      new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) { }
        
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) { }
        
        @Override
        public void onPageSelected(int intPosition) {
          intPagerCurrentPosition = intPosition;
          if (mTabSelector != null) mThreadTabSelectorAdapter.notifyDataSetChanged();
          updateActionBarTitle();
        }
      }
    );
    // No smooth scroll. getItem recognises intFirstPagePosition when it builds this page and
    // treats that page specially.
    mThreadTabViewPager.setCurrentItem(intFirstPagePosition, false);
    // The selector comes after the pager because its adapter reads the list just loaded.
    setupTabSelector();
    
  }

  
  /**
   * Drawerタブのアイテム削除後に呼ばれるメソッド
   */
  public void updateTabViewForDeleteDrawerItem() {
    // The drawer has already changed the database and its own view, so only the pager and selector
    // reload.
    updateTabViewPager();
    updateTabSelector();
  }
  
  /**
   * タブセレクターやツールバーからタブを閉じた後に呼ばれるメソッド
   */
  private void updateTabViewForDeleteSelectorItem() {
    // A close from the selector or toolbar changed the database behind the drawer, so the drawer
    // list reloads too.
    updateDrawerTabFragment();
    updateTabViewPager();
    updateTabSelector();
  }
  
  /**
   * 次のページに切り替えるメソッド
   */
  private void setSelectionPagerNext() {
    // Clamped to the last tab; with 5 tabs and index 4 shown, the request stays 4.
    int intReqPosition = intPagerCurrentPosition + 1;
    if (intReqPosition > arrThreadTabList.size() - 1) intReqPosition = arrThreadTabList.size() - 1;
    mThreadTabViewPager.setCurrentItem(intReqPosition, false);
  }
  
  /**
   * 前のページに切り替えるメソッド
   */
  private void setSelectionPagerPrev() {
    // Clamped at 0, so paging back from the first tab keeps it shown.
    int intReqPosition = intPagerCurrentPosition - 1;
    if (intReqPosition < 0 ) intReqPosition = 0;
    mThreadTabViewPager.setCurrentItem(intReqPosition, false);
  }
  
  
  /**
   * タブセレクター設定メソッド
   */
  private void setupTabSelector() {
    // Built with the application context; it reads arrThreadTabList from the activity on every
    // call.
    mThreadTabSelectorAdapter = new ThreadTabSelectorAdapter(mContext);
    mTabSelector = (HorizontalListView)findViewById(R.id.idThreadTabSelector);
    mTabSelector.setVisibility((bolTabSelectorOpened) ? View.VISIBLE : View.GONE);
    mTabSelector.setAdapter(mThreadTabSelectorAdapter);
    mTabSelector.setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int intPosition, long id) {
          // Tapping another tab switches to it; tapping the tab already shown jumps to its last
          // response.
          if (mThreadTabViewPager.getCurrentItem() != intPosition) {
            mThreadTabViewPager.setCurrentItem(intPosition, false);
          } else {
            
            // すでに表示しているタブだったら末尾に行く
            getThreadFragmentByCurrent().setSelectionLast();
          }
        }
      }
    );
    mTabSelector.setOnItemLongClickListener(
      new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int intPosition, long id) {
          // Returning true consumes the long press, so no item click follows it.
          actionTabSelectorLongTap(intPosition);
          return true;
        }
      }
    );
  }
  
  /**
   * タブセレクター長押し動作メソッド
   * @param intPosition 長押し位置
   */
  private void actionTabSelectorLongTap(int intPosition) {
    if (strTabSelectorLongTapMode.equals("none"));/** 何もしない */
    // The modes are distinct strings, so at most one of these branches runs.
    if (strTabSelectorLongTapMode.equals("menu")) {
      
      // The dialog receives both the pressed tab and the shown one; its choices come back through
      // the onClickTabSelectorContext methods below.
      DialogFragment fragment = new ThreadTabSelectorContextDialogFragment();
      Bundle bundle = new Bundle();
      bundle.putInt("intTargetPosition", intPosition);
      bundle.putInt("intRecentPosition", mThreadTabViewPager.getCurrentItem());
      fragment.setArguments(bundle);
      fragment.show(getFragmentManager(), ThreadTabSelectorContextDialogFragment.class.getSimpleName());
    }
    if (strTabSelectorLongTapMode.equals("check")) {
      startThreadUpdateCheck();
    }
    if (strTabSelectorLongTapMode.equals("reload")) {
      // Reload and post act only on the tab already shown; a long press on any other tab just
      // switches to it.
      if (mThreadTabViewPager.getCurrentItem() == intPosition) {
        getThreadFragmentByCurrent().getHttpResponse(true, false, false);
      } else {
        mThreadTabViewPager.setCurrentItem(intPosition, false);
      }
    }
    if (strTabSelectorLongTapMode.equals("post")) {
      if (mThreadTabViewPager.getCurrentItem() == intPosition) {
        createPostResponseIntent();
      } else {
        mThreadTabViewPager.setCurrentItem(intPosition, false);
      }
    }
    // Deletes the pressed tab's row by its URL, unlike the toolbar close, which removes the shown
    // tab.
    if (strTabSelectorLongTapMode.equals("close")) {
      DatabaseQuery dbQuery = new DatabaseQuery(mContext);
      dbQuery.deleteThreadTabDataByUrl(arrThreadTabList.get(intPosition).strUrl);
      dbQuery.close();
      if (bolThreadCloseBack) {
        finish();
      } else {
        updateTabViewForDeleteSelectorItem();
      }
    }
  }

  /**
   * タブセレクターコンテキストダイアログ更新タップ後に呼ばれるメソッド
   */
  @Override
  public void onClickTabSelectorContextCheck(int intPosition) {
    // Runs the same forced update check as the toolbar button, whichever tab was pressed.
    startThreadUpdateCheck();
  }
  
  /**
   * タブセレクターコンテキストダイアログ再読込タップ後に呼ばれるメソッド
   */
  @Override
  public void onClickTabSelectorContextReload(int intPosition) {
    // Same rule as the long-press reload: the first tap switches, and a tap on the shown tab
    // reloads.
    if (mThreadTabViewPager.getCurrentItem() != intPosition) {
      mThreadTabViewPager.setCurrentItem(intPosition, false);
    } else {
      getThreadFragmentByCurrent().getHttpResponse(true, false, false);
    }
  }
  
  /**
   * タブセレクターコンテキストダイアログ書き込みタップ後に呼ばれるメソッド
   */
  @Override
  public void onClickTabSelectorContextPost(int intPosition) {
    if (mThreadTabViewPager.getCurrentItem() != intPosition) {
      mThreadTabViewPager.setCurrentItem(intPosition, false);
    } else {
      createPostResponseIntent();
    }
  }
  
  /**
   * タブセレクターコンテキストダイアログ閉じるタップ後に呼ばれるメソッド
   */
  @Override
  public void onClickTabSelectorContextClose(int intPosition) {
    // Same deletion and follow-up as the long-press "close" mode.
    DatabaseQuery dbQuery = new DatabaseQuery(mContext);
    dbQuery.deleteThreadTabDataByUrl(arrThreadTabList.get(intPosition).strUrl);
    dbQuery.close();
    if (bolThreadCloseBack) {
      finish();
    } else {
      updateTabViewForDeleteSelectorItem();
    }
  }
  
  /**
   * 一覧タップ処理後に呼ばれるメソッド
   */
  public void onClickThreadListViewItem() {
    // A tap does only one thing: if it hid an "over" selector, it does not also open the drawer.
    boolean bolAction = false;
    if (strTabSelectorLocation.equals("over") &&
        mTabSelector != null && 
        mTabSelector.getVisibility() == View.VISIBLE ) {
      bolAction = true;
      mTabSelector.setVisibility(View.GONE);
    }
    if (mDrawerLayout != null &&
        !bolAction &&
        bolTouchOpenDrawer && 
        !mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
      mDrawerLayout.openDrawer(Gravity.LEFT);
    }
  }
  
  /**
   * Drawerタブのフラグメントのクリック処理後に呼ばれるメソッド
   */
  public void onClickDrawerTabItem(ThreadData threadData) {
    // Linear search by URL. A matching tab is shown; otherwise the activity restarts with the
    // chosen thread, which then goes through the existence check.
    boolean bolTabFound = false;
    int intPosition = 0;
    for (ThreadData data : arrThreadTabList) {
      if (data.strUrl.equals(threadData.strUrl)) {
        bolTabFound = true;
        mThreadTabViewPager.setCurrentItem(intPosition, false);
        break;
      }
      intPosition++;
    }
    mDrawerLayout.closeDrawer(Gravity.LEFT);
    if (!bolTabFound) restartForNewThread(threadData);
  }
  
  /**
   * Drawerリストのフラグメントのクリック処理後に呼ばれるメソッド
   */
  public void onClickDrawerHistoryItem(ThreadData threadData) {
    // Unlike the tab-item handler, this closes the drawer only when a tab is found, because
    // otherwise the restart replaces the activity.
    boolean bolTabFound = false;
    int intPosition = 0;
    for (ThreadData data : arrThreadTabList) {
      if (data.strUrl.equals(threadData.strUrl)) {
        bolTabFound = true;
        mThreadTabViewPager.setCurrentItem(intPosition, false);
        mDrawerLayout.closeDrawer(Gravity.LEFT);
        break;
      }
      intPosition++;
    }
    if (!bolTabFound) {
      restartForNewThread(threadData);
    }
  }
  
  /**
   * Drawer監視リストのフラグメントのクリック処理後に呼ばれるメソッド
   */
  public void onClickDrawerWatcherItem(DrawerWatcherThreadData watcher) {
    // The board is looked up from the URL that U.getBoardUrl derives from the thread URL; threads
    // on unregistered boards are refused with a message.
    DatabaseQuery dbQuery = new DatabaseQuery(mContext);
    BoardData boardData = dbQuery.getBoardDataByUrl(U.getBoardUrl(watcher.strUrl));
    dbQuery.close();
    if (boardData.strKey != null) {
      int intPosition = 0;
      // An existing tab wins: the pager switches to it and the method returns.
      for (ThreadData data : arrThreadTabList) {
        if (data.strUrl.equals(watcher.strUrl)){
          mThreadTabViewPager.setCurrentItem(intPosition, false);
          mDrawerLayout.closeDrawer(Gravity.LEFT);
          return;
        }
        intPosition++;
      }
      // The restart happens only when U.isThreadUrl returns true; otherwise nothing happens.
      if (U.isThreadUrl(watcher.strUrl)) {
        ThreadData threadData = new ThreadData();
        threadData.init();
        threadData.strBoardKey = boardData.strKey;
        threadData.strUrl = watcher.strUrl;
        threadData.strTitle = watcher.strTitle;
        // watcher.strRes must be a decimal integer string, or Integer.valueOf throws
        // NumberFormatException.
        threadData.intRes = Integer.valueOf(watcher.strRes);
        threadData.strThumb = watcher.strThumb;
        restartForNewThread(threadData);
      }
    } else {
      U.toastAtCenter("板が未登録のスレッドです", this);
    }
  }
  
  /**
   * 新しいスレッドを指定して再起動するメソッド
   * @param threadData 新しい対象スレッド
   */
  public void restartForNewThread(ThreadData threadData) {
    // The extras use the keys setupRecieveIntent reads; intRes goes under "strThreadRes" as an int
    // to match its getIntExtra.
    Intent intent = new Intent(this, ThreadTabActivity.class);
    intent.putExtra("strBoardKey", threadData.strBoardKey);
    intent.putExtra("strThreadUrl", threadData.strUrl);
    intent.putExtra("strThreadTitle", threadData.strTitle);
    intent.putExtra("strThreadRes", threadData.intRes);
    intent.putExtra("strThreadThumb", threadData.strThumb);
    // Disabling the animation on both the exit and the new launch makes the finish-and-relaunch
    // look like an in-place reload.
    overridePendingTransition(0, 0);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    finish();
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intent);
  }

  /**
   * 強引に再起動メソッド
   * <p>
   *　メモリ解放やレイアウト変更設定に伴いこのアクティビティを再起動する
   * </p>
   */
  public void restartForMemoryClearOrChangeLayout() {
    // No extras, so the new instance loads the saved tabs and starts at position 0.
    Intent intent = new Intent(this, ThreadTabActivity.class);
    overridePendingTransition(0, 0);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    finish();
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intent);
  }

  /**
   * スレ存在チェック終了後に呼ばれるメソッド
   * @param bolExistFutabaServer 本家サーバーに存在
   * @param bolExistCacheServer  キャッシュサーバーに存在
   * @param intCacheResCount     キャッシュサーバーのレス数
   * @param strErrMsg            エラーメッセージ
   * @param data                 スレッドデータ
   */
  @Override
  public void onThreadExistCheckerTaskFinished(
      boolean bolExistFutabaServer,
      boolean bolExistCacheServer,
      int intCacheResCount,
      String strErrMsg,
      ThreadData data) {
    // If the thread is on neither server, the activity ends with the error message and no tab is
    // stored.
    if (!bolExistFutabaServer &&
        !bolExistCacheServer) {
      U.toastAtCenter(strErrMsg, this);
      finish();
    } else {
      // Fallbacks cover a missing title or thumbnail. The stored response count always starts at 0
      // here, whatever count the intent carried.
      String strTitle = "スレッド";
      if (data.strTitle != null) strTitle = data.strTitle;
      int intRes = 0;
      String strThumb = "";
      if (data.strThumb != null) strThumb = data.strThumb;
      ThreadData threadData = new ThreadData();
      DatabaseQuery dbQuery = new DatabaseQuery(mContext);
      BoardData boardData = dbQuery.getBoardDataByKey(data.strBoardKey);
      dbQuery.close();
      threadData.intNo = U.getThreadNo(data.strUrl);
      threadData.strUrl = data.strUrl;
      threadData.strTitle = strTitle;
      threadData.strThumb = strThumb;
      threadData.intRes = intRes;
      threadData.intResCheck = intRes;
      threadData.strDelete = "";
      threadData.intOld = 0;
      threadData.intActive = 1;
      // Seconds since the epoch, cast to int, used for both intUpdate and intInsert.
      threadData.intUpdate = (int) (System.currentTimeMillis() / 1000);
      threadData.intLastPos = 0;
      threadData.intLastPosPx = 0;
      threadData.intFavorite = 0;
      // Board key and name come from the database row for data.strBoardKey.
      threadData.strBoardKey = boardData.strKey;
      threadData.strBoardName = boardData.strName;
      threadData.intInsert = (int) (System.currentTimeMillis() / 1000);
      DatabaseQuery dbQuery1 = new DatabaseQuery(mContext);
      // The thread is stored as a tab and as a history entry; then the drawer and pager rebuild
      // from the database, so the new tab appears.
      dbQuery1.insertOrUpdateThreadTab(threadData);
      dbQuery1.insertThreadHistory(threadData);
      dbQuery1.close();
      mDrawerTabFragment.updateView();
      setupAdapter();
      // Offers a cache download when the thread is missing from the main server or present on the
      // cache server, unless bypass is on. The dialog also requires the new tab to be the shown
      // one and the cache to hold more responses than its intRes.
      if ((!bolExistFutabaServer || bolExistCacheServer) && !bolCacheServerBypass) {
        prepareThreadDownloadCacheConfirmDialog(data.strUrl, intCacheResCount);
      }
    }
  }
  
  /**
   * DrawerTabフラグメント更新メソッド
   */
  public void updateDrawerTabFragment() {
    mDrawerTabFragment.updateView();
  }
  
  /**
   * ViewPagerタブの更新メソッド
   */
  public void updateTabViewPager() {
    
    // ThreadTabArrayList更新
    DatabaseQuery dbQuery = new DatabaseQuery(mContext);
    // Rows are read again from the database, so the list reflects closes made from the drawer,
    // selector or toolbar.
    arrThreadTabList = dbQuery.getThreadTabForTabSelector();
    dbQuery.close();
    
    // 表示位置補正
    if (intPagerCurrentPosition > arrThreadTabList.size() - 1 ) intPagerCurrentPosition = arrThreadTabList.size() - 1;
    
    // ビューページャーアダプター再設定
    mThreadTabViewPagerAdapter.notifyDataSetChanged();
    // After the clamp above (closing a tab while on index 2 of 3 leaves index 1), a new adapter is
    // installed, so every page fragment is rebuilt for the new list rather than reused at shifted
    // positions.
    mThreadTabViewPagerAdapter = new ThreadTabViewPagerAdapter(getFragmentManager());
    mThreadTabViewPager.setAdapter(mThreadTabViewPagerAdapter);
    // Restores the clamped position without animation.
    mThreadTabViewPager.setCurrentItem(intPagerCurrentPosition, false);
  }
  
  /**
   * タブセレクター更新メソッド
   */
  public void updateTabSelector() {
    // The list is reloaded only when the selector exists; the empty check below uses whatever list
    // is current.
    if (mThreadTabSelectorAdapter != null) {
      DatabaseQuery dbQuery = new DatabaseQuery(mContext);
      arrThreadTabList = dbQuery.getThreadTabForTabSelector();
      dbQuery.close();
      mThreadTabSelectorAdapter.notifyDataSetChanged();
    }
    // With no tabs left there is nothing to show, so the activity ends.
    if (arrThreadTabList.size() == 0) {
      finish();
    }
    updateToolbarTabButtonBadge();
  }
  
  /**
   * ActionBarタイトル更新メソッド
   */
  public void updateActionBarTitle() {
    // Uses the data held by the visible fragment, not the entry in arrThreadTabList.
    ThreadData threadData = getThreadFragmentByCurrent().mThreadData;
    if (threadData != null) {
      String strResCount = "";
      String strPrivacyFontColor = "";
      if (threadData.intRes > 0) strResCount = String.valueOf(threadData.intRes) + "レス　";
      // null is replaced in the shared object, so the concatenation below never produces the text
      // "null".
      if (threadData.strDelete == null) threadData.strDelete = "";
      String strDelete = (threadData.intActive == 0) ?
          "落ちました" : threadData.strDelete ;
      if (bolThreadPrivacy) {
        strPrivacyFontColor = U.getTextColorPrivacyActionBarByThemeKey(strThemeKey);
        // The title is HTML-encoded before it is wrapped in markup, so characters such as < in a
        // title appear literally.
        mActionBar.setTitle(U.fromHtml("<font color=\"" + strPrivacyFontColor + "\">" + TextUtils.htmlEncode(threadData.strTitle) + "</font>"));
        mActionBar.setSubtitle(U.fromHtml("<font color=\"" + strPrivacyFontColor + "\"><small>" + strResCount + strDelete + "</small></font>"));
      } else {
        mActionBar.setTitle(U.fromHtml(TextUtils.htmlEncode(threadData.strTitle)));
        mActionBar.setSubtitle(U.fromHtml("<small>" + strResCount + strDelete + "</small>"));
      }
    }
  }
  
  /**
   * 現在表示中のViewPagerのフラグメント取得メソッド
   */
  public ThreadTabFragment getThreadFragmentByCurrent() {
    // instantiateItem returns the fragment the adapter already holds for that position, or builds
    // one through getItem.
    return mThreadTabViewPagerAdapter.findFragmentByPosition(
        mThreadTabViewPager, mThreadTabViewPager.getCurrentItem()
    );
  }
  
  /**
   * タブポジション指定フラグメント取得メソッド
   * @param intPosition ViewPagerのポジション値
   * @return そのスレッドのフラグメント
   */
  public ThreadTabFragment getThreadFragmentByPosition(int intPosition) {
    return mThreadTabViewPagerAdapter.findFragmentByPosition(mThreadTabViewPager, intPosition);
  }
  
  /**
   * 表示中スレッドのクローズ処理メソッド
   */
  public void closeThreadFragmentByCurrent() {

    // タブが無いときと連続押下時はクローズしない
    if (arrThreadTabList.size() != 0 && !bolThreadCloseLock) {
      // The lock is set before the database work and released one second later by
      // unlockThreadCloseLock, so a quick double tap closes only one tab.
      bolThreadCloseLock = true;
      DatabaseQuery dbQuery = new DatabaseQuery(mContext);
      // Deletes the row whose URL sits at the pager's current index.
      dbQuery.deleteThreadTabDataByUrl(arrThreadTabList.get(mThreadTabViewPager.getCurrentItem()).strUrl);
      dbQuery.close();
      // When bolThreadCloseBack is set, the activity finishes and no unlock is posted.
      if (bolThreadCloseBack) {
        finish();
      } else {
        updateTabViewForDeleteSelectorItem();
        // The Handler is created on the calling thread, so the unlock runs on that thread's
        // looper.
        new Handler().postDelayed(unlockThreadCloseLock, 1 * 1000);
      }
    }
  }
  
  /**
   * 新着レス数表示トーストメソッド
   * <p>
   * 非表示のフラグメントからの呼び出しもある
   * </p>
   * @param strThreadUrl        スレッドURL
   * @param intIncreaseResCount 新着レス数
   */
  public void createIncreaseResCountToast(String strThreadUrl, int intIncreaseResCount) {
    // Fragments in the background also call this, so U.toastAtCenter runs only when the URL is the
    // visible tab's.
    if (getThreadFragmentByCurrent().mThreadData.strUrl.equals(strThreadUrl)) {
      U.toastAtCenter(
          "新着レス" + String.valueOf(intIncreaseResCount) + "件",
          this,
          Color.rgb(128,203,196)
      );
    }
  }
  
  /**
   * 新着なしトーストメソッド
   * <p>
   * 非表示のフラグメントからの呼び出しもある
   * </p>
   * @param strThreadUrl スレッドURL
   */
  public void createNotNewResCountToast(String strThreadUrl) {
    // Same visible-tab check as createIncreaseResCountToast.
    if (getThreadFragmentByCurrent().mThreadData.strUrl.equals(strThreadUrl)) {
      U.toastAtCenter("新着なし", this);
    }
  }
  
  /**
   * 落ちてます表示トーストメソッド
   * <p>
   * 非表示のフラグメントからの呼び出しもある
   * </p>
   * @param strThreadUrl スレッドURL
   */
  public void createNotActiveToast(String strThreadUrl) {
    // Same visible-tab check as createIncreaseResCountToast.
    if (getThreadFragmentByCurrent().mThreadData.strUrl.equals(strThreadUrl)) {
      U.toastAtCenter("スレッドは落ちています", this);
    }
  }

  /**
   * 引用レスを追加トーストメソッド
   * @param strThreadUrl スレッドURL
   * @param strMessage   表示メッセージ
   */
  public void createQuoteAddToast(String strThreadUrl, String strMessage) {
    // Same visible-tab check, with a custom colour argument.
    if (getThreadFragmentByCurrent().mThreadData.strUrl.equals(strThreadUrl)) {
      U.toastAtCenter(strMessage, this, Color.rgb(239,154,154));
    }
  }

  
  /**
   * スレッドダウンロードダイアログ準備メソッド
   * <p>
   * 表示中のスレッドでキャッシュ側のレス数が多い場合のみ表示する
   * </p>
   * @param strThreadUrl スレッドURL
   * @param intResCount  キャッシュサーバーのレス数
   */
  public void prepareThreadDownloadCacheConfirmDialog(String strThreadUrl, int intResCount) {
    // Both conditions must hold: the URL is the visible tab's, and that tab has fewer responses
    // than the cache. A fresh tab stored with 0 against 350 on the cache shows the dialog.
    if (getThreadFragmentByCurrent().mThreadData.strUrl.equals(strThreadUrl)) {
      if (getThreadFragmentByCurrent().mThreadData.intRes < intResCount) {
        DialogFragment fragment = new ThreadDownloadCacheConfirmDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("strThreadUrl", strThreadUrl);
        bundle.putInt("intResCount", intResCount);
        fragment.setArguments(bundle);
        fragment.show(getFragmentManager(), ThreadDownloadCacheConfirmDialogFragment.class.getSimpleName());
      }
    }
  }
  
  /**
   * キャッシュサーバーのスレッドダウンロード実行
   * <p>
   * 確認ダイアログからの呼び出し
   * </p>
   * @param strThreadUrl スレッドURL
   */
  @Override
  public void onClickThreadDownloadCacheConfirmExecute(String strThreadUrl) {
    // The dialog has already confirmed, so the task starts without the toolbar path's checks.
    craeteThreadDownloadCacheAsyncTask(strThreadUrl);
  }

  
  /**
   * キャッシュサーバーのスレッドダウンロード実行
   * <p>
   * ツールバーからの呼び出し
   * </p>
   */
  public void prepareThreadDownloadCacheAsyncTask() {
    // Checks run in order and the first failing one decides the message: no cache server, thread
    // still active, U.isNijiura false for the URL, or the fragment still loading.
    if (!bolCacheServerAvailable) {
      U.toastAtCenter("サーバーが利用できません", this);
    } else if (getThreadFragmentByCurrent().mThreadData.intActive == 1) {
      U.toastAtCenter("スレッドが落ちていません", this);
    } else if (!U.isNijiura(getThreadFragmentByCurrent().mThreadData.strUrl)) {
      U.toastAtCenter("非対応の板です", this);
    } else if (getThreadFragmentByCurrent().bolRequestLoader) {
      U.toastAtCenter("読み込み中です", this);
    } else {
      craeteThreadDownloadCacheAsyncTask(getThreadFragmentByCurrent().mThreadData.strUrl);
    }
  }
  
  /**
   * キャッシュサーバーのスレッドダウンロードタスク起動
   * @param strThreadUrl スレッドURL
   */
  public void craeteThreadDownloadCacheAsyncTask(String strThreadUrl) {
    // Runs asynchronously; the outcome arrives in onThreadDownloadCacheTaskFinished.
    ThreadDownloadCacheAsyncTask task = new ThreadDownloadCacheAsyncTask();
    task.setArgument(this, this, strThreadUrl);
    task.execute();
  }
  
  /**
   * キャッシュサーバーのスレッドダウンロード処理完了
   * <p>
   * @param bolResult ダウンロード成否
   * @param strErrMsg エラーメッセージ
   * </p>
   */
  @Override
  public void onThreadDownloadCacheTaskFinished(boolean bolResult, String strErrMsg) {
    if (bolResult) {
      U.toastAtCenter(getString(R.string.thread_dialog_download_cache_complete), this);
      // On success the visible thread reloads with the third flag set, unlike the plain reloads.
      getThreadFragmentByCurrent().getHttpResponse(true, false, true);
    } else {
      U.toastAtCenter(strErrMsg, this);
    }
  }

  /**
   * 表示・非表示を切り替えるメニュー
   * 検索ボタンを基準に切り替える
   */
  private void setMenuVisible(boolean bolVisible) {
    // Does nothing before the menu exists; the search item itself is never hidden here.
    if (mMenu != null) {
      mMenu.findItem(R.id.idMenuThreadSetting).setVisible(bolVisible);
      mMenu.findItem(R.id.idMenuThreadToolbar).setVisible(bolVisible);
      mMenu.findItem(R.id.idMenuCommonSetting).setVisible(bolVisible);
      mMenu.findItem(R.id.idMenuCommonHelp).setVisible(bolVisible);
    }
  }
  
  /**
   * メニューの検索ビュー設定メソッド
   * @param inputSearchItem 検索ボタン
   */
  private void setupSearchView(MenuItem inputSearchItem) {
    
    // The collapse flag lets the search item expand into the bar and fold back.
    inputSearchItem.setShowAsActionFlags(
        MenuItem.SHOW_AS_ACTION_IF_ROOM
        | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
    );
    
    //テキスト入力ボックスをアイコン化しない
    mSearchView.setIconifiedByDefault(false);
    // Shown expanded, without the magnifier, so text can be typed at once.
    mSearchView.setIconified(false);
    mSearchView.setQueryHint("検索文字");
    
    // Maximum width in pixels, set large so the field can span the bar.
    mSearchView.setMaxWidth(1920);
    
    //テキスト入力ボックスの虫眼鏡マークを画面から消す
    ImageView search_mag_icon = (ImageView) mSearchView.findViewById(R.id.search_mag_icon);
    // A 0x0 layout hides the magnifier icon without removing the view.
    search_mag_icon.setLayoutParams(new LinearLayout.LayoutParams(0,0));
    
    //SearchView内のLinearLayoutに結果表示とナビボタンを追加
    LinearLayout llSearchView = (LinearLayout)mSearchView.getChildAt(0);
    // The hit label and the prev/next buttons are appended to the SearchView's first child, so
    // they sit in the same row as the query field.
    txvSearchViewResult = new TextView(mContext);
    txvSearchViewResult.setTextSize(14);
    txvSearchViewResult.setTextColor(Color.WHITE);
    txvSearchViewResult.setGravity(Gravity.CENTER);
    llSearchView.addView(txvSearchViewResult);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    txvSearchViewResult.setLayoutParams(layoutParams);

    // The prev and next buttons are 40dp squares.
    int intBtnSizePx = U.dpi2px(mContext, 40);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(intBtnSizePx, intBtnSizePx);
    ImageButton btnPrev = new ImageButton(mContext);
    btnPrev.setImageResource(R.drawable.bg_searchview_selector);
    btnPrev.setBackgroundResource(R.drawable.menu_ico_catalog_search_prev);
    llSearchView.addView(btnPrev);
    btnPrev.setLayoutParams(lp);
    btnPrev.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Previous hit, wrapping to the last.
            setSelectionSearchResponse(false);
          }
        });
    ImageButton btnNext = new ImageButton(mContext);
    btnNext.setImageResource(R.drawable.bg_searchview_selector);
    btnNext.setBackgroundResource(R.drawable.menu_ico_catalog_search_next);
    llSearchView.addView(btnNext);
    btnNext.setLayoutParams(lp);
    btnNext.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Next hit, wrapping to the first.
            setSelectionSearchResponse(true);
          }
        });
    
    // フォーカス取得時にソフトキーボードを表示
    mSearchView.setOnQueryTextFocusChangeListener(
      new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean bolFocus) {
          if (bolFocus) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is requested explicitly whenever the query field gains focus.
            if (imm != null) imm.showSoftInput(view.findFocus(), 0);
          }
        }
      }
    );
    mSearchView.setOnQueryTextListener(this);
    
    //テキスト入力に不要なキーボードが表示されるのをクリアする。
    mSearchView.clearFocus();
  }

  /**
   * 入力テキストが変更されるたびに呼び出されるコールバックメソッド
   */
  @Override
  public boolean onQueryTextChange(String strText) {
    // Searches on every keystroke; returning false leaves the SearchView's default handling in
    // place.
    searchResponse(strText);
    return false;
  }
  
  /**
   * 検索実行時に呼び出されるコールバックメソッド
   */
  @Override
  public boolean onQueryTextSubmit(String strText) {
    // Submitting moves to the next hit instead of searching again; returning true marks the submit
    // as handled.
    setSelectionSearchResponse(true);
    return true;
  }

  /**
   * レス検索メソッド
   * @param strSearchWord 検索文字
   */
  public void searchResponse(String strSearchWord) {
    // Only the visible tab's responses are searched; with none loaded nothing changes, not even
    // the label.
    ArrayList<ThreadResponseData> arrThreadResponseData = getThreadFragmentByCurrent().arrThreadResponseList;
    if (arrThreadResponseData != null && arrThreadResponseData.size() >= 1) {
      // A query made only of half-width or full-width spaces counts as empty and clears the hits.
      if (strSearchWord.replaceAll("(　| )", "").length() != 0) {
        boolean bolSetSelection = false;
        arrHitSelection = new ArrayList<Integer>();
        int intResDataListKey = 0;
        for (ThreadResponseData data : arrThreadResponseData) {
          // Plain case-sensitive substring match on the header, the displayed text, the mail and
          // the file name; all four must be non-null.
          if (
              (data.strHeaderText.indexOf(strSearchWord) != -1) ||
              (getResponseText(data).indexOf(strSearchWord) != -1) ||
              (data.strMail.indexOf(strSearchWord) != -1) ||
              (data.strFileName.indexOf(strSearchWord) != -1)) {
            // The first hit becomes the highlighted one. Hits at indices 3, 7 and 12 give
            // arrHitSelection [3, 7, 12], intRecentSelection 3 and the label "1/3件".
            if (!bolSetSelection) {
              bolSetSelection = true;
              intRecentSelection = intResDataListKey;
            }
            arrHitSelection.add(intResDataListKey);
            
          }
          intResDataListKey++;
        }
        if (bolSetSelection) {
          // The fragment receives the whole hit list first, then the position to highlight.
          getThreadFragmentByCurrent().setSearchHitList(arrHitSelection);
          getThreadFragmentByCurrent().setSearchHitPosition(intRecentSelection);
          txvSearchViewResult.setText("1/" + String.valueOf(arrHitSelection.size()) + "件");
        } else {
          getThreadFragmentByCurrent().setSearchHitListClear();
          txvSearchViewResult.setText("");
        }
      } else {
        getThreadFragmentByCurrent().setSearchHitListClear();
        txvSearchViewResult.setText("");
      }
    }
  }
  
  /**
   *  ＜次へ＞＜前へ＞ボタン処理
   *  @param bolNext true:次へボタン
   */
  public void setSelectionSearchResponse(boolean bolNext) {
    if (arrHitSelection != null) {
      // Finds where intRecentSelection sits in the hit list and steps one place with wrap-around;
      // the Integer is unboxed, so the comparison is by value.
      int intLastArrKey = arrHitSelection.size() - 1;
      if (intLastArrKey  > -1) {
        int intArrKey = 0;
        int intNewArrKey = 0;
        for(Integer intHitPosition : arrHitSelection ) {
          if (intRecentSelection != intHitPosition) {
            intArrKey++;
          } else {
            if (bolNext) {
              intNewArrKey = intArrKey + 1;
              // With hits [3, 7, 12], "next" from 12 gives index 3, past the end, so it wraps to
              // index 0 and the label reads "1/3件". "Previous" from 3 wraps to index 2, response
              // 12, and "3/3件".
              if (intNewArrKey > intLastArrKey) intNewArrKey = 0;
            } else {
              intNewArrKey = intArrKey - 1;
              if (intNewArrKey  < 0 ) intNewArrKey = intLastArrKey;
            }
            intRecentSelection = arrHitSelection.get(intNewArrKey);
            getThreadFragmentByCurrent().setSearchHitPosition(intRecentSelection);
            break;
          }
        }
        txvSearchViewResult.setText(String.valueOf(intNewArrKey + 1) + "/" + String.valueOf(arrHitSelection.size()) + "件");
      }
    } else {
      txvSearchViewResult.setText("");
    }
  }
  
  /**
   * スレッドURLクリップボードセットメソッド
   */
  public void setClipBoardUrl() {
    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    // The visible tab's URL goes to the clipboard as plain text and is repeated in the message
    // below.
    clipboardManager.setPrimaryClip(ClipData.newPlainText("simple text", getThreadFragmentByCurrent().mThreadData.strUrl));
    U.toastAtCenter("コピーしました\n" + getThreadFragmentByCurrent().mThreadData.strUrl, this);
  }
  
  /**
   * スレッドNG変更メソッド
   * <p>
   * メニュー
   * </p>
   */
  public void switchThreadNg() {
    // Saved at once with commit, then applied by reloading the visible thread.
    bolThreadNgEnable = !bolThreadNgEnable;
    SharedPreferences.Editor editor = mPreference.edit();
    editor.putBoolean("threadNg", bolThreadNgEnable);
    editor.commit();
    getThreadFragmentByCurrent().getHttpResponse(true, false, false);
  }
  
  /**
   * スレッドプライバシー変更メソッド
   * <p>
   * メニュー
   * </p>
   */
  public void switchThreadPrivacy() {
    // Saved, then pushed to the visible tab and its neighbours (the same range as
    // onActivityResult); the title is redrawn with or without the privacy colour.
    bolThreadPrivacy = !bolThreadPrivacy;
    SharedPreferences.Editor editor = mPreference.edit();
    editor.putBoolean("commonPrivacy", bolThreadPrivacy);
    editor.commit();
    if (bolThreadPrivacy) {
      U.toastAtCenter("プライバシー表示", this, Color.rgb(128,203,196));
    } else {
      U.toastAtCenter("プライバシー解除", this);
    }
    int intCurrentTabIndex = mThreadTabViewPager.getCurrentItem();
    int intThreadTabListSize = arrThreadTabList.size();
    for(int i = 0; i < intThreadTabListSize; i++) {
      if (i == intCurrentTabIndex - 1 ||
          i == intCurrentTabIndex ||
          i == intCurrentTabIndex + 1) {
        getThreadFragmentByPosition(i).setSwitchPrivacyMode(bolThreadPrivacy);
      }
    }
    updateActionBarTitle();
  }
  
  /**
   * キャッシュサーバーバイパス切り替え
   */
  public void switchBypass() {
    // Refused while the visible tab's loader is running; otherwise the flag flips and is saved.
    if (getThreadFragmentByCurrent().bolRequestLoader) {
      U.toastAtCenter("読み込み中です", this);
    } else {
      bolCacheServerBypass = !bolCacheServerBypass;
      if (bolCacheServerBypass) {
        U.toastAtCenter("通信の軽量化オン", this, Color.rgb(128,203,196));
      } else {
        U.toastAtCenter("通信の軽量化オフ", this);
      }
      android.content.SharedPreferences.Editor editor = mPreference.edit();
      editor.putBoolean("networkCacheServerBypass", bolCacheServerBypass);
      editor.commit();
      // The icon is swapped on the button found by its drawable id; without a bypass button on the
      // toolbar only the flag and preference change.
      ImageButton btnServer = (ImageButton)mCustomToolbar.findViewById(R.drawable.menu_ico_thread_toolbar_server_bypass_on);
      if (btnServer != null ) {
          btnServer.setImageResource(
            (bolCacheServerBypass) ?
                 R.drawable.menu_ico_thread_toolbar_server_bypass_on :
                R.drawable.menu_ico_thread_toolbar_server_bypass_off);
      }
    }
  }
  
  /**
   * スクロールダイアログ作成メソッド
   * <p>
   * 全画面メニュー、ツールバーより
   * </p>
   */
  public void createScrollDialog() {
    ArrayList<ThreadResponseData> arrThreadResponseList = getThreadFragmentByCurrent().arrThreadResponseList;
    // Opens only when responses are loaded. The dialog gets the current list position and the
    // response count, and answers through the three methods below.
    if (arrThreadResponseList != null && arrThreadResponseList.size() != 0) {
      DialogFragment fragment = new ThreadScrollDialogFragment();
      Bundle bundle = new Bundle();
      bundle.putInt("intCurrentSelection", getThreadFragmentByCurrent().getListViewPosition());
      bundle.putInt("intLastSelection", arrThreadResponseList.size());
      fragment.setArguments(bundle);
      fragment.show(getFragmentManager(), ThreadContextDialogFragment.class.getSimpleName());
    }
  }

  /**
   * スクロールダイアログのトップをタップしたときに呼ばれるメソッド
   */
  @Override
  public void onClickScrollDialogTop() {
    getThreadFragmentByCurrent().setSelectionFirst();
  }
  
  /**
   * スクロールダイアログのボトムをタップしたときに呼ばれるメソッド
   */
  @Override
  public void onClickScrollDialogBottom() {
    getThreadFragmentByCurrent().setSelectionLast();
  }

  /**
   * スクロールダイアログのポジション変更時に呼ばれるメソッド
   */
  @Override
  public void onChangeScrollDialogSelection(int intPosition) {
    getThreadFragmentByCurrent().setSelectionPosition(intPosition);
  }

  /**
   * 書き込み画面インテント作成メソッド
   */
  public void createPostResponseIntent() {
    // The post screen learns its caller and the target board and thread; a
    // THREAD_POST_RESPONSE_COMPLETE result later makes onActivityResult reload.
    Intent intent = new Intent(this, PostResponseActivity.class);
    intent.putExtra("fromActivity", ThreadTabActivity.class.getSimpleName());
    intent.putExtra("strBoardKey", getThreadFragmentByCurrent().mThreadData.strBoardKey);
    intent.putExtra("strThreadUrl", getThreadFragmentByCurrent().mThreadData.strUrl);
    startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.FROM_THREAD);
  }
  
  /**
   * 本家スレインテント作成メソッド
   */
  public void createFutabaIntent() {
    String strThreadUrl = getThreadFragmentByCurrent().mThreadData.strUrl;
    int intThreadNo = U.getThreadNo(strThreadUrl);
    String strFutabaUrl = "";
    String[] arrParse = strThreadUrl.split("/");
    if (arrParse.length == 6) {
      strFutabaUrl = "http://" + arrParse[2] + "/v.php?" + arrParse[3] + "." + intThreadNo + "#come" + intThreadNo;
      Uri uri = Uri.parse(strFutabaUrl);
      Intent i = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(i);
    }
  }
  
  /**
   * スレッド拒否板指定インテント作成メソッド
   */
  public void createThreadRefuseIntent() {
    Intent intent = new Intent(this, ThreadRefuseActivity.class);
    startActivity(intent);
  }
  
  /**
   * スレッド透明ID指定インテント作成メソッド
   */
  public void createThreadIgnoreIntent() {
    Intent intent = new Intent(this, ThreadIgnoreActivity.class);
    startActivity(intent);
  }
  
  /**
   * 他のアプリでスレッドをひらくインテント作成メソッド
   */
  public void createExternalIntent() {
    // Hands the visible tab's URL to whichever app handles ACTION_VIEW.
    Uri uri = Uri.parse(getThreadFragmentByCurrent().mThreadData.strUrl);
    Intent i = new Intent(Intent.ACTION_VIEW, uri);
    startActivity(i);
  }
  
  /**
   * 他のアプリでテキストを共有インテント作成メソッド
   */
  public void createSendIntent() {
    // Shares the URL as plain text through ACTION_SEND.
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, getThreadFragmentByCurrent().mThreadData.strUrl);
    startActivity(intent);
  }
  
  /**
   * スレッド別設定インテント作成メソッド
   */
  public void createThreadSettingIntent() {
    Intent intent = new Intent(this, ThreadSettingActivity.class);
    // Started for a result, so THREAD_SETTING_COMPLETE refreshes the nearby tabs.
    startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.FROM_THREAD);
  }
  
  /**
   * ツールバー編集インテント作成メソッド
   */
  public void createThreadToolbarIntent() {
    Intent intent = new Intent(this, ThreadToolbarActivity.class);
    // Started without a result; onResume rebuilds the toolbar from the stored key list on return.
    startActivity(intent);
  }
  
  /**
   * アプリ設定インテント作成メソッド
   */
  public void createAppSettingIntent() {
    Intent intent = new Intent(this, AppSettingActivity.class);
    intent.putExtra("fromActivity", ThreadTabActivity.class.getSimpleName());
    // Started for a result; APP_SETTING_COMPLETE refreshes nearby tabs, and onResume rereads the
    // settings.
    startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.FROM_THREAD);
  }
  
  /**
   * ヘルプ作成インテント作成メソッド
   */
  public void createHelpIntent() {
    Intent intent = new Intent(this, HelpActivity.class);
    startActivity(intent);
  }
  
  /**
   * Viewerインテント作成メソッド
   * <p>
   * @param intThreadPosition スレッドレスListView描画位置
   * </p>
   */
  public void createViewerIntent(int intThreadPosition) {
    ArrayList<ThreadResponseData> arrThreadResponseData = getThreadFragmentByCurrent().arrThreadResponseList;
    // Only responses with a non-empty strSrcUrl become entries; intRequestViewPagerPosition is the
    // index, among those entries, of the response at intThreadPosition.
    if (arrThreadResponseData != null && arrThreadResponseData.size() != 0) {
      
      // 初期の表示位置
      int intRequestViewPagerPosition = 0;

      // 画像付きレスデータからGalleryDataに変換
      ArrayList<GalleryData> arrGalleryList = new ArrayList<GalleryData>();

      // 画像付きレスの位置
      int intImgResPos = 0;

      for (ThreadResponseData threadResponsedata : arrThreadResponseData) {
        if (threadResponsedata.strSrcUrl.length() > 0) {
          GalleryData galleryData = new GalleryData();
          // Images on responses 2, 5 and 9 with intThreadPosition 5 give entries 0, 1 and 2 and a
          // start index of 1; a position without an image leaves the start at 0.
          if (threadResponsedata.intPosition == intThreadPosition) intRequestViewPagerPosition = intImgResPos; 
          galleryData.intPosition = threadResponsedata.intPosition;
          galleryData.strThumbUrl = threadResponsedata.strThumbUrl;
          galleryData.strSrcUrl = threadResponsedata.strSrcUrl;
          galleryData.intThumbWidth = threadResponsedata.intThumbWidth;
          galleryData.intThumbHeight = threadResponsedata.intThumbHeight;
          galleryData.strResponseText = getResponseText(threadResponsedata);
          arrGalleryList.add(galleryData);
          intImgResPos++;
        }
      }
      Intent intent = new Intent(this, ViewerActivity.class);
      intent.putExtra("arrGalleryData", arrGalleryList);
      intent.putExtra("intRequestPosition", intRequestViewPagerPosition);
      startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.FROM_THREAD);
    }
  }
  
  /**
   * Viewerインテント（外部リンク画像用）作成メソッド
   * @param strImageUrl 画像ソースとなるURL
   * @param intPosition レス位置
   * @param strResponseText レス文に表示する文字列
   */
  public void createViewerIntentForExternalImage(String strImageUrl, int intPosition, String strResponseText){
    // A single entry with no thumbnail, opened at index 0.
    ArrayList<GalleryData> arrGalleryData = new ArrayList<GalleryData>();
    GalleryData galleryData = new GalleryData();
    galleryData.intPosition = intPosition;
    galleryData.strThumbUrl = "";
    galleryData.strSrcUrl = strImageUrl;
    galleryData.intThumbWidth = 0;
    galleryData.intThumbHeight = 0;
    galleryData.strResponseText = strResponseText;
    arrGalleryData.add(galleryData);
    Intent intent = new Intent(this, ViewerActivity.class);
    intent.putExtra("arrGalleryData", arrGalleryData);
    intent.putExtra("intRequestPosition", 0);
    startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.FROM_THREAD);
  }

  /**
   * ギャラリーインテント作成メソッド
   * @param intPosition GridView描画位置
   */
  public void createGalleryIntent(int intPosition) {
    ArrayList<ThreadResponseData> arrThreadResponseData = getThreadFragmentByCurrent().arrThreadResponseList;
    if (arrThreadResponseData != null && arrThreadResponseData.size() != 0) {
      
      // 画像付きレスデータからGalleryDataに変換
      ArrayList<GalleryData> arrGalleryData = new ArrayList<GalleryData>();
      // Same conversion as createViewerIntent, but intPosition passes through unchanged as the
      // grid position.
      for (ThreadResponseData threadResponsedata : arrThreadResponseData) {
        if (threadResponsedata.strSrcUrl.length() > 0) {
          GalleryData galleryData = new GalleryData();
          galleryData.intPosition = threadResponsedata.intPosition;
          galleryData.strThumbUrl = threadResponsedata.strThumbUrl;
          galleryData.strSrcUrl = threadResponsedata.strSrcUrl;
          galleryData.intThumbWidth = threadResponsedata.intThumbWidth;
          galleryData.intThumbHeight = threadResponsedata.intThumbHeight;
          galleryData.strResponseText = getResponseText(threadResponsedata);
          arrGalleryData.add(galleryData);
        }
      }
      Intent intent = new Intent(this, GalleryActivity.class);
      intent.putExtra("intRequestPosition", intPosition);
      intent.putExtra("arrGalleryData", arrGalleryData);
      startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.FROM_THREAD);
    }
  }
  
  
  /**
   * 情報抽出ポップアップメニュー作成メソッド
   * @param btnView クリックしたイメージボタン
   */
  public void createToolbarExtractMenu(View btnView) {
        android.support.v7.widget.PopupMenu popup = new PopupMenu(this, btnView);
        popup.inflate(R.menu.thread_toolbar_extract);
        // Each item passes its key string to showExtractionByOverflowMenu; other ids do nothing,
        // and every click counts as handled.
        popup.setOnMenuItemClickListener(
          new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              switch (item.getItemId()) {
                case R.id.idMenuThreadToolbarExtractSelfPost:
                  getThreadFragmentByCurrent().showExtractionByOverflowMenu("selfPost");
                  break;
                case R.id.idMenuThreadToolbarExtractSoudane:
                  getThreadFragmentByCurrent().showExtractionByOverflowMenu("manySoudane");
                  break;
                case R.id.idMenuThreadToolbarExtractQuote:
                  getThreadFragmentByCurrent().showExtractionByOverflowMenu("manyQuote");
                  break;
                case R.id.idMenuThreadToolbarExtractErace:
                  getThreadFragmentByCurrent().showExtractionByOverflowMenu("erace");
                  break;
                case R.id.idMenuThreadToolbarExtractUrl:
                  getThreadFragmentByCurrent().showExtractionByOverflowMenu("url");
                  break;
                case R.id.idMenuThreadToolbarExtractImage:
                  getThreadFragmentByCurrent().showExtractionByOverflowMenu("image");
                  break;
                case R.id.idMenuThreadToolbarExtractKeyword:
                  getThreadFragmentByCurrent().showExtractionByOverflowMenu("keyword");
                  break;
                default:
                  break;
              }
              return true;
            }
          });
        popup.show();
      }
  
  /**
   * オーバーフローポップアップメニュー作成メソッド
   */
  public void createToolbarOverflowMenu(View btnView) {
    android.support.v7.widget.PopupMenu popup = new PopupMenu(this, btnView);
    popup.inflate(R.menu.thread_toolbar_overflow);
    
    // 表示しないメニューの取得
    DatabaseQuery dbQuery = new DatabaseQuery(mContext);
    // Popup items for the seven keys already shown as toolbar buttons are hidden, so those actions
    // are not offered twice.
    ArrayList<String> arrToolbarKeyList = dbQuery.getThreadToolbarKeyList();
    dbQuery.close();
    boolean bolTop = false;
    boolean bolPrivacy = false;
    boolean bolExtract = false;
    boolean bolBypass = false;
    boolean bolSearch = false;
    boolean bolCheck = false;
    boolean bolClose = false;
    if (arrToolbarKeyList.size() > 0) {
      for (String strKey : arrToolbarKeyList) {
        if (strKey.equals("top")) bolTop = true;
        if (strKey.equals("privacy")) bolPrivacy = true;
        if (strKey.equals("extract")) bolExtract = true;
        if (strKey.equals("bypass")) bolBypass = true;
        if (strKey.equals("search")) bolSearch = true;
        if (strKey.equals("check")) bolCheck = true;
        if (strKey.equals("close")) bolClose = true;
      }
    }
    
    Menu popupMenu = popup.getMenu();

    // 表示しないメニューを非表示
    if (bolTop) popupMenu.findItem(R.id.idMenuThreadToolbarTop).setVisible(false);
    if (bolPrivacy) popupMenu.findItem(R.id.idMenuThreadToolbarPrivacy).setVisible(false);
    if (bolExtract) popupMenu.findItem(R.id.idMenuThreadToolbarExtract).setVisible(false);
    if (bolBypass) popupMenu.findItem(R.id.idMenuThreadToolbarBypass).setVisible(false);
    if (bolSearch) popupMenu.findItem(R.id.idMenuThreadToolbarSearch).setVisible(false);
    if (bolCheck) popupMenu.findItem(R.id.idMenuThreadToolbarCheck).setVisible(false);
    if (bolClose) popupMenu.findItem(R.id.idMenuThreadToolbarClose).setVisible(false);
    
    // その他メニューの表示/非表示処理
    if (bolThreadNgEnable) popupMenu.findItem(R.id.idMenuThreadToolbarNgEnable).setVisible(false);
    else popupMenu.findItem(R.id.idMenuThreadToolbarNgDisable).setVisible(false);
    // Only the NG item that changes the current state is kept. The bypass title, set only while
    // that item is visible, names the state a tap would switch to.
    if (!bolBypass) popupMenu.findItem(R.id.idMenuThreadToolbarBypass).setTitle((bolCacheServerBypass) ? "通信軽量化オフ" : "通信軽量化オン");
    
    // アイテムクリックリスナー
    popup.setOnMenuItemClickListener(
      new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          switch (item.getItemId()) {
            case R.id.idMenuThreadToolbarExtractSelfPost:
              getThreadFragmentByCurrent().showExtractionByOverflowMenu("selfPost");
              break;
            case R.id.idMenuThreadToolbarExtractSoudane:
              getThreadFragmentByCurrent().showExtractionByOverflowMenu("manySoudane");
              break;
            case R.id.idMenuThreadToolbarExtractQuote:
              getThreadFragmentByCurrent().showExtractionByOverflowMenu("manyQuote");
              break;
            case R.id.idMenuThreadToolbarExtractErace:
              getThreadFragmentByCurrent().showExtractionByOverflowMenu("erace");
              break;
            case R.id.idMenuThreadToolbarExtractKeyword:
              getThreadFragmentByCurrent().showExtractionByOverflowMenu("keyword");
              break;
            // Save modes are passed as 0 to 4, in the order HTML, thumbnails, all, images and
            // MHTML.
            case R.id.idMenuThreadToolbarSaveHtml:
              getThreadFragmentByCurrent().onClickSaveMode(0);
              break;
            case R.id.idMenuThreadToolbarSaveThumb:
              getThreadFragmentByCurrent().onClickSaveMode(1);
              break;
            case R.id.idMenuThreadToolbarSaveAll:
              getThreadFragmentByCurrent().onClickSaveMode(2);
              break;
            case R.id.idMenuThreadToolbarSaveImage:
              getThreadFragmentByCurrent().onClickSaveMode(3);
              break;
            case R.id.idMenuThreadToolbarSaveMhtml:
              getThreadFragmentByCurrent().onClickSaveMode(4);
              break;
            case R.id.idMenuThreadToolbarTop:
              getThreadFragmentByCurrent().setSelectionFirst();
              break;
            case R.id.idMenuThreadToolbarRefuse:
              createThreadRefuseIntent();
              break;
            case R.id.idMenuThreadToolbarIgnore:
              createThreadIgnoreIntent();
              break;
            case R.id.idMenuThreadToolbarNgEnable:
              switchThreadNg();
              break;
            case R.id.idMenuThreadToolbarNgDisable:
              switchThreadNg();
              break;
            case R.id.idMenuThreadToolbarIntent:
              createExternalIntent();
              break;
            case R.id.idMenuThreadToolbarCopy:
              setClipBoardUrl();
              break;
            case R.id.idMenuThreadToolbarSend:
              createSendIntent();
              break;
            case R.id.idMenuThreadToolbarSpeech:
              getThreadFragmentByCurrent().createSpeechDialog();
              break;
            case R.id.idMenuThreadToolbarPrivacy:
              switchThreadPrivacy();
              break;
            case R.id.idMenuThreadToolbarSearch:
              // Same collapse-then-expand reset as the toolbar search button.
              if (!menuItemSearch.isActionViewExpanded()) {
                menuItemSearch.expandActionView();
              } else {
                menuItemSearch.collapseActionView();
                menuItemSearch.expandActionView();
              }
              break;
            case R.id.idMenuThreadToolbarBypass:
              switchBypass();
              break;
            case R.id.idMenuThreadToolbarCache:
              prepareThreadDownloadCacheAsyncTask();
              break;
            case R.id.idMenuThreadToolbarCheck:
              startThreadUpdateCheck();
              break;
            case R.id.idMenuThreadToolbarClose:
              closeThreadFragmentByCurrent();
              break;
            default:
              break;
          }
          return true;
        }
      });
    popup.show();
  }
  
  /**
   * 書き込み欄のコメントを上書きして書き込み画面を開く
   * @param strText コメント
   */
  public void setOverridePostComment(String strText) {
    DatabaseQuery dbQuery = new DatabaseQuery(mContext);
    // The final argument is the only difference from setAppendPostComment: true here, false there.
    // The post screen then opens for the visible tab.
    dbQuery.updateThreadPostCommentDataByUrl(getThreadFragmentByCurrent().mThreadData.strUrl, strText, true);
    dbQuery.close();
    createPostResponseIntent();
  }
  
  /**
   * 書き込み欄のコメントに追記して書き込み画面を開く
   * @param strText コメント
   */
  public void setAppendPostComment(String strText) {
    DatabaseQuery dbQuery = new DatabaseQuery(mContext);
    // Passes false where setOverridePostComment passes true, then opens the same post screen.
    dbQuery.updateThreadPostCommentDataByUrl(getThreadFragmentByCurrent().mThreadData.strUrl, strText, false);
    dbQuery.close();
    createPostResponseIntent();
  }
  
  /**
   * テキストクリップボードセットメソッド
   * @param strText テキスト
   */
  public void setClipBoard(String strText) {
    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    clipboardManager.setPrimaryClip(ClipData.newPlainText("simple text", strText));
    // The text is trimmed only for the message; the clipboard gets it unchanged.
    U.toastAtCenter("コピーしました\n" + strText.trim(), this);
  }
  
  /**
   * レスNoで検索ビューを開く
   * @param intPosition レス位置
   */
  public void setSearchViewNo(int intPosition) {
    ArrayList<ThreadResponseData> arrThreadResponseData = getThreadFragmentByCurrent().arrThreadResponseList;
    // Expanding first runs the expand listener. setQuery without submit then fires
    // onQueryTextChange, so the search runs for "No." plus the number. Responses numbered 0 or
    // less are skipped. intPosition must index the loaded responses.
    if (arrThreadResponseData.get(intPosition).intNo > 0) {
      menuItemSearch.expandActionView();
      mSearchView.setQuery("No." + arrThreadResponseData.get(intPosition).intNo, false);
    }
  }
  
  /**
   * IDで検索ビューを開く
   * @param intPosition レス位置
   */
  public void setSearchViewId(int intPosition) {
    ArrayList<ThreadResponseData> arrThreadResponseData = getThreadFragmentByCurrent().arrThreadResponseList;
    // Same flow with the ID text; an empty ID opens nothing.
    if (arrThreadResponseData.get(intPosition).strId.length() > 0) {
      menuItemSearch.expandActionView();
      mSearchView.setQuery(arrThreadResponseData.get(intPosition).strId, false);
    }
  }
  
  /**
   * IPで検索ビューを開く
   * @param intPosition レス位置
   */
  public void setSearchViewIp(int intPosition) {
    ArrayList<ThreadResponseData> arrThreadResponseData = getThreadFragmentByCurrent().arrThreadResponseList;
    // Same flow with the IP text; an empty IP opens nothing.
    if (arrThreadResponseData.get(intPosition).strIp.length() > 0) {
      menuItemSearch.expandActionView();
      mSearchView.setQuery(arrThreadResponseData.get(intPosition).strIp, false);
    }
  }
  
  /** レスのテキストを取得する
   * @param data レスデータ
   * @return レス本文
   */
  public String getResponseText(ThreadResponseData data){
    // Deleted or isolated responses are replaced by fixed text unless threadAdminDeleteShow is on.
    // Otherwise HTML4 entities are decoded, e.g. "&gt;&gt;1" becomes ">>1", and that is the text
    // search and the gallery work with.
    if (data.bolAdminDelete && !bolThreadAdminDeleteShow) {
      return "スレッドを立てた人によって削除されました";
    } else if (data.bolIsolated && !bolThreadAdminDeleteShow) {
      return "削除依頼によって隔離されました";
    } else {
      return StringEscapeUtils.unescapeHtml4(data.strResponseText);
    }
  }

  
  /**
   * タイマー実行タスクでスレッド存在チェック完了後に呼ばれるメソッド
   */
  @Override
  public void onBackgroundTimerTaskThreadExistFinish() {
    // After the timer's check, both lists reload from the database.
    updateTabSelector();
    updateDrawerTabFragment();
  }
  
  /**
   * スレッド更新チェックの実行
   * <p>
   * ツールバーのボタン、メニュー、長押し動作の指定から呼ばれる
   * </p>
   */
  public void startThreadUpdateCheck() {
    // Does nothing until onResume has created the timer.
    if (mTimerTask != null) {
      mTimerTask.forceThreadUpdateCheck();
    }
  }

  /**
   * タイマー実行タスクでスレッド更新完走後に呼ばれるメソッド
   */
  @Override
  public void onBackgroundTimerTaskThreadUpdateFinish() {
    // Same refresh as after the existence check, once the timer's update pass completes.
    updateTabSelector();
    updateDrawerTabFragment();
  }
  
  /**
   * ツールバータブボタンのバッジ更新メソッド
   * <p>
   * このメソッドはcreateCustomToolbar,updateTabSelectorから呼ばれる
   * </p>
   */
  private void updateToolbarTabButtonBadge() {
    // An empty list leaves the icon as it was.
    if (arrThreadTabList != null && arrThreadTabList.size() != 0) {
      if (mCustomToolbar != null) {
        ImageButton btnTab = (ImageButton) mCustomToolbar.findViewById(R.drawable.menu_ico_thread_toolbar_tab);
        if (btnTab != null) {
          boolean bolUpdate = false;
          for (ThreadData data : arrThreadTabList) {
            // A tab counts as updated when it is active and intResCheck exceeds intRes. A check of
            // 58 against 50 read switches the icon; an inactive tab never does.
            if (data.intActive != 0 && data.intResCheck > data.intRes) {
              bolUpdate = true;
              break;
            }
          }
          btnTab.setImageResource(bolUpdate ? R.drawable.menu_ico_thread_toolbar_tab_update : R.drawable.menu_ico_thread_toolbar_tab);
        }
      }
    }
  }

  /**
   * ローダーの読み込み完了時のViewの更新処理
   * @param strThreadUrl スレッドURL
   */
  public void refreshViewForLoaderFinish(String strThreadUrl) {
    // Loaders of background tabs also call this; only the visible tab's finish refreshes the
    // drawer, selector and title.
    if (getThreadFragmentByCurrent() != null && strThreadUrl.equals(getThreadFragmentByCurrent().mThreadData.strUrl)) {
      updateDrawerTabFragment();
      updateTabSelector();
      updateActionBarTitle();
    }
  }
  
  /**
   * 保存先が未設定の時に設定画面へ誘導するダイアログ
   */
  public void createRequireDownloadSettingDialog() {
    // Cancel only closes the dialog; the positive button opens app settings for a result.
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("確認")
        .setMessage("保存先を設定してください")
        .setPositiveButton("設定する", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
             createAppSettingIntent();
           }
        })
        .setNegativeButton("キャンセル", null)
        .create();
    dialog.show();
  }
  
  /**
   * Builds one ThreadTabFragment per entry of arrThreadTabList. As a state adapter it may drop and
   * rebuild fragments, and updateTabViewPager replaces the whole adapter when the list changes.
   */
  public class ThreadTabViewPagerAdapter extends FragmentStatePagerAdapter {
    
    public ThreadTabViewPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }
    
    /**
     * 指定ポジションのフラグメントインスタンス生成メソッド
     * @param intPosition ポジション
     */
    @Override
    public ThreadTabFragment getItem(int intPosition) {
      // Every page asks for cached loading except the first build of the start page. That page
      // gets false unless its thread is inactive, and intFirstPagePosition becomes -1 so this
      // happens once. Starting at an active page 2 gives false for page 2 and true for pages 1, 3
      // and any later rebuild of 2.
      boolean bolRequestLoadCache = true;
      if (intFirstPagePosition == intPosition) {
        bolRequestLoadCache = false;
        intFirstPagePosition = -1;
        if (arrThreadTabList.get(intPosition).intActive == 0) bolRequestLoadCache = true;
      }
      return new ThreadTabFragment(arrThreadTabList.get(intPosition), bolRequestLoadCache);
    }
    @Override
    public int getCount() {
      return arrThreadTabList.size();
    }
    
    @Override
    public CharSequence getPageTitle(int intPosition) {
      String strTitle = "";
      // Guards against a position beyond a list that was just reloaded. Titles are cut to four
      // characters, so a five-character title keeps its first four.
      if (arrThreadTabList != null && arrThreadTabList.size() > intPosition ) {
        ThreadData threadData = arrThreadTabList.get(intPosition);
        if (threadData.strTitle != null) {
          if (threadData.strTitle.length() > 4) {
            strTitle = threadData.strTitle.substring(0,4);
          } else {
            strTitle = threadData.strTitle;
          }
        }
      }
      return strTitle;
    }
    
    /**
     * position座標から既存fragmentを取得する
     * @param viewPager 対象のViewPager
     * @param position  対象のフラグメントのポジション
     * @return 該当するフラグメント
     */
    public ThreadTabFragment findFragmentByPosition(ViewPager viewPager, int position) {
      // Same lookup as getThreadFragmentByCurrent uses: the held fragment for the position, or a
      // new one from getItem.
      return (ThreadTabFragment) instantiateItem(viewPager, position);
    }
  }
  
  /**
   * Feeds the horizontal selector from the activity's fields. Each cell shows a thumbnail, a
   * four-character title and a +N count of new responses.
   */
  public class ThreadTabSelectorAdapter extends BaseAdapter {
    
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    
    public ThreadTabSelectorAdapter(Context context) {
      mContext = context;
      mLayoutInflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
      return arrThreadTabList.size();
    }
    
    @Override
    public Object getItem(int position) {
      return arrThreadTabList.get(position);
    }
    
    @Override
    public long getItemId(int position) {
      // The id is just the position, so it does not stay with a tab across list reloads.
      return position;
    }
    
    @Override
    public View getView(int intPosition, View convertView, ViewGroup viewGruop) {
      ViewHolder holder;
      // Cells are recycled through a ViewHolder, and the typeface is set only when a cell is first
      // inflated.
      if (convertView == null) {
        convertView = mLayoutInflater.inflate(R.layout.thread_tab_selector_item, null);
        holder = new ViewHolder();
        holder.layout = (FrameLayout)convertView.findViewById(R.id.idThreadTabSelectorFrameLayoutRoot);
        holder.imvThumb = (ImageView)convertView.findViewById(R.id.idThreadTabSelectorThumb);
        holder.imvBar = (ImageView)convertView.findViewById(R.id.idThreadTabSelectorBar);
        holder.otxvIncRes = (OutlineTextView)convertView.findViewById(R.id.idThreadTabSelectorOutlineIncRes);
        holder.otxvTitle = (OutlineTextView)convertView.findViewById(R.id.idThreadTabSelectorOutlineTitle);
        if (customFontTypeFace != null) {
          holder.otxvTitle.setTypeface(customFontTypeFace);
          holder.otxvIncRes.setTypeface(customFontTypeFace);
        }
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder)convertView.getTag();
      }
      
      holder.layout.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));
      // The bar under the shown tab takes the toolbar colour; every other bar gets colour 0, which
      // is transparent.
      if (intPosition == intPagerCurrentPosition) {
        holder.imvBar.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));
      } else {
        holder.imvBar.setBackgroundColor(0);
      }
      if (arrThreadTabList.get(intPosition).strThumb != null) {
        if (arrThreadTabList.get(intPosition).strThumb.length() > 0) {
          // A stored thumbnail without "data/" in it is converted through U.getImageCachePath and
          // written back into the list, so later calls skip the conversion.
          if (arrThreadTabList.get(intPosition).strThumb.indexOf("data/") == -1) {
            arrThreadTabList.get(intPosition).strThumb = U.getImageCachePath(mContext, arrThreadTabList.get(intPosition).strThumb);
          }
          Picasso.with(mContext).load(arrThreadTabList.get(intPosition).strThumb).into(holder.imvThumb);
        } else {
          Picasso.with(mContext).load(R.drawable.cmn_no_thumb).into(holder.imvThumb);
        }
      } else {
        Picasso.with(mContext).load(R.drawable.cmn_no_thumb).into(holder.imvThumb);
      }
      String strIncreasedRes = "";
      // intRes 50 and intResCheck 58 give "+8"; equal or lower checked counts show nothing.
      if (arrThreadTabList.get(intPosition).intRes < arrThreadTabList.get(intPosition).intResCheck) {
        strIncreasedRes = "+" + String.valueOf(arrThreadTabList.get(intPosition).intResCheck - arrThreadTabList.get(intPosition).intRes);
      }
      holder.otxvIncRes.setText(strIncreasedRes);
      if (arrThreadTabList.get(intPosition).strTitle != null) {
        holder.otxvTitle.setText((arrThreadTabList.get(intPosition).strTitle.length() <= 4 ) ?
            arrThreadTabList.get(intPosition).strTitle :
            arrThreadTabList.get(intPosition).strTitle.substring(0, 4));
      }
      // Only intActive 1 gets the active alpha and a red count; any other value is drawn as
      // inactive.
      if (arrThreadTabList.get(intPosition).intActive == 1 ) {
        holder.imvThumb.setImageAlpha(D.VAL.COMMON.TAB_SELECTOR_THUMB_ACTIVE_ALPHA);
        holder.otxvIncRes.setTextColor(Color.RED);
      } else {
        holder.imvThumb.setImageAlpha(D.VAL.COMMON.TAB_SELECTOR_THUMB_DELETE_ALPHA);
        holder.otxvIncRes.setTextColor(Color.LTGRAY);
      }
      return convertView;
    }
    
    private class ViewHolder {
      public FrameLayout layout;
      public ImageView imvThumb;
      public ImageView imvBar;
      public OutlineTextView otxvIncRes;
      public OutlineTextView otxvTitle;
    }
  }
}
