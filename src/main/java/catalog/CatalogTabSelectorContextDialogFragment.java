/*
 * Builds a two-item context menu dialog for a tab, placed at the bottom centre of the screen and
 * closed by tapping outside it. The tab position comes from the BUNDLE_POSITION argument and is
 * passed unchanged to the hosting activity. That activity must implement
 * CatalogTabSelectorContextDialogClickListener. Item 0 calls onClickTabSelectorContextCheck and
 * item 1 calls onClickTabSelectorContextClose.
 */
package catalog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;

import utility.U;

public class CatalogTabSelectorContextDialogFragment extends DialogFragment{

    private boolean bolDebug = false;
    private String strClassName = CatalogTabSelectorContextDialogFragment.class.getSimpleName();

    // フラグメントの引数用のキー名
    public final static String BUNDLE_POSITION = "intPosition";

    public CatalogTabSelectorContextDialogFragment(){
        U.log(strClassName, "CatalogTabSelectorContextDialogFragment()", bolDebug);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // 押されたViewの表示順番サイズ取得
        Bundle bundle = getArguments();
        // Read once and kept final so the click callback can use it. The fragment must be given
        // arguments; if the key is missing, getInt returns position 0.
        final int intPosition = bundle.getInt(BUNDLE_POSITION);

        // メッセージ生成
        CharSequence[] items = {"更新の確認", "スレを閉じる"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int intWhich) {

                CatalogTabSelectorContextDialogClickListener listener;
                try {
                    // 呼び出し先のオブジェクト取得
                    listener = (CatalogTabSelectorContextDialogClickListener)getActivity();
                } catch (ClassCastException e) {
                    throw new ClassCastException("Calling fragment must implement interface");
                }

                // オブジェクト取得してたらリスナーメソッドを呼び出す。
                if(listener != null){
                    // intWhich is the index into items, so only 0 and 1 can occur.
                    switch (intWhich){
                        case 0:
                            // 更新確認
                            listener.onClickTabSelectorContextCheck(intPosition);
                            break;
                        case 1:
                            // スレを閉じる
                            listener.onClickTabSelectorContextClose(intPosition);
                            break;
                    }
                }
            }
        });

        // 生成
        Dialog dialog = builder.create();

        // ダイアログ外タップで閉じる、画面下部中央に表示
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        return dialog;
    }

    /**
     * コンテキストダイアログリスナー
     */
    public interface CatalogTabSelectorContextDialogClickListener {
        public void onClickTabSelectorContextCheck(int intPosition);
        public void onClickTabSelectorContextClose(int intPosition);
    }
}
