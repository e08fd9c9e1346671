/*
 * Shows the thread-view settings screen, backed by the shared "preferences" file, and keeps five
 * list entries' summaries showing their current value with a unit. onAttach stores the Activity,
 * and onCreate loads the preference XML and fills the summaries. Once resumed, the fragment
 * listens for preference changes and refreshes every summary on each change.
 */
package thread;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class ThreadSettingFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	// 呼び元アクティビティ
	private Activity mActivity;

	// プリヘレンス
	SharedPreferences mPreference;

	// デバッグ
	private boolean bolDebug = false;
	private String strClassName = ThreadSettingFragment.class.getSimpleName();

	/**
	 * コンストラクタ
	 */
	public ThreadSettingFragment() {
		U.log(strClassName, "constructor()", bolDebug);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		// Stored here because onAttach runs before onCreate, which reads preferences through this
		// Activity.
		mActivity = activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before addPreferencesFromResource so the entries read and write the same
		// "preferences" file used elsewhere instead of the default one.
		getPreferenceManager().setSharedPreferencesName("preferences");
		addPreferencesFromResource(R.xml.preference_thread);
		mPreference = mActivity.getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		setSummary();
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		setSummary();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Any key change rebuilds all five summaries, not only the changed one.
		setSummary();
	}

	private void setSummary() {
		// Each key must exist in R.xml.preference_thread; when a list has no stored value, the
		// text shows the fallback number given here.
		ListPreference commonPrivacyAlpha = (ListPreference) getPreferenceScreen()
				.findPreference("commonPrivacyAlpha");
		// ListPreference treats its summary as a format string, so the doubled percent sign
		// displays as a single one, e.g. "20%".
		commonPrivacyAlpha.setSummary((commonPrivacyAlpha.getValue() != null ? commonPrivacyAlpha
				.getValue() : "20") + "%%");
		ListPreference threadFontSize = (ListPreference) getPreferenceScreen()
				.findPreference("threadFontSize");
		threadFontSize.setSummary((threadFontSize.getValue() != null ? threadFontSize
				.getValue() : "14") + "sp");
		ListPreference threadThumbSize = (ListPreference) getPreferenceScreen()
				.findPreference("threadThumbSize");
		threadThumbSize.setSummary((threadThumbSize.getValue() != null ? threadThumbSize
				.getValue() : "250") + "dp");
		ListPreference threadExtractSoudane = (ListPreference) getPreferenceScreen()
				.findPreference("threadExtractSoudaneNum");
		threadExtractSoudane.setSummary((threadExtractSoudane.getValue() != null ? threadExtractSoudane
				.getValue() : "3") + "件");
		ListPreference threadExtractQuote = (ListPreference) getPreferenceScreen()
				.findPreference("threadExtractQuoteNum");
		threadExtractQuote.setSummary((threadExtractQuote.getValue() != null ? threadExtractQuote
				.getValue() : "3") + "件");
	}
}
