/*
 * Downloads a board's catalog page, splits it into thread cells, and picks one thread to report.
 * The pick is the first thread whose URL contains the saved number text or whose title starts with
 * the first character of the saved title text; if no thread matches, it is the first thread in the
 * catalog. setArgument must run before execute(). The pick is kept in four fields that
 * doInBackground clears and searchBuildThread fills on the worker thread. onPostExecute calls the
 * listener only when a URL was picked, so failures pass silently.
 */
package catalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import board.BoardData;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import utility.D;
import utility.U;

public class CatalogBuildSearchAsyncTask extends AsyncTask<Void, Integer, Boolean> {

	private boolean bolDebug = false;
	private String  strClassName = CatalogBuildSearchAsyncTask.class.getSimpleName();
	
	private CatalogBuildSearchAsyncTaskListener mCallback;
	private Context mContext;
	private BoardData mBoardData;
	
	private String strUrl;     // 立て逃げ対象URL
	private String strTitle;   // 立て逃げ対象タイトル
	private String strRes;     // 立て逃げ対象レス数
	private String strThumb;   // 立て逃げ対象サムネイル

	/**
	 * バックグランド処理の終了時に呼び出される。
	 */
	public interface CatalogBuildSearchAsyncTaskListener {
		void onBuildSearchFinish(String strBuildUrl, String strBuildTitle,
				String strBuildRes, String strBuildThumb);
	}

	/**
	 * インターフェースと引数を指定。
	 * @param callback
	 * @param context
	 * @param boardData
	 */
	public void setArgument(CatalogBuildSearchAsyncTaskListener callback,
			Context context, BoardData boardData) {
		mCallback = callback;
		mContext  = context;
		mBoardData = boardData;
	}
	
	@Override
	protected void onPreExecute() {
	}
	@Override
	protected Boolean doInBackground(Void... params) {
		U.log(strClassName, "doInBackground()", bolDebug);
		strUrl   = "";
		strTitle = "";
		strRes   = "";
		strThumb = "";
		/** 立て逃げ検索 */
		this.searchBuildThread();
		
		// This is always true; the outcome travels in the fields, not in this value.
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean bolUpdate) {
		// The URL is empty after a failed download, a page that is too short, or a catalog with no
		// cells, and in those cases the listener is never called.
		if (strUrl.length() > 0) {
			mCallback.onBuildSearchFinish(strUrl, strTitle, strRes, strThumb);
		}
		
	}
	
	@Override
	protected void onCancelled() {
	}

	/**
	 * 立て逃げデータ検索。
	 */
	private void searchBuildThread() {
		/** 環境からBuild設定情報を取得 */
		SharedPreferences preference = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		/** トピ番号URLと要素位置抽出文字列 */
		String strBuildNo   = preference.getString("commonPostBuildNo",   "");
		/** トピタイトルと開始位置抽出文字列 */
		String strBuildText = preference.getString("commonPostBuildText", "");
		/** トピタイトルと開始位置抽出文字列を最初の1文字にする */
		if (strBuildText.length() > 0) {
			// Only one character is compared. For example, a saved text "ABC" matches any title
			// that starts with "A".
			strBuildText = strBuildText.substring(0, 1);
		}
		String strCatalogHtml = this.getCatalogHtml(mBoardData.strUrl);
		// A page of 100 characters or fewer counts as no catalog. This includes the empty string
		// that getCatalogHtml returns on any failure.
		if (strCatalogHtml.length() <= 100) {
			return;
		}
		ArrayList<CatalogThreadData> arrCatalogThreadDataList =
				this.getCatalogThreadDataList(strCatalogHtml, mBoardData.strUrl);
		if (arrCatalogThreadDataList.size() <= 0) {
			return;
		}
		int intCount = 0;
		for (CatalogThreadData catalogThreadData: arrCatalogThreadDataList) {
			// The first thread is recorded as the fallback pick before any matching is tried.
			if (intCount == 0) {
				strUrl   = catalogThreadData.strUrl;
				strTitle = catalogThreadData.strTitle;
				strRes   = catalogThreadData.strRes;
				strThumb = catalogThreadData.strSrc;
			}
			// When neither setting is saved, the loop stops at the first thread, which then stays
			// the pick.
			if (strBuildText.length() == 0
			 && strBuildNo.length()   == 0) {
				break;
			}
			// The number must occur after position 0. An empty number matches at 0 under indexOf,
			// so it never takes this branch and only the title test applies.
			if (catalogThreadData.strUrl.indexOf(strBuildNo) > 0) {
				strUrl   = catalogThreadData.strUrl;
				strTitle = catalogThreadData.strTitle;
				strRes   = catalogThreadData.strRes;
				strThumb = catalogThreadData.strSrc;
				break;
			} else if (strBuildText.length() > 0
					&& catalogThreadData.strTitle.indexOf(strBuildText) == 0) {
				strUrl   = catalogThreadData.strUrl;
				strTitle = catalogThreadData.strTitle;
				strRes   = catalogThreadData.strRes;
				strThumb = catalogThreadData.strSrc;
				break;
			}
			intCount++;
		}
	}
	
