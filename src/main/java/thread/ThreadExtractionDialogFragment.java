/*
 * Shows a list of extraction choices for one reply and offers only the choices that apply: quoted
 * replies when the quote count is positive, and ID or IP when that string is non-empty. A second
 * list holds the mode codes in the same order as the labels. The tapped index therefore maps
 * straight to a mode, which is sent together with the reply position to the target fragment
 * through the listener.
 */
package thread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

import utility.U;

public class ThreadExtractionDialogFragment extends DialogFragment {
	
	/** デバッグ用 */
	private boolean bolDebug = false;
	private String strClassName = ThreadExtractionDialogFragment.class.getSimpleName();

	/**
	 * The caller must put all four keys into the arguments; BUNDLE_ID and BUNDLE_IP must hold
	 * non-null strings, because length() is called on them.
	 */
	public static final String BUNDLE_ITEM_POSITION = "intItemPosition";	// Activity側からFragment側へ渡すID
	public static final String BUNDLE_QUOTE_COUNT = "intQuoteCount";		// Activity側からFragment側へ渡すID
	public static final String BUNDLE_ID = "strId";							// Activity側からFragment側へ渡すID
	public static final String BUNDLE_IP = "strIp";							// Activity側からFragment側へ渡すID

	// コールバックで返す抽出モード
	public static final String EXTRACT_QUOTE = "quote";
	public static final String EXTRACT_ID = "id";
	public static final String EXTRACT_IP = "ip";

	/**
	 * Kept as a field so the click handler can read it; its index matches the label index shown in
	 * the dialog.
	 */
	private ArrayList<String> arrMenuModeList;


	public ThreadExtractionDialogFragment () {
		U.log(strClassName, "constructor()", bolDebug);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/* 
	 * Fragmentクラス内でDialog (AlertDialog)を生成
	 * @param savedInstanceState savedInstanceState
	 * @return Dialogオブジェクト
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int intItemPosition = getArguments().getInt(BUNDLE_ITEM_POSITION);
		int intQuoteCount = getArguments().getInt(BUNDLE_QUOTE_COUNT);
		String strId = getArguments().getString(BUNDLE_ID);
		String strIp = getArguments().getString(BUNDLE_IP);

		ArrayList<String> arrMenuStringList = new ArrayList<String>();
		arrMenuModeList = new ArrayList<String>();
		
		// Example: quote count 0, ID "abc" and IP "" give the single item "ID:abcを抽出", and tapping
		// it sends EXTRACT_ID.
		if (intQuoteCount > 0) {
			arrMenuStringList.add("引用したレスを抽出");
			arrMenuModeList.add(EXTRACT_QUOTE);
		}

		if (strId.length() > 0) {
			arrMenuStringList.add("ID:" + strId + "を抽出");
			arrMenuModeList.add(EXTRACT_ID);
		}

		if (strIp.length() > 0) {
			arrMenuStringList.add("IP:" + strIp + "を抽出");
			arrMenuModeList.add(EXTRACT_IP);
		}

		// When no option applies, the array is empty and the dialog shows no items.
		CharSequence[] items = new CharSequence[arrMenuStringList.size()];
		for (int i = 0; i < arrMenuStringList.size(); i++) {
			items[i] = arrMenuStringList.get(i);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int intWhich) {
		        ThreadExtractionDialogClickListener callback;
		        try {
		            // A target that does not implement the listener throws ClassCastException with
		            // a plainer message; with no target set, the tap does nothing.
		            callback = (ThreadExtractionDialogClickListener) getTargetFragment();
				} catch (ClassCastException e) {
					throw new ClassCastException("Calling fragment must implement interface");
				}
				if (callback!=null) {
					callback.onClickExtractionDialog(arrMenuModeList.get(intWhich), intItemPosition);
				}
			}
		});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	// 呼び出し元のFragmentへコールバックを返すためのListener定義
	public interface ThreadExtractionDialogClickListener {
		public void onClickExtractionDialog(String strMode, int intPosition);
	}

}
