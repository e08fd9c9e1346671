/*
 * Shows a two-item menu for one board list entry, whose position comes from the arguments. Tapping
 * an item calls the target fragment's edit or delete callback with that position. Touching outside
 * the dialog closes it with no callback.
 */
package board;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import utility.U;

public class BoardContextDialogFragment extends DialogFragment {
	// 定数
    // Bundle
    public static final String BUNDLE_ITEM_POSITION = "intItemPosition";
	// フィールド
    private boolean bolDebug = false;
    private String strClassName = BoardContextDialogFragment.class.getSimpleName();
    public interface BoardFragmentContextDialogClickListener {
    	public void onClickContextEdit(int intItemPosition);
    	public void onClickContextDelete(int intItemPosition);
    }
    
    public BoardContextDialogFragment()
    {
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
        // 引数設定
    	final int intItemPosition = getArguments().getInt(BUNDLE_ITEM_POSITION);
    	// リストビューアイテム
        final CharSequence[] items = {"名前を変更", "削除する"};
        // ダイアログ設定
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The index of the tapped item picks the switch case, so index 0 is rename and 1 is
        // delete. The order of the items array must stay in step with the switch below.
        builder.setItems(items, 
        				new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int intWhich) {
								// コールバック
								BoardFragmentContextDialogClickListener callback;
			        			try{
			        				// The cast happens before the null check, so a wrong target
			        				// type throws even though no callback runs; a null target
			        				// means the tap does nothing.
			        				callback = (BoardFragmentContextDialogClickListener) getTargetFragment();
			        			}catch(ClassCastException e){
			        				throw new ClassCastException("Calling fragment must implement interface");
			        			}
			        			if(callback != null){
			        				switch(intWhich){
			        				case 0:
										callback.onClickContextEdit(intItemPosition);
			        					break;
			        				case 1:
		        						callback.onClickContextDelete(intItemPosition);
			        					break;
			        				// Only two items exist, so this branch is not reached from the
			        				// menu.
			        				default:
			        					break;
			        				}
			        			}
							}
                        }
               			);  
        Dialog dialog = builder.create();
    	// キャンセルタッチOK設定
        dialog.setCanceledOnTouchOutside(true);
        
        return dialog;
    }
}
