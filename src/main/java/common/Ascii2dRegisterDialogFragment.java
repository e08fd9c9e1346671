/*
 * Shows a dialog with a text field where the user enters a URL to turn on ascii2d search. Tapping
 * the positive button accepts the text if it contains "ascii2d" anywhere and records a boolean
 * flag in the "preferences" file; otherwise it shows an invalid-URL toast. The text itself is
 * never saved.
 */
package common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class Ascii2dRegisterDialogFragment extends DialogFragment {

    private boolean bolDebug = false;
    private String strClassName = Ascii2dRegisterDialogFragment.class.getSimpleName();
    /**
     * Assigned in onCreateDialog and read later by the positive button handler, which runs after
     * the dialog is built.
     */
    private SharedPreferences mPreference;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A null parent is passed because AlertDialog places the view itself through setView.
        View viewCreate = getActivity().getLayoutInflater().inflate(R.layout.common_dialog_ascii2d_register, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set title
        builder.setTitle(getString(R.string.ascii2d_register_dialog_title));

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(viewCreate);

        //イベントハンドラにEditTextを持たせる
        final EditText edtAscii2dUrl = (EditText) viewCreate.findViewById(R.id.idCommonAscii2dUrlEditText);

        //SharedPreference
        mPreference = getActivity().getSharedPreferences("preferences", android.content.Context.MODE_PRIVATE);

        //ポジティブボタン
        builder.setPositiveButton(getString(R.string.ascii2d_register_dialog_positive_execute), new DialogInterface.OnClickListener() {
            // The field is captured as a final local, so the handler reads its current text at
            // click time.
            public void onClick(DialogInterface dialog, int id) {

                U.log(strClassName, "onClick()", bolDebug);

                //ascii2dという単語があればOKとする
                if (edtAscii2dUrl.getText().toString().indexOf("ascii2d") != -1){

                    //Settingに追加
                    SharedPreferences.Editor editor = mPreference.edit();
                    // Only the flag is stored; the check is a case-sensitive substring test, so
                    // "xascii2dy" passes and "ASCII2D" fails.
                    editor.putBoolean("commonAscii2dSearch", true);
                    // commit writes synchronously, before the toast is shown; its boolean result
                    // is not checked.
                    editor.commit();

                    //メッセージ
                    U.toast(getString(R.string.ascii2d_register_dialog_complete), getActivity());

                } else {

                    //メッセージ
                    U.toast(getString(R.string.ascii2d_register_dialog_invalid_url), getActivity());

                }

            }
        });

        //ネガティブボタン
        builder.setNegativeButton(getString(R.string.ascii2d_register_dialog_negative_cancel), new DialogInterface.OnClickListener() {
            // An empty handler is still needed so that the cancel button appears; the dialog
            // closes without changing preferences.
            public void onClick(DialogInterface dialog, int id) {

                //処理なし

            }

        });

        // Every button closes the dialog after its handler runs, including after the invalid-URL
        // toast.
        return builder.create();
    }


}
