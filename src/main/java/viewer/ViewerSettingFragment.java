/*
 * Settings screen over the "preferences" shared-preferences file that keeps each list preference's
 * summary in step with its stored value. onAttach stores the activity, and onCreate then loads the
 * screen XML and fills the summaries. From onResume to onPause the fragment listens for changes
 * and rebuilds every summary on each change. onCreate needs mActivity, so it depends on onAttach
 * having run first.
 */
package viewer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class ViewerSettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	// デバックモードかどうかを判定
	private boolean bolDebug = false;

	// クラスの名前を取得
	private String strClassName = ViewerSettingFragment.class.getSimpleName();

	// メンバ変数
	SharedPreferences mPreference;
	private Activity mActivity;

	// コンストラクタ
	public ViewerSettingFragment()
	{
		U.log(strClassName, "constructor()", bolDebug);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity)
	{
		// 呼び出し元のアクティビティの参照を取得
		mActivity = activity;

		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before addPreferencesFromResource so the loaded preferences read and write the
		// "preferences" file, the same file ViewerToolbarFragment reads, instead of the default
		// one.
		getPreferenceManager().setSharedPreferencesName("preferences");

		// 設定画面（PreferenceActivity等）のレイアウト指定
		addPreferencesFromResource(R.xml.preference_viewer);

		// SharedPreferenceのインスタンスを取得
		mPreference = mActivity.getSharedPreferences("preferences", Activity.MODE_PRIVATE);

		// summaryを設定
		setSummary();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// summaryを設定
		setSummary();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Unregister the listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String strKey)
	{
		// The key is ignored: all three summaries are rebuilt on any change.
		setSummary();
	}

	/**
	 * Assumes the XML defines all three keys as ListPreferences, since each findPreference result
	 * is cast and used at once.
	 */
	private void setSummary()
	{
		// 表示される列数
		ListPreference galleryGridViewPortraitClmNum = (ListPreference)getPreferenceScreen().findPreference("galleryGridViewPortraitClmNum");
		// A null value, meaning nothing is stored and the XML sets no default, shows "5" only in
		// the label and writes nothing; a stored "4" gives "4列".
		String strPortraitClmNum = (galleryGridViewPortraitClmNum.getValue() != null) ? galleryGridViewPortraitClmNum.getValue() : "5";
		galleryGridViewPortraitClmNum.setSummary("" + strPortraitClmNum + "列");

		ListPreference galleryGridViewLandscapeClmNum = (ListPreference)getPreferenceScreen().findPreference("galleryGridViewLandscapeClmNum");
		String strLandscapeClmNum = (galleryGridViewLandscapeClmNum.getValue() != null) ? galleryGridViewLandscapeClmNum.getValue() : "7";
		galleryGridViewLandscapeClmNum.setSummary("" + strLandscapeClmNum + "列");

		// ビューワーでの画像プリロード設定
		ListPreference prefList = (ListPreference)getPreferenceScreen().findPreference("viewerPreloadMode");
		// A null value, or any value other than the three known keys, leaves the summary as "なし".
		String strSummary = "なし";
		if(prefList.getValue() != null)
		{
			if(prefList.getValue().equals("usually"))
			{
				strSummary = "常に利用する";
			}else if(prefList.getValue().equals("wifi"))
			{
				strSummary = "Wi-Fi回線のみ";
			}else if(prefList.getValue().equals("none"))
			{
				strSummary = "利用しない";
			}
		}
		prefList.setSummary(strSummary);
	}
}
