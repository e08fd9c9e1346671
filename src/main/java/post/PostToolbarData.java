/*
 * Holds one post-toolbar button: its key, display name, icon resource, list position and active
 * flag. init() must run after strKey is set, because it derives strName and intIconRsc by
 * comparing the key against a fixed set of keys. An unrecognised key keeps an empty name and the
 * launcher icon. intOrder and intActive are never touched by init().
 */
package post;

import jp.zallatro.futabaviewer.R;

// ---------------------------------------------------------------------------------------------

/**
 * 書き込みツールバー機能
 * ・ツールバーのアイテムの情報を格納
 */

// ---------------------------------------------------------------------------------------------

public class PostToolbarData {

    /**
     * Drawable resource id that init() picks for the key.
     */
    public int intIconRsc;
    public int intOrder;
    /**
     * Stored as an int; the settings list treats 1 as checked.
     */
    public int intActive;
    public String strKey;
    public String strName;

    /**
     * 初期化処理
     */
    public void init() {
        strName = "";
        // These defaults remain when no branch below matches strKey.
        intIconRsc = R.drawable.ic_launcher;

        // Each branch compares the whole key exactly, and at most one branch can match a given
        // key.
        if(strKey.equals("send")) {
            strName = "送信する";
            intIconRsc = R.drawable.menu_ico_post_send;
        }

        if(strKey.equals("attach")) {
            strName = "添付画像";
            intIconRsc = R.drawable.menu_ico_post_attach;
        }

        if(strKey.equals("pallete")) {
            strName = "手書き";
            intIconRsc = R.drawable.menu_ico_post_pallete;
        }

        if(strKey.equals("sio")) {
            strName = "あぷ小";
            intIconRsc = R.drawable.menu_ico_post_ups;
        }

        if(strKey.equals("voice_input")) {
            strName = "音声入力";
            intIconRsc = R.drawable.menu_ico_post_voice_input;
        }

        if(strKey.equals("network_info")) {
            strName = "回線情報";
            intIconRsc = R.drawable.menu_ico_post_network_info;
        }

        if(strKey.equals("model_info")) {
            strName = "機種情報";
            intIconRsc = R.drawable.menu_ico_post_model_info;
        }

        if(strKey.equals("reset")) {
            strName = "リセット";
            intIconRsc = R.drawable.menu_ico_post_reset;
        }

        if(strKey.equals("discard")) {
            strName = "破棄";
            intIconRsc = R.drawable.menu_ico_post_discard;
        }
    }
}

/* End of file PostToolbarData.java */
/* Location: ./post/PostToolbarData.java */
