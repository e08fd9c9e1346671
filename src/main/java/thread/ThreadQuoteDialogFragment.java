/*
 * Builds a multi-choice list of quotable pieces from one post: its number, ID, IP, file name, mail
 * and each meaningful body line. The user sends the checked ones to the target fragment. All three
 * buttons join the checked items with mergeText and differ only in the select code passed to
 * ThreadQuoteDialogClickListener. Checked state lives in a boolean array captured by the
 * listeners, not in the dialog.
 */
package thread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utility.U;

/**
 * 引用テキスト選択ダイアログ
 *
 */
public class ThreadQuoteDialogFragment extends DialogFragment {

	public static final String BUNDLE_HEADER_TEXT = "strHeaderText";
	public static final String BUNDLE_RESPONSE_TEXT = "strResponseText";
	public static final String BUNDLE_MAIL = "strMail";
	public static final String BUNDLE_FILE_NAME = "strFileName";
	public static final String BUNDLE_QUOTE = "bolQuote";

	/**
	 * Passed with the merged text so the caller knows whether to overwrite, append or copy.
	 */
	public static final int SELECT_OVERRIDE = 1;
	public static final int SELECT_ADD = 2;
	public static final int SELECT_COPY = 3;

	/**
	 * Set by getCallback just before each use.
	 */
	private ThreadQuoteDialogClickListener callback;

	private boolean bolDebug = false; // Log
	private String strClassName = ThreadQuoteDialogFragment.class.getSimpleName();

