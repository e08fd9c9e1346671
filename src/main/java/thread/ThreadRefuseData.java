/*
 * Holds one stored excluded-word entry: its database key, the word, and an integer.
 */
package thread;

public class ThreadRefuseData {
	public String strKey;
	public String strWord;
	public int intInsert;
	
	public ThreadRefuseData() {
		super();
	}
}
