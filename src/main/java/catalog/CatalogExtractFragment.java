/*
 * Lists the extract words stored for one board and lets the user add, edit, delete or clear them
 * through dialog fragments that call back into this fragment via their listener interfaces.
 * onAttach must run first because it stores the activity and reads the theme key, and
 * setUpListAdapter and onActivityCreated both use them. onCreate takes the board key from the
 * arguments. Each change opens a new DatabaseQuery, writes, closes it, shows a toast and then
 * rebuilds the adapter from the database, which keeps arrCatalogExtractList matched to the rows on
 * screen. Add and edit input pass the same checks, and if a check fails the dialog is reopened
 * with the cleaned word.
 */
package catalog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import database.DatabaseQuery;

import java.util.ArrayList;

import jp.zallatro.futabaviewer.CatalogExtractActivity;
import jp.zallatro.futabaviewer.R;

import utility.D;
import utility.U;

public class CatalogExtractFragment extends ListFragment implements
		CatalogExtractAddDialogFragment.CatalogExtractAddDialogClickListener,
		CatalogExtractEditDialogFragment.CatalogExtractEditDialogClickListener,
		CatalogExtractClearDialogFragment.CatalogExtractClearDialogClickListener {

	/** 板キー **/
	public static final String BUNDLE_BOARD_KEY = "strBoardKey";

	private boolean bolDebug = false;

	private String strClassName = CatalogExtractFragment.class.getSimpleName();

	/**
	 * Theme key from the shared preferences, or "default" if none is stored. It picks the list
	 * selector drawable.
	 */
	private String strThemeKey;

	/**
	 * These request codes go to setTargetFragment so that the add and edit dialogs can find this
	 * fragment as their listener.
	 */
	private final int INT_REQUEST_CODE_ADD = 1;
	private final int INT_REQUEST_CODE_EDIT = 2;

	/**
	 * Set in onAttach. The cast throws ClassCastException if this fragment is hosted by any other
	 * activity.
	 */
	private CatalogExtractActivity mCatalogExtractActivity;

	/** 板キー **/
	private String strBoardKey;

	/**
	 * Rows loaded from the database for strBoardKey, in the same order as the adapter's strings. A
	 * list position is therefore also an index into this list. The whole list is replaced each
	 * time setUpListAdapter runs.
	 */
	private ArrayList<CatalogExtractData> arrCatalogExtractList;

	SharedPreferences mPreference;

	/** コンストラクタ **/
	public CatalogExtractFragment() {

		U.log(strClassName, "constructor()", bolDebug);
	}

	@Override
	public void onAttach(Activity activity) {

		// Saved before super.onAttach because the preference lookup and, later, the adapter and
		// title setup need it.
		mCatalogExtractActivity = (CatalogExtractActivity) activity;

		// 各種設定値を格納しているSharedPreferences取得
		mPreference = mCatalogExtractActivity.getSharedPreferences(
				"preferences", 0);

		strThemeKey = mPreference.getString("designTheme", "default");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments must hold the board key. Every query, insert and title count in this fragment
		// is limited to that board.
		strBoardKey = getArguments().getString(BUNDLE_BOARD_KEY);

		// リストビューセットアップ
		setUpListAdapter();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Runs here rather than in onCreate because the ListView only exists once the view is
		// created.
		getListView().setSelector(U.getBackgroundSelectorByThemeKey(strThemeKey));
		getListView().setDrawSelectorOnTop(true);
		getListView().setDivider(null);
	}

	@Override
	public void onListItemClick(ListView listView, View view,
			int intPosition, long lngId) {

		// キーをログ出力
		U.log(strClassName, arrCatalogExtractList.get(intPosition).strKey,
				bolDebug);

		// The clicked position indexes the cached list directly. For example, position 2 opens the
		// edit dialog with the key and word of the third loaded row.
		createEditDialog(arrCatalogExtractList.get(intPosition).strKey,
				arrCatalogExtractList.get(intPosition).strWord);

		super.onListItemClick(listView, view, intPosition, lngId);
	}

	/** リストビューセットアップ **/
	private void setUpListAdapter() {

		// データベースインスタンス取得
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());

		// リストビューに表示するデータを取得
		arrCatalogExtractList = dbQuery
				.getCatalogExtractListByBoardKey(strBoardKey);

		// データベースクローズ
		dbQuery.close();

		// リストビューに追加するデータの策定
		final int intListSize = arrCatalogExtractList.size();
		// intIndex is the next free slot; after the loop it equals intListSize.
		int intIndex = 0;
		// One display string per row, in list order. For example, three loaded rows become a
		// three-element array of their strWord values.
		String[] arrExtractWordList = new String[intListSize];
		for (CatalogExtractData mExtractWord : arrCatalogExtractList) {
			arrExtractWordList[intIndex] = mExtractWord.strWord;
			intIndex++;
		}

		// アダプターを設定
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				mCatalogExtractActivity, R.layout.catalog_extract_list_item,
				arrExtractWordList);

		setListAdapter(adapter);

		// The activity title shows the current row count, so it is refreshed after every add,
		// edit, delete or clear.
		mCatalogExtractActivity.setupTitle(intListSize);
	}

	/** 「追加」ダイアログ表示 **/
	public void createAddDialog() {

		// The limit is checked against the cached list size. At or above MAX_ITEM_SIZE only a
		// toast appears and the add dialog never opens.
		if (D.VAL.CATALOG.EXTRACT.MAX_ITEM_SIZE <= arrCatalogExtractList.size()) {
			U.toast(getString(R.string.catalog_extract_limit_over),
					mCatalogExtractActivity);
		} else {
			DialogFragment mAddDialogFragment = new CatalogExtractAddDialogFragment();
			mAddDialogFragment.setTargetFragment(this, INT_REQUEST_CODE_ADD);
			mAddDialogFragment.show(getFragmentManager(),
					CatalogExtractAddDialogFragment.class.getSimpleName());
		}

	}

	/** 「編集」ダイアログ表示 **/
	public void createEditDialog(String strKey, String strWord) {

		// The key and word travel in the arguments. The edit dialog reads them in onCreateDialog
		// and sends the key back with the user's choice.
		DialogFragment mEditDialogFragment = new CatalogExtractEditDialogFragment();
		Bundle mBundle = new Bundle();
		mBundle.putString(CatalogExtractEditDialogFragment.BUNDLE_KEY, strKey);
		mBundle.putString(CatalogExtractEditDialogFragment.BUNDLE_WORD, strWord);

		mEditDialogFragment.setArguments(mBundle);
		mEditDialogFragment.setTargetFragment(this, INT_REQUEST_CODE_EDIT);
		mEditDialogFragment.show(getFragmentManager(),
				CatalogExtractEditDialogFragment.class.getSimpleName());
	}

	@Override
	public void onClickAddExecute(String strWord) {

		// Listener calls from the dialogs only forward to the validation or database methods
		// below.
		checkAddInputData(strWord);
	}

	@Override
	public void onClickAddCancel() {
	}

	@Override
	public void onClickEditExecute(String strKey, String strWord) {

		checkEditInputData(strKey, strWord);
	}

	@Override
	public void onClickDeleteExecute(String strKey) {

		deleteCatalogExtractData(strKey);
	}

	@Override
	public void onClickEditCancel() {
	}

	/** 「追加」ダイアログ：バリデーションチェック **/
	private void checkAddInputData(String strWord) {

		boolean bolStatus = true;
		String strAlertMsg = "";

		// 全角スペースおよび半角スペースを削除
		String strTrimWord = strWord.replaceAll("( |　)", "");

		// 10文字を超えた場合、10文字に制限
		if (D.VAL.CATALOG.EXTRACT.MAX_WORD_LENGTH < strTrimWord.length()) {
			// Spaces are removed before the length is counted, so an input such as "a b" becomes
			// "ab" first. After that, substring keeps only the first MAX_WORD_LENGTH characters.
			strTrimWord = strTrimWord.substring(0, D.VAL.CATALOG.EXTRACT.MAX_WORD_LENGTH);
		}

		// 未入力チェック
		if (strTrimWord.length() == 0) {
			// An input made only of half-width or full-width spaces ends up empty here and is
			// rejected.
			bolStatus = false;
			strAlertMsg += getString(R.string.catalog_extract_dialog_add_no_word_alert)
					+ "\n";
		}

		// 重複チェック
		if (arrCatalogExtractList.size() > 0) {

			for (CatalogExtractData mWordData : arrCatalogExtractList) {
				// The exact, case-sensitive cleaned word is compared with each cached word. The
				// loop breaks after the first match so the duplicate message appears only once.
				if (mWordData.strWord.equals(strTrimWord)) {
					bolStatus = false;
					strAlertMsg += getString(R.string.catalog_extract_dialog_add_exist_word_alert)
							+ "\n"
							+ strTrimWord
							+ "\n";
					break;
				}
			}
		}

		// アラート表示
		if (bolStatus == false) {

			U.toast(strAlertMsg, getActivity());

			// On failure the add dialog is reopened with the cleaned word under the key "strWord",
			// so the user edits what would have been saved, not the raw input.
			DialogFragment mAddDialogFragment = new CatalogExtractAddDialogFragment();
			Bundle mBundle = new Bundle();
			mBundle.putString("strWord", strTrimWord);

			mAddDialogFragment.setArguments(mBundle);
			mAddDialogFragment.setTargetFragment(this, INT_REQUEST_CODE_ADD);
			mAddDialogFragment.show(getFragmentManager(),
					CatalogExtractAddDialogFragment.class.getSimpleName());

		} else {
			// ワードを追加
			insertNewWord(strTrimWord);
		}
	}

	/** 新しいワードを追加 **/
	public void insertNewWord(String strWord) {

		// ワードをデータベースに追加
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		// The new row is tied to this fragment's board key. The list is then reloaded so the new
		// row and its key appear.
		dbQuery.insertCatalogExtractData(strBoardKey, strWord);
		dbQuery.close();

		// 処理完了時のメッセージ表示
		U.toast(strWord + getString(R.string.catalog_extract_dialog_add_complete),
				getActivity());

		// リストビューセットアップ
		setUpListAdapter();
	}

	/** 「編集」ダイアログ：バリデーションチェック **/
	public void checkEditInputData(String strKey, String strWord) {

		boolean bolStatus = true;
		String strAlertMsg = "";

		// 全角スペースおよび半角スペースを削除
		String strTrimWord = strWord.replaceAll("( |　)", "");

		// 10文字を超えた場合、10文字に制限
		if (D.VAL.CATALOG.EXTRACT.MAX_WORD_LENGTH < strTrimWord.length()) {
			strTrimWord = strTrimWord.substring(0, D.VAL.CATALOG.EXTRACT.MAX_WORD_LENGTH);
		}

		// 未入力チェック
		if (strTrimWord.length() == 0) {
			bolStatus = false;
			strAlertMsg += getString(R.string.catalog_extract_dialog_edit_no_word_alert)
					+ "\n";
		}

		// 重複チェック
		if (arrCatalogExtractList.size() > 0) {

			for (CatalogExtractData mWordData : arrCatalogExtractList) {
				// The row being edited is not skipped, so submitting its current word unchanged
				// counts as a duplicate.
				if (mWordData.strWord.equals(strTrimWord)) {
					bolStatus = false;
					strAlertMsg += getString(R.string.catalog_extract_dialog_edit_exist_word_alert)
							+ "\n"
							+ strTrimWord
							+ "\n";
					break;
				}
			}
		}

		// アラート表示
		if (bolStatus == false) {

			U.toast(strAlertMsg, getActivity());

			// The edit dialog is reopened with the same row key and the cleaned word, so a retry
			// still updates the same row.
			DialogFragment mEditDialogFragment = new CatalogExtractEditDialogFragment();
			Bundle mBundle = new Bundle();
			mBundle.putString(CatalogExtractEditDialogFragment.BUNDLE_KEY, strKey);
			mBundle.putString(CatalogExtractEditDialogFragment.BUNDLE_WORD, strTrimWord);

			mEditDialogFragment.setArguments(mBundle);
			mEditDialogFragment
					.setTargetFragment(this, INT_REQUEST_CODE_EDIT);
			mEditDialogFragment
					.show(getFragmentManager(),
							CatalogExtractEditDialogFragment.class
									.getSimpleName());

		} else {
			updateNewWord(strKey, strTrimWord);
		}
	}

	/** ワードを上書き **/
	public void updateNewWord(String strKey, String strWord) {

		// ワードをデータベース上で更新
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		// The update is matched only by row key. The board key is not passed.
		dbQuery.updateCatalogExtractData(strKey, strWord);
		dbQuery.close();

		// 処理完了時のメッセージ表示
		U.toast(strWord
				+ getString(R.string.catalog_extract_dialog_edit_complete),
				getActivity());

		// リストビューセットアップ
		setUpListAdapter();
	}

	/** ワードを削除 **/
	public void deleteCatalogExtractData(String strKey) {

		// ワードをデータベース上で削除
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		// The delete is matched only by row key. The list is then reloaded so the positions match
		// the database again.
		dbQuery.deleteCatalogExtractData(strKey);
		dbQuery.close();

		// 処理完了時のメッセージ表示
		U.toast(
				getString(R.string.catalog_extract_dialog_delete_complete),
				getActivity());

		// リストビューセットアップ
		setUpListAdapter();
	}

	/**
	 * 「クリア」ダイアログ表示
	 **/
	public void createClearDialog() {

		// Request code 0 is used here. The clear dialog only needs this fragment as its target for
		// the callback.
		DialogFragment mClearDialogFragment = new CatalogExtractClearDialogFragment();
		mClearDialogFragment.setTargetFragment(this, 0);
		mClearDialogFragment.show(getFragmentManager(),
				CatalogExtractClearDialogFragment.class.getSimpleName());
	}

	@Override
	public void onClickClearExecute() {

		clearCatalogExtractData();
	}

	/** 抽出ワードをクリア **/
	public void clearCatalogExtractData() {

		// 抽出ワードを全削除
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		// Deletes each listed word, so the clear is scoped to strBoardKey like insert and delete.
		for (CatalogExtractData mWordData : arrCatalogExtractList) {
			// Only rows loaded by the last setUpListAdapter are deleted, and all of them go
			// through one open DatabaseQuery that is closed after the loop.
			dbQuery.deleteCatalogExtractData(mWordData.strKey);
		}
		dbQuery.close();

		U.toast(
				getString(R.string.catalog_extract_dialog_clear_complete),
				getActivity());

		// リストビューセットアップ
		setUpListAdapter();
	}

}
