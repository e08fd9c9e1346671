/*
 * Plain public-field record for one ignore-list row: intInsert, row key, board key and word.
 */
package catalog;

public class CatalogIgnoreData {

	/** データベース：registed **/
	public int intInsert;

	/** データベース：除外キー **/
	public String strKey;

	/** データベース：対象板キー **/
	public String strBoardKey;

	/** データベース：Refuse **/
	public String strWord;


}
