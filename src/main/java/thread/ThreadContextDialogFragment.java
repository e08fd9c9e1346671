/*
 * Builds a small themed menu dialog for one list item, whose data position arrives in the
 * arguments under BUNDLE_DATA_POSITION. Each of nine buttons sends that position and one CONTEXT_
 * code through onClickMenu to the target fragment, then closes the dialog. The theme key read from
 * shared preferences sets the root background and every button's text colour and selector. The
 * caller must set both the arguments and a target fragment that implements
 * ThreadContextDialogClickListener.
 */
package thread;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class ThreadContextDialogFragment extends DialogFragment {

	private boolean bolDebug = false;
	private String strClassName = ThreadContextDialogFragment.class.getSimpleName();

	// Interface
	public interface ThreadContextDialogClickListener {
		/**
		 * intWhich is one of the CONTEXT_ constants below; intDataPosition is the value from the
		 * arguments, passed back unchanged.
		 */
		void onClickContext(final int intDataPosition, final int intWhich);
	}

	// Context
	public static final int CONTEXT_WEB = 0;				// Google
	public static final int CONTEXT_EXTRACT = 1;				// 抜粋
	public static final int CONTEXT_NG = 2;				// NG
	public static final int CONTEXT_DEL = 3;				// 削除
	public static final int CONTEXT_ERASE = 4;				// 消去
	public static final int CONTEXT_SOUDANE = 5;				// ソーダネ
	public static final int CONTEXT_QUICK = 6;				// 即レス
	public static final int CONTEXT_QUOTE = 7;				// 引用
	public static final int CONTEXT_COPY = 8;				// コピー

	// Arguments
	public static final String BUNDLE_DATA_POSITION = "intDataPosition";

	// コンストラクタ
	public ThreadContextDialogFragment() {
		U.log(strClassName, "construtor()", bolDebug);
	}

	//-----------------------------------------------------------------------------------------
	// 生成
	//-----------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only defers to the superclass; all setup happens in onCreateDialog.
		super.onCreate(savedInstanceState);
	}

	//-----------------------------------------------------------------------------------------
	// ビュー生成
	//-----------------------------------------------------------------------------------------
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// データポジション
		Bundle bundle = getArguments();
		// Bundle.getInt returns 0 for a missing key, so a dialog shown without this argument
		// silently reports position 0.
		final int intDataPosition = bundle.getInt(BUNDLE_DATA_POSITION);

		// テーマ
		SharedPreferences mPreference;
		mPreference = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// Falls back to "default" when no theme is saved; this one key feeds every U theme lookup
		// below.
		String strThemeKey = mPreference.getString("designTheme", "default");

		// インフレーター
		LayoutInflater inflater = getActivity().getLayoutInflater();


		// Inflated without a parent because the view becomes the content of the Dialog built at
		// the end.
		View view = inflater.inflate(R.layout.thread_dialog_context, null, false);

		// ルート
		LinearLayout ll = view.findViewById(R.id.idThreadDialogContextRoot);
		ll.setBackgroundResource(U.getBackgroundThreadContextRscIdByThemeKey(strThemeKey));

		// 引用
		Button btnQuote = view.findViewById(R.id.idThreadDialogContextQuote);
		// Every button gets the same three calls: theme text colour, theme selector background and
		// a click handler. A new button needs all three to match the others.
		btnQuote.setTextColor(U.getTextColorPrimaryByThemeKey(strThemeKey));
		btnQuote.setBackgroundResource(U.getBackgroundSelectorByThemeKey(strThemeKey));
		btnQuote.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickMenu(intDataPosition, CONTEXT_QUOTE);
				}
			}
		);

		// コピー
		Button btnCopy = view.findViewById(R.id.idThreadDialogContextCopy);
		btnCopy.setTextColor(U.getTextColorPrimaryByThemeKey(strThemeKey));
		btnCopy.setBackgroundResource(U.getBackgroundSelectorByThemeKey(strThemeKey));
		btnCopy.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickMenu(intDataPosition, CONTEXT_COPY);
				}
			}
		);

		// 抜粋
		Button btnExtract = view.findViewById(R.id.idThreadDialogContextExtract);
		btnExtract.setTextColor(U.getTextColorPrimaryByThemeKey(strThemeKey));
		btnExtract.setBackgroundResource(U.getBackgroundSelectorByThemeKey(strThemeKey));
		btnExtract.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickMenu(intDataPosition, CONTEXT_EXTRACT);
				}
			}
		);

		// NG
		Button btnNg = view.findViewById(R.id.idThreadDialogContextNg);
		btnNg.setTextColor(U.getTextColorPrimaryByThemeKey(strThemeKey));
		btnNg.setBackgroundResource(U.getBackgroundSelectorByThemeKey(strThemeKey));
		btnNg.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickMenu(intDataPosition, CONTEXT_NG);
				}
			}
		);

		// Google
		Button btnGoogle = view.findViewById(R.id.idThreadDialogContextGoogle);
		btnGoogle.setTextColor(U.getTextColorPrimaryByThemeKey(strThemeKey));
		btnGoogle.setBackgroundResource(U.getBackgroundSelectorByThemeKey(strThemeKey));
		btnGoogle.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickMenu(intDataPosition, CONTEXT_WEB);
				}
			}
		);

		// 消去
		Button btnErase = view.findViewById(R.id.idThreadDialogContextErase);
		btnErase.setTextColor(U.getTextColorPrimaryByThemeKey(strThemeKey));
		btnErase.setBackgroundResource(U.getBackgroundSelectorByThemeKey(strThemeKey));
		btnErase.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickMenu(intDataPosition, CONTEXT_ERASE);
				}
			}
		);

		// 削除
		Button btnDel = view.findViewById(R.id.idThreadDialogContextDel);
		btnDel.setTextColor(U.getTextColorPrimaryByThemeKey(strThemeKey));
		btnDel.setBackgroundResource(U.getBackgroundSelectorByThemeKey(strThemeKey));
		btnDel.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickMenu(intDataPosition, CONTEXT_DEL);
				}
			}
		);

		// ソーダネ
		Button btnSoudane = view.findViewById(R.id.idThreadDialogContextSoudane);
		btnSoudane.setTextColor(U.getTextColorPrimaryByThemeKey(strThemeKey));
		btnSoudane.setBackgroundResource(U.getBackgroundSelectorByThemeKey(strThemeKey));
		btnSoudane.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickMenu(intDataPosition, CONTEXT_SOUDANE);
				}
			}
		);

		// 即レス
		Button btnQuick = view.findViewById(R.id.idThreadDialogContextQuick);
		btnQuick.setTextColor(U.getTextColorPrimaryByThemeKey(strThemeKey));
		btnQuick.setBackgroundResource(U.getBackgroundSelectorByThemeKey(strThemeKey));
		btnQuick.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickMenu(intDataPosition, CONTEXT_QUICK);
				}
			}
		);

		// ダイアログ
		Dialog dialog = new Dialog(getActivity());
		// requestFeature must run before setContentView, otherwise Android throws an
		// AndroidRuntimeException.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.setContentView(view);
		// A transparent window background lets the themed root background set above show without
		// the default dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// 表示座標
		WindowManager.LayoutParams mLayoutParams = dialog.getWindow().getAttributes();
		// Sets the window's vertical offset from its gravity position to the value U.dpi2px
		// computes for 35.
		mLayoutParams.y = U.dpi2px(getActivity(),35);
		dialog.getWindow().setAttributes(mLayoutParams);

		return dialog;

	}

	//-----------------------------------------------------------------------------------------
	// ボタン押下
	//-----------------------------------------------------------------------------------------
	private void onClickMenu(int intDataPosition, int intWhich) {

		// Looked up on each click rather than cached, so whichever target fragment is set at click
		// time is the one notified.
		ThreadContextDialogClickListener listener;

		// リスナー呼び出し
		try {
			listener = (ThreadContextDialogClickListener) getTargetFragment();
		} catch (ClassCastException e) {
			// A target that doesn't implement the listener crashes the app with this message
			// rather than failing silently.
			throw new ClassCastException("Calling fragment must implement interface");
		}

		// With no target fragment the click does nothing and the dialog stays open.
		if (listener != null) {
			listener.onClickContext(intDataPosition, intWhich);
			// Dismissed only after the listener returns, so the dialog is still attached while the
			// callback runs.
			dismiss();
		}

	}

}
