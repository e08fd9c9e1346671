/*
 * Shows a list menu at the bottom centre for one tab and forwards the chosen action to the host
 * activity. The fragment's arguments must carry both BUNDLE_TARGET_POSITION and
 * BUNDLE_RECENT_POSITION. When the two positions match, the menu offers four actions (check,
 * reload, post, close); otherwise it offers only check and close. The click handler maps the
 * clicked index to a callback with a switch that depends on the same comparison.
 */
package thread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;

import utility.U;

public class ThreadTabSelectorContextDialogFragment extends DialogFragment {

	private boolean bolDebug = false;
	private String strClassName = ThreadTabSelectorContextDialogFragment.class.getSimpleName();

	public static final String BUNDLE_TARGET_POSITION = "intTargetPosition";
	public static final String BUNDLE_RECENT_POSITION = "intRecentPosition";

	public interface ThreadTabSelectorContextDialogClickListener {
		// ダイアログからの選択
		public void onClickTabSelectorContextCheck(int intTargetPosition);
		public void onClickTabSelectorContextReload(int intTargetPosition);
		public void onClickTabSelectorContextPost(int intTargetPosition);
		public void onClickTabSelectorContextClose(int intTargetPosition);
	}

    public ThreadTabSelectorContextDialogFragment() {
        super();
		U.log(strClassName, "ThreadTabSelectorContextDialogFragment()", bolDebug);
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    final int intTargetPosition = getArguments().getInt(BUNDLE_TARGET_POSITION);
	    final int intRecentPosition = getArguments().getInt(BUNDLE_RECENT_POSITION);

		// ダイアログ設定
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    CharSequence[] listItems;
	    // Each switch below must match these arrays index for index: index 1 means reload in the
	    // four-item menu but close in the two-item one.
	    if(intTargetPosition == intRecentPosition) {
	    	listItems = new CharSequence[] {"更新の確認", "再読み込み", "レスを書き込む", "スレを閉じる"};
	    } else {
	    	listItems = new CharSequence[] {"更新の確認", "スレを閉じる"};
	    }

	    builder.setItems(listItems, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int intWhich) {
	        	ThreadTabSelectorContextDialogClickListener callback = null;
	    		try {
	    			// A null activity gives a null callback, and the click is then ignored; a
	    			// non-null activity that lacks the interface raises ClassCastException.
	    			callback = (ThreadTabSelectorContextDialogClickListener)getActivity();

	    		} catch (ClassCastException e) {
	    			throw new ClassCastException("Calling fragment must implement interface");
	    		}

	    		if(callback != null) {

	        		if(intTargetPosition == intRecentPosition) {

	            		switch(intWhich) {
	      	        	case 0:
	      	        		callback.onClickTabSelectorContextCheck(intTargetPosition);
	      	        		break;

	      	        	case 1:
	      	        		callback.onClickTabSelectorContextReload(intTargetPosition);
	      	        		break;

	      	        	case 2:
	      	        		callback.onClickTabSelectorContextPost(intTargetPosition);
	      	        		break;

	      	        	case 3:
	      	        		callback.onClickTabSelectorContextClose(intTargetPosition);
	      	        		break;
	              		}

	        		} else {

	            		switch(intWhich) {
	      	        	case 0:
	      	        		callback.onClickTabSelectorContextCheck(intTargetPosition);
	      	        		break;

	      	        	case 1:
	      	        		callback.onClickTabSelectorContextClose(intTargetPosition);
	      	        		break;
	              		}
	        		}
	    		}
		    }
		});

	    Dialog dialog = builder.create();
	    // Touching outside the menu closes it without calling any callback.
	    dialog.setCanceledOnTouchOutside(true);
	    dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	    return dialog;
	}
}
