/*
 * Edits and previews the catalog toolbar. onCreate applies the saved theme, sets up the action bar
 * and adds one CatalogToolbarFragment. createToolbar then reads the toolbar rows from the database
 * and builds two button strips. Entries whose intActive is 1 go into the enabled strip at full
 * opacity, and all others go into the disabled strip at half opacity. An "other" button always
 * closes the enabled strip. updateToolbarPreview rebuilds both strips, so the preview can be
 * refreshed after changes. createToolbar must follow setupTheme, because the strips are looked up
 * in the layout set there.
 */
package jp.zallatro.futabaviewer;

import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import catalog.CatalogToolbarData;
import catalog.CatalogToolbarFragment;

import database.DatabaseQuery;

import java.util.ArrayList;

import utility.U;

public class CatalogToolbarActivity extends ActionBarActivity {

    private boolean bolDebug = false;
    private String strClassName = CatalogToolbarActivity.class.getSimpleName();

    /**
     * Opened in private mode (0). Supplies the theme key and the navigation-bar switch.
     */
    SharedPreferences mPreference;
    /**
     * Holds "designTheme" or "default". It also picks the toolbar background color for the main
     * frame and both strips.
     */
    private String strThemeKey;

    private ActionBar mActionBar;
    private CatalogToolbarFragment mCatalogToolbarFragment;
    private FragmentTransaction mFragmentTransaction;


    // ツールバーの表示
    private LinearLayout mToolbarDisable;
    /**
     * Together with mToolbarDisable, found again and emptied on each createToolbar call.
     */
    private LinearLayout mToolbarEnable;

    public CatalogToolbarActivity() {
        U.log(strClassName, "constructor()", bolDebug);
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int intResId, boolean bolFirst) {
        super.onApplyThemeResource(theme, intResId, bolFirst);
    }

    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // 設定情報の読み込み
        mPreference = getSharedPreferences("preferences", 0);

        // 設定情報の読み込み
        setupConfig();

        // テーマの設定
        setupTheme();

        // アクションバーの設定
        setupActionBar();

        // フラグメントの設定
        setupFragment();

