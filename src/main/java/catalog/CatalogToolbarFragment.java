/*
 * Shows the catalog toolbar entries stored in the database as a drag-sortable list, where each row
 * has an active checkbox, an icon and a name, and writes the user's changes back. The framework
 * calls onAttach, then onCreateView, then onActivityCreated, and each step needs the one before
 * it: onAttach caches the host activity and theme key, onCreateView builds the DragSortListView
 * and its controller, and onActivityCreated registers listeners and loads rows through
 * setListAdapter. Ticking a checkbox runs updateListActive and dropping a dragged row runs
 * updateListOrder. Both save to the database and then ask the host activity to refresh its toolbar
 * preview.
 */
package catalog;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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

import jp.zallatro.futabaviewer.CatalogToolbarActivity;
import jp.zallatro.futabaviewer.R;

import utility.U;

/**
 * カタログツールバーフラグメントです。
 * @see ListFragment
 */
public class CatalogToolbarFragment extends ListFragment {
    private boolean bolDebug = false;
    private String strClassName = CatalogToolbarFragment.class.getSimpleName();

    /**
     * Built once in onCreateView and used there as both the float view manager and the touch
     * listener, so drags are driven by this controller's settings.
     */
    private DragSortController mListViewController;
    private DragSortListView mListView;
    private ArrayAdapter<ListItem> mListViewAdapter;
    /**
     * The adapter is constructed on this same list, so the adapter's remove and insert calls in
     * the drop listener also change this list, and updateListActive can search it by key.
     */
    private ArrayList<ListItem> mArrayList;
    SharedPreferences mPreference;
    /**
     * Read only in onAttach, with "default" when unset; getView uses it for every row's
     * background, so a theme change is seen only after the fragment is attached again.
     */
    private String strThemeKey;

    /**
     * Set by a cast in onAttach, so attaching this fragment to any activity that is not a
     * CatalogToolbarActivity throws ClassCastException.
     */
    private CatalogToolbarActivity mActivity;

    /** コンストラクタです。 */
    public CatalogToolbarFragment() {
        U.log(strClassName, "constructor()", bolDebug);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root view is itself the list and is cast directly, so the root element of
        // catalog_toolbar_listview_fragment must be a DragSortListView or this cast fails.
        mListView = (DragSortListView)inflater.inflate(R.layout.catalog_toolbar_listview_fragment, container, false);

        mListViewController = buildController(mListView);
        mListView.setFloatViewManager(mListViewController);
        mListView.setOnTouchListener(mListViewController);
        mListView.setSelector(R.drawable.bg_view_selector_transparent);
        mListView.setDragEnabled(true);
        mListView.setDrawSelectorOnTop(true);

        return mListView;
    }

