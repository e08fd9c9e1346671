/*
 * Shows a one-button alert with an optional title and a message, both set through setArgument
 * before the dialog is created.
 */
package common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import utility.U;

public class SimpleDialogFragment extends DialogFragment {
	private boolean bolDebug=false;																			//!< デバッグフラグ
	private String strClassName=SimpleDialogFragment.class.getSimpleName();									//!< クラス名(デバッグ用)
	
	//---------- ダイアログ表示 ----------
	private String strTitle="";
	private String strMessage="";
	
	//---------- 値の受け渡し ----------
	public void setArgument(String title, String message){
		strTitle=title;
		strMessage=message;
	}
	
	//---------- onCreate ----------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	//---------- onCreateDialog ----------
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		U.log(strClassName,"onCreateDialog()",bolDebug);
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		// An empty title leaves the title out, so only the message is shown.
		if(strTitle.length()>0){
			builder.setTitle(strTitle);
		}
		builder.setMessage(strMessage);
		// OK only dismisses the dialog; no result is reported to the caller.
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int intWhich){
				//OKを押した時の処理
				SimpleDialogFragment.this.dismiss();
			}
		});
		return builder.create();
	}
}
