/*
 * Shows the boards stored in the local database in a drag-sortable list and routes taps to the
 * catalog, long taps to a context dialog, and dialog callbacks to add, rename, delete and
 * bulk-update actions. setListAdapter rebuilds the backing list mArrayList from
 * DatabaseQuery.getBoardList. Drag reorders, inserts, deletes and successful bulk updates write
 * the shown key order back through updateBoradListOrder. Sort mode and delete mode are two flags:
 * turning either one on turns the other off, and they decide which row icons getView shows.
 * onAttach has to run before any row is drawn, because it loads the theme key and typeface that
 * getView reads.
 */
package board;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import database.DatabaseQuery;

import java.util.ArrayList;
import java.util.List;

import jp.zallatro.futabaviewer.MainActivity;
import jp.zallatro.futabaviewer.R;

import utility.U;

/**********************************************************************************************************
 * 板Fragment
 */

public class BoardFragment
	extends ListFragment
		implements
			BoardContextDialogFragment.BoardFragmentContextDialogClickListener,
			BoardAddDialogFragment.BoardFragmentAddDialogClickListener,
			BoardEditDialogFragment.BoardFragmentEditDialogClickListener,
			BoardDeleteDialogFragment.BoardFragmentDeleteDialogClickListener,
			BoardUpdateDialogFragment.BoardFragmentUpdateDialogClickListener,
			BoardUpdateAsyncTask.BoardUpdateAsyncTaskListener
{
	/**
	 * Passed to U.log together with the class name.
	 */
	private boolean							bolDebug 										= false;
	private String							strClassName 									= BoardFragment.class.getSimpleName();

	/**
	 * Request codes given to setTargetFragment for each dialog kind. Every dialog gets this
	 * fragment as its target.
	 */
	private final int						INT_REQUEST_CODE_CONTEXT						= 1;
	private final int						INT_REQUEST_CODE_ADD							= 2;
	private final int						INT_REQUEST_CODE_EDIT							= 3;
	private final int						INT_REQUEST_CODE_DELETE							= 4;
	private final int						INT_REQUEST_CODE_UPDATE							= 5;

	/**
	 * Null when U.getCustomFontTypeface gives none. In that case rows keep the default font.
	 */
	private Typeface						customFontTypeFace;
	
	private MainActivity					mMainActivity;

	/**
	 * Sort mode shows the drag handle on each row and enables dragging. Delete mode shows the
	 * per-row delete icon. Item taps open a catalog only when both are off.
	 */
	private boolean							bolSortMode;
	private boolean							bolDeleteMode;

	private DragSortListView				mListView;
	private ArrayAdapter<ListItem>			mListViewAdapter;
	private DragSortController				mListViewController;
	/**
	 * Backing list of the adapter. An ArrayAdapter built on a List works on that same list, so
	 * adapter add and remove calls also change mArrayList.
	 */
	private ArrayList<ListItem>				mArrayList;

	/******************************************************************************************************
	 * 板リストのアイテムオブジェクト
	 */

	private class ListItem
	{
		/**
		 * Filled with the same starting value for every row by setListAdapter. getItemIds reports
		 * it.
		 */
		private int 	intItemId 		= 0;			// アイテムID
		private String 	strBoardName	= ""; 			// 板の名前
		private String 	strBoardUrl		= "";			// 板のURL
		/**
		 * Key used for every database lookup, update, delete and order write. Unlike the name, it
		 * never changes after the item is built.
		 */
		private String	strBoardKey		= "";			// 板のデータベースキー

		public ListItem()
		{

		}

		public ListItem(int intItemId, String strBoardName, String strBoardUrl,String strBoardKey)
		{
			this.intItemId = intItemId;
			this.strBoardName = strBoardName;
			this.strBoardUrl = strBoardUrl;
			this.strBoardKey = strBoardKey;
		}

		public void setItemId(int intItemId)
		{
			this.intItemId = intItemId;
		}

		public int getItemId()
		{
			return intItemId;
		}

		public void setBoardName(String strBoardName)
		{
			this.strBoardName = strBoardName;
		}

		public String getBoardName()
		{
			return strBoardName;
		}

		public void setBoardUrl(String strBoardUrl)
		{
			this.strBoardUrl = strBoardUrl;
		}

		public String getBoardUrl()
		{
			return strBoardUrl;
		}

		public void setBoardKey(String strBoardKey)
		{
			this.strBoardKey = strBoardKey;
		}

		public String getBoardKey()
		{
			return strBoardKey;
		}
	}

	/******************************************************************************************************
	 * ListViewのViewHolder
	 */

	private class ViewHolder
	{
		LinearLayout 	linearLayoutRoot;
		ImageView		imageViewIcon;
		TextView		textViewBoardName;
		TextView		textViewBoardUrl;
		ImageView		imageViewDragHandler;
		ImageView		imageViewDelete;
	}

	SharedPreferences	mPreference;
	/**
	 * Read once in onAttach and used by getView to pick background, icon and text colours.
	 */
	private String		strThemeKey;

	/******************************************************************************************************
	 * BoardListViewAdapter
	 */

	private class ListAdapter extends ArrayAdapter<ListItem>
	{
		private LayoutInflater	mInflater;

		public ListAdapter(Context context, List<ListItem> objects)
		{
			super(context, 0, objects);
			// Resource id 0 is passed because getView inflates its own layout and never uses
			// ArrayAdapter's default view.
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder mHolder;

			// A null convertView means a new row. The row is inflated once, its views are cached
			// in a ViewHolder tag, and recycled rows skip the findViewById calls.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.board_listview_item, parent, false);

				mHolder = new ViewHolder();
				mHolder.linearLayoutRoot = (LinearLayout)convertView.findViewById(R.id.idBoardListViewItemRoot);
				mHolder.imageViewIcon = (ImageView)convertView.findViewById(R.id.idBoardListViewItemIcon);
				mHolder.textViewBoardName = (TextView)convertView.findViewById(R.id.idBoardListViewName);
				mHolder.textViewBoardUrl = (TextView)convertView.findViewById(R.id.idBoardListViewUrl);
				mHolder.imageViewDragHandler = (ImageView)convertView.findViewById(R.id.idBoardListViewItemDragHandle);
				mHolder.imageViewDelete = (ImageView)convertView.findViewById(R.id.idBoardListViewItemDelete);

				// The typeface is set only when the row is created, since it stays fixed for the
				// fragment's life.
				if(customFontTypeFace != null)
				{
					mHolder.textViewBoardName.setTypeface(customFontTypeFace);
					mHolder.textViewBoardUrl.setTypeface(customFontTypeFace);
				}

				convertView.setTag(mHolder);
			}
			else mHolder = (ViewHolder)convertView.getTag();
			
			final ListItem item = getItem(position);

			// Theme, texts and mode icons are set on every bind, because a recycled row may still
			// hold an older item or mode state.
			mHolder.linearLayoutRoot.setBackgroundResource(U.getBackgroundSelectorByThemeKey(strThemeKey));
			mHolder.imageViewIcon.setImageResource(U.getBoardListIconRscIdByThemeKey(strThemeKey));
			mHolder.textViewBoardName.setText(item.getBoardName());
			mHolder.textViewBoardName.setTextColor(U.getTextColorPrimaryByThemeKey(strThemeKey));
			mHolder.textViewBoardUrl.setText(item.getBoardUrl());
			mHolder.textViewBoardUrl.setTextColor(U.getTextColorSecondaryByThemeKey(strThemeKey));
			mHolder.imageViewDragHandler.setVisibility(bolSortMode ? View.VISIBLE : View.GONE);
			mHolder.imageViewDelete.setVisibility(bolDeleteMode ? View.VISIBLE : View.GONE);
			// The listener is replaced on each bind so that it captures the item this row now
			// shows, not the one the recycled view last held.
			mHolder.imageViewDelete.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					deleteBoradListItemByKey(item);
				}
			});

			return convertView;
		}
	}

	/******************************************************************************************************
	* DropListener
	*/

	private DragSortListView.DropListener mDropListener = new DragSortListView.DropListener()
	{
		@Override
		public void drop(int intFrom, int intTo)
		{
			// Dropping an item where it started changes nothing, so no database write happens.
			if(intFrom != intTo)
			{
				// Removing and then inserting at intTo places the item at its final slot. Example:
				// [A,B,C,D] with from 0 to 2 becomes [B,C,D] and then [B,C,A,D]. The new key order
				// is then saved.
				ListItem item = mListViewAdapter.getItem(intFrom);
				mListViewAdapter.remove(item);
				mListViewAdapter.insert(item, intTo);

				updateBoradListOrder();
			}
		}
	};

	/******************************************************************************************************
	* RemoveListener
	*/

	private DragSortListView.RemoveListener onRemoveListener = new DragSortListView.RemoveListener()
	{
		@Override
		public void remove(int intWhich)
		{
			// Changes only the adapter list. buildController turns removal off.
			mListViewAdapter.remove(mListViewAdapter.getItem(intWhich));
		}
	};

	/******************************************************************************************************
	 * コンストラクタ
	 */

	public BoardFragment()
	{
		U.log(strClassName, "constructor()", bolDebug);
	}

	/******************************************************************************************************
	 * getController
	 */

	public DragSortController getController()
	{
		return mListViewController;
	}

	/******************************************************************************************************
	 * buildController
	 */

	public DragSortController buildController(DragSortListView dslv)
	{
		// Drags start from the handle view, which getView hides unless sort mode is on. Removal is
		// turned off, so the fling remove mode has no effect while that holds.
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.idBoardListViewItemDragHandle);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DOWN);
		controller.setRemoveMode(DragSortController.FLING_REMOVE);
		return controller;
	}

	/******************************************************************************************************
	 * getItemIds
	 */

	public ArrayList<Integer> getItemIds()
	{
		ArrayList<Integer> arrListItemId = new ArrayList<Integer>();

		// Walks the adapter in display order, so the result follows the current on-screen order of
		// rows.
		for(int i=0; i<mListViewAdapter.getCount(); i++)
		{
			ListItem listItem = mListViewAdapter.getItem(i);
			arrListItemId.add(listItem.getItemId());
		}

		return arrListItemId;
	}

	/******************************************************************************************************
	 * LifeCycle
	 */

	@Override
	public void onAttach(Activity activity)
	{
		// The cast requires the host activity to be MainActivity. Preferences, theme key and
		// typeface are loaded here, before any view is created.
		mMainActivity = (MainActivity)activity;

		mPreference = mMainActivity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		strThemeKey = mPreference.getString("designTheme", "default");
		
		customFontTypeFace = U.getCustomFontTypeface(mMainActivity);

		// Sort mode always starts off on attach. Delete mode keeps its field value.
		bolSortMode = false;

		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The inflated root is the DragSortListView itself. The controller acts both as float view
		// manager and touch listener, which lets handle touches start drags.
		mListView = (DragSortListView)inflater.inflate(R.layout.board_listview_fragment, container, false);

		mListViewController = buildController(mListView);
		mListView.setFloatViewManager(mListViewController);
		mListView.setOnTouchListener(mListViewController);
		mListView.setSelector(R.drawable.bg_view_selector_transparent);
		mListView.setDragEnabled(true);
		mListView.setDrawSelectorOnTop(true);

		return mListView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Runs after the view exists, because initializeListView calls getListView. MainActivity
		// is told only after the adapter is set.
		initializeListView();
		mMainActivity.onFragmentCreated();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Reloads only when the database row count differs from the list size, as checked by
		// isChangeBoardData.
		if(isChangeBoardData()) reloadListView();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/******************************************************************************************************
	 * ListView初期化
	 */

	private void initializeListView()
	{
		ListView listView = getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int intPosition, long lngArg)
			{
				// While sorting or deleting, taps on rows do nothing, so a touch on the handle or
				// delete icon does not also open a catalog.
				if(!bolSortMode && !bolDeleteMode)
				{
					ListItem listItem = (ListItem)adapterView.getItemAtPosition(intPosition);
					mMainActivity.createCatalogIntent(listItem.strBoardKey);
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int intItemPosition, long lngArg)
			{
				DialogFragment dialogFragment = new BoardContextDialogFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("intItemPosition", intItemPosition);
				dialogFragment.setArguments(bundle);
				dialogFragment.setTargetFragment(BoardFragment.this, INT_REQUEST_CODE_CONTEXT);
				dialogFragment.show(getFragmentManager(), BoardContextDialogFragment.class.getSimpleName());

				// Returning true consumes the long press, so a normal item click does not follow
				// it.
				return true;
			}
		});

		// The cast requires the ListFragment's list to be the DragSortListView inflated in
		// onCreateView.
		mListView = (DragSortListView)getListView();
		mListView.setDropListener(mDropListener);
		mListView.setRemoveListener(onRemoveListener);

		setListAdapter();
	}

	/******************************************************************************************************
	 * Listアダプタの設定
	 */

	public void setListAdapter()
	{
		// A new list and a new adapter are made on each call. Callers that reload clear the old
		// adapter first.
		mArrayList = new ArrayList<ListItem>();

		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		ArrayList<BoardData> arrBoardList = dbQuery.getBoardList();
		dbQuery.close();

		// intId is not changed in the loop, so every row gets this same id.
		int intId = 1;
		for (BoardData boardData : arrBoardList)
		{
			mArrayList.add(new ListItem(intId, boardData.strName, boardData.strUrl, boardData.strKey));
		}

		mListViewAdapter = new ListAdapter(getActivity(), mArrayList);
		setListAdapter(mListViewAdapter);
	}

	/******************************************************************************************************
	 * 板のオーダー保存
	 */

	public void updateBoradListOrder()
	{
		ArrayList<String> arrBoardKeyList = new ArrayList<String>();

		// Collects board keys in the current adapter order and passes the whole list to the
		// database in one call.
		for(int i=0; i<mListViewAdapter.getCount(); i++)
		{
			ListItem listItemTemp = mListViewAdapter.getItem(i);
			arrBoardKeyList.add(listItemTemp.strBoardKey);
		}

		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		dbQuery.updateBoradListOrder(arrBoardKeyList);
		dbQuery.close();
	}

	/******************************************************************************************************
	 * Sort Mode スイッチ
	 */

	public void switchSortMode()
	{
		// Dragging is switched together with the flag. Turning sort on also turns delete off, and
		// notifyDataSetChanged redraws the rows with the matching icons.
		bolSortMode = !bolSortMode;
		mListView.setDragEnabled(bolSortMode);

		if(bolSortMode) bolDeleteMode = false;

		mListViewAdapter.notifyDataSetChanged();
	}

	/******************************************************************************************************
	 * Sort Mode リセット
	 */

	public boolean isSortModeReset()
	{
		// Returns true only when sort mode was on and this call has turned it off. Otherwise
		// nothing changes.
		boolean bolActive = false;

		if(bolSortMode)
		{
			bolSortMode = false;
			mListView.setDragEnabled(bolSortMode);
			mListViewAdapter.notifyDataSetChanged();

			bolActive = true;
		}

		return	bolActive;
	}

	/******************************************************************************************************
	 * Delete Mode スイッチ
	 */

	public void switchDeleteMode()
	{
		// Turning delete on turns sort off. It does not call setDragEnabled, so the drag setting
		// keeps its last value.
		bolDeleteMode = !bolDeleteMode;

		if(bolDeleteMode) bolSortMode = false;

		mListViewAdapter.notifyDataSetChanged();
	}

	/******************************************************************************************************
	 * Delete Mode リセット
	 */

	public boolean isDeleteModeReset()
	{
		// Returns true only when delete mode was on and has now been turned off.
		boolean bolActive = false;

		if(bolDeleteMode)
		{
			bolDeleteMode = false;
			mListViewAdapter.notifyDataSetChanged();

			bolActive = true;
		}

		return	bolActive;
	}

	/******************************************************************************************************
	 * データベース板情報の変更チェック、追加と削除
	 */

	private boolean isChangeBoardData()
	{
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		ArrayList<BoardData> arrBoardList = dbQuery.getBoardList();
		dbQuery.close();

		// Only the counts are compared. An add or delete elsewhere is caught, but a rename with an
		// equal count is not. A null mArrayList, meaning no list built yet, gives false.
		return mArrayList != null && mArrayList.size() != arrBoardList.size() ? true : false;
	}

	/******************************************************************************************************
	 * リストを再ロード
	 */

	private void reloadListView()
	{
		// Clears the old adapter, and with it the old mArrayList, before setListAdapter builds
		// fresh ones from the database.
		mListViewAdapter.clear();
		mListViewAdapter.notifyDataSetChanged();

		setListAdapter();
	}

	/******************************************************************************************************
	 * コンテキストメニューダイアログ用のインターフェース
	 */

	@Override
	public void onClickAddExecute(String strBoardName, String strBoardUrl)
	{
		checkAddBoardInputData(strBoardName, strBoardUrl);
	}

	@Override
	public void onClickUpdateExecute()
	{
		checkUpdateBoardInputData();
	}

	@Override
	public void onClickContextEdit(int intItemPosition)
	{
		createEditDialog(intItemPosition);
	}

	@Override
	public void onClickEditExecute(String strBoardKey)
	{
		updateBoardName(strBoardKey);
	}

	@Override
	public void onClickContextDelete(int intItemPosition)
	{
		createDeleteConfirmDialog(intItemPosition);
	}

	@Override
	public void onClickDeleteExecute(int intItemPosition)
	{
		deleteBoradListItem(intItemPosition);
	}

	/******************************************************************************************************
	 * 板追加ダイアログを表示 from インテント
	 */

	public void createAddDialogByIntent(String strIntentUrl)
	{
		// The name passed here is empty, so the name check in checkAddBoardInputData always fails.
		// This opens the add dialog with the URL from U.getBoardUrl filled in, after a toast of
		// the alerts.
		checkAddBoardInputData("", U.getBoardUrl(strIntentUrl));		// インテントURLが一致すればいきなり保存
	}

	/******************************************************************************************************
	 * 板追加ダイアログを表示
	 */
	public void createAddDialog()
	{
		DialogFragment dialogFragment = new BoardAddDialogFragment();
		dialogFragment.setTargetFragment(BoardFragment.this, INT_REQUEST_CODE_ADD);
		dialogFragment.show(getFragmentManager(), BoardAddDialogFragment.class.getSimpleName());
	}

	/******************************************************************************************************
	 * 板追加ダイアログで取得したデータをチェック
	 */

	public void checkAddBoardInputData(String strBoardName, String strBoardUrl)
	{
		boolean bolStatus = true;
		String strAlertMsg = "";

		// Strips ASCII spaces and ideographic spaces (U+3000) from the name. The URL loses only
		// ASCII spaces, and every "https" in it becomes "http".
		String strNameTemp = strBoardName.replaceAll("( |\u3000)","");
		String strUrlTemp = strBoardUrl.replaceAll(" ","");
						strUrlTemp = strUrlTemp.replaceAll("https","http");			// httpに置換

		// Every failed check appends its alert text, in the order name, URL, pattern, duplicate.
		// One toast then shows all of them together.
		if(strNameTemp.length() == 0)
		{
			bolStatus = false;
			strAlertMsg += getString(R.string.board_dialog_add_no_name_alert);
		}

		if(strUrlTemp.length() == 0)
		{
			bolStatus = false;
			strAlertMsg += getString(R.string.board_dialog_add_no_url_alert);
		}

		// The pattern and duplicate checks use this value, and so does the later insert. It is
		// also the URL shown again in the dialog.
		String strBoardUrlTemp = U.getBoardUrl(strUrlTemp);

		// 板のURLは、http://[0-9a-z]{1,5}\.2chan\.net/[0-9a-z]{1,6}/

		if(!strBoardUrlTemp.matches("^http://[0-9a-z]{1,5}\\.2chan\\.net/[0-9a-z]{1,6}/$"))
		{
			bolStatus = false;
			strAlertMsg += getString(R.string.board_dialog_add_invalid_url_alert);
		}

		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		BoardData boardData = dbQuery.getBoardDataByUrl(strBoardUrlTemp);
		dbQuery.close();

		// A non-null key means a board with this URL is already stored.
		if(boardData.strKey != null)
		{
			bolStatus = false;
			strAlertMsg += getString(R.string.board_dialog_add_exist_alert);
		}

		// On failure the add dialog opens again, filled with the cleaned name and URL so the user
		// can correct them. On success the board is inserted.
		if(!bolStatus)
		{
			U.toast(strAlertMsg, getActivity());

			DialogFragment dialogFragment = new BoardAddDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putString("strBoardName",strNameTemp);
			bundle.putString("strBoardUrl",strBoardUrlTemp);
			dialogFragment.setArguments(bundle);
			dialogFragment.setTargetFragment(BoardFragment.this, INT_REQUEST_CODE_ADD);
			dialogFragment.show(getFragmentManager(), BoardAddDialogFragment.class.getSimpleName());
		}
		else insertNewBoard(strNameTemp, strBoardUrlTemp);					// データベースに板を追加
	}

	/******************************************************************************************************
	 * 新しい板の登録
	 */

	public void insertNewBoard(String strBoardName, String strBoardUrl)
	{
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		dbQuery.insertBoardData(strBoardName, strBoardUrl);
		dbQuery.close();

		U.toast(strBoardName + getString(R.string.board_dialog_add_complete), getActivity());

		// The list is rebuilt from the database so the new board shows up, and then the order as
		// loaded is written back.
		mListViewAdapter.clear();
		mListViewAdapter.notifyDataSetChanged();

		setListAdapter();
		updateBoradListOrder();
	}

	/******************************************************************************************************
	 * 板編集ダイアログを表示
	 */

	public void createEditDialog(int intItemPosition)
	{
		// Throws if the position is out of range for the adapter.
		ListItem listItem = mListViewAdapter.getItem(intItemPosition);

		DialogFragment dialogFragment = new BoardEditDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("strBoardKey", listItem.strBoardKey);
		dialogFragment.setArguments(bundle);
		dialogFragment.setTargetFragment(BoardFragment.this, INT_REQUEST_CODE_EDIT);
		dialogFragment.show(getFragmentManager(), BoardEditDialogFragment.class.getSimpleName());
	}

	/******************************************************************************************************
	 * 板の名前の更新
	 */

	public void updateBoardName(String strBoardKey)
	{
		// Only the name is reloaded from the database, for items whose key matches. The adapter
		// redraws once after the loop.
		for(ListItem listItem : mArrayList)
		{
			if(listItem.strBoardKey.equals(strBoardKey))
			{
				DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
				BoardData boardData = dbQuery.getBoardDataByKey(strBoardKey);
				dbQuery.close();

				listItem.strBoardName = boardData.strName;
			}
		}

		mListViewAdapter.notifyDataSetChanged();
	}

	/******************************************************************************************************
	 * 板削除確認ダイアログ
	 */

	public void createDeleteConfirmDialog(int intItemPosition)
	{
		DialogFragment dialogFragment = new BoardDeleteDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("intItemPosition", intItemPosition);
		dialogFragment.setArguments(bundle);
		dialogFragment.setTargetFragment(BoardFragment.this, INT_REQUEST_CODE_DELETE);
		dialogFragment.show(getFragmentManager(), BoardDeleteDialogFragment.class.getSimpleName());
	}

	/******************************************************************************************************
	 * 板の削除実行
	 */

	public void deleteBoradListItem(int intItemPosition)
	{
		// Called from the delete confirmation. The item is found by position, a toast is shown,
		// the row is deleted from the database and removed from the adapter, and the remaining
		// order is saved.
		ListItem listItem = mListViewAdapter.getItem(intItemPosition);

		U.toast(listItem.strBoardName + getString(R.string.board_dialog_delete_complete),getActivity());

		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		dbQuery.deleteBoardData(listItem.strBoardKey);
		dbQuery.close();

		mListViewAdapter.remove(listItem);

		updateBoradListOrder();
	}

	/******************************************************************************************************
	 * 板の削除実行 with BoardListItem
	 */

	public void deleteBoradListItemByKey(ListItem listItem)
	{
		// Called from a row's delete icon. Same steps as the positional delete, but with no toast.
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		dbQuery.deleteBoardData(listItem.strBoardKey);
		dbQuery.close();

		mListViewAdapter.remove(listItem);

		updateBoradListOrder();
	}

	/******************************************************************************************************
	 * すべての板更新ダイアログを表示
	 */

	public void createUpdateDialog()
	{
		DialogFragment dialogFragment = new BoardUpdateDialogFragment();
		dialogFragment.setTargetFragment(BoardFragment.this, INT_REQUEST_CODE_UPDATE);
		dialogFragment.show(getFragmentManager(), BoardUpdateDialogFragment.class.getSimpleName());
	}

	/******************************************************************************************************
	 * 板更新ダイアログで取得したデータをチェック
	 */

	public void checkUpdateBoardInputData()
	{
		mPreference = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);

		// Runs only when the stored update URL contains the expected host text. The stored value
		// is then replaced with the string resource before the task starts. Otherwise a toast is
		// shown and the update dialog opens again.
		if(mPreference.getString("boardUpdateUrl", "").indexOf("www.2chan.net") != -1)
		{
			SharedPreferences.Editor editor = mPreference.edit();
			editor.putString("boardUpdateUrl", mMainActivity.getString(R.string.board_dialog_update_url_top));
			editor.commit();

			U.toast(getString(R.string.board_dialog_update_please_wait),mMainActivity);

			BoardUpdateAsyncTask boardUpdateAsyncTask = new BoardUpdateAsyncTask();
			// The task reports back through onUpdateTaskFinished, which this fragment implements.
			boardUpdateAsyncTask.setArgument(BoardFragment.this, mMainActivity
			);
			boardUpdateAsyncTask.execute();
		}
		else
		{
			U.toast(getString(R.string.board_dialog_update_invalid_url), mMainActivity);
			createUpdateDialog();
		}
	}

	/******************************************************************************************************
	 * 板更新の後処理
	 */

	@Override
	public void onUpdateTaskFinished(String strErrMsg)
	{
		// An empty message means success. Any text is shown as an error, and the list is left
		// unchanged.
		if(strErrMsg.length() > 0)
		{
			U.toast(strErrMsg, mMainActivity);
		}
		else
		{
			U.toast(getString(R.string.board_dialog_update_complete), mMainActivity);

			// After a successful update the list is rebuilt from the database, and its order is
			// saved again.
			mListViewAdapter.clear();
			mListViewAdapter.notifyDataSetChanged();

			setListAdapter();
			updateBoradListOrder();
		}
	}
}

// 板:おわり
