/*
 * Shows a tappable list of seven image actions and, on a tap, passes the tapped index together
 * with the position from its arguments to the target fragment through
 * ThreadImageContextDialogClickListener.
 */
package thread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import utility.U;

/**
 * コンテキストメニューの選択肢
 *
 */
public class ThreadImageContextDialogFragment extends DialogFragment {
	public static final String BUNDLE_POSITION = "intPosition";

	private boolean bolDebug = false; // Log
	private String strClassName = ThreadImageContextDialogFragment.class.getSimpleName();


	/**
	 * コンストラクタ
	 */
	public ThreadImageContextDialogFragment() {
		U.log(strClassName, "constructor()", bolDebug);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Order matters here: the listener receives the tapped index, so 0 is the first entry and
		// 6 the last, and the caller maps these indexes to actions.
		final CharSequence[] items = new CharSequence[] {
				"画像を保存する",
				"リンクURLをコピー",
				"ブラウザーで開く",
				"URLを共有",
				"画像を共有",
				"Google画像検索",
				"画像詳細検索"
		};

		// The caller must put BUNDLE_POSITION in the arguments; a missing key reads as 0.
		int intPosition = getArguments().getInt(BUNDLE_POSITION);

		// ダイアログ作成
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(items, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// コールバック利用
				try {
					// A target of the wrong type rethrows ClassCastException with a clearer
					// message, and a null target makes the tap do nothing.
					ThreadImageContextDialogClickListener callback = (ThreadImageContextDialogClickListener)getTargetFragment();
					if (callback != null) {
						callback.onClickImageContext(intPosition, which);
					}
				} catch (ClassCastException e) {
					throw new ClassCastException("Calling fragment must implement interface");
				}
			}
		});

		Dialog dialog = builder.create();

		// ダイアログ以外の領域をタップすることで消えるようにする。
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}


	// コールバックのアクセス用インタフェース
	public interface ThreadImageContextDialogClickListener {
		void onClickImageContext(int intPosition, int which);
	}


}
