/*
 * Describes one toolbar entry for the catalog screen. init derives the display name and icon
 * resource from strKey and leaves intOrder and intActive untouched.
 */
package catalog;

import jp.zallatro.futabaviewer.R;

/**
 * カタログ画面カスタムツールバー表示用データクラス
 */
public class CatalogToolbarData {

    public String strKey;
    public String strName;
    public int intIconRsc;
    public int intOrder;
    public int intActive;

    // メニュー項目初期化
    public void init() {
        strName     = "";
        intIconRsc  = R.drawable.ic_launcher;

        if (strKey.equals("post")) {
            strName     = "スレ立て";
            intIconRsc  = R.drawable.menu_ico_catalog_toolbar_post;
        }

        if (strKey.equals("reload")) {
            strName     = "リロード";
            intIconRsc  = R.drawable.menu_ico_catalog_toolbar_reload;
        }

        if (strKey.equals("search")) {
            strName     = "検索";
            intIconRsc  = R.drawable.menu_ico_catalog_toolbar_search;
        }

        if (strKey.equals("sort")) {
            strName      = "並び替え";
            intIconRsc  = R.drawable.menu_ico_catalog_sort;
        }

        if (strKey.equals("board")) {
            strName     = "板一覧";
            intIconRsc  = R.drawable.menu_ico_catalog_toolbar_board;
        }

        if (strKey.equals("tab")) {
            strName     = "タブ一覧";
            intIconRsc  = R.drawable.menu_ico_catalog_toolbar_tab;
        }

        if (strKey.equals("privacy")) {
            strName     = "プライバシー";
            intIconRsc  = R.drawable.menu_ico_catalog_toolbar_privacy;
        }

        if (strKey.equals("bypass")) {
            strName     = "通信の軽量化";
            intIconRsc  = R.drawable.menu_ico_catalog_toolbar_server_bypass_on;
        }

        if (strKey.equals("check")) {
            strName     = "更新の確認";
            intIconRsc  = R.drawable.menu_ico_catalog_toolbar_check;
        }
    }
}
