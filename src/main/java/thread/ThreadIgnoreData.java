/*
 * Holds one NG word entry: its key, the word, and an integer.
 */
package thread;

public class ThreadIgnoreData {
	public String strKey;
	public String strWord;		// 登録ワード
	public int intInsert;
}
