/*
 * Shows a list dialog of eight actions for one gallery item and reports the chosen action to the
 * fragment that opened it. The caller must put the item position under BUNDLE_POSITION in the
 * arguments and set a target fragment that implements GalleryContextDialogClickListener before
 * showing it. The menu index passed back is the item's index in the items array, so the receiver's
 * switch must follow the same order.
 */
package gallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import utility.U;

public class GalleryContextDialogFragment extends DialogFragment {
    private boolean bolDebug = false;
    private String strClassName = GalleryContextDialogFragment.class.getSimpleName();

    public static final String BUNDLE_POSITION = "intPosition";

    public GalleryContextDialogFragment() {
        U.log(strClassName,"constructor()", bolDebug);
    }

    // アラートダイアログのインスタンスを生成して返す.
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once when the dialog is built and captured by the click listener, so every choice
        // refers to the item that was long-pressed.
        int intPosition = getArguments().getInt(BUNDLE_POSITION);
        CharSequence[] items = {"元レスに移動する",
                                "画像を保存する",
                                "リンクURLをコピー",
                                "ブラウザーで開く",
                                "URLを共有",
                                "画像を共有",
                                "Google画像検索",
                                "画像詳細検索"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int intWhich) {
                GalleryContextDialogClickListener callback;
                try {
                    // A target that does not implement the listener interface fails here with a
                    // clearer message instead of a bare cast error.
                    callback = (GalleryContextDialogClickListener)getTargetFragment();
                } catch (ClassCastException e) {
                    throw new ClassCastException("Calling fragment must implement interface");
                }
                // With no target fragment set, getTargetFragment returns null and the click is
                // silently ignored.
                if (callback != null) {
                    callback.onClickContext(intPosition, intWhich);
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Implemented by the caller; intMenu is the zero-based row of the chosen item.
     */
    public interface GalleryContextDialogClickListener {
        void onClickContext(int intPosition, int intMenu);
    }
}
