/*
 * Settings screen that lists the post-toolbar buttons stored in the database, lets the user drag
 * rows to reorder them and tick a checkbox to turn each one on or off. onAttach keeps the hosting
 * activity and reads the theme key; onCreateView inflates the drag-sort list and its controller;
 * onActivityCreated wires the drop listener and loads the rows through setListAdapter(). The
 * adapter is backed directly by mArrayList, so adapter moves also reorder that list. Every drop or
 * checkbox change is written to the database at once, after which the activity is asked to refresh
 * its toolbar preview.
 */
package post;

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

import jp.zallatro.futabaviewer.PostToolbarActivity;
import jp.zallatro.futabaviewer.R;

import utility.U;

// ---------------------------------------------------------------------------------------------

/**
 * 書き込みツールバー機能
 * ・ポスト登録ツールバーの設定画面
 */

// ---------------------------------------------------------------------------------------------

public class PostToolbarFragment extends ListFragment {

    private boolean bolDebug = false;                           // ログ表示フラグ
    private String strClassName = PostToolbarFragment.class.getSimpleName();            // クラス名
    private PostToolbarActivity mActivity;                      // 書き込みツールバーアクティビティ
    /**
     * Opened in onAttach; only the theme key is read from it here.
     */
    SharedPreferences mPreference;                              // 共通Preference
    /**
     * Read once in onAttach and used for every row's background color.
     */
    private String strThemeKey;                                 // テーマキー
    /**
     * Also the adapter's backing list: ArrayAdapter keeps the list it is given, so remove and
     * insert on the adapter change this list as well.
     */
    private ArrayList<ListItem> mArrayList;                     // リストビューから読み込むデータ
    private ArrayAdapter<ListItem> mListViewAdapter;            // リストアダプタ
    private DragSortListView mListView;                         // リストビュー
    private DragSortController mListViewController;             // リストビューコントローラ



    public PostToolbarFragment() {
        U.log(strClassName, "constructor()", bolDebug);
    }

