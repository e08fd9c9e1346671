/*
 * Shows the app settings screen, built from R.xml.preference_app and stored in the "preferences"
 * file, which is the same file the backup import task writes. onCreate binds that file, loads the
 * XML, wires click handlers that forward to the hosting AppSettingActivity, and fills in the
 * summaries. onResume refreshes the summaries and listens for preference changes, and onPause
 * stops listening, so summaries follow changes only while the screen is resumed. A non-cancelable
 * waiting dialog can be shown and dismissed through this fragment.
 */
package common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import jp.zallatro.futabaviewer.AppSettingActivity;
import jp.zallatro.futabaviewer.R;

import utility.D;
import utility.U;

public class AppSettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Set in onAttach and cast to AppSettingActivity in each click handler, so any other host
	 * activity causes a ClassCastException on click.
	 */
	private Activity mActivity;
	/**
	 * Null whenever no waiting dialog is showing; closeWaitingDialog depends on this.
	 */
	private WaitingDialogFragment mDialogFragment;
	
	private boolean bolDebug = false;
	private String strClassName = AppSettingFragment.class.getSimpleName();

	public AppSettingFragment() {
		U.log(strClassName, "constructor()", bolDebug);

	}
	
	@Override
	public void onAttach(Activity activity) {
		mActivity = activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//プリファレンス保存ファイル名
		getPreferenceManager().setSharedPreferencesName("preferences");
		
		//プリファレンス読み込み
		addPreferencesFromResource(R.xml.preference_app);

		//クリックリスナ登録
		this.setupOnClickListener();
		
		//プリファレンス項目のサマリーを設定
		this.setSummary();

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//プリファレンス項目のサマリーを設定
		this.setSummary();

		// OnSharedPreferenceChangeListenerの登録
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// リスナーの解除
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String strKey) {
		//項目のサマリーを設定
		this.setSummary();
	}

	//クリックリスナを登録
	private void setupOnClickListener() {

		Preference prefIntentCatalogSettingActivity = findPreference("intentCatalogSettingActivity");
		prefIntentCatalogSettingActivity.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				
				((AppSettingActivity)mActivity).createCatalogSettingIntent();
				
				// Returning true marks the click as handled.
				return true;
			}
		});
		
		Preference prefIntentThreadSettingActivity = findPreference("intentThreadSettingActivity");
		prefIntentThreadSettingActivity.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				
				((AppSettingActivity)mActivity).createThreadSettingIntent();
				
				return true;
			}
		});

		Preference prefIntentViewerSettingActivity = findPreference("intentViewerSettingActivity");
		prefIntentViewerSettingActivity.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				
				((AppSettingActivity)mActivity).createViewerSettingIntent();
				
				return true;
			}
		});
		
		Preference dummyBackupSettingImport = getPreferenceScreen().findPreference("dummyBackupSettingImport");
		dummyBackupSettingImport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				((AppSettingActivity)mActivity).onClickBackupSettingImport();
				// Returning false leaves the click unconsumed after the activity has been told
				// about it.
				return false;
			}
		});

		Preference dummyBackupSettingExport = getPreferenceScreen().findPreference("dummyBackupSettingExport");
		dummyBackupSettingExport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				((AppSettingActivity)mActivity).onClickBackupSettingExport();
				return false;
			}
		});

		Preference dummyBackupKeywordImport = getPreferenceScreen().findPreference("dummyBackupKeywordImport");
		dummyBackupKeywordImport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				((AppSettingActivity)mActivity).onClickBackupKeywordImport();
				return false;
			}
		});

		Preference dummyBackupKeywordExport = getPreferenceScreen().findPreference("dummyBackupKeywordExport");
		dummyBackupKeywordExport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				((AppSettingActivity)mActivity).onClickBackupKeywordExport();
				return false;
			}
		});

		Preference commonAppVersion = getPreferenceScreen().findPreference("commonAppVersion");
		commonAppVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				((AppSettingActivity)mActivity).onClickAppVersion();
				return false;
			}
		});

	}

	//項目のサマリーを設定
	public void setSummary() {
		
		SharedPreferences mPreference = mActivity.getSharedPreferences("preferences", Activity.MODE_PRIVATE);
		
		String strBackupSettingImportDate = mPreference.getString("backupSettingImportDate", "");
		Preference dummyBackupSettingImport = getPreferenceScreen().findPreference("dummyBackupSettingImport");
		// An empty date leaves the summary as set in the XML, so a screen with no backup history
		// keeps its default text.
		if (strBackupSettingImportDate.length() > 0){
			dummyBackupSettingImport.setSummary(strBackupSettingImportDate);
		}
		
		String strBackupSettingExportDate = mPreference.getString("backupSettingExportDate", "");
		Preference dummyBackupSettingExport = getPreferenceScreen().findPreference("dummyBackupSettingExport");
		if (strBackupSettingExportDate.length() > 0){
			dummyBackupSettingExport.setSummary(strBackupSettingExportDate);
		}

		String strBackupKeywordImportDate = mPreference.getString("backupKeywordImportDate", "");
		Preference dummyBackupKeywordImport = getPreferenceScreen().findPreference("dummyBackupKeywordImport");
		if (strBackupKeywordImportDate.length() > 0){
			dummyBackupKeywordImport.setSummary(strBackupKeywordImportDate);
		}
		
		String strBackupKeywordExportDate = mPreference.getString("backupKeywordExportDate", "");
		Preference dummyBackupKeywordExport = getPreferenceScreen().findPreference("dummyBackupKeywordExport");
		if (strBackupKeywordExportDate.length() > 0){
			dummyBackupKeywordExport.setSummary(strBackupKeywordExportDate);
		}
		
		Preference commonAppVersion = findPreference("commonAppVersion");
		PackageManager pm = mActivity.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(mActivity.getPackageName(), 0);
			// Database version shown is D.DB.VERSION, not read from the database.
			String strSummary = info.versionName + " Database v" + D.DB.VERSION;
			commonAppVersion.setSummary(strSummary);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
	}

	public void createWaitingDialog() {
		mDialogFragment = new WaitingDialogFragment();
		// The user cannot dismiss the dialog with back or an outside tap; only closeWaitingDialog
		// removes it.
		mDialogFragment.setCancelable(false);
		mDialogFragment.setTargetFragment(AppSettingFragment.this, 0);
		mDialogFragment.show(getFragmentManager(), WaitingDialogFragment.class.getSimpleName());
	}

	public void closeWaitingDialog() {
		if (mDialogFragment != null) {
			// dismissAllowingStateLoss still works after the activity has saved its state, and
			// nulling the field makes a second call do nothing.
			mDialogFragment.dismissAllowingStateLoss();
			mDialogFragment = null;
		}
	}
	
}
