/*
 * Hosts the viewer settings screen. onCreate reads the theme key from the shared "preferences"
 * store, colours the status bar and optionally the navigation bar, applies the theme before
 * inflating the layout, shows the up arrow without a shadow, and adds a ViewerSettingFragment to
 * the root layout only when none is registered under its tag. The result code is set as soon as
 * the screen is created, and any options menu selection finishes it.
 */
package jp.zallatro.futabaviewer;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import utility.D;
import utility.U;

import viewer.ViewerSettingFragment;

public class ViewerSettingActivity extends ActionBarActivity {

    // デバッグフラグ
    private boolean bolDebug = false;
    // クラス名出力用
    private String strClassName = ViewerSettingActivity.class.getSimpleName();

    // カスタマイズ設定
    SharedPreferences mPreference;					// プリファレンス
    /**
     * Read from "designTheme" with "default" as fallback; setupTheme derives the theme, bar
     * colours and root background from it, so setupConfig must run before setupTheme.
     */
    private String strThemeKey;
    // アクションバー
    private ActionBar mActionBar;
    // フラグメント
    private FragmentTransaction mFragmentTransaction;
    private ViewerSettingFragment mViewerSettingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        U.log(strClassName, "onCreate()", bolDebug);

        super.onCreate(savedInstanceState);

        // コンフィグ
        mPreference = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Order matters: the key must be read before setupTheme uses it, and the action bar and
        // fragment setup follow the theme and content view set there.
        setupConfig();

        // テーマ
        setupTheme();

        // アクションバー
        setupActionBar();

        // フラグメントのセットアップ
        setupFragment();

        // Setting VIEWER_SETTING_COMPLETE at creation means the caller gets it whether the user
        // leaves through the up arrow or the back key.
        setResult(D.VAL.INTENT.RESULT_CODE.VIEWER_SETTING_COMPLETE);

    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {

        U.log(strClassName, "onApplyThemeResource()", bolDebug);

        // テーマ適用
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        U.log(strClassName,
                "onOptionsItemSelected() getItemId = " + item.getOrder() + " getItemId = " + item.getItemId(),
                bolDebug);

        // The item's order and id are only logged; every item, the up arrow among them, closes the
        // screen, and the superclass still receives the item.
        finish();

        return super.onOptionsItemSelected(item);
    }

    // 設定
    private void setupConfig(){

        // テーマキー
        strThemeKey = mPreference.getString(
                "designTheme",
                "default");

    }

    /////////////////////////////
    // テーマ
    /////////////////////////////
    private void setupTheme(){

        // システムバー背景の描画
        Window window = ViewerSettingActivity.this.getWindow();
        // The window must draw its own system bar backgrounds for setStatusBarColor and
        // setNavigationBarColor to apply; the navigation bar is recoloured only when
        // "designNavigationBar" is true.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // ステータスバー色
        window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));

        // ナビゲーションバー色
        if(mPreference.getBoolean("designNavigationBar", false) == true) {

            // ナビゲーションバー色
            window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));

        }

        // テーマ
        ViewerSettingActivity.this.setTheme(U.getThemeRscIdByThemeKey(strThemeKey));

        // レイアウトセット
        setContentView(R.layout.activity_viewer_setting);
        // setTheme was called before setContentView so the inflated views follow the chosen theme;
        // this root receives a theme-keyed background resource and is also the fragment's
        // container.
        LinearLayout ll = (LinearLayout) findViewById(R.id.idViewerSettingLinearLayoutRoot);

        // 背景
        ll.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));

    }

    /////////////////////////////
    // アクションバー
    /////////////////////////////
    private void setupActionBar(){

        // アクションバー
        mActionBar = getSupportActionBar();
        // ホームボタン表示
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        // 影無効
        mActionBar.setElevation(0);

    }

    /////////////////////////////
    // フラグメントのセットアップ
    /////////////////////////////
    private void setupFragment(){

        // トランザクションの取得と開始
        mFragmentTransaction = getFragmentManager().beginTransaction();

        // 指定したフラグメントが登録されていなければ追加する
        if(getFragmentManager().findFragmentByTag(
                ViewerSettingFragment.class.getSimpleName()) == null) {

            // フラグメントのインスタンス生成
            mViewerSettingFragment = new ViewerSettingFragment();
            // Because the fragment manager brings fragments back when the activity is recreated,
            // adding only when the tag lookup finds nothing avoids a duplicate; otherwise the
            // existing fragment is fetched and no commit happens.
            mFragmentTransaction.add(
                    R.id.idViewerSettingLinearLayoutRoot,
                    mViewerSettingFragment,
                    ViewerSettingFragment.class.getSimpleName()
            );
            //コミット
            mFragmentTransaction.commit();

        // フラグメントが登録済みの場合
        } else {

            // 登録済みのフラグメントを取得
            mViewerSettingFragment = (ViewerSettingFragment) getFragmentManager()
                    .findFragmentByTag(ViewerSettingFragment.class.getSimpleName());
        }
    }

}
