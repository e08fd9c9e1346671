/*
 * Lets the user choose or clear the directory used for downloads, stored as a URI string under
 * "commonDownLoadDirUri". startDownloadActionOpen opens the system tree picker with request code
 * 100. onActivityResult passes the returned URI to registerSaveDirUri. That method keeps the
 * folder only if it can be both read and written, takes a persistable grant, saves the URI, and
 * refreshes the fragment's summary. startDownloadReset overwrites the stored value directly.
 */
package jp.zallatro.futabaviewer;

import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import common.AppStorageSettingFragment;

import utility.U;

public class AppStorageSettingActivity extends ActionBarActivity{
	
	/*************************************************************************/
	// メンバ変数
	private boolean bolDebug = false;
	
	private String strClassName = AppStorageSettingActivity.class.getSimpleName();
	private String strThemeKey;
	
	private ActionBar mActionBar;
	private FragmentTransaction mFragmentTransaction;
	private AppStorageSettingFragment mFragment;
	
	SharedPreferences mPreference;
	
	
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int intResId, boolean bolFirst){
		super.onApplyThemeResource(theme, intResId, bolFirst);
	}
	
	
	/**************************************************************************/
	// ライフサイクル
	@Override
	protected void onCreate(Bundle savedInstanceState){
		U.log(strClassName, "onCreate()", bolDebug);
		super.onCreate(savedInstanceState);
		
		// 設定読み込み
		mPreference = getSharedPreferences("preferences", MODE_PRIVATE);
		
		// レイアウト読み込み
		setupTheme();
		
		// アクションバーセットアップ
		setupActionbar();
				
		// フラグメント読み込み
		setupFragment();
	}
	
	/**************************************************************************/
	// リスナー
		
	// インテント結果処理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		// Only results for request code 100, the tree picker started in startDownloadActionOpen,
		// are handled. A cancelled pick or a result without a URI is ignored.
		if(requestCode == 100
		&& resultCode == RESULT_OK
		&& data != null
		&& data.getData() != null){
			// URI取得
	        Uri uri = data.getData();
	        
	        // 処理実行
	        registerSaveDirUri(uri);
			
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// メニュー選択
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item){
		// 戻る
		finish();

		return super.onOptionsItemSelected(item);
	}
	
	
	
	/**************************************************************************/
	// ディレクトリ指定
	
	// 書き込み権限のあるディレクトリか
	private void registerSaveDirUri(Uri uri){
		// This branch is reached only by other callers, since onActivityResult already filters out
		// a null URI.
		if(uri == null){
			U.toast("フォルダ指定が渡されませんでした", this);
			
		} else {
			// アクセス取得
			DocumentFile doc = DocumentFile.fromTreeUri(this, uri);
			// A folder is accepted only if it is both readable and writable. Otherwise a toast is
			// shown and the stored directory is left unchanged.
			if(doc.canRead() && doc.canWrite()){
				// アクセス権の永続化
				ContentResolver resolver = this.getContentResolver();
				int modeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
				// Taking the persistable read/write grant keeps access across app and device
				// restarts, so the URI saved next can still be opened later.
				resolver.takePersistableUriPermission(uri, modeFlags);
				
				// ディレクトリ保存
				SharedPreferences.Editor editor = mPreference.edit();
				editor.putString("commonDownLoadDirUri", uri.toString());
				// commit writes synchronously, so the value is stored before the fragment summary
				// is refreshed.
				editor.commit();
				
				// 更新
				if(mFragment != null) mFragment.updateSummary();
			
			} else {
				U.toast("このフォルダは利用できません", this);
			}
		}
	}
	
	
	
	/**************************************************************************/
	// セットアップ
				
	// テーマセットアップ
	private void setupTheme(){
		// テーマキー取得
		strThemeKey = mPreference.getString("designTheme", "default");
			
		// ステータスバーカラーの変更
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));
					
		// ナビゲーションバーカラーの変更
		if(mPreference.getBoolean("designNavigationBar", false)){
			window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));
		}
		
		// レイアウト読み込み
		setTheme(U.getThemeRscIdByThemeKey(strThemeKey));
		setContentView(R.layout.activity_app_storage_setting);
		
		// 背景設定
		LinearLayout ll = (LinearLayout)findViewById(R.id.idAppStorageSettingLinearLayoutRoot);
		ll.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));
	}
	
	// アクションバーセットアップ
	private void setupActionbar(){
		// アクションバー取得
		mActionBar = getSupportActionBar();
		
		// ホームボタンを表示
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		// アイコンを表示
		mActionBar.setDisplayShowHomeEnabled(true);
		
		// 影無し
		mActionBar.setElevation(0.0f);
	}
	
	// フラグメントセットアップ
	private void setupFragment(){
		mFragmentTransaction = getFragmentManager().beginTransaction();
		
		if(getFragmentManager().findFragmentByTag(AppStorageSettingFragment.class.getSimpleName()) == null){
			// Created only when no fragment with this tag exists; after recreation, the restored
			// fragment is picked up instead, so the summary updates reach the one on screen.
			mFragment = new AppStorageSettingFragment();
			mFragmentTransaction.add(R.id.idAppStorageSettingLinearLayoutRoot, mFragment, AppStorageSettingFragment.class.getSimpleName()).commit();
			
		} else {
			mFragment = (AppStorageSettingFragment)getFragmentManager().findFragmentByTag(AppStorageSettingFragment.class.getSimpleName());
		}
	}

	
	
	/**************************************************************************/
	// ダウンロード先変更
	
	// ディレクトリ選択開始
	public void startDownloadActionOpen(){
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Uses the same request code 100 that onActivityResult checks for.
        startActivityForResult(intent, 100);
 	}
	
	// ディレクトリ選択リセット
	public void startDownloadReset(){
		SharedPreferences.Editor editor = mPreference.edit();
		// Overwrites the stored URI with an empty string and refreshes the summary. Any grant
		// taken earlier in registerSaveDirUri is not released here.
		editor.putString("commonDownLoadDirUri", "");
		editor.commit();
		
		// 更新
		if(mFragment != null) mFragment.updateSummary();
	}
	
	
}
