/*
 * Shows the design settings screen, backed by the "preferences" shared-preferences file, and keeps
 * each item's summary text in step with its stored value. Summaries are rebuilt on create, on
 * resume, after any change to a key outside the theme group, and when the host calls
 * updateSummary. A change to the theme, navigation bar or tab selector location instead shows a
 * toast and notifies the listener given to setArgument. Tapping the custom font item opens
 * AppDesignSettingCustomFontMenuDialogFragment with this fragment as its target, and this fragment
 * forwards the dialog's button callbacks to the hosting AppDesignSettingActivity.
 */
package common;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import jp.zallatro.futabaviewer.AppDesignSettingActivity;
import jp.zallatro.futabaviewer.R;

import utility.U;

/**
 * 設定画面のデザイン画面
 */
public class AppDesignSettingFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
            AppDesignSettingCustomFontMenuDialogFragment.AppDesignSettingCustomFontMenuDialogClickListener {
    /**
     * Set only through setArgument. onSharedPreferenceChanged calls it without a null check, so
     * setArgument must run before any of the three theme keys can change.
     */
    private AppDesignSettingFragmentListener mCallback;
    private boolean bolDebug                = false;
    private String strClassName             = AppDesignSettingFragment.class.getSimpleName();

    public interface AppDesignSettingFragmentListener {
        public void onChangeDesign();
    }

    /**
     * コンストラクタ
     */
    public AppDesignSettingFragment() {
        U.log(strClassName, "constructor()", bolDebug);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prefarencesからデータを入力
        getPreferenceManager().setSharedPreferencesName("preferences");
        // The file name must be set before this call so that the inflated items read and write the
        // same "preferences" file that setSummary and AppInitialize use.
        addPreferencesFromResource(R.xml.preference_design);

        // Listener設定
        setupOnClickListener();

        setSummary();
    }

    @Override
    public void onResume() {
        super.onResume();
        // setSummary runs again first to pick up values changed while paused. The change listener
        // is then registered here and unregistered in onPause, so callbacks arrive only while the
        // screen is in the foreground.
        setSummary();

        // preferencesのlistenerをセット
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // preferencesからlistenerをリリース
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String strKey) {
        // 画面テーマ系
        if (strKey.equals("designTheme") || strKey.equals("designNavigationBar") || strKey.equals("designTabSelectorLocation")) {
            U.toast("画面の再描画時に反映されます", getActivity());
            mCallback.onChangeDesign();
        } else {
            setSummary();
        }
    }

    /**
     * 親となるActivityに呼び出すFragmentの参考をセットする
     * @param callback
     */
    public void setArgument(AppDesignSettingFragmentListener callback) {
        this.mCallback = callback;
    }

    /**
     * サマリの設定
     */
    private void setSummary() {
        // preference取得
        SharedPreferences mPreference = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // 画面テーマ
        ListPreference designTheme = (ListPreference) getPreferenceScreen().findPreference("designTheme");
        // The summary stays "-" when the list has no value. Any value not matched below, including
        // "default", keeps the default label. The checks are separate ifs, but they compare
        // against distinct strings, so at most one of them matches.
        String strThemeSummary = "-";
        if (designTheme.getValue() != null) {
            strThemeSummary = "デフォルト";
            if (designTheme.getValue().equals("mono")) {
                strThemeSummary = "モノクローム";
            }
            if (designTheme.getValue().equals("futaba")) {
                strThemeSummary = "ふたば";
            }
            if (designTheme.getValue().equals("blue")) {
                strThemeSummary = "アオいいよね";
            }
            if (designTheme.getValue().equals("pink")) {
                strThemeSummary = "ピンクは○○";
            }
            if (designTheme.getValue().equals("black")) {
                strThemeSummary = "ブラック";
            }
        }
        designTheme.setSummary(strThemeSummary);

        // ロード画面
        ListPreference designLoading = (ListPreference) getPreferenceScreen().findPreference("designLoading");
        String strLoadingSummary = "-";
        // Every value other than "icon" gets the default label, so an unknown stored value is also
        // shown as default.
        if (designLoading.getValue() != null) {
            if (designLoading.getValue().equals("icon")) {
                strLoadingSummary = "アイコン";
            } else {
                strLoadingSummary = "デフォルト";
            }
        }
        designLoading.setSummary(strLoadingSummary);

        // カスタムフォント
        Preference designCustomFont = getPreferenceScreen().findPreference("dummyCustomFont");
        // The custom font item stores no value of its own, so its summary is read from the
        // designCustomFontName key. A missing key and an empty string both show the default label.
        String strCustomFontSummary = mPreference.getString("designCustomFontName", "デフォルト");
        if (strCustomFontSummary.length() == 0) strCustomFontSummary = "デフォルト";
        designCustomFont.setSummary(strCustomFontSummary);

        // タブセレクタモード
        ListPreference designTabSelectorMode = (ListPreference) getPreferenceScreen().findPreference("designTabSelectorLocation");
        String strDesignTabSelectorModeSummary = "-";
        // Only "above" has its own label. Any other non-null value is shown as overlapping the
        // toolbar.
        if (designTabSelectorMode.getValue() != null) {
            if (designTabSelectorMode.getValue().equals("above")) {
                strDesignTabSelectorModeSummary = "ツールバーの上";
            } else {
                strDesignTabSelectorModeSummary = "ツールバーに重ねる";
            }
        }
        designTabSelectorMode.setSummary(strDesignTabSelectorModeSummary);
    }

    /**
     * 表示更新
     */
    public void updateSummary() {
        // Public entry point so the host can rebuild every summary on demand.
        setSummary();
    }

    /**
     * 設定項目のOnClickListenerのセット
     */
    private void setupOnClickListener() {
        Preference pref;

        // カスタムフォント
        pref = findPreference("dummyCustomFont");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogFragment fragment = new AppDesignSettingCustomFontMenuDialogFragment();
                // Setting this fragment as the target, with request code 0, is what lets the
                // dialog's getTargetFragment reach the two callbacks below. Returning true marks
                // the click as handled.
                fragment.setTargetFragment(AppDesignSettingFragment.this, 0);
                fragment.show(getFragmentManager(), AppDesignSettingCustomFontMenuDialogFragment.class.getSimpleName());
                return true;
            }
        });
    }

    @Override
    public void onClickCustonFontMenuSelect() {
        // The cast is unchecked, so this fragment must be hosted by AppDesignSettingActivity;
        // otherwise a ClassCastException is thrown.
        AppDesignSettingActivity activity = (AppDesignSettingActivity)getActivity();
        activity.startCustomFontActionOpen();
    }

    @Override
    public void onClickCustonFontMenuReset() {
        // Same hosting requirement as above; the reset itself is done by the activity.
        AppDesignSettingActivity activity = (AppDesignSettingActivity)getActivity();
        activity.resetCustomFont();
    }
}
