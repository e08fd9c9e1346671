/*
 * Hosts the thread settings screen. onCreate loads the shared "preferences" store, reads the theme
 * key, colours the system bars and applies the theme before inflating the layout, shows the action
 * bar's up button, and attaches a ThreadSettingFragment to the root layout unless one is already
 * registered under its tag. The result code is set at creation, and any options menu selection
 * closes the screen.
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

import thread.ThreadSettingFragment;

import utility.D;
import utility.U;

public class ThreadSettingActivity extends ActionBarActivity {

    // デバッグフラグ
    private boolean bolDebug = false;
    // クラス名出力用
    private String strClassName = ThreadSettingActivity.class.getSimpleName();

    // カスタマイズ設定
    SharedPreferences mPreference;					// プリファレンス
    /**
     * Filled by setupConfig from "designTheme", falling back to "default"; setupTheme takes every
     * colour and resource from it, so setupConfig has to run first.
     */
    private String strThemeKey;
    // アクションバー
    private ActionBar mActionBar;
    // フラグメント
    private FragmentTransaction mFragmentTransaction;
    private ThreadSettingFragment mThreadSettingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        U.log(strClassName, "onCreate()", bolDebug);

        super.onCreate(savedInstanceState);

        // コンフィグ
        mPreference = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Preferences and the theme key must be ready before setupTheme, which reads both;
        // setupActionBar and setupFragment then depend on the window theme and the content view
        // that setupTheme sets.
        setupConfig();

        // テーマ
        setupTheme();

        // アクションバー
        setupActionBar();

        // フラグメントのセットアップ
        setupFragment();

        // Set here rather than on exit, so the caller receives THREAD_SETTING_COMPLETE however the
        // screen is left, by the up arrow or by the back key.
        setResult(D.VAL.INTENT.RESULT_CODE.THREAD_SETTING_COMPLETE);

    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {

        U.log(strClassName, "onApplyThemeResource()", bolDebug);

        // テーマ適用
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item closes the screen, including the home/up arrow turned on in setupActionBar;
        // the item is still handed to the superclass afterwards.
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
        Window window = ThreadSettingActivity.this.getWindow();
        // This flag lets the window paint the system bar backgrounds, which setStatusBarColor and
        // setNavigationBarColor need in order to take effect; the navigation bar keeps its default
        // colour unless "designNavigationBar" is true.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // ステータスバー色
        window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));

        // ナビゲーションバー色
        if(mPreference.getBoolean("designNavigationBar", false) == true) {

            // ナビゲーションバー色
            window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));

        }

        // テーマ
        ThreadSettingActivity.this.setTheme(U.getThemeRscIdByThemeKey(strThemeKey));

        // レイアウトセット
        setContentView(R.layout.activity_thread_setting);
        // setTheme above runs before setContentView so the inflated views use the chosen theme;
        // this root gets a theme-dependent background resource and also holds the fragment added
        // in setupFragment.
        LinearLayout ll = (LinearLayout) findViewById(R.id.idThreadSettingLinearLayoutRoot);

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
                ThreadSettingFragment.class.getSimpleName()) == null) {

            // フラグメントのインスタンス生成
            mThreadSettingFragment = new ThreadSettingFragment();
            // The fragment manager restores fragments when the activity is recreated, so the tag
            // lookup above keeps a second copy from being stacked in the root; when one exists it
            // is only fetched, and the begun transaction is not committed.
            mFragmentTransaction.add(
                    R.id.idThreadSettingLinearLayoutRoot,
                    mThreadSettingFragment,
                    ThreadSettingFragment.class.getSimpleName()
            );
            //コミット
            mFragmentTransaction.commit();

        // フラグメントが登録済みの場合
        } else {

            // 登録済みのフラグメントを取得
            mThreadSettingFragment = (ThreadSettingFragment) getFragmentManager()
                    .findFragmentByTag(ThreadSettingFragment.class.getSimpleName());
        }
    }

}
