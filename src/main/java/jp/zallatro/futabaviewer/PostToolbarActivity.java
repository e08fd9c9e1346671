/*
 * Shows a preview of the post toolbar built from database entries, next to PostToolbarFragment.
 * onCreate reads the theme key, applies the theme and layout, sets up the action bar, attaches the
 * fragment once and then builds the toolbar. createToolbar puts active entries in an enabled row
 * and the rest in a dimmed disabled row. It adds an extra "other" button when any entry is
 * inactive. updateToolbarPreview rebuilds both rows from the current database contents.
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import database.DatabaseQuery;

import java.util.ArrayList;

import post.PostToolbarData;
import post.PostToolbarFragment;

import utility.U;

public class PostToolbarActivity extends ActionBarActivity {
    private boolean             bolDebug             = false;
    private String              strClassName         = PostToolbarActivity.class.getSimpleName();
    SharedPreferences           mPreference          = null;

    private ActionBar           mActionBar           = null;
    private FragmentTransaction mFragmentTransaction = null;

    private PostToolbarFragment mPostToolbarFragment = null;
    private String              strThemeKey          = null;

    /**
     * Both rows are filled by addButton: buttons whose intActive is 1 go to mToolbarEnable, all
     * others to mToolbarDisable.
     */
    private LinearLayout        mToolbarDisable      = null;
    private LinearLayout        mToolbarEnable       = null;


    @Override
    protected void onApplyThemeResource(final Resources.Theme theme, final int intResId, final boolean bolFirst) {
        U.log(strClassName, "onApplyThemeResource()", bolDebug);
        super.onApplyThemeResource(theme, intResId, bolFirst);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        U.log(strClassName, "onCreate()", bolDebug);
        super.onCreate(savedInstanceState);
        // setupConfig and setupTheme read from this file, so it is opened before them.
        mPreference     = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // 可変消費項目を設定する
        this.setupConfig();
        // テーマを設定する
        this.setupTheme();
        // アクションバーを設定する
        this.setupActionBar();
        // フラグメントを設定する
        this.setupFragment();

        // ツールバーを設定する
        this.createToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem item) {
        // 戻るボタンを選択した場合
        this.finish();
        // Every selected item finishes the activity, whatever its id, before the superclass
        // handles it.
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
        setContentView(R.layout.activity_post_toolbar);
        // 背景色を設定する
        FrameLayout ll = (FrameLayout)findViewById(R.id.idPostToolbarFrameLayoutMain);
        // The frame gets the theme's toolbar background color, the same color createToolbar gives
        // both rows.
        ll.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));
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
        // 投稿ツールバーフラグメントの追加を行う
        boolean bolIns = false;
        // After recreation the fragment manager already holds the fragment under this tag, so it
        // is reused instead of being added a second time.
        if (getFragmentManager().findFragmentByTag(PostToolbarFragment.class.getSimpleName()) == null) {
            bolIns = true;
            // フラグメントのインスタンスを生成する
            mPostToolbarFragment = new PostToolbarFragment();
            mFragmentTransaction.add(R.id.idPostToolbarFrameLayoutMain, mPostToolbarFragment, PostToolbarFragment.class.getSimpleName());
        } else {
            mPostToolbarFragment = (PostToolbarFragment)getFragmentManager().findFragmentByTag(PostToolbarFragment.class.getSimpleName());
        }
        if (bolIns) {
            // The transaction is committed only when a fragment was added; in the reuse case it is
            // left unused.
            mFragmentTransaction.commit();
        }
    }

    /**
     * ツールバーを作成する
     */
    private void createToolbar() {
        // 利用不可能ツールバー
        mToolbarDisable = (LinearLayout)findViewById(R.id.idPostToolbarDisable);
        // Each row is emptied first so that rebuilding through updateToolbarPreview doesn't append
        // duplicate buttons.
        mToolbarDisable.removeAllViews();
        mToolbarDisable.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));
        // 利用可能ツールバー
        mToolbarEnable = (LinearLayout)findViewById(R.id.idPostToolbarEnable);
        mToolbarEnable.removeAllViews();
        mToolbarEnable.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));

        // レイアウトパラメータを作成する
        LinearLayout.LayoutParams layoutPrms = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutPrms.weight = 1f;

        // データベースから値を取得する
        DatabaseQuery dbQuery = new DatabaseQuery(this);
        // Buttons are added in the order this query returns the entries, and the database is
        // closed right after reading.
        ArrayList<PostToolbarData> arrList = dbQuery.getPostToolbarList();
        dbQuery.close();

        // ツールバーに表示するボタンを追加する
        boolean bolHidden = false;
        for (PostToolbarData data : arrList) {
            // 利用不可能な項目が存在するかのチェック
            if (data.intActive == 0) {
                // Only intActive == 0 marks an entry as hidden, which later adds the trailing
                // "other" button to the enabled row. An entry with an unrecognized key still
                // counts here even though no button is added for it.
                bolHidden = true;
            }
            // 投稿ボタンを追加
            if (data.strKey.equals("send")) {
                // Each known key maps to one icon; keys not listed add no button.
                this.addButton(R.drawable.menu_ico_post_send, data.intActive);
            }
            // 添付ボタンを追加
            if (data.strKey.equals("attach")) {
                this.addButton(R.drawable.menu_ico_post_attach, data.intActive);
            }
            // パレットボタンを追加
            if (data.strKey.equals("pallete")) {
                this.addButton(R.drawable.menu_ico_post_pallete, data.intActive);
            }
            // UPSボタンを追加
            if (data.strKey.equals("sio")) {
                this.addButton(R.drawable.menu_ico_post_ups, data.intActive);
            }
            // 音声入力ボタンを追加
            if (data.strKey.equals("voice_input")) {
                this.addButton(R.drawable.menu_ico_post_voice_input, data.intActive);
            }
            // ネット情報ボタンを追加
            if (data.strKey.equals("network_info")) {
                this.addButton(R.drawable.menu_ico_post_network_info, data.intActive);
            }
            // 端末情報ボタンを追加
            if (data.strKey.equals("model_info")) {
                this.addButton(R.drawable.menu_ico_post_model_info, data.intActive);
            }
            // リセットボタンを追加
            if (data.strKey.equals("reset")) {
                this.addButton(R.drawable.menu_ico_post_reset, data.intActive);
            }
            // 破棄ボタンを追加
            if (data.strKey.equals("discard")) {
                this.addButton(R.drawable.menu_ico_post_discard, data.intActive);
            }
        }

        // ツールバーに隠れる項目が存在する場合
        if (bolHidden) {
            // その他ボタンを追加
            this.addButton(R.drawable.menu_ico_post_toolbar_other, 1);
        }
    }

    /**
     * ボタンを追加する
     * @param intImageRscId
     * @param intActive
     */
    private void addButton(int intImageRscId, int intActive) {
        // レイアウトパラメータを作成
        LinearLayout.LayoutParams layoutPrms = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        // Zero width with weight 1 makes the buttons in a row share its width equally, so four
        // buttons each get a quarter.
        layoutPrms.weight = 1f;
        // ボタンを作成
        ImageButton button = new ImageButton(this);
        button.setImageResource(intImageRscId);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundResource(R.drawable.bg_toolbar_button);
        // 5 dp of top and bottom padding is converted to pixels for the current density.
        button.setPadding(0, U.dpi2px(this, 5), 0, U.dpi2px(this, 5));
        // ツールバーに追加
        if (intActive == 1) {
            // 有効の場合
            mToolbarEnable.addView(button, layoutPrms);
        } else {
            // 無効の場合
            button.setImageAlpha(128);
            // Any intActive other than 1 lands here at alpha 128 out of 255, about half opacity.
            mToolbarDisable.addView(button, layoutPrms);
        }
    }

    // ------------------------------------------------------------
    // パブリックメソッド
    // ------------------------------------------------------------

    /**
     * ツールバーのプレビューを更新する
     */
    public void updateToolbarPreview() {
        // ツールバーを更新する
        this.createToolbar();
    }
}
