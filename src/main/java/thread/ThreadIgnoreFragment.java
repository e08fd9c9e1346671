/*
 * Lets the user view and manage the catalog exclusion words stored in the database, as a list that
 * opens dialogs for adding, editing, deleting and clearing them. Lifecycle callbacks pick up the
 * host activity and the theme key, then load the list. Each dialog reports back through a listener
 * method implemented here, found through setTargetFragment. Add and edit input is normalized and
 * checked against the cached arrThreadIgnoreList before the database is touched, and each database
 * change ends by reloading the list, so the cache, the adapter and the activity title stay in
 * step.
 */
package thread;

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

import jp.zallatro.futabaviewer.R;
import jp.zallatro.futabaviewer.ThreadIgnoreActivity;

import utility.D;
import utility.U;

/**
 * カタログ除外ワード
 *
 */
public class ThreadIgnoreFragment extends ListFragment
		implements
		ThreadIgnoreAddDialogFragment.ThreadIgnoreAddDialogClickListener,
		ThreadIgnoreEditDialogFragment.ThreadIgnoreEditDialogClickListener,
		ThreadNgKeywordClearDialogFragment.ThreadNgKeywordClearDialogClickListener{
	private ThreadIgnoreActivity mThreadIgnoreActivity;
	/**
	 * Rows as last read from the database. Index i here matches row i of the adapter, which
	 * onListItemClick and the duplicate checks rely on; the list is replaced on every
	 * setUpListAdapter call.
	 */
	private ArrayList<ThreadIgnoreData> arrThreadIgnoreList;
	/**
	 * Theme key read in onAttach, with "default" when unset, and used later in onActivityCreated
	 * for the list selector.
	 */
	private String strThemeKey;
	SharedPreferences mPreference;

	private boolean bolDebug = false;
	private String strClassName = ThreadIgnoreFragment.class.getSimpleName();

	private final int INT_REQUEST_CODE_ADD = 1;
	private final int INT_REQUEST_CODE_EDIT = 2;

	/**
	 * コンストラクタ
	 */
	public ThreadIgnoreFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast requires the host to be a ThreadIgnoreActivity, and setUpListAdapter calls
		// setupTitle on it, so this must be set before onCreate runs.
		mThreadIgnoreActivity = (ThreadIgnoreActivity)activity;

		// Mode 0 is Context.MODE_PRIVATE.
		mPreference = mThreadIgnoreActivity.getSharedPreferences("preferences", 0);
		strThemeKey = mPreference.getString("designTheme", "default");

		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The list is loaded here because onAttach has already set mThreadIgnoreActivity, which
		// the adapter and the title update need.
		setUpListAdapter();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// リストビューの選択時の背景色もテーマに合わせる
		getListView().setSelector(U.getBackgroundSelectorByThemeKey(strThemeKey));

		getListView().setDrawSelectorOnTop(true);

		// リスト余白をクリア
		getListView().setDivider(null);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int intPosition, long id) {
        // The position indexes straight into arrThreadIgnoreList because the adapter array was
        // built in the same order. The key identifies the row for a later update or delete.
        U.log(strClassName, arrThreadIgnoreList.get(intPosition).strKey, bolDebug);

		// 編集ダイアログを開く
		createEditDialog(arrThreadIgnoreList.get(intPosition).strKey, arrThreadIgnoreList.get(intPosition).strWord);

		super.onListItemClick(listView, view, intPosition, id);
	}

	/**
	 * リスト表示
	 */
	private void setUpListAdapter() {
		// DB処理
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		// A fresh read on every call, so after any insert, update, delete or clear the cached list
		// reflects the database.
		arrThreadIgnoreList = dbQuery.getThreadIgnoreList();
		dbQuery.close();

		// 配列作成
		int intListSize = arrThreadIgnoreList.size();
		// Holds the word strings only, one per row, in the same order as arrThreadIgnoreList. An
		// empty table gives an empty array and an empty list.
		String[] arrIgnoreWordList = new String[intListSize];;

		int intIndex = 0;
		for (ThreadIgnoreData data : arrThreadIgnoreList) {
			arrIgnoreWordList[intIndex] = data.strWord;
			intIndex++;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mThreadIgnoreActivity, R.layout.thread_ignore_list_item, arrIgnoreWordList);

		setListAdapter(adapter);

		// Passes the row count to the activity, e.g. three stored words give setupTitle(3).
		mThreadIgnoreActivity.setupTitle(intListSize);
	}

	/**
	 * 追加用ダイアログ表示
	 */
	public void createAddDialog() {
		// Refuses to open the dialog once the cached count has reached
		// D.VAL.THREAD.NG.MAX_ITEM_SIZE. The count comes from the last reload, so it matches the
		// database as of the last change made here.
		if (D.VAL.THREAD.NG.MAX_ITEM_SIZE <= arrThreadIgnoreList.size()) {
			U.toast("これ以上登録できません！", mThreadIgnoreActivity);
		} else {
			DialogFragment newFragment = new ThreadIgnoreAddDialogFragment();

			// setTargetFragmentを使い、AddDialogFragmentに対しrequestCodeを指定する
			newFragment.setTargetFragment(this, INT_REQUEST_CODE_ADD);
			newFragment.show(getFragmentManager(), ThreadIgnoreAddDialogFragment.class.getSimpleName());
		}
	}

	/**
	 * 編集用ダイアログ表示
	 * @param strKey
	 * @param strWord
	 */
	public void createEditDialog(String strKey, String strWord) {
		DialogFragment newFragment = new ThreadIgnoreEditDialogFragment();

		// 出力パラメータ
		Bundle args = new Bundle();
		// Key and word reach the edit dialog through its arguments, and the dialog hands the key
		// back in onClickEditExecute or onClickDeleteExecute.
		args.putString("strKey", strKey);
		args.putString("strWord", strWord);
		newFragment.setArguments(args);
		// setTargetFragmentを使い、EditDialogFragmentに対しrequestCodeを指定する
		newFragment.setTargetFragment(this, INT_REQUEST_CODE_EDIT);
		newFragment.show(getFragmentManager(), ThreadIgnoreEditDialogFragment.class.getSimpleName());
	}


	/*
	 * 追加ダイアログの実行ボタン選択
	 */
	@Override
	public void onClickAddExecute(String strWord) {
		// 新規単語入力チェック
		checkAddInputData(strWord);
	}

	/*
	 * 編集ダイアログの実行ボタン選択
	 */
	@Override
	public void onClickEditExecute(String strKey, String strWord) {
		// 既存の単語入力チェック
		checkEddInputData(strKey, strWord);
	}

	/*
	 * 編集ダイアログの削除ボタン選択
	 */
	@Override
	public void onClickDeleteExecute(String strKey) {
		// 削除
		deleteThreadIgnoreData(strKey);
	}

	/**
	 * 新規単語入力チェック
	 * @param strWord
	 */
	private void checkAddInputData(String strWord) {
		boolean bolStatus = true;
		String strAlertMsg = "";
		// Strips every half-width space and ideographic space anywhere in the word, not just at
		// the ends, e.g. "ab c" becomes "abc". This runs before the length cap, so spaces do not
		// count toward it.
		strWord = strWord.replaceAll("( |\u3000)" , "");

		// 20文字を超える分は切る
		if (D.VAL.THREAD.NG.MAX_WORD_LENGTH < strWord.length()) {
			strWord = strWord.substring(0, D.VAL.THREAD.NG.MAX_WORD_LENGTH);
		}

		// 入力なし
		if (strWord.length() == 0) {
			bolStatus = false;
			strAlertMsg += "単語を入力して下さい\n";
		}

		// 既に登録済み
		if (0 < arrThreadIgnoreList.size()) {
			for (ThreadIgnoreData data : arrThreadIgnoreList) {
				if (data.strWord.equals(strWord)) {
					bolStatus = false;
					strAlertMsg += "既に登録されています\n" + strWord + "\n";
					break;
				}
			}
		}

		// 未入力または既に登録済みの場合
		if (!bolStatus) {
			// Toastでアラートを表示
			U.toast(strAlertMsg, getActivity());

			// ダイアログを再表示
			DialogFragment newFragment = new ThreadIgnoreAddDialogFragment();
			// The dialog is reopened holding the normalized word, so the user edits the text that
			// was actually checked rather than the raw input.
			Bundle args = new Bundle();
			args.putString("strWord", strWord);
			newFragment.setArguments(args);
			newFragment.setTargetFragment(this, INT_REQUEST_CODE_ADD);
			newFragment.show(getFragmentManager(), ThreadIgnoreAddDialogFragment.class.getSimpleName());
		} else {
			// Reached only when the word is non-empty and not already in the list.
			insertNewWord(strWord);
		}
	}

	/**
	 * 新規単語追加処理
	 * @param strWord
	 */
	public void insertNewWord(String strWord) {
		// DB処理
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		dbQuery.insertThreadIgnoreData(strWord);
		dbQuery.close();

		// Toast表示
		U.toast(strWord + " を追加しました", getActivity());

		//リストアダプター更新
		setUpListAdapter();
	}

	/**
	 * 既存の単語入力チェック
	 * @param strKey
	 * @param strWord
	 */
	public void checkEddInputData(String strKey, String strWord) {
		boolean bolStatus = true;
		String strAlertMsg = "";

		// Same space removal and length cap as for a new word.
		strWord = strWord.replaceAll("( |\u3000)", "");

		// 20文字を超える分は切る
		if (D.VAL.THREAD.NG.MAX_WORD_LENGTH < strWord.length()) {
			strWord = strWord.substring(0, D.VAL.THREAD.NG.MAX_WORD_LENGTH);
		}

		// 入力なし
		if (strWord.length() == 0) {
			bolStatus = false;
			strAlertMsg += "単語を入力して下さい\n";
		}

		// 既に登録済みまたは変更なし
		if (0 < arrThreadIgnoreList.size()) {
			// Compares against every cached word, including the entry being edited, so saving a
			// word unchanged is rejected with the same message as a clash with another entry.
			for (ThreadIgnoreData data : arrThreadIgnoreList) {
				if (data.strWord.equals(strWord)) {
					bolStatus = false;
					strAlertMsg += "既に登録されているか、または変更がありません\n" + strWord + "\n";
					break;
				}
			}
		}

		if (!bolStatus) {
			// Toastでアラートを表示
			U.toast(strAlertMsg, getActivity());

			// ダイアログを再表示
			DialogFragment editFragment = new ThreadIgnoreEditDialogFragment();
			Bundle args = new Bundle();
			// The key goes back into the reopened dialog so that a retry still targets the same
			// row.
			args.putString("strKey", strKey);
			args.putString("strWord", strWord);
			editFragment.setArguments(args);
			editFragment.setTargetFragment(this, INT_REQUEST_CODE_EDIT);
			editFragment.show(getFragmentManager(), ThreadIgnoreEditDialogFragment.class.getSimpleName());
		} else {
			updateNewWord(strKey, strWord);
		}
	}

	/**
	 * 単語更新
	 * @param strKey
	 * @param strWord
	 */
	public void updateNewWord(String strKey, String strWord) {
		// DB処理
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		// Updates the row by its key. The reload afterwards refreshes both the list and the title.
		dbQuery.updateThreadIgnoreData(strKey, strWord);
		dbQuery.close();

		// Toast表示
		U.toast(strWord + " に更新しました", getActivity());

		//リストアダプター更新
		setUpListAdapter();
	}

	/**
	 * 単語削除
	 */
	public void deleteThreadIgnoreData(String strKey) {
		// DB処理
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		// Deletion is by key alone, and nothing beyond the edit dialog's delete button confirms it
		// here.
		dbQuery.deleteThreadIgnoreData(strKey);
		dbQuery.close();

		// Toast表示
		U.toast("削除しました", getActivity());

		//リストアダプター更新
		setUpListAdapter();
	}

	/**
	 * リセットダイアログ表示
	 */
	public void createClearDialog() {
		DialogFragment clearFragment = new ThreadNgKeywordClearDialogFragment();
		// Uses request code 0, unlike the add and edit dialogs. The result arrives in
		// onClickClearExecute.
		clearFragment.setTargetFragment(this, 0);
		clearFragment.show(getFragmentManager(), ThreadNgKeywordClearDialogFragment.class.getSimpleName());
	}

	/**
	 * クリアボタン選択
	 */
	@Override
	public void onClickClearExecute() {
		// カタログ除外ワードのデータリセット
		clearThreadIgnoreData();
	}


	/**
	 * カタログ除外ワードのデータリセット
	 */
	public void clearThreadIgnoreData() {
		// DB処理
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		// Resets the words through the database helper, then reloads so the list and the title
		// show whatever remains.
		dbQuery.clearThreadIgnoreData();
		dbQuery.close();

		// Toast表示
		U.toast(getString(R.string.thread_ng_keyword_clear_dialog_complete), getActivity());

		//リストアダプター更新
		setUpListAdapter();
	}


}
