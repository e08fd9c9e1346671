/*
 * Lists the refuse entries stored for one board and lets the user remove them one at a time or all
 * at once. The board key arrives as a fragment argument. setUpListAdapter loads that board's
 * entries through DatabaseQuery, shows each as a title plus a URL, and hands the count to the
 * hosting CatalogRefuseActivity. Row taps and the clear action open confirmation dialogs that have
 * this fragment as their target fragment. Their OK callbacks delete rows through DatabaseQuery,
 * show a toast, and rebuild the whole list from the database.
 */
package catalog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import database.DatabaseQuery;

import java.util.ArrayList;

import jp.zallatro.futabaviewer.CatalogRefuseActivity;
import jp.zallatro.futabaviewer.R;

import utility.U;

public class CatalogRefuseFragment extends ListFragment implements CatalogRefuseDeleteDialogFragment.CatalogRefuseDeleteDialogClickListener, CatalogRefuseClearDialogFragment.CatalogRefuseClearDialogClickListener{

    private boolean bolDebug = false;
    private String strClassName = CatalogRefuseFragment.class.getSimpleName();

    /**
     * Set in onAttach. Because of the cast, this fragment can only be attached to a
     * CatalogRefuseActivity; any other activity throws ClassCastException.
     */
    private CatalogRefuseActivity mCatalogRefuseActivity;
    SharedPreferences mPreference;
    /**
     * Read once in onAttach from the "designTheme" preference, with "default" when it is unset.
     * onActivityCreated uses it to pick the list selector.
     */
    private String strThemeKey;

    private String strBoardKey;
    /**
     * Reassigned on every reload. Index i always matches row i of the adapter, which is how a
     * tapped position maps back to an entry and its key.
     */
    private ArrayList<CatalogRefuseData> arrCatalogRefuseList;

    public final static String BUNDLE_BOARD_KEY = "strBoardKey";

    public CatalogRefuseFragment() {
        U.log(strClassName, "constructor()", bolDebug);
    }

    @Override
    public void onAttach(Activity activity) {

        mCatalogRefuseActivity = (CatalogRefuseActivity)activity;

        // 設定呼び出し
        mPreference = mCatalogRefuseActivity.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        strThemeKey = mPreference.getString("designTheme", "default");

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // The fragment must be created with arguments; without a Bundle, getArguments returns null
        // and this line throws. setUpListAdapter can run here because onAttach has already set
        // mCatalogRefuseActivity, which it uses for the adapter and the title.
        strBoardKey = bundle.getString(BUNDLE_BOARD_KEY);

        // 除外スレリストアダプター設定
        setUpListAdapter();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 選択時のデザイン設定
        getListView().setSelector(U.getBackgroundSelectorByThemeKey(strThemeKey));

        // 区切り線設定
        getListView().setDrawSelectorOnTop(true);
        // Passing null removes the row dividers, and the themed selector is drawn over the row
        // contents.
        getListView().setDivider(null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // 端末の縦横変更が発生した時の処理
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * リストクリック時のイベント
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // ダイアログのフラグメントを作成
        DialogFragment dialogFragment = new CatalogRefuseDeleteDialogFragment();

        // フラグメント引数設定
        Bundle bundle = new Bundle();
        // The tapped entry's key is passed, not its position, so the delete still hits the right
        // entry even if the list is rebuilt. This fragment is set below as the dialog's target
        // fragment.
        bundle.putString("strKey", arrCatalogRefuseList.get(position).strKey);
        dialogFragment.setArguments(bundle);

        // 呼び出し先を設定
        dialogFragment.setTargetFragment(this, 0);

        // ダイアログ表示
        dialogFragment.show(getFragmentManager(), CatalogRefuseDeleteDialogFragment.class.getSimpleName());

        super.onListItemClick(l, v, position, id);
    }

    /**
     * 除外スレリスト設定
     */
    private void setUpListAdapter(){

        DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
        // Returns only the entries for strBoardKey. The loop below needs a non-null list; an empty
        // board gives zero rows and a count of 0.
        arrCatalogRefuseList = dbQuery.getCatalogRefuseListByBoardKey(strBoardKey);

        dbQuery.checkTableExists();
        dbQuery.close();

        // 配列作成
        int intListSize = arrCatalogRefuseList.size();
        String[] arrRefuseRowList = new String[intListSize];
        int i = 0;
        for (CatalogRefuseData mCatalogRefuseData : arrCatalogRefuseList) {
            // Each row is two lines; for example, title "abc" and URL "x.htm" give "abc\nx.htm".
            // Rows follow list order, so adapter positions line up with arrCatalogRefuseList.
            arrRefuseRowList[i] = mCatalogRefuseData.strTitle + "\n" + mCatalogRefuseData.strUrl;
            i++;
        }

        // アダプタ設定
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mCatalogRefuseActivity, R.layout.catalog_refuse_list_item, arrRefuseRowList);
        setListAdapter(adapter);

        // 除外スレ数をタイトルに反映
        mCatalogRefuseActivity.setupTitle(intListSize);
    }

    /**
     * Only opens the clear-all confirmation, with this fragment as its target. Nothing is deleted
     * until onClickClearExecute is called.
     */
    public void createClearDialog(){

        // ダイアログのフラグメント作成
        DialogFragment dialogFragment = new CatalogRefuseClearDialogFragment();

        // 呼び出し先を設定
        dialogFragment.setTargetFragment(this, 0);

        // ダイアログ表示
        dialogFragment.show(getFragmentManager(), CatalogRefuseClearDialogFragment.class.getSimpleName());
    }

    /**
     * クリアダイアログのOKボタンイベント
     */
    @Override
    public void onClickClearExecute() {
        clearCatalogRefuseData();
    }

    /**
     * 除外スレ情報クリア
     */
    public void clearCatalogRefuseData(){

        // 全クリア
        DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
        // Deletes each listed entry, so only the current board's are cleared; the list is then
        // reloaded for this board.
        for (CatalogRefuseData mCatalogRefuseData : arrCatalogRefuseList) {
            dbQuery.deleteCatalogRefuseData(mCatalogRefuseData.strKey);
        }
        dbQuery.close();

        U.toast(getString(R.string.catalog_refuse_dialog_clear_complete), getActivity());

        // 除外スレリスト設定
        setUpListAdapter();
    }

    /**
     * 除外スレ削除ダイアログのOKボタンイベント
     */
    @Override
    public void onClickDeleteExecute(String strKey) {
        deleteCatalogRefuseData(strKey);
    }

    /**
     * 除外スレ削除イベント
     */
    public void deleteCatalogRefuseData(String strKey){

        // 指定されたキーを削除
        DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
        // Deletes one entry by its key. The reload after the toast queries the board again, so the
        // row disappears and the count passed to the activity is recomputed.
        dbQuery.deleteCatalogRefuseData(strKey);
        dbQuery.close();

        U.toast(getString(R.string.catalog_refuse_dialog_delete_complete), getActivity());

        // 除外スレリスト設定
        setUpListAdapter();
    }

}
