/*
 * Downloads a board menu page, pulls each anchor that targets the "cont" frame out of it, filters
 * and rewrites those links into board directory URLs, and stores the boards through DatabaseQuery.
 * setArgument must run before execute(), because doInBackground reads the context and both
 * completion hooks call the listener. Parsing and storing run on the worker thread inside
 * doInBackground. The background step returns an error message, which is empty on success, and
 * onPostExecute hands it to the listener.
 */
package board;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import database.DatabaseQuery;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zallatro.futabaviewer.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import utility.D;
import utility.U;

/**
 * 板リストを更新するための非同期処理を行う。
 */
public class BoardUpdateAsyncTask extends AsyncTask<Void, Integer, String> {
	private boolean bolDebug = false;
	private String  strClassName = BoardUpdateAsyncTask.class.getSimpleName();
	
	private BoardUpdateAsyncTaskListener mCallback = null;
	private Context        mContext;
	SharedPreferences      mPreference;
	
	public interface BoardUpdateAsyncTaskListener {
		void onUpdateTaskFinished(String strErrMsg); // 更新処理完了時
	}
	
	public void setArgument(BoardUpdateAsyncTaskListener callback, Context context) {
		/** コールバック設定 */
		mCallback = callback;
		/** コンテキスト取得 */
		mContext = context;
	}
	
	@Override
	protected void onPreExecute() {
	}
	
	@Override
	protected String doInBackground(Void... prms) {
		
		mPreference = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		/** 更新URL取得 */
		String strUpdateUrl = mPreference.getString("boardUpdateUrl", "");
		// The request always goes to the menu URL from the string resource, because this line
		// replaces the preference value read on the line above.
		strUpdateUrl = mContext.getString(R.string.board_dialog_update_url_bbsmenu);
		String strErrMsg = "";
		try {
			HttpGet httpGet = new HttpGet(strUpdateUrl);
			httpGet.setHeader("Connection", "Keep-Alive");
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, D.VAL.HTTP.CLIENT.COMMON.CONNECTION_TIME_OUT); // 接続タイムアウト
			HttpConnectionParams.setSoTimeout(httpParams, D.VAL.HTTP.CLIENT.COMMON.SOCKET_TIME_OUT); // ソケットタイムアウト
			HttpResponse response = httpClient.execute(httpGet);
			int intStatus = response.getStatusLine().getStatusCode();
			// Any status other than 200 is reported as "Http <status> Error", and the board list
			// is then not touched.
			if (intStatus != 200) {
				strErrMsg = "Http " + intStatus + " Error";
			} else {
				String strHtml = EntityUtils.toString(response.getEntity(), "UTF-8");
				updateBoardList(strHtml);
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			strErrMsg = "接続タイムアウト";
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			strErrMsg = "通信タイムアウト";
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null) {
				strErrMsg = e.getMessage();
			} else {
				strErrMsg = "通信エラー";
			}
		}
		return (strErrMsg);
		
	}
	
	@Override
	protected void onPostExecute(String strErrMsg) {
		mCallback.onUpdateTaskFinished(strErrMsg);
	}
	
	@Override
	protected void onCancelled() {
		// Cancellation goes through the same listener, with a message taken from resources.
		mCallback.onUpdateTaskFinished(mContext.getString(R.string.board_dialog_update_cancel));
	}

	/**
	 * 掲示板リスト更新。
	 * @param strHtml
	 */
	public void updateBoardList(final String strHtml) {
		// The insert order follows the steps below: each 二次元裏 board as soon as it is found, then
		// the two forced boards, then the other accepted boards in page order, and 避難所 last.
		U.log(strClassName, "updateBoardList()", bolDebug);
		/**
		 * 取得したHTMLから板リストを取得。
		 */
		String strBody = strHtml
			 .replace("\r", "")
			 .replace("\r", "")
			 .replace("guro2-enter.html", "futaba.htm")   // 認証ページは板一覧で省く
			 .replace("51enter.htm",      "futaba.htm")   // 認証ページは板一覧で省く
			 .replace("oe/futaba",        "oe/")          // oeがfutaba.htm判定で止まるようにする
			 .replace("junbi/futaba",     "junbi/")       // junbiがfutaba.htm判定で止まるようにする
			;
		// The rewrites above steer the futaba.htm filter below. A link to guro2-enter.html or
		// 51enter.htm becomes ".../futaba.htm" and is kept, while "oe/futaba.htm" becomes
		// "oe/.htm" and is dropped; the same goes for junbi. Line feeds stay in the text and "."
		// does not match them, so an anchor split across lines is not found.
		String strRegex   = "<a href=\"(.*?)\" target=\"cont\">(.*?)</a>";
   		Pattern patternAnchor = Pattern.compile(strRegex);
   		Matcher macher = patternAnchor.matcher(strBody);
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		ArrayList<BoardData> arrBoardData = new ArrayList<BoardData>();
   		while (macher.find()) {
   			String strBoardUrl  = macher.group(1);
   			// Markup inside the link text is stripped, so only its plain text becomes the board
   			// name.
   			String strBoardName = macher.group(2).replaceAll("<.+?>", "");
   			/** 除外する板 */
   			if (strBoardUrl.indexOf("ipv6") != -1) {
   				/** 除外 */
   				continue;
   			} else if (strBoardUrl.indexOf("futaba.htm") == -1) {
   				/** 除外 */
   				continue;
   			}
			strBoardUrl = strBoardUrl.replace("futaba.htm", "");
   			/** 頭が//の場合"http:"を付加 */
			if (strBoardUrl.substring(0,2).equals("//")) {
				strBoardUrl = "http:" + strBoardUrl;
			}
			// Several servers use the same name. Three known URLs get distinct names, while any
			// other server keeps the plain name; each of these is stored right away and skips the
			// list.
			if (strBoardName.equals("二次元裏")) {
				/** 同名の二次元裏をサーバ別の板名に置き換え */
				if (strBoardUrl.equals("http://dec.2chan.net/b/")) {
					strBoardName = "二次元裏dec";
				}
				if (strBoardUrl.equals("http://jun.2chan.net/jun/")) {
					strBoardName = "二次元裏jun";
				}
				if (strBoardUrl.equals("http://may.2chan.net/b/")) {
					strBoardName = "二次元裏may";
				}
				dbQuery.insertBoradDataByAsync(strBoardName, strBoardUrl);
				continue;
			}
			BoardData boardData = new BoardData();
			boardData.strName = strBoardName;
			boardData.strUrl  = strBoardUrl;
			arrBoardData.add(boardData);
   		}
		/** 避難所追加 */
		if (strBody.indexOf("www.2chan.net/hinan/futaba.htm") != -1) {
			BoardData boardData = new BoardData();
			boardData.strName = "避難所";
			boardData.strUrl  = "http://www.2chan.net/hinan/";
			arrBoardData.add(boardData);
		}
		/** 画像板強制追加 */
		dbQuery.insertBoradDataByAsync("二次元裏img", "http://img.2chan.net/b/");
		/** 画像板強制追加 */
		dbQuery.insertBoradDataByAsync("二次元裏dat", "http://dat.2chan.net/b/");

		for (BoardData data: arrBoardData) {
			dbQuery.insertBoradDataByAsync(data.strName, data.strUrl);
		}
	}

}
