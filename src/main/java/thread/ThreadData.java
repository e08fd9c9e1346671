/*
 * Mutable holder for one thread's listing and reading state; callers read and write the public
 * fields directly.
 */
package thread;

public class ThreadData {
	public int intNo;				// スレ番号
	public String strUrl;				// スレURL
	public String strTitle;				// タイトル
	public String strThumb;				// サムネイル
	public int intRes;				// レス数
	public int intResCheck;				// 確認したレス数
	public String strDelete;			// 削除要請
	public int intOld;
	public int intActive;			// アクティブ
	public int intUpdate;			// 更新日時
	public int intLastPos;       	// 終了位置
	public int intLastPosPx;		// 終了位置微調整

	public int intFavorite;			// お気にスレ
	public String strBoardKey;		// ボードキー
	public String strBoardName;		// ボード名

	public int intInsert;

	/**
	 * Resets every field to 0 or an empty string, never null, so a reused instance keeps no values
	 * from its last use.
	 */
	public void init() {
		intNo = 0;
		strUrl = "";
		strTitle = "";
		strThumb = "";
		intRes = 0;
		intResCheck = 0;
		strDelete = "";
		intOld = 0;
		intActive = 0;
		intUpdate = 0;
		intLastPos = 0;
		intLastPosPx = 0;
		intFavorite = 0;
		strBoardKey = "";
		strBoardName = "";
		intInsert = 0;
	}

}
