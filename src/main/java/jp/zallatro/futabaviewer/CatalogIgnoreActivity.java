/*
 * Shows the catalog-ignore settings for one board. onCreate reads the board key from the launching
 * intent, and the screen ends when that key is missing. Otherwise it applies the saved theme, sets
 * up the action bar and attaches a single CatalogIgnoreFragment that receives the same key. The
 * add and clear menu items are passed on to that fragment. setupTitle is public, so other code can
 * show a number next to the screen label. The setup steps share mPreference and strThemeKey, so
 * setupConfig must run before setupTheme.
 */
package jp.zallatro.futabaviewer;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import catalog.CatalogIgnoreFragment;

import utility.U;

public class CatalogIgnoreActivity extends ActionBarActivity {

    private boolean bolDebug = false;
    private String strClassName = CatalogIgnoreActivity.class.getSimpleName();

    /**
     * Opened in onCreate from the "preferences" file in private mode (0), then read by setupConfig
     * and setupTheme.
     */
    SharedPreferences mPreference;
    /**
     * Taken from the "strBoardKey" intent extra and forwarded unchanged to the fragment's
     * arguments.
     */
    private String strBoardKey;
    /**
     * Holds the "designTheme" preference, or "default" when it is unset. Every lookup in
     * setupTheme is keyed by this value.
     */
    private String strThemeKey;

    private ActionBar mActionBar;
    private FragmentTransaction mFragmentTransaction;
    /**
     * Assigned only in setupFragment, either to a new instance or to the one found by its tag. The
     * menu handlers call into it, so they depend on setupFragment having run.
     */
    private CatalogIgnoreFragment mCatalogIgnoreFragment;

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int intResId, boolean bolFirst) {
        super.onApplyThemeResource(theme, intResId, bolFirst);
    }

    protected void onCreate(Bundle savedInstanceState){

        U.log(strClassName, "onCreate()", bolDebug);

        super.onCreate(savedInstanceState);

        // 設定情報の読み込み
        mPreference = getSharedPreferences("preferences", 0);

        // インテントで板キーを受け取っていたら、それをセットする
        final Intent intent = getIntent();
        // When there is no intent, strBoardKey stays null, so the check below ends the screen.
        if ( intent != null ) {
            strBoardKey = intent.getStringExtra("strBoardKey");
        }

        // 情報を取得できなかったらもう終了するしかない…
        if ( strBoardKey == null ) {
            U.toast("キーがありません", this);
            finish();
            // Returning skips the theme, layout and fragment setup for a screen that is already
            // finishing without a key.
            return;
        }

        // An empty string is rejected as an invalid key, with a different message from the null
        // case.
        if ( strBoardKey.length() == 0 ) {
            U.toast("不正なキーです", this);
            finish();
        }

        // 設定情報の読み込み
        setupConfig();

        // テーマの設定
        setupTheme();

        // アクションバーの設定
        setupActionBar();

        // フラグメントの設定
        setupFragment();
    }

    // オプションの生成
    public boolean onCreateOptionsMenu(Menu menu){
        // This menu resource supplies the add and clear items matched by id in
        // onOptionsItemSelected. Returning true lets the menu be shown.
        getMenuInflater().inflate(R.menu.catalog_ignore_menu, menu);
        return true;
    }

    // オプションの選択
    public boolean onOptionsItemSelected(MenuItem menuItem){
        // 終了処理
        if ( menuItem.getOrder() == 0) {
            // An item whose order is 0 ends the activity. The switch below still runs for that
            // same item.
            finish();
        }

        switch (menuItem.getItemId()) {
            // カタログ無視の追加
            case R.id.idMenuCatalogIgnoreAdd:
                // mCatalogIgnoreFragment is set by setupFragment, either to a new fragment or to
                // the restored one.
                mCatalogIgnoreFragment.createAddDialog();
                break;
            // カタログ無視のクリア
            case R.id.idMenuCatalogIgnoreClear:
                mCatalogIgnoreFragment.createClearDialog();
                break;
        }
        // Items not matched above are passed on to the base class.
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
        // Window colors and setTheme are applied before setContentView, so the layout is inflated
        // under the chosen theme. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has to be set for the status
        // and navigation bar colors to take effect.
        final Window window = getWindow();
        // ステータスバーの色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));
        // ナビゲーションバーの色
        if ( mPreference.getBoolean("designNavigationBar", false) ) {
            // The navigation bar is recolored only when "designNavigationBar" is true. Otherwise
            // it keeps the system default.
            window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));
        }

        // テーマの適用
        setTheme(U.getThemeRscIdByThemeKey(strThemeKey));

        // レイアウトの設定
        setContentView(R.layout.activity_catalog_ignore);

        // 背景色の設定
        final LinearLayout ll = (LinearLayout) findViewById(R.id.idCatalogIgnoreLinearLayoutRoot);
        // This root layout is also the fragment container used in setupFragment, so this
        // background shows behind the fragment.
        ll.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));
    }

    /**
     * アクションバーの設定
     */
    private void setupActionBar() {
        // Runs after setupTheme, so the bar comes from the theme set there. Home-as-up adds the
        // back arrow, whose selection arrives in onOptionsItemSelected.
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
        // If a fragment with this tag already exists, for example after recreation, it is reused
        // instead of attaching a second one.
        if ( getFragmentManager().findFragmentByTag(CatalogIgnoreFragment.class.getSimpleName()) == null ) {
            mCatalogIgnoreFragment = new CatalogIgnoreFragment();

            // カタログ無視設定画面を追加する
            Bundle bundle = new Bundle();
            // The board key reaches the fragment through its arguments, under the same name as the
            // intent extra.
            bundle.putString("strBoardKey", strBoardKey);

            mCatalogIgnoreFragment.setArguments(bundle);
            // The tag is the fragment class's simple name, which matches both findFragmentByTag
            // lookups.
            mFragmentTransaction.add(R.id.idCatalogIgnoreLinearLayoutRoot, mCatalogIgnoreFragment, CatalogIgnoreFragment.class.getSimpleName());
            // commit schedules the add, so the fragment is attached after this method returns
            // rather than here.
            mFragmentTransaction.commit();
        }
        else {
            // Reassigning the field keeps the menu handlers pointed at the fragment the manager
            // actually holds.
            mCatalogIgnoreFragment = (CatalogIgnoreFragment) getFragmentManager().findFragmentByTag(CatalogIgnoreFragment.class.getSimpleName());
        }
    }

    /**
     * アクションバーにタイトルを設定
     */
    public void setupTitle(int intCount) {
        // For example, with intCount 3 the title is the label string followed by " 3個".
        getSupportActionBar().setTitle(getString(R.string.label_activity_catalog_ignore) + " " + String.valueOf(intCount) + "個");
    }
}
