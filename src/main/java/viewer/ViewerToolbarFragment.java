/*
 * Drag-sortable list screen where each toolbar button can be switched on or off and moved to a new
 * position. onAttach casts the host to ViewerToolbarActivity and reads the theme key. onCreateView
 * builds a DragSortListView with its controller, and onActivityCreated attaches the listeners and
 * loads the rows from DatabaseQuery. Ticking a checkbox writes the active flag to the database and
 * copies it into mArrayList. A drop reorders the adapter and writes the whole key order back. Both
 * paths then ask the activity to refresh its preview.
 */
package viewer;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import database.DatabaseQuery;

import java.util.ArrayList;
import java.util.List;

import jp.zallatro.futabaviewer.R;
import jp.zallatro.futabaviewer.ViewerToolbarActivity;

import utility.U;

public class ViewerToolbarFragment extends ListFragment
{
	// デバックモードかどうかを判定
	private boolean bolDebug = false;

	// クラスの名前を取得
	private String strClassName = ViewerToolbarFragment.class.getSimpleName();

	// メンバー変数を定義
	private DragSortListView mListView;
	/**
	 * Kept so getController can return the same instance that is handling touches.
	 */
	private DragSortController mListViewController;
	private ArrayAdapter<ListItem> mListViewAdapter;
	/**
	 * Backing list given to ListAdapter; an ArrayAdapter built from a List edits that list in
	 * place, so the adapter's remove and insert in the drop listener change it too.
	 */
	private ArrayList<ListItem> mArrayList;

	private ViewerToolbarActivity mActivity;
	SharedPreferences mPreference;

	/**
	 * Read only in onAttach, so a theme change takes effect in row backgrounds only after the
	 * fragment is attached again.
	 */
	private String strThemeKey;

	// コンストラクタ
	public ViewerToolbarFragment()
	{
		U.log(strClassName, "constructor()", bolDebug);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mListView = (DragSortListView)inflater.inflate(R.layout.viewer_toolbar_listview_fragment, container, false);

		// One controller acts as both the float-view manager and the touch listener, so drags it
		// starts from the handle are drawn by the same object.
		mListViewController = buildController(mListView);
		mListView.setFloatViewManager(mListViewController);
		mListView.setOnTouchListener(mListViewController);

		// 透過セレクタを設定
		mListView.setSelector(R.drawable.bg_view_selector_transparent);
		mListView.setDragEnabled(true);
		mListView.setDrawSelectorOnTop(true);

		return mListView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// ListViewの設定
		initializeListView();
	}

	@Override
	public void onAttach(Activity activity)
	{
		// Throws ClassCastException if hosted by another activity; mActivity is needed later to
		// refresh the preview.
		mActivity = (ViewerToolbarActivity)activity;

		// SharedPreferenceのインスタンスを取得
		mPreference = mActivity.getSharedPreferences("preferences", Activity.MODE_PRIVATE);

		// テーマ情報を取得
		strThemeKey = mPreference.getString("designTheme", "default");

		super.onAttach(activity);
	}

