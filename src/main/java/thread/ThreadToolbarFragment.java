/*
 * Shows the toolbar entries as a drag-sortable list with a checkbox per row, loaded from the
 * database, and writes each change back. onAttach stores the host activity and the theme key,
 * onCreateView inflates the DragSortListView and attaches its controller, and onActivityCreated
 * wires the listeners and loads the adapter. Dropping a row moves it in the adapter and saves the
 * whole key order. Ticking a checkbox saves that key's active flag. Both changes then ask the host
 * activity to refresh its toolbar preview.
 */
package thread;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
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
import jp.zallatro.futabaviewer.ThreadToolbarActivity;

import utility.U;

public class ThreadToolbarFragment extends ListFragment {
	private boolean bolDebug             = false;
	private String strClassName          = ThreadToolbarFragment.class.getSimpleName(); 
	private DragSortListView mListView;
	private DragSortController mListViewController;
	private ThreadToolbarActivity mActivity;
	/**
	 * Rows in database order. It backs the adapter and is scanned by key in updateListActive.
	 */
	private ArrayList<ListItem> mArrayList;	
	private ArrayAdapter<ListItem> mListViewAdapter;	
	SharedPreferences mPreference;	
	private String strThemeKey;
	
	public ThreadToolbarFragment(){
		U.log(strClassName, "constructor()", bolDebug);		
	}	

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout root must be a DragSortListView or this cast throws. The controller serves as
		// both the float-view manager and the touch listener, so drags started on a row's handle
		// are tracked by the list.
		mListView = (DragSortListView) inflater.inflate(R.layout.thread_toolbar_listview_fragment, container, false);				
		mListViewController = buildController(mListView);
		mListView.setFloatViewManager(mListViewController);
		mListView.setOnTouchListener(mListViewController);
		mListView.setSelector(R.drawable.bg_view_selector_transparent);
		mListView.setDragEnabled(true);			
		mListView.setDrawSelectorOnTop(true);
		return mListView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initializeListView();
	}

	@Override
	public void onAttach(Activity activity) {	
		// The host must be a ThreadToolbarActivity or this cast throws. The theme key is read once
		// here, so a later theme change only shows after the fragment is attached again.
		mActivity = (ThreadToolbarActivity) activity;
		mPreference  = mActivity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		strThemeKey = mPreference.getString("designTheme", "default");
		super.onAttach(activity);
	}

	private void initializeListView() {
		ListView listView = getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> adapterView, View view, int intArg, long lngArg) {
				
			}
		});
		// Returning true consumes the long press, so no further click handling follows it.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int intItemPosition, long lngArg) {
				return true;
			}
		});
		
		// Drop and remove listeners are set on the list returned by getListView, so drags on it
		// reach mDropListener.
		mListView = (DragSortListView)getListView();
		mListView.setDropListener(mDropListener);
		mListView.setRemoveListener(onRemoveListener);
		
		setListAdapter();
	}

	/**
	 * Rebuilds the rows from the database on each call, closing the query before the adapter is
	 * built, and replaces any previous adapter.
	 */
	public void setListAdapter() {
		mArrayList = new ArrayList<ListItem>();
		
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		ArrayList<ThreadToolbarData> arrKeyList = dbQuery.getThreadToolbarList();
		dbQuery.close();
		
		int intId = 1;
		for (ThreadToolbarData toolbarData : arrKeyList){
			mArrayList.add(new ListItem(intId, toolbarData.strKey, toolbarData.strName, toolbarData.intIconRsc, toolbarData.intOrder, toolbarData.intActive));
		}
		
		// The adapter is kept in a field because the drop listener, updateListOrder and getItemIds
		// all read and change rows through it.
		mListViewAdapter = new ListAdapter(getActivity(), mArrayList);	
		setListAdapter(mListViewAdapter);						
	}

	/**
	 * Row model copied from ThreadToolbarData. intActive is 1 for a shown entry and 0 otherwise.
	 */
	private class ListItem {
		private int intItemId     = 0;
		private String strKey     = "";
		private String strName    = "";
		private int  intIconRsc;
		private int  intOrder;
		private int  intActive ;
				
		public ListItem(){		
		}
		
		public ListItem(int intItemId, String strKey, String strName, int  intIconRsc, int  intOrder, int  intActive){
			this.intItemId  = intItemId;
			this.strKey     = strKey;            
			this.strName    = strName;          
			this.intIconRsc = intIconRsc;   
			this.intOrder   = intOrder;     
			this.intActive  = intActive;    
		}
				
		public void setItemId(int intItemId){
			this.intItemId = intItemId;
		}
		public int getItemId(){
			return this.intItemId;
		}		
		
		public void setKey(String strKey){
			this.strKey = strKey;
		}
		public String getKey(){
			return this.strKey;
		}
		
		public void setOrder(int intOrder){
			this.intOrder = intOrder;
		}
		public int getOrder(){
			return this.intOrder;
		}
		
		public void setActive(int intActive){
			this.intActive = intActive;
		}
		public int getActive(){
			return this.intActive;
		}
	}	
	
	/**
	 * Caches the row's child views and is stored as the row view's tag, so recycled rows skip
	 * findViewById.
	 */
	private class ViewHolder{
		LinearLayout linearLayoutRoot;
		CheckBox checkBoxActive;
		ImageView imageViewIcon;
		TextView  textViewName;
		ImageView imageViewDragHandler;
	}
	
	private class ListAdapter extends ArrayAdapter<ListItem> {
		private LayoutInflater mInflater;
		
		public ListAdapter(Context context, List<ListItem> objects){
			super(context, 0, objects);
			mInflater  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * A recycled convertView reuses its tagged holder. Every field and listener is still
		 * re-bound on each call, because the view may previously have shown a different item.
		 */
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;
			
			if (convertView == null){
				convertView = mInflater.inflate(R.layout.thread_toolbar_listview_item, parent, false);
				holder = new ViewHolder();
		
				
				holder.linearLayoutRoot      = (LinearLayout)convertView.findViewById(R.id.idThreadToolbarListViewItemRoot);
				holder.checkBoxActive        = (CheckBox)convertView.findViewById(R.id.idThreadToolbarListViewItemCheckBox);
				holder.imageViewIcon         = (ImageView)convertView.findViewById(R.id.idThreadToolbarListViewItemIcon);
				holder.textViewName          = (TextView)convertView.findViewById(R.id.idThreadToolbarListViewItemName);		
				holder.imageViewDragHandler  = (ImageView)convertView.findViewById(R.id.idThreadToolbarListViewItemDragHandle);
				
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			final ListItem item = getItem(position);
			holder.linearLayoutRoot.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));

			holder.checkBoxActive.setChecked(item.intActive == 1);
			// Only a click listener is used here, not a checked-change listener, so the setChecked
			// call above does not trigger a database write. The listener is replaced on every bind
			// so a recycled checkbox reports the key of the row it currently shows.
			holder.checkBoxActive.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					boolean bolActive = ((CheckBox) view).isChecked(); 
					updateListActive(item.strKey, bolActive);					
				}
			});
			holder.imageViewIcon.setImageResource(item.intIconRsc);
			holder.textViewName.setText(item.strName);
			holder.textViewName.setTextColor(0xffffffff);
			
			return convertView;
		}
	}		

	/**
	 * Writes the flag to the database first, then updates every in-memory item with this key,
	 * redraws the list and refreshes the activity's preview. For example, unticking "reload"
	 * stores false and sets that item's intActive to 0.
	 */
	public void updateListActive(String strKey, boolean bolActive){
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		dbQuery.updateThreadToolbarActive(strKey, bolActive);
		dbQuery.close();
		
		for (ListItem listItem : mArrayList){
			if (listItem.strKey.equals(strKey)){
				int intIndex    = mArrayList.indexOf(listItem);
				listItem.intActive = (bolActive ? 1 : 0);
				mArrayList.set(intIndex, listItem);
			}
		}
		
		mListViewAdapter.notifyDataSetChanged();
		mActivity.updateToolbarPreview();
	}	

	/**
	 * Reads the keys in the adapter's current row order, so it must run after the drop has moved
	 * the item. For example, rows [post, reload, search] dragged from 0 to 2 become [reload,
	 * search, post], and that list is sent to the database.
	 */
	public void updateListOrder(){
		ArrayList<String> arrKeyList = new ArrayList<String>();
		for (int i=0; i < mListViewAdapter.getCount(); i++){
		  	ListItem listItemTemp = mListViewAdapter.getItem(i);
		  	arrKeyList.add(listItemTemp.strKey);
		}		
		
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		dbQuery.updateThreadToolbarListOrder(arrKeyList);
		dbQuery.close();
		mActivity.updateToolbarPreview();
	}		
	
	public DragSortController getController(){
		return mListViewController;
	}
		
	/**
	 * Sorting is enabled and removal is turned off. A drag starts on touch-down, but only on the
	 * view with the drag-handle id. A fling removal mode is configured, though removal itself
	 * stays disabled here.
	 */
	public DragSortController buildController(DragSortListView dslv){
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.idThreadToolbarListViewItemDragHandle);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DOWN);
		controller.setRemoveMode(DragSortController.FLING_REMOVE);		
		return controller;
	}	
	
    /**
     * Equal positions are skipped, so a drop in place writes nothing. Otherwise the item is
     * removed and reinserted: moving from 3 to 1 puts the row at index 1 and shifts indexes 1 and
     * 2 down by one.
     */
    private DragSortListView.DropListener mDropListener = new DragSortListView.DropListener() {
        public void drop(int intFrom, int intTo) {
            if (intFrom != intTo) {
                ListItem item = mListViewAdapter.getItem(intFrom);
                mListViewAdapter.remove(item);
                mListViewAdapter.insert(item, intTo);
                updateListOrder();
            }
        }
    };
    
    /**
     * Removes the row from the adapter only. Nothing is written to the database and the order is
     * not saved.
     */
    private DragSortListView.RemoveListener onRemoveListener = new DragSortListView.RemoveListener() {
        public void remove(int intWhich) {
        	mListViewAdapter.remove(mListViewAdapter.getItem(intWhich));
        }
    };
    
    /**
     * Returns the item ids in the rows' current on-screen order.
     */
    public ArrayList<Integer> getItemIds(){
    	ArrayList<Integer> arrListItemId = new ArrayList<Integer>();
    	
    	for (int i=0; i < mListViewAdapter.getCount(); i++){
		   ListItem listItem = mListViewAdapter.getItem(i);
		   arrListItemId.add(listItem.getItemId());
		}
    	
    	return arrListItemId;
    }	
}
