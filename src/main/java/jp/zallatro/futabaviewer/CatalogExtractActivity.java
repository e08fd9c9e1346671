/*
 * Shows the catalog extract-condition screen for one board, identified by the "strBoardKey" intent
 * extra. onCreate rejects a missing or empty key with a toast and finish. Otherwise it reads the
 * theme key, styles the window and action bar, and adds a CatalogExtractFragment that receives the
 * board key in its arguments. The menu's add and clear items forward to dialogs owned by that
 * fragment. The public setupTitle puts a count into the action bar title.
 */
package jp.zallatro.futabaviewer;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import catalog.CatalogExtractFragment;

import utility.U;

public class CatalogExtractActivity extends ActionBarActivity{
	
	
	private boolean bolDebug = false;

	
	private String strClassName = CatalogExtractActivity.class.getSimpleName();
	private String strBoardKey;
	private String strThemeKey;
	
	private ActionBar mActionBar;
	private FragmentTransaction mFragmentTransaction;
	private CatalogExtractFragment mCatalogExtractFragment;
	
	SharedPreferences mPreference;
	
	
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int intResId, boolean bolFirst){
		super.onApplyThemeResource(theme, intResId, bolFirst);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		U.log(strClassName, "onCreate()", bolDebug);
		super.onCreate(savedInstanceState);
		
		// 設定読み込み
		mPreference = getSharedPreferences("preferences", MODE_PRIVATE);
		
		// Bundle参照
		Intent intent = this.getIntent();
		if(intent != null){
			// ボード情報取得
			strBoardKey = intent.getStringExtra("strBoardKey");
		}
		
		// A missing key closes the screen and returns before any layout, action bar or fragment
		// setup.
		if(strBoardKey == null){
			// ボードキーが無い
			U.toast("キーがありません", this);
			finish();
			return;
		}
		
		// An empty key also shows a toast and closes the screen.
		if(strBoardKey.length() == 0){
			// ボードキーが不正
			U.toast("不正なキーです", this);
			finish();
		}
		
		
		// 設定読み込み
		setupConfig();
		
		// レイアウト読み込み
		setupTheme();
		
		// アクションバー読み込み
		setupActionBar();
		
		// フラグメント読み込み
		setupFragment();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu){
		
		// Activityにメニューリソースを適用
		getMenuInflater().inflate(R.menu.catalog_extract_menu, menu);
					
		return true;
	}
		
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item){
		
		// 戻る
		if(item.getOrder() == 0){
			finish();
		}
		
		// メニュー選択
		switch(item.getItemId()){
			case R.id.idMenuCatalogExtractAdd:
				// 条件追加
				mCatalogExtractFragment.createAddDialog();
				break;
				
			case R.id.idMenuCatalogExtractClear:
				// 条件削除
				mCatalogExtractFragment.createClearDialog();
				break;
					
		}
					
		return super.onOptionsItemSelected(item);
	}
	
	
	
	/**************************************************************************/
	// セットアップ
		
	// 設定セットアップ
	private void setupConfig(){
		// テーマキー取得
		strThemeKey = mPreference.getString("designTheme", "default");
	}
	
	// レイアウトセットアップ
	private void setupTheme(){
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
		setContentView(R.layout.activity_catalog_extract);
			
		// 背景設定
		LinearLayout ll = (LinearLayout)findViewById(R.id.idCatalogExtractLinearLayoutRoot);
		ll.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));
	}
	
	// アクションバーセットアップ
	private void setupActionBar(){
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
		
		if(getFragmentManager().findFragmentByTag(CatalogExtractFragment.class.getSimpleName()) == null){
			mCatalogExtractFragment = new CatalogExtractFragment();
			
			// The board key goes through the fragment's arguments, which the fragment manager
			// keeps with the fragment when it restores it.
			Bundle bundle = new Bundle();
			bundle.putString("strBoardKey", strBoardKey);
			mCatalogExtractFragment.setArguments(bundle);
			
			mFragmentTransaction.add(R.id.idCatalogExtractLinearLayoutRoot, mCatalogExtractFragment, CatalogExtractFragment.class.getSimpleName()).commit();
			
		} else {
			// If a fragment with this tag already exists, as after recreation, it is reused.
			mCatalogExtractFragment = (CatalogExtractFragment)getFragmentManager().findFragmentByTag(CatalogExtractFragment.class.getSimpleName());
		}
	}
	
	// タイトル設定
	public void setupTitle(int intCount){
		// The title is the label, a space, the count and "個"; for example, a count of 3 gives the
		// label followed by " 3個".
		getSupportActionBar().setTitle(getString(R.string.label_activity_catalog_extract) + " " + intCount + "個");
	}
	
}
