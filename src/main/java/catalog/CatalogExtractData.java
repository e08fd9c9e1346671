/*
 * Plain public-field record for one extract-word row of a board: intInsert, row key, board key,
 * word and raw word.
 */
package catalog;

public class CatalogExtractData {

	/** データベース：registed **/
	public int intInsert;

	/** データベース：抽出NGWordキー **/
	public String strKey;

	/** データベース：対象板キー **/
	public String strBoardKey;

	/** データベース：NGWord **/
	public String strWord;

	/** データベース原文：NGWord **/
	public String strRawWord;

}
