/*
 * Plain mutable record of one watcher log row, filled field by field from provider columns and
 * read by the drawer list.
 */
package drawer;

public class DrawerWatcherThreadData {
    public boolean bolActive;
    public int intInsert;
    public int intUpdate;
    public String strKey;
    public String strTitle;
    public String strRes;
    public String strUrl;
    public String strCat;
    public String strThumb;
    public String strExtract;
    public String strBoardKey;
    public String strBoardName;
    public String strBoardUrl;

}
