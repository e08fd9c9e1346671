/*
 * Mutable holder for one post in a thread. It carries the post number, date, ID and IP with their
 * counts, name, mail, subject, body as text and HTML, quote data, image URLs and thumbnail size,
 * and display flags.
 */
package thread;

import java.util.ArrayList;

public class ThreadResponseData {
	public int intNo;
	public String strDate;
	public String strId;
	public int intIdCount;
	public int intIdTotalCount;
	public String strIp;
	public int intIpCount;
	public int intIpTotalCount;
	
	public String strName;			// 投稿者名
	public String strMail;			// メール欄
	
	public String strSubject;		// 件名
	public String strHeaderText;	// ヘッダー行（テキスト）
	
	/**
	 * The constructor does not create this list, so it stays null until assigned.
	 */
	public ArrayList<Integer> arrQuotePositionList;		// 引用レスの位置リスト
	public String strResponseText;		// 本文（テキスト）
	public String strResponseHtml;		// 本文（HTML）
	public int intQuote;
	public int intQuoteAdd;
	
	public String strSrcUrl;		// 投稿画像の元画像URL
	public String strFileName;		// 投稿画像のファイル名
	public String strThumbUrl;		// 投稿画像のサムネイルURL
	public int intThumbWidth;		// サムネイル幅
	public int intThumbHeight;		// サムネイル高
	
	public boolean bolDisplay;		// 表示フラグ
	public boolean bolSelfQuote;
	public boolean bolSelfPost;
	public int intSoudane;			// そうだね
	public boolean bolIsolated;		// 孤立判定
	public boolean bolAdminDelete;	// 管理人削除判定
	
	public int intPosition;
	
	public ThreadResponseData() {
		super();
	}
}
