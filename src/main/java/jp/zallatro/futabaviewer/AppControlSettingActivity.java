/*
 * Shows the app control settings screen. onCreate opens the private "preferences" store, then
 * setupTheme colors the system bars, applies the theme from "designTheme" and inflates the layout.
 * setupActionbar enables the up arrow, and setupFragment adds an AppControlSettingFragment to the
 * layout root. The fragment goes into that root view, so the order of the three calls matters.
 * Choosing any options item finishes the activity.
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
import android.widget.LinearLayout;

import common.AppControlSettingFragment;

import utility.U;

public class AppControlSettingActivity extends ActionBarActivity {

    /**
     * Passed to U.log together with the class name.
     */
    private boolean bolDebug = false;
    private String strClassName = AppControlSettingActivity.class.getSimpleName();
    private FragmentTransaction mFragmentTransaction;
    private ActionBar mActionBar;
    /**
     * Package-private store opened in onCreate; it must exist before setupTheme reads the design
     * keys.
     */
    SharedPreferences mPreference;
    private AppControlSettingFragment mFragment;
    /**
     * Read once in setupTheme, with "default" used when nothing is saved.
     */
    private String strThemeKey;

    /**
     * Delegates only; setupTheme chooses the theme through setTheme.
     */
    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        // テーマ適用
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        U.log(strClassName, "onCreate()", bolDebug);
        super.onCreate(savedInstanceState);
        mPreference = getSharedPreferences("preferences", MODE_PRIVATE);

        setupTheme();
        setupActionbar();
        setupFragment();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is inspected, so the up arrow and any other item both close the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void setupTheme(){

        strThemeKey = mPreference.getString("designTheme", "default");

        // ステータスバー/ナビゲーションバーの色変更
        Window window = getWindow();
        // This flag lets the window paint the bar backgrounds, which setStatusBarColor and
        // setNavigationBarColor need.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(utility.U.getStatusBarColorByThemeKey(strThemeKey));
        // The navigation bar color changes only when "designNavigationBar" is true.
        if(mPreference.getBoolean("designNavigationBar", false)){
            window.setNavigationBarColor(utility.U.getNavigationBarColorByThemeKey(strThemeKey));
        }

        // テーマキーに従いテーマ設定
        setTheme(utility.U.getThemeRscIdByThemeKey(strThemeKey));
        // Inflated after setTheme so the views are built with the selected theme.
        setContentView(R.layout.activity_app_control_setting);

        // バックグラウンドカラー変更
        LinearLayout llRoot = (LinearLayout)findViewById(R.id.idAppControlSettingLinearLayoutRoot);
        llRoot.setBackgroundResource(utility.U.getBackgroundColorRscIdByThemeKey(strThemeKey));
    }

    private void setupActionbar(){

        mActionBar = getSupportActionBar();
        // 左上バックボタン設定
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        // Zero elevation drops the action bar shadow.
        mActionBar.setElevation(0);
    }

    private void setupFragment(){

        // Fragmentトランザクション取得
        mFragmentTransaction = getFragmentManager().beginTransaction();
        // On recreation the tagged fragment can already exist, and adding it again would duplicate
        // it; the simple class name serves as the tag in both branches.
        if(getFragmentManager().findFragmentByTag(AppControlSettingFragment.class.getSimpleName()) == null){
            // 設定Fragmentオブジェクトの生成
            mFragment = new AppControlSettingFragment();

            // Fragmentをレイアウトに追加
            mFragmentTransaction.add(R.id.idAppControlSettingLinearLayoutRoot, mFragment, AppControlSettingFragment.class.getSimpleName());

            // The add is applied asynchronously after commit.
            mFragmentTransaction.commit();

        }else{

            // 既存Fragmentの再利用
            mFragment = (AppControlSettingFragment)getFragmentManager().findFragmentByTag(AppControlSettingFragment.class.getSimpleName());

        }

    }

}
