/*
 * Full-screen viewer that pages through the gallery items passed in the launching intent, one
 * ViewerViewPager page per item, and offers actions on the item currently shown. onCreate runs the
 * setup steps in a fixed order: preferences first, then the preload flag, window and layout,
 * action bar, adapter, privacy overlay, pager and toolbar. Every action reads arrGalleryData at
 * mViewPager.getCurrentItem(), so the pager index and the list index must stay aligned. The custom
 * toolbar and the overflow menu are both built from the key list stored in the database. A
 * downward drag on the pager fades the screen and, past a distance threshold, closes the activity;
 * a full-screen mode hides both bars and takes over the back key.
 */
package jp.zallatro.futabaviewer;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import common.Ascii2dRegisterDialogFragment;
import common.Ascii2dSearchAsyncTask;
import common.ImageShareAsyncTask;

import database.DatabaseQuery;

import download.DownloadRequest;

import gallery.GalleryData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import utility.D;
import utility.U;

import viewer.ViewerBasePagerAdapter;
import viewer.ViewerSearchSelectorDialogFragment;
import viewer.ViewerViewPager;
import viewer.ViewerViewPagerAdapter;

/*!
 * フルスクリーンビュアーアクティビティ
 */
public class ViewerActivity extends ActionBarActivity implements ImageShareAsyncTask.ImageShareAsyncTaskListener, ViewerSearchSelectorDialogFragment.ViewerSearchSelectorDialogClickListener {

    /**
     * Application context set in initPrms; used for pixel sizing and database access, not for
     * anything that needs the activity window.
     */
    private Context mContext;
    private ActionBar mActionBar;
    private ViewerViewPager mViewPager;
    private ViewerViewPagerAdapter mUrlPagerAdapter;
    /**
     * Items from the launching intent; the adapter is built from this list in the same order, so
     * index i here is pager page i.
     */
    private ArrayList<GalleryData> arrGalleryData;
    /**
     * Page to open first, read from the intent extra "intRequestPosition" (0 when absent).
     */
    private int intReqPosition;
    /**
     * mCustomToolbar is cleared and refilled on every createCustomToolbar call; linearLayoutRoot
     * is the layout root that is faded during a swipe-to-close drag.
     */
    private LinearLayout mCustomToolbar,linearLayoutRoot;
    /**
     * Overflow button, re-created with each toolbar rebuild; the info popup is anchored to it.
     */
    private ImageButton btnOther;
    private Typeface customFontTypeFace;
    /**
     * bolPrivacy turns on the dimming overlay and grey titles; bolWebMSwitchMp4 renames ".webm" to
     * ".mp4" in the subtitle and is passed to the adapter.
     */
    private boolean bolPrivacy,bolWebMSwitchMp4;
    /**
     * Overlay alpha, 1 minus the stored percentage / 100; the default "20" gives 1 - 0.2 = 0.8.
     */
    private float floPrivacyAlpha;
    /**
     * One of "usually", "wifi" or "none"; setupPreload turns it into bolPreload.
     */
    private String strPreloadMode;
    private boolean bolDebug = false;
    private String strClassName = ViewerActivity.class.getSimpleName();
    SharedPreferences mPreference;
    private boolean bolDownloadSimple = false;
    /**
     * Starts true and is only overwritten by setupPreload; in "wifi" mode with no network info or
     * no connection it keeps its previous value.
     */
    private boolean bolPreload = true;
    private boolean bolSwipeClose = true;
    /**
     * Drag distance the pager's top must exceed when the finger lifts for the viewer to close; the
     * value U.dpi2px returns for 100, set in initPrms.
     */
    private int intSwipeCloseDistancePx = 0;
    /**
     * Touch position captured at the start of a drag; onChangeSwipe measures the vertical distance
     * from the Y value.
     */
    private int intSwipeStartPositionX = 0;
    private int intSwipeStartPositionY = 0;
    /**
     * Becomes true once a drag has moved more than the 10 dp threshold vertically; until then the
     * pager is not moved. Reset at the start and end of each drag.
     */
    private boolean bolSwipeCloseAvailable = false;
    /**
     * True while both bars are hidden; dispatchKeyEvent uses it to turn the back key into "leave
     * full screen".
     */
    private boolean bolFullScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        U.log(strClassName, "onCreate()" , bolDebug);
        // Sets a default result up front so any way of closing (back, swipe, menu) reports this
        // code; the two finishAndBack methods replace it with their own code and data.
        setResult(D.VAL.INTENT.RESULT_CODE.VIEWER_ACTIVITY);
        // SharedPreference設定
        mPreference = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // Order matters: setupConfig must fill strPreloadMode before setupPreload reads it,
        // setupTheme calls setContentView before any findViewById, and setupAdapter must run
        // before setupViewPager attaches the adapter.
        initPrms();
        setupConfig();
        setupPreload();
        setupSwipeClose();
        setupTheme();
        setupActionbar();
        setupAdapter();
        setupPrivacyView();
        setupViewPager();
        setupToolbar();

