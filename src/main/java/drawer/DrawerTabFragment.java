/*
 * Shows the thread tabs stored in the database as a list in the drawer, where a tap opens a
 * thread, a long press opens a context dialog and a swipe deletes the tab. onAttach reads the
 * theme key and custom font, and onActivityCreated builds the header, loads the list and wires the
 * listeners; onResume reloads the list. The fragment and its DrawerAdapter share one ArrayList
 * object, so each reload refills that list in place and then notifies the adapter. The host
 * activity is told about taps and deletions by instanceof checks against MainActivity,
 * CatalogActivity and ThreadTabActivity.
 */
package drawer;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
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
 * Implements the context dialog's callback so the dialog can ask this fragment to refresh after it
 * changes a tab.
 */
public class DrawerTabFragment extends Fragment
    implements DrawerTabContextDialogFragment.DrawerTabContextDialogClickListener {

    // デバッグ用変数
    private boolean bolDebug = false;
    /**
     * Used as the log tag together with bolDebug, which keeps logging off unless it is set to
     * true.
     */
    private String strClassName = DrawerTabFragment.class.getSimpleName();

    /**
     * Set in onCreateView; setupLayout and initListView look up their views through it, so they
     * must run after onCreateView.
     */
    private View mRootView;
    /**
     * Kept from onAttach and used for preferences, database access, toasts and casts to the host
     * activity types.
     */
    private Activity mActivity;

    SharedPreferences mPreference;      // 設定をsharedPreferenceから読み出し
    private String strThemeKey;                 // デザインテーマ

    private Typeface customFontTypeFace;        // フォントタイプフェイス

    private ListView mListView;                 // リストビュー
    ArrayList<ThreadData> arrThreadData;    // ドロワータブ用スレッドデータ
    private DrawerAdapter mDrawerAdapter;       // ドロワーアダプタ

    // コンストラクタ
    public DrawerTabFragment() {
        // ログ
        U.log(strClassName, "constructor()", bolDebug);
    }

    // フラグメントがアクティビティにアタッチされた時に一度だけ呼ばれる
    @Override
    public void onAttach(Activity activity) {
        // 保持変数設定
        mActivity = activity;

        // デザインテーマ取得
        mPreference = mActivity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Read only once per attach, so a theme change shows here only after the fragment is
        // attached again.
        strThemeKey 	= mPreference.getString("designTheme", "default");    // デザインテーマ

        // フォントタイプフェイス設定
        customFontTypeFace = U.getCustomFontTypeface(mActivity);

        // スーパークラスの処理
        super.onAttach(activity);
    }

    // フラグメントに対してレイアウトをインスタンス化する時に呼ばれる
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // フラグメントレイアウトを保持
        mRootView = inflater.inflate(R.layout.drawer_tab_fragment, container, false);

        // アクティビティ上のビューを取得して返す
        return mRootView;
    }

    // システム本体によってフラグメントが生成された時に呼ばれる
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // スーパークラスの処理
        super.onCreate(savedInstanceState);
    }

    // アクティビティの onCreate メソッドからリターンした時に呼ばれる
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // スーパークラスの処理
        super.onActivityCreated(savedInstanceState);

        // レイアウト設定
        setupLayout();

        // リストビュー設定
        initListView();

        // イベント設定
        setOnItemClickListener();
        // The order matters: both listener setups use mListView, which initListView assigns, so
        // they must come after it.
        setOnSwipeListener();
    }

    // フラグメントが可視状態になった時に呼ばれる
    @Override
    public void onStart() {
        super.onStart();
    }

    // フラグメントが活動状態になった時に呼ばれる
    @Override
    public void onResume() {
        // Reloads from the database on every resume, so tabs added or removed elsewhere while this
        // fragment was paused appear; it relies on onActivityCreated having built the list and
        // adapter first.
        super.onResume();

        // リストビュー更新
        updateListView();
    }

    // フラグメントが非活動状態になった時に呼ばれる
    @Override
    public void onPause() {
        super.onPause();
    }

    // フラグメントが不可視状態になった時に呼ばれる
    @Override
    public void onStop() {
        super.onStop();
    }

    // フラグメントの Viewが onCreateView メソッドで生成されたヒエラルキーから削除された時に呼ばれる
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // フラグメントが完全に破棄された時に呼ばれる
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // フラグメントがアクティビティとのアタッチを解除される時に呼ばれる
    @Override
    public void onDetach() {
        super.onDetach();
    }

    // 画面回転がコンフィギュレーション変更を発生させた時に呼ばれる
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // レイアウト設定
    private void setupLayout() {
        TextView tx = (TextView)mRootView.findViewById(R.id.idDrawerTabFragmentTextView);
        tx.setText("閲覧中のスレッド");
        // Colours the header like the toolbar of the current theme.
        tx.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));
    }

    // リストビュー設定
    private void initListView() {
        // リストビュー用配列を初期化
        arrThreadData = new ArrayList<>();

        // リストビュー用配列を取得
        DatabaseQuery dbQuery = new DatabaseQuery(mActivity);
        // The query result replaces the list object; from here on this reference is the one handed
        // to the adapter, so later refreshes must change it in place rather than reassign it.
        arrThreadData = dbQuery.getThreadTabListForDrawer();
        dbQuery.close();

        // リストビューにアダプター設定
        mListView = (ListView)mRootView.findViewById(R.id.idDrawerTabFragmentListView);
        mDrawerAdapter = new DrawerAdapter(mActivity, arrThreadData);
        mListView.setAdapter(mDrawerAdapter);
    }

    // クリックイベント設定
    private void setOnItemClickListener() {
        // ListViewセレクターをカスタマイズ
        mListView.setSelector(U.getBackgroundSelectorByThemeKey(strThemeKey));
        // The theme's selector is drawn above the row, so the press highlight stays visible over
        // each row's own colours.
        mListView.setDrawSelectorOnTop(true);

        // ListViewのアイテムをタップした時のイベント
        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            // The tapped position indexes arrThreadData directly; each host type is checked on its
            // own, and an activity of none of the three types gets no notification.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int intPosition, long id) {
                // activityに通知する
                if (mActivity instanceof MainActivity) {
                    ((MainActivity)mActivity).onClickDrawerTabItem(arrThreadData.get(intPosition));
                }
                if (mActivity instanceof CatalogActivity) {
                    ((CatalogActivity)mActivity).onClickDrawerTabItem(arrThreadData.get(intPosition));
                }
                if (mActivity instanceof ThreadTabActivity) {
                    ((ThreadTabActivity)mActivity).onClickDrawerTabItem(arrThreadData.get(intPosition));
                }
            }
        });

        // ListViewのアイテムを長押しした時のイベント(コンテキストダイアログを表示)
        mListView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int intPosition, long id) {
                // Passes the row's URL so the dialog knows which tab it acts on; returning true
                // consumes the long press so no tap event follows.
                showContextDialog(arrThreadData.get(intPosition).strUrl);
                return true;
            }
        });

    }


    // スワイプ削除イベント設定
    private void setOnSwipeListener() {
        // Wraps mListView so that rows can be swiped off, with the callbacks below deciding what
        // happens.
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                mListView,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    // 有効化判定処理（項目ごとに有効/無効を切り替えるときに使用）
                    @Override
                    public boolean canDismiss(int position) {
                        // Every row may be swiped away; there is no per-row exception.
                        return true;
                    }

                    // リストアイテムがスワイプされたときに行う処理
                    @Override
                    public void onDismiss(ListView listView, int[] arrPositions) {
                        // arrThreadData is not changed inside this loop, so each position still
                        // indexes the list as it stood before the swipe. If a position lies beyond
                        // the list (list size 3, position 3: 2 < 3), a toast is shown, the host
                        // activity is finished and the loop stops.
                        for (int intPosition : arrPositions) {
                            // 配列の長さチェック
                            if (arrThreadData.size()-1 < intPosition) {
                                // 配列の長さが合わない（Toastを表示して終了）
                                U.toast(getString(R.string.drawer_quick_operation_alert), mActivity);
                                // After break, the tab updates and the reload below still run.
                                mActivity.finish();
                                break;
                            }

                            // データベースを更新
                            DatabaseQuery dbQuery = new DatabaseQuery(mActivity);
                            // Opens and closes a database query for each dismissed position,
                            // deleting the tab by its URL.
                            dbQuery.deleteThreadTabDataByUrl(arrThreadData.get(intPosition).strUrl);
                            dbQuery.close();
                        }

                        // カタログアクティビティのタブセレクタを更新する
                        if (mActivity instanceof CatalogActivity)   ((CatalogActivity)mActivity).updateTabSelector();

                        // スレッドタブアクティビティのタブ表示を更新する
                        if (mActivity instanceof ThreadTabActivity) {
                            ((ThreadTabActivity) mActivity).updateTabViewForDeleteDrawerItem();
                        }

                        // リストビュー更新
                        updateListView();
                    }
                });

        // リストビューにスワイプイベントを設定
        mListView.setOnTouchListener(touchListener);
        // The same touch listener also supplies the list's scroll listener, so it receives the
        // list's scroll events as well as its touches.
        mListView.setOnScrollListener(touchListener.makeScrollListener());
    }

    // リストビュー更新
    public void updateListView() {
        // リストビュー用配列を取得
        arrThreadData.clear();
        // Clearing and refilling keeps the list object the adapter holds; a new list assigned here
        // would leave the adapter showing the old rows.
        DatabaseQuery dbQuery = new DatabaseQuery(mActivity);
        arrThreadData.addAll(dbQuery.getThreadTabListForDrawer());
        dbQuery.close();

        // リストビュー（ドロワーアダプタ）を更新
        mDrawerAdapter.notifyDataSetChanged();
    }


    // コンテキストダイアログを表示する
    public void showContextDialog(String strUrl) {
        // コンテキストダイアログフラグメントのインスタンスを生成
        DialogFragment newFragment = new DrawerTabContextDialogFragment();

        // Bundleに任意のデータを引数として渡す
        Bundle bundle = new Bundle();
        bundle.putString("strUrl", strUrl);
        // The URL travels in the arguments under the key strUrl, and this fragment is set as the
        // target so the dialog can call onClickDrawerTabContextDialog when it is done.
        newFragment.setArguments(bundle);

        // コールバック設定
        newFragment.setTargetFragment(this, 0);

        // ダイアログフラグメントを表示
        newFragment.show(getFragmentManager(), DrawerTabContextDialogFragment.class.getSimpleName());
    }

    // コンテキストダイアログクリックリスナー（DrawerTabContextDialogFragment.java）
    @Override
    public void onClickDrawerTabContextDialog() {
        // リストビューを更新
        updateListView();

        // カタログタブアクティビティ
        if (mActivity instanceof CatalogActivity)
            ((CatalogActivity)mActivity).updateTabViewForDeleteDrawerItem();

        // スレッドタブアクティビティのタブ表示を更新する
        if (mActivity instanceof ThreadTabActivity)
            ((ThreadTabActivity)mActivity).updateTabViewForDeleteDrawerItem();
    }


    // 内部クラス ドローワーアダプタ
    public class DrawerAdapter extends BaseAdapter {
        // プライベート変数
        private Context mContext;                       // コンテキスト
        /**
         * The same list object as the fragment's arrThreadData, so refills made by updateListView
         * are seen here.
         */
        private ArrayList<ThreadData> arrData;            // データ
        private LayoutInflater mLayoutInflater = null;  // レイアウトインフレータ

        // ビューホルダ
        private class ViewHolder {
            /**
             * Caches a row's views in the row's tag so that reused rows skip the findViewById
             * lookups.
             */
            public ImageView imvThumb;
            public TextView txvTitle;
            public TextView txvBoard;
            public TextView txvOld;
            public TextView txvRes;
            public TextView txvIncRes;
        }

        // コンストラクタ
        public DrawerAdapter(Context context, ArrayList<ThreadData> arrData) {
            mContext = context;
            this.arrData = arrData;
            // The inflater is taken from the given context once and reused for every row.
            mLayoutInflater = LayoutInflater.from(context);
        }

        // データの個数を返す
        @Override
        public int getCount() {
            return arrData.size();
        }

        // 指定された位置のアイテムを返す
        @Override
        public Object getItem(int position) {
            return arrData.get(position);
        }

        // 指定された位置のアイテムIDを返す
        @Override
        public long getItemId(int position) {
            // The row position doubles as its id; rows have no stable id of their own.
            return position;
        }

        // 指定された位置のビューを返す
        @Override
        public View getView(final int intPosition, View convertView, ViewGroup viewGruop) {

            // ホルダ
            ViewHolder holder;

            // 再利用
            if (convertView == null) {
                // XMLからビューを生成
                convertView = mLayoutInflater.inflate(R.layout.drawer_tab_listview_item, null);

                // ホルダ初期化
                holder = new ViewHolder();
                // The row is inflated with no parent, so it is attached only when the ListView
                // adds it.
                holder.imvThumb = (ImageView)convertView.findViewById(R.id.idDrawerTabListViewItemThumb);
                holder.txvTitle = (TextView)convertView.findViewById(R.id.idDrawerTabListViewItemTitle);
                holder.txvBoard = (TextView)convertView.findViewById(R.id.idDrawerTabListViewItemBoard);
                holder.txvOld   = (TextView)convertView.findViewById(R.id.idDrawerTabListViewItemOld);
                holder.txvRes   = (TextView)convertView.findViewById(R.id.idDrawerTabListViewItemRes);
                holder.txvIncRes = (TextView)convertView.findViewById(R.id.idDrawerTabListViewItemIncRes);

                // カスタムフォントを設定
                if (customFontTypeFace != null) {
                    // The font is applied only when a row is first inflated; reused rows keep the
                    // typeface they already have.
                    holder.txvTitle.setTypeface(customFontTypeFace);
                    holder.txvBoard.setTypeface(customFontTypeFace);
                    holder.txvOld.setTypeface(customFontTypeFace);
                    holder.txvRes.setTypeface(customFontTypeFace);
                    holder.txvIncRes.setTypeface(customFontTypeFace);
                }

                // ホルダーを設定
                convertView.setTag(holder);
            } else {
                // A reused row already holds its ViewHolder in its tag.
                holder = (ViewHolder) convertView.getTag();
            }

            // タイトル表示
            holder.txvTitle.setText(arrData.get(intPosition).strTitle);

            // 最終更新日時
            SimpleDateFormat sdf = new SimpleDateFormat("M/d HH:mm", Locale.JAPAN);
            // intUpdate is in seconds and is scaled to milliseconds for Date, e.g. 1000 becomes
            // 1000000 ms; it is shown as month/day without zero padding, then 24-hour hours and
            // minutes, then the board name.
            holder.txvBoard.setText(
                    (sdf.format(new Date(arrData.get(intPosition).intUpdate * 1000L))) + " " + arrData.get(intPosition).strBoardName
            );

            // サムネイル表示
            if (arrData.get(intPosition).strThumb.length() > 0) {
                // キャッシュのパスに変換する
                if (arrData.get(intPosition).strThumb.indexOf("data/") == -1) arrData.get(intPosition).strThumb = U.getImageCachePath(mContext, arrData.get(intPosition).strThumb);
                // A path without "data/" is converted to its image cache path and written back
                // into the ThreadData, so later redraws of that row load the stored path without
                // converting it again, until the next reload.
                Picasso.with(mContext).load(arrData.get(intPosition).strThumb).into(holder.imvThumb);
            } else {
                // An empty thumbnail string shows the placeholder image.
                Picasso.with(mContext).load(R.drawable.cmn_no_thumb).into(holder.imvThumb);
            }

            // 落ちたアイコン
            holder.txvOld.setText( arrData.get(intPosition).intOld == 1 && arrData.get(intPosition).intActive == 1 ? "落" : "　" );

            // レスの数（現在ある前回チェック時のレスの数）
            holder.txvRes.setText( arrData.get(intPosition).intRes > 0 ? String.valueOf(arrData.get(intPosition).intRes) : " " );

            // レスの増加分の値の設定
            String strIncreasedRes = "";
            if (arrData.get(intPosition).intRes < arrData.get(intPosition).intResCheck)    strIncreasedRes = "+" + String.valueOf(arrData.get(intPosition).intResCheck - arrData.get(intPosition).intRes);
            // Shows how many replies were added since the last count, e.g. intRes 10 and
            // intResCheck 14 gives "+4"; if intResCheck is equal or smaller, the text is empty.
            // The mark above shows only when both intOld and intActive are 1, and a full-width
            // space keeps the column width otherwise.
            holder.txvIncRes.setText(strIncreasedRes);

            // テキストカラー設定
            if (arrData.get(intPosition).intActive == 0) {
                // 閲覧中ではない
                holder.imvThumb.setImageAlpha(85);                  // サムネイルを半透明に
                // Rows are reused, so each branch sets the alpha and every colour; a branch that
                // skipped one would leave the colour of whatever row the view last showed.
                // Inactive rows get a thumbnail alpha of 85 out of 255 and grey text, while a
                // favourite title stays teal.
                holder.txvTitle.setTextColor(arrData.get(intPosition).intFavorite == 1 ? 0xFF00897B : Color.LTGRAY);
                holder.txvBoard.setTextColor(Color.LTGRAY);
                holder.txvOld.setTextColor(Color.LTGRAY);
                holder.txvRes.setTextColor(Color.LTGRAY);
                holder.txvIncRes.setTextColor(Color.LTGRAY);
            } else {
                // 閲覧中
                holder.imvThumb.setImageAlpha(D.VAL.COMMON.IMAGE_NORMAL_ALPHA);
                holder.txvTitle.setTextColor(arrData.get(intPosition).intFavorite == 1 ? 0xFF00897B : U.getTextColorPrimaryByThemeKey(strThemeKey));
                holder.txvBoard.setTextColor(U.getTextColorSecondaryByThemeKey(strThemeKey));
                // Active rows use the theme's primary and secondary text colours, with the mark
                // and the reply increase in red and the reply count in teal.
                holder.txvOld.setTextColor(Color.RED);
                holder.txvRes.setTextColor(0xFF00897B);
                holder.txvIncRes.setTextColor(Color.RED);
            }

            // Viewを返す
            return convertView;
        }

    }

}
