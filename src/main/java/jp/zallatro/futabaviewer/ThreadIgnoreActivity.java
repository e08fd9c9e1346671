/*
 * Hosts ThreadIgnoreFragment under a themed action bar and forwards the add and clear-all menu
 * actions to it. onCreate reads the theme key from shared preferences, then applies the theme and
 * layout before setting up the action bar and the fragment, since both need the inflated layout.
 * setupTitle is public so the count in the title can be set from outside.
 */
package jp.zallatro.futabaviewer;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import thread.ThreadIgnoreFragment;

import utility.U;

public class ThreadIgnoreActivity extends ActionBarActivity {
    private boolean             bolDebug             = false;
    private String              strClassName         = ThreadIgnoreActivity.class.getSimpleName();
    SharedPreferences           mPreference          = null;

    private ActionBar           mActionBar           = null;
    private FragmentTransaction mFragmentTransaction = null;
    /**
     * Either created or recovered by tag in setupFragment; the menu handlers call it without a
     * null check.
     */
    private ThreadIgnoreFragment mThreadIgnoreFragment = null;

    private String              strThemeKey          = null;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        U.log(strClassName, "onCreate()", bolDebug);
        super.onCreate(savedInstanceState);
        mPreference      = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // 可変消費項目を設定する
        this.setupConfig();
        // テーマを設定する
        this.setupTheme();
        // アクションバーを設定する
        this.setupActionBar();
        // フラグメントを設定する
        this.setupFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        U.log(strClassName, "onCreateOptionsMenu()", bolDebug);
        // Supplies the add and clear items that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.thread_ignore_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        U.log(strClassName, "onOptionsItemSelected() getOrder = " + item.getOrder() + " getItemId = " + item.getItemId(), bolDebug);

        // An item with order 0 finishes the activity, but handling goes on: the switch and the
        // superclass still see the same item.
        if (item.getOrder() == 0) {
            // 戻るボタンを選択した場合
            this.finish();
        }

        switch(item.getItemId()) {
        // The fragment owns the add and clear dialogs; the activity only passes the request on.
        case R.id.idMenuThreadIgnoreAdd:
            // 追加ダイアログ
            mThreadIgnoreFragment.createAddDialog();
            break;
        case R.id.idMenuThreadIgnoreClear:
            // 全消去ダイアログ
            mThreadIgnoreFragment.createClearDialog();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    // ------------------------------------------------------------
    // プライベートメソッド
    // ------------------------------------------------------------

    /**
     * 可変消費項目を設定する
     */
    private void setupConfig() {
        // テーマを設定する
        strThemeKey = mPreference.getString("designTheme", "default");
    }

    /**
     * テーマを設定する
     */
    private void setupTheme() {
        Window window = getWindow();
        // ステータスバーの色を設定する
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));
        // ナビゲーションバーの色を設定する
        // ナビゲーションバーの色を変更するかどうかのフラグ
        if (mPreference.getBoolean("designNavigationBar", false)) {
            window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));
        }

        // テーマデータの設定を行う
        setTheme(U.getThemeRscIdByThemeKey(strThemeKey));
        // レイアウトの設定を行う
        setContentView(R.layout.activity_thread_ignore);
        // ビューの背景色を設定
        LinearLayout ll = (LinearLayout)findViewById(R.id.idThreadIgnoreLinearLayoutRoot);
        // The root background is a resource chosen by the user's theme key, set after
        // setContentView has inflated the layout.
        ll.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));
    }

    /**
     * アクションバーを設定する
     */
    private void setupActionBar() {
        // アクションバーの設定を行う
        mActionBar = getSupportActionBar();
        // アクションバーに戻るボタンを表示する
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        // アクションバーの高さを０にする
        mActionBar.setElevation(0f);
    }

    /**
     * フラグメントを設定する
     */
    private void setupFragment() {
        // フラグメントを設定する
        mFragmentTransaction = getFragmentManager().beginTransaction();
        // 除外フラグメントの追加を行う
        if (getFragmentManager().findFragmentByTag(ThreadIgnoreFragment.class.getSimpleName()) == null) {
            // フラグメントのインスタンスを生成する
            mThreadIgnoreFragment = new ThreadIgnoreFragment();
            // The add is committed right away; if a fragment with this tag already exists after
            // recreation, that instance is reused, so there is only one.
            mFragmentTransaction.add(R.id.idThreadIgnoreLinearLayoutRoot, mThreadIgnoreFragment, ThreadIgnoreFragment.class.getSimpleName());
            mFragmentTransaction.commit();
        } else {
            mThreadIgnoreFragment = (ThreadIgnoreFragment) getFragmentManager().findFragmentByTag(ThreadIgnoreFragment.class.getSimpleName());
        }
    }

    /**
     * タイトルを設定する
     * @param intCount
     */
    public void setupTitle(final int intCount) {
        // The title is the activity label, a space, the count and the suffix 個; a count of 12 ends
        // the title with " 12個".
        this.getSupportActionBar().setTitle(getString(R.string.label_activity_thread_ignore) + " " + intCount + "個");
    }
}
