/*
 * Checks the user's active threads for new replies and stale states in the background, and reports
 * three flags to a listener. In forced mode it first runs the same 404 existence check as the
 * exist-check task. It then walks the update-checker thread list and calls getRecentResCount for
 * each active thread. That method resolves the board (cached per board key), downloads and parses
 * the board catalog once per board URL, and records the reply count found for the thread. It also
 * marks a thread old when its number falls below a border derived from getNewestThreadNo. The
 * three HashMaps are per-run caches shared by those calls, so one task instance serves a single
 * execute.
 */
package background;

import android.content.Context;
import android.os.AsyncTask;

import board.BoardData;

import catalog.CatalogThreadData;

import database.DatabaseQuery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import thread.ThreadData;

import utility.D;
import utility.U;

public class BackgroundThreadUpdateCheckAsyncTask extends AsyncTask<Void, Integer, Void> {
	
	private boolean bolDebug = false;
	private String strClassName = BackgroundThreadUpdateCheckAsyncTask.class.getSimpleName();
	
	// リスナ
	public interface BackgroundThreadUpdateCheckAsyncTaskListener {
		public void onBackgroundThreadUpdateCheckAsyncTaskFinish(boolean bolForce, boolean bolUpdate, boolean bolRefresh);
	}
	private BackgroundThreadUpdateCheckAsyncTaskListener mCallback; 
	
	// コンテキスト
	private Context mContext;
	
	// フラグ
	private boolean bolForce; // 強制モード
	/**
	 * Set when at least one thread has more replies than stored; bolRefresh is also set by dead or
	 * old threads.
	 */
	boolean bolUpdate = false; // 更新があったかどうか
	boolean bolRefresh = false; // スレリストを更新する
	
	// 格納変数
	private HashMap<String, BoardData> arrBoardKey2BoardDataList = new HashMap<String, BoardData>(); // カタログ更新チェックで取得したBoardDataを格納（2回目以後の取得はMapで）
	/**
	 * Board key to the border thread number; 0 means no old-thread check for that board.
	 */
	private HashMap<String, Integer> arrBoardKey2BorderThreadNoList = new HashMap<String, Integer>(); // スレ削除チェック用のスレNoを格納（2回目以後の取得はMapで）
	/**
	 * Board URL to parsed catalog rows; only non-empty lists are stored.
	 */
	private HashMap<String, ArrayList<CatalogThreadData>> arrBoardUrl2CatalogThreadList = new HashMap<String, ArrayList<CatalogThreadData>>(); // カタログ更新データ

	/**
	 * 引数の設定
	 * @param callback
	 * @param context
	 */
	public void setArgument(
			BackgroundThreadUpdateCheckAsyncTaskListener callback,	
			Context context,
			boolean bolForce) {
		mCallback = callback;
		mContext = context;	
		this.bolForce = bolForce;
	}
	
	/***
	 * 初期化
	 */
	@Override
	protected void onPreExecute() {
	}

	/**
	 * 非同期で処理する
	 * ・強制モードなら30分以上動きがないスレッドの生存を確認する
	 * ・スレッドの更新をバックグラウンドで取得する
	 */
	@Override
	protected Void doInBackground(Void... arg) {
		U.log(strClassName, "doInBackground()", bolDebug);
		
		// 強制モードならスレが存在するかチェック（存在しなければ死亡に移動）
		if (bolForce) {
			// 最新のスレ情報リストを取得
			DatabaseQuery dbQuery = new DatabaseQuery(mContext);
			ArrayList<ThreadData> arrThreadDataList = dbQuery.getThreadTabListForDrawer();
			int intCurrentTime = (int) (System.currentTimeMillis() / 1000);
			for(ThreadData threadData : arrThreadDataList) {
				// アクティブなスレで
				if (threadData.intActive == 0) continue;
				
				// 最終更新時間が一定時間以上経っていて
				if (intCurrentTime - threadData.intUpdate < 60*30) {
					continue;
				}
				
				// スレッドが存在するか確認し
				if (isExist(threadData.strUrl)) {
					continue;
				}
				
				// 存在しなければ
				bolRefresh = true;
					
				// アクティブを無効に更新する
				dbQuery.updateThreadTabActiveOffByUrl(threadData.strUrl);			
			}
			dbQuery.close();
		}

		// 最新のスレ情報リストを取得
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		// The connection is closed before the network loop; getRecentResCount opens its own
		// DatabaseQuery for each thread.
		ArrayList<ThreadData> arrThreadDataList = dbQuery.getThreadTabListForUpdateChecker();
		dbQuery.close();
		
		// 生存スレに対して更新があるかチェック
		for(ThreadData threadData : arrThreadDataList) {
			if (threadData.intActive == 0) continue;
		
			// スレの更新チェック
			int intRecentResCount = getRecentResCount(threadData);
			// A nonzero result means the catalog showed more replies than stored; failures and
			// unchanged counts both return 0.
			if (intRecentResCount != 0) {
				// フラグを建てる
				bolUpdate = true;
				bolRefresh = true;
			} 
		}
		
		return null;
	}

