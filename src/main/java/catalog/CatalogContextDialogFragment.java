/*
 * Shows a three-item context menu for one catalog item and forwards the chosen action to the
 * target fragment, along with the item position taken from the arguments. The target fragment must
 * implement CatalogFragmentContextDialogClickListener. The position is passed back unchanged, so
 * the caller decides what it refers to.
 */
package catalog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import utility.U;

public class CatalogContextDialogFragment extends DialogFragment{

	public final static String BUNDLE_ITEM_POSITION = "intItemPosition";

	private boolean bolDebug = false;
	private String strClassName = CatalogContextDialogFragment.class.getSimpleName();

	public CatalogContextDialogFragment() {
		U.log(strClassName, "construct()", bolDebug);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int intItemPosition = getArguments().getInt(BUNDLE_ITEM_POSITION);

		// The item order fixes the mapping in the click handler: index 0 calls
		// onClickContextRefuse, 1 calls onClickContextDel and 2 calls onClickContextAddTab.
		final CharSequence[] items = { "NGスレッドに登録", "delを送信する", "タブに追加する" };

		/**
		 * AlertDialogを生成
		 */
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		ad.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int intWhich) {
				CatalogFragmentContextDialogClickListener callback;
				try {
					// The target is looked up on each click. A target of the wrong type raises a
					// ClassCastException, while no target at all makes the click do nothing.
					callback = (CatalogFragmentContextDialogClickListener) getTargetFragment();
				} catch (ClassCastException ce) {
					throw new ClassCastException("Calling fragment must implement interface");
				}

				if (callback != null) {
					switch(intWhich){
					case 0:
						callback.onClickContextRefuse(intItemPosition);
						break;
					case 1:
						callback.onClickContextDel(intItemPosition);
						break;
					case 2:
						callback.onClickContextAddTab(intItemPosition);
						break;
					default:
						break;
					}
				}
			}
		});

		final Dialog dialog = ad.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * インターフェース
	 */
	public interface CatalogFragmentContextDialogClickListener {
		public void onClickContextRefuse(int intPosition);
		public void onClickContextDel(int intPosition);
		public void onClickContextAddTab(int intPosition);
	}

}
