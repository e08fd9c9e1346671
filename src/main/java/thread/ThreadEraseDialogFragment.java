/*
 * Shows the dialog for deleting one's own post, with the post number from the arguments in the
 * title. A layout holding a delete-key field and an image-only checkbox is inflated into it, and
 * the key field is pre-filled from the "commonPostDeleteKey" preference. On send, the number, the
 * key text and the checkbox state go to the target fragment through
 * ThreadEraseDialogClickListener. Cancel only closes the dialog.
 */
package thread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import jp.zallatro.futabaviewer.R;

import utility.U;

/* ==================================================
 * スレッド画面 ダイアログメニュー 「レス削除」 レス削除ダイアログフラグメント
 * ================================================== */
public class ThreadEraseDialogFragment extends DialogFragment {
	// 変数
	private boolean bolDebug = false;
	private String strClassName = ThreadEraseDialogFragment.class.getSimpleName();
	
	// 固定値
	public static final String BUNDLE_NO = "intNo";
	
	// コンストラクタ
	public ThreadEraseDialogFragment() {
		U.log(strClassName, "construct()", bolDebug);
	}

	String strHeaderText;
	/**
	 * Kept as fields so the send listener reads the key and the checkbox as they stand when the
	 * button is pressed, not when the dialog was built.
	 */
	private EditText edtDeleteKey;
	private String strResponseNo;
	private CheckBox cbxOnlyImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// ダイアログ作成
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A missing BUNDLE_NO reads as 0 and shows as "No.0".
		Bundle args = getArguments();
		// ボタンのNo取得
		int intNo = args.getInt(BUNDLE_NO);

		// ビルダー初期化
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Viewにレイアウトを指定して、パーツを取り出す
		View view = getActivity().getLayoutInflater().inflate(R.layout.thread_dialog_erase, null);
		// 	パーツ取得
		edtDeleteKey = (EditText) view.findViewById(R.id.idThreadDialogEraseDeleteKeyEditText);
		cbxOnlyImage = (CheckBox) view.findViewById(R.id.idThreadDialogEraseOnlyImageCheckBox);
		
		// 共用設定の読み込み
		SharedPreferences mPreference = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// 共用設定から削除キーをセット
		edtDeleteKey.setText(mPreference.getString("commonPostDeleteKey", ""));
		
		// Noをセット
		strResponseNo = String.valueOf(intNo); 
		if (strResponseNo.length() == 0) {
			U.toast(" Noが見つかりませんでした ", getActivity());
			dismiss();
		}
		
		// ダイアログタイトルを設定
		builder.setTitle("レス削除 No." + strResponseNo);
		// ビューをセット
		builder.setView(view);

		// OKボタン
		builder.setPositiveButton("送信する", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The target fragment is cast at click time, so one that does not implement the
				// listener fails only on send, and the failure is rethrown with a fixed message.
				// With no target set, nothing is sent.
				try {
					// ターゲットフラグメント取得、イベント実行フラグメントを取得
					ThreadEraseDialogClickListener callback = ((ThreadEraseDialogClickListener) getTargetFragment());
					// コールバックのメソッドを呼び出す
					if (callback != null) {
						// スレッド画面 ダイアログメニュー 「レス削除」 レス削除ダイアログ＞ 送信ボタン クリックイベント
						callback.onClickEraseDialog(strResponseNo, edtDeleteKey.getEditableText().toString(), cbxOnlyImage.isChecked());
					}
				} catch (ClassCastException e) {
					throw new ClassCastException(
							"Calling fragment must implement interface");
				}
			}
		});
		// キャンセルボタン
		builder.setNegativeButton("キャンセル",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// アラートダイアログ作成
		return builder.create();
	}

	/* ==================================================
	 * インターフェース
	 * ================================================== */
	public interface ThreadEraseDialogClickListener {
		// スレッド画面 ダイアログメニュー 「レス削除」 レス削除ダイアログ＞ 送信ボタン クリックイベント
		public void onClickEraseDialog(String strResponseNo, String strDeleteKey, boolean bolOnlyImage);
	}
}
