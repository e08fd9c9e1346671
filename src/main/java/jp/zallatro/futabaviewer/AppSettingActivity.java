/*
 * Hosts the app-wide settings screen and relays setting changes back to whichever screen opened
 * it. onCreate reads the "preferences" store, applies the theme, sets up the action bar and the
 * AppSettingFragment, records the launching activity, and sets a default result. Sub-setting
 * screens and the document pickers all return through onActivityResult. It relays a sub-screen's
 * result code only when the parent matches, and it hands picker URIs to one of four backup async
 * tasks. Each backup task opens the fragment's waiting dialog, and the matching onFinish callback
 * closes it after showing the task's message.
 */
package jp.zallatro.futabaviewer;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import common.AppSettingBackupKeywordExportAsyncTask;
import common.AppSettingBackupKeywordImportAsyncTask;
import common.AppSettingBackupSettingExportAsyncTask;
import common.AppSettingBackupSettingImportAsyncTask;
import common.AppSettingFragment;

import java.util.Random;

import utility.D;
import utility.U;

public class AppSettingActivity extends ActionBarActivity 
implements AppSettingBackupSettingExportAsyncTask.AppSettingBackupSettingExportAsyncTaskListener, AppSettingBackupSettingImportAsyncTask.AppSettingBackupSettingImportAsyncTaskListener, AppSettingBackupKeywordExportAsyncTask.AppSettingBackupKeywordExportAsyncTaskListener, AppSettingBackupKeywordImportAsyncTask.AppSettingBackupKeywordImportAsyncTaskListener{
	
	/*************************************************************************/
	// メンバ変数
	private boolean bolDebug = false;
	
	private String strClassName = AppSettingActivity.class.getSimpleName();
	/**
	 * Simple class name of the launching activity, copied from the "fromActivity" extra in
	 * setupBundle. It stays "" when the extra is absent, and then none of the relay checks in
	 * onActivityResult match.
	 */
	private String strParentActivity = "";
	private String strThemeKey;
	
	private ActionBar mActionBar;
	private FragmentTransaction mFragmentTransaction;
	private AppSettingFragment mAppSettingFragment;
	
	SharedPreferences mPreference;
	
	// バックアップ用リクエストコード
	final int BACKUP_SETTING_IMPORT = 100;
	/**
	 * Request codes 100 to 103 tag the four picker launches, so onActivityResult can route each
	 * returned URI to its own import or export task. They need to differ from each other so that
	 * each result reaches exactly one handler.
	 */
	final int BACKUP_SETTING_EXPORT = 101;
	final int BACKUP_KEYWORD_IMPORT = 102;
	final int BACKUP_KEYWORD_EXPORT = 103;
	
	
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
		
		// Bundleセットアップ
		setupBundle();
		
		// 初期リザルト
		setResult(D.VAL.INTENT.RESULT_CODE.APP_SETTING_COMPLETE);
	}
	
	/**************************************************************************/
	// リスナー
	
	// メニュー作成
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu){
		
		// Activityにメニューリソースを適用
		getMenuInflater().inflate(R.menu.app_setting_menu, menu);
					
		return true;
	}
	
	// インテント結果処理
	@Override
	protected void onActivityResult(int intRequestCode, int intResultCode, Intent intent){
		super.onActivityResult(intRequestCode, intResultCode, intent);
		
		// カタログ処理
		if(strParentActivity.equals(CatalogActivity.class.getSimpleName()) == true){
			if(intResultCode == D.VAL.INTENT.RESULT_CODE.CATALOG_SETTING_COMPLETE){
				// 設定変更を返す
				setResult(D.VAL.INTENT.RESULT_CODE.CATALOG_SETTING_COMPLETE);
			}
		}
		
		// スレッドタブ処理
		if(strParentActivity.equals(ThreadTabActivity.class.getSimpleName()) == true){
			if(intResultCode == D.VAL.INTENT.RESULT_CODE.THREAD_SETTING_COMPLETE){
				// 設定変更を返す
				setResult(D.VAL.INTENT.RESULT_CODE.THREAD_SETTING_COMPLETE);
			}
		}
		
		// ビューアー処理
		if(strParentActivity.equals(ViewerActivity.class.getSimpleName()) == true){
			if(intResultCode == D.VAL.INTENT.RESULT_CODE.VIEWER_SETTING_COMPLETE){
				// 設定変更を返す
				setResult(D.VAL.INTENT.RESULT_CODE.VIEWER_SETTING_COMPLETE);
			}
		}
		
		// バックアップ設定インポート
		if(intRequestCode == BACKUP_SETTING_IMPORT
		&& intResultCode == RESULT_OK){
			Uri uri = intent.getData();
			startBackupSettingImport(uri);
		}
		
		// バックアップ設定エクスポート
		if(intRequestCode == BACKUP_SETTING_EXPORT
		&& intResultCode == RESULT_OK){
			Uri uri = intent.getData();
			startBackupSettingExport(uri);
		}
		
		// バックアップキーワードインポート
		if(intRequestCode == BACKUP_KEYWORD_IMPORT
		&& intResultCode == RESULT_OK){
			Uri uri = intent.getData();
			startBackupKeywordImport(uri);
		}
		
		// バックアップキーワードエクスポート
		if(intRequestCode == BACKUP_KEYWORD_EXPORT
		&& intResultCode == RESULT_OK){
			Uri uri = intent.getData();
			startBackupKeywordExport(uri);
		}
		
		super.onActivityResult(intRequestCode, intResultCode, intent);
	}
	
	// メニュー選択
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item){
		// 戻る
		if(item.getOrder() == 0){
			finish();
		}
						
		// メニュー選択
		switch(item.getItemId()){
			case R.id.idMenuCommonChangeLog:
				// アプリ更新履歴
				Intent i = new Intent(this, ChangeLogActivity.class);
				startActivity(i);
				break;
			case R.id.idMenuCommonStore:
				// アプリストア
				Uri uri = Uri.parse("market://details?id=jp.zallatro.futabaviewer");
				Intent i2 = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i2);
				break;
			case R.id.idMenuCommonHelp:
				// ヘルプ
				Intent i3 = new Intent(this, HelpActivity.class);
				startActivity(i3);
				break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**************************************************************************/
	// セットアップ
	
	// テーマセットアップ
	private void setupTheme(){
		// テーマキー取得
		strThemeKey = mPreference.getString("designTheme", "default");
			
		// ステータスバーカラーの変更
		Window window = getWindow();
		// This flag lets the window paint the system bars, which setStatusBarColor and
		// setNavigationBarColor need in order to take effect.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));
					
		// ナビゲーションバーカラーの変更
		if(mPreference.getBoolean("designNavigationBar", false)){
			window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));
		}
		
		// レイアウト読み込み
		setTheme(U.getThemeRscIdByThemeKey(strThemeKey));
		setContentView(R.layout.activity_app_setting);
		
		// 背景設定
		LinearLayout ll = (LinearLayout)findViewById(R.id.idAppSettingLinearLayoutRoot);
		// This root layout is also the container that setupFragment adds the fragment into, so
		// setContentView must run before setupFragment.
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
		
		// The lookup by tag means a recreated activity reuses the fragment already restored,
		// instead of adding a second copy. Either branch leaves mAppSettingFragment pointing at
		// the fragment on screen.
		if(getFragmentManager().findFragmentByTag(AppSettingFragment.class.getSimpleName()) == null){
			mAppSettingFragment = new AppSettingFragment();
			mFragmentTransaction.add(R.id.idAppSettingLinearLayoutRoot, mAppSettingFragment, AppSettingFragment.class.getSimpleName()).commit();
			
		} else {
			mAppSettingFragment = (AppSettingFragment)getFragmentManager().findFragmentByTag(AppSettingFragment.class.getSimpleName());
		}
	}
	
	// Bundleセットアップ
	private void setupBundle(){
		// 起動元Activityをチェック
		Intent intent = getIntent();
		if(intent != null){
			String strActivityName = intent.getStringExtra("fromActivity");
			if(strActivityName != null){
				strParentActivity = strActivityName;
			}
		}
		
	}
	
	/**************************************************************************/
	// 設定画面の作成
	// カタログ
	public void createCatalogSettingIntent(){
		// All three sub-screens use the FROM_APP_SETTING request code. Their result codes come
		// back to onActivityResult, which relays them according to strParentActivity.
		Intent intent = new Intent(this, CatalogSettingActivity.class);
		startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.FROM_APP_SETTING);
	}
	// スレッド一覧
	public void createThreadSettingIntent(){
		Intent intent = new Intent(this, ThreadSettingActivity.class);
		startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.FROM_APP_SETTING);
	}
	// ビューアー
	public void createViewerSettingIntent(){
		Intent intent = new Intent(this, ViewerSettingActivity.class);
		startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.FROM_APP_SETTING);
	}
	
	
	
 	/**************************************************************************/
 	// 設定ファイルのインポート・エクスポート
 	
	// バックアップ設定インポート開始
 	public void onClickBackupSettingImport(){
 		// Lets the user pick one openable file of any MIME type. The URI returns under
 		// BACKUP_SETTING_IMPORT.
 		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
 		intent.addCategory(Intent.CATEGORY_OPENABLE);
 		intent.setType("*/*");
 		startActivityForResult(intent, BACKUP_SETTING_IMPORT);
 	}
 	
 	// バックアップ設定インポート実行
 	private void startBackupSettingImport(Uri uri){
 		// Runs the import off the UI thread. This activity implements the import listener, so
 		// onFinishBackupSettingImportAsyncTask receives the outcome message. The waiting dialog
 		// opens right after execute and is closed in that callback.
 		AppSettingBackupSettingImportAsyncTask task = new AppSettingBackupSettingImportAsyncTask();
 		task.setArgument(this, this, uri);
 		task.execute();
 		
 		if(mAppSettingFragment != null) mAppSettingFragment.createWaitingDialog();
 	}
 	
 	// バックアップ設定インポート完了
 	@Override
 	public void onFinishBackupSettingImportAsyncTask(String strMessage){
 		// Shows the task's message, refreshes the fragment's summaries so imported values appear,
 		// then closes the waiting dialog. The null checks skip the fragment steps when no fragment
 		// reference is held.
 		U.createSimpleDialog(getFragmentManager(), "", strMessage);
 		if(mAppSettingFragment != null) mAppSettingFragment.setSummary();
 		if(mAppSettingFragment != null) mAppSettingFragment.closeWaitingDialog();
 	}
 	
    // バックアップ設定エクスポート開始
 	public void onClickBackupSettingExport(){
 		// Export asks for a directory tree rather than a single file. The tree URI returns under
 		// BACKUP_SETTING_EXPORT and is handed to the export task.
 		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
 		startActivityForResult(intent, BACKUP_SETTING_EXPORT);	
 	}
 	
 	// バックアップ設定エクスポート実行
 	private void startBackupSettingExport(Uri uri){
 		// Follows the same pattern as the import: the task reports back through
 		// onFinishBackupSettingExportAsyncTask, which closes the dialog opened here.
 		AppSettingBackupSettingExportAsyncTask task = new AppSettingBackupSettingExportAsyncTask();
 		task.setArgument(this, this, uri);
 		task.execute();
 		
 		if(mAppSettingFragment != null) mAppSettingFragment.createWaitingDialog();
 	}
 	
 	
 	// バックアップ設定エクスポート完了
 	@Override
 	public void onFinishBackupSettingExportAsyncTask(String strMessage){
 		U.createSimpleDialog(getFragmentManager(), "", strMessage);
 		if(mAppSettingFragment != null) mAppSettingFragment.setSummary();
 		if(mAppSettingFragment != null) mAppSettingFragment.closeWaitingDialog();
 	}
 	 	
 	// バックアップキーワードインポート開始
 	public void onClickBackupKeywordImport(){
 		// The keyword import uses the same any-type file picker as the settings import, but with
 		// its own request code, so its result reaches startBackupKeywordImport.
 		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
 		intent.addCategory(Intent.CATEGORY_OPENABLE);
 		intent.setType("*/*");
 		startActivityForResult(intent, BACKUP_KEYWORD_IMPORT);
 	}
 	// バックアップキーワードインポート実行
 	private void startBackupKeywordImport(Uri uri){
 		// The keyword import task calls back onFinishBackupKeywordImportAsyncTask, which refreshes
 		// summaries and closes this waiting dialog.
 		AppSettingBackupKeywordImportAsyncTask task = new AppSettingBackupKeywordImportAsyncTask();
 		task.setArgument(this, this, uri);
 		task.execute();
 		
 		if(mAppSettingFragment != null) mAppSettingFragment.createWaitingDialog();
 	}
 	
 	// バックアップキーワードインポート完了
 	@Override
 	public void onFinishBackupKeywordImportAsyncTask(String strMessage){
 		U.createSimpleDialog(getFragmentManager(), "", strMessage);
 		if(mAppSettingFragment != null) mAppSettingFragment.setSummary();
 		if(mAppSettingFragment != null) mAppSettingFragment.closeWaitingDialog();
 	}
 	
 	// バックアップキーワードエクスポート開始
 	public void onClickBackupKeywordExport(){
 		// The keyword export picks a directory tree, like the settings export, under
 		// BACKUP_KEYWORD_EXPORT.
 		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
 		startActivityForResult(intent, BACKUP_KEYWORD_EXPORT);	
 	}
 	
 	// バックアップキーワードエクスポート実行
 	private void startBackupKeywordExport(Uri uri){
 		// The keyword export task's message arrives in onFinishBackupKeywordExportAsyncTask, which
 		// closes the dialog opened here.
 		AppSettingBackupKeywordExportAsyncTask task = new AppSettingBackupKeywordExportAsyncTask();
 		task.setArgument(this, this, uri);
 		task.execute();
 		
 		if(mAppSettingFragment != null) mAppSettingFragment.createWaitingDialog();
 	}
 	
 	// バックアップキーワードエクスポート完了
 	@Override
	public void onFinishBackupKeywordExportAsyncTask(String strMessage){
 		U.createSimpleDialog(getFragmentManager(), "", strMessage);
 		if(mAppSettingFragment != null) mAppSettingFragment.setSummary();
 		if(mAppSettingFragment != null) mAppSettingFragment.closeWaitingDialog();
 	}
 	
 	
 	/**************************************************************************/
 	// バージョン情報選択
 	public void onClickAppVersion(){
 		String[] strMessage = {
 			"エンジョイ＆エキサイティング",
			"ペイパーキャノーーーン！",
			"肩が赤い",
			"完成してるの初めて見た",
			"こいつ、動くぞ・・・",
			"ツァ",
			"なんか寒くね！？",
			"念レス成功",
			"よしなに",
			"やよエな",
			"ねないこだれだ",
			"タキシードクイズ",
			"しもんきん",
			"ワグナス！",
			"教授！！これはいったい？"
 		};
 		
 		// nextInt(length) returns 0 to 14 for the 15 messages, so any index drawn is valid. A new
 		// Random is created on each tap.
 		int intIndex = new Random().nextInt(strMessage.length);
 		U.createSimpleDialog(getFragmentManager(), "", strMessage[intIndex]);
 	}
 	
} // クラスの終了
