package catalog;

/**
 * カタログ非表示URLデータクラス
 */
public class CatalogRefuseData {
	/** キー */
	public String strKey;
	/** 板キー */
	public String strBoardKey;
	/** 登録文字列 */
	public String strUrl;
	/** タイトル */
	public String strTitle;
	/** 登録日 */
	public int intInsert;
}
