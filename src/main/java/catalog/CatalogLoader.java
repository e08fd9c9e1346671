/*
 * Builds the catalog thread list for one board in the background and hands it to the catalog
 * activity. loadInBackground looks up the board, reads the catalog preferences and checks the
 * network type. It then makes two requests: a newest-first catalog request that gives the newest
 * thread number, and the real catalog request built from the user's sort and size settings.
 * getCatalogThreadDataList parses each table cell into a CatalogThreadData and applies the
 * extract, hide-URL and ignore-word lists from the database. It also writes old-thread flags and
 * reply counts back to the thread tabs. Errors are reported through strErrMsg and a toast, and the
 * result is an empty list.
 */
package catalog;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import board.BoardData;

import common.CookieManager;

import database.DatabaseQuery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zallatro.futabaviewer.CatalogActivity;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import thread.ThreadData;

import utility.D;
import utility.U;

/**
 * カタログローダー
 */
public class CatalogLoader
		extends AsyncTaskLoader<ArrayList<CatalogThreadData>> {

	/** デバッグフラグ */
	private boolean bolDebug = false;

	/** クラス名 */
	private String strClassName = CatalogLoader.class.getSimpleName();

	/** アクティビティ */
	private CatalogActivity mCatalogActivity = null;

	/** コンテキスト */
	private Context mContext;

    /** エラーメッセージ */
	public String strErrMsg;

	/** 板データクラス */
	private BoardData mBoardData = null;

	/** カタログスレッドデータ */
	private ArrayList<CatalogThreadData> arrData = null;

	/** 板キー */
	private String strBoardKey = "";

	/** ソート種別 */
	private int intSort = 0;

	/** カタログのスレッド数設定 */
	private int intThreadSize = 0;

	/** カタログのタイトル文字数設定 */
	private int intTitleLength = 0;

	/** エコ（軽量モード） */
	private boolean bolEco = false;

	/** モバイル通信時のみエコ（軽量モード）にする */
	private boolean bolMobileEco = false;

	/** NG有効切り替えスイッチ */
	private boolean bolNgEnable = true;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param strBoardKey 板キー
	 * @param intSort ソート種別
	 */
	public CatalogLoader(Context context, String strBoardKey, int intSort) {
		super(context);
		U.log(strClassName, "constructor()", bolDebug);

		// The context must be a CatalogActivity or this cast throws; the activity is used for the
		// database, preferences, system services and running code on the UI thread.
		mCatalogActivity = (CatalogActivity) context;
		mContext = context;

		this.strBoardKey = strBoardKey;
		this.intSort = intSort;
	}

	/**
	 * 実行（非同期）
	 */
	@Override
	public ArrayList<CatalogThreadData> loadInBackground() {

		// エラーメッセージ初期化
		strErrMsg = "";

		// 初期化
		arrData = new ArrayList<CatalogThreadData>();

		// データベース接続関連の初期化
		DatabaseQuery dbQuery = new DatabaseQuery(mCatalogActivity);

		// 板の情報取得
		mBoardData = dbQuery.getBoardDataByKey(strBoardKey);
		dbQuery.close();

		// An unknown board key yields an empty list without any network access.
		if (mBoardData.strKey == null) {
			// 板クラス作成の失敗
			return arrData;
		}

		// 設定情報の取得
		SharedPreferences sharedPreferences = mCatalogActivity.getSharedPreferences("preferences", Context.MODE_PRIVATE);

		this.bolEco = sharedPreferences.getBoolean("catalogEco", false);
        this.bolMobileEco = sharedPreferences.getBoolean("catalogMobileEco", false);
        // Both sizes are stored as strings, so a non-numeric value makes parseInt throw; with the
        // defaults they are 300 and 20.
        this.intThreadSize = Integer.parseInt(sharedPreferences.getString("catalogThreadSize", "300"));
        this.intTitleLength = Integer.parseInt(sharedPreferences.getString("catalogTitleLength", "20"));
        this.bolNgEnable = sharedPreferences.getBoolean("catalogNg", true);

		// モバイル通信時のみ軽量化フィルタの設定
		ConnectivityManager cm = (ConnectivityManager) mCatalogActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		// With no active network, eco stays at the stored preference.
		if (nInfo != null && nInfo.isConnected()) {
			// Mobile eco can only switch eco on, never off, so a stored eco setting of true holds
			// on any network.
			if ((nInfo.getTypeName().equals("MOBILE") || nInfo.getTypeName().equals("mobile")) && this.bolMobileEco) {
				this.bolEco = true;
			}
		}

		// 一番新しいスレッド番号の取得
		int intNewestThreadNo = getNewestThreadNo();

		// An empty string is the failure signal from getCatalogHtml, which has already set
		// strErrMsg to explain it.
		String strCatalogHtml = getCatalogHtml();
		if (strCatalogHtml.length() == 0) {
			// エラーメッセージなどが返ってきたときの処理
            mCatalogActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This method runs on a background thread, so the toast is posted to the UI
                    // thread.
                    U.toast(strErrMsg, mContext);
                }

            });
		} else {
			// 通常処理
			arrData = getCatalogThreadDataList(strCatalogHtml, intNewestThreadNo);
		}

		// The result is either the empty list from initialisation or the parsed, filtered list.
		return arrData;
	}

	/**
	 * 一番新しいスレッド番号取得
	 * @return int 一番新しいスレッド番号
	 */
	public int getNewestThreadNo() {
		// This stays 0 for a non-200 status, an exception or a page with no thread link; 0 turns
		// off old-thread marking later.
		int intReturn = 0;

		// カタログソートコード:1=最新順
		String strCatalogUrl = mBoardData.strUrl + "futaba.php?mode=cat&sort=1";
		// This request uses a fixed cxyl value, independent of the user's thread-size and
		// title-length settings.
		String strCookieCxyl = "1x1x0x0x1";

		try {
			HttpGet httpGet = new HttpGet(strCatalogUrl);
			httpGet.setHeader("Connection", "Keep-Alive");
			httpGet.addHeader("User-Agent", utility.D.CLIENT.USER_AGENT);

			// Cookie設定
			String strCloudflareId = CookieManager.getInstance().getCloudflareId();
			String strPtmt = CookieManager.getInstance().getPtmt();
			String strPostTime = CookieManager.getInstance().getPostTime();
			// Only non-empty stored cookie values are sent, each followed by "; ", so the cxyl
			// entry is always present.
			String strCookie = "";
			strCookie += "cxyl=" + strCookieCxyl + "; ";
			if (strCloudflareId.length() > 0) { strCookie += "__cfduid=" + strCloudflareId + "; "; }
			if (strPtmt.length() > 0) { strCookie += "ptmt=" + strPtmt + "; "; }
			if (strPostTime.length() > 0) { strCookie += "posttime=" + strPostTime + "; "; }
			httpGet.addHeader("Cookie", strCookie);

			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, D.VAL.HTTP.CLIENT.CATALOG.CONNECTION_TIME_OUT);
			HttpConnectionParams.setSoTimeout(httpParams, D.VAL.HTTP.CLIENT.CATALOG.SOCKET_TIME_OUT);
			HttpResponse response = httpClient.execute(httpGet);

			// ステータスコードが200以外の場合は中止する
			int intHttpStatus = response.getStatusLine().getStatusCode();
			// A non-200 status returns 0 quietly and leaves strErrMsg untouched.
			if (intHttpStatus != 200) { return intReturn; }

			// Set-Cookieがあれば取得する
			Header[] arrHeaders = response.getAllHeaders();
			// Cookies received here go into CookieManager, and getCatalogHtml reads them at call
			// time because it runs afterwards.
			for (Header header: arrHeaders) {
				if (header.getName().indexOf("Set-Cookie") != -1) {
					CookieManager.getInstance().parseCookie(header.getValue());
				}
			}

			// 返信されたHTMLを取得する
			String strHtml = getStringByResponse(response);

			// 改行を除去する
			strHtml = strHtml.replaceAll("\\n", "");

			// 最初に現れたスレッド番号を取得する
			Pattern patternHref = Pattern.compile("res/(\\d{1,20})\\.htm", Pattern.MULTILINE);
			Matcher matcherHref = patternHref.matcher(strHtml);
			// With sort=1 the first res link on the page is taken as the newest thread; the loop
			// stops after one match.
			while (matcherHref.find()) {
				intReturn = Integer.valueOf(matcherHref.group(1));
				break;
			}
		}
		catch (SocketTimeoutException e) {
			// Each failure is only logged, so the caller gets 0.
			e.printStackTrace();
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return intReturn;
	}

	/**
	 * カタログHTMLの取得
	 * @return strHtml カタログHTML文字列
	 */
	public String getCatalogHtml() {
		String strHtml = "";

		// The sort code comes from the constructor and is appended unchanged.
		String strCatalogUrl = mBoardData.strUrl + "futaba.php?mode=cat&sort=" + String.valueOf(this.intSort);
		// With the default settings of 300 threads and 20 title characters, this gives
		// "1x300x20x0x1".
		String strCookieCxyl = "1x" + this.intThreadSize + "x" + this.intTitleLength + "x0x1";

		try {
			HttpGet httpGet = new HttpGet(strCatalogUrl);
			httpGet.setHeader("Connection", "Keep-Alive");
			httpGet.addHeader("User-Agent", utility.D.CLIENT.USER_AGENT); 

			// Cookie設定
			String strCloudflareId = CookieManager.getInstance().getCloudflareId();
			String strPtmt = CookieManager.getInstance().getPtmt();
			String strPostTime = CookieManager.getInstance().getPostTime();
			String strCookie = "";
			strCookie += "cxyl=" + strCookieCxyl + "; ";
			if (strCloudflareId.length() > 0) { strCookie += "__cfduid=" + strCloudflareId + "; "; }
			if (strPtmt.length() > 0) { strCookie += "ptmt=" + strPtmt + "; "; }
			if (strPostTime.length() > 0) { strCookie += "posttime=" + strPostTime + "; "; }
			httpGet.addHeader("Cookie", strCookie);

			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, D.VAL.HTTP.CLIENT.CATALOG.CONNECTION_TIME_OUT);
			HttpConnectionParams.setSoTimeout(httpParams, D.VAL.HTTP.CLIENT.CATALOG.SOCKET_TIME_OUT);
			HttpResponse response = httpClient.execute(httpGet);

			// ステータスコードが200以外の場合は中止する
			int intHttpStatus = response.getStatusLine().getStatusCode();
			if (intHttpStatus != 200) {
				// This status text becomes the toast that loadInBackground shows.
				strErrMsg = "HTTP " + intHttpStatus + " Error";
				return strHtml;
			}

			// Set-Cookieがあれば取得する
			Header[] arrHeaders = response.getAllHeaders();
			for (Header header: arrHeaders) {
				if (header.getName().indexOf("Set-Cookie") != -1) {
					CookieManager.getInstance().parseCookie(header.getValue());
				}
			}

			// 返信されたHTMLを取得する
			strHtml = getStringByResponse(response);

			// 改行を除去する
			strHtml = strHtml.replaceAll("\\n", "");
		}
		catch (ConnectTimeoutException e) {
			// The timeout catches must come before the general Exception catch, or they would
			// never be reached.
			e.printStackTrace();
			strErrMsg = "接続タイムアウト";
		}
		catch (SocketTimeoutException e) {
			e.printStackTrace();
			strErrMsg = "通信タイムアウト";
		}
		catch (Exception e) {
			e.printStackTrace();
			// Some exceptions have a null message, so a fixed text is used instead.
			strErrMsg = e.getMessage() != null ? e.getMessage() : "通信エラー";
		}

		return strHtml;
	}

	@Override
	protected void onStartLoading() {
		// arrData is null only until the first loadInBackground run, so a later restart shows no
		// new load and a reload needs forceLoad.
		if (arrData == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// The activity is told on the UI thread before any running load is cancelled.
		mCatalogActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCatalogActivity.onLoaderStop();
			}
		});
		cancelLoad();
	}

	@Override
	public void deliverResult(ArrayList<CatalogThreadData> arrData) {
		// A result that arrives after reset is logged and dropped, not delivered.
		if (isReset()) {
			// ローダーの破棄が完了したときは、データを返却できない
			U.log(strClassName, "isReset()", bolDebug);
		} else {
			super.deliverResult(arrData);
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Reset also runs the stop path, so the activity is notified and the load is cancelled.
		onStopLoading();
	}

	/**
	 * レスを文字列に変換する
	 * @param response レスオブジェクト
	 * @return strText 変換結果
	 */
	private String getStringByResponse(HttpResponse response) {
		// This stays empty if reading fails, because it is only assigned after the whole body has
		// been read.
		String strText = "";

		try {
			// コンテントを取得する
			InputStream content = response.getEntity().getContent();

			// contentはInputStreamです。
			StringBuilder buf = new StringBuilder();
			String str;

			// shift-jisのBufferedReaderを取得する
			BufferedReader reader = new BufferedReader(new InputStreamReader(content, "Shift-JIS"));

			// 文字列に変換
			while ((str = reader.readLine()) != null) {
				// readLine drops line terminators, so the lines are joined with no separator.
				buf.append(str);
			}
			strText = buf.toString();

			// 後処理
			content.close();
			reader.close();
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return strText;
	}

	/**
	 * カタログスレッドデータ一覧の取得
	 * @param strHtml カタログHTML
	 * @param intNewestThreadNo 一番新しいスレッド番号
	 * @return ArrayList<CatalogThreadData> カタログスレッドデータ一覧
	 */
	private ArrayList<CatalogThreadData> getCatalogThreadDataList(String strHtml, int intNewestThreadNo) {
		// Loads the history, extract, hide and ignore lists once, and normalises words so each
		// match is a substring check that ignores case and width.
		ArrayList<CatalogThreadData> arrCatalogThreadDataList = new ArrayList<CatalogThreadData>();

		// データベース接続関連の初期化
		DatabaseQuery dbQuery = new DatabaseQuery(mCatalogActivity);

		// 履歴に登録されたスレッドURLリストを取得する
		ArrayList<ThreadData> arrThreadTabList = dbQuery.getThreadTabListForDrawer();
		ArrayList<String> arrVisitedList = new ArrayList<String>();
		for (ThreadData data: arrThreadTabList) {
			// Only URLs are kept, so a visited check is an exact URL comparison.
			arrVisitedList.add(data.strUrl);
		}

		// 抽出ワード取得
		ArrayList<CatalogExtractData> arrCatalogExtractList = dbQuery.getCatalogExtractListByBoardKey(strBoardKey);
		boolean bolCheckExtract = false;
		int intExtractCount = arrCatalogExtractList.size();
		if (intExtractCount > 0) {
			bolCheckExtract = true;

			// 検索向けに大文字化と正規化しておく（元の文字列はstrRawWordに保持）
			for (int intIndex = 0; intIndex < intExtractCount; intIndex++) {
				CatalogExtractData catalogExtractData = arrCatalogExtractList.get(intIndex);
				// The original spelling is kept so that strExtract can show the word as the user
				// typed it.
				catalogExtractData.strRawWord = catalogExtractData.strWord;
				// Uppercasing and then NFKC folds case and full-width forms, so "ａｂｃ" becomes
				// "ABC"; titles are normalised the same way before matching.
				catalogExtractData.strWord = Normalizer.normalize(catalogExtractData.strWord.toUpperCase(Locale.JAPAN), Normalizer.Form.NFKC);
				arrCatalogExtractList.set(intIndex, catalogExtractData);
			}
		}

		// 非表示URL取得
		ArrayList<CatalogRefuseData> arrCatalogRefuseList = dbQuery.getCatalogRefuseListByBoardKey(strBoardKey);
		boolean bolCheckRefuse = false;
		if (arrCatalogRefuseList.size() > 0) {
			bolCheckRefuse = true;
		}

		// 除外ワード取得
		ArrayList<CatalogIgnoreData> arrCatalogIgnoreList = dbQuery.getCatalogIgnoreListByBoardKey(strBoardKey);
		boolean bolCheckIgnore = false;
		int intIgnoreCount = arrCatalogIgnoreList.size();
		if (intIgnoreCount > 0) {
			bolCheckIgnore = true;

			// 検索向けに大文字化と正規化しておく
			for (int intIndex = 0; intIndex < intIgnoreCount; intIndex++) {
				CatalogIgnoreData catalogIgnoreData = arrCatalogIgnoreList.get(intIndex);
				catalogIgnoreData.strWord = Normalizer.normalize(catalogIgnoreData.strWord.toUpperCase(Locale.JAPAN), Normalizer.Form.NFKC);
				arrCatalogIgnoreList.set(intIndex, catalogIgnoreData);
			}
		}

		// NGが無効のときは非表示URL、除外ワードはどっちも無視する
		if (bolNgEnable == false) {
			// With NG off, hide-URL and ignore-word filtering is skipped, but extract-word
			// ordering still applies.
			bolCheckRefuse = false;
			bolCheckIgnore = false;
		}

		// 抽出ワードに合致したスレッドを先にして、それ以外のスレッドを最後にする
		ArrayList<CatalogThreadData> arrDataDelay = new ArrayList<CatalogThreadData>();

		// 取得先URLのドメインからsrcを補完するための設定
		String strBoardReplaceFrom = "";
		String strBoardReplaceTo = "";
		String[] arrUrlParse = mBoardData.strUrl.split("/");
		if (arrUrlParse.length > 3) {
			strBoardReplaceFrom = "/" + arrUrlParse[3] + "/";
			strBoardReplaceTo = arrUrlParse[0] + "/" + arrUrlParse[1] + "/" + arrUrlParse[2] + "/" + arrUrlParse[3] + "/";
		}

		// カタログHTML要素取得用パターン
		Pattern patternTd = Pattern.compile("<td>(.*?)</td>", Pattern.MULTILINE);
		Matcher matcherTd = patternTd.matcher(strHtml);
		Pattern patternSmall = Pattern.compile("<small>(.*?)</small>", Pattern.MULTILINE);
		Pattern patternFont = Pattern.compile(">(\\d{1,5})</font>", Pattern.MULTILINE);
		Pattern patternFontNews = Pattern.compile(">\\((\\d{1,5})\\)</font>", Pattern.MULTILINE);
		Pattern patternHref = Pattern.compile("res/(\\d{1,20})\\.htm", Pattern.MULTILINE);
		int intThreadNo = 0;

		// この値より数値の小さいスレッドにはoldを付与する
		int intBorderThreadNo = 0;
		if (mBoardData.intLimit > 0 && intNewestThreadNo > 0) {
			// Example: newest thread 1000 and limit 500 give a border of 1000 - 450 = 550, so
			// threads numbered below 550 are marked old.
			intBorderThreadNo = intNewestThreadNo - (mBoardData.intLimit * 9 / 10);
		}

		Pattern patternSrc = Pattern.compile("src='(.*?)'", Pattern.MULTILINE);

		// Each table cell is one thread; "." does not match line breaks, so the patterns rely on
		// the HTML having no newline characters.
		while (matcherTd.find()) {
			CatalogThreadData threadData = new CatalogThreadData();
			String strHtmlTd = matcherTd.group(1);
			String strHtmlSmall = "";

			// タイトル取得
			Matcher matcherSmall = patternSmall.matcher(strHtmlTd);
			if (matcherSmall.find()) {
				strHtmlSmall = matcherSmall.group(1);
			}
			// HTMLエンティティ文字列変換
			strHtmlSmall = StringEscapeUtils.unescapeHtml4(strHtmlSmall);
			// Entities are decoded first, then simple tags made of lowercase letters, digits and
			// attribute characters are removed from the title.
			threadData.strTitle = strHtmlSmall.replaceAll("<[a-z0-9/\\s=#\"\\-:;]+?>", "");

			// レス数取得
			String strHtmlFont = "";
			Matcher matcherFont = patternFont.matcher(strHtmlTd);
			// The reply count is taken as "N</font>", then as "(N)</font>", and otherwise as "0",
			// so strRes always holds digits.
			if (matcherFont.find()) {
				strHtmlFont = matcherFont.group(1);
			} else {
				matcherFont = patternFontNews.matcher(strHtmlTd);
				if (matcherFont.find()) {
					strHtmlFont = matcherFont.group(1);
				} else {
					// レス数取得失敗の場合は0
					strHtmlFont = "0";
				}
			}
			threadData.strRes = strHtmlFont;

			// URL取得
			String strHtmlHref = "";
			Matcher matcherHref = patternHref.matcher(strHtmlTd);
			if (matcherHref.find()) {
				// group(0) is the relative path, for example "res/123.htm", which is appended to
				// the board URL.
				strHtmlHref = matcherHref.group(0);

				// スレッド番号の保持
				intThreadNo = Integer.valueOf(matcherHref.group(1));
			}
			threadData.strUrl = mBoardData.strUrl + strHtmlHref;

			// サムネイルURL取得
			String strHtmlSrc = "";
			Matcher matcherSrc = patternSrc.matcher(strHtmlTd);
			if (matcherSrc.find()) {
				strHtmlSrc = matcherSrc.group(1);
			}
			// 先頭が//のときはhttp:を追加する
			if (strHtmlSrc.length() > 0 && strHtmlSrc.indexOf("//") == 0) {
				strHtmlSrc = "http:" + strHtmlSrc;
			}
			// URLがhttpからはじまっていないときは'/{ディレクトリ名}/'を置換する
			if (strHtmlSrc.length() > 0 && strHtmlSrc.indexOf("http") == -1) {
				strHtmlSrc = strHtmlSrc.replace(strBoardReplaceFrom, strBoardReplaceTo);
			}
			threadData.strSrc = strHtmlSrc;

			// エコ（軽量モード）のときは本来の解像度を使わない
			threadData.strSrc = (bolEco) ? threadData.strSrc.replace("thumb/", "cat/") : threadData.strSrc.replace("cat/", "thumb/");

			// oldの付与
			threadData.bolOld = false;
			if (intBorderThreadNo > 0) {
				// A thread is old only when a border was computed and its number is below that
				// border.
				threadData.bolOld = (intBorderThreadNo > intThreadNo) ? true : false;
			}

			// 検索向けに大文字化と正規化する（タイトルのみ）
			String strShapedTitle = Normalizer.normalize(threadData.strTitle.toUpperCase(Locale.JAPAN), Normalizer.Form.NFKC);

			// 抽出ワード合致チェック
			threadData.bolExtract = false;
			if (bolCheckExtract) {
				for (CatalogExtractData extractData: arrCatalogExtractList) {
					// Only the first matching extract word is recorded.
					if (strShapedTitle.indexOf(extractData.strWord) != -1) {
						/** 抽出ワードに合致した場合の処理 */
						threadData.bolExtract = true;
						threadData.strExtract = extractData.strRawWord;
						break;
					}
				}
			}

			// 非表示URL合致チェック
			if (bolCheckRefuse) {
				for (CatalogRefuseData refuseData: arrCatalogRefuseList) {
					// A hide entry matches any thread URL that contains it; clearing the URL keeps
					// the thread out of the list.
					if (threadData.strUrl.indexOf(refuseData.strUrl) != -1) {
						/** 非表示URLに合致した場合の処理 */
						threadData.strUrl = "";
						break;
					}
				}
			}

			// 除外ワード合致チェック
			if (bolCheckIgnore) {
				for (CatalogIgnoreData ignoreData: arrCatalogIgnoreList) {
					if (strShapedTitle.indexOf(ignoreData.strWord) != -1) {
						/** 除外ワードに合致した場合の処理 */
						threadData.strUrl = "";
						break;
					}
				}
			}

			// URLが取得できたときだけデータ追加する（除外ワードにひとつも合致していない）
			if (threadData.strUrl.length() != 0) {

				// 既読（履歴）チェック
				threadData.bolVisit = false;
				// Visited means an exact match with a thread tab URL taken from the history.
				if (arrVisitedList.indexOf(threadData.strUrl) != -1) {
					/** 履歴に存在する場合の処理 */
					threadData.bolVisit = true;
				}

				// 抽出ワードで合致したら先に
				if (threadData.bolExtract) {
					// Extract matches go first in page order, and the rest follow in page order.
					arrCatalogThreadDataList.add(threadData);
				} else {
					arrDataDelay.add(threadData);
				}

                // oldのときはスレッドタブにoldを設定する
                if (threadData.bolOld) {
                    // The old flag is written to the matching thread tab in the database, not only
                    // to the returned item.
                    dbQuery.updateThreadTabOldOnByUrl(threadData.strUrl);
                }

		    }
		}

		// 抽出ワードに合致しなかったスレッドを後から入れる
		arrCatalogThreadDataList.addAll(arrDataDelay);

		/* 保存済みのレス数情報のチェック */
		ArrayList<String> arrThreadTabUrlList = dbQuery.getThreadTabUrlListByBoardKey(strBoardKey);
		// Only URLs already saved as thread tabs are updated; strRes is always digits, so it
		// parses.
		for (CatalogThreadData data: arrCatalogThreadDataList) {
			if (arrThreadTabUrlList.indexOf(data.strUrl) != -1) {
				dbQuery.updateThreadTabResCheckByThreadUrl(data.strUrl, Integer.valueOf(data.strRes));
			}
		}

		// データベース切断
		dbQuery.close();

		// The database connection is closed before returning, so the caller receives plain data.
		return arrCatalogThreadDataList;
	}
}
