/*
 * Plain holder for one catalog thread entry, with public mutable fields and no validation; its
 * booleans stay false and its strings null until they are assigned.
 */
package catalog;

public class CatalogThreadData {

    public String strExtract;

    // タイトル
    public String strTitle;

    // リプライ数
    public String strRes;

    // ID(板のURL + '_' + スレのURL)（例：news.2chan.net.b_1361746890.htm）
    public String strId;

    // スレのURL
    public String strUrl;

    // イメージURL
    public String strSrc;

    // 取得済みフラグ
    public boolean bolVisit;

    // スレが落ちたフラグ
    public boolean bolOld;

    public boolean bolExtract;

    // 指定されたタブ順
    public int intOrder;
}
