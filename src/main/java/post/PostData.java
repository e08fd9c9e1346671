/*
 * Holds one post's target thread, form fields and attachment choice; it is Serializable, and clone
 * copies every field.
 */
package post;

import java.io.Serializable;

/**
 * PostData
 */
public class PostData implements Serializable
{
	/**
	 * A fixed version ID keeps serialized data readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	
    /** スレ固有のものとoverrideでおなじくcloneにも記載すること */
	//! スレッド番号
	public int intThreadNo;
	//! スレッドURL
	public String strThreadUrl;
	//! 板 一意に振ってある文字列
	public String strBoardKey;
    /** スレ固有のものとoverrideでおなじくcloneにも記載すること */

	//! 名前
    public String strPostName;
    //! メールアドレス
    public String strPostEmail;
    //! タイトル
    public String strPostSubject;
    //! テキスト
    public String strPostComment;
    //! 添付ファイルのuri
    public String strPostAttachUri;
    //! テキストのみ（添付なし）
	public boolean bolAttachNot;
    //! 削除キー
    public String strPostDeleteKey;

    public PostData()
    {
    }

    @Override
    public PostData clone(){
    	// Built with new instead of super.clone, so Cloneable is not needed. Fields are assigned,
    	// so strings are shared rather than copied, which is harmless because they are immutable.
    	PostData clone = new PostData();
    	
    	//元のデータを代入
    	clone.intThreadNo = this.intThreadNo;
    	clone.strThreadUrl = this.strThreadUrl;
    	clone.strBoardKey = this.strBoardKey;
    	clone.strPostName = this.strPostName;
    	clone.strPostEmail = this.strPostEmail;
    	clone.strPostSubject = this.strPostSubject;
    	clone.strPostComment = this.strPostComment;
    	clone.strPostAttachUri = this.strPostAttachUri;
    	clone.bolAttachNot = this.bolAttachNot;
    	clone.strPostDeleteKey = this.strPostDeleteKey;
    	
    	return clone;
    }
}
