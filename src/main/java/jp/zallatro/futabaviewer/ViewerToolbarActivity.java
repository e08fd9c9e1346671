/*
 * Shows a preview of the image viewer toolbar beside a ViewerToolbarFragment. onCreate applies the
 * saved theme, adds the fragment to the main frame only if it is not yet registered under its tag,
 * and builds two rows of buttons from the viewer toolbar list stored in the database, active
 * entries in one row and the rest dimmed in the other. createToolbar empties both rows before
 * refilling them, which lets updateToolbarPreview redraw the preview from the stored list whenever
 * it is called after onCreate.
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

import utility.U;

import viewer.ViewerToolbarData;
import viewer.ViewerToolbarFragment;

public class ViewerToolbarActivity extends ActionBarActivity {

    // デバッグフラグ
    private boolean bolDebug = false;
    // クラス名出力用
    private String strClassName = ViewerToolbarActivity.class.getSimpleName();

    // カスタマイズ設定
    SharedPreferences mPreference;					// プリファレンス
    /**
     * Theme key from "designTheme", default "default"; it selects the theme, the bar colours and
     * the background colour of the main frame and both rows.
     */
    private String strThemeKey;
    // アクションバー
    private ActionBar mActionBar;
    // フラグメント
    private FragmentTransaction mFragmentTransaction;
    /**
     * Holds the newly added fragment or the instance the fragment manager restored under the
     * class-name tag.
     */
    private ViewerToolbarFragment mViewerToolbarFragment;
    // ツールバー
    private LinearLayout mToolbarEnable;
    /**
     * Filled by addButton: an intActive of 1 places the button in mToolbarEnable, anything else in
     * mToolbarDisable; createToolbar looks both up again each time it runs.
     */
    private LinearLayout mToolbarDisable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        U.log(strClassName, "onCreate()", bolDebug);

        super.onCreate(savedInstanceState);

        // コンフィグ
        mPreference = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // setupConfig precedes setupTheme, and createToolbar runs last because it needs the theme
        // key and the rows in the layout inflated by setupTheme.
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

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {

        U.log(strClassName, "onApplyThemeResource()", bolDebug);

        // テーマ適用
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Closes on any item, including the up arrow, and still forwards the item to the
        // superclass.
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
        Window window = ViewerToolbarActivity.this.getWindow();
        // Without this flag the status and navigation bar colours set below would not be drawn.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // ステータスバー色
        window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));

        // ナビゲーションバー色
        if(mPreference.getBoolean("designNavigationBar", false) == true) {

            // ナビゲーションバー色
            window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));

        }

        // テーマ
        ViewerToolbarActivity.this.setTheme(U.getThemeRscIdByThemeKey(strThemeKey));

        // レイアウトセット
        setContentView(R.layout.activity_viewer_toolbar);
        // The theme is set before setContentView so inflated views use it; this frame gets the
        // toolbar background colour and is where the fragment is added.
        FrameLayout ll = (FrameLayout) findViewById(R.id.idViewerToolbarFrameLayoutMain);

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
                ViewerToolbarFragment.class.getSimpleName()) == null) {

            // Marks that a fragment was added so the commit below happens only then; a restored
            // fragment is reused without committing anything.
            bolIns = true;

            // フラグメントのインスタンス生成
            mViewerToolbarFragment = new ViewerToolbarFragment();
            mFragmentTransaction.add(
                    R.id.idViewerToolbarFrameLayoutMain,
                    mViewerToolbarFragment,
                    ViewerToolbarFragment.class.getSimpleName()
            );

        // フラグメントが登録済みの場合
        } else {

            // 登録済みのフラグメントを取得
            mViewerToolbarFragment = (ViewerToolbarFragment) getFragmentManager()
                    .findFragmentByTag(ViewerToolbarFragment.class.getSimpleName());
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
                R.id.idViewerToolbarDisable);
        // ビューをクリア
        mToolbarDisable.removeAllViews();
        // 背景色
        mToolbarDisable.setBackgroundColor(
                U.getBackgroundColorToolbarByThemeKey(strThemeKey));

        // 使用可能
        mToolbarEnable = (LinearLayout) findViewById(
                R.id.idViewerToolbarEnable);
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
        ArrayList<ViewerToolbarData> arrList = dbQuery.getViewerToolbarList();
        // クエリ終了
        dbQuery.close();

        // ループ
        for(ViewerToolbarData data : arrList) {

            // ダウンロード
            if(data.strKey.equals("download")){

                // Each entry is checked against all 9 keys with separate ifs, but as the keys
                // differ an entry yields at most one button, and an unmatched key yields none;
                // buttons follow the list order. The database is closed before this loop since the
                // list is already loaded, and both rows were cleared with removeAllViews so
                // repeated calls do not pile up buttons.
                this.addButton(
                        R.drawable.menu_ico_viewer_toolbar_dl,
                        data.intActive
                );

            }
            // 検索
            if(data.strKey.equals("search")){

                this.addButton(
                        R.drawable.menu_ico_viewer_toolbar_search,
                        data.intActive
                );

            }
            // 戻る/閉じる
            if(data.strKey.equals("back")){

                this.addButton(
                        R.drawable.menu_ico_viewer_toolbar_back,
                        data.intActive
                );

            }
            // ギャラリー
            if(data.strKey.equals("gallery")){

                this.addButton(
                        R.drawable.menu_ico_viewer_toolbar_gallery,
                        data.intActive
                );

            }
            // 左
            if(data.strKey.equals("left")){

                this.addButton(
                        R.drawable.menu_ico_viewer_toolbar_left,
                        data.intActive
                );

            }
            // 右
            if(data.strKey.equals("right")){

                this.addButton(
                        R.drawable.menu_ico_viewer_toolbar_right,
                        data.intActive
                );

            }
            // 共有
            if(data.strKey.equals("share")){

                this.addButton(
                        R.drawable.menu_ico_viewer_toolbar_share,
                        data.intActive
                );

            }
            // 詳細
            if(data.strKey.equals("info")){

                this.addButton(
                        R.drawable.menu_ico_viewer_toolbar_info,
                        data.intActive
                );

            }
            // 画面モード
            if(data.strKey.equals("screen")){

                this.addButton(
                        R.drawable.menu_ico_viewer_toolbar_screen,
                        data.intActive
                );

            }

        }

        // その他
        this.addButton(
                R.drawable.menu_ico_viewer_toolbar_other,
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
        // Zero width plus weight 1 gives every button in a row an equal share: with four active
        // entries plus the "other" button, each button in the enabled row takes a fifth of its
        // width.
        layoutPrms = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutPrms.weight = 1;

        ImageButton button = new ImageButton(ViewerToolbarActivity.this);
        button.setImageResource(intImageRscId);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundResource(R.drawable.bg_toolbar_button);
        // Top and bottom padding of 5dp each, converted to pixels with U.dpi2px; FIT_CENTER fits
        // the icon into the remaining area.
        button.setPadding(
                0,
                U.dpi2px(ViewerToolbarActivity.this, 5),
                0,
                U.dpi2px(ViewerToolbarActivity.this, 5)
        );

        // Only the value 1 means active; other values put the button in the disabled row with
        // image alpha 128 of 255. The "other" button added after the loop always passes 1, so the
        // enabled row always has at least that button.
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
