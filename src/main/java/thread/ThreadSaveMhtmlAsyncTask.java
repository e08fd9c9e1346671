/*
 * Builds one self-contained HTML page from a thread's responses on a background thread, for saving
 * as MHTML, and reports progress, completion or cancellation through a listener. setListener,
 * setActivity, setThreadData and setResponseList must all be called before execute, because
 * onCancelled, onPostExecute and createHtml use them without null checks. createHtml walks the
 * response list once. It lays out the first response as the opening post and the rest as indented
 * replies, and it swaps thumbnails found in the Picasso cache for inline base64 data URIs.
 * Progress reported here reaches at most 50 percent.
 */
package thread;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import jp.zallatro.futabaviewer.R;
import jp.zallatro.futabaviewer.ThreadTabActivity;

import utility.U;

/**
 * MHTML保存用のHtml生成
 */
public class ThreadSaveMhtmlAsyncTask extends AsyncTask<Void, Integer, String> {

    public static final int SAVE_MHTML	= 4;

    private ThreadTabActivity 		mActivity;						// メインActivityのインスタンス
    private ThreadData 				mThreadData;					// データ

    /**
     * Responses in display order. Each intPosition is expected to equal its index, because the
     * last-response check and the progress percentage both use intPosition, not a loop counter.
     */
    private ArrayList<ThreadResponseData> arrResponseList;			// レスリスト

    private ThreadSaveMhtmlAsyncTaskListener mCallback = null;		// コールバック

    private boolean	bolDebug 	 = false;							// デバッグ
    private String	strClassName = ThreadSaveMhtmlAsyncTask.class.getSimpleName();
    /**
     * Added to the cancel message when it is not empty.
     */
    private String	strSysMsg;										// ステータスメッセージ

    // 呼出し元Activityに通知
    public interface ThreadSaveMhtmlAsyncTaskListener {
    	/** html取得完了 */
        void onThreadSaveMhtmlAsyncTaskGetHtmlFinish(String strHtml);
        /** 処理メッセージをセット */
        void onThreadSaveMhtmlAsyncTaskSetMessage(String strMessage);
        /** パーセントをセット（= 進捗度） */
        void onThreadSaveMhtmlAsyncTaskSetProgress(int intPercent);
        /** 処理中止 */
        void onThreadSaveMhtmlAsyncTaskCancel(String strMessage);
    }

    /** コールバック */
    public void setListener(ThreadSaveMhtmlAsyncTaskListener callback) {
        mCallback = callback;
    }

    /** 呼出しもとActivityのインスタンスを設定 */
    public void setActivity(ThreadTabActivity activity) {
        this.mActivity = activity;
    }

    /** スレッドデータ設定 */
    public void setThreadData(ThreadData threadData) {
    	mThreadData = threadData;
    }

    /** レスポンス設定 */
    public void setResponseList(ArrayList<ThreadResponseData> arrData) {
    	arrResponseList = arrData;
    }

	@Override
    protected void onPreExecute() {
		// Set here so the length check in onCancelled always has a string to test.
		strSysMsg = "";
    }

    @Override
    protected String doInBackground(Void... params) {
    	return createHtml();
    }

    @Override
	protected void onCancelled() {
    	// AsyncTask calls this instead of onPostExecute once the task is cancelled, so the
    	// listener gets a cancel message and no HTML.
    	String strMessage = mActivity.getString(R.string.thread_dialog_save_canceled);
		strMessage += (strSysMsg.length() > 0) ? "\n" + strSysMsg : "";
    	mCallback.onThreadSaveMhtmlAsyncTaskCancel(strMessage);
    }

    /** 終了処理 */
	@Override
    protected void onPostExecute(String strHtml) {
		// Runs on the UI thread with the finished page. It is not reached after cancellation.
		mCallback.onThreadSaveMhtmlAsyncTaskGetHtmlFinish(strHtml);
    }

