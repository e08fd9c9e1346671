/*
 * Holds one toolbar button's settings, and init() fills in its display name and icon from strKey.
 * strKey must be set before init() is called. A key that matches none of the listed ones keeps an
 * empty name and the launcher icon.
 */
package viewer;

import jp.zallatro.futabaviewer.R;

public class ViewerToolbarData
{
	/**
	 * Read by ViewerToolbarFragment as 1 for checked and anything else as unchecked.
	 */
	public int intActive;
	public int intIconRsc;
	public int intOrder;
	public String strKey;
	public String strName;

	public void init()
	{
		strName = "";
		intIconRsc = R.drawable.ic_launcher;

		// Each check is a separate if, but the keys differ, so at most one branch matches; a null
		// strKey throws here.
		if(strKey.equals("download"))
		{
			strName = "保存する";
			intIconRsc = R.drawable.menu_ico_viewer_toolbar_dl;
		}
		if(strKey.equals("search"))
		{
			strName = "類似検索";
			intIconRsc = R.drawable.menu_ico_viewer_toolbar_search;
		}
		if(strKey.equals("back"))
		{
			strName = "レスに戻る";
			intIconRsc = R.drawable.menu_ico_viewer_toolbar_back;
		}
		if(strKey.equals("gallery"))
		{
			strName = "画像一覧";
			intIconRsc = R.drawable.menu_ico_viewer_toolbar_gallery;
		}
		if(strKey.equals("left"))
		{
			strName = "前の画像";
			intIconRsc = R.drawable.menu_ico_viewer_toolbar_left;
		}
		if(strKey.equals("right"))
		{
			strName = "次の画像";
			intIconRsc = R.drawable.menu_ico_viewer_toolbar_right;
		}
		if(strKey.equals("share"))
		{
			strName = "画像の共有";
			intIconRsc = R.drawable.menu_ico_viewer_toolbar_share;
		}
		if(strKey.equals("info"))
		{
			strName = "詳細情報";
			intIconRsc = R.drawable.menu_ico_viewer_toolbar_info;
		}
		if(strKey.equals("screen"))
		{
			strName = "画面モード";
			intIconRsc = R.drawable.menu_ico_viewer_toolbar_screen;
		}
	}
}
