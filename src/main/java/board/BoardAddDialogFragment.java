/*
 * Shows a dialog with two text fields for a board name and URL, and hands both entered strings to
 * the target fragment when the positive button is pressed. The caller may prefill the fields
 * through the two bundle keys and must set a target fragment that implements the listener
 * interface. The text is read only at click time, so it includes any edits the user made. No
 * checks are made here, so empty strings are passed on as they are. Cancel only closes the dialog.
 */
package board;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class BoardAddDialogFragment extends DialogFragment {

    // 定数
    public static final String BUNDLE_BOARD_NAME = "strBoardName";
    public static final String BUNDLE_BOARD_URL = "strBoardUrl";
    // フィールド
    private boolean bolDebug = false;
    private String strClassName = BoardAddDialogFragment.class.getSimpleName();
    // コールバック
    public interface BoardFragmentAddDialogClickListener {
    	public void onClickAddExecute(String strBoardName, String strBoardUrl);
    }
    
	/**
	 * DialogFragment needs a public no-argument constructor so the framework can recreate it,
	 * which is why values travel through arguments and not constructor parameters.
	 */
	public BoardAddDialogFragment(){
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
        // レイアウト設定
	    final View view = getActivity().getLayoutInflater().inflate(R.layout.board_dialog_add, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.board_dialog_add_title));
        builder.setView(view);
        
        // EditTextの引数設定
        final EditText edtBoardName = (EditText) view.findViewById(R.id.idBoardAddBoardNameEditText);
        final EditText edtBoardUrl = (EditText) view.findViewById(R.id.idBoardAddBoardUrlEditText);
        // Arguments are optional here, unlike the other board dialogs, so a dialog opened with no
        // bundle shows empty fields.
        if(getArguments() != null){
        	String strBoardName = getArguments().getString(BUNDLE_BOARD_NAME);
        	String strBoardUrl = getArguments().getString(BUNDLE_BOARD_URL);
        	if(strBoardName != null){edtBoardName.setText(strBoardName);}
        	if(strBoardUrl != null){edtBoardUrl.setText(strBoardUrl);}
        }
        
        // 実行ボタン
        builder.setPositiveButton(
        		getString(R.string.board_dialog_add_positive_add), 
        		new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {
	        			/* EditTextからデータ取得 */
	        	        EditText edtBoardName = (EditText) view.findViewById(R.id.idBoardAddBoardNameEditText);
	        			String strAddBoardName = edtBoardName.getText().toString();
	        	        EditText edtBoardUrl = (EditText) view.findViewById(R.id.idBoardAddBoardUrlEditText);
	        			String strAddBoardUrl = edtBoardUrl.getText().toString();
	        			
	        			/* コールバック */
	        			try{
	            			// A null target means no listener was set, and the entered values are
	            			// then dropped without error. A target that does not implement the
	            			// interface fails the cast, and this is reported as a new
	            			// ClassCastException with a clearer message.
	            			BoardFragmentAddDialogClickListener callback = (BoardFragmentAddDialogClickListener) getTargetFragment();
	            	    	if(callback != null){
	            	    		callback.onClickAddExecute(strAddBoardName, strAddBoardUrl);
	            	    	}
	        			}catch(ClassCastException e){
	        				throw new ClassCastException("Calling fragment must implement interface");
	        			}
	        		}
	        	});
        
        // キャンセルボタン
        builder.setNegativeButton(getString(R.string.board_dialog_add_negative_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// 何もしない
            }
        });
        return builder.create();
    }
}
