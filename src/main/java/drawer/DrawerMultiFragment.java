/*
 * Hosts the drawer's content area, which holds one of three child fragments (tab list, browsing
 * history or watcher), plus a row of five toolbar buttons. onAttach stores the host Activity and
 * reads the theme key from preferences. After onCreateView inflates the layout, onActivityCreated
 * shows the tab fragment and builds the toolbar. Each toolbar button either swaps the child
 * fragment in the shared frame layout or calls into the host Activity. mCurrentFragment always
 * points at the child created most recently, and updateView uses its tag to decide whether to
 * refresh it or rebuild the tab list.
 */
package drawer;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.zallatro.futabaviewer.CatalogActivity;
import jp.zallatro.futabaviewer.MainActivity;
import jp.zallatro.futabaviewer.R;
import jp.zallatro.futabaviewer.ThreadTabActivity;

import utility.U;

public class DrawerMultiFragment extends Fragment {
    /**
     * Passed to every U.log call in this class together with the class name.
     */
    private boolean bolDebug = false;
    private String strClassName = DrawerMultiFragment.class.getSimpleName();
    /**
     * Set only by the create*Fragment methods, so its tag is always one of the three child class
     * simple names.
     */
    private Fragment mCurrentFragment;

    private Activity mActivity;
    private View mRootView;
    SharedPreferences mPreference;
    private String strThemeKey;

    private LinearLayout mCustomToolbar;

    public DrawerMultiFragment() {
        U.log(strClassName, "constructor()", bolDebug);
    }


    @Override
    public void onAttach(Activity activity) {
        // These fields are set before super.onAttach, and setupToolbar later relies on both
        // mActivity and strThemeKey.
        mActivity = activity;
        // Mode 0 is Context.MODE_PRIVATE.
        mPreference = mActivity.getSharedPreferences("preferences", 0);
        // Read once per attach, so the toolbar colour follows whatever theme was saved when the
        // fragment attached; "default" is used when no key is stored.
        strThemeKey = mPreference.getString("designTheme", "default");
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // レイアウト
        mRootView = inflater.inflate(R.layout.drawer_multi_fragment, container, false);
        return mRootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // In the framework lifecycle onCreateView has already run by this point, so mRootView is
        // available to setupToolbar.
        super.onActivityCreated(savedInstanceState);

        // フラグメント
        setupFragment();

        // カスタムツールバー
        setupToolbar();
    }

    /**
     * Called from outside to refresh whatever the drawer is currently showing; a missing fragment
     * or a missing tag falls back to a fresh tab list.
     */
    public void updateView() {

        boolean bolInvalid = false;
        if (mCurrentFragment == null) {
            bolInvalid = true;
        }
        else if (mCurrentFragment.getTag() == null) {
            bolInvalid = true;
        }

        if (bolInvalid) {

            // タブ
            createTabFragment();
        }
        else {

            // ドロワータブ
            if (mCurrentFragment.getTag().equals(DrawerTabFragment.class.getSimpleName())) {
                ((DrawerTabFragment) mCurrentFragment).updateListView();
            }

            // ドロワー履歴
            if (mCurrentFragment.getTag().equals(DrawerHistoryFragment.class.getSimpleName())) {
                ((DrawerHistoryFragment) mCurrentFragment).updateListView();
            }
        }
    }

    // フラグメント @ Tab
    private void setupFragment() {

        // タブ
        createTabFragment();
    }

    /**
     * Each call builds a new DrawerTabFragment, even when one is already showing, and replace()
     * removes the previous child from the frame layout.
     */
    private void createTabFragment() {
        FragmentManager mFragmentManager = this.getFragmentManager();
        if (mFragmentManager != null) {
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            if (mFragmentTransaction != null) {

                mCurrentFragment = new DrawerTabFragment();

                // The class simple name is used as the tag, and updateView matches on exactly this
                // value.
                mFragmentTransaction.replace(R.id.idDrawerMultiFragmentFrameLayout, mCurrentFragment, DrawerTabFragment.class.getSimpleName());
                mFragmentTransaction.commit();
            }
        }
    }

    // 閲覧履歴
    private void createHistoryFragment() {
        FragmentManager mFragmentManager = this.getFragmentManager();
        if (mFragmentManager != null) {
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            if (mFragmentTransaction != null) {

                mCurrentFragment = new DrawerHistoryFragment();

                // Tagged with its class simple name so updateView can recognise it and call
                // updateListView.
                mFragmentTransaction.replace(R.id.idDrawerMultiFragmentFrameLayout, mCurrentFragment, DrawerHistoryFragment.class.getSimpleName());
                mFragmentTransaction.commit();
            }
        }
    }

