/*
 * Shows a three-button alert dialog and passes the user's choice to whichever fragment was set as
 * its target. The positive button calls onClickCustonFontMenuSelect and the neutral button calls
 * onClickCustonFontMenuReset. The negative button only closes the dialog. The target must
 * implement AppDesignSettingCustomFontMenuDialogClickListener, and AppDesignSettingFragment sets
 * itself as target before showing this dialog.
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
 * 設計設定画面のフォントフェイスメニューで選択を促すダイアログのFragment
 */
public class AppDesignSettingCustomFontMenuDialogFragment extends DialogFragment {
    private boolean bolDebug         = false;
    private String strClassName      = AppDesignSettingCustomFontMenuDialogFragment.class.getSimpleName();

    /**
     * Callback contract for the target fragment, with one method for each button that does work.
     */
    public interface AppDesignSettingCustomFontMenuDialogClickListener {
        void onClickCustonFontMenuSelect();
        void onClickCustonFontMenuReset();
    }

    /**
     * コンストラクタ
     */
    public AppDesignSettingCustomFontMenuDialogFragment() {
        U.log(strClassName, "constructor()", bolDebug);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title and all button labels come from string resources through getString, which
        // works here because onCreateDialog runs while the fragment is attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.app_setting_design_custom_font_menu_dialog_title));
        builder.setPositiveButton(getString(R.string.app_setting_design_custom_font_menu_dialog_positive),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // getTargetFragment returns null when no target was set, and then the
                        // click does nothing. A target that does not implement the interface
                        // causes a ClassCastException, which is rethrown with a clearer message.
                        AppDesignSettingCustomFontMenuDialogClickListener callback = (AppDesignSettingCustomFontMenuDialogClickListener)getTargetFragment();
                        if (callback != null) callback.onClickCustonFontMenuSelect();
                    } catch (ClassCastException e) {
                        throw new ClassCastException("Calling fragment must implement interface");
                    }
                }
            }
        );
        builder.setNeutralButton(getString(R.string.app_setting_design_custom_font_menu_dialog_neutral),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        AppDesignSettingCustomFontMenuDialogClickListener callback = (AppDesignSettingCustomFontMenuDialogClickListener)getTargetFragment();
                        if (callback != null) callback.onClickCustonFontMenuReset();
                    } catch (ClassCastException e) {
                        throw new ClassCastException("Calling fragment must implement interface");
                    }
                }
            }
        );
        builder.setNegativeButton(getString(R.string.app_setting_design_custom_font_menu_dialog_negative),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { }
            }
        );
        return builder.create();
    }
}