    /* LIFE-CYCLE METHODS */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here rather than in onCreateView because getListView needs the view that
        // onCreateView has already returned to the framework.
        initializeListView();               // リストビューの初期化処理
    }
    @Override
    public void onAttach(Activity activity) {
        mActivity = (CatalogToolbarActivity)activity;
        // Uses the same "preferences" file that the settings fragments select with
        // setSharedPreferencesName.
        mPreference = mActivity.getSharedPreferences("preferences", Activity.MODE_PRIVATE);
        strThemeKey = mPreference.getString("designTheme", "default");
        super.onAttach(activity);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /** リストビューを初期化します。 */
    private void initializeListView() {
        // ListFragment returns the view built in onCreateView, which is the DragSortListView.
        ListView listView = getListView();
        // リストビュータッチ時のリスナ登録
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int intArg, long lngArg) {
                // シングルタッチの場合の処理
            }
        });
        // リストビューロングタッチ時のリスナ登録
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Returning true consumes the long press, so the same touch is not also delivered as
            // an ordinary item click.
            public boolean onItemLongClick(AdapterView<?> parent, View view, int intItemPosition, long lngArg) {
                // ロングタッチの場合の処理
                return true;
            }
        });

        // ドロップ、削除リスナを登録、リストアダプタを作成
        mListView = (DragSortListView)getListView();
        mListView.setDropListener(mDropListener);
        mListView.setRemoveListener(onRemoveListener);
        // Registered after the drop listener, so a drag can only happen once there is both an
        // adapter and a place to save the new order.
        setListAdapter();
    }

    /** リストアダプタを構築します。 */
    public void setListAdapter() {
        // A new list on each call, so calling this again reloads every row from the database and
        // drops any unsaved in-memory state.
        mArrayList = new ArrayList<ListItem>();

        DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
        // The rows are read in full into memory before the query object is closed on the next
        // line.
        ArrayList<CatalogToolbarData> arrToolbarList = dbQuery.getCatalogToolbarList();
        dbQuery.close();

        // Ids are 1-based load positions: the third row read gets 3. They stay with the item when
        // it is dragged, so getItemIds reports load-time positions in the current order.
        int intId = 1;
        for (CatalogToolbarData toolbarData : arrToolbarList) {
            mArrayList.add(new ListItem(
                    intId,
                    toolbarData.strKey,
                    toolbarData.strName,
                    toolbarData.intIconRsc,
                    toolbarData.intOrder,
                    toolbarData.intActive
            ));
            intId++;
        }

        // アダプタを作成
        mListViewAdapter = new ListAdapter(getActivity(), mArrayList);
        // リストアダプタをセット
        setListAdapter(mListViewAdapter);
    }

    /**
     * リストビュー各項目を表すモデルクラスです。
     */
    private class ListItem {
        private int intItemId = 0;
        private String strKey = "";
        private String strName = "";
        private int intIconRsc;
        private int intOrder;
        /**
         * Holds 1 for active and any other value for inactive. getView treats only exactly 1 as
         * checked, and updateListActive stores 1 or 0.
         */
        private int intActive;

        public ListItem() {}

        public ListItem(
                int intItemId,
                String strKey,
                String strName,
                int intIconRsc,
                int intOrder,
                int intActive
        ) {
            this.intItemId = intItemId;
            this.strKey = strKey;
            this.strName = strName;
            this.intIconRsc = intIconRsc;
            this.intOrder = intOrder;
            this.intActive = intActive;
        }

        public void setItemId(int itemId) {
            this.intItemId = itemId;
        }

        public int getItemId() {
            return this.intItemId;
        }

        public void setKey(String strKey) {
            this.strKey = strKey;
        }

        public String getKey() {
            return this.strKey;
        }

        public void setOrder(int intOrder) {
            this.intOrder = intOrder;
        }

        public int getOrder() {
            return this.intOrder;
        }

        public void setActive(int intActive) {
            this.intActive = intActive;
        }

        public int getActive() {
            return this.intActive;
        }
    }

    /** リストビュー各項目のビューを保持するViewHolderです。 */
    private class ViewHolder {
        /**
         * Caches a row's child views so that findViewById runs only once for each inflated row.
         */
        LinearLayout linearLayoutRoot;
        CheckBox checkBoxActive;
        ImageView imageViewIcon;
        TextView textViewName;
        ImageView imageViewDragHandler;
    }

    /** リストビュー各項目の表示を整えます。 */
    private class ListAdapter extends ArrayAdapter<ListItem> {
        private LayoutInflater mInflater;

        public ListAdapter(Context context, List<ListItem> objects) {
            // Resource id 0 is passed because getView below inflates its own layout and never
            // falls back to ArrayAdapter's default view.
            super(context, 0, objects);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * 各リスト項目の表示を構築します。
         * @param position 項目の位置
         * @param convertView リサイクルビュー
         * @param parent 親ビュー
         * @return 各リスト項目のビュー
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only a new row is inflated and given a holder. A recycled row gets its holder back
            // from the tag set on the first pass.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.catalog_toolbar_listview_item, parent, false);

                // ViewHolder を設定
                holder = new ViewHolder();
                holder.linearLayoutRoot = (LinearLayout)convertView.findViewById(R.id.idCatalogToolbarListViewItemRoot);
                holder.checkBoxActive = (CheckBox)convertView.findViewById(R.id.idCatalogToolbarListViewItemCheckBox);
                holder.imageViewIcon = (ImageView)convertView.findViewById(R.id.idCatalogToolbarListViewItemIcon);
                holder.textViewName = (TextView)convertView.findViewById(R.id.idCatalogToolbarListViewItemName);
                holder.imageViewDragHandler = (ImageView)convertView.findViewById(R.id.idCatalogToolbarListViewItemDragHandle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Final so the click listener below can capture it. The listener is replaced on every
            // bind, so a recycled row always acts on the item it now shows.
            final ListItem item = getItem(position);

            // 項目の背景色を設定
            holder.linearLayoutRoot.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));

            // チェックボックスの状態を設定
            boolean bolActive = (item.intActive == 1 ? true : false);
            holder.checkBoxActive.setChecked(bolActive);
            // A click listener is used instead of a checked-change listener, so the setChecked
            // call above does not write to the database when a row is rebound.
            holder.checkBoxActive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 有効無効の状態をデータベースへ保存し画面に反映
                    boolean bolActive = ((CheckBox)view).isChecked();
                    updateListActive(item.strKey, bolActive);
                }
            });

            // アイコンと表示名を設定
            holder.imageViewIcon.setImageResource(item.intIconRsc);
            holder.textViewName.setText(item.strName);
            holder.textViewName.setTextColor(Color.WHITE);

            return convertView;
        }
    }

    /**
     * リスト項目の有効無効を更新します。
     * 1. 有効無効状態をデータベースへ保存
     * 2. 画面に反映
     * 3. プレビューの更新
     * @param strKey 項目のキー
     * @param bolActive 有効無効の状態
     */
    public void updateListActive(String strKey, boolean bolActive) {
        // データベースの項目フラグを変更
        DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
        // The database is updated first, then the in-memory rows, so the list never shows a state
        // that has not been saved.
        dbQuery.updateCatalogToolbarActive(strKey, bolActive);
        dbQuery.close();

        // 画面に反映
        for (ListItem listItem : mArrayList) {
            // Every row with a matching key is updated. indexOf finds this same object because
            // ListItem does not override equals. set puts it back at the same index without a
            // structural change, so the loop keeps iterating safely.
            if (listItem.strKey.equals(strKey)) {
                int intIndex = mArrayList.indexOf(listItem);
                listItem.intActive = (bolActive) ? 1 : 0;
                mArrayList.set(intIndex, listItem);
            }
        }
        // Redraws the rows so the checkbox reflects the stored value.
        mListViewAdapter.notifyDataSetChanged();

        // プレビュー更新
        mActivity.updateToolbarPreview();
    }

    /**
     * リスト項目の順序を更新します。
     * 1. データベースへの順序の保存
     * 2. プレビューの更新
     */
    public void updateListOrder() {
        // 順番リストを取得
        ArrayList<String> arrKeyList = new ArrayList<String>();
        // Reads the adapter after the drop listener has moved the item, so the keys are in
        // on-screen order. For rows A, B, C with A dragged to the end, the list is [B, C, A].
        for (int i = 0; i < mListViewAdapter.getCount(); i++) {
            ListItem listItemTemp = mListViewAdapter.getItem(i);
            arrKeyList.add(listItemTemp.strKey);
        }

        // データベースの項目順序を更新
        DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
        dbQuery.updateCatalogToolbarListOrder(arrKeyList);
        dbQuery.close();

        // プレビューを更新
        mActivity.updateToolbarPreview();
    }

    /**
     * リストビューコントローラを返します。
     * @return リストビューコントローラ
     */
    public DragSortController getController() {
        return mListViewController;
    }

    /**
     * リストビューコントローラを構築します。
     * @param dslv リストビュー
     * @return リストビューコントローラ
     */
    public DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        // Drags start only from the view with this id in each row layout.
        controller.setDragHandleId(R.id.idCatalogToolbarListViewItemDragHandle);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DOWN);
        // The fling mode has no effect while the line above has removal turned off.
        controller.setRemoveMode(DragSortController.FLING_REMOVE);
        return controller;
    }

    /* LISTENER CALLBACKS */
    private DragSortListView.DropListener mDropListener = new DragSortListView.DropListener() {
        public void drop(int intFrom, int intTo) {
            // A drop back onto the same position is skipped, so no database write or preview
            // refresh happens.
            if (intFrom != intTo) {
                // The item is removed and then reinserted at intTo. For [A, B, C] with drop(0, 2),
                // removing A gives [B, C] and inserting at 2 gives [B, C, A].
                ListItem item = mListViewAdapter.getItem(intFrom);
                mListViewAdapter.remove(item);
                mListViewAdapter.insert(item, intTo);
                // 順番を保存
                updateListOrder();
            }
        }
    };

    /** スワイプ時に動作するリスナです。 */
    private DragSortListView.RemoveListener onRemoveListener =
            new DragSortListView.RemoveListener() {
                public void remove(int intWhich) {
                    mListViewAdapter.remove(mListViewAdapter.getItem(intWhich));
                }
            };

    /**
     * Returns each row's load-time id in the current display order. For three rows with the first
     * dragged to the end, the result is [2, 3, 1].
     */
    public ArrayList<Integer> getItemIds() {
        ArrayList<Integer> arrListItemId = new ArrayList<Integer>();
        for (int i = 0; i < mListViewAdapter.getCount(); i++) {
            ListItem listItem = mListViewAdapter.getItem(i);
            arrListItemId.add(listItem.getItemId());
        }
        return arrListItemId;
    }
}
