/*
 * Shows a three-item menu for a watcher drawer entry and passes the choice back to the fragment
 * that set itself as target. The first item returns the entry's own key, read from the arguments
 * under "strKey", and the other two return SELECT_CLEAR or SELECT_INTENT. The caller must supply
 * that argument and a target fragment implementing DrawerWatcherContextDialogClickListener.
 */
package drawer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import utility.U;

public class DrawerWatcherContextDialogFragment extends DialogFragment {
    // デバッグ用変数
    private boolean bolDebug = false;
    private String strClassName = DrawerWatcherContextDialogFragment.class.getSimpleName();

    // パラメータ
    public static final String BUNDLE_KEY = "strKey";
    public static final String SELECT_CLEAR = "clear";
    /**
     * An entry whose own key equals one of these two values would reach the listener looking the
     * same as the matching menu choice.
     */
    public static final String SELECT_INTENT = "intnet";


    // コンストラクタ
    public DrawerWatcherContextDialogFragment() {
        // ログ
        U.log(strClassName, "constructor", bolDebug);
    }

    // 最初のライフサイクルコールバック
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // ダイアログを表示する際に呼ばれる
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // ダイアログのアイテム名リスト
        CharSequence[] items = {
                "削除する",
                "全て削除する",
                "巡回管理",
        };

        // 引数から削除対象のキーを取得
        final String strKey = getArguments().getString("strKey");


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // ダイアログのリストメニューを設定する
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int intWhich) {
                // 押したボタンが渡されたときの処理（呼び出し元フラグメントのインタフェースがあれば）
                DrawerWatcherContextDialogClickListener listener = null;
                try {
                    // A missing target casts to null, and then the choice is dropped silently; a
                    // target of another type fails the cast, and the exception is rethrown with a
                    // clearer message.
                    listener = (DrawerWatcherContextDialogClickListener) getTargetFragment();
                }
                catch (ClassCastException e) {
                    throw new ClassCastException("Calling fragment must implement interface");
                }

                if (listener != null) {
                    // 呼び出し元フラグメントにあらかじめ設定されたインターフェースに対する処理
                    String strCallbackKey = "";
                    // The indexes follow the order of the items array: 0 deletes this entry, 1
                    // deletes all entries and 2 opens watcher management.
                    switch (intWhich) {
                        case 0:
                            // 削除する
                            strCallbackKey = strKey;
                            break;
                        case 1:
                            // 全て削除する
                            strCallbackKey = SELECT_CLEAR;
                            break;
                        case 2:
                        // 巡回管理
                        strCallbackKey = SELECT_INTENT;
                        break;
                    }

                    // ダイアログ選択の判定を渡す
                    listener.onClickDrawerWatcherContextDialog(strCallbackKey);
                }
            }
        });

        Dialog dialog = builder.create();
        // Touching outside closes the dialog without calling the listener.
        dialog.setCanceledOnTouchOutside(true); // 枠外タッチでダイアログを閉じるか
        return dialog;
    }


    // 定義
    public interface DrawerWatcherContextDialogClickListener {
        /**
         * Receives the entry's key, SELECT_CLEAR or SELECT_INTENT.
         */
        public abstract void onClickDrawerWatcherContextDialog(String strCallbackKey);
    }
}
