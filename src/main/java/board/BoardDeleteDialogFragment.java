/*
 * Asks the user to confirm deleting a board entry at a list position passed in the arguments. On
 * confirm it passes that position to the target fragment, which carries out the delete; this class
 * touches no data itself. Cancel closes the dialog with no callback.
 */
package board;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class BoardDeleteDialogFragment extends DialogFragment {

	// 定数
    // Bundle
    public static final String BUNDLE_ITEM_POSITION = "intItemPosition";
    private boolean bolDebug = false;
    private String strClassName = BoardDeleteDialogFragment.class.getSimpleName();
    public interface BoardFragmentDeleteDialogClickListener {
    	public void onClickDeleteExecute(int intItemPosition);
    }
    
    public BoardDeleteDialogFragment()
    {
	    U.log(strClassName, "constructor()", bolDebug);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
    	// 引数設定
    	final int intItemPosition = getArguments().getInt(BUNDLE_ITEM_POSITION);
    	// ダイアログ設定
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.board_dialog_delete_title));
        builder.setMessage(getString(R.string.board_dialog_delete_message));
        
        // 実行ボタン
        builder.setPositiveButton(
        		getString(R.string.board_dialog_delete_positive_execute), 
        		new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {
	        			// コールバック
	        			try{
	        				// The position is captured as a final local, so the value sent is the
	        				// one read when the dialog was built.
	        				BoardFragmentDeleteDialogClickListener callback 
	        					= (BoardFragmentDeleteDialogClickListener) getTargetFragment();
	        				// With no target fragment set, confirming closes the dialog and
	        				// nothing is deleted by this class.
	        				if(callback != null){
	        					callback.onClickDeleteExecute(intItemPosition);
	        				}
	        			}catch(ClassCastException e){
	        				// Rethrown with a message so a target that does not implement the
	        				// listener is easy to spot.
	        				throw new ClassCastException("Calling fragment must implement interface");
	        			}
	        		}
	        	});
        
        // キャンセルボタン
        builder.setNegativeButton(getString(R.string.board_dialog_delete_negative_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        return builder.create();
    }
}
