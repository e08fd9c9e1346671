/*
 * Shows license information through a LicenseFragment placed inside a themed activity. onCreate
 * loads the preferences, then setupTheme reads the theme key, colors the system bars and sets the
 * layout. setupActionBar configures the action bar, and setupFragment adds the fragment into the
 * root layout. The fragment is added only when the fragment manager does not already hold one with
 * its tag, so a recreated activity reuses the existing instance. Selecting any menu item, Up
 * included, closes the screen.
 */
package jp.zallatro.futabaviewer;

import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import common.LicenseFragment;

import utility.U;

public class LicenseActivity extends ActionBarActivity {
	
	// 各種オブジェクトの取得
	SharedPreferences mPreference;		// 設定の取得に使用
	private ActionBar mActionBar;
	/**
	 * Begun in setupFragment on every call but committed only when a new fragment is added.
	 */
	private FragmentTransaction mFragmentTransaction;
	/**
	 * Either a new instance or the one found by tag after recreation.
	 */
	private LicenseFragment mLicenseFragment;

	private String strThemeKey;			// テーマキー保存用


	/********************************************************************************
	ライフサイクル系メソッド
	********************************************************************************/
	/*
	 * アクティビティの生成
	 * @see android.support.v7.app.ActionBarActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 設定の取得
		mPreference = getSharedPreferences("preferences", 0);
		
		// テーマ、ウインドウ、レイアウトの設定
		setupTheme();

		// アクションバーの設定
		setupActionBar();

		// Fragmentのセットアップ
		setupFragment();

	}

	/********************************************************************************
	イベントハンドラ
	********************************************************************************/
	/*
	 * メニューアイテム選択時の処理
	 * @see android.support.v7.app.ActionBarActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// いずれのアイテムでもアクティビティを終了
		finish();

        // finish() has already run for every item, so this call only passes the selection on to
        // the base class.
        return super.onOptionsItemSelected(item);
	}

	/********************************************************************************
	内部メンバー定義
	********************************************************************************/

	/*
	 * テーマ設定とウインドウの設定
	 */
	private void setupTheme (){

		// テーマ設定を読み込み
		strThemeKey = mPreference.getString("designTheme","default");
		
		// ステータスバーカラーの設定
		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));

		// ナビゲーションバーカラーの設定
		if(mPreference.getBoolean("designNavigationBar", false))
			window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));
		
		// テーマの設定とアクティビティ画面の設定
		setTheme(U.getThemeRscIdByThemeKey(strThemeKey));
		// setTheme must come before setContentView for the layout to inflate with the theme; the
		// root layout found below also serves as the fragment container.
		setContentView(R.layout.activity_license);
		
		// 背景色の設定
		LinearLayout ll = (LinearLayout) findViewById(R.id.idLicenseLinearLayoutRoot);
		ll.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));
		
	}

	/*
	 * アクションバーの設定
	 */
	private void setupActionBar(){
		
		// アクションバーの設定
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);

		// ActionBarの影をなくす
		mActionBar.setElevation(0);
	}

	/*
	 * フラグメントのインスタンスを生成
	 */
	private void setupFragment(){

		// フラグメントのインスタンスの生成
		mFragmentTransaction = getFragmentManager().beginTransaction();
		// The fragment manager keeps added fragments when the activity is recreated, so this
		// lookup by the class's simple name stops a second copy from being stacked into the
		// layout.
		if(getFragmentManager().findFragmentByTag(LicenseFragment.class.getSimpleName()) == null){
			mLicenseFragment = new LicenseFragment();
			mFragmentTransaction.add(R.id.idLicenseLinearLayoutRoot, mLicenseFragment, LicenseFragment.class.getSimpleName());
			// Commit happens only in this branch; in the else branch the begun transaction is left
			// unused.
			mFragmentTransaction.commit();
		}
		else {
			// Reuses the instance the fragment manager restored under the same tag.
			mLicenseFragment = (LicenseFragment)getFragmentManager().findFragmentByTag(LicenseFragment.class.getSimpleName());
		}
	}


}
