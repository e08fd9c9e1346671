/*
 * Shows the image at a stored path inside a borderless, transparent dialog sized to four fifths of
 * the display, and closes it when the image is tapped. The caller sets the path with setImagePath
 * before the dialog is shown. onSaveInstanceState writes the path into the bundle, and
 * onCreateDialog reads it back when the fragment is rebuilt without a path.
 */
package post;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class PostAttachPreviewDialogFragment extends DialogFragment {
	private boolean bolDebug = false;
	private String strClassName = PostAttachPreviewDialogFragment.class.getSimpleName();

	/**
	 * Path or URI string of the image. onCreateDialog parses it with Uri.parse, so it has to be
	 * set before the dialog is created, either directly or through the saved bundle.
	 */
	String strFilePath;
	public PostAttachPreviewDialogFragment() {
		U.log(strClassName, "constructor()", bolDebug);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// inflate layout
		View v = getActivity().getLayoutInflater().inflate(R.layout.post_attach_preview_dialog, null, false);

		// ルートのレイアウト
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.idPostAttachPreivewDialogLinearLayoutRoot);

		// サイズを画面の4/5にしてみる
		int intWidth = U.getDisplayWidthPx(getActivity());
		int intHeight = U.getDisplayHeightPx(getActivity());
		// Integer math truncates. A 1080×1920 display gives 864×1536, and both the root layout and
		// the image get this size.
		intWidth = intWidth * 4 / 5;
		intHeight = intHeight * 4 / 5;
		ll.setLayoutParams(new LinearLayout.LayoutParams(intWidth, intHeight));

		ImageView imvPreview = (ImageView) v.findViewById(R.id.idPostAttachPreivewDialogImageView);
		// The bundle is used only when no path was set, so a path given through setImagePath wins
		// over a restored one.
		if (strFilePath == null && savedInstanceState != null) {
			strFilePath = savedInstanceState.getString("strFilePath");
		}
		Uri uri = Uri.parse(strFilePath);
		imvPreview.setImageURI(uri);
		imvPreview.setLayoutParams(new LinearLayout.LayoutParams(intWidth, intHeight));

		imvPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PostAttachPreviewDialogFragment.this.dismiss();
			}
		});

		// タイトルなし・全画面のダイアログにする
		Dialog dialog = new Dialog(getActivity());
		// The no-title feature has to be requested before setContentView, which is why it comes
		// first.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.setContentView(v);

		// 透過色を有効にする
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		return dialog;
	}

	public void setImagePath(String strPath){
		strFilePath = strPath;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("strFilePath", strFilePath);
	}

}
