/*
 * Shows the network preference screen and keeps three cache server status summaries in step with
 * stored values. onCreate points the preference manager at the "preferences" file before inflating
 * the XML, so these items share the file MainActivity opens by the same name. setSummary runs on
 * create, on each resume and on every preference change while resumed.
 */
package common;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import jp.zallatro.futabaviewer.R;

/**
 * 設定：通信設定フラグメントです。
 * キャッシュサーバーの利用設定と、CacheServerStatusAsyncTask が保存したサーバー状態を表示します。
 */
public class AppNetworkSettingFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** コンストラクタです。 */
    public AppNetworkSettingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 設定ファイルの名前を変更し、設定ファイルを読み込む
        getPreferenceManager().setSharedPreferencesName("preferences");
        addPreferencesFromResource(R.xml.preference_network);
        setSummary();
    }

    @Override
    public void onResume() {
        super.onResume();
        setSummary();
        // Registered only while resumed and removed in onPause, so summaries update live when a
        // status value is written during display, and no listener outlives the visible screen.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String strKey) {
        setSummary();
    }

    /** キャッシュサーバーの状態をサマリに表示します。 */
    private void setSummary() {
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        String strDate = preferences.getString("networkCacheServerCheckDate", "");
        // An empty check date means no check result is stored, so the status reads 未確認 whatever
        // the availability flag holds. Otherwise the flag picks 利用可能 or 利用不可. Example: date ""
        // with available true still shows 未確認.
        findPreference("networkCacheServerStatus").setSummary(strDate.length() == 0 ? "未確認"
                : preferences.getBoolean("networkCacheServerAvailable", false) ? "利用可能" : "利用不可");
        findPreference("networkCacheServerStatusMessage").setSummary(preferences.getString("networkCacheServerMessage", ""));
        findPreference("networkCacheServerStatusCheckDate").setSummary(strDate);
    }
}