	/**
	 * Html生成
	 */
    private String createHtml() {

		U.log(strClassName, "createHtml()", bolDebug);

    	String strTitle = U.trimString(mThreadData.strTitle, 10);
		// The header is fixed markup: a UTF-8 charset, styles for blockquote bodies and for the
		// .rtd reply cells, and a fixed heading. Responses are appended after it, and the title is
		// joined with the board name.
		String strHtml = "" +
            "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">" +
		    "<html>" +
		    "<head>" +
		    	"<META http-equiv=\"Content-type\" content=\"text/html; charset=UTF-8\">" +
                "<META http-equiv=\"Content-Script-Type\" content=\"text/javascript\">" +
                "<META http-equiv=\"Content-Style-Type\" content=\"text/css\">" +
		    	"<title>" + strTitle + " - " + mThreadData.strBoardName + "</title>" +
		    	"<style type=\"text/css\">" +
		    		"blockquote{" +
		    			"word-wrap:break-word;" +
		    			"max-width:800px;" +
		    			"background-color:#F0E0D6;" +
		    		"}" +
		    		".rtd{" +
		    			"max-width:1800px;" +
		    			"padding-right:8px;" +
		    			"background-color:#F0E0D6;" +
		    		"}" +
		    	"</style>" +
		    "</head>" +
		    "<body bgcolor=\"#FFFFEE\" text=\"#800000\" link=\"#0000EE\" vlink=\"#0000EE\" alink=\"#FF0000\">" +
		    "<p style=\"text-align: center; font-size: 30px; font-wight: bold;\">二次元裏＠ふたば</p>" +
		    "<hr width=\"90%\" size=1><table width=\"100%\"><tr><th bgcolor=\"#e04000\"><font color=\"#FFFFFF\">レス送信モード</font></th></tr></table><hr>\n";

    	// 最後のインデックス
    	int intLastIndex = arrResponseList.size() - 1;

    	// レスループ
        for (ThreadResponseData resData:arrResponseList) {

        	// キャンセル
        	if (isCancelled()) {
            	// The check runs once per response, so a cancel takes effect before the next one.
            	// This empty string is never delivered, because a cancelled task goes to
            	// onCancelled.
            	return "";
        	}

        	// サムネイルのurl取得
        	resData.strThumbUrl = getThumbUrl(resData.strThumbUrl, resData.strSrcUrl);

        	// 消えたお知らせを消す
        	if (resData.intPosition == 0) {
        		// The expiry notice is removed from the first and the last response. The last one
        		// also loses the text that starts at "消滅" and runs, lazily, to the first number of
        		// 1 to 4 digits followed by "人".
        		resData.strResponseHtml = resData.strResponseHtml.replaceAll("このスレは古いので、もうすぐ消えます。", "");
            }

        	// 最後の場合
        	if (resData.intPosition == intLastIndex) {
        		// 消えたお知らせを消す
        		resData.strResponseHtml = resData.strResponseHtml.replaceAll("このスレは古いので、もうすぐ消えます。", "");
        		// 停止カウントを消す
        		resData.strResponseHtml = resData.strResponseHtml.replaceAll("消滅(.*?)\\d{1,4}人", "");
            }

        	// 最初のレスの場合
        	if (resData.intPosition == 0) {
        		// An opening post with an image gets a file-name link and a left-floated thumbnail
        		// link. Without an image, only a line break comes before the body.
        		if (resData.strSrcUrl.length() > 0) {
        		    strHtml += "" +
        		    	"画像ファイル名：<a href=\"" + resData.strSrcUrl + "\" target='_blank'>" + resData.strFileName + "</a>- <small>サムネ表示</small><br>" +
        				"<a href=\"" + resData.strSrcUrl + "\" target='_blank'>" +
        					"<img src='" + resData.strThumbUrl + "' border=0 align=left width=" + resData.intThumbWidth + " height=" + resData.intThumbHeight + " hspace=20 alt=\"\">" +
        				"</a>";
                }
        		else {
        		    strHtml += "<br>";
                }

        		// Every "blockquote" in the body gets the page background and a 290px left margin,
        		// which pushes the text past the floated thumbnail.
        		resData.strResponseHtml = resData.strResponseHtml.replace("blockquote", "blockquote style=\"background-color: #ffffee; margin-left: 290px;\"");

	   		    // 本文
	   		    strHtml +=
			        resData.intPosition + " " +
			        "<font color='#cc1105'><b>" + resData.strSubject + "</b></font>" +
			        (resData.strName.length() > 0 ? "Name <font color='#117743'><b>" + resData.strName + "</b></font> " : "") +
			        resData.strDate + " " +
			        (resData.strMail.length() > 0 ? "<font color='#0000ff'><b>[" + resData.strMail + "]</b></font> " : "") +
			        (resData.strId.length() > 0 ? "ID:" + resData.strId + "(" + resData.intIdCount + "/" + resData.intIdTotalCount + ") " : "") +
			        (resData.strIp.length() > 0 ? "IP:" + resData.strIp + "(" + resData.intIpCount + "/" + resData.intIpTotalCount + ") " : "") +
        			"No." + resData.intNo + " " +
			        (resData.intSoudane > 0 ? "そうだねx" + resData.intSoudane : "") +
			        resData.strResponseHtml + "\n";
	   		}
        	// 2番め以降のレスの場合
        	else {

   		        // Each reply goes into a two-cell table: an ellipsis cell and an .rtd body cell.
   		        // The header fields are built as for the opening post. Empty name, mail, ID and IP
   		        // are left out, and the intSoudane count appears only when it is above zero.
   		        strHtml +=
 		        	"<table border=0><tr><td valign=\"top\">…</td><td class=rtd>" +
        	        resData.intPosition + " " +
        	        "<font color='#cc1105'><b>" + resData.strSubject + "</b></font>" +
        			(resData.strName.length() > 0 ? "Name <font color='#117743'><b>" + resData.strName + "</b></font> " : "") +
        			resData.strDate + " " +
        			(resData.strMail.length() > 0 ? "<font color='#0000ff'><b>[" + resData.strMail + "]</b></font> " : "") +
        			(resData.strId.length() > 0 ? "ID:" + resData.strId + "(" + resData.intIdCount + "/" + resData.intIdTotalCount + ") " : "") +
        			(resData.strIp.length() > 0 ? "IP:" + resData.strIp + "(" + resData.intIpCount + "/" + resData.intIpTotalCount + ") " : "") +
        			"No." + resData.intNo + " " +
        			(resData.intSoudane > 0 ? "そうだねx" + resData.intSoudane : "");

                // 画像スレか否か
   		        if (resData.strSrcUrl.length() > 0) {
   		        	// With an image, the file link and the thumbnail sit above the body inside the
   		        	// same cell.
   		        	strHtml += "" +
   		        		"<br>" +
   		        		"&nbsp; &nbsp; <a href=\"" + resData.strSrcUrl + "\" target='_blank'>" + resData.strFileName + "</a>- <small>サムネ表示</small><br>" +
		        		"<a href=\"" + resData.strSrcUrl + "\" target='_blank'>" +
		        			"<img src='" + resData.strThumbUrl + "' border=0 align=left width=" + resData.intThumbWidth + " height=" + resData.intThumbHeight + " hspace=20 alt=\"\">" +
		        		"</a>" +
        				resData.strResponseHtml + "</td></tr></table>\n";
                }
   		        else {
   		        	strHtml += resData.strResponseHtml + "</td></tr></table>\n";
                }
        	}

            // プログレスバー1を動かす
    		final int intPercent = (resData.intPosition + 1) * 100 / arrResponseList.size() / 2;
            // intPercent is (intPosition + 1) * 100 / size / 2 in integer division, so it tops out
            // at 50. For example, intPosition 9 of 20 responses gives 10 * 100 / 20 / 2 = 25. The
            // listener is called through runOnUiThread because this loop runs in doInBackground.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.onThreadSaveMhtmlAsyncTaskSetProgress(intPercent);
                }
            });
    	}
		// Reached only when every response has been appended with no cancellation.
		strHtml += "<hr><br /><br /><br /></body></html>";
		return strHtml;
    }

    /**
     * サムネイルのurlを取得する
     * @param strThumbUrl サムネイルパス
     * @param strSrcUrl 画像パス
     * @return サムネイルのurl
     */
    private String getThumbUrl(String strThumbUrl, String strSrcUrl) {

    	// ピカサ利用の板の場合
    	if (strThumbUrl.indexOf("picasso") != -1) {
        	// Picasso thumbnails are rebuilt from the source URL. Every "src" becomes "thumb", the
        	// last four characters are cut, and "s.jpg" is added. For example, ".../src/123.jpg"
        	// becomes ".../thumb/123.jpg", then ".../thumb/123", then ".../thumb/123s.jpg".
        	strThumbUrl = strSrcUrl.replace("src", "thumb");
        	strThumbUrl = strThumbUrl.substring(0, strThumbUrl.length() - 4);
     		strThumbUrl += "s.jpg";
        }

    	// キャッシュ取得
        String strPicassoCachePath = U.getPicassoCachePath(mActivity, strThumbUrl);

    	// キャッシュがある場合
    	if (new File(strPicassoCachePath).isFile()) {
    		// When the thumbnail is in the cache on disk, its bytes are embedded as a base64 data
    		// URI, so the saved page shows the image without the network. If opening or reading
    		// the file fails, the URL is returned unchanged.
    		File file = new File(new File(strPicassoCachePath).getAbsolutePath());
    		byte[] bytes = new byte[(int) file.length()];
    		try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
    		    buf.read(bytes, 0, bytes.length);
    		    buf.close();

    		    strThumbUrl = "data:image/jpg;base64," + Base64.encodeToString(bytes, Base64.DEFAULT);
    		} catch (FileNotFoundException e) {
    	        e.printStackTrace();
    	    } catch (IOException e) {
                e.printStackTrace();
            }
    	}

    	return strThumbUrl;
    }
}
