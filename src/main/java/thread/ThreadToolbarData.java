/*
 * Holds one thread-toolbar entry (key, display name, icon resource, order and active flag) and
 * fills in the name and icon from the key. Callers must set strKey to a non-null value before
 * calling init, because each check calls equals on it.
 */
package thread;

import jp.zallatro.futabaviewer.R;

public class ThreadToolbarData {
	public String strKey;
	public String strName;
	public int intIconRsc;
	public int intOrder;
	public int intActive;
	
	/**
	 * Resets the name to empty and the icon to the launcher icon, then overwrites both when the
	 * key matches. The checks are separate ifs rather than else-ifs, but the keys are distinct, so
	 * at most one matches. An unknown key keeps the empty name and launcher icon.
	 */
	public void init(){
		strName = "";
		intIconRsc = R.drawable.ic_launcher;
		
		if (strKey.equals("post")){
			strName    = "レス返信";
			intIconRsc = R.drawable.menu_ico_thread_toolbar_post;
		}		
		if (strKey.equals("reload")){
			strName    = "リロード";
			intIconRsc = R.drawable.menu_ico_thread_toolbar_reload;
		}	
		if (strKey.equals("search")){
			strName    = "検索";
			intIconRsc = R.drawable.menu_ico_thread_toolbar_search;
		}
		if (strKey.equals("top")){
			strName    = "上に移動";
			intIconRsc = R.drawable.menu_ico_thread_toolbar_top;
		}		
		if (strKey.equals("bottom")){
			strName    = "下に移動";
			intIconRsc = R.drawable.menu_ico_thread_toolbar_bottom;
		}		
		if (strKey.equals("gallery")){
			strName    = "画像一覧";
			intIconRsc = R.drawable.menu_ico_thread_toolbar_gallery;
		}		
		if (strKey.equals("tab")){
			strName    = "タブ一覧";
			intIconRsc = R.drawable.menu_ico_thread_toolbar_tab;
		}
		if (strKey.equals("privacy")){
			strName    = "プライバシー";
			intIconRsc = R.drawable.menu_ico_thread_toolbar_privacy;
		}
		if (strKey.equals("extract")){
			strName    = "レス抽出"; 
			intIconRsc = R.drawable.menu_ico_thread_toolbar_extract;
		}
		// This key always gets the "on" variant of its icon; init does not look at intActive.
		if (strKey.equals("bypass")){
			strName    = "通信の軽量化";
			intIconRsc = R.drawable.menu_ico_thread_toolbar_server_bypass_on;
		}
		if (strKey.equals("scroll")){
			strName    = "スクロールバー";
			intIconRsc = R.drawable.menu_ico_thread_toolbar_scroll;
		}
		if (strKey.equals("check")){
			strName    = "更新の確認";
			intIconRsc = R.drawable.menu_ico_thread_toolbar_check;
		}
		if (strKey.equals("close")){
			strName    = "スレを閉じる";
			intIconRsc = R.drawable.menu_ico_thread_toolbar_close;
		}
	}
}
