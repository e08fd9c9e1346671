/*
 * Shows a two-choice list dialog for picking an image search method and passes the choice to the
 * hosting activity, which must implement the nested listener interface. The activity is cast to
 * that interface only when an item is tapped, and the matching method is called.
 */
package viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import utility.U;

public class ViewerSearchSelectorDialogFragment extends DialogFragment
{
	// デバックモードかどうかを判定
	private boolean bolDebug = false;

	// クラスの名前を取得(この部分はコピペでOK)
	private String strClassName = ViewerSearchSelectorDialogFragment.class.getSimpleName();

	public ViewerSearchSelectorDialogFragment()
	{
		U.log(strClassName, "constructor()", bolDebug);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// 選択肢を定義
		final CharSequence[] items = {"Google画像検索", "画像詳細検索"};

		// アラートダイアログビルダーを作成
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// ダイアログ内の選択肢を設定し、リスナーを設定します
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int intWhich)
			{
				try
				{
					// リスナ（＝呼び出し元アクティビティのこと）を取得
					ViewerSearchSelectorDialogClickListener mListener = (ViewerSearchSelectorDialogClickListener)getActivity();

					if(mListener != null)
					{
						// intWhich is the tapped index into items, so case 0 pairs with the first
						// label and case 1 with the second; reordering items means reordering
						// these cases too.
						switch (intWhich)
						{
							case 0:
								// Google検索
								mListener.onClickSearchGoogle();
								break;

							case 1:
								// 画像詳細検索
								mListener.onClickSearchAscii2d();
								break;

							default:
								break;
						}
					}
				}catch(ClassCastException e)
				{
					// Because the cast runs at click time, a host that lacks the interface fails
					// only when an item is tapped.
					throw new ClassCastException("Calling fragment must implement interface");
				}
			}
		});

		Dialog dialog = builder.create();
		// Tapping outside the dialog dismisses it without calling either listener method.
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	/*
	 * クリックを親activityに知らせるためのリスナー
	 */
	public interface ViewerSearchSelectorDialogClickListener
	{
		public void onClickSearchGoogle();
		public void onClickSearchAscii2d();
	}
}