    // ウォッチャー
    private void createWatcherFragment() {
        FragmentManager mFragmentManager = this.getFragmentManager();
        if (mFragmentManager != null) {
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            if (mFragmentTransaction != null) {

                mCurrentFragment = new DrawerWatcherFragment();

                // Uses the same frame layout as the other two children, so at most one of the
                // three is attached at a time.
                mFragmentTransaction.replace(R.id.idDrawerMultiFragmentFrameLayout, mCurrentFragment, DrawerWatcherFragment.class.getSimpleName());
                mFragmentTransaction.commit();
            }
        }
    }

    // カスタムツールバー
    private void setupToolbar() {

        // ルートレイアウト
        mCustomToolbar = (LinearLayout) (mRootView.findViewById(R.id.idDrawerMultiFragmentCustomToolbar));
        // Clears any earlier buttons so that running this method again does not add a second row.
        mCustomToolbar.removeAllViews();

        // 背景色
        mCustomToolbar.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));

        // アイコンボタンのレイアウト
        final LinearLayout.LayoutParams layoutPrms = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutPrms.weight = 1;

        // 上下のパディング(共通)
        int intPadding = U.dpi2px(mActivity, 5);

        // ボタン01：タブ
        ImageButton btnTab = new ImageButton(mActivity);
        btnTab.setImageResource(R.drawable.menu_ico_drawer_toolbar_tab);
        btnTab.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // 背景
        btnTab.setBackgroundResource(R.drawable.bg_toolbar_button);

        btnTab.setPadding(0, intPadding, 0, intPadding);

        // リスナ
        btnTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 呼び出し
                createTabFragment();
            }
        });

        // ツールバーのレイアウトに追加
        mCustomToolbar.addView(btnTab, layoutPrms);

        // ボタン02：ログ
        ImageButton btnLog = new ImageButton(mActivity);
        btnLog.setImageResource(R.drawable.menu_ico_drawer_toolbar_history);
        btnLog.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // 背景
        btnLog.setBackgroundResource(R.drawable.bg_toolbar_button);

        btnLog.setPadding(0, intPadding, 0, intPadding);

        // リスナ
        btnLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 呼び出し
                createHistoryFragment();
            }
        });

        // ドロワーのレイアウトに追加
        mCustomToolbar.addView(btnLog, layoutPrms);

        // ボタン03：ウォッチャ
        ImageButton btnWatcher = new ImageButton(mActivity);
        btnWatcher.setImageResource(R.drawable.menu_ico_drawer_toolbar_watcher);
        btnWatcher.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // 背景
        btnWatcher.setBackgroundResource(R.drawable.bg_toolbar_button);

        btnWatcher.setPadding(0, intPadding, 0, intPadding);

        // リスナ
        btnWatcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createWatcherFragment();
            }
        });

        // ドロワーのレイアウトに追加
        mCustomToolbar.addView(btnWatcher, layoutPrms);

        // ボタン04：チェック
        ImageButton btnCheck = new ImageButton(mActivity);
        btnCheck.setImageResource(R.drawable.menu_ico_drawer_toolbar_check);
        btnCheck.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // 背景
        btnCheck.setBackgroundResource(R.drawable.bg_toolbar_button);

        btnCheck.setPadding(0, intPadding, 0, intPadding);

        // リスナ
        btnCheck.setOnClickListener(new View.OnClickListener() {
            // Only MainActivity, CatalogActivity and ThreadTabActivity are handled; with any other
            // host Activity the click does nothing.
            @Override
            public void onClick(View v) {

                // Activity
                if (mActivity instanceof MainActivity) {
                    ((MainActivity)mActivity).startThreadUpdateCheck();
                }
                if (mActivity instanceof CatalogActivity) {
                    ((CatalogActivity)mActivity).startThreadUpdateCheck();
                }
                if (mActivity instanceof ThreadTabActivity) {
                    ((ThreadTabActivity)mActivity).startThreadUpdateCheck();
                }
            }
        });

        // ドロワーのレイアウトに追加
        mCustomToolbar.addView(btnCheck, layoutPrms);

        // ボタン05：設定
        ImageButton btnSetting = new ImageButton(mActivity);
        btnSetting.setImageResource(R.drawable.menu_ico_drawer_toolbar_setting);
        btnSetting.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // 背景
        btnSetting.setBackgroundResource(R.drawable.bg_toolbar_button);

        btnSetting.setPadding(0, intPadding, 0, intPadding);

        // リスナ
        btnSetting.setOnClickListener(new View.OnClickListener() {
            // Same dispatch as the check button: each known host Activity type opens its own
            // settings screen, and other hosts are ignored.
            @Override
            public void onClick(View v) {

                // Activity
                if (mActivity instanceof MainActivity) {
                    ((MainActivity)mActivity).createAppSettingIntent();
                }
                if (mActivity instanceof CatalogActivity) {
                    ((CatalogActivity)mActivity).createAppSettingIntent();
                }
                if (mActivity instanceof ThreadTabActivity) {
                    ((ThreadTabActivity)mActivity).createAppSettingIntent();
                }
            }
        });

        // ドロワーのレイアウトに追加
        mCustomToolbar.addView(btnSetting, layoutPrms);
    }
}
