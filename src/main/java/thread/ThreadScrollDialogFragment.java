/*
 * Shows a bottom-anchored, dimmed, title-less dialog for moving within a thread. Tapping the
 * transparent area closes it, and the top and bottom buttons tell the hosting Activity to jump to
 * either end and then close. The seek bar reports a proportional position on every change. The
 * caller passes the current and last positions as int arguments, which are read once when the
 * dialog is built. Each action reaches the host by casting getActivity() to
 * ThreadScrollDialogClickListener, so the host must implement it.
 */
package thread;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class ThreadScrollDialogFragment extends DialogFragment {

	/**
	 * Argument keys the caller must set as ints; getInt yields 0 for a missing key, and a last
	 * position of 0 makes the progress division below throw ArithmeticException.
	 */
	public static final String BUNDLE_CURRENT_SELECTION = "intCurrentSelection";
	public static final String BUNDLE_LAST_SELECTION = "intLastSelection";
	// デバッグ
	private boolean bolDebug = false;
	private String strClassName = ThreadScrollDialogFragment.class
			.getSimpleName();

	public ThreadScrollDialogFragment() {
		U.log(strClassName, "construtor()", bolDebug);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int intCurrentPosition = getArguments().getInt(
				BUNDLE_CURRENT_SELECTION);
		final int intLastPosition = getArguments().getInt(
				BUNDLE_LAST_SELECTION);
		U.log(strClassName, intCurrentPosition + " / " + intLastPosition,
				bolDebug);

		// The theme key picks the background and text colours applied below; when nothing is
		// stored the "default" key is used.
		SharedPreferences mPreference = getActivity().getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);
		String strThemeKey = mPreference.getString("designTheme", "default");

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.thread_dialog_scroll, null);

		// 透明部分をタップしたら閉じる
		LinearLayout llTransparent = (LinearLayout) view
				.findViewById(R.id.idThreadDialogScrollTransparent);
		llTransparent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// 実際のレイアウト(背景画像つき)
		LinearLayout llRoot = (LinearLayout) view
				.findViewById(R.id.idThreadDialogScrollRoot);
		llRoot.setBackgroundResource(U
				.getBackgroundThreadContextRscIdByThemeKey(strThemeKey));
		// 上ボタン
		Button btnTop = (Button) view.findViewById(R.id.idThreadDialogScrollTop);
		btnTop.setTextColor(U.getTextColorPrimaryByThemeKey(strThemeKey));
		btnTop.setBackgroundResource(U
				.getBackgroundSelectorByThemeKey(strThemeKey));
		btnTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSetSelectionTop();
			}
		});

		// 下ボタン
		Button btnBottom = (Button) view
				.findViewById(R.id.idThreadDialogScrollBottom);
		btnBottom.setTextColor(U.getTextColorPrimaryByThemeKey(strThemeKey));
		btnBottom.setBackgroundResource(U
				.getBackgroundSelectorByThemeKey(strThemeKey));
		btnBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSetSelectionBottom();
			}
		});

		// シークバー
		SeekBar skbSelection = (SeekBar) view
				.findViewById(R.id.idThreadDialogScrollSeekBar);
		final int intMax = skbSelection.getMax();
		// Maps the current position onto the bar's range by integer scaling: with max 100, current
		// 30 and last 60, progress is 100*30/60 = 50. Multiplying before dividing keeps the
		// fraction from truncating to 0.
		final int intSetProgress = (intMax * intCurrentPosition / intLastPosition);
		// Set before the listener is attached, so this initial progress is not reported back to
		// the host as a change.
		skbSelection.setProgress(intSetProgress);
		skbSelection
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int intProgress, boolean fromUser) {
						U.log(strClassName, "intProgress = " + intProgress,
								bolDebug);
						// Inverse of the scaling above: with last 60 and max 100, progress 50 maps
						// back to 60*50/100 = 30. Progress 0 gives 0, and full progress gives the
						// last position.
						int intPosition = (intLastPosition * intProgress / intMax);
						onChangeSetSelectionSeekBar(intPosition);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		Dialog dialog = new Dialog(getActivity());
		// A window feature has to be requested before setContentView, so this call must stay ahead
		// of it.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.setContentView(view);
		// ダイアログの背景をtransparentにする
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// Dims the content behind by 20% and anchors the dialog to the bottom of the screen; the
		// dim amount only takes effect once FLAG_DIM_BEHIND is added.
		WindowManager.LayoutParams attr = dialog.getWindow().getAttributes();
		attr.dimAmount = 0.2f;
		attr.gravity = Gravity.BOTTOM;
		dialog.getWindow().setAttributes(attr);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		return dialog;
	}

	/**
	 * 呼び元Activityに実装してもらうインタフェース
	 */
	public interface ThreadScrollDialogClickListener {
		void onClickScrollDialogTop();

		void onClickScrollDialogBottom();

		/**
		 * Receives the position computed from the seek bar, from 0 to the last position, once per
		 * progress change while the dialog stays open.
		 */
		void onChangeScrollDialogSelection(int intSelection);
	}

	/**
	 * 上ボタン押下時
	 */
	private void onClickSetSelectionTop() {
		// 呼び元Activityに実装されてるメソッドを叩く。
		ThreadScrollDialogClickListener callback = null;
		// A host that does not implement the interface fails here with a ClassCastException
		// carrying a fixed message. A null Activity, as after detaching, casts to null and the
		// click is ignored.
		try {
			callback = (ThreadScrollDialogClickListener) getActivity();
		} catch (final ClassCastException e) {
			throw new ClassCastException("Calling fragment must implement interface");
		}
		if (callback != null) {
			callback.onClickScrollDialogTop();
			// The dialog closes only after the host has been told, and not at all when no Activity
			// is attached.
			dismiss();
		}
	}

	/**
	 * 下ボタン押下時
	 */
	private void onClickSetSelectionBottom() {
		// 呼び元Activityに実装されてるメソッドを叩く。
		ThreadScrollDialogClickListener callback = null;
		try {
			callback = (ThreadScrollDialogClickListener) getActivity();
		} catch (final ClassCastException e) {
			throw new ClassCastException("Calling fragment must implement interface");
		}
		if (callback != null) {
			callback.onClickScrollDialogBottom();
			dismiss();
		}
	}

	/**
	 * シークバー変更時
	 */
	private void onChangeSetSelectionSeekBar(int intSelection) {
		// 呼び元Activityに実装されてるメソッドを叩く。
		ThreadScrollDialogClickListener callback = null;
		try {
			callback = (ThreadScrollDialogClickListener) getActivity();
		} catch (final ClassCastException e) {
			throw new ClassCastException("Calling fragment must implement interface");
		}
		// Unlike the buttons, this path never dismisses, so the host gets a stream of positions
		// while the user drags.
		if (callback != null) {
			callback.onChangeScrollDialogSelection(intSelection);
		}
	}

}
