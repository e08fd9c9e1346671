/*
 * Shows a preview of the thread toolbar next to a ThreadToolbarFragment. onCreate applies the
 * saved theme, adds the fragment to the main frame only if none is registered under its tag, and
 * then builds two button rows from the toolbar list stored in the database: entries marked active
 * go in the enabled row, the rest in the disabled row at reduced opacity. createToolbar empties
 * and refills both rows, so updateToolbarPreview can redraw the preview from the current stored
 * list at any time after onCreate.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import database.DatabaseQuery;

import java.util.ArrayList;

import thread.ThreadToolbarData;
import thread.ThreadToolbarFragment;

import utility.U;

public class ThreadToolbarActivity extends ActionBarActivity {

    // デバッグフラグ
    private boolean bolDebug = false;
    // クラス名出力用
    private String strClassName = ThreadToolbarActivity.class.getSimpleName();

    // カスタマイズ設定
    SharedPreferences mPreference;					// プリファレンス
    /**
     * Theme key from "designTheme" (default "default"); besides the bar colours and theme, it also
     * gives the background colour of the main frame and of both toolbar rows.
     */
    private String strThemeKey;
    // アクションバー
    private ActionBar mActionBar;
    // フラグメント
    private FragmentTransaction mFragmentTransaction;
    /**
     * Either the fragment added in setupFragment or the one the fragment manager restored under
     * the class-name tag.
     */
    private ThreadToolbarFragment mThreadToolbarFragment;
    // ツールバー
    private LinearLayout mToolbarEnable;
    /**
     * The two rows filled by createToolbar: addButton puts a button whose intActive is 1 into
     * mToolbarEnable and any other value into mToolbarDisable; both are looked up again on each
     * rebuild.
     */
    private LinearLayout mToolbarDisable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        U.log(strClassName, "onCreate()", bolDebug);

        super.onCreate(savedInstanceState);

        // コンフィグ
        mPreference = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // setupConfig must come before setupTheme, and createToolbar last, because it needs the
        // theme key and the two rows inside the layout that setupTheme inflates.
        setupConfig();

        // テーマ
        setupTheme();

        // アクションバー
        setupActionBar();

        // フラグメントのセットアップ
        setupFragment();

        // ツールバー
        createToolbar();

    }

    /**
     * Only delegates to the superclass; the theme itself is picked in setupTheme.
     */
    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {

        // テーマ適用
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any item, the up arrow included, closes the screen before the superclass sees it.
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
        Window window = ThreadToolbarActivity.this.getWindow();
        // Needed so the status bar colour, and the navigation bar colour when
        // "designNavigationBar" is true, actually take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // ステータスバー色
        window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));

        // ナビゲーションバー色
        if(mPreference.getBoolean("designNavigationBar", false) == true) {

            // ナビゲーションバー色
            window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));

        }

        // テーマ
        ThreadToolbarActivity.this.setTheme(U.getThemeRscIdByThemeKey(strThemeKey));

        // レイアウトセット
        setContentView(R.layout.activity_thread_toolbar);
        // The theme is applied before setContentView so inflated views use it; this frame gets a
        // toolbar background colour value rather than a resource, and it is the container the
        // fragment is added to.
        FrameLayout ll = (FrameLayout) findViewById(R.id.idThreadToolbarFrameLayoutMain);

        // 背景
        ll.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));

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

        // 新規追加したか
        boolean bolIns = false;

        // 指定したフラグメントが登録されていなければ追加する
        if(getFragmentManager().findFragmentByTag(
                ThreadToolbarFragment.class.getSimpleName()) == null) {

            // Set only when a new fragment is added, so the transaction is committed just in that
            // case; on recreation the restored fragment is reused and nothing is committed.
            bolIns = true;

            // フラグメントのインスタンス生成
            mThreadToolbarFragment = new ThreadToolbarFragment();
            mFragmentTransaction.add(
                    R.id.idThreadToolbarFrameLayoutMain,
                    mThreadToolbarFragment,
                    ThreadToolbarFragment.class.getSimpleName()
            );

        // フラグメントが登録済みの場合
        } else {

            // 登録済みのフラグメントを取得
            mThreadToolbarFragment = (ThreadToolbarFragment) getFragmentManager()
                    .findFragmentByTag(ThreadToolbarFragment.class.getSimpleName());
        }

        // 追加した場合のみ
        if(bolIns == true){
            // commit
            mFragmentTransaction.commit();
        }

    }

    /////////////////////////////
    // ツールバー
    /////////////////////////////
    private void createToolbar(){

        // 使用不可
        mToolbarDisable = (LinearLayout) findViewById(
                R.id.idThreadToolbarDisable);
        // ビューをクリア
        mToolbarDisable.removeAllViews();
        // 背景色
        mToolbarDisable.setBackgroundColor(
                U.getBackgroundColorToolbarByThemeKey(strThemeKey));

        // 使用可能
        mToolbarEnable = (LinearLayout) findViewById(
                R.id.idThreadToolbarEnable);
        // ビューをクリア
        mToolbarEnable.removeAllViews();
        // 背景色
        mToolbarEnable.setBackgroundColor(
                U.getBackgroundColorToolbarByThemeKey(strThemeKey));

        // div
        LinearLayout.LayoutParams layoutPrms;
        layoutPrms = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutPrms.weight = 1;

        // DB
        DatabaseQuery dbQuery = new DatabaseQuery(this);
        // アクティブリスト取得
        ArrayList<ThreadToolbarData> arrToolbarList = dbQuery.getThreadToolbarList();
        // クエリ終了
        dbQuery.close();

        // ループ
        for(ThreadToolbarData data : arrToolbarList) {

            // 投稿
            if(data.strKey.equals("post")){

                // Keys are tested with separate ifs rather than else-if, but they are distinct, so
                // each database entry adds at most one button, an entry matching none of the 13
                // keys adds nothing, and buttons appear in list order. The query is closed before
                // this loop because the list is already in memory, and both rows were emptied with
                // removeAllViews first, so a rebuild replaces the old buttons instead of appending
                // to them.
                this.addButton(
                        R.drawable.menu_ico_thread_toolbar_post,
                        data.intActive
                );

            }
            // リロード
            if(data.strKey.equals("reload")){

                this.addButton(
                        R.drawable.menu_ico_thread_toolbar_reload,
                        data.intActive
                );

            }
            // 検索
            if(data.strKey.equals("search")){

                this.addButton(
                        R.drawable.menu_ico_thread_toolbar_search,
                        data.intActive
                );

            }
            // 先頭
            if(data.strKey.equals("top")){

                this.addButton(
                        R.drawable.menu_ico_thread_toolbar_top,
                        data.intActive
                );

            }
            // 末尾
            if(data.strKey.equals("bottom")){

                this.addButton(
                        R.drawable.menu_ico_thread_toolbar_bottom,
                        data.intActive
                );

            }
            // ギャラリー
            if(data.strKey.equals("gallery")){

                this.addButton(
                        R.drawable.menu_ico_thread_toolbar_gallery,
                        data.intActive
                );

            }
            // タブ
            if(data.strKey.equals("tab")){

                this.addButton(
                        R.drawable.menu_ico_thread_toolbar_tab,
                        data.intActive
                );

            }
            // IDで抽出
            if(data.strKey.equals("extract")){

                this.addButton(
                        R.drawable.menu_ico_thread_toolbar_extract,
                        data.intActive
                );

            }
            // プライバシーブラウジング
            if(data.strKey.equals("privacy")){

                this.addButton(
                        R.drawable.menu_ico_thread_toolbar_privacy,
                        data.intActive
                );

            }
            // バイパスURL開く
            if(data.strKey.equals("bypass")){

                this.addButton(
                        R.drawable.menu_ico_thread_toolbar_server_bypass_on,
                        data.intActive
                );

            }
            // 自動スクロール
            if(data.strKey.equals("scroll")){

                this.addButton(
                        R.drawable.menu_ico_thread_toolbar_scroll,
                        data.intActive
                );

            }
            // データ監視
            if(data.strKey.equals("check")){

                this.addButton(
                        R.drawable.menu_ico_thread_toolbar_check,
                        data.intActive
                );

            }
            // スレ終了
            if(data.strKey.equals("close")){

                this.addButton(
                        R.drawable.menu_ico_thread_toolbar_close,
                        data.intActive
                );

            }

        }

        // その他
        this.addButton(
                R.drawable.menu_ico_thread_toolbar_other,
                1
        );

    }

    /////////////////////////////
    // ボタン追加
    /////////////////////////////
    private void addButton(
            int intImageRscId,
            int intActive){

        // layout
        LinearLayout.LayoutParams layoutPrms;
        // Width 0 with weight 1 splits a row's width equally among its buttons: three buttons in
        // the enabled row get a third each, while a single disabled button fills its whole row.
        layoutPrms = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutPrms.weight = 1;

        ImageButton button = new ImageButton(ThreadToolbarActivity.this);
        button.setImageResource(intImageRscId);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundResource(R.drawable.bg_toolbar_button);
        // 5dp of top and bottom padding is converted to pixels with U.dpi2px, and FIT_CENTER
        // scales the icon into the space that remains.
        button.setPadding(
                0,
                U.dpi2px(ThreadToolbarActivity.this, 5),
                0,
                U.dpi2px(ThreadToolbarActivity.this, 5)
        );

        // Only exactly 1 counts as active; any other value sends the button to the disabled row
        // with image alpha 128 of 255. The trailing "other" button is always passed 1, so the
        // enabled row is never empty. Example: post active, reload inactive, top active gives
        // post, top, other in the enabled row and reload alone in the disabled row.
        if(intActive == 1){
            // 追加
            mToolbarEnable.addView(button, layoutPrms);
        }else{
            // アルファ
            button.setImageAlpha(128);
            // 追加
            mToolbarDisable.addView(button, layoutPrms);
        }

    }

    ////////////////////////////////
    // ツールバープレビュー更新
    ////////////////////////////////
    public void updateToolbarPreview() {

        // ツールバー作成
        createToolbar();

    }

}