	private void initializeListView()
	{
		// Since onCreateView returned the ListView itself as the root, getListView gives back that
		// same DragSortListView.
		ListView listView = getListView();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int intArg, long lngArg)
			{
				// クリックされた時の処理

			}
		});

		// Returning true consumes the long press, so nothing else acts on it.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int intItemPosition, long lngArg)
			{
				// 長押しされた時の処理

				return true;
			}
		});

		mListView = (DragSortListView)getListView();
		mListView.setDropListener(mDropListener);
		mListView.setRemoveListener(onRemoveListener);

		setListAdapter();
	}

	public void setListAdapter()
	{
		// Each call builds a fresh list and adapter, replacing what updateListActive and the drop
		// listener work on.
		mArrayList = new ArrayList<ListItem>();

		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		ArrayList<ViewerToolbarData> arrToolbarList = dbQuery.getViewerToolbarList();
		// The query object is closed as soon as the rows are read.
		dbQuery.close();

		// Row ids run from 1 in database row order, so three rows get 1, 2 and 3; they are
		// positions at load time, not database keys.
		int intId = 1;

		for(final ViewerToolbarData mData : arrToolbarList)
		{
			mArrayList.add(new ListItem(intId, mData.strKey, mData.strName, mData.intIconRsc, mData.intOrder, mData.intActive));
			intId++;
		}

		mListViewAdapter = new ListAdapter(getActivity(), mArrayList);

		setListAdapter(mListViewAdapter);
	}

	/**
	 * Writes the flag first, then mirrors it in the shown list, so the database and the checkboxes
	 * agree.
	 */
	public void updateListActive(String strKey, boolean bolActive)
	{
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		dbQuery.updateViewerToolbarActive(strKey, bolActive);
		dbQuery.close();

		// 表示しているListViewも更新
		for(ListItem mListItem : mArrayList)
		{
			// The loop does not stop at the first match, so every row with this key gets the new
			// flag; notifyDataSetChanged below redraws them.
			if(mListItem.strKey.equals(strKey))
			{
				int intIndex = mArrayList.indexOf(mListItem);

				// 情報を変更
				mListItem.intActive = (bolActive) ? 1 : 0;
				mArrayList.set(intIndex, mListItem);
			}
		}
		mListViewAdapter.notifyDataSetChanged();

		// プレビュー画面も更新
		mActivity.updateToolbarPreview();
	}

	/**
	 * Sends the complete key order as currently shown, not just the moved item.
	 */
	public void updateListOrder()
	{
		// 再更新データを取得
		final ArrayList<String> arrKeyList = new ArrayList<String>();
		// Example: after dragging row 0 to position 2 in [download, search, back], the keys
		// collected are [search, back, download].
		for(int i = 0; i < mListViewAdapter.getCount(); i++)
		{
			// リストビューの順番通りにキーを格納
			final ListItem listItemTemp = mListViewAdapter.getItem(i);
			arrKeyList.add(listItemTemp.strKey);
		}

		// 更新
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		dbQuery.updateViewerToolbarListOrder(arrKeyList);
		dbQuery.close();

		// プレビュー画面も更新
		mActivity.updateToolbarPreview();
	}

	public DragSortController getController()
	{
		return mListViewController;
	}

	public DragSortController buildController(DragSortListView dslv)
	{
		// Drags start on touch-down on the view with the handle id; removal is switched off, so
		// rows can only be sorted.
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.idViewerToolbarListViewItemDragHandle);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DOWN);
		controller.setRemoveMode(DragSortController.FLING_REMOVE);

		return controller;
	}

	/**
	 * Fields are read directly by the outer class, for example strKey and intActive.
	 */
	private class ListItem
	{
		private int intItemId = 0;
		private String strKey = "";
		private String strName = "";
		private int intIconRsc;
		private int intOrder;
		private int intActive;

		public ListItem()
		{
		}

		public ListItem(int id, String strKeyTemp, String strNameTemp, int intIconRscTemp, int intOrderTemp, int intActiveTemp)
		{
			intItemId = id;
			strKey = strKeyTemp;
			strName = strNameTemp;
			intIconRsc = intIconRscTemp;
			intOrder = intOrderTemp;
			intActive = intActiveTemp;
		}

		public void setItemId(int id)
		{
			intItemId = id;
		}

		public int getItemId()
		{
			return intItemId;
		}

		public void setKey(String strKeyTemp)
		{
			strKey = strKeyTemp;
		}

		public String getKey()
		{
			return strKey;
		}

		public void setOrder(int intOrderTemp)
		{
			intOrder = intOrderTemp;
		}

		public int getOrder()
		{
			return intOrder;
		}

		public void setActive(int intActiveTemp)
		{
			intActive = intActiveTemp;
		}

		public int getActive()
		{
			return intActive;
		}
	}

	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	private class ViewHolder
	{
		public LinearLayout linearLayoutRoot;
		public CheckBox checkBoxActive;
		public ImageView imageViewIcon;
		public TextView textViewName;
		public ImageView imageViewDragHandler;
	}

	private class ListAdapter extends ArrayAdapter<ListItem>
	{
		private LayoutInflater mInflater;

		public ListAdapter(Context context, List<ListItem> objects)
		{
			super(context, 0, objects);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			// A null convertView means a new row must be inflated and its holder stored; otherwise
			// the holder is taken from the recycled row.
			if(convertView == null)
			{
				convertView = mInflater.inflate(R.layout.viewer_toolbar_listview_item, parent, false);

				holder = new ViewHolder();
				holder.linearLayoutRoot = (LinearLayout)convertView.findViewById(R.id.idViewerToolbarListViewItemRoot);
				holder.checkBoxActive = (CheckBox)convertView.findViewById(R.id.idViewerToolbarListViewItemCheckBox);
				holder.imageViewIcon = (ImageView)convertView.findViewById(R.id.idViewerToolbarListViewItemIcon);
				holder.textViewName = (TextView)convertView.findViewById(R.id.idViewerToolbarListViewItemName);
				holder.imageViewDragHandler = (ImageView)convertView.findViewById(R.id.idViewerToolbarListViewItemDragHandle);

				convertView.setTag(holder);
			}else
			{
				holder = (ViewHolder)convertView.getTag();
			}

			// Populate value
			final ListItem item = getItem(position);

			// 背景を設定
			holder.linearLayoutRoot.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));

			// チェックをセット
			holder.checkBoxActive.setChecked((item.intActive == 1) ? true : false);
			// Set again on every bind, because a recycled row may now show another item; the
			// listener captures this row's item, so the click updates the right key.
			holder.checkBoxActive.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// isChecked already reflects the toggle caused by this click.
					boolean bolActive = ((CheckBox)view).isChecked();
					updateListActive(item.strKey, bolActive);
				}
			});

			// アイコンをセット
			holder.imageViewIcon.setImageResource(item.intIconRsc);

			// テキストをセット
			holder.textViewName.setText(item.strName);

			// テキストの色を設定
			holder.textViewName.setTextColor(Color.WHITE);

			return convertView;
		}
	}

	private DragSortListView.DropListener mDropListener = new DragSortListView.DropListener()
	{
		@Override
		public void drop(int intFrom, int intTo)
		{
			// Dropping an item at its own position changes nothing and skips the database write.
			if(intFrom != intTo)
			{
				// Example drop(0, 2) on three rows: removing index 0 leaves two rows, and
				// inserting at 2 puts the item last.
				ListItem item = mListViewAdapter.getItem(intFrom);
				mListViewAdapter.remove(item);
				mListViewAdapter.insert(item, intTo);
				updateListOrder();
			}
		}
	};

	private DragSortListView.RemoveListener onRemoveListener = new DragSortListView.RemoveListener()
	{
		@Override
		public void remove(int intWhich)
		{
			mListViewAdapter.remove(mListViewAdapter.getItem(intWhich));
		}
	};

	/**
	 * Returns the load-time ids in the current display order, e.g. [2, 3, 1] after the first row
	 * is moved to the end.
	 */
	public ArrayList<Integer> getItemIds()
	{
		ArrayList<Integer> arrListItemId = new ArrayList<Integer>();

		for(int i = 0; i < mListViewAdapter.getCount(); i++)
		{
			final ListItem listItem = mListViewAdapter.getItem(i);
			arrListItemId.add(listItem.getItemId());
		}

		return arrListItemId;
	}
}
