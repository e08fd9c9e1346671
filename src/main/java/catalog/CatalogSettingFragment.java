/*
 * Shows the catalog preference screen from R.xml.preference_catalog, stored in the
 * SharedPreferences file named "preferences". CatalogRefuseFragment reads its theme key from that
 * same file. Each ListPreference named in setSummary shows its current value followed by a unit.
 * Summaries are written once in onCreate and again whenever any preference in that file changes.
 * The change listener is registered in onResume and removed in onPause, so updates arrive only
 * while the screen is resumed.
 */
package catalog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class CatalogSettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private boolean bolDebug = false;
    private String strClassName = CatalogSettingFragment.class.getSimpleName();

    public CatalogSettingFragment() {
        U.log(strClassName, "constructor()", bolDebug);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before addPreferencesFromResource, so the inflated preferences load from and
        // save to the "preferences" file instead of the default file.
        getPreferenceManager().setSharedPreferencesName("preferences");
        addPreferencesFromResource(R.xml.preference_catalog);

        // サマリ設定
        setSummary();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {

        super.onResume();

        // 設定変更イベント登録
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {

        super.onPause();

        // 設定変更イベント削除
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 共通設定の値が更新された時のイベント
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // サマリ設定
        setSummary();
    }

    /**
     * サマリ設定
     */
    private void setSummary(){

        // 透過リスト
        ListPreference commonPrivacyAlpha = (ListPreference)getPreferenceScreen().findPreference("commonPrivacyAlpha");
        // Each key must exist in the XML; otherwise findPreference returns null and the setSummary
        // call throws. A null value means nothing is stored yet, so the fallback string is shown;
        // it changes only the summary text, not the saved value. ListPreference runs its summary
        // through String.format, so "%%" appears as a single percent sign, and a value of "20"
        // shows as 20%.
        commonPrivacyAlpha.setSummary(String.valueOf((commonPrivacyAlpha.getValue()!=null?commonPrivacyAlpha.getValue() : "20")) + "%%");

        // グリッドビュータイトル文字数
        ListPreference catalogGridViewTitleLength = (ListPreference)getPreferenceScreen().findPreference("catalogGridViewTitleLength");
        // Same fallback pattern as above: an unset value reads "4文字".
        catalogGridViewTitleLength.setSummary(String.valueOf((catalogGridViewTitleLength.getValue()!=null?catalogGridViewTitleLength.getValue() : "4")) + "文字");

        // グリッドビュータイトルフォントサイズ
        ListPreference catalogGridViewTitleFontSize = (ListPreference)getPreferenceScreen().findPreference("catalogGridViewTitleFontSize");
        catalogGridViewTitleFontSize.setSummary(String.valueOf((catalogGridViewTitleFontSize.getValue()!=null?catalogGridViewTitleFontSize.getValue() : "14")) + "sp");

        // グリッドビュー縦向き列数
        ListPreference catalogGridViewPortraitClmNum = (ListPreference)getPreferenceScreen().findPreference("catalogGridViewPortraitClmNum");
        catalogGridViewPortraitClmNum.setSummary(String.valueOf((catalogGridViewPortraitClmNum.getValue()!=null?catalogGridViewPortraitClmNum.getValue() : "5")) + "列");

        // グリッドビュー横向き列数
        ListPreference catalogGridViewLandscapeClmNum = (ListPreference)getPreferenceScreen().findPreference("catalogGridViewLandscapeClmNum");
        catalogGridViewLandscapeClmNum.setSummary(String.valueOf((catalogGridViewLandscapeClmNum.getValue()!=null?catalogGridViewLandscapeClmNum.getValue() : "7")) + "列");

        // リストビュータイトル文字数
        ListPreference catalogListViewTitleLength = (ListPreference)getPreferenceScreen().findPreference("catalogListViewTitleLength");
        catalogListViewTitleLength.setSummary(String.valueOf((catalogListViewTitleLength.getValue()!=null?catalogListViewTitleLength.getValue() : "4")) + "文字");

        // リストビュータイトルフォントサイズ
        ListPreference catalogListViewTitleFontSize = (ListPreference)getPreferenceScreen().findPreference("catalogListViewTitleFontSize");
        catalogListViewTitleFontSize.setSummary(String.valueOf((catalogListViewTitleFontSize.getValue()!=null?catalogListViewTitleFontSize.getValue() : "14")) + "sp");

        // リストビュー行数
        ListPreference catalogListViewLineNum = (ListPreference)getPreferenceScreen().findPreference("catalogListViewLineNum");
        catalogListViewLineNum.setSummary(String.valueOf((catalogListViewLineNum.getValue()!=null?catalogListViewLineNum.getValue() : "7")) + "行");

        // カタログ取得スレ数
        ListPreference catalogThreadSize = (ListPreference)getPreferenceScreen().findPreference("catalogThreadSize");
        // An unset thread count shows "300スレ". The other summaries follow the same pattern with
        // units such as 文字, sp, 列 and 行.
        catalogThreadSize.setSummary(String.valueOf((catalogThreadSize.getValue() != null ? catalogThreadSize.getValue() : "300")) + "スレ");

        // カタログ作成スレタイ長さ
        ListPreference catalogTitleLength = (ListPreference)getPreferenceScreen().findPreference("catalogTitleLength");
        catalogTitleLength.setSummary(String.valueOf((catalogTitleLength.getValue() != null ? catalogTitleLength.getValue() : "20")) + "文字");
    }
}
