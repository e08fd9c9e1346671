/*
 * Shows a help page built from the bundled help.html in a WebView, colored to match the user's
 * chosen theme. onCreate reads the preferences and the theme key, then sets up the theme, the
 * action bar and the WebView in that order. setupWebView needs the layout that setupTheme
 * inflates, and getHelpHtml needs strThemeKey, so neither can run earlier. The options menu opens
 * the change log screen or the store listing.
 */
package jp.zallatro.futabaviewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import utility.U;

public class HelpActivity extends ActionBarActivity {
	
	// 各種オブジェクトの取得
	SharedPreferences mPreference;		// 設定の取得に使用
	private ActionBar mActionBar;

	/**
	 * Assigned in onCreate before any setup method runs; setupTheme and getHelpHtml both read it,
	 * and a null here would make the equals() checks in getHelpHtml throw.
	 */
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

		// 設定とテーマ設定の読み込み
		mPreference = getSharedPreferences("preferences", 0);
		// Falls back to "default" when the preference has never been saved.
		strThemeKey = mPreference.getString("designTheme","default");
		
		// テーマ、ウインドウ、レイアウトの設定
		setupTheme();

		// アクションバーの設定
		setupActionBar();

		// Webビューのセットアップ
		setupWebView();

	}

	/********************************************************************************
	イベントハンドラ
	********************************************************************************/

	/*
	 * オプションメニュー
	 * @see android.support.v7.app.ActionBarActivity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// XMLでの定義を反映
		getMenuInflater().inflate(R.menu.help_menu, menu);

		// Returning true lets the inflated menu be shown.
		return true;
	}

	/*
	 * メニューアイテム選択時の処理
	 * @see android.support.v7.app.ActionBarActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// オーダーが0のアイテムの場合は終了
		if(item.getOrder() == 0)
			finish();

		// The order-0 check above calls finish() without returning, so the switch and the super
		// call below still run for that item.
		switch (item.getItemId()) {

			// 変更履歴の表示
			case R.id.idMenuCommonChangeLog:
				Intent intentChangeLog = new Intent(this, ChangeLogActivity.class);
				startActivity(intentChangeLog);

				break;

			// Google Playストアの起動
			case R.id.idMenuCommonStore:
				// The market: scheme URI is handed to whatever app handles ACTION_VIEW for it.
				Uri uri = Uri.parse("market://details?id=jp.zallatro.futabaviewer");
				Intent intentStart = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intentStart);

				break;

		}

        // Reached for every item, including ones the switch handled, so the base class also sees
        // each selection.
        return super.onOptionsItemSelected(item);
	}

	/********************************************************************************
	内部メンバー定義
	********************************************************************************/

	/*
	 * テーマ設定とウインドウの設定
	 */
	private void setupTheme (){

		// ステータスバーカラーの設定
		Window window = this.getWindow();
		// setStatusBarColor only takes effect when the window draws the system bar backgrounds, so
		// this flag must be added first.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));

		// ナビゲーションバーカラーの設定
		if(mPreference.getBoolean("designNavigationBar", false))
			window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));
		
		// テーマの設定とアクティビティ画面の設定
		setTheme(U.getThemeRscIdByThemeKey(strThemeKey));
		// setTheme is called before setContentView so the layout inflates with the chosen theme's
		// attributes; findViewById below depends on this layout being set.
		setContentView(R.layout.activity_help);
		
		// 背景色の設定
		LinearLayout ll = (LinearLayout) findViewById(R.id.idHelpLinearLayoutRoot);
		// The root layout's background comes from a resource picked for the theme key.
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
	 * WebViewによる表示エリアの設定
	 */
	private void setupWebView(){
		
		// Found in the layout set by setupTheme; the base URL passed to loadDataWithBaseURL below
		// lets relative image paths in help.html resolve to drawable resources.
		WebView webView = (WebView) findViewById(R.id.idHelpWebView);

		// WebViewの初期設定
		webView.setInitialScale(100);					// 初期のスケールを100%に設定
		webView.setVerticalScrollBarEnabled(true);		// 縦方向のスクロールバーを表示

		// MIMEタイプはtext/html。文字コードはUTF-8
		
		// WebViewにHTMLを書き込み（HTMLファイルから呼び出し）
		webView.loadDataWithBaseURL(
				"file:///android_res/drawable/",		// オプション:相対パスの画像のベースURL設定
				getHelpHtml(), "text/html","UTF-8",null);

		// WebSettingsクラスの指定
		WebSettings webSettings = webView.getSettings();

		// ページ幅の調整
		webSettings.setLoadWithOverviewMode( false );
		webSettings.setUseWideViewPort( false );		// Viewportタグを無視
		
		// 画像とキャッシュの利用
		webSettings.setBlockNetworkImage( false );		// 画像の読み込みを許可
		webSettings.setBuiltInZoomControls( false );	// ズーム機能を非表示
		webSettings.setAppCacheEnabled( true );			// キャッシュを有効にする
		
		// WebViewClientオブジェクトを作成
		webView.setWebViewClient( new WebViewClient() {
		});

		// WebChromeClientを設定（プログレスの表示は行わない）
		webView.setWebChromeClient( new WebChromeClient() {
			// ページの読み込み率を更新
			@Override
			public void onProgressChanged(WebView view, int progress) {
			}
		});
	
	}

	/*
	 * ヘルプのHTMLファイルをロード
	 */
	private String getHelpHtml(){

		// Both are kept outside the try so the finally block can close whatever was opened, even
		// if the read fails midway.
		InputStream inputStream = null;
		BufferedReader reader = null;
		String strText = "";
		try {
			// The asset is decoded with the platform default charset, since the InputStreamReader
			// is given none.
			inputStream = this.getAssets().open("help.html");
			reader = new BufferedReader(new InputStreamReader(inputStream));

			String lineBuffer;
			while ((lineBuffer = reader.readLine()) != null) {
				// Each line is rejoined with "\n", so the result ends with a trailing newline.
				strText += lineBuffer + "\n";
			}
		} catch(Exception e){
			// Any failure discards text already read and shows this fixed message as the page
			// instead.
			strText = "読み込みに失敗しました";
		} finally {
			try {
				if(inputStream != null)
					inputStream.close();
				if(reader != null)
					reader.close();
			} catch (Exception e) {
				// A failure while closing also replaces text that was read completely.
				strText = "読み込みに失敗しました";
			}
		}
		
		// テーマに合わせてカラーコードを置き換え
		if(strThemeKey.equals("default"))
			;
		// Each theme key replaces every occurrence of the literal "#009688" in the HTML; "default"
		// and any unlisted key leave it as it is. For example, key "blue" turns "#009688" into
		// "#03a9f4".
		if(strThemeKey.equals("mono"))
			strText = strText.replace("#009688","#222222");
		if(strThemeKey.equals("futaba"))
			strText = strText.replace("#009688","#542d24");
		if(strThemeKey.equals("blue"))
			strText = strText.replace("#009688","#03a9f4");
		if(strThemeKey.equals("pink"))
			strText = strText.replace("#009688","#e91e63");
		if(strThemeKey.equals("black"))
			strText = strText.replace("#009688","#222222");
		
		// Returns either the recolored HTML or the error message.
		return strText;

	}

}
