/*
 * Asks the user to confirm compressing an image and, on confirmation, hands the image URI back to
 * the hosting activity. The URI is read from the fragment arguments under BUNDLE_IMAGE_URI, so the
 * caller must set those arguments before showing the dialog.
 */
package post;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class PostImageCompressDialogFragment extends DialogFragment{

	private boolean bolDebug = false;
	private String strClassName = PostImageCompressDialogFragment.class.getSimpleName();

	/**
	 * Argument key under which the caller stores the image URI string.
	 */
	public static final String BUNDLE_IMAGE_URI = "strImageUri";

	public PostImageCompressDialogFragment(){
		U.log(strClassName,PostImageCompressDialogFragment.class.getSimpleName(),bolDebug);

	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){

		Bundle bundle = getArguments();
		String strImageUri = bundle.getString(BUNDLE_IMAGE_URI);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.post_image_compress_dialog_title));
		builder.setMessage(getString(R.string.post_image_compress_dialog_message));

		builder.setPositiveButton(getString(R.string.post_image_compress_dialog_positive_execute),new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				try{
		        	// The hosting activity must implement the listener; if it does not, the cast
		        	// fails, the error is printed and the tap does nothing more.
		        	PostImageCompressDialogFragmentListener callback = (PostImageCompressDialogFragmentListener)getActivity();
		        	callback.onClickImageCompress(strImageUri);
				}catch(ClassCastException e){
					e.printStackTrace();
				}
			}
		});
		// Cancel only closes the dialog.
		builder.setNegativeButton(getString(R.string.post_image_compress_dialog_negative_cancel),new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				// 何もしない
			}
		});

		// AlertDialogオブジェクトを作成して戻り値にする
		Dialog dialog = builder.create();
		// ダイアログの外側が押されてもダイアログが消えないようにする
		dialog.setCanceledOnTouchOutside(false);
		return dialog;

	}

	// 呼び出し元Activityが実装するコールバック
	public interface PostImageCompressDialogFragmentListener{
		/**
		 * Receives the URI string exactly as it was passed in the arguments.
		 */
		void onClickImageCompress(String strImageUri);
	}
}
