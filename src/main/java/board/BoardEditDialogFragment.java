/*
 * Loads one board by its key from the database, shows its name for editing and its URL read-only,
 * and saves a changed name. On the positive button, a non-empty name is written back with
 * updateBoardDataName, the query object is closed, and only then is the target fragment told the
 * key, so it can reload data that is already updated. An empty name closes the dialog with no save
 * and no callback.
 */
package board;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import database.DatabaseQuery;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class BoardEditDialogFragment extends DialogFragment {

    // 定数
    // Bundle
    public static final String BUNDLE_BOARD_KEY = "strBoardKey";
    // フィールド
    private boolean bolDebug = false;
    private String strClassName = BoardEditDialogFragment.class.getSimpleName();
    /**
     * Filled from the database in onCreateDialog and changed in place by the update button, so the
     * record written keeps its key and URL and only strName differs.
     */
    private BoardData mBoardData;
    // コールバック
    public interface BoardFragmentEditDialogClickListener {
    	public void onClickEditExecute(String strBoardKey);
    }
    private BoardFragmentEditDialogClickListener callback;
    
	public BoardEditDialogFragment(){
	    U.log(strClassName, "construct()", bolDebug);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
    	// 引数からBoardDataを作成
        mBoardData = new BoardData();
        // Arguments must be non-null and carry the key; the same key is later sent back through
        // the callback.
        final String strBoardKey = getArguments().getString(BUNDLE_BOARD_KEY);
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
        // This replaces the empty BoardData made just above, so only the queried record is used.
        mBoardData = dbQuery.getBoardDataByKey(strBoardKey);

        /* UIセットアップ */
	    // レイアウト設定
	    final View view = getActivity().getLayoutInflater().inflate(R.layout.board_dialog_edit, null);
        EditText edtBoardName = (EditText) view.findViewById(R.id.idBoardBoardNameEditText);
        edtBoardName.setText(mBoardData.strName);
        // The URL is shown in a TextView, not an EditText, so only the name can be changed in this
        // dialog.
        TextView txvBoardUrl = (TextView) view.findViewById(R.id.idBoardBoardUrlTextView);
        txvBoardUrl.setText(mBoardData.strUrl);
        // ダイアログ設定
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.board_dialog_edit_title));
        builder.setView(view);
        
        // 実行ボタン
        builder.setPositiveButton(
        		getString(R.string.board_dialog_edit_positive_update), 
        		new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {
	        			/* EditTextからデータ取得 */
	        	        EditText edtBoardName = (EditText) view.findViewById(R.id.idBoardBoardNameEditText);
	        			String strNewBoardName = edtBoardName.getText().toString();
	        			// 空ではないかのチェック
	        			if(strNewBoardName.length() != 0){
	        				// 更新したデータを再設定
	        				mBoardData.strName = strNewBoardName;
	        				// DB更新
		    		        DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		    		        // The database write happens before the callback, so the listener sees
		    		        // the new name if it queries by key.
		    		        dbQuery.updateBoardDataName(mBoardData);
		    		        dbQuery.close();
		    		        // コールバック
		        			try{
		        				// The field is reassigned on every click, so it holds no state
		        				// between dialogs.
		        				callback = (BoardFragmentEditDialogClickListener) getTargetFragment();
		        				if(callback != null){
		        					callback.onClickEditExecute(strBoardKey);
		        				}
		        			}catch(ClassCastException e){
		        				throw new ClassCastException("Calling fragment must implement interface");
		        			}
	        			}
	        		}
	        	});
        
        // キャンセルボタン
        builder.setNegativeButton(getString(R.string.board_dialog_edit_negative_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        return builder.create();
    }
}