	/**
	 * 非同期処理後の処理
	 */
	@Override
	protected void onPostExecute(Void arg) {
		U.log(strClassName, "onPostExecute()", bolDebug);
		
		if (mCallback != null) {
			mCallback.onBackgroundThreadUpdateCheckAsyncTaskFinish(bolForce, bolUpdate, bolRefresh);
		}

	}
	
	@Override
	protected void onCancelled() {
	}

	/**
	 * URLのスレッドが生存しているかチェックする
	 * 存在していればtrue, していなければfalseを返す
	 */
	private boolean isExist(String strUrl) {
		// 生存フラグ
		boolean bolExist = true;

		try {
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection con =  (HttpURLConnection) new URL(strUrl).openConnection();
			con.setConnectTimeout(D.VAL.HTTP.URL_CON.CONNECTION_TIME_OUT);  // 3秒で接続タイムアウト
			con.setReadTimeout(D.VAL.HTTP.URL_CON.READ_TIME_OUT);  // 5秒でデータ取得タイムアウト
			con.setRequestMethod("GET");
			if (con.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND){ // 404の時にfalseを返す
				bolExist = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bolExist;
	}
	
	/**
	 * スレッドの最新レス数を取得する
	 * 更新がない場合や、何かしらの理由でレス取得に失敗した場合は 0 を返す
	 * @param threadData
	 * @return
	 */
	private int getRecentResCount(ThreadData threadData) {
		int intResCount = 0;
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
			
		// 板データを取得
		BoardData boardData = arrBoardKey2BoardDataList.get(threadData.strBoardKey);
		if (boardData == null) {
			// Runs on the first thread of each board; an empty board URL returns before caching,
			// so the next thread on that board queries the database again.
			boardData = dbQuery.getBoardDataByKey(threadData.strBoardKey);
			
			// 板URLが取得できていなければ、更新チェックしない
			if (boardData.strUrl == null || boardData.strUrl.length() == 0) {
				dbQuery.close();
				return intResCount;
			}
			
			arrBoardKey2BoardDataList.put(boardData.strKey, boardData);
			
			// 削除されたレスか判定するため、その板の新スレ基準のスレTNOを取得しておく
			int intBorderThreadNo = 0; // 0はスレを削除判定しないという意味
			// Border = newest thread number minus 90% of the board's limit, in integer math; e.g.
			// newest 5000 and limit 1000 give 5000 - 900 = 4100, so threads numbered below 4100
			// are marked old. A limit of 0 or a failed fetch leaves 0.
			if (boardData.intLimit != 0) {
				intBorderThreadNo = getNewestThreadNo(boardData);
				if (intBorderThreadNo != 0 ) {
					intBorderThreadNo = intBorderThreadNo - (boardData.intLimit*9/10);
				}
			}
			// Stored even when 0, so the newest-thread request is made at most once per board per
			// run.
			arrBoardKey2BorderThreadNoList.put(boardData.strKey, intBorderThreadNo);
		}
		
		// カタログ情報を取得
		ArrayList<CatalogThreadData> arrCatalogThreadDataList = arrBoardUrl2CatalogThreadList.get(boardData.strUrl);
		if (arrCatalogThreadDataList == null) {
			String strCatalogHtml = getCatalogHtml(boardData.strUrl);
			
			// カタログが取得できなかった場合
			if (strCatalogHtml.length() <= 1000) {
				dbQuery.close();
				return intResCount;
			}
			
			// カタログを解析
			arrCatalogThreadDataList = getCatalogThreadDataList(strCatalogHtml, boardData.strUrl);
			
			// カタログに一件も存在しない場合
			if (arrCatalogThreadDataList.size() == 0) {
				dbQuery.close();
				return intResCount;
			}
			
			arrBoardUrl2CatalogThreadList.put(boardData.strUrl, arrCatalogThreadDataList);
		}
		
		// カタログからスレのレス数を取得
		if (arrCatalogThreadDataList.size() == 0) {
			dbQuery.close();
			return intResCount;
		}
		for (CatalogThreadData catalogThreadData : arrCatalogThreadDataList) {
			// An exact string match: catalog URLs are the board URL plus "res/<number>.htm", so
			// the stored thread URL must be in that same form. A thread missing from the catalog
			// returns 0 and leaves the database unchanged.
			if (catalogThreadData.strUrl.equals(threadData.strUrl)) {
				// The parser only stores digits or "0" in strRes, so the parse succeeds.
				int intNewResCount = Integer.valueOf(catalogThreadData.strRes);
				
				// 最新がわかったので、更新する
				dbQuery.updateThreadTabResCheckByThreadUrl(threadData.strUrl, intNewResCount);
				
				// 更新があったかどうか判定
				if (threadData.intRes < intNewResCount) {
					intResCount = intNewResCount;
				}
				
				// 削除されたスレか判定する
				if (threadData.intOld == 0 && arrBoardKey2BorderThreadNoList.get(threadData.strBoardKey) != null) {
					int intBorderThreadNo = arrBoardKey2BorderThreadNoList.get(threadData.strBoardKey);
					if (intBorderThreadNo != 0 && intBorderThreadNo > threadData.intNo) {
						bolRefresh = true;
						
						dbQuery.updateThreadTabOldOnByUrl(threadData.strUrl);
					}
				}
				
				// Catalog URLs are unique per thread, so the first match ends the scan.
				break;
			}
		}
		dbQuery.close();
		
		return intResCount;
	}
	
	/**
	* カタログをリクエストする
	* 何かしらの理由で取得に失敗した場合は長さ0の文字列を返す
	* @param strUrl
	* @return
	*/
	private String getCatalogHtml(String strUrl) {
		String strHtml = "";
		
		// カタログUrl
		int intCatalogSort = 0; // レス順
		// The query is appended directly to the board URL; sort value 0 is the reply-order listing
		// noted above.
		strUrl += "futaba.php?mode=cat&sort=" + String.valueOf(intCatalogSort);
		
		// cookieの生成
		int intThreadSize = 1000;
		// Cookie value built from intThreadSize: "1x1000x0x0x1".
		String strCookieCxyl = "1x" + intThreadSize + "x0x0x1";
	
		try {
			// リクエストを実行する
			HttpGet httpGet = new HttpGet(strUrl);
			httpGet.setHeader("Connection", "Keep-Alive");
			httpGet.setHeader("Cookie", "cxyl=" + strCookieCxyl + ";");
	
			// リクエストの送信
			HttpClient httpClient =  new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, D.VAL.HTTP.CLIENT.CATALOG.CONNECTION_TIME_OUT);  // 3秒で接続タイムアウト
			HttpConnectionParams.setSoTimeout(httpParams, D.VAL.HTTP.CLIENT.CATALOG.SOCKET_TIME_OUT);  // 5秒でデータ取得タイムアウト
			HttpResponse response = httpClient.execute(httpGet);
			
			// 取得成功なら
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 文字列を取得する
				strHtml = getStringByResponse(response);
			
				// 改行文字を削除
				strHtml = strHtml.replaceAll("\\n", "");
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strHtml;
	}

	/**
	 * 取得したページを文字列に変換する
	 * @param response
	 * @return
	 */
	private String getStringByResponse(HttpResponse response) {
		String strHtml = "";
		
		try {
			// BufferReader
		    InputStream is = response.getEntity().getContent();
		    StringBuilder buf = new StringBuilder();
		    // Lines are joined with no separator, so the result has no line breaks; if reading
		    // throws, the method returns "" rather than partial text.
		    BufferedReader br = new BufferedReader(new InputStreamReader(is, "Shift-JIS")); // カタログはShift-JIS
	
		    // 一行づつ読み込み
		    String line;
		    while ((line = br.readLine()) != null) {
		        buf.append(line);
		    }
		    strHtml = buf.toString();
		    
			is.close();
		    br.close();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		return strHtml;
	}
	
	/**
	* カタログ情報の配列を取得する
	* カタログのHTMLを渡すとカタログの配列を返す。
	*
	* @param strHtml
	* @param strBoardUrl
	* @return
	*/
	private ArrayList<CatalogThreadData> getCatalogThreadDataList(String strHtml, String strBoardUrl) {
		ArrayList<CatalogThreadData> arrCatalogThreadDataList = new ArrayList<CatalogThreadData>();
		
		// all
		Pattern patternTd = Pattern.compile("<td>(.*?)</td>", Pattern.MULTILINE);
		Matcher matcherTd = patternTd.matcher(strHtml);
		
		// res
		Pattern patternFont = Pattern.compile(">(\\d{1,5})</font>", Pattern.MULTILINE);
		// res news
		Pattern patternFontNews = Pattern.compile(">\\((\\d{1,5})\\)</font>", Pattern.MULTILINE);

		// url
		Pattern patternHref = Pattern.compile("res/(\\d{1,20})\\.htm", Pattern.MULTILINE);
		
		// TDで囲まれたスレ情報以下ループ
		while(matcherTd.find()) {
			// スレ情報オブジェクトを定義
			CatalogThreadData catalogThreadData = new CatalogThreadData();
			catalogThreadData.strId = "";
			catalogThreadData.strUrl = "";
			catalogThreadData.strTitle = "";
			catalogThreadData.strSrc = "";
			catalogThreadData.strRes = "";
			catalogThreadData.bolExtract = false;
			catalogThreadData.strExtract = "";
			catalogThreadData.bolVisit = false;
			catalogThreadData.intOrder = 0;

			// TDで囲まれたHTMLを取得
			String strHtmlTd = matcherTd.group(1);
			
			// レス数を取得
			Matcher matcherFont = patternFont.matcher(strHtmlTd);
			// Takes the first 1 to 5 digit number directly before </font>; otherwise it tries the
			// parenthesised form, and otherwise uses "0".
			if (matcherFont.find()) {
				catalogThreadData.strRes = matcherFont.group(1);
			} else {
				// レス数新着バージョン対応
				matcherFont = patternFontNews.matcher(strHtmlTd);
				if (matcherFont.find()) {
					catalogThreadData.strRes = matcherFont.group(1);
				} else {
					catalogThreadData.strRes = "0";
				}
			}


			// スレURLを取得
			String strHtmlHref = "";
			Matcher matcherHref = patternHref.matcher(strHtmlTd);
			if (matcherHref.find()) {
				// group(0) keeps the whole relative path, e.g. "res/123.htm", so the URL becomes
				// board URL + "res/123.htm"; a cell without such a link leaves just the board URL.
				strHtmlHref = matcherHref.group(0);
			}
			catalogThreadData.strUrl = strBoardUrl + strHtmlHref;

			// 取得成功していれば追加する
			if (catalogThreadData.strUrl.length() != 0) {
				arrCatalogThreadDataList.add(catalogThreadData);
			}
		}
		
		return arrCatalogThreadDataList;
	}
	
	/**
	 * 新スレ基準のスレNOを取得する
	 * @param boardData
	 * @return
	 */
	public int getNewestThreadNo(BoardData boardData) {
		U.log(strClassName, "getNewestThreadNo() " + boardData.strName, bolDebug);
		int intThreadNo = 0;

		String strUrl = boardData.strUrl + "futaba.php?mode=cat&sort=1";
		String strCookieCxyl = "1x1x0x0x1";

		try {
			// リクエストを実行する
			HttpGet httpGet = new HttpGet(strUrl);
			httpGet.setHeader("Connection", "Keep-Alive");
			httpGet.setHeader("Cookie", "cxyl=" + strCookieCxyl + ";");

			// リクエストの送信
			HttpClient httpClient =  new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, D.VAL.HTTP.CLIENT.CATALOG.CONNECTION_TIME_OUT);  // 3秒で接続タイムアウト
			HttpConnectionParams.setSoTimeout(httpParams, D.VAL.HTTP.CLIENT.CATALOG.SOCKET_TIME_OUT);  // 5秒でデータ取得タイムアウト
			HttpResponse response = httpClient.execute(httpGet);

			// 取得成功なら
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 文字列を取得する
				String strHtml = getStringByResponse(response);
			
				// 各要素の前の改行コードを削除
				strHtml = strHtml.replaceAll("\\n", "");
				
				// スレURLを取得
				Pattern patternHref = Pattern.compile("res/(\\d{1,20})\\.htm", Pattern.MULTILINE);
				Matcher matcherHref = patternHref.matcher(strHtml);
				if (matcherHref.find()) {
					intThreadNo = Integer.valueOf(matcherHref.group(1));
				}
			} 
		} catch (SocketTimeoutException  e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return intThreadNo;
	}
}
