/*
 * Shows the catalog settings screen. It applies the saved theme, sets up the action bar and adds a
 * CatalogSettingFragment unless one with its tag already exists. It sets CATALOG_SETTING_COMPLETE
 * as the activity result, first in onCreate and again in onDestroy. Unlike the board-specific
 * screens it needs no intent extras. setupConfig must run before setupTheme because the theme key
 * drives every lookup there.
 */
package jp.zallatro.futabaviewer;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import catalog.CatalogSettingFragment;

import utility.D;
import utility.U;

public class CatalogSettingActivity extends ActionBarActivity {

    private boolean bolDebug = false;
    private String strClassName = CatalogSettingActivity.class.getSimpleName();

    /**
     * Opened in private mode (0) from the "preferences" file. Read by setupConfig and by the
     * navigation-bar check in setupTheme.
     */
    SharedPreferences mPreference;
    /**
     * Holds "designTheme" or "default", and is used for every color and theme lookup.
     */
    private String strThemeKey;

    private ActionBar mActionBar;
    private FragmentTransaction mFragmentTransaction;
    private CatalogSettingFragment mCatalogSettingFragment;

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int intResId, boolean bolFirst) {
        super.onApplyThemeResource(theme, intResId, bolFirst);
    }

    protected void onCreate(Bundle savedInstanceState){

        U.log(strClassName, "onCreate()", bolDebug);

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

        // 再描画のためのレスポンスコードを設定する
        setResult(D.VAL.INTENT.RESULT_CODE.CATALOG_SETTING_COMPLETE);
    }

    /**
     * Sets the same result code again, this time with an empty Intent as the data, before the base
     * teardown runs.
     */
    public void onDestroy() {
        // 再描画のためのレスポンスコードを設定する
        Intent intent = new Intent();
        setResult(D.VAL.INTENT.RESULT_CODE.CATALOG_SETTING_COMPLETE, intent);
        super.onDestroy();
    }

    // 戻るボタンの選択
    public boolean onOptionsItemSelected(MenuItem menuItem){
        // 終了処理
        finish();
        // Every item selected here ends the screen. With home-as-up enabled, that is how the back
        // arrow closes it.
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
        // Window flags, bar colors and setTheme all come before setContentView, so the layout is
        // inflated with the chosen theme. The system-bar flag is required for the color setters to
        // apply.
        final Window window = getWindow();
        // ステータスバーの色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));
        // ナビゲーションバーの色
        if ( mPreference.getBoolean("designNavigationBar", false) ) {
            window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));
        }

        // テーマの適用
        setTheme(U.getThemeRscIdByThemeKey(strThemeKey));

        // レイアウトの設定
        setContentView(R.layout.activity_catalog_setting);

        // 背景色の設定
        final LinearLayout ll = (LinearLayout) findViewById(R.id.idCatalogSettingLinearLayoutRoot);
        // The root layout that hosts the fragment gets the themed background.
        ll.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));


    }

    /**
     * アクションバーの設定
     */
    private void setupActionBar() {
        // Called after setupTheme, so the bar belongs to that theme. Home-as-up routes the back
        // arrow to onOptionsItemSelected.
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
        // The tag lookup prevents a second fragment from being added after recreation.
        if ( getFragmentManager().findFragmentByTag(CatalogSettingFragment.class.getSimpleName()) == null ) {
            mCatalogSettingFragment = new CatalogSettingFragment();
            mFragmentTransaction.add(R.id.idCatalogSettingLinearLayoutRoot, mCatalogSettingFragment, CatalogSettingFragment.class.getSimpleName());
        }
        // Committed in both branches. When the fragment already existed, the transaction holds no
        // operations.
        mFragmentTransaction.commit();
    }
}
