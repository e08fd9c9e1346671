/*
 * Shows a three-button alert dialog for the download folder setting. It forwards the user's choice
 * to the fragment that was set with setTargetFragment, which must implement the nested listener
 * interface. The positive button asks the target to pick a folder, the neutral button asks it to
 * reset the folder, and the negative button only closes the dialog. If no target fragment was set,
 * both forwarding buttons do nothing beyond closing the dialog.
 */
package common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.zallatro.futabaviewer.R;

import utility.U;

/**
 * ------------------------------------------------------------------------*
 * class  ：AppStorageSettingDownloadMenuDialogFragment
 * Extends：android.app.DialogFragment
 *
 * ダウンロードフォルダ選択メニューをつくるダイアログ.
 */

public class AppStorageSettingDownloadMenuDialogFragment extends DialogFragment {

    /**
     * Passed to U.log, so the constructor log line is written only when this is true.
     */
    private boolean bolDebug = false;
    private String strClassName = AppStorageSettingDownloadMenuDialogFragment.class.getSimpleName();

    /**
     * コンストラクタ.
     */
    public AppStorageSettingDownloadMenuDialogFragment() {
        // A public no-argument constructor is kept because the framework recreates dialog
        // fragments through it.
        U.log(strClassName, "constructor()", bolDebug);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * ダイアログを作る.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The title, message and three button labels all come from string resources, so the dialog
        // text can change without code changes.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //タイトル
        builder.setTitle(getString(R.string.app_setting_storage_download_menu_dialog_title));

        //メッセージ
        builder.setMessage(getString(R.string.app_setting_storage_download_menu_dialog_message));

        //実行ボタン
        builder.setPositiveButton(getString(R.string.app_setting_storage_download_menu_dialog_positive),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        //コールバック
                        try {
                            // The target fragment is read at click time, not when the dialog is
                            // created, so the fragment set through setTargetFragment before show()
                            // is the one that receives the call.
                            AppStorageSettingDownloadMenuDialogClickListener callback = (AppStorageSettingDownloadMenuDialogClickListener) getTargetFragment();

                            //呼び出し元にメニュー選択のコールバック
                            if (callback != null) {
                                callback.onClickDownloadMenuSelect();
                            }
                        } catch (ClassCastException e) {
                            // If the target does not implement the listener, the cast failure is
                            // rethrown with a message that names the required interface, and the
                            // app fails at the click.
                            throw new ClassCastException("Calling fragment must implement interface");
                        }

                    }
                }
        );

        //リセットボタン
        builder.setNeutralButton(getString(R.string.app_setting_storage_download_menu_dialog_neutral),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        //コールバック
                        try {
                            // The neutral button uses the same lookup and cast as the positive
                            // button, but calls the reset method instead.
                            AppStorageSettingDownloadMenuDialogClickListener callback = (AppStorageSettingDownloadMenuDialogClickListener) getTargetFragment();

                            //呼び出し元にリセット選択のコールバック
                            if (callback != null) {
                                // A null target is skipped silently, so the dialog simply closes.
                                callback.onClickDownloadMenuReset();
                            }
                        } catch (ClassCastException e) {
                            throw new ClassCastException("Calling fragment must implement interface");
                        }

                    }
                }
        );

        //キャンセルボタン
        builder.setNegativeButton(getString(R.string.app_setting_storage_download_menu_dialog_negative),
                new DialogInterface.OnClickListener() {
                    // An empty handler is still needed so that the negative button is shown; the
                    // dialog closes on its own.
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        //処理なし

                    }
                }
        );

        // The builder makes a new dialog each time the framework asks for one, for example after a
        // configuration change.
        return builder.create();

    }

    /**
     * Implemented by the target fragment; each method matches one of the two buttons that do
     * something.
     */
    public interface AppStorageSettingDownloadMenuDialogClickListener {
        /**
         * Called when the positive button is clicked.
         */
        void onClickDownloadMenuSelect();
        /**
         * Called when the neutral button is clicked.
         */
        void onClickDownloadMenuReset();
    }

}
