/*
 * Shows a dialog for one file, passed as a URI string in the arguments. The dialog displays the
 * file's name, a comment field, and a delete-key field prefilled from shared preferences. When the
 * positive button is pressed, it reads both fields and passes them with the URI to the hosting
 * activity through PostUpsUploadByUriDialogFragmentListener; it performs no upload itself.
 */
package post;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import jp.zallatro.futabaviewer.R;

import utility.U;

//---------------------------------------------------------------------------------------------
// 画像アップロードダイアログ (URI)
//---------------------------------------------------------------------------------------------
public class PostUpsUploadByUriDialogFragment extends DialogFragment {

	private boolean bolDebug = false;
	private String strClassName = PostUpsUploadByUriDialogFragment.class.getSimpleName();

	/**
	 * The value stored under this key must be a URI string, since onCreateDialog rebuilds the Uri
	 * with Uri.parse.
	 */
	public static final String BUNDLE_FILE_URI = "uriUploadFile";

	public interface PostUpsUploadByUriDialogFragmentListener {
		void onClickUpsUploadPost(Uri uriUpFile, String strComment, String strUpsDelkey);
	}

	private Uri uriUploadFile;

	// コンストラクタ
	public PostUpsUploadByUriDialogFragment() {
		U.log(strClassName, PostUpsUploadByUriDialogFragment.class.getSimpleName(), bolDebug);
	}

	// ダイアログ生成
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		// ファイルのUri取得
		Bundle bundle = getArguments();
		// Arguments holding this key must be set before the dialog is shown; there is no fallback
		// if they are absent.
		String strFileUri = bundle.getString(BUNDLE_FILE_URI);
		uriUploadFile = Uri.parse(strFileUri);
		DocumentFile documentUploadFile = DocumentFile.fromSingleUri(getContext(), uriUploadFile);

		final View view = getActivity().getLayoutInflater().inflate(R.layout.post_dialog_ups_upload, null);

		// ダイアログ生成
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.post_ups_dialog_title));
		builder.setView(view);

		// ファイル名表示
		TextView txvFilePath = view.findViewById(R.id.idThreadUpsUploadFilePathTextView);
		txvFilePath.setText(documentUploadFile.getName());

		// 共通設定取得
		SharedPreferences mPreference;
		mPreference = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);

		// 削除キー復元
		EditText edtDeleteKey = view.findViewById(R.id.idThreadUpsUploadDeleteKeyEditText);
		// Filled from the saved commonPostDeleteKey, or left empty when none is saved; this dialog
		// never writes the key back.
		edtDeleteKey.setText(mPreference.getString("commonPostDeleteKey", ""));

		// 送信
		builder.setPositiveButton(
			getString(R.string.post_ups_dialog_positive_execute),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// コメント
					EditText edtComment = (EditText) view.findViewById(R.id.idThreadUpsUploadCommentEditText);
					String strComment = edtComment.getText().toString();

					// 削除キー
					EditText edtDeleteKey = (EditText) view.findViewById(R.id.idThreadUpsUploadDeleteKeyEditText);
					// Both values are read at click time and passed on without validation, so
					// empty strings reach the listener.
					String strDeleteKey = edtDeleteKey.getText().toString();

					try {

						// The host activity must implement the listener; if it doesn't, the cast
						// fails, the error is only printed, and the dialog closes with nothing
						// sent.
						PostUpsUploadByUriDialogFragmentListener listener = (PostUpsUploadByUriDialogFragmentListener)getActivity();
						listener.onClickUpsUploadPost(uriUploadFile, strComment, strDeleteKey);

					} catch (ClassCastException e) {

						e.printStackTrace();

					}

				}
			}
		);

		// キャンセル
		builder.setNegativeButton(
			getString(R.string.post_ups_dialog_negative_cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}
		);


		// ダイアログ生成
		Dialog mDialog = builder.create();

		// タッチ範囲を自身のみに設定
		mDialog.setCanceledOnTouchOutside(false);

		// Touches outside the dialog no longer dismiss it, while the back key still cancels it
		// because setCancelable is left unchanged.
		return mDialog;

	}

}
