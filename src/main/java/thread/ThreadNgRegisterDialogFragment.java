/*
 * Offers the subject, name, ID, IP and number of one post as candidate NG words. The word the user
 * taps is stored in the refuse-word table unless it is already there or is one of the default
 * subject or name strings. Candidates come from the arguments in onCreateDialog, and the tap
 * handler checks the database, inserts, and tells the target fragment only when a word was added.
 */
package thread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import database.DatabaseQuery;

import java.util.ArrayList;

import utility.U;

/**
 * NGワード登録時の選択肢
 *
 */
public class ThreadNgRegisterDialogFragment extends DialogFragment {

	public static final String BUNDLE_SUBJECT = "strSubject";
	public static final String BUNDLE_NAME = "strName";
	public static final String BUNDLE_ID = "strId";
	public static final String BUNDLE_IP = "strIp";
	public static final String BUNDLE_NO = "strNo";

	private boolean bolDebug = false; // Log
	private String strClassName = ThreadNgRegisterDialogFragment.class.getSimpleName();

	/**
	 * Candidate words in display order. The tapped index indexes into this list, so it must match
	 * the items array built from it.
	 */
	ArrayList<String> arrWordList = new ArrayList<String>();

	// コンストラクタ
	public ThreadNgRegisterDialogFragment() {
		U.log(strClassName, "constructor()", bolDebug);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// レスの情報
		final String strSubject = getArguments().getString(BUNDLE_SUBJECT);
		final String strName = getArguments().getString(BUNDLE_NAME);
		final String strId = getArguments().getString(BUNDLE_ID);
		final String strIp = getArguments().getString(BUNDLE_IP);
		final String strNo = getArguments().getString(BUNDLE_NO);

		// All five arguments must be present strings, since length() is called on each. Default
		// subjects are skipped; the stored candidate is trimmed, but the default check compares
		// the subject untrimmed.
		if (0 < strSubject.length() && !strSubject.equals("無念") && !strSubject.equals("無題")) {
			arrWordList.add(strSubject.trim());
		}
		// Names are trimmed before they are compared, and a name containing href is skipped.
		if (0 < strName.length() && !strName.trim().equals("としあき") && !strName.trim().equals("名無し") && strName.trim().indexOf("href") == -1) {
			arrWordList.add(strName.trim());
		}
		if (0 < strId.length()) {
			// The prefix makes the stored word read like the post header, e.g. an ID of abc12345
			// becomes "ID:abc12345".
			arrWordList.add("ID:" + strId.trim());
		}
		if (0 < strIp.length()) {
			arrWordList.add("IP:" + strIp.trim());
		}
		if (0 < strNo.length()) {
			arrWordList.add("No." + strNo.trim());
		}

		final CharSequence[] items = new CharSequence[arrWordList.size()];
		for (int i=0; i< arrWordList.size(); i++) {
			items[i] = arrWordList.get(i);
		}

		// クリックリスナー
		final DialogInterface.OnClickListener dialogItemClickListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	boolean bolStatus = true;
                    	String strWord = arrWordList.get(which);

                		// DBから除外キーワードリストを取得
                		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
                		// Duplicates are found by exact match against every stored refuse word.
                		// The loop keeps going after a hit, but the result is the same.
                		ArrayList<ThreadRefuseData> arrThreadRefuseList = dbQuery.getThreadRefuseList();

                		// 既存キーワードチェック
                		if (0 < arrThreadRefuseList.size()) {
                			for (ThreadRefuseData data : arrThreadRefuseList) {
                				if (data.strWord.equals(strWord)) {
                					// 重複しているため登録しない
                					bolStatus = false;
                				}
                			}
                		}

                		// デフォルトの題名・名前は登録不可
                		if (strWord.equals("無念") || strWord.equals("無題") || strWord.equals("としあき") || strWord.equals("名無し")) {
                			// 登録しない
        					bolStatus = false;
                		}

                		// NGワードDBへ登録
                		if (bolStatus) {
                			// The insert happens only when both checks pass, and the connection is
                			// closed either way before the callback runs.
                			dbQuery.insertThreadRefuseData(strWord);
                		}

                		dbQuery.close();

                		if (bolStatus) {
                			// コールバック利用
                			ThreadNgRegisterDialogClickListener callback;
                			try {
                				// The listener is called only on success, so bolStatus is always
                				// true when it is passed. A target of the wrong type rethrows
                				// ClassCastException.
                				callback = (ThreadNgRegisterDialogClickListener)getTargetFragment();
                			} catch (ClassCastException e) {
                				throw new ClassCastException("Calling fragment must implement interface");
                			}
                			if (callback != null) {
                				callback.onClickNgRegisterDialog(bolStatus, strWord);
                			}
                		}
                    }
                };

		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		ad.setItems(items, dialogItemClickListener);

		Dialog dialog = ad.create();

		// ダイアログ以外の領域をタップすることで消えるようにする。
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}


	// コールバックのアクセス用インタフェース
	public interface ThreadNgRegisterDialogClickListener {
		void onClickNgRegisterDialog(boolean bolStatus, String strWord);
	}

}
