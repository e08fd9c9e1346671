/*
 * Holds one thread found by the catalog cache search, as shown and opened by the search dialog.
 */
package catalog;

public class CatalogCacheThreadData {

	public String strUrl;
	public String strCalender;
	public int intThumbWidth;
	public int intThumbHeight;
	public String strThumbUrl;
	public String strTitle;
	public int intRes;
	public String strDate;
}
