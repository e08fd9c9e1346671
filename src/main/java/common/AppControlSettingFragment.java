/*
 * Settings screen for volume-key and long-tap behaviour, loaded from preference_control into the
 * "preferences" file. On every change to any key it rewrites the summaries of four ListPreferences
 * to name the chosen action. The listener is registered in onResume and removed in onPause, and
 * setSummary also runs in onCreate and onResume so the screen shows values changed while it was
 * not listening.
 */
package common;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import jp.zallatro.futabaviewer.R;

import utility.U;

/**
 * 設定：アプリ動作設定フラグメントです。
 * @see PreferenceFragment
 * @see SharedPreferences.OnSharedPreferenceChangeListener
 */
public class AppControlSettingFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    private boolean bolDebug = false;
    private String strClassName = AppControlSettingFragment.class.getSimpleName();

    /** コンストラクタです。 */
    public AppControlSettingFragment() {
        U.log(strClassName, "constructor()", bolDebug);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 設定ファイルの名前を変更し、設定ファイルを読み込む
        getPreferenceManager().setSharedPreferencesName("preferences");
        // This must come after setSharedPreferencesName, so the preferences loaded here use the
        // "preferences" file.
        addPreferencesFromResource(R.xml.preference_control);

        // サマリを設定
        setSummary();
    }

    @Override
    public void onResume() {
        // Summaries are refreshed before the listener is registered, because values may have
        // changed while this screen was paused.
        super.onResume();
        // サマリを設定
        setSummary();

        // アプリ設定画面の変更リスナを登録
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Removing the listener here balances the registration in onResume, so a paused screen
        // does not rewrite its summaries.
        super.onPause();
        // アプリ設定画面の変更リスナを解除
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /** 設定項目の変更リスナです。 */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String strKey) {
        // サマリを設定
        setSummary();
    }

    /** 設定のサマリ設定を行います。 */
    private void setSummary() {
        // カタログ：ボリュームキーのサマリを設定
        ListPreference controlCatalogVolumeKey = (ListPreference)getPreferenceScreen().findPreference("controlCatalogVolumeKey");
        // Any change to any key rebuilds all four summaries. Each one starts from "何もしない", which
        // is also shown for a missing or unrecognised value.
        String strCatalogVolumeKeySummary = "何もしない";
        // Each key looked up here must exist in preference_control. Otherwise findPreference gives
        // null and getValue throws.
        if (controlCatalogVolumeKey.getValue() != null) {
            if (controlCatalogVolumeKey.getValue().equals("none")) {
                strCatalogVolumeKeySummary = "何もしない";
            } else if (controlCatalogVolumeKey.getValue().equals("screen")) {
                strCatalogVolumeKeySummary = "スクロール";
            }
        }
        controlCatalogVolumeKey.setSummary(strCatalogVolumeKeySummary);

        // カタログ：ロングタップのサマリを設定
        ListPreference controlCatalogLongTap = (ListPreference)getPreferenceScreen().findPreference("controlCatalogLongTap");
        // Five values are recognised here. For example, "ng" shows "NGスレッドに登録".
        String strCatalogLongTapSummary = "何もしない";
        if (controlCatalogLongTap.getValue() != null) {
            if (controlCatalogLongTap.getValue().equals("none")) {
                strCatalogLongTapSummary = "何もしない";
            } else if (controlCatalogLongTap.getValue().equals("menu")) {
                strCatalogLongTapSummary = "選択メニュー";
            } else if (controlCatalogLongTap.getValue().equals("ng")) {
                strCatalogLongTapSummary = "NGスレッドに登録";
            } else if (controlCatalogLongTap.getValue().equals("del")) {
                strCatalogLongTapSummary = "delを送信する";
            } else if (controlCatalogLongTap.getValue().equals("add")) {
                strCatalogLongTapSummary = "タブに追加する";
            }
        }
        controlCatalogLongTap.setSummary(strCatalogLongTapSummary);

        // スレッド：ボリュームキーのサマリを設定
        ListPreference controlThreadVolumeKey = (ListPreference)getPreferenceScreen().findPreference("controlThreadVolumeKey");
        // The same "screen" value has different text here, "1画面分スクロール", than for the catalog
        // volume key.
        String strThreadVolumeKeySummary = "何もしない";
        if (controlThreadVolumeKey.getValue() != null) {
            if (controlThreadVolumeKey.getValue().equals("none")) {
                strThreadVolumeKeySummary = "何もしない";
            } else if (controlThreadVolumeKey.getValue().equals("response")) {
                strThreadVolumeKeySummary = "1レス分スクロール";
            } else if (controlThreadVolumeKey.getValue().equals("screen")) {
                strThreadVolumeKeySummary = "1画面分スクロール";
            } else if (controlThreadVolumeKey.getValue().equals("thread")) {
                strThreadVolumeKeySummary = "スレッドの切り替え";
            }
        }
        controlThreadVolumeKey.setSummary(strThreadVolumeKeySummary);

        // タブ選択：ロングタップのサマリを設定
        ListPreference controlTabSelectorLongTap = (ListPreference)getPreferenceScreen().findPreference("controlTabSelectorLongTap");
        // Six values are recognised here. For example, "close" shows "スレを閉じる".
        String strTabSelectorLongTapSummary = "何もしない";
        if (controlTabSelectorLongTap.getValue() != null) {
            if (controlTabSelectorLongTap.getValue().equals("none")) {
                strTabSelectorLongTapSummary = "何もしない";
            } else if (controlTabSelectorLongTap.getValue().equals("menu")) {
                strTabSelectorLongTapSummary = "選択メニュー";
            } else if (controlTabSelectorLongTap.getValue().equals("check")) {
                strTabSelectorLongTapSummary = "更新の確認";
            } else if (controlTabSelectorLongTap.getValue().equals("reload")) {
                strTabSelectorLongTapSummary = "再読み込み";
            } else if (controlTabSelectorLongTap.getValue().equals("post")) {
                strTabSelectorLongTapSummary = "レスを書き込む";
            } else if (controlTabSelectorLongTap.getValue().equals("close")) {
                strTabSelectorLongTapSummary = "スレを閉じる";
            }
        }
        // The last of the four summaries. A new ListPreference needs its own block here before its
        // summary will reflect its value.
        controlTabSelectorLongTap.setSummary(strTabSelectorLongTapSummary);

    }
}
