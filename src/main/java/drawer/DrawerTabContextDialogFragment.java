/*
 * Builds a context dialog for one thread tab entry, identified by a URL passed in the arguments
 * under BUNDLE_URL. The list offers six actions, and a tap on a row runs the matching
 * DatabaseQuery call. The protect checkbox state is read at tap time and passed to every delete
 * action. After the database work, the target fragment, which must implement
 * DrawerTabContextDialogClickListener, is notified and the dialog closes.
 */
package drawer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import database.DatabaseQuery;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class DrawerTabContextDialogFragment extends DialogFragment {
    private boolean bolDebug = false;
    private String strClassName = DrawerTabContextDialogFragment.class.getSimpleName();

    /**
     * Argument key for the thread URL; it must be set through setArguments before the dialog is
     * created, because onCreateDialog reads it without a null check.
     */
    public static final String BUNDLE_URL = "strUrl";
    private CheckBox checkBox;
    private ListView listView;

    public DrawerTabContextDialogFragment() {
        U.log(strClassName, "constructor", bolDebug);
    }

    // インターフェイス
    public interface DrawerTabContextDialogClickListener {
        public void onClickDrawerTabContextDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String strUrl = getArguments().getString(BUNDLE_URL);

        // レイアウト
        final View view = getActivity().getLayoutInflater().inflate(R.layout.drawer_tab_dialog_context, null, false);

        // ダイアログのレイアウトと本旨を設定
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        // Row order must match the switch in onItemClick: 0 favourite, 1 delete this thread, 2
        // delete threads below, 3 delete other threads, 4 delete dead threads, 5 delete all.
        final String[] items = {
                "お気に入り",
                "削除する",
                "下のスレを全て削除する",
                "他のスレを全て削除する",
                "落ちたスレを削除する",
                "全て削除する",
            };

        // 保護の有無
        checkBox = (CheckBox) view.findViewById(R.id.idDrawerDialogContextProtect);

        // リスト
        listView = (ListView) view.findViewById(R.id.idDrawerDialogContextListView);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.drawer_tab_dialog_context_listview_item, items);

        // 設定＆リスナ
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int intPosition, long longId) {

                // A new DatabaseQuery is opened on each tap and closed before the callback runs.
                DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
                boolean bolProtect = checkBox.isChecked();

                switch (intPosition) {
                    case 0:
                        // The favourite toggle does not take the protect flag; the five delete
                        // actions do.
                        dbQuery.switchThreadTabFavoriteByUrl(strUrl);
                        break;
                    case 1:
                        dbQuery.deleteThreadTabDataByUrl(strUrl, bolProtect);
                        break;
                    case 2:
                        dbQuery.deleteThreadTabDataForOlderByUrl(strUrl, bolProtect);
                        break;
                    case 3:
                        dbQuery.deleteThreadTabDataForOtherByUrl(strUrl, bolProtect);
                        break;
                    case 4:

                        // 落ちた
                        dbQuery.deleteThreadTabDataForDisable(bolProtect);
                        break;
                    case 5:

                        // 全て
                        dbQuery.deleteThreadTabDataForAll(bolProtect);
                        break;
                    default:
                        break;
                }

                // ここでデータベースを閉じる
                dbQuery.close();

                // インターフェイス
                DrawerTabContextDialogClickListener callback;
                try {
                    // A target fragment of the wrong type fails here with a ClassCastException; a
                    // null target gives a null callback.
                    callback = (DrawerTabContextDialogClickListener) getTargetFragment();
                }
                catch (ClassCastException e) {
                    throw new ClassCastException("Calling fragment must implement interface");
                }

                // dismiss() runs only after a callback has been notified, so with no target
                // fragment the dialog remains open after the database change.
                if (callback != null) {

                    // 処理
                    callback.onClickDrawerTabContextDialog();

                    // 閉じる
                    dismiss();
                }
            }
        });

        Dialog dialog = builder.create();
        // Window features have to be requested before the dialog is shown, which is why this
        // happens here, before the dialog is returned.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}
