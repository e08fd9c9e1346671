/*
 * Shows a two-item dialog for one history entry that deletes either that entry's URL or the whole
 * thread history, then tells the target fragment to refresh. The URL arrives in the arguments
 * under BUNDLE_URL. The caller must set a target fragment that implements the listener interface
 * declared here.
 */
package drawer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import database.DatabaseQuery;

import utility.U;

public class DrawerHistoryContextDialogFragment extends DialogFragment {
    private boolean bolDebug = false;
    private String strClassName = DrawerHistoryContextDialogFragment.class.getSimpleName();

    /**
     * コンストラクタ
     */
    public DrawerHistoryContextDialogFragment() {
        U.log(strClassName, "constructor", bolDebug);
    }

    /**
     * 引数バンドルのキー
     */
    public static final String BUNDLE_URL = "strUrl";

    /**
     * onCreateDialog
     * ここでダイアログを作成して返す
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // --------------------
        // アイテムの準備
        // --------------------
        CharSequence items[] = {
                "削除する",
                "全て削除する"};

        // --------------------
        // 引数の情報を取得
        // --------------------
        final String strUrl = getArguments().getString(BUNDLE_URL);

        // --------------------
        // ダイアログの準備
        // --------------------
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Item indexes follow the items array: 0 deletes the rows for strUrl, 1 deletes all thread
        // history rows.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int intWhich) {
                // --------------------
                // 親クラスのコールバックメソッドを呼び出す
                // --------------------
                DrawerHistoryContextDialogClickListener callback;
                try {
                    // getTargetFragment returns the fragment given to setTargetFragment. A target
                    // of any other type is rethrown as a ClassCastException with a clearer
                    // message.
                    callback = (DrawerHistoryContextDialogClickListener) getTargetFragment();
                } catch (ClassCastException e) {
                    throw new ClassCastException("Calling fragment must implement interface");
                }

                // ----------------------------
                // 選択された項目の処理
                // ----------------------------
                if (callback != null) {
                    DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
                    // After either deletion the callback runs so the caller can reload; any other
                    // index runs the callback with nothing deleted.
                    switch (intWhich) {
                        case 0:
                            // ----------------------------
                            // スレッドを削除
                            // ----------------------------
                            dbQuery.deleteThreadHistoryDataByUrl(strUrl);
                            break;

                        case 1:
                            // ----------------------------
                            // すべてのスレッドを削除
                            // ----------------------------
                            dbQuery.deleteThreadHistoryDataForAll();
                            break;

                        default:
                            break;
                    }

                    // ----------------------------
                    // データレイアウトに反映させる
                    // ----------------------------
                    callback.onClickDrawerHistoryContextDialog();
                }
            }
        });

        // --------------------
        // ダイアログの生成
        // --------------------
        Dialog dialog = builder.create();
        // Tapping outside the dialog dismisses it without deleting anything.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * 親クラスのコールバックメソッドを呼び出すためのインターフェース
     */
    public interface DrawerHistoryContextDialogClickListener {
        /**
         * Called after the tapped item's delete step, with no arguments, so an implementer must
         * reread the database to see the change.
         */
        void onClickDrawerHistoryContextDialog();
    }
}
