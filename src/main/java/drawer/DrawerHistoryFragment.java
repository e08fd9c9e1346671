/*
 * Shows the thread history stored in the database as a list in a navigation drawer, and lets the
 * user open, delete or clear entries. onAttach reads the theme key and custom font.
 * onActivityCreated builds the header, loads arrThreadData, binds it to a DrawerAdapter and wires
 * the tap, long-press and swipe handlers, and onResume reloads the data. A tap passes the entry to
 * the host activity, and a long-press opens DrawerHistoryContextDialogFragment with this fragment
 * as target. A swipe deletes by URL, and both deletion paths end in updateListView, which refills
 * the one list the adapter shares.
 */
package drawer;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import database.DatabaseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.zallatro.futabaviewer.CatalogActivity;
import jp.zallatro.futabaviewer.MainActivity;
import jp.zallatro.futabaviewer.R;
import jp.zallatro.futabaviewer.ThreadTabActivity;

import thread.ThreadData;

import utility.D;
import utility.U;

/**
 * Implements the dialog's listener so the context dialog can call back into this fragment after it
 * deletes history rows.
 */
public class DrawerHistoryFragment extends Fragment implements
        DrawerHistoryContextDialogFragment.DrawerHistoryContextDialogClickListener
        {
    // ------------------------------
    // 共通設定
    // ------------------------------
    // テスト用
    private boolean bolDebug = false;
    private String  strClassName = DrawerHistoryFragment.class.getSimpleName();

    // プリファレンス
    SharedPreferences mPreference;

    // ------------------------------
    // フィールド
    // ------------------------------
    private Activity       mActivity;
    /**
     * The root inflated in onCreateView; setupLayout and initListView look up their views through
     * it.
     */
    private View           mRootView;
    private ListView       mListView;
    /**
     * Created once in initListView and kept; updateListView only notifies it, so it must exist
     * before onResume runs.
     */
    private DrawerAdapter  mDrawerAdapter;

    // テーマキー
    private String  strThemeKey;
    /**
     * May be null, in which case list rows keep the font given by their layout.
     */
    private Typeface customFontTypeFace;

    // スレッドデータ配列
    ArrayList<ThreadData> arrThreadData;

    // ------------------------------
    // コンストラクタ
    // ------------------------------
    public DrawerHistoryFragment() {
        U.log(strClassName, "constructor()", bolDebug);
    }

    /**
     * onAttach
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        // コンテキストの設定
        mActivity = activity;

        // ------------------------------
        // プリファレンスの読み込み
        // ------------------------------
        mPreference = mActivity.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // ------------------------------
        // テーマキーを取得
        // ------------------------------
        strThemeKey = mPreference.getString("designTheme", "default");

        // ------------------------------
        // フォントを取得
        // ------------------------------
        customFontTypeFace  = U.getCustomFontTypeface(mActivity);

        // The theme key and font are read before the view is built, because setupLayout and
        // getView both use them.
        super.onAttach(activity);
    }

    /**
     * onCreateView
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, since the fragment manager adds the returned
        // view itself.
        mRootView = inflater.inflate(R.layout.drawer_history_fragment, container, false);
        return mRootView;
    }

    /**
     * onCreate
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: setupLayout and initListView need mRootView, and initListView creates
        // mListView, which both listener setups attach to.
        setupLayout();
        initListView();
        setOnItemClickListener();
        setOnSwipeListener();
    }

    /**
     * onStart
     */
    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * onResume
     */
    @Override
    public void onResume() {
        // Runs after onActivityCreated, so the list and adapter already exist; the list is reread
        // from the database on each resume.
        super.onResume();
        // ------------------------------
        // 履歴をリスト化
        // ------------------------------
        updateListView();
    }

    /**
     * onPause
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * onStop
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * onDestroyView
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * onDetach
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * レイアウトきりまわし
     */
    private void setupLayout () {
        // ------------------------------
        // ヘッダータイトル設定
        // ------------------------------
        TextView tx = (TextView) mRootView.findViewById(R.id.idDrawerHistoryFragmentTextView);
        tx.setText("履歴");
        // The header colour follows the toolbar colour for the saved theme key.
        tx.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));


        return;
    }

    /**
     * sqliteからデータを取得し、リストビューにぶち込む
     */
    private void initListView () {
        // --------------------
        // thread_historyから取得
        // --------------------
        arrThreadData = new ArrayList<>();
        DatabaseQuery dbQuery = new DatabaseQuery(mActivity);
        // The query result replaces the empty list just created and becomes the object shared with
        // the adapter. Later refreshes must change its contents in place rather than reassign it.
        arrThreadData = dbQuery.getThreadHistoryListForDrawer();
        dbQuery.close();

        mListView = (ListView) mRootView.findViewById(R.id.idDrawerHistoryFragmentListView);

        mDrawerAdapter = new DrawerAdapter(mActivity, arrThreadData);
        mListView.setAdapter(mDrawerAdapter);

        return;
    }

    /**
     * タップと長押しのリスナーを設定
     */
    private void setOnItemClickListener () {
        // A theme-specific selector is drawn on top of each row's content.
        mListView.setSelector(U.getBackgroundSelectorByThemeKey(strThemeKey));
        mListView.setDrawSelectorOnTop(true);
        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {

            // Passes the tapped entry to the host if it is a MainActivity, CatalogActivity or
            // ThreadTabActivity; in any other host a tap does nothing.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int intPosition, long id) {
                // ------------------------------
                // 親アクティビティーのコールバックメソッドを呼び出す
                // ------------------------------
                if (mActivity instanceof MainActivity) {
                    ((MainActivity) mActivity).onClickDrawerHistoryItem(arrThreadData.get(intPosition));
                }

                if (mActivity instanceof CatalogActivity) {
                    ((CatalogActivity) mActivity).onClickDrawerHistoryItem(arrThreadData.get(intPosition));
                }

                if (mActivity instanceof ThreadTabActivity) {
                    ((ThreadTabActivity) mActivity).onClickDrawerHistoryItem(arrThreadData.get(intPosition));
                }
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int intPosition, long id) {
                // ------------------------------
                // ダイアログを表示させる
                // ------------------------------
                showContextDialog(arrThreadData.get(intPosition).strUrl);

                // Returning true consumes the long-press, so the item click handler does not also
                // fire.
                return true;
            }
        });



        return;
    }

    /**
     * スワイプで履歴を削除するリスナーを設定
     */
    private void setOnSwipeListener () {
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(mListView, new SwipeDismissListViewTouchListener.DismissCallbacks() {

                    @Override
                    public boolean canDismiss (int position) {
                        // Every row may be swiped away.
                        return true;
                    }

                    @Override
                    public void onDismiss (ListView listView, int[] arrPositions) {
                        // 該当アイテムを削除
                        for(int intPosition : arrPositions) {
                            // With 3 entries, size - 1 is 2, so positions 0 to 2 are deleted and
                            // position 3 takes this branch.
                            if (arrThreadData.size() - 1 < intPosition) {

                                // --------------------
                                // 削除位置がデータの範囲外の場合は
                                // 警告を出してアクティビティを終了する
                                // --------------------
                                U.toast(getString(R.string.drawer_quick_operation_alert), mActivity);
                                // break stops deleting further positions, but updateListView below
                                // still runs after finish is requested.
                                mActivity.finish();
                                break;
                            }
                            // arrThreadData is not refreshed until the loop ends, so each position
                            // still indexes the list the user saw. Each row uses its own
                            // DatabaseQuery, opened and closed in turn.
                            DatabaseQuery dbQuery = new DatabaseQuery(mActivity);
                            dbQuery.deleteThreadHistoryDataByUrl(arrThreadData.get(intPosition).strUrl);
                            dbQuery.close();
                        }

                        // Rereads the database and notifies the adapter, which removes the swiped
                        // rows from view.
                        updateListView();
                        return;
                    }
                });

        mListView.setOnTouchListener(touchListener);
        mListView.setOnScrollListener(touchListener.makeScrollListener());
        return;
    }

    /**
     * 取得したデータからリストを生成し、ListViewにぶち込む
     */
    public void updateListView () {
        // Clears and refills the same list the adapter holds, then notifies it, so the adapter
        // never needs replacing. initListView must have run first.
        arrThreadData.clear();
        DatabaseQuery dbQuery = new DatabaseQuery(mActivity);
        arrThreadData.addAll(dbQuery.getThreadHistoryListForDrawer());
        dbQuery.close();

        // --------------------
        // アダプターに変更を通知
        // --------------------
        mDrawerAdapter.notifyDataSetChanged();

        return;
    }

    /**
     * 履歴アイテムのコンテキストダイアログを表示する
     */
    public void showContextDialog (String strUrl) {
        DialogFragment fragment = new DrawerHistoryContextDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString(DrawerHistoryContextDialogFragment.BUNDLE_URL, strUrl);
        fragment.setArguments(bundle);

        // Setting this fragment as target is how the dialog finds its callback; the dialog never
        // reads the request code 0.
        fragment.setTargetFragment(this, 0);
        fragment.show(getFragmentManager(), DrawerHistoryContextDialogFragment.class.getSimpleName());

        return;
    }

    /**
     * DrawerHistoryContextDialogFragmentからのコールバックメソッド
     * ページの再構築
     */
    @Override
    public void onClickDrawerHistoryContextDialog () {
        // Called after the dialog deletes one URL or all history, so the list is reloaded from the
        // database.
        updateListView();

        return;
    }

    // ========================================
    // アダプター定義
    // ========================================
    public class DrawerAdapter extends BaseAdapter {
        private Context                 mContext;
        private LayoutInflater          mLayoutInflater;
        /**
         * The same list object as arrThreadData, so updateListView's in-place refill shows here
         * once notifyDataSetChanged is called.
         */
        private ArrayList<ThreadData>   arrData;

        /**
         * コンストラクタ
         *
         * @param context
         */
        public DrawerAdapter(Context context, ArrayList<ThreadData> arrData) {
            mContext        = context;
            this.arrData    = arrData;

            mLayoutInflater = LayoutInflater.from(context);
        }

        /**
         * 取得した件数を返す
         */
        @Override
        public int getCount() {
            return arrData.size();
        }

        @Override
        public Object getItem(int position) {
            return arrData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int intPosition, View convertView, ViewGroup viewGruop) {
            // --------------------
            // リストアイテムの生成
            // --------------------
            ViewHolder holder;
            // Views are inflated and looked up once per new row and cached as the row's tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                // ----------------------------
                // ViewHolderのインスタンス生成またはview初期化
                // ----------------------------
                convertView = mLayoutInflater.inflate(R.layout.drawer_history_listview_item, null);

                holder      = new ViewHolder();
                holder.imvThumb  = (ImageView) convertView.findViewById(R.id.idDrawerHistoryListViewItemThumb);
                holder.txvTitle  = (TextView) convertView.findViewById(R.id.idDrawerHistoryListViewItemTitle);
                holder.txvBoard  = (TextView) convertView.findViewById(R.id.idDrawerHistoryListViewItemBoard);
                holder.txvRes    = (TextView) convertView.findViewById(R.id.idDrawerHistoryListViewItemRes);
                holder.txvIncRes = (TextView) convertView.findViewById(R.id.idDrawerHistoryListViewItemIncRes);

                // フォントをセット
                if (customFontTypeFace != null) {
                    // The font is set only when a row is first inflated, and recycled rows keep
                    // the font they got then.
                    holder.txvTitle.setTypeface(customFontTypeFace);
                    holder.txvBoard.setTypeface(customFontTypeFace);
                    holder.txvRes.setTypeface(customFontTypeFace);
                    holder.txvIncRes.setTypeface(customFontTypeFace);
                }

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // --------------------
            // 必須情報を設定
            // --------------------
            holder.txvTitle.setText(arrData.get(intPosition).strTitle);

            // 時刻のフォーマットを日本語のものに変更
            SimpleDateFormat sdf = new SimpleDateFormat("M/d HH:mm", Locale.JAPAN);
            // intUpdate is in seconds and is widened to milliseconds before formatting; an
            // intUpdate of 60 becomes 60,000 ms. It is shown as month/day hour:minute in the Japan
            // locale, followed by the board name.
            holder.txvBoard.setText(sdf.format(new Date(arrData.get(intPosition).intUpdate * 1000L)) + " " + arrData.get(intPosition).strBoardName);

            // --------------------
            // サムネイルの確認
            // --------------------
            if (arrData.get(intPosition).strThumb.length() > 0) {
                // ----------------------------
                // サムネイルをキャッシュから取得してセット
                // ----------------------------
                if (arrData.get(intPosition).strThumb.indexOf("data/") == -1) {
                    // A thumb without "data/" is replaced by the path from U.getImageCachePath and
                    // written back into the entry. Later binds convert it again only if the stored
                    // value still lacks "data/".
                    arrData.get(intPosition).strThumb = U.getImageCachePath(mContext, arrData.get(intPosition).strThumb);
                }

                Picasso.with(mContext)
                        .load(arrData.get(intPosition).strThumb)
                        .into(holder.imvThumb);

            } else {
                // ----------------------------
                // サムネイル指定なし
                // ----------------------------
                Picasso.with(mContext)
                        .load(R.drawable.cmn_no_thumb)
                        .into(holder.imvThumb);
            }

            // --------------------
            // 任意パラメータの確認
            // --------------------
            holder.txvRes.setText((arrData.get(intPosition).intRes > 0) ? String.valueOf(arrData.get(intPosition).intRes) : " ");


            // ---------------------------------
            // 増加レス
            // ---------------------------------
            String strIncreasedRes = "";
            // A reply count of zero is shown above as a single space. Here intRes 10 with
            // intResCheck 13 gives "+3", while an equal or lower check value leaves the field
            // empty.
            if (arrData.get(intPosition).intRes < arrData.get(intPosition).intResCheck) {
                strIncreasedRes = "+" + String.valueOf(arrData.get(intPosition).intResCheck - arrData.get(intPosition).intRes);
            }

            holder.txvIncRes.setText(strIncreasedRes);


            // ------------------------------
            // テーマキーに応じた色を設定
            // ------------------------------
            holder.imvThumb.setImageAlpha(D.VAL.COMMON.IMAGE_NORMAL_ALPHA);
            // Alpha and colours are set on every bind: title and board colours follow the theme,
            // and the two count fields use fixed ARGB colours.
            holder.txvTitle.setTextColor(U.getTextColorPrimaryByThemeKey(strThemeKey));
            holder.txvBoard.setTextColor(U.getTextColorSecondaryByThemeKey(strThemeKey));
            holder.txvRes.setTextColor(0xFF00897B);
            holder.txvIncRes.setTextColor(0xFFFF0000);


            return convertView;
        }

        // ----------------------------------------
        // ViewHolder
        // ----------------------------------------
        private class ViewHolder {
            public ImageView imvThumb;
            public TextView txvTitle;
            public TextView txvBoard;
            public TextView txvRes;
            public TextView txvIncRes;
        }

    }



}
