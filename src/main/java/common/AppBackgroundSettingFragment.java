/*
 * Settings screen for two background thread checks, loaded from preference_background into the
 * "preferences" file. It keeps each ListPreference summary matched to its stored value and shows a
 * caution dialog when either check is set to "usually". The change listener is registered in
 * onResume and removed in onPause, so a change made while the screen is not showing raises no
 * dialog. setSummary also runs in onCreate and onResume to show values that were changed while the
 * listener was off.
 */
package common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import jp.zallatro.futabaviewer.R;

import utility.U;

/**
 * 設定：バックグラウンド処理設定フラグメントです。
 * @see PreferenceFragment
 * @see SharedPreferences.OnSharedPreferenceChangeListener
 */
public class AppBackgroundSettingFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    private boolean bolDebug = false;
    private String strClassName = AppBackgroundSettingFragment.class.getSimpleName();

    /** コンストラクタです。 */
    public AppBackgroundSettingFragment() {
        U.log(strClassName, "constructor()", bolDebug);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 設定ファイルの名前を変更し、設定ファイルを読み込む
        getPreferenceManager().setSharedPreferencesName("preferences");
        // This must come after setSharedPreferencesName, so the preferences loaded here read and
        // write the "preferences" file and not the default one.
        addPreferencesFromResource(R.xml.preference_background);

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
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Unregistering here balances the registration in onResume, so a paused screen does not
        // react to changes or try to show dialogs.
        super.onPause();
        // アプリ設定画面の変更リスナを解除
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /** 設定項目の変更リスナです。 */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String strKey) {
        // スレッド存在確認
        if (strKey.equals("backgroundThreadExistCheck")) {
            // A missing value reads as "none". Only "usually" shows the caution, so choosing
            // "wifi" or "none" just updates the summary.
            if (sharedPreferences.getString(strKey, "none").equals("usually")) {
                // 注意事項を表示
                createThreadExistCheckAlertDialogFragment();
            }
        }
        // スレッド更新確認
        if (strKey.equals("backgroundThreadUpdateCheck")) {
            // The same rule as the existing-thread check: only a change to "usually" shows this
            // caution.
            if (sharedPreferences.getString(strKey, "none").equals("usually")) {
                // 注意事項を表示
                createThreadUpdateCheckAlertDialogFragment();
            }
        }
        // サマリを設定
        setSummary();
    }

    /** 設定のサマリ設定を行います。 */
    private void setSummary() {
        // スレッド存在確認のサマリを設定
        ListPreference prefExistList = (ListPreference)getPreferenceScreen().findPreference("backgroundThreadExistCheck");
        // The fallback shown when there is no value or when the value is not one of the three
        // known ones. "wifi", for example, becomes "Wi-Fi回線のみ".
        String strSummary = "なし";
        // The null check avoids calling equals on an unset preference. The findPreference call
        // above must find the key in preference_background, or the cast result is null.
        if (prefExistList.getValue() != null) {
            if (prefExistList.getValue().equals("usually")) {
                strSummary = "常に確認する";
            } else if (prefExistList.getValue().equals("wifi")) {
                strSummary = "Wi-Fi回線のみ";
            } else if (prefExistList.getValue().equals("none")) {
                strSummary = "利用しない";
            }
        }
        prefExistList.setSummary(strSummary);

        // スレッド更新確認のサマリを設定
        ListPreference prefUpdateList = (ListPreference)getPreferenceScreen().findPreference("backgroundThreadUpdateCheck");
        // Reset so that the first preference's text cannot carry over to the second.
        strSummary = "なし";
        if (prefUpdateList.getValue() != null) {
            if (prefUpdateList.getValue().equals("usually")) {
                strSummary = "常に確認する";
            } else if (prefUpdateList.getValue().equals("wifi")) {
                strSummary = "Wi-Fi回線のみ";
            } else if (prefUpdateList.getValue().equals("none")) {
                strSummary = "利用しない";
            }
        }
        prefUpdateList.setSummary(strSummary);
    }

    /** スレッド存在確認の注意アラートダイアログを作成・表示します。 */
    private void createThreadExistCheckAlertDialogFragment() {
        ThreadExistCheckAlertDialogFragment fragment = new ThreadExistCheckAlertDialogFragment();
        // The class's simple name is used as the fragment tag.
        fragment.show(getFragmentManager(), ThreadExistCheckAlertDialogFragment.class.getSimpleName());
    }

    /** スレッド更新確認の注意アラートダイアログを作成・表示します。 */
    private void createThreadUpdateCheckAlertDialogFragment() {
        ThreadUpdateCheckAlertDialogFragment fragment = new ThreadUpdateCheckAlertDialogFragment();
        fragment.show(getFragmentManager(), ThreadUpdateCheckAlertDialogFragment.class.getSimpleName());
    }

    /** スレッド存在確認用アラートダイアログフラグメントです。 */
    public static class ThreadExistCheckAlertDialogFragment extends DialogFragment {
        /**
         * A public static nested class, so the framework can recreate this dialog through its
         * no-argument constructor after a configuration change.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog =  new AlertDialog.Builder(getActivity())
                    .setTitle("注意事項")
                    .setMessage(getString(R.string.preference_background_thread_exist_check_alert))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // The handler is empty. AlertDialog buttons dismiss the dialog by default,
                        // so pressing OK only closes it.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
            return dialog;
        }

    }

    /** スレッド更新確認用アラートダイアログフラグメントです。 */
    public static class ThreadUpdateCheckAlertDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Built the same way as the existing-thread dialog, with only the message string
            // resource different.
            Dialog dialog =  new AlertDialog.Builder(getActivity())
                    .setTitle("注意事項")
                    .setMessage(getString(R.string.preference_background_thread_update_check_alert))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
            return dialog;
        }

    }
}
