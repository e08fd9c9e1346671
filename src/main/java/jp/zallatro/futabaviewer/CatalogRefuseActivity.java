/*
 * Shows the catalog-refuse settings for one board. onCreate takes the board key from the launching
 * intent and ends the screen without one. It then applies the saved theme, configures the action
 * bar and attaches a single CatalogRefuseFragment that carries that key in its arguments. The
 * clear menu item is forwarded to the fragment. setupTitle lets other code append a number to the
 * screen label. setupConfig must run before setupTheme because the theme key it reads drives every
 * color lookup.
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

import catalog.CatalogRefuseFragment;

import utility.U;

public class CatalogRefuseActivity extends ActionBarActivity {

    private boolean bolDebug = false;
    private String strClassName = CatalogRefuseActivity.class.getSimpleName();

    /**
     * Opened in private mode (0) from the "preferences" file. Holds both the theme key and the
     * navigation-bar switch.
     */
    SharedPreferences mPreference;
    /**
     * Read from the "strBoardKey" extra and passed on unchanged as the fragment argument of the
     * same name.
     */
    private String strBoardKey;
    /**
     * Holds "designTheme", falling back to "default". It selects the status, navigation and
     * background colors and the theme resource.
     */
    private String strThemeKey;

    private ActionBar mActionBar;
    private FragmentTransaction mFragmentTransaction;
    /**
     * Set only by setupFragment, to either a fresh instance or the one already registered under
     * its tag.
     */
    private CatalogRefuseFragment mCatalogRefuseFragment;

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
        // Without an intent, the key remains null and the next check closes the screen.
        if ( intent != null ) {
            strBoardKey = intent.getStringExtra("strBoardKey");
        }

        // 情報を取得できなかったらもう終了するしかない…
        if ( strBoardKey == null ) {
            U.toast("キーがありません", this);
            finish();
            // Stopping here means nothing is built for a screen that is already finishing.
            return;
        }

        // A zero-length key is treated as invalid and reported with its own message.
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
        // Inflates the menu whose clear item is matched in onOptionsItemSelected. Returning true
        // makes it visible.
        getMenuInflater().inflate(R.menu.catalog_refuse_menu, menu);
        return true;
    }

    // オプションの選択
    public boolean onOptionsItemSelected(MenuItem menuItem){
        // 終了処理
        if ( menuItem.getOrder() == 0) {
            // Order 0 ends the activity, and the switch below still runs for the same item.
            finish();
        }

        switch (menuItem.getItemId()) {
            // カタログ拒否のクリア
            case R.id.idMenuCatalogRefuseClear:
                // setupFragment sets this whether the fragment was created or restored.
                mCatalogRefuseFragment.createClearDialog();
                break;
        }
        // Anything not handled above falls through to the base class.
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
        // Bar colors and setTheme come before setContentView so the views are inflated under the
        // selected theme. The system-bar flag is what lets the color setters apply.
        final Window window = getWindow();
        // ステータスバーの色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));
        // ナビゲーションバーの色
        if ( mPreference.getBoolean("designNavigationBar", false) ) {
            // Applied only when "designNavigationBar" is true. Otherwise the navigation bar is
            // left as the system draws it.
            window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));
        }

        // テーマの適用
        setTheme(U.getThemeRscIdByThemeKey(strThemeKey));

        // レイアウトの設定
        setContentView(R.layout.activity_catalog_refuse);

        // 背景色の設定
        final LinearLayout ll = (LinearLayout) findViewById(R.id.idCatalogRefuseLinearLayoutRoot);
        // The same root layout hosts the fragment, so this background sits behind the fragment's
        // content.
        ll.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));
    }

    /**
     * アクションバーの設定
     */
    private void setupActionBar() {
        // Called after setupTheme, so the bar reflects that theme. Home-as-up shows the back arrow
        // handled in onOptionsItemSelected.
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
        // A fragment with this tag already existing is reused rather than adding a
        // duplicate.
        if ( getFragmentManager().findFragmentByTag(CatalogRefuseFragment.class.getSimpleName()) == null ) {
            mCatalogRefuseFragment = new CatalogRefuseFragment();

            // カタログ拒否設定画面を追加する
            Bundle bundle = new Bundle();
            bundle.putString("strBoardKey", strBoardKey);

            mCatalogRefuseFragment.setArguments(bundle);
            // Tagged with the class's simple name, which is the same string both lookups use.
            mFragmentTransaction.add(R.id.idCatalogRefuseLinearLayoutRoot, mCatalogRefuseFragment, CatalogRefuseFragment.class.getSimpleName());
            mFragmentTransaction.commit();
        }
        else {
            // Pointing the field at the registered fragment keeps the clear action working on the
            // instance actually on screen.
            mCatalogRefuseFragment = (CatalogRefuseFragment) getFragmentManager().findFragmentByTag(CatalogRefuseFragment.class.getSimpleName());
        }
    }

    /**
     * アクションバーにタイトルを設定
     */
    public void setupTitle(int intCount) {
        // For example, a count of 12 gives the label string, a space, then "12個".
        getSupportActionBar().setTitle(getString(R.string.label_activity_catalog_refuse) + " " + String.valueOf(intCount) + "個");
    }
}
