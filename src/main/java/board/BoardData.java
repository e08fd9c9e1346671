/*
 * Mutable holder for one board record, whose public fields callers fill and read directly.
 */
package board;

public class BoardData { 
	public String strKey;
	public String strName;
	public String strUrl;
	public int intLimit;
	public int intFavorite;
	public int intOrder;
	
	public BoardData(){
		// nop
	}
}