	/**
	 * コンストラクタ
	 */
	public ThreadQuoteDialogFragment() {
		U.log(strClassName, "construct()", bolDebug);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String strHeaderText = getArguments().getString(BUNDLE_HEADER_TEXT);
		final String strResponseText = getArguments().getString(BUNDLE_RESPONSE_TEXT);
		final String strMail = getArguments().getString(BUNDLE_MAIL);
		final String strFileName = getArguments().getString(BUNDLE_FILE_NAME);
		final boolean bolQuote = getArguments().getBoolean(BUNDLE_QUOTE);

		// 表示用テキストを用意
		final ArrayList<String> arrAvailableText = new ArrayList<String>();
		Pattern pattern; Matcher matcher;

		// Takes the first "No." followed by 1 to 20 digits in the header, e.g. a header containing
		// "No.12345" adds "No.12345".
		pattern = Pattern.compile("No\\.(\\d{1,20})");
		matcher = pattern.matcher(strHeaderText);
		if (matcher.find()) {
		    arrAvailableText.add("No." + matcher.group(1));
		}
		// Matches exactly eight dots, digits, letters or slashes after "ID:" and keeps the prefix
		// in the added text.
		pattern = Pattern.compile("ID:[\\.0-9a-zA-Z/]{8}");
		matcher = pattern.matcher(strHeaderText);
		if (matcher.find()) {
		    arrAvailableText.add(matcher.group(0));
		}
		// Captures the shortest text between "IP:" and the next whitespace and adds it without the
		// prefix. With no whitespace after it, nothing is added.
		pattern = Pattern.compile("IP:(.*?)\\s");
		matcher = pattern.matcher(strHeaderText);
		if (matcher.find()) {
		    arrAvailableText.add(matcher.group(1));
		}

		// スレ・レス共通
		if (0 < strFileName.length()) {
			// Skipped when empty. The file name and mail arguments must both be present, since
			// length() is called on them.
			arrAvailableText.add(strFileName);
		}
		if (0 < strMail.length()) {
			arrAvailableText.add(strMail);
		}

		// 改行区切りリスト作成
		String[] arrRes = strResponseText.split("\n");
		// Lines made only of half-width or ideographic spaces are dropped, as are lines that start
		// with one of the listed notices. A notice that appears later in a line does not exclude
		// that line.
		for (String strLine : arrRes) {
			// 空白だけの行とシステムメッセージは除外
			if (0 < strLine.replaceAll(" |\u3000" , "").length()
					&& 0 != strLine.indexOf("このスレは古いので、もうすぐ消えます。") // もうすぐ消える
					&& 0 != strLine.indexOf("このスレの書き込みはＩＰアドレスが表示されます。") // IPアドレスが表示されます。
					&& 0 != strLine.indexOf("スレッドを立てた人によって削除されました") // スレッドを立てた人によって削除されました
					&& 0 != strLine.indexOf("書き込みをした人によって削除されました") // 書き込みをした人によって削除されました
					&& 0 != strLine.indexOf("削除依頼によって隔離されました") // 削除依頼によって隔離されました
					&& 0 != strLine.indexOf("\uff77\uff80━━━(\uff9f∀\uff9f)━━━!!") // ｷﾀ━━━(ﾟ∀ﾟ)━━━!!
					&& 0 != strLine.indexOf("消滅：") // 消滅：
					&& 0 != strLine.indexOf("削除された記事が") // 削除された記事が
					) {
				arrAvailableText.add(strLine);
			}
		}

		final CharSequence[] arrListText = new CharSequence[arrAvailableText.size()];
		for (int i=0; i<arrAvailableText.size(); i++) {
			// With bolQuote each item gets a leading ">", and that prefixed text is what mergeText
			// joins.
			arrListText[i] = (bolQuote ? ">" : "") + arrAvailableText.get(i);
		}

		final boolean[] arrListChecked = new boolean[arrAvailableText.size()];
		for (int i=0; i<arrListChecked.length; i++) {
			arrListChecked[i] = false;
		}

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
		dlgBuilder.setTitle("レス欄に\uff65\uff65\uff65");
		// Null means no item starts checked. The listener mirrors each toggle into arrListChecked,
		// which the buttons read.
		dlgBuilder.setMultiChoiceItems(arrListText, null, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int intWhich, boolean bolChecked) {
				arrListChecked[intWhich] = bolChecked ? true : false;
			}
		});

		dlgBuilder.setPositiveButton("上書き", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// If nothing is checked, the callback still fires, with an empty string.
				String strResponse = mergeText(arrListText, arrListChecked);

				if (getCallback()) {
					callback.onClickQuoteDialog(strResponse, SELECT_OVERRIDE);
				}
			}
		});

		dlgBuilder.setNegativeButton("追加", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String strResponse = mergeText(arrListText, arrListChecked);

				if (getCallback()) {
					callback.onClickQuoteDialog(strResponse, SELECT_ADD);
				}
			}
		});

		dlgBuilder.setNeutralButton("コピー", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String strResponse = mergeText(arrListText, arrListChecked);

				if (getCallback()) {
					callback.onClickQuoteDialog(strResponse, SELECT_COPY);
				}
			}
		});

		Dialog dialog = dlgBuilder.create();

		return dialog;
	}

	/**
	 * テキスト連結
	 */
	private String mergeText(CharSequence[] arrListText, boolean[] arrListChecked) {
		String strMerge = "";
		for (int i=0; i < arrListChecked.length; i++) {
			if (arrListChecked[i]) {
				// Joins the checked items in list order, each ending in a newline, e.g. checking
				// ">No.1" and ">abc" gives ">No.1\n>abc\n".
				strMerge += arrListText[i] + "\n";
			}
		}

		return strMerge;
	}

	/**
	 * コールバックインスタンス取得
	 * @return
	 */
	public boolean getCallback() {
		// コールバック利用
		try {
			// Returns false when there is no target, so the buttons then do nothing. A target of
			// the wrong type rethrows ClassCastException.
			callback = (ThreadQuoteDialogClickListener)getTargetFragment();
			if (callback != null) {
				return true;
			}
		} catch (ClassCastException e) {
			throw new ClassCastException("Calling fragment must implement interface");
		}

		return false;
	}


	// コールバックのアクセス用インタフェース
	public interface ThreadQuoteDialogClickListener {
		void onClickQuoteDialog(String strResponse, int intSelect);
	}
}
