/*
 * Lets the user manage the catalog ignore words of one board. The board key comes from the
 * fragment arguments. The words are loaded through DatabaseQuery and shown in a ListView, and add,
 * edit and clear dialog fragments report back through the listener methods here. Each add or edit
 * result is cleaned (ASCII and full-width spaces removed, length capped) and checked for emptiness
 * and duplicates; a bad result reopens its dialog, a good one is written to the database. After
 * every write, setUpListAdapter reloads the list and the activity title. arrCatalogIgnoreList is
 * the shared state: row positions index it directly, and the item limit, the duplicate checks and
 * the clear loop all read it.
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

import jp.zallatro.futabaviewer.CatalogIgnoreActivity;
import jp.zallatro.futabaviewer.R;

import utility.D;
import utility.U;

/**
 * Every dialog opened here gets this fragment as its target fragment, and the three listener
 * interfaces supply the callbacks through which those dialogs hand back the user's choice.
 */
public class CatalogIgnoreFragment extends ListFragment
	implements CatalogIgnoreAddDialogFragment.CatalogIgnoreAddDialogClickListener,
		CatalogIgnoreEditDialogFragment.CatalogIgnoreEditDialogClickListener,
		CatalogIgnoreClearDialogFragment.CatalogIgnoreClearDialogClickListener {

	/**
	 * Argument name under which the creator of this fragment must store the board key; onCreate
	 * reads it.
	 */
	public static final String BUNDLE_BOARD_KEY = "strBoardKey";

	/**
	 * Set to false in the constructor and passed as the last argument to both U.log calls in this
	 * class.
	 */
	private boolean bolDebug;

	/**
	 * Read only in onAttach, where it supplies the design theme key.
	 */
	SharedPreferences mPreference;

	/**
	 * Taken from the "designTheme" preference with "default" as the fallback; onActivityCreated
	 * uses it to choose the row selector.
	 */
	private String strThemeKey;

	/**
	 * Set in onAttach by a cast, so hosting this fragment in any other activity throws
	 * ClassCastException; it serves as the adapter context, a toast context and the receiver of
	 * the title count.
	 */
	private CatalogIgnoreActivity mCatalogIgnoreActivity;

	// リストデータ
	private ArrayList<CatalogIgnoreData> arrCatalogIgnoreList;

	// リクエストコード
	private final int INT_REQUEST_CODE_ADD = 1;
	/**
	 * Passed with setTargetFragment (add 1, edit 2); the clear dialog is given 0 instead.
	 */
	private final int INT_REQUEST_CODE_EDIT = 2;

	// デバッグ
	private String strClassName;

	// 板番号
	private String strBoardKey;

	// ---------------------------------------------------------------------
	// コンストラクタ
	// ---------------------------------------------------------------------
	public CatalogIgnoreFragment() {
		super();

		// デバッグ設定
		this.bolDebug = false;
		// Used as the tag argument of U.log.
		this.strClassName = CatalogIgnoreFragment.class.getSimpleName();

		U.log(this.strClassName, "constructor()", this.bolDebug);
	}

	// ---------------------------------------------------------------------
	// 各ライフサイクル
	// ---------------------------------------------------------------------
	@Override
	public void onAttach(Activity activity) {

		// アクティビティ
		this.mCatalogIgnoreActivity = (CatalogIgnoreActivity) activity;

		// プリファレンス
		mPreference = mCatalogIgnoreActivity.getSharedPreferences(
			"preferences", Context.MODE_PRIVATE);

		// テーマ
		this.strThemeKey = mPreference.getString("designTheme", "default");

		// スーパーコール
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onAttach has already run at this point, so mCatalogIgnoreActivity is set before
		// setUpListAdapter uses it for the adapter and the title.
		super.onCreate(savedInstanceState);

		// 板番号
		// getArguments() must carry the board key under BUNDLE_BOARD_KEY; with no arguments this
		// throws, and every load and insert is scoped to this key.
		this.strBoardKey = getArguments().getString(BUNDLE_BOARD_KEY);

		// リストデータ取得
		setUpListAdapter();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The list view exists only once the view has been created, which is why the selector and
		// divider are set here rather than in onCreate.
		super.onActivityCreated(savedInstanceState);

		// 選択行の背景色
		getListView()
			.setSelector(U.getBackgroundSelectorByThemeKey(strThemeKey));
		getListView().setDrawSelectorOnTop(true);
		// A null divider draws no line between rows.
		getListView().setDivider(null);
	}

	/**
	 * The lifecycle overrides from here through onConfigurationChanged only call super and add no
	 * behavior.
	 */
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// ---------------------------------------------------------------------
	// リストクリック
	// ---------------------------------------------------------------------
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The position can index arrCatalogIgnoreList directly because setUpListAdapter builds the
		// adapter array from that list in the same order.
		U.log(this.strClassName, this.arrCatalogIgnoreList.get(position).strKey,
			this.bolDebug);

		// 編集ダイアログ
		createEditDialog(
			this.arrCatalogIgnoreList.get(position).strKey,
			this.arrCatalogIgnoreList.get(position).strWord);

		super.onListItemClick(l, v, position, id);
	}

	// ---------------------------------------------------------------------
	// リストアダプタ
	// ---------------------------------------------------------------------
	private void setUpListAdapter() {

		// Opens a new DatabaseQuery for each load and closes it before building the adapter; this
		// method runs once in onCreate and again after every insert, update, delete and clear, so
		// the rows always mirror the stored words for strBoardKey.
		DatabaseQuery DQ = new DatabaseQuery(getActivity());

		// カタログ除外ワードリスト
		this.arrCatalogIgnoreList = DQ
			.getCatalogIgnoreListByBoardKey(this.strBoardKey);

		// テーブル存在
		DQ.checkTableExists();
		DQ.close();

		// リストサイズ
		int intListSize = this.arrCatalogIgnoreList.size();

		// 除外ワードリスト
		String[] arrIgnoreWordList = new String[intListSize];

		// キーと除外ワード
		int intIndex = 0;
		// Copies only the words, in list order, so adapter row i shows
		// arrCatalogIgnoreList.get(i); the keys remain only in the list. For example, entries
		// {k1,"abc"} and {k2,"xyz"} give rows "abc","xyz", and tapping row 1 opens the edit dialog
		// with k2 and "xyz".
		for (CatalogIgnoreData mCatalogIgnore : this.arrCatalogIgnoreList) {

			// 除外ワードリスト生成
			arrIgnoreWordList[intIndex] = mCatalogIgnore.strWord;

			// キーアップ
			intIndex++;
		}

		// アダプター
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(
			mCatalogIgnoreActivity, R.layout.catalog_ignore_list_item,
			arrIgnoreWordList);

		// アダプター設定
		setListAdapter(mAdapter);

		// タイトル
		mCatalogIgnoreActivity.setupTitle(intListSize);
	}

	// ---------------------------------------------------------------------
	// ダイアログ追加
	// ---------------------------------------------------------------------
	public void createAddDialog() {

		// 件数制限check
		if (D.VAL.CATALOG.IGNORE.MAX_ITEM_SIZE <= this.arrCatalogIgnoreList.size()) {

			// 件数制限alert
			U.toast(getString(R.string.catalog_ignore_limit_over),
				mCatalogIgnoreActivity);

		} else {

			// フラグメントの生成
			CatalogIgnoreAddDialogFragment mCatalogIgnoreAddDialogFragment = new CatalogIgnoreAddDialogFragment();

			// ターゲットフラグメント
			mCatalogIgnoreAddDialogFragment
				.setTargetFragment(this, INT_REQUEST_CODE_ADD);

			// 追加
			mCatalogIgnoreAddDialogFragment.show(getFragmentManager(),
				CatalogIgnoreAddDialogFragment.class.getSimpleName());
		}

	}

	// ---------------------------------------------------------------------
	// ダイアログ編集
	// ---------------------------------------------------------------------
	public void createEditDialog(String strKey, String strWord) {

		// フラグメントの生成
		CatalogIgnoreEditDialogFragment mCatalogIgnoreEditDialogFragment = new CatalogIgnoreEditDialogFragment();

		// キーと除外ワード
		Bundle args = new Bundle();
		// The edit dialog receives the row key and its current word under these two argument
		// names.
		args.putString("strKey", strKey);
		args.putString("strWord", strWord);
		mCatalogIgnoreEditDialogFragment.setArguments(args);

		// ターゲットフラグメント
		mCatalogIgnoreEditDialogFragment
			.setTargetFragment(this, INT_REQUEST_CODE_EDIT);

		// 追加
		mCatalogIgnoreEditDialogFragment.show(getFragmentManager(),
			CatalogIgnoreEditDialogFragment.class.getSimpleName());
	}

	// ---------------------------------------------------------------------
	// 追加ボタンクリック
	// ---------------------------------------------------------------------
	@Override
	public void onClickAddExecute(String strWord) {

		// 入力チェック
		checkAddInputData(strWord);
	}

	// ---------------------------------------------------------------------
	// 追加キャンセルクリック
	// ---------------------------------------------------------------------
	@Override
	public void onClickAddCancel() {
	}

	// ---------------------------------------------------------------------
	// 編集ボタンクリック
	// ---------------------------------------------------------------------
	@Override
	public void onClickEditExecute(String strKey, String strWord) {

		// 入力チェック
		checkEditInputData(strKey, strWord);
	}

	// ---------------------------------------------------------------------
	// 編集削除クリック
	// ---------------------------------------------------------------------
	@Override
	public void onClickDeleteExecute(String strKey) {

		// 除外ワード削除
		deleteCatalogIgnoreData(strKey);
	}

	// ---------------------------------------------------------------------
	// 編集キャンセルクリック
	// ---------------------------------------------------------------------
	@Override
	public void onClickEditCancel() {
	}

	// ---------------------------------------------------------------------
	// 除外ワード入力チェック
	// ---------------------------------------------------------------------
	private void checkAddInputData(String strWordAdd) {

		// Both checks below run and add their text to one message, and a failure in either leads
		// to a toast and a reopened dialog instead of an insert.
		boolean bolAddCheckFlg = true;
		String strAlertMsg = "";

		// 除外ワード
		strWordAdd = strWordAdd.replaceAll(" |　", "");

		// 10文字までに制限
		if (D.VAL.CATALOG.IGNORE.MAX_WORD_LENGTH < strWordAdd.length()) {

			// Truncation happens after spaces are removed, so "ab cd" counts as four characters;
			// an input of the limit plus three characters keeps only its first limit characters,
			// counted in UTF-16 units.
			strWordAdd = strWordAdd.substring(0, D.VAL.CATALOG.IGNORE.MAX_WORD_LENGTH);
		}

		// 未入力チェック
		if (strWordAdd.length() == 0) {
			// Catches input that consisted only of ASCII or full-width spaces, since stripping
			// leaves it empty.
			bolAddCheckFlg = false;
			strAlertMsg += getString(
				R.string.catalog_ignore_dialog_add_no_word_alert) + "\n";
		}

		// 重複チェック
		if (0 < this.arrCatalogIgnoreList.size()) {
			// Compares the cleaned, truncated word with exact, case-sensitive equality against the
			// words of this board already in the list.
			for (CatalogIgnoreData mCatalogIgnoreData : this.arrCatalogIgnoreList) {
				if (mCatalogIgnoreData.strWord.equals(strWordAdd)) {
					bolAddCheckFlg = false;
					strAlertMsg += getString(
						R.string.catalog_ignore_dialog_add_exist_word_alert)
						+ "\n";
					strAlertMsg += strWordAdd + "\n";
					// Stops at the first match, so the duplicate word appears in the message only
					// once.
					break;
				}
			}
		}

		// 入力不正の場合ーー送信せずにダイアログを再表示ーー
		if (bolAddCheckFlg == false) {

			// アラート表示
			U.toast(strAlertMsg, getActivity());

			// フラグメントの生成
			CatalogIgnoreAddDialogFragment mCatalogIgnoreAddDialogFragment = new CatalogIgnoreAddDialogFragment();

			// 除外ワード
			Bundle args = new Bundle();
			// The reopened dialog is filled with the cleaned word, so the user sees the stripped
			// and truncated text rather than what was typed.
			args.putString("strWord", strWordAdd);
			mCatalogIgnoreAddDialogFragment.setArguments(args);

			// ターゲットフラグメント
			mCatalogIgnoreAddDialogFragment
				.setTargetFragment(this, INT_REQUEST_CODE_ADD);

			// 追加
			mCatalogIgnoreAddDialogFragment.show(getFragmentManager(),
				CatalogIgnoreAddDialogFragment.class.getSimpleName());

		}
		// 入力正常の場合ーー登録処理ーー
		else {

			// 新規登録
			insertNewWord(strWordAdd);
		}
	}

	// ---------------------------------------------------------------------
	// 除外ワード登録
	// ---------------------------------------------------------------------
	public void insertNewWord(String strWordAdd) {

		// 新規登録
		DatabaseQuery DQ = new DatabaseQuery(getActivity());
		// The word is stored under strBoardKey. The item limit is checked only in createAddDialog,
		// before the dialog opens.
		DQ.insertCatalogIgnoreData(this.strBoardKey, strWordAdd);
		DQ.close();

		// 保存完了表示
		U.toast(strWordAdd
			+ getString(R.string.catalog_ignore_dialog_add_complete),
			getActivity());

		// リロード
		setUpListAdapter();
	}

	// ---------------------------------------------------------------------
	// 除外ワード編集入力チェック
	// ---------------------------------------------------------------------
	public void checkEditInputData(String strKeyEdit, String strWordEdit) {

		// Applies the same cleaning, empty check and duplicate check as checkAddInputData. Because
		// the loop does not skip the entry being edited, submitting its word unchanged counts as a
		// duplicate.
		boolean bolEditCheckFlg = true;
		String strAlertMsg = "";

		// 除外ワード
		strWordEdit = strWordEdit.replaceAll(" |　", "");

		// 10文字までに制限
		if (D.VAL.CATALOG.IGNORE.MAX_WORD_LENGTH < strWordEdit.length()) {

			strWordEdit = strWordEdit.substring(0, D.VAL.CATALOG.IGNORE.MAX_WORD_LENGTH);
		}

		// 未入力チェック
		if (strWordEdit.length() == 0) {
			bolEditCheckFlg = false;
			strAlertMsg += getString(
				R.string.catalog_ignore_dialog_edit_no_word_alert) + "\n";
		}

		// 重複チェック
		if (0 < this.arrCatalogIgnoreList.size()) {
			for (CatalogIgnoreData mCatalogIgnoreData : this.arrCatalogIgnoreList) {
				if (mCatalogIgnoreData.strWord.equals(strWordEdit)) {
					bolEditCheckFlg = false;
					strAlertMsg += getString(
						R.string.catalog_ignore_dialog_edit_exist_word_alert)
						+ "\n";
					strAlertMsg += strWordEdit + "\n";
					break;
				}
			}
		}

		// 入力不正の場合ーー送信せずにダイアログを再表示ーー
		if (bolEditCheckFlg == false) {

			// アラート表示
			U.toast(strAlertMsg, getActivity());

			// フラグメントの生成
			CatalogIgnoreEditDialogFragment mCatalogIgnoreEditDialogFragment = new CatalogIgnoreEditDialogFragment();

			// キーと除外ワード
			Bundle args = new Bundle();
			// Reopening with the same key means a corrected retry still updates the same row.
			args.putString("strKey", strKeyEdit);
			args.putString("strWord", strWordEdit);
			mCatalogIgnoreEditDialogFragment.setArguments(args);

			// ターゲットフラグメント
			mCatalogIgnoreEditDialogFragment
				.setTargetFragment(this, INT_REQUEST_CODE_EDIT);

			// 追加
			mCatalogIgnoreEditDialogFragment.show(getFragmentManager(),
				CatalogIgnoreEditDialogFragment.class.getSimpleName());

		}
		// 入力正常の場合ーー更新処理ーー
		else {

			// 更新
			updateNewWord(strKeyEdit, strWordEdit);
		}
	}

	// ---------------------------------------------------------------------
	// 除外ワード更新
	// ---------------------------------------------------------------------
	public void updateNewWord(String strKeyEdit, String strWordEdit) {

		// 更新
		DatabaseQuery DQ = new DatabaseQuery(getActivity());
		// Updates by key alone; the board key is not passed.
		DQ.updateCatalogIgnoreData(strKeyEdit, strWordEdit);
		DQ.close();

		// 更新完了表示
		U.toast(strWordEdit
			+ getString(R.string.catalog_ignore_dialog_edit_complete),
			getActivity());

		// リロード
		setUpListAdapter();
	}

	// ---------------------------------------------------------------------
	// 除外ワード編集削除
	// ---------------------------------------------------------------------
	public void deleteCatalogIgnoreData(String strKey) {

		// 削除
		DatabaseQuery DQ = new DatabaseQuery(getActivity());
		// Deletes by key only, and the reload that follows keeps row positions in step with
		// arrCatalogIgnoreList.
		DQ.deleteCatalogIgnoreData(strKey);
		DQ.close();

		// 削除完了表示
		U.toast(getString(R.string.catalog_ignore_dialog_delete_complete),
			getActivity());

		// リロード
		setUpListAdapter();
	}

	// ---------------------------------------------------------------------
	// 全削除ダイアログ
	// ---------------------------------------------------------------------
	public void createClearDialog() {

		// 削除ダイアログ
		DialogFragment mCatalogIgnoreClearDialogFragment = new CatalogIgnoreClearDialogFragment();
		// Request code 0, unlike the add and edit dialogs.
		mCatalogIgnoreClearDialogFragment.setTargetFragment(this, 0);
		mCatalogIgnoreClearDialogFragment.show(getFragmentManager(),
			CatalogIgnoreClearDialogFragment.class.getSimpleName());
	}

	// ---------------------------------------------------------------------
	// 全削除クリック
	// ---------------------------------------------------------------------
	@Override
	public void onClickClearExecute() {

		// 除外ワード全削除
		clearCatalogIgnoreData();
	}

	// ---------------------------------------------------------------------
	// 全削除
	// ---------------------------------------------------------------------
	public void clearCatalogIgnoreData() {

		// 全削除
		DatabaseQuery DQ = new DatabaseQuery(getActivity());
		// Deletes each listed word, so the clear is scoped to strBoardKey like the listing in
		// setUpListAdapter.
		for (CatalogIgnoreData mCatalogIgnore : this.arrCatalogIgnoreList) {
			// The loop iterates the in-memory list while deleting only in the database; the list
			// is replaced afterwards by setUpListAdapter, so the iteration is not disturbed. With
			// an empty list nothing is deleted, but the completion toast still appears.
			DQ.deleteCatalogIgnoreData(mCatalogIgnore.strKey);
		}
		// One connection serves every delete and is closed only after the loop ends.
		DQ.close();

		// 削除完了表示
		U.toast(getString(R.string.catalog_ignore_dialog_clear_complete),
			getActivity());

		// リロード
		setUpListAdapter();
	}

}
