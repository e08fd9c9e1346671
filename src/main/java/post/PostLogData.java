/*
 * Plain holder of public fields for one post log entry, with no behavior.
 */
package post;

// ログ用のデータ構造をクラスとして定義
public class PostLogData{
    public String strKey;
    public String strUrl;
    public String strBoardKey;
    public String strComment;
    public String strPostName;
    public int intInsert;
    public int intPosition;
    public int intQuote;
}
