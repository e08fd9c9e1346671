/*
 * Shows a blocking dialog explaining that storage access is needed and, when its only button is
 * pressed, asks the system for the write-external-storage permission.
 */
package common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import utility.U;

public class StoragePermissionDialogFragment extends DialogFragment{
	private boolean bolDebug=false;																			//!< デバッグフラグ
	private String strClassName=StoragePermissionDialogFragment.class.getSimpleName();						//!< クラス名(デバッグ用)
	
	//---------- constructor ----------
	public StoragePermissionDialogFragment(){
		U.log(strClassName,"construct()",bolDebug);
	}
	
	//---------- onCreate ----------
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	//---------- onCreateDialog ----------
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setMessage("ストレージのアクセス許可が必要です\n次の画面または端末の設定からアプリの権限を変更してください");
		// Back presses and outside touches are both turned off, so the button is the only way to
		// leave the dialog.
		builder.setCancelable(false);
		builder.setPositiveButton("確認する",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				// The request goes through the fragment with request code 0, so the result is
				// delivered to this fragment's onRequestPermissionsResult.
				StoragePermissionDialogFragment.this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},0);
			}
		});
		AlertDialog dialog=builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