        // Needs both arrGalleryData and a pager with its current item set, so it runs only after
        // setupViewPager.
        updateActionBarTitle();
    }

    @Override
    public void onResume(){
        // Rebuilds the toolbar from the database on every resume so changes to the stored key list
        // are picked up; ViewerToolbarActivity is started without a result, so this is the point
        // where its changes take effect.
        if(mCustomToolbar != null)
        {
            createCustomToolbar();
        }
        super.onResume();

        // Lets the adapter resume the WebView it holds for the current page; paired with the pause
        // in onPause.
        if(mUrlPagerAdapter != null) {
                mUrlPagerAdapter.resumeCurrentTouchWebView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // The viewer menu is inflated every time the options menu is created; returning true makes
        // it shown.
        setupMenu(menu);
        return true;
    }

    @Override
    public void onPause(){
        super.onPause();

        // Pauses the adapter's current WebView while the activity is not in the foreground.
        if(mUrlPagerAdapter != null) {
            // 保持しているWebViewのPause
            mUrlPagerAdapter.pauseCurrentTouchWebView();
        }
    }

    /*!
     * アクティビティ終了時アニメーション無効
     */
    @Override
    public void finish(){
        super.finish();
        // Called after super.finish() so the closing transition runs with no animation in either
        // direction.
        overridePendingTransition(0, 0);
    }

    /*!
     * 他のアクティビティからの応答を処理する
     */
    @Override
    protected void onActivityResult(int intRequestCode, int intResultCode, Intent intent) {
        // Only the two settings-complete result codes trigger a preload, WebM and download refresh
        // and a reload; any other result still gets the config and privacy refresh at the end.
        super.onActivityResult(intRequestCode, intResultCode, intent);
        // リロード
        if(intResultCode == D.VAL.INTENT.RESULT_CODE.VIEWER_SETTING_COMPLETE || intResultCode == D.VAL.INTENT.RESULT_CODE.APP_SETTING_COMPLETE) {
            // Re-reads these three values before setupPreload, because setupPreload derives
            // bolPreload from strPreloadMode.
            strPreloadMode = mPreference.getString("viewerPreloadMode", "usually");
            bolWebMSwitchMp4 = mPreference.getBoolean("viewerWebMSwitchMp4", false);
            bolDownloadSimple = mPreference.getBoolean("commonDownLoadSimple", false);
            // 先読み
            setupPreload();
            // スワイプ終了
            if(mViewPager != null) {
                // The swipe-close flag is refreshed only once the pager exists.
                bolSwipeClose = mPreference.getBoolean("controlViewerSwipeClose", true);
            }
            // ビューページャー
            if(mUrlPagerAdapter != null) {
                // Pushes the new flags into the existing adapter; reloadImage below re-attaches it
                // so the pages are rebuilt with them.
                mUrlPagerAdapter.setPreload(bolPreload);
                mUrlPagerAdapter.setWebMSwitchMp4(bolWebMSwitchMp4);
            }
            reloadImage();
        }
        // 逐一最新の設定を取得
        setupConfig();
        // Shows the overlay with the new alpha when privacy is on; when it is off this call
        // changes nothing.
        setupPrivacyView();
    }

    /*!
     * MenuItemクリック時処理
     */
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item whose order is 0 finishes the activity; the switch below and the superclass call
        // still run for it.
        if(item.getOrder() == 0){
            finish();
        }
        switch(item.getItemId()){
            case R.id.idMenuCommonHelp:
                createHelpIntent();
                break;
            case R.id.idMenuCommonSetting :
                createAppSettingIntent();
                break;
            case R.id.idMenuViewerSetting :
                createViewerSettingIntent();
                break;
            case R.id.idMenuViewerToolbar :
                createViewerToolbarIntent();
                break;
        }

        // The superclass result is returned even for handled items, so matched items are not
        // reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    /*!
     * 端末ボタン押下時処理
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Back in full-screen mode is consumed on both DOWN and UP, so the superclass never sees
        // either half and the activity does not close. Example: in full screen, press back: DOWN
        // returns true doing nothing, UP calls switchScreenMode and returns true, bringing the
        // bars back; a second back press then closes normally.
        boolean bolStatus;
        switch(e.getAction()){
            case KeyEvent.ACTION_DOWN:
                switch(e.getKeyCode()){
                    case KeyEvent.KEYCODE_BACK:
                        if(bolFullScreen)
                        {
                            bolStatus = true;
                        }
                        else
                        {
                            bolStatus = super.dispatchKeyEvent(e);
                        }
                        break;
                    default:
                        bolStatus = super.dispatchKeyEvent(e);
                        break;
                }
                break;
            case KeyEvent.ACTION_UP:
                switch(e.getKeyCode()){
                    case KeyEvent.KEYCODE_BACK:
                        if(bolFullScreen)
                        {
                            // Leaving full screen happens on key release, matching the point where
                            // the superclass would normally act.
                            switchScreenMode();
                            bolStatus = true;
                        }
                        else
                        {
                            bolStatus = super.dispatchKeyEvent(e);
                        }
                        break;
                    default:
                        bolStatus = super.dispatchKeyEvent(e);
                        break;
                }
                break;
            default:
                // Non-key-down/up actions, such as multiple events, go straight to the superclass.
                bolStatus = super.dispatchKeyEvent(e);
                break;
        }
        return bolStatus;
    }

    /*!
     * パラメータの初期化を行う
     */
    private void initPrms(){
        mContext = getApplicationContext();
        // Computed once per activity; later preference changes do not affect this threshold.
        intSwipeCloseDistancePx = U.dpi2px(mContext, 100);
    }

    /*!
     * コンフィグの各種項目をセットする
     */
    private void setupConfig(){
        // Reads every preference the viewer uses; called from onCreate and again after any
        // returning activity, so fields always reflect the stored values at that moment.
        customFontTypeFace = U.getCustomFontTypeface(this);
        bolPrivacy = mPreference.getBoolean("commonPrivacy", false);
        // Float.parseFloat throws NumberFormatException if the stored text is not a number.
        // Example: "35" gives 1 - 0.35 = 0.65.
        floPrivacyAlpha = 1F - (Float.parseFloat(mPreference.getString("commonPrivacyAlpha", "20"))/100F);
        strPreloadMode = mPreference.getString("viewerPreloadMode", "usually");
        bolWebMSwitchMp4 = mPreference.getBoolean("viewerWebMSwitchMp4", false);
        bolSwipeClose = mPreference.getBoolean("controlViewerSwipeClose", true);
        bolDownloadSimple = mPreference.getBoolean("commonDownLoadSimple", false);
    }

    /*!
     * プリロード処理
     */
    private void setupPreload(){
        // The three mode checks are independent ifs; a mode string matching none of them leaves
        // bolPreload unchanged.
        if(strPreloadMode.equals("usually")){
            bolPreload = true;
        }
        if(strPreloadMode.equals("wifi")){
            // "wifi" mode disables preload only on a connected mobile network and enables it on
            // any other connected network type.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // 最初のネットワーク情報取得
            NetworkInfo nInfo = cm.getActiveNetworkInfo();
            //  NULLの場合はトースト出力
            if(nInfo == null){
                // With no active network the flag is left as it was and the user is told the state
                // could not be checked.
                U.toast("※先読み設定\nネットワークの状態を確認できません", this);
            }else{
                // A network that exists but is not connected also leaves the flag unchanged.
                if(nInfo.isConnected()){
                    // モバイル通信の時
                    if(nInfo.getTypeName().equals("MOBILE") || nInfo.getTypeName().equals("mobile")){
                        bolPreload = false;
                    }else{
                        bolPreload = true;
                    }
                }
            }
        }
        if(strPreloadMode.equals("none")){
            bolPreload = false;
        }
    }

    private void setupSwipeClose(){
    }

    /*!
     * テーマを設定する
     */
    @SuppressWarnings("ResourceType")
    private void setupTheme(){
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor and
        // setNavigationBarColor to take effect; the colours always use the "black" theme key,
        // whatever the app theme is.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // ビュアーはブラックテーマで固定
        window.setStatusBarColor(U.getStatusBarColorByThemeKey("black"));
        // ナビゲーションバー処理
        if (mPreference.getBoolean("designNavigationBar", false)) {
            window.setNavigationBarColor(U.getNavigationBarColorByThemeKey("black"));
        }

        // The layout is set here, so every findViewById in the later setup steps depends on this
        // method running first.
        setContentView(R.layout.activity_viewer);
        linearLayoutRoot = (LinearLayout) findViewById(R.id.idViewerLinearLayoutRoot);
    }

    /*!
     * アクションバーを設定する
     */
    private void setupActionbar(){
        // アクションバーの設定
        mActionBar = getSupportActionBar();
        // アクションバー操作設定
        mActionBar.setDisplayHomeAsUpEnabled(true);
        // アクションバースタイル/アニメーション設定
        mActionBar.setDisplayShowHomeEnabled(true);
        // Show/hide animation is switched off; elevation 0 removes the shadow under the bar.
        mActionBar.setShowHideAnimationEnabled(false);
        // アクションバー影を排除
        mActionBar.setElevation(0);
    }

    /*!
     * メニューをセットする
     */
    private void setupMenu(Menu menu){
        // Menu設定
        MenuInflater mInflater = getMenuInflater();
        // Inflated into the menu passed to onCreateOptionsMenu; handled by onOptionsItemSelected.
        mInflater.inflate(R.menu.viewer_menu, menu);
    }

    /*!
     * 画像選択時のアダプター処理
     */
    @SuppressWarnings("unchecked")
    private void setupAdapter(){
        // 送られたデータを取得
        arrGalleryData = (ArrayList<GalleryData>) getIntent().getSerializableExtra("arrGalleryData");
        // 押下位置座標
        intReqPosition = getIntent().getIntExtra("intRequestPosition", 0);
        // アダプター生成処理
        List<String> arrViewPagerSrcUrlItem = new ArrayList<>();
        // Width/height pairs in the same order as the URLs, taken from each item's thumbnail size.
        List<Integer[]> arrViewPagerSrcUrlItemSize = new ArrayList<>();
        for (GalleryData data : arrGalleryData) {
            arrViewPagerSrcUrlItem.add(data.strSrcUrl);
            arrViewPagerSrcUrlItemSize.add(new Integer[]{data.intThumbWidth, data.intThumbHeight});
        }
        // Both lists are index-aligned with arrGalleryData, which keeps pager positions valid
        // indexes into that list.
        mUrlPagerAdapter = new ViewerViewPagerAdapter(this, arrViewPagerSrcUrlItem, arrViewPagerSrcUrlItemSize);
        // bolPreload must already be computed by setupPreload, which onCreate runs earlier.
        mUrlPagerAdapter.setPreload(bolPreload);
        mUrlPagerAdapter.setWebMSwitchMp4(bolWebMSwitchMp4);
        mUrlPagerAdapter.setOnItemChangeListener(new ViewerBasePagerAdapter.OnItemChangeListener() {
            @Override
            public void onItemChange(int currentPosition) {
            }
        });
    }

    /*!
     * プライバシービューをセットする
     */
    private void setupPrivacyView() {
        // The overlay starts hidden in the layout; it is shown only when privacy is on, with
        // floPrivacyAlpha as its alpha.
        if (bolPrivacy) {
            View view = findViewById(R.id.idViewerPrivacy);
            view.setVisibility(View.VISIBLE);
            view.setAlpha(floPrivacyAlpha);
        }
    }

    /*!
     * ビューページャーを設定する
     */
    private void setupViewPager(){
        mViewPager = (ViewerViewPager) findViewById(R.id.idViewerGalleryViewPager);
        // Keeps one page on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(mUrlPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int intState) {
            }

            @Override
            public void onPageScrolled(int intPosition, float floPositionOffset, int intPositionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int intPosition) {
                // Every page change refreshes the title and the "(n/total)" subtitle.
                updateActionBarTitle();
            }

        });
        // The swipe callbacks below implement drag-down-to-close; each does nothing when
        // bolSwipeClose is off.
        mViewPager.setOnItemClickListener(new ViewerViewPager.OnItemClickListener() {
            @Override
            public void onItemClicked(View view, int intPosition) {
            }

            @Override
            public void onStartSwipe(int intPosX, int intPosY) {
                if(bolSwipeClose){
                    // A new drag starts disarmed; it only moves the pager after crossing the
                    // vertical threshold in onChangeSwipe.
                    bolSwipeCloseAvailable = false;
                    intSwipeStartPositionX = intPosX;
                    intSwipeStartPositionY = intPosY;
                }
            }
            @Override
            public void onChangeSwipe(int intPosX, int intPosY) {
                int i;

                if(bolSwipeClose){
                    int x = intPosX;
                    // Adds the pager's current top offset so the distance from the start point
                    // stays consistent while setTop below moves the pager.
                    int y = intPosY + mViewPager.getTop();

                    // Negative when the finger has moved down from the start point, positive when
                    // it has moved up.
                    int intDiff = intSwipeStartPositionY - y;

                    if(bolSwipeCloseAvailable == false)
                    {
                        // Arms the drag once the vertical movement exceeds the 10 dp value in
                        // either direction; it stays armed until the drag ends.
                        if(Math.abs(intDiff) > U.dpi2px(mContext, 10))
                        {
                            bolSwipeCloseAvailable = true;
                        }
                    }

                    // 未移動のうちは横方向の移動が大きければ閉じる操作としない
                    if(mViewPager.getTop() < U.dpi2px(mContext, 10) && (Math.abs(Math.abs(intSwipeStartPositionX) - Math.abs(x)) > U.dpi2px(mContext, 10)))
                    {
                        return;
                    }

                    // Ignores events where the drag distance jumps away from the current top by
                    // more than 20 dp. Example: if 20 dp is 60 px, the top is 0 and the finger is
                    // suddenly 100 px down, |0 - 100| = 100 > 60 and the pager is not moved.
                    if((Math.abs(Math.abs(mViewPager.getTop()) - Math.abs(intDiff)) > U.dpi2px(mContext, 20)))
                    {
                        return;
                    }

                    if(!bolSwipeCloseAvailable)
                    {
                        return;
                    }

                    // Once the drag is moving the pager, horizontal paging is turned off;
                    // onFinishSwipe turns it back on.
                    mViewPager.setSwipeEnable(false);
                    // Only downward drags move the pager; its top is set to the absolute drag
                    // distance.
                    if(intDiff < 0)
                    {
                        intDiff = intDiff * -1;
                        mViewPager.setTop(intDiff);

                        if(mViewPager.getTop() > 0)
                        {
                            // Fade progress is the top offset over the 300 dp value, capped at 1.
                            // Example: top 150 px with 900 px for 300 dp gives 0.167, root alpha
                            // 0.833.
                            float percent = mViewPager.getTop() / (float) (U.dpi2px(mContext, 300));
                            percent = percent > 1 ? 1 : percent;
                            float alpha = 1 - percent;
                            linearLayoutRoot.setAlpha(alpha);
                            // Converts the remaining opacity to a two-digit hex alpha for the
                            // action bar. Continuing the example: 255 - 42.5 = 212.5, truncated to
                            // 212, gives "d4" and the colour "#d4000000"; a value below 16 such as
                            // 5 becomes "05".
                            i = (int) (255 - 255 * percent);
                            String strHex = Integer.toHexString(i);
                            if (strHex.length() == 1) {
                                strHex = "0" + strHex;
                            }

                            if (strHex.length() > 2) {
                                strHex = "00";
                            }

                            i = Color.parseColor("#" + strHex + "000000");
                            mActionBar.setBackgroundDrawable(new ColorDrawable(i));
                        }
                    }
                }

                return;
            }

            @Override
            public void onFinishSwipe(int intPosX, int intPosY) {
                if(bolSwipeClose){
                    // On release the drag is disarmed and paging re-enabled before deciding
                    // whether to close.
                    bolSwipeCloseAvailable = false;
                    mViewPager.setSwipeEnable(true);

                    if(mViewPager.getTop() != 0)
                    {
                        // Only a pager pushed past intSwipeCloseDistancePx closes the viewer; a
                        // shorter drag snaps it back and restores the opaque black bar and full
                        // root alpha.
                        if (mViewPager.getTop() > intSwipeCloseDistancePx) {
                            finish();
                        } else {
                            mViewPager.setTop(0);
                            mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ff" + "000000")));
                            linearLayoutRoot.setAlpha(1f);
                        }
                    }
                }
            }
        });
        // Opens the requested page without an animation; this comes after setAdapter, which it
        // needs.
        mViewPager.setCurrentItem(intReqPosition, false);
    }

    /*!
     * ツールバーを設定する
     */
    private void setupToolbar(){
        // Builds the toolbar once during onCreate; onResume rebuilds it again.
        createCustomToolbar();
    }

    /*!
     * カスタムツールバーを作成する
     */
    private void createCustomToolbar(){
        // removeAllViews makes the rebuild idempotent, so repeated calls from onResume do not
        // stack duplicate buttons.
        mCustomToolbar = (LinearLayout) findViewById(R.id.idViewerCustomToolbar);
        mCustomToolbar.removeAllViews();
        mCustomToolbar.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey("black"));
        // Width 0 with weight 1 makes every button take an equal share of the toolbar width.
        LinearLayout.LayoutParams layoutPrms = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutPrms.weight = 1;
        final int intPadding = U.dpi2px(mContext, 5);

        // データベースからツールバー取得
        DatabaseQuery dbQuery = new DatabaseQuery(mContext);
        ArrayList<String> arrToolbarKeyList =  dbQuery.getViewerToolbarKeyList();
        dbQuery.close();

        if(arrToolbarKeyList.size() > 0)
        {
            // Buttons are added in the stored key order; unknown keys add nothing and a repeated
            // key adds a repeated button.
            for(String strKey : arrToolbarKeyList)
            {
                // "download" queues the current item through setDownloadManger.
                if (strKey.equals("download")) {
                    ImageButton btnDownload = new ImageButton(this);
                    btnDownload.setImageResource(R.drawable.menu_ico_viewer_toolbar_dl);
                    btnDownload.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    btnDownload.setBackgroundResource(R.drawable.bg_toolbar_button);
                    btnDownload.setPadding(0, intPadding, 0, intPadding);
                    btnDownload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setDownloadManger();
                        }
                    });
                    mCustomToolbar.addView(btnDownload, layoutPrms);
                }

                if (strKey.equals("search")) {
                    ImageButton btnSearch = new ImageButton(this);
                    btnSearch.setImageResource(R.drawable.menu_ico_viewer_toolbar_search);
                    btnSearch.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    btnSearch.setBackgroundResource(R.drawable.bg_toolbar_button);
                    btnSearch.setPadding(0, intPadding, 0, intPadding);
                    btnSearch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createImageSearchSelectorDialogFragment();
                        }
                    });
                    mCustomToolbar.addView(btnSearch, layoutPrms);
                }

                // "back" returns the item's post position to the caller; "gallery" below returns
                // the pager index instead.
                if (strKey.equals("back")) {
                    ImageButton btnBack = new ImageButton(this);
                    btnBack.setImageResource(R.drawable.menu_ico_viewer_toolbar_back);
                    btnBack.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    btnBack.setBackgroundResource(R.drawable.bg_toolbar_button);
                    btnBack.setPadding(0, intPadding, 0, intPadding);
                    btnBack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishAndBackImgResponse();
                        }
                    });
                    mCustomToolbar.addView(btnBack, layoutPrms);
                }

                if (strKey.equals("gallery")) {
                    ImageButton btnGallery = new ImageButton(this);
                    btnGallery.setImageResource(R.drawable.menu_ico_viewer_toolbar_gallery);
                    btnGallery.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    btnGallery.setBackgroundResource(R.drawable.bg_toolbar_button);
                    btnGallery.setPadding(0, intPadding, 0, intPadding);
                    btnGallery.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishAndBackGallery();
                        }
                    });
                    mCustomToolbar.addView(btnGallery, layoutPrms);
                }

                // "left" and "right" step one page and stop at the first or last page without
                // wrapping.
                if (strKey.equals("left")) {
                    ImageButton btnLeft = new ImageButton(this);
                    btnLeft.setImageResource(R.drawable.menu_ico_viewer_toolbar_left);
                    btnLeft.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    btnLeft.setBackgroundResource(R.drawable.bg_toolbar_button);
                    btnLeft.setPadding(0, intPadding, 0, intPadding);
                    btnLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setGalleryViewPagerPrevPosition();
                        }
                    });
                    mCustomToolbar.addView(btnLeft, layoutPrms);
                }

                if (strKey.equals("right")) {
                    ImageButton btnRight = new ImageButton(this);
                    btnRight.setImageResource(R.drawable.menu_ico_viewer_toolbar_right);
                    btnRight.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    btnRight.setBackgroundResource(R.drawable.bg_toolbar_button);
                    btnRight.setPadding(0, intPadding, 0, intPadding);
                    btnRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setGalleryViewPagerNextPosition();
                        }
                    });
                    mCustomToolbar.addView(btnRight, layoutPrms);
                }

                if (strKey.equals("share")) {
                    ImageButton btnShare = new ImageButton(this);
                    btnShare.setImageResource(R.drawable.menu_ico_viewer_toolbar_share);
                    btnShare.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    btnShare.setBackgroundResource(R.drawable.bg_toolbar_button);
                    btnShare.setPadding(0, intPadding, 0, intPadding);
                    btnShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createImageFileShareAsyncTask();
                        }
                    });
                    mCustomToolbar.addView(btnShare, layoutPrms);
                }

                if (strKey.equals("info")) {
                    ImageButton btnInfo = new ImageButton(this);
                    btnInfo.setImageResource(R.drawable.menu_ico_viewer_toolbar_info);
                    btnInfo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    btnInfo.setBackgroundResource(R.drawable.bg_toolbar_button);
                    btnInfo.setPadding(0, intPadding, 0, intPadding);
                    btnInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createInfoPopWindow();
                        }
                    });
                    mCustomToolbar.addView(btnInfo, layoutPrms);
                }

                // "screen" toggles full-screen mode; once the toolbar is hidden, the back key is
                // the way out.
                if (strKey.equals("screen")) {
                    ImageButton btnScreen = new ImageButton(this);
                    btnScreen.setImageResource(R.drawable.menu_ico_viewer_toolbar_screen);
                    btnScreen.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    btnScreen.setBackgroundResource(R.drawable.bg_toolbar_button);
                    btnScreen.setPadding(0, intPadding, 0, intPadding);
                    btnScreen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switchScreenMode();
                        }
                    });
                    mCustomToolbar.addView(btnScreen, layoutPrms);
                }
            }
        }

        // オーバーフロー
        btnOther = new ImageButton(this);
        btnOther.setImageResource(R.drawable.menu_ico_viewer_toolbar_other);
        btnOther.setScaleType(ImageView.ScaleType.FIT_CENTER);
        btnOther.setBackgroundResource(R.drawable.bg_toolbar_button);
        btnOther.setPadding(0, intPadding, 0, intPadding);
        btnOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createToolbarOverflowMenu(v);
            }
        });
        mCustomToolbar.addView(btnOther, layoutPrms);
    }

    private void setGalleryViewPagerPrevPosition() {
        if(mViewPager != null) {
            // Moves back one page; on the first page intPos is -1 and nothing happens.
            int intPos = mViewPager.getCurrentItem() - 1;
            if(intPos >= 0) {
                mViewPager.setCurrentItem(intPos);
            }
        }
    }

    private void setGalleryViewPagerNextPosition() {
        if(mViewPager != null) {
            int intPos = mViewPager.getCurrentItem() + 1;
            // Moves forward one page unless already on the last item of arrGalleryData.
            if(intPos < arrGalleryData.size()) {
                mViewPager.setCurrentItem(intPos);
            }
        }
    }

    /*!
     * アクションバータイトルを更新する
     */
    private void updateActionBarTitle(){
        // The title is the first line of the item's response text that is not blank once ASCII and
        // full-width spaces are removed and does not start with any of the listed notice phrases;
        // if no line qualifies the title stays empty.
        String strTitle = "";
        String[] arrRes = arrGalleryData.get(mViewPager.getCurrentItem()).strResponseText.split("\n");
        for(String strLine : arrRes) {
            // indexOf(...) != 0 means the line does not start with that phrase; the phrase may
            // still appear later in the line.
            if (strLine.replaceAll(" |　", "").length() > 0 &&
                    strLine.indexOf("このスレは古いので、もうすぐ消えます。") != 0 &&
                    strLine.indexOf("このスレの書き込みはＩＰアドレスが表示されます。") != 0 &&
                    strLine.indexOf("スレッドを立てた人によって削除されました") != 0 &&
                    strLine.indexOf("書き込みをした人によって削除されました") != 0 &&
                    strLine.indexOf("削除依頼によって隔離されました") != 0 &&
                    strLine.indexOf("消滅：") != 0 &&
                    strLine.indexOf("削除された記事が") != 0) {
                strTitle = strLine;
                break;
            }
        }

        String strFileName = U.getFileNameByPath(arrGalleryData.get(mViewPager.getCurrentItem()).strSrcUrl);
        // Only the displayed name changes; the URL in arrGalleryData is left as it is.
        if(bolWebMSwitchMp4){strFileName = strFileName.replace(".webm", ".mp4");}
        // Position is shown 1-based. Example: pager index 2 of 10 items gives "name.jpg (3/10)".
        String strSubTitle = strFileName + " (" + (mViewPager.getCurrentItem() + 1) + "/" + arrGalleryData.size() + ")";
        // With privacy on, both lines are wrapped in a dark grey font tag; both variants go
        // through U.fromHtml.
        if(bolPrivacy) {
            mActionBar.setTitle(U.fromHtml("<font color=\"#333333\">" + strTitle + "</font>"));
            mActionBar.setSubtitle(U.fromHtml("<font color=\"#333333\">" + strSubTitle + "</font>"));
        } else {
            mActionBar.setTitle(U.fromHtml(strTitle));
            mActionBar.setSubtitle(U.fromHtml(strSubTitle));
        }
    }

    private void switchScreenMode() {
        // Each call flips the mode; the action bar container and the custom toolbar are hidden or
        // shown together.
        bolFullScreen = !bolFullScreen;

        if(bolFullScreen) {
            setActionbarVisibility(false);
            mCustomToolbar.setVisibility(View.GONE);
        }else{
            setActionbarVisibility(true);
            mCustomToolbar.setVisibility(View.VISIBLE);
        }
    }

    private void setActionbarVisibility(boolean bolVisible) {
        View decorView = getWindow().getDecorView();

        // Looks up the action bar container id in the app's own resources first and falls back to
        // the framework id.
        int intResId = getResources().getIdentifier("action_bar_container", "id", getPackageName());
        int intResIdAndroid = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");

        // for AppCompat
        if (intResId > 0){
            // The container view is hidden directly rather than via ActionBar.hide(); if neither
            // id is found the visibility is left unchanged.
            decorView.findViewById(intResId).setVisibility((bolVisible) ? View.VISIBLE : View.GONE);
        }
        // for Android
        else if (intResIdAndroid > 0){
            decorView.findViewById(intResIdAndroid).setVisibility((bolVisible) ? View.VISIBLE : View.GONE);
        }
    }

    /*!
     * イメージ検索選択ダイアログフラグメントを作成する
     */
    private void createImageSearchSelectorDialogFragment(){
        ViewerSearchSelectorDialogFragment fragment = new ViewerSearchSelectorDialogFragment();
        // The dialog reports the user's choice back through onClickSearchGoogle or
        // onClickSearchAscii2d, which this activity implements.
        fragment.show(getFragmentManager(), ViewerSearchSelectorDialogFragment.class.getSimpleName());
    }

    /*!
     * リスナー: Google検索ボタンを押下した場合
     */
    @Override
    public void onClickSearchGoogle() {
        createGoogleImageSearchIntent();
    }

    /*!
     * リスナー: ascii2d検索ボタンを押下した場合
     */
    @Override
    public void onClickSearchAscii2d() {
        createAscii2dImageSearchIntent();
    }

    /*!
     * 現在選択されている画像のGoogle逆順画像検索Intentを起動する
     */
    @SuppressWarnings("deprecation")
    private void createGoogleImageSearchIntent() {
        String strFileName = U.getFileNameByPath(arrGalleryData.get(mViewPager.getCurrentItem()).strSrcUrl);
        String strExt = U.getExtByFileName(strFileName);
        // WebM and MP4 items are refused by extension; anything else opens the search page with
        // the item's source URL appended as the image_url parameter.
        if (!strExt.equals("webm") && !strExt.equals("mp4")) {
            Uri uri;
            uri = Uri.parse("https://www.google.co.jp/searchbyimage?hl=ja&safe=off&site=search&image_url=" + arrGalleryData.get(mViewPager.getCurrentItem()).strSrcUrl);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        } else {
            U.toastAtCenter("WebM･MP4は検索できません", this);
        }
    }

    /*!
     * 現在選択されている画像のascii2d外部サイト逆順画像検索Intentを起動する
     */
    @SuppressWarnings("deprecation")
    private void createAscii2dImageSearchIntent() {
        // ascii2d search runs only when its preference is on; otherwise the register dialog is
        // shown instead.
        if(mPreference.getBoolean("commonAscii2dSearch", false)){
            String strFileName = U.getFileNameByPath(arrGalleryData.get(mViewPager.getCurrentItem()).strSrcUrl);
            String strExt = U.getExtByFileName(strFileName);

            // 非対応判断
            if (!strExt.equals("gif") && !strExt.equals("webm") && ! strExt.equals("mp4")) {
                U.toastAtCenter("検索中", this);

                Ascii2dSearchAsyncTask task = new Ascii2dSearchAsyncTask();
                task.setArgument(this,arrGalleryData.get(mViewPager.getCurrentItem()).strSrcUrl);
                // The search runs in an async task; the "searching" toast is shown before it
                // starts.
                task.execute();
            } else {
                U.toastAtCenter("GIF･WebM･MP4は検索できません", this);
            }

        } else {
            Ascii2dRegisterDialogFragment fragment = new Ascii2dRegisterDialogFragment();
            fragment.show(getFragmentManager(), Ascii2dRegisterDialogFragment.class.getSimpleName());
        }
    }

    /*!
     * 現在選択されている画像をダウンロードキューに登録する
     */
    private void setDownloadManger() {
        String strUrl = arrGalleryData.get(mViewPager.getCurrentItem()).strSrcUrl;
        String strFileName = U.getFileNameByPath(arrGalleryData.get(mViewPager.getCurrentItem()).strSrcUrl);

        // Storage permission is checked first; without it only the permission dialog is shown and
        // nothing is queued.
        if(!U.hasStoragePermission(this)){
            U.createStoragePermissionDialog(this);
        }else{
            // コンフィグで保存先がUriの場合
            if(bolDownloadSimple || U.hasDownloadDirUri(this)) {
                DownloadRequest downloadRequest = new DownloadRequest(this);
                downloadRequest.setQueue(strUrl, strFileName);
            }else{
                createRequireDownloadSettingDialog();
            }
        }
    }

    private void finishAndBackImgResponse() {
        Intent intennt = new Intent();
        Bundle bundle = new Bundle();
        // Returns the item's own intPosition field, not the pager index, under the result code
        // this method sets, replacing the default set in onCreate.
        bundle.putInt("intRequestPosition", arrGalleryData.get(mViewPager.getCurrentItem()).intPosition);
        intennt.putExtras(bundle);
        setResult(D.VAL.INTENT.RESULT_CODE.THREAD_BACK_IMG_ATTACH_SELECTION, intennt);
        finish();
    }

    private void finishAndBackGallery() {
        Intent intennt = new Intent();
        Bundle bundle = new Bundle();
        // Returns the pager index, which is also the item's index in arrGalleryData.
        bundle.putInt("intRequestPosition", mViewPager.getCurrentItem());
        intennt.putExtras(bundle);
        setResult(D.VAL.INTENT.RESULT_CODE.THREAD_REQUEST_GALLERY, intennt);
        finish();
    }

    public void createInfoPopWindow(){
        // ビューを生成
        final View popupView = getLayoutInflater().inflate(R.layout.viewer_info_popup_window, null);
        LinearLayout ll = (LinearLayout) popupView.findViewById(R.id.idViewerInfoPopupWindowLinearLayout);
        ll.setBackgroundResource(U.getBackgroundPopWindowRscIdByThemeKey("black"));

        // 返信
        TextView txvResponse = (TextView) popupView.findViewById(R.id.idViewerInfoPopupWindowResponse);
        if(customFontTypeFace != null) {txvResponse.setTypeface(customFontTypeFace);}
        String strResponse = "";
        // Uses the same line filter as updateActionBarTitle but keeps every qualifying line, each
        // followed by "\n".
        String[] arrRes = arrGalleryData.get(mViewPager.getCurrentItem()).strResponseText.split("\n");
        for(String strLine : arrRes) {
            if (strLine.replaceAll(" |　", "").length() > 0 &&
                    strLine.indexOf("このスレは古いので、もうすぐ消えます。") != 0 &&
                    strLine.indexOf("このスレの書き込みはＩＰアドレスが表示されます。") != 0 &&
                    strLine.indexOf("スレッドを立てた人によって削除されました") != 0 &&
                    strLine.indexOf("書き込みをした人によって削除されました") != 0 &&
                    strLine.indexOf("削除依頼によって隔離されました") != 0 &&
                    strLine.indexOf("消滅：") != 0 &&
                    strLine.indexOf("削除された記事が") != 0) {
                strResponse += strLine +"\n";
            }
        }
        txvResponse.setText(strResponse);

        // 画像詳細
        TextView txvImageProperty = (TextView) popupView.findViewById(R.id.idViewerInfoPopupWindowImageProperty);
        if(customFontTypeFace != null) {txvImageProperty.setTypeface(customFontTypeFace);}
        String strImageUrl = arrGalleryData.get(mViewPager.getCurrentItem()).strSrcUrl;
        String strImageProperty = "";
        strImageProperty += "ファイル名: " + U.getFileNameByPath(strImageUrl) + "\n";
        // The size and EXIF lines are added only if the cached file for this URL already exists on
        // disk; otherwise just the file name is shown.
        String strPicassoCachePath = U.getPicassoCachePath(this, strImageUrl);
        File fileImage = new File(strPicassoCachePath);
        ExifInterface exif;
        if(fileImage.isFile()){
            // The format groups digits with commas and pads to a width of at least 3. Example:
            // 123456 bytes gives "123,456 B".
            strImageProperty += "サイズ: " + String.format("%1$,3d", fileImage.length()) + " B" + "\n";
            // exif対応の拡張子かどうかチェック
            if (strImageUrl.indexOf("jpg") != -1)
            {
                // An IOException while reading EXIF is swallowed, leaving whatever lines were
                // built before the failure.
                try {
                    exif = new ExifInterface(strPicassoCachePath);

                    // Width
                    final String strWidth = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
                    final String strLength = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
                    if(strWidth != null && strLength != null)
                    {
                        strImageProperty += "解像度: " + exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH) + "x" + exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH) + "\n";
                    }

                    // 日時
                    final String strDateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
                    if(strDateTime != null)
                    {
                        strImageProperty += "撮影日時: " + strDateTime + "\n";
                    }

                    // 絞り値
                    final String strAperture = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
                    if(strAperture != null)
                    {
                        strImageProperty += "絞り値: f/" + strAperture + "\n";
                    }

                    // シャッタースピード
                    final String strExposure = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
                    if(strExposure != null)
                    {
                        // The raw exposure value is converted by getShutterSpeed. Example: "0.004"
                        // is shown as "1/250 秒".
                        strImageProperty += "露出時間: " + getShutterSpeed(exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)) + " 秒\n";
                    }

                    // ISO
                    final String strIso = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
                    if(strIso != null)
                    {
                        strImageProperty += "ISO 感度: " + strIso + "\n";
                    }

                    // 焦点距離
                    final String strFocal = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
                    if(strFocal != null)
                    {
                        // Focal length is truncated to whole millimetres. Example: 4.7 gives "4
                        // mm".
                        strImageProperty += "焦点距離: " + (int) exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0) + " mm" + "\n";
                    }

                    // メーカー
                    final String strMake = exif.getAttribute(ExifInterface.TAG_MAKE);
                    if(strMake != null)
                    {
                        strImageProperty += "メーカー: " + strMake + "\n";
                    }

                    // モデル名
                    final String strModel = exif.getAttribute(ExifInterface.TAG_MODEL);
                    if(strModel != null)
                    {
                        // The model line is the last one and gets no trailing newline.
                        strImageProperty += "モデル: " + exif.getAttribute(ExifInterface.TAG_MODEL);
                    }
                } catch (IOException e) {
                }
            }
        }
        txvImageProperty.setText(strImageProperty);

        PopupWindow popupWindow = new PopupWindow(this);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // PopupWindow にビューを追加
        popupWindow.setContentView(popupView);
        // 外側をタッチした時にPopupWindowを消す場合はこれが必要
        popupWindow.setOutsideTouchable(true);
        // 外側(PopupWindowも含む)フォーカスの処理が必要な場合はこれが必要
        popupWindow.setFocusable(true);
        // 横幅・縦幅
        final int intPopWindowWidth = U.getDisplayWidthPx(this);
        popupWindow.setWidth(intPopWindowWidth);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // PopupWindowが閉じた時の処理を追加
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        // 表示
        popupWindow.showAsDropDown(btnOther);

        // Nougat対応
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final PopupWindow finalPopupWindow = popupWindow;
            popupWindow.getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the reposition runs only on the first
                    // layout pass.
                    finalPopupWindow.getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // update設定
                    finalPopupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED,
                            View.MeasureSpec.UNSPECIFIED);
                    // Places the popup at x 0 with its bottom 40 dp above the bottom of the
                    // display, using the content's measured height.
                    finalPopupWindow.update(0,
                            U.getDisplayHeightPx(mContext) - finalPopupWindow.getContentView().getMeasuredHeight() - U.dpi2px(mContext, 40),
                            intPopWindowWidth,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            });
        }
    }

    public String getShutterSpeed(String strValue){
        // Double.parseDouble throws NumberFormatException for non-numeric text.
        double dobValue = Double.parseDouble(strValue);
        String strShutterSpeed;
        // Values under one second are shown as 1 over the truncated reciprocal. Example: "0.3"
        // gives 3.33, shown as "1/3"; "2.5" takes the other branch and gives "2".
        if(dobValue < 1){
            double dobData = 1.0 / dobValue;
            int intData = (int)  dobData;
            strShutterSpeed = "1/" + intData;
        }else{
            int intData = (int)  dobValue;
            strShutterSpeed = String.valueOf(intData);
        }
        return strShutterSpeed;
    }

    public void createToolbarOverflowMenu(View btnView){
        // データベースからツールバー取得
        DatabaseQuery dbQuery = new DatabaseQuery(mContext);
        // Reads the same key list as createCustomToolbar so that actions already on the toolbar
        // can be hidden from the menu.
        ArrayList<String> arrToolbarKeyList =  dbQuery.getViewerToolbarKeyList();
        dbQuery.close();

        boolean bolDownload = false;
        boolean bolSearch = false;
        boolean bolBack = false;
        boolean bolGallery = false;
        boolean bolInfo = false;
        boolean bolScreen = false;

        if(arrToolbarKeyList.size() > 0)
        {
            // Only six keys are checked here; the copy, browser, URL share, image share and reload
            // items are always shown.
            for(String strKey : arrToolbarKeyList)
            {
                if (strKey.equals("download")) {
                    bolDownload = true;
                }

                if (strKey.equals("search")) {
                    bolSearch = true;
                }

                if (strKey.equals("back")) {
                    bolBack = true;
                }

                if (strKey.equals("gallery")) {
                    bolGallery = true;
                }

                if (strKey.equals("info")) {
                    bolInfo = true;
                }

                if (strKey.equals("screen")) {
                    bolScreen = true;
                }
            }
        }

        PopupMenu popup = new PopupMenu(this, btnView);
        popup.inflate(R.menu.viewer_toolbar_overflow);
        Menu popupMenu = popup.getMenu();
        if(bolDownload)
        {
            popupMenu.findItem(R.id.idMenuViewerToolbarDownload).setVisible(false);
        }

        if(bolSearch)
        {
            popupMenu.findItem(R.id.idMenuViewerToolbarSearch).setVisible(false);
        }

        if(bolBack)
        {
            popupMenu.findItem(R.id.idMenuViewerToolbarBack).setVisible(false);
        }

        if(bolGallery)
        {
            popupMenu.findItem(R.id.idMenuViewerToolbarGallery).setVisible(false);
        }

        if(bolInfo)
        {
            popupMenu.findItem(R.id.idMenuViewerToolbarInfo).setVisible(false);
        }

        if(bolScreen)
        {
            popupMenu.findItem(R.id.idMenuViewerToolbarScreen).setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each menu id calls the same method as the matching toolbar button.
                switch (item.getItemId()) {
                    case R.id.idMenuViewerToolbarDownload:
                        setDownloadManger();
                        break;
                    case R.id.idMenuViewerToolbarSearch:
                        createImageSearchSelectorDialogFragment();
                        break;
                    case R.id.idMenuViewerToolbarBack:
                        finishAndBackImgResponse();
                        break;
                    case R.id.idMenuViewerToolbarCopy:
                        setClipImageUrl();
                        break;
                    case R.id.idMenuViewerToolbarBrowser:
                        createBrowserIntent();
                        break;
                    case R.id.idMenuViewerToolbarShareUrl:
                        createImageUrlShareIntent();
                        break;
                    case R.id.idMenuViewerToolbarShareImage:
                        createImageFileShareAsyncTask();
                        break;
                    case R.id.idMenuViewerToolbarReload:
                        reloadImage();
                        break;
                    case R.id.idMenuViewerToolbarGallery:
                        finishAndBackGallery();
                        break;
                    case R.id.idMenuViewerToolbarInfo:
                        createInfoPopWindow();
                        break;
                    case R.id.idMenuViewerToolbarScreen:
                        switchScreenMode();
                        break;
                }
                // Returning true marks every click as handled, including ids that match no case.
                return true;
            }
        });
        popup.show();
    }

    private void setClipImageUrl(){
        // Gets a handle to the clipboard service.
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Creates a new text clip to put on the clipboard
        ClipData clip = ClipData.newPlainText("image url", arrGalleryData.get(mViewPager.getCurrentItem()).strSrcUrl);
        // Set the clipboard's primary clip.
        clipboardManager.setPrimaryClip(clip);
        U.toast(arrGalleryData.get(mViewPager.getCurrentItem()).strSrcUrl, this);
    }

    private void createBrowserIntent(){
        // Opens the source URL with ACTION_VIEW, leaving the choice of app to the system.
        Uri uri = Uri.parse(arrGalleryData.get(mViewPager.getCurrentItem()).strSrcUrl);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    private void createImageUrlShareIntent(){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Shares the source URL as text; the image itself is shared by
        // createImageFileShareAsyncTask.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, arrGalleryData.get(mViewPager.getCurrentItem()).strSrcUrl);
        startActivity(intent);
    }

    private void createImageFileShareAsyncTask(){
        ImageShareAsyncTask task = new ImageShareAsyncTask();
        // The task reports back through recieveSharePath on success or recieveShareAlert with a
        // message.
        task.setArgument(this, this, mContext, arrGalleryData.get(mViewPager.getCurrentItem()).strSrcUrl);
        task.execute();
    }

    @Override
    public void recieveSharePath(String strImagePath) {
        // Receives a local file path from the share task and hands it to the file send intent.
        U.createFileSendIntent(strImagePath, this);
    }

    @Override
    public void recieveShareAlert(String strMesssage) {
        // Shows the share task's message to the user.
        U.toast(strMesssage, this);
    }

    /*!
     * 再読込する
     */
    private void reloadImage(){
        U.toast("再読み込み", this);
        // The position is taken from the adapter, saved before re-attaching the same adapter so
        // the pager rebuilds its pages, then restored without animation.
        int intCurrentPosition = mUrlPagerAdapter.getCurrentPosition();
        mViewPager.setAdapter(mUrlPagerAdapter);
        mUrlPagerAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(intCurrentPosition, false);
    }

    /*!
     * ビュアー設定アクティビティ移動
     */
    public void createViewerSettingIntent(){
        Intent intent = new Intent(this, ViewerSettingActivity.class);
        // Started for a result so onActivityResult can re-read the viewer settings and reload on
        // return.
        startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.FROM_VIEWER);
    }

    /*!
     * ビュアーツールバーアクティビティ移動
     */
    public void createViewerToolbarIntent(){
        // Started without a result; the toolbar change is picked up by the rebuild in onResume.
        Intent intent = new Intent(this, ViewerToolbarActivity.class);
        startActivity(intent);
    }

    /*!
     * アプリ設定アクティビティ移動
     */
    public void createAppSettingIntent(){
        Intent intent = new Intent(this, AppSettingActivity.class);
        // Tells the settings screen which activity opened it; started for a result like the viewer
        // settings.
        intent.putExtra("fromActivity", ViewerActivity.class.getSimpleName());
        startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.FROM_VIEWER);
    }

    /*!
     * ヘルプアクティビティ移動
     */
    public void createHelpIntent(){
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    /*!
     * 保存先設定促進ダイアログ
     */
    private void createRequireDownloadSettingDialog(){
        // "Set" opens the app settings for a result so the new download directory is picked up on
        // return; "Cancel" just dismisses.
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
}