    /**
     * リストビューDrag＆Drop時に動作UI変更するリスナー
     */
    private DragSortListView.DropListener mDropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int intFrom, int intTo) {
            // A drop at its starting position does nothing, so no database write happens. For rows
            // A,B,C,D, a drop from 0 to 2 removes A to give B,C,D, then inserts it to give
            // B,C,A,D.
            if (intFrom != intTo) {
                // データをリストアダプタから取り出して一時配置
                ListItem item = mListViewAdapter.getItem(intFrom);
                // 取り出したレコードを削除
                mListViewAdapter.remove(item);
                // 再配置
                mListViewAdapter.insert(item, intTo);
                // リスト表示データ更新
                updateListOrder();
            }
        }
    };

    /**
     * リストビューRemove用リスナー（今回は使用しない）
     */
    private DragSortListView.RemoveListener onRemoveListener = new DragSortListView.RemoveListener() {
        // Takes the item out of the adapter only, without touching the database; removal is
        // switched off in buildController.
        @Override
        public void remove(int intWhich) {
            // アダプタから取り除く
            mListViewAdapter.remove(mListViewAdapter.getItem(intWhich));
        }
    };

    /**
     * ビュー作成時
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root itself is the DragSortListView returned as the fragment's view.
        mListView = (DragSortListView)inflater.inflate(R.layout.post_toolbar_listview_fragment, container, false);

        /**
         * Set Listener and Controller
         */
        mListViewController = buildController(mListView);
        // The controller serves both as the float-view manager and as the touch listener; it needs
        // the touches in order to start drags from the handle.
        mListView.setFloatViewManager(mListViewController);
        mListView.setOnTouchListener(mListViewController);
        mListView.setSelector(R.drawable.bg_view_selector_transparent);
        mListView.setDragEnabled(true);
        mListView.setDrawSelectorOnTop(true);

        return mListView;
    }

    /**
     * アクティビティ作成時
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after the view exists, because initializeListView calls getListView().
        super.onActivityCreated(savedInstanceState);
        // リストビュー設定
        initializeListView();
    }

    /**
     * フラグメントが読み込まれた時
     */
    @Override
    public void onAttach(Activity activity) {
        // Activityの参照持つ
        mActivity = (PostToolbarActivity)activity;

        // Preference取得
        mPreference = mActivity.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // テーマKey取得
        strThemeKey = mPreference.getString("designTheme", "default");
        // The activity reference and preferences are set before super.onAttach, so later callbacks
        // can use them.
        super.onAttach(activity);
    }

    /**
     * リストビュー設定
     */
    private void initializeListView() {
        ListView listView = getListView();  // ListViewの取得

        // Row taps do nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int intArg, long lngArg) {
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int intItemPosition, long lngArg) {
                // Returning true consumes the long press, so nothing else reacts to it.
                return true;
            }
        });

        // リスナ追加
        mListView = (DragSortListView) getListView();
        // The drop and remove listeners are set on the list returned by getListView(), cast to
        // DragSortListView.
        mListView.setDropListener(mDropListener);
        mListView.setRemoveListener(onRemoveListener);

        // リスト更新
        setListAdapter();
    }

    /**
     * リストアダプター設定
     */
    public void setListAdapter() {
        // Ids follow the order the database returns and are never renumbered by drags, so
        // getItemIds shows where each row started.
        int intId = 1;                  // リストアイテムID（1始まり）
        mArrayList = new ArrayList<ListItem>();   // リストビュー表示用データリスト

        // ツールバーリスト取得
        DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
        // Each call makes a new list and adapter, so any unsaved in-memory order is replaced by
        // the database's order.
        ArrayList<PostToolbarData> arrKeyList = dbQuery.getPostToolbarList();
        dbQuery.close();

        // アダプター用データ作成
        for(PostToolbarData toolbar : arrKeyList) {
            // Names and icons are copied as getPostToolbarList delivers them; this method does not
            // call init().
            mArrayList.add(new ListItem(intId++, toolbar.strKey, toolbar.strName,
                    toolbar.intIconRsc, toolbar.intOrder, toolbar.intActive));
        }

        // アダプター生成
        mListViewAdapter = new ListAdapter(getActivity(), mArrayList);
        // This calls ListFragment's one-argument setListAdapter, not this method.
        setListAdapter(mListViewAdapter);// 見た目の設定
    }

    /**
     * チェックアクティブの変更処理
     * @param strKey         ボタンキー
     * @param bolActive      アクティブフラグ
     */
    public void updateListActive(String strKey, boolean bolActive) {
        // The database is updated before the in-memory rows.
        DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
        dbQuery.updatePostToolbarActive(strKey, bolActive);
        dbQuery.close();

        for(ListItem listItem : mArrayList) {
            // Rows are matched by key, and every row whose key matches is updated.
            if(listItem.getKey().equals(strKey)) {
                int intIndex = mArrayList.indexOf(listItem);
                listItem.setActive(bolActive ? 1 : 0);
                // The same object is written back to the same index.
                mArrayList.set(intIndex, listItem);
            }
        }

        // Redraws the rows so each checkbox shows the stored flag.
        mListViewAdapter.notifyDataSetChanged();

        // ツールバーのプレビュー表示更新
        mActivity.updateToolbarPreview();
    }

    /**
     * リスト順序の変更処理
     */
    public void updateListOrder() {
        // Called after a drop; the adapter already holds the moved order.
        ArrayList<String> arrKeyList = new ArrayList<String>();

        // Every key is collected in its current display order, so the database receives the
        // complete order, not just the moved row.
        for(int i=0; i<mListViewAdapter.getCount(); i++) {
            ListItem listItemTemp = mListViewAdapter.getItem(i);
            arrKeyList.add(listItemTemp.getKey());
        }

        // ツールバーのリスト順序更新
        DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
        dbQuery.updatePostToolbarListOrder(arrKeyList);
        dbQuery.close();

        // ツールバーのプレビュー表示更新
        mActivity.updateToolbarPreview();
    }

    /**
     * リスナ取得
     * @return DragSortController
     */
    public DragSortController getController() {
        return mListViewController;
    }

    /**
     * リスナ設定
     * @param dslv DragSortListView
     * @return DragSortController
     */
    public DragSortController buildController(DragSortListView dslv) {
        // The controller only starts drags from the view with this handle id.
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.idPostToolbarListViewItemDragHandle);
        // Removal is off and sorting is on, so a fling never deletes a row and FLING_REMOVE has no
        // effect.
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        // ON_DOWN starts the drag as soon as the handle is pressed.
        controller.setDragInitMode(DragSortController.ON_DOWN);
        controller.setRemoveMode(DragSortController.FLING_REMOVE);
        return controller;
    }

    /**
     * リストアイテムのID（keyではない）配列を取得
     * @return リストアイテムのIDリスト
     */
    public ArrayList<Integer> getItemIds() {
        // Returns the load-time ids in current display order. After the drop traced above, the ids
        // 1,2,3,4 read 2,3,1,4.
        ArrayList<Integer> arrListItemId = new ArrayList<Integer>();

        for(int i=0; i<mListViewAdapter.getCount(); i++) {
            ListItem listItem = mListViewAdapter.getItem(i);
            arrListItemId.add(listItem.getItemId());
        }

        return arrListItemId;
    }

    /**
     * リストアイテムデータ格納クラス
     */
    private class ListItem {

        private int intItemId   = 0;           // リストアイテムID
        private String strKey   = "";           // 識別子
        private String strName  = "";           // タイトル
        private int intIconRsc;                 // アイコン
        /**
         * Keeps the value loaded from the database; the order that gets saved comes from adapter
         * position instead.
         */
        private int intOrder;                   // リスト順
        /**
         * 1 means checked; any other value shows an unchecked box.
         */
        private int intActive;                  // アクティブフラグ

        // コンストラクタ
        public ListItem() {
        }

        // コンストラクタ
        public ListItem(int intItemId, String strKey, String strName, int intIconRsc, int intOrder, int intActive) {
            this.intItemId = intItemId;
            this.strKey = strKey;
            this.strName = strName;
            this.intIconRsc = intIconRsc;
            this.intOrder = intOrder;
            this.intActive = intActive;
        }

        // Item ID
        public void setItemId(int itemId) {
            this.intItemId = itemId;
        }
        public int getItemId() {
            return this.intItemId;
        }

        // Key
        public void setKey(String strKey) {
            this.strKey = strKey;
        }
        public String getKey() {
            return this.strKey;
        }

        // order
        public void setOrder(int intOrder) {
            this.intOrder = intOrder;
        }
        public int getOrder() {
            return this.intOrder;
        }

        // Active
        public void setActive(int intActive) {
            this.intActive = intActive;
        }
        public int getActive() {
            return this.intActive;
        }
    }

    /**
     * リストアダプタ生成クラス
     */
    private class ListAdapter extends ArrayAdapter<ListItem> {

        private LayoutInflater mInflater;

        // リストアダプターセット
        public ListAdapter(Context context, List<ListItem> objects) {
            // The resource id is 0 because getView inflates its own row layout.
            super(context, 0, objects);

            this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A new row view is inflated only when none is recycled; the holder in the tag saves
            // repeat findViewById lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.post_toolbar_listview_item, parent, false);

                holder = new ViewHolder();
                holder.linearLayoutRoot = (LinearLayout)convertView.findViewById(R.id.idPostToolbarListViewItemRoot);
                holder.checkBoxActive = (CheckBox)convertView.findViewById(R.id.idPostToolbarListViewItemCheckBox);
                holder.imageViewIcon = (ImageView)convertView.findViewById(R.id.idPostToolbarListViewItemIcon);
                holder.textViewName = (TextView)convertView.findViewById(R.id.idPostToolbarListViewItemName);
                holder.imageViewDragHandler = (ImageView)convertView.findViewById(R.id.idPostToolbarListViewItemDragHandle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ListItem item = getItem(position);

            // The color comes from the theme key read in onAttach.
            holder.linearLayoutRoot.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));

            // チェックボックスの状態設定
            holder.checkBoxActive.setChecked(item.getActive() == 1);
            // チェックボックスの選択リスナー追加
            holder.checkBoxActive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox)v;
                    // By the time onClick runs the box has already toggled, so isChecked gives the
                    // new state.
                    boolean bolActive = cb.isChecked();
                    // チェックされた行を更新
                    updateListActive(item.getKey(), bolActive);
                }
            });

            holder.imageViewIcon.setImageResource(item.intIconRsc);

            holder.textViewName.setText(item.strName);
            holder.textViewName.setTextColor(Color.WHITE);

            return convertView;
        }
    }

    // Holder(位置)
    private class ViewHolder {
        /**
         * Filled once per inflated row and reused through the view tag.
         */
        LinearLayout linearLayoutRoot;
        CheckBox     checkBoxActive;
        ImageView    imageViewIcon;
        TextView     textViewName;
        ImageView    imageViewDragHandler;
    }
}

/* End of file PostToolbarFragment.java */
/* Location: ./post/PostToolbarFragment.java */