        // ツールバーの生成
        createToolbar();
    }

    // 戻るボタンの選択
    public boolean onOptionsItemSelected(MenuItem menuItem){
        // 終了処理
        finish();
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * 設定情報の読み込み
     */
    private void setupConfig() {
        // テーマキーの取得 設定値
        strThemeKey = mPreference.getString("designTheme", "default");
    }

    /**
     * テーマの設定
     */
    private void setupTheme() {
        final Window window = getWindow();
        // ステータスバーの色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));
        // ナビゲーションバーの色
        if ( mPreference.getBoolean("designNavigationBar", false) ) {
            // Recolored only when "designNavigationBar" is true.
            window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));
        }

        // テーマの適用
        setTheme(U.getThemeRscIdByThemeKey(strThemeKey));

        // レイアウトの設定
        setContentView(R.layout.activity_catalog_toolbar);

        // 背景色の設定
        final FrameLayout ll = (FrameLayout) findViewById(R.id.idCatalogToolbarFrameLayoutMain);
        // The main frame uses the toolbar background color, the same value both strips receive in
        // createToolbar.
        ll.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));
    }

    /**
     * アクションバーの設定
     */
    private void setupActionBar() {
        // Follows setupTheme, so the bar comes from that theme. The back arrow arrives in
        // onOptionsItemSelected, which finishes the screen.
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        // シャドウの削除
        mActionBar.setElevation(0);
    }

    /**
     * フラグメントの設定
     */
    private void setupFragment() {
        mFragmentTransaction = getFragmentManager().beginTransaction();
        // 編集ページ
        boolean bolIns = false;
        // When the tag is already registered, as after recreation, the existing fragment is reused
        // instead of adding a duplicate.
        if ( getFragmentManager().findFragmentByTag(CatalogToolbarFragment.class.getSimpleName()) == null ) {
            bolIns = true;
            mCatalogToolbarFragment = new CatalogToolbarFragment();
            mFragmentTransaction.add(R.id.idCatalogToolbarFrameLayoutMain, mCatalogToolbarFragment, CatalogToolbarFragment.class.getSimpleName());
        }
        else {
            mCatalogToolbarFragment = (CatalogToolbarFragment)getFragmentManager().findFragmentByTag(CatalogToolbarFragment.class.getSimpleName());
        }

        // bolIns records whether an add was queued, so the transaction is committed only when it
        // holds the new fragment.
        if ( bolIns ) {
            mFragmentTransaction.commit();
        }
    }

    /**
     * ツールバーの生成
     */
    private void createToolbar() {
        // ディスエーブルをクリア
        mToolbarDisable = (LinearLayout) this.findViewById(R.id.idCatalogToolbarDisable);
        // Clearing first makes repeated calls rebuild the strips from scratch rather than append
        // duplicate buttons.
        mToolbarDisable.removeAllViews();
        mToolbarDisable.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));

        // エネーブルをクリア
        mToolbarEnable = (LinearLayout) this.findViewById(R.id.idCatalogToolbarEnable);
        mToolbarEnable.removeAllViews();
        mToolbarEnable.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));

        LinearLayout.LayoutParams layoutPrms = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutPrms.weight = 1.0f;

        // ツールバーを作成
        DatabaseQuery dbQuery = new DatabaseQuery(this);
        // The query object is closed right after reading. From then on only the returned list is
        // used, and its order becomes the button order within each strip.
        ArrayList<CatalogToolbarData> arrList = dbQuery.getCatalogToolbarList();
        dbQuery.close();

        for ( CatalogToolbarData catalogToolbarData : arrList) {
            // Keys are checked one by one. An unrecognized key adds no button, and a key that
            // appears twice adds two. For example, the list [reload active 1, search active 0]
            // gives an enabled strip of reload then other, and a disabled strip of search.
            if (catalogToolbarData.strKey.equals("post")) {
                addButton(R.drawable.menu_ico_catalog_toolbar_post, catalogToolbarData.intActive);
            }
            if (catalogToolbarData.strKey.equals("reload")) {
                addButton(R.drawable.menu_ico_catalog_toolbar_reload, catalogToolbarData.intActive);
            }
            if (catalogToolbarData.strKey.equals("search")) {
                addButton(R.drawable.menu_ico_catalog_toolbar_search, catalogToolbarData.intActive);
            }
            if (catalogToolbarData.strKey.equals("sort")) {
                addButton(R.drawable.menu_ico_catalog_sort, catalogToolbarData.intActive);
            }
            if (catalogToolbarData.strKey.equals("board")) {
                addButton(R.drawable.menu_ico_catalog_toolbar_board, catalogToolbarData.intActive);
            }
            if (catalogToolbarData.strKey.equals("tab")) {
                addButton(R.drawable.menu_ico_catalog_toolbar_tab, catalogToolbarData.intActive);
            }
            if (catalogToolbarData.strKey.equals("privacy")) {
                addButton(R.drawable.menu_ico_catalog_toolbar_privacy, catalogToolbarData.intActive);
            }
            if (catalogToolbarData.strKey.equals("bypass")) {
                addButton(R.drawable.menu_ico_catalog_toolbar_server_bypass_on, catalogToolbarData.intActive);
            }
            if (catalogToolbarData.strKey.equals("check")) {
                addButton(R.drawable.menu_ico_catalog_toolbar_check, catalogToolbarData.intActive);
            }
        }
        // Added last with intActive 1, so it always ends the enabled strip, whatever the database
        // returns.
        addButton(R.drawable.menu_ico_catalog_toolbar_other, 1);
    }

    /**
     * ボタンの追加
     */
    private void addButton(int intImageRscId, int intActive) {
        // ボタンオプション
        LinearLayout.LayoutParams layoutPrms = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        // Width 0 with weight 1 gives each button an equal share of its strip. For example, four
        // enabled buttons take a quarter of the width each. Every button gets its own params
        // object.
        layoutPrms.weight = 1.0f;

        // ボタンの作成
        ImageButton button = new ImageButton(this);
        button.setImageResource(intImageRscId);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundResource(R.drawable.bg_toolbar_button);
        button.setPadding(0, U.dpi2px(this, 5), 0, U.dpi2px(this, 5));

        // ボタンの登録
        if ( intActive == 1 ) {
            mToolbarEnable.addView(button, layoutPrms);
        }
        else {
            // An alpha of 128 out of 255 draws disabled icons at about half opacity.
            button.setImageAlpha(128);
            mToolbarDisable.addView(button, layoutPrms);
        }
    }

    /**
     * プレビューの更新
     */
    public void updateToolbarPreview() {
        // Rebuilding through createToolbar re-reads the database, so a changed order or active
        // flag appears in both strips.
        createToolbar();
    }
}