	/**
	 * カタログHTMLを取得。
	 * @param strUrl
	 * @return カタログHTML
	 */
	private String getCatalogHtml(String strUrl) {
		String strHtml = "";
		// The page name is appended directly to the board URL, so a board URL ending in "/b/"
		// gives ".../b/futaba.php?mode=cat&sort=1".
		String strCatalogUrl = strUrl + "futaba.php?mode=cat&sort=1";
		String strCookieCxyl = "1x10x4x0x1";
		try {
			HttpGet httpGet = new HttpGet(strCatalogUrl);
			httpGet.setHeader("Connection", "Keep-Alive");
			// Every catalog request sends the cxyl cookie with this fixed value.
			httpGet.setHeader("Cookie", "cxyl=" + strCookieCxyl + ";");
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, D.VAL.HTTP.CLIENT.CATALOG.CONNECTION_TIME_OUT); // 接続タイムアウト
			HttpConnectionParams.setSoTimeout(httpParams, D.VAL.HTTP.CLIENT.CATALOG.SOCKET_TIME_OUT); // ソケットタイムアウト
			HttpResponse response = httpClient.execute(httpGet);
			// A non-200 status or any exception leaves the result as "", which the length check in
			// searchBuildThread rejects.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strHtml = this.getStringByResponse(response);
				strHtml = strHtml.replaceAll("\\n",  "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strHtml;
	}
	

	/**
	 * HttpResponseから文字列変換。
	 * @param response
	 * @return
	 */
	private String getStringByResponse(HttpResponse response) {
		String str = "";
		
		try {
			InputStream content = response.getEntity().getContent();
	        StringBuilder buf = new StringBuilder();
	        // The body is decoded as Shift-JIS. readLine strips line terminators and the lines are
	        // joined with no separator, so the text has no line breaks. That lets the cell pattern
	        // below match cells that spanned several lines, since "." never matches a line break
	        // and MULTILINE only changes ^ and $.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(content, "Shift-JIS"));
	        for (String line=null; (line = reader.readLine()) != null;) {
	            buf.append(line);
	        }
	        str = buf.toString();
	        
	        content.close();
	        reader.close();
		} catch (Exception e) {
			// If reading fails partway, the text gathered so far is dropped and "" is returned,
			// because str is assigned only after the loop.
			e.printStackTrace();
		}
		return str;
	}
	

	/**
	 * HTMLからカタログスレッドデータを作成。
	 * @param strHtml
	 * @return カタログスレッドデータの配列
	 */
	private ArrayList<CatalogThreadData> getCatalogThreadDataList(String strHtml, String strUrl) {
		ArrayList<CatalogThreadData> arrCatalogThreadDataList = new ArrayList<CatalogThreadData>();
		
		CatalogThreadData catalogThreadData;
//		<td>
//		<small>タイトル</small><br>
//		  画像<br>
//		  <font size=2>82</font></td>		
        Pattern patternTd    = Pattern.compile("<td>(.*?)</td>", Pattern.MULTILINE);
        Matcher matcherTd;
        Pattern patternSmall = Pattern.compile("<small>(.*?)</small>", Pattern.MULTILINE);
        Matcher matcherSmall;
        // The reply count is the digits just before </font>; for example, ">82</font>" gives "82".
        // Failing that, the bracketed form is tried, so ">(5)</font>" gives "5". If neither is
        // found, the count is "0".
        Pattern patternFont  = Pattern.compile(">(\\d{1,5})</font>", Pattern.MULTILINE);
        Matcher matcherFont;
        Pattern patternFontNews = Pattern.compile(">\\((\\d{1,5})\\)</font>", Pattern.MULTILINE);
        // group(0) keeps the whole relative link, such as "res/12345.htm", so it can be appended
        // to the board URL.
        Pattern patternHref  = Pattern.compile("res/(\\d{1,20})\\.htm", Pattern.MULTILINE);
        Matcher matcherHref;
        
        matcherTd = patternTd.matcher(strHtml);
        // Each non-greedy <td>...</td> match is one cell, and cells are read in page order, so the
        // list keeps the catalog order.
        for (;matcherTd.find();) {
        	String strHtmlTd = "";    // <td>タグ内容
        	String strHtmlSmall = ""; // <small>タグ内容
        	String strHtmlFont  = ""; // <font>タグ内容
        	String strHtmlHref  = ""; // <href>タグ内容
        	
        	/** カタログスレッドデータ作成 */
        	catalogThreadData = new CatalogThreadData();
        	catalogThreadData.strId       = "";
        	catalogThreadData.strUrl      = "";
        	catalogThreadData.strTitle    = "";
        	catalogThreadData.strSrc      = "";
        	catalogThreadData.strRes      = "";
        	catalogThreadData.bolExtract  = false;
        	catalogThreadData.strExtract  = "";
        	catalogThreadData.bolVisit    = false;
        	catalogThreadData.intOrder    = 0;
        	/** <td>タグ内容 */
        	strHtmlTd = matcherTd.group(1);
        	/** タイトル */
        	strHtmlSmall = "";
        	matcherSmall = patternSmall.matcher(strHtmlTd);
        	if (matcherSmall.find()) {
        		strHtmlSmall = matcherSmall.group(1);
        	}
        	strHtmlSmall = StringEscapeUtils.unescapeHtml4(strHtmlSmall);
        	// Entities are decoded first. Then tags made only of lowercase letters, digits and the
        	// listed punctuation are removed from the title.
        	catalogThreadData.strTitle = strHtmlSmall.replaceAll("<[a-z0-9/\\s=#\"\\-:;]+?>", "");
        	/** Res数 */
        	strHtmlFont = "";
        	matcherFont = patternFont.matcher(strHtmlTd);
        	if (matcherFont.find()) {
        		strHtmlFont = matcherFont.group(1);
        	} else {
            	matcherFont = patternFontNews.matcher(strHtmlTd);
            	if (matcherFont.find()) {
            		strHtmlFont = matcherFont.group(1);
            	} else {
            		strHtmlFont = "0";
            	}
        	}
        	catalogThreadData.strRes = strHtmlFont;
        	/** URL */
        	strHtmlHref = "";
        	matcherHref = patternHref.matcher(strHtmlTd);
        	if (matcherHref.find()) {
        		strHtmlHref = matcherHref.group(0);
        	}
        	/** カタログスレッドデータにurlを設定 */
        	catalogThreadData.strUrl = strUrl + strHtmlHref;

        	/** 要素チェック */
        	if (catalogThreadData.strUrl.length() == 0) {
        		continue;
        	}
        	/** 配列に追加 */
			arrCatalogThreadDataList.add(catalogThreadData);
        }
        return arrCatalogThreadDataList;
	}
}
