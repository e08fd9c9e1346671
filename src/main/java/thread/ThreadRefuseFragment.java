/*
 * Lists the excluded words stored in the database and drives the add, edit, delete and clear
 * dialogs. Each dialog gets this fragment as its target and reports back through the listener
 * methods. Add and edit input is stripped of spaces, cut to a maximum length, and checked. Failed
 * input reopens the same dialog prefilled with the normalized word, while passing input is written
 * to the database. After every write, setUpListAdapter reloads arrThreadRefuseList from the
 * database, rebuilds the adapter and updates the activity title with the count. The host activity
 * must be a ThreadRefuseActivity.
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
import jp.zallatro.futabaviewer.ThreadRefuseActivity;

import utility.D;
import utility.U;

public class ThreadRefuseFragment extends ListFragment implements ThreadRefuseAddDialogFragment.ThreadRefuseAddDialogClickListener, ThreadRefuseEditDialogFragment.ThreadRefuseEditDialogClickListener, ThreadNgKeywordClearDialogFragment.ThreadNgKeywordClearDialogClickListener {
	
	/*******	デバッグ用	*******/
	private boolean bolDebug = false;
	private String strClassName = ThreadRefuseFragment.class.getSimpleName();
	
	SharedPreferences mPreference;
	/**
	 * Read once in onAttach and used in onActivityCreated to choose the list selector drawable.
	 */
	private String strThemeKey;
	private ThreadRefuseActivity mThreadRefuseActivity;
	
	/**
	 * Replaced on every refresh. Element i matches list row i because the adapter array is filled
	 * in the same order, and add/edit checks look for duplicates here rather than in the database.
	 */
	private ArrayList<ThreadRefuseData> arrThreadRefuseList;
	
	// ダイアログのsetTargetFragment()に渡すリクエストコード
	private final int INT_REQUEST_CODE_ADD = 1;
	private final int INT_REQUEST_CODE_EDIT = 2;
	
	/**
	 * コンストラクタ
	 */
	public ThreadRefuseFragment() {
		super();
	}
	
	@Override
	public void onAttach(Activity activity) {
		// Fails with ClassCastException if the fragment is attached to any other activity type.
		mThreadRefuseActivity = (ThreadRefuseActivity) activity;
		mPreference = mThreadRefuseActivity.getSharedPreferences("preferences", mThreadRefuseActivity.MODE_PRIVATE);
		// Falls back to the "default" theme key when none is saved.
		strThemeKey = mPreference.getString("designTheme", "default");
		// These fields are set before onCreate runs, which setUpListAdapter depends on for
		// mThreadRefuseActivity.
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Fragment表示領域を設定
		setUpListAdapter();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Fragment表示領域にセレクタを設定
		getListView().setSelector(U.getBackgroundSelectorByThemeKey(strThemeKey));
		// The selector is drawn over the row contents instead of behind them.
		getListView().setDrawSelectorOnTop(true);
		
		// Fragment表示領域にデバイダを設定
		getListView().setDivider(null);
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int intPosition, long lngId) {
		// The click position indexes arrThreadRefuseList directly, which holds because the adapter
		// shows the words in the same order.
		U.log(strClassName, arrThreadRefuseList.get(intPosition).strKey, bolDebug);
		createEditDialog(arrThreadRefuseList.get(intPosition).strKey, arrThreadRefuseList.get(intPosition).strWord);
		super.onListItemClick(listView, view, intPosition, lngId);
	}
	
	/**
	 * アダプターを設定
	 */
	private void setUpListAdapter() {
		
		// データベースに登録済の除外単語を取得
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		// Each call replaces the whole list, so any earlier reference to the old list becomes
		// stale.
		arrThreadRefuseList = dbQuery.getThreadRefuseList();
		dbQuery.close();
		
		// The size drives both the word array and the title count.
		int intListSize = arrThreadRefuseList.size();
		String[] arrRefuseWordList = new String[intListSize];
		int intIndex = 0;
		for (ThreadRefuseData data : arrThreadRefuseList) {
			// Only the words are shown; keys stay in arrThreadRefuseList for lookup by position.
			arrRefuseWordList[intIndex] = data.strWord;
			intIndex ++;
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mThreadRefuseActivity, R.layout.thread_refuse_list_item, arrRefuseWordList);
		setListAdapter(adapter);
		
		// Keeps the title count in step with each reload, including after add, edit, delete and
		// clear.
		mThreadRefuseActivity.setupTitle(intListSize);
	}
	
	/**
	 * ＮＧヘッダー追加ダイアログを表示
	 */
	public void createAddDialog() {
		// Checked against the in-memory list before opening the dialog. For example, with a limit
		// of 3 and three stored words, only a toast is shown.
		if (D.VAL.THREAD.NG.MAX_ITEM_SIZE <= arrThreadRefuseList.size()) {
			U.toast("これ以上登録できません！", mThreadRefuseActivity);
		} else {
			// 登録用ダイアログを設定
			DialogFragment fragment = new ThreadRefuseAddDialogFragment();
			// Opened without arguments, so the field starts empty.
			fragment.setTargetFragment(this, INT_REQUEST_CODE_ADD);
			fragment.show(getFragmentManager(), ThreadRefuseAddDialogFragment.class.getSimpleName());
		}
	}
	
	/**
	 * ＮＧヘッダー編集ダイアログを表示
	 */
	public void createEditDialog(String strKey, String strWord) {
		// 編集用ダイアログを設定
		DialogFragment fragment = new ThreadRefuseEditDialogFragment();
		
		Bundle bundle = new Bundle();		// データをセットするためのBundle
		// The key travels with the dialog so the edit or delete callback can name the row.
		bundle.putString(ThreadRefuseEditDialogFragment.BUNDLE_KEY, strKey);
		bundle.putString(ThreadRefuseEditDialogFragment.BUNDLE_WORD, strWord);
		
		fragment.setArguments(bundle);
		fragment.setTargetFragment(this, INT_REQUEST_CODE_EDIT);
		fragment.show(getFragmentManager(), ThreadRefuseEditDialogFragment.class.getSimpleName());
	}
	
	/**
	 * ＮＧヘッダー追加時の入力データを受け取る
	 */
	@Override
	public void onClickAddExecute(String strWord) {
		// 入力内容のチェックを行う
		checkAddInputData(strWord);
	}
	
	/**
	 * ＮＧヘッダー更新時の入力データを受け取る
	 */
	@Override
	public void onClickEditExecute(String strKey, String strWord) {
		// Validation and the database write both happen in checkEddInputData.
		checkEddInputData(strKey, strWord);
	}
	
	/**
	 * ＮＧヘッダー削除データを受け取る
	 */
	@Override
	public void onClickDeleteExecute(String strKey) {
		deleteThreadRefuseData(strKey);
	}
	/**
	 * ＮＧヘッダーの入力データをチェックする
	 */
	private void checkAddInputData(String strWord) {
		// Every failed check adds a line to strAlertMsg, so one toast can report several problems
		// at once.
		boolean bolStatus = true;							// 入力データチェック判定用
		String strAlertMsg = "";							// トーストで表示するエラーメッセージ
		
		// 全角半角スペースを削除
		String strWordFixed = strWord.replaceAll("( |　)", "");
		
		// 余分な文字列を削除（20文字上限とする）
		if (D.VAL.THREAD.NG.MAX_WORD_LENGTH < strWordFixed.length()) {
			// The cut is applied after spaces are removed. With a limit of 20, " a b" followed by
			// 23 more letters becomes "ab" plus the first 18 letters.
			strWordFixed = strWordFixed.substring(0, D.VAL.THREAD.NG.MAX_WORD_LENGTH);
		}
		
		// 入力無しの場合はエラーとする
		if (strWordFixed.length() == 0) {
			// This catches input that was empty or contained only half-width or full-width spaces.
			bolStatus = false;
			strAlertMsg = strAlertMsg + "単語を入力して下さい" + "\n";
		}
		
		// These four fixed words are always rejected.
		if (strWordFixed.equals("無念") || strWordFixed.equals("無題") || strWordFixed.equals("としあき") || strWordFixed.equals("名無し")) {
			bolStatus = false;
			strAlertMsg = strAlertMsg + "登録できない単語です" + "\n";
		}
		
		// 既に登録済みの単語の場合はエラーとする
		if (0 < arrThreadRefuseList.size()) {
			for (ThreadRefuseData data : arrThreadRefuseList) {
				// Exact, case-sensitive comparison against the last loaded list; the break stops
				// after the first match.
				if (data.strWord.equals(strWordFixed)) {
					bolStatus = false;
					strAlertMsg = strAlertMsg + "既に登録されています" + "\n" + strWordFixed + "\n";
					break;
				}
			}
		}
		
		// エラーが発生した場合は再度入力画面へ戻す
		if (!bolStatus) {
			// The reopened dialog is prefilled with the normalized word, not the raw input, so the
			// user sees what was checked.
			U.toast(strAlertMsg, getActivity());
			
			// 登録用ダイアログを再表示
			DialogFragment fragment = new ThreadRefuseAddDialogFragment();
			
			Bundle bundle = new Bundle();		// データをセットするためのBundle
			bundle.putString(ThreadRefuseAddDialogFragment.BUNDLE_WORD, strWordFixed);
			fragment.setArguments(bundle);
			
			fragment.setTargetFragment(this, INT_REQUEST_CODE_ADD);
			fragment.show(getFragmentManager(), ThreadRefuseAddDialogFragment.class.getSimpleName());
			
			return;
		}
		
		// 入力チェックを通過した場合はデータベースへ登録する
		insertNewWord(strWordFixed);
	}
	
	/**
	 * 入力したＮＧヘッダーをデータベースに登録
	 */
	public void insertNewWord(String strWord) {
		// データベースに単語を登録
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		// Only the word is passed; the database call is responsible for assigning the key.
		dbQuery.insertThreadRefuseData(strWord);
		dbQuery.close();
		
		U.toast(strWord + " を追加しました", getActivity());
		
		// DB反映した内容で画面をリフレッシュ
		setUpListAdapter();
	}
	
	
	/**
	 * ＮＧヘッダーの入力データをチェックする
	 */
	public void checkEddInputData(String strKey, String strWord) {
		// Same checks as checkAddInputData, except the key is kept and the edit dialog is reopened
		// on failure.
		boolean bolStatus = true;							// 入力データチェック判定用
		String strAlertMsg = "";							// トーストで表示するエラーメッセージ
		
		// 全角半角スペースを削除
		String strWordFixed = strWord.replaceAll("( |　)", "");
		
		// 余分な文字列を削除（20文字上限とする）
		if (D.VAL.THREAD.NG.MAX_WORD_LENGTH < strWordFixed.length()) {
			strWordFixed = strWordFixed.substring(0, D.VAL.THREAD.NG.MAX_WORD_LENGTH);
		}
		
		// 入力無しの場合はエラーとする
		if (strWordFixed.length() == 0) {
			bolStatus = false;
			strAlertMsg = strAlertMsg + "単語を入力して下さい" + "\n";
		}
		
		if (strWordFixed.equals("無念") || strWordFixed.equals("無題") || strWordFixed.equals("としあき") || strWordFixed.equals("名無し")) {
			bolStatus = false;
			strAlertMsg = strAlertMsg + "登録できない単語です" + "\n";
		}
		
		// 既に登録済みの単語の場合はエラーとする
		if (0 < arrThreadRefuseList.size()) {
			for (ThreadRefuseData data : arrThreadRefuseList) {
				// The entry being edited is in the list too, so saving it unchanged fails this
				// check.
				if (data.strWord.equals(strWordFixed)) {
					bolStatus = false;
					// The message covers both a clash with another entry and an unchanged word.
					strAlertMsg = strAlertMsg + "既に登録されているか、または変更がありません" + "\n" + strWordFixed + "\n";
					break;
				}
			}
		}
		
		// エラーが発生した場合は再度入力画面へ戻す
		if (!bolStatus) {
			U.toast(strAlertMsg, getActivity());
			
			// 編集用ダイアログを再表示
			DialogFragment fragment = new ThreadRefuseEditDialogFragment();
			
			Bundle bundle = new Bundle();		// データをセットするためのBundle
			// The key is passed back so the reopened dialog still edits the same row.
			bundle.putString(ThreadRefuseEditDialogFragment.BUNDLE_KEY, strKey);
			bundle.putString(ThreadRefuseEditDialogFragment.BUNDLE_WORD, strWordFixed);
			
			fragment.setArguments(bundle);
			fragment.setTargetFragment(this, INT_REQUEST_CODE_EDIT);
			fragment.show(getFragmentManager(), ThreadRefuseEditDialogFragment.class.getSimpleName());
			
			return;
		}
		
		// 入力チェックを通過した場合はデータベースを更新する
		updateNewWord(strKey, strWordFixed);
	}
	
	/**
	 * 入力したＮＧヘッダーでデータベースを更新
	 */
	public void updateNewWord(String strKey, String strWord) {
		// データベースの単語を更新
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		// Updates the row with this key to the normalized word.
		dbQuery.updateThreadRefuseData(strKey, strWord);
		dbQuery.close();
		
		U.toast(strWord + " に更新しました", getActivity());
		
		// DB反映した内容で画面をリフレッシュ
		setUpListAdapter();
	}
	
	/**
	 * ＮＧヘッダーを削除
	 */
	public void deleteThreadRefuseData(String strKey) {
		// データベースから単語を削除
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		// Deletes by key; the list refresh that follows removes the row from view.
		dbQuery.deleteThreadRefuseData(strKey);
		dbQuery.close();
		
		U.toast("削除しました", getActivity());
		
		// DB反映した内容で画面をリフレッシュ
		setUpListAdapter();
	}
	
	/**
	 * NGワードクリア確認ダイアログを表示
	 */
	public void createClearDialog() {
		// ダイアログの設定
		DialogFragment fragment = new ThreadNgKeywordClearDialogFragment();
		// Request code 0 is only passed along; the result arrives through onClickClearExecute.
		fragment.setTargetFragment(this, 0);
		fragment.show(getFragmentManager(), ThreadNgKeywordClearDialogFragment.class.getSimpleName());
	}
	
	/**
	 * ＮＧワードクリアデータを受け取る
	 */
	@Override
	public void onClickClearExecute() {
		clearThreadRefuseData();
	}
	
	/**
	 * ＮＧヘッダーのリストをクリアする
	 */
	public void clearThreadRefuseData() {
		
		// データベースのＮＧヘッダーをクリア
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		// Removes every stored word, after which the reload shows an empty list and a count of
		// zero.
		dbQuery.clearThreadRefuseData();
		dbQuery.close();
		
		// クリア完了をトーストにて通知
		U.toast(getString(R.string.thread_ng_keyword_clear_dialog_complete), getActivity());
		
		// DB反映した内容で画面をリフレッシュ
		setUpListAdapter();
	}
}
