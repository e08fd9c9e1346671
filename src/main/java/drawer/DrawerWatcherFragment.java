/*
 * Shows, inside a navigation drawer, the thread logs kept by a separate watcher app, read from
 * that app's content provider, and lets the user open, delete or clear them. Lifecycle callbacks
 * run in order: onAttach caches the activity and theme settings, onCreateView inflates the root,
 * and onActivityCreated builds the header, list and listeners. getWatcherDataList turns provider
 * rows into DrawerWatcherThreadData objects held in one list shared with DrawerAdapter; every
 * deletion goes through the provider, then updateListView refills that list in place. Taps are
 * forwarded to the host activity, while long presses open a context dialog whose choice returns
 * through onClickDrawerWatcherContextDialog.
 */
package drawer;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.zallatro.futabaviewer.CatalogActivity;
import jp.zallatro.futabaviewer.MainActivity;
import jp.zallatro.futabaviewer.R;
import jp.zallatro.futabaviewer.ThreadTabActivity;

import utility.D;
import utility.U;

/**
 * Implements the context dialog's listener interface; showContextDialog makes this fragment the
 * dialog's target, and the chosen action arrives in onClickDrawerWatcherContextDialog.
 */
public class DrawerWatcherFragment extends Fragment implements DrawerWatcherContextDialogFragment.DrawerWatcherContextDialogClickListener {

    private View mRootView;
    private Activity mActivity;
    private DrawerAdapter mDrawerAdapter;
    private ListView mListView;

    private TextView txvHeader;

    /**
     * Read from preferences in onAttach with "default" as fallback; every theme color and selector
     * helper in U is passed this key.
     */
    private String strThemeKey;
    /**
     * May be null, in which case list rows keep their layout font.
     */
    private Typeface customFontTypeFace;
    SharedPreferences mPreference;

    /**
     * Set true only when initListView finds the watcher package; getWatcherDataList queries the
     * provider only when it is true.
     */
    private boolean bolInstall;
    /**
     * The single list instance the adapter also holds; it is cleared and refilled, never replaced,
     * so the adapter always sees current data.
     */
    ArrayList<DrawerWatcherThreadData> arrWatcherThreadList;

    /**
     * Passed as the flag to each U.log call in this class.
     */
    private boolean bolDebug = false;
    private String strClassName = DrawerWatcherFragment.class.getSimpleName();

    public DrawerWatcherFragment() {
        U.log(strClassName, "constructor()", bolDebug);
    }

    @Override
    public void onAttach(Activity activity) {
        // Runs before onActivityCreated, so later setup can rely on mActivity, mPreference, the
        // theme key and the typeface being set.
        mActivity = activity;
        mPreference = mActivity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        strThemeKey = mPreference.getString("designTheme", "default");
        customFontTypeFace = U.getCustomFontTypeface(mActivity);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so setupLayout and initListView can find child views; attachToRoot is false because
        // the container adds the returned view itself.
        mRootView = inflater.inflate(R.layout.drawer_watcher_fragment, container, false);
        return mRootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: setupLayout sets txvHeader, which initListView and getWatcherDataList
        // write status messages into, and initListView creates mListView, which both listener
        // setups need.
        setupLayout();
        initListView();
        setOnItemClickListener();
        setOnSwipeListener();
    }

    private void setupLayout() {
        txvHeader = (TextView) mRootView.findViewById(R.id.idDrawerWatcherFragmentTextView);
        txvHeader.setText("巡回結果");

        // 色設定
        txvHeader.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));
    }

    private void initListView() {

        // The install check must precede getWatcherDataList because that method reads bolInstall;
        // a missing package leaves it false, sets a header message and yields an empty list.
        arrWatcherThreadList = new ArrayList<>();
        bolInstall = false;
        String strPackageName = "jp.zallatro.futabawatcher";
        try {
            // Throws NameNotFoundException when the package is absent; the returned info itself is
            // not used.
            mActivity.getPackageManager().getApplicationInfo(strPackageName, PackageManager.GET_META_DATA);
            bolInstall = true;
        } catch (PackageManager.NameNotFoundException e) {
            txvHeader.setText("にじろぐ(仮) 未インストール");
        }
        arrWatcherThreadList.addAll(getWatcherDataList());

        mListView = (ListView) mRootView.findViewById(R.id.idDrawerWatcherFragmentListView);
        // The adapter receives the same list object, not a copy.
        mDrawerAdapter = new DrawerAdapter(mActivity, arrWatcherThreadList);
        mListView.setAdapter(mDrawerAdapter);

    }

    private void setOnItemClickListener() {
        // The selector is drawn on top so the theme's press highlight shows over the row
        // backgrounds.
        mListView.setSelector(U.getBackgroundSelectorByThemeKey(strThemeKey));
        mListView.setDrawSelectorOnTop(true);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int intPosition, long id) {
                // The position indexes the shared list directly, matching the adapter's order.
                DrawerWatcherThreadData wData = arrWatcherThreadList.get(intPosition);

                // Only these three host activity types receive the tap; in any other host it is
                // ignored.
                if (mActivity instanceof MainActivity) {
                    ((MainActivity) mActivity).onClickDrawerWatcherItem(wData);
                }

                if (mActivity instanceof CatalogActivity) {
                    ((CatalogActivity) mActivity).onClickDrawerWatcherItem(wData);
                }

                if (mActivity instanceof ThreadTabActivity) {
                    ((ThreadTabActivity) mActivity).onClickDrawerWatcherItem(wData);
                }
            }
        });

        // ロングクリックでメニューを表示
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int intPosition, long id) {

                // Passes the row's key to the dialog; returning true consumes the long press so no
                // ordinary click follows.
                showContextDialog(arrWatcherThreadList.get(intPosition).strKey);

                return true;
            }
        });
    }

    private void setOnSwipeListener() {
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(mListView,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        // Every row may be swiped away.
                        return true;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] arrPositions) {

                        // The list is not changed until updateListView after the loop, so each
                        // position still refers to the row that was swiped when its key is read.
                        for (int intPosition : arrPositions) {

                            // 位置に格納された値が無ければ終了
                            if (arrWatcherThreadList.size() - 1 < intPosition) {

                                // A position past the end means the list changed under the
                                // gesture, e.g. position 3 with size 3 (3 - 1 < 3); the user is
                                // warned, the host activity closes and remaining positions are
                                // skipped.
                                U.toast(getString(R.string.drawer_quick_operation_alert), mActivity);
                                mActivity.finish();
                                break;

                            } else {

                                // 監視ログを削除
                                deleteWatcherLog(arrWatcherThreadList.get(intPosition).strKey);

                            }

                        }

                        // Runs even after the early break, reloading whatever the provider now
                        // holds.
                        updateListView();

                    }
                }
        );
        mListView.setOnTouchListener(touchListener);
        // Scroll events go to a listener made by the same touch listener object.
        mListView.setOnScrollListener(touchListener.makeScrollListener());
    }

    public void updateListView() {

        // Call after any provider change; refilling the shared list and notifying the adapter is
        // enough because both hold the same object.
        arrWatcherThreadList.clear();
        arrWatcherThreadList.addAll(getWatcherDataList());
        mDrawerAdapter.notifyDataSetChanged();

    }

    /**
     * Binds the shared list to rows; item ids are simply positions.
     */
    public class DrawerAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        private ArrayList<DrawerWatcherThreadData> arrData;

        private Context mContext;

        public DrawerAdapter(Context c, ArrayList<DrawerWatcherThreadData> arrData) {
            mContext = c;
            this.arrData = arrData;
            mLayoutInflater = LayoutInflater.from(c);
        }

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
            return position;
        }

        @Override
        public View getView(final int intPosition, View convertView, ViewGroup viewGruop) {
            ViewHolder holder;

            // New rows are inflated once and their child views cached in a ViewHolder tag;
            // recycled rows reuse that holder and keep the typeface set here.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.drawer_watcher_listview_item, null);

                holder = new ViewHolder();
                holder.llContainer = (LinearLayout) convertView.findViewById(R.id.idDrawerWatcherListViewItemContainer);
                holder.imvThumb = (ImageView) convertView.findViewById(R.id.idDrawerWatcherListViewItemThumb);
                holder.txvTitle = (TextView) convertView.findViewById(R.id.idDrawerWatcherListViewItemTitle);
                holder.txvBoard = (TextView) convertView.findViewById(R.id.idDrawerWatcherListViewItemBoard);
                holder.txvRes = (TextView) convertView.findViewById(R.id.idDrawerWatcherListViewItemRes);
                holder.txvInsert = (TextView) convertView.findViewById(R.id.idDrawerWatcherListViewItemInsert);

                if (customFontTypeFace != null) {
                    holder.txvTitle.setTypeface(customFontTypeFace);
                    holder.txvBoard.setTypeface(customFontTypeFace);
                    holder.txvRes.setTypeface(customFontTypeFace);
                    holder.txvInsert.setTypeface(customFontTypeFace);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // サムネイル
            U.log(strClassName, "view " + arrData.get(intPosition).strKey + " " + arrData.get(intPosition).strThumb, bolDebug);

            // サムネのパスが未設定でなければ読み込み
            if (arrData.get(intPosition).strThumb.length() > 0) {
                // 選択するサムネ
                if (arrData.get(intPosition).strThumb.indexOf("data/") == -1) {
                    // A thumbnail without "data/" is replaced in the shared list by
                    // U.getImageCachePath's result, so later binds of that row reuse the stored
                    // value; one containing "data/" is loaded unchanged.
                    arrData.get(intPosition).strThumb = U.getImageCachePath(mContext, arrData.get(intPosition).strThumb);
                }
                Picasso.with(mContext).load(arrData.get(intPosition).strThumb).into(holder.imvThumb);
            } else {
                // ダミーサムネイルの表示
                Picasso.with(mContext).load(R.drawable.cmn_no_thumb).into(holder.imvThumb);
            }

            // タイトル
            holder.txvTitle.setText(arrData.get(intPosition).strTitle);

            // 板
            holder.txvBoard.setText(arrData.get(intPosition).strBoardName);

            // レス
            holder.txvRes.setText(arrData.get(intPosition).strRes + "レス");

            // 日付
            SimpleDateFormat sdf = new SimpleDateFormat("M月d日 HH:mm", Locale.JAPAN);
            // intInsert holds seconds; multiplying by 1000L in long arithmetic yields milliseconds
            // without int overflow, since e.g. 1,500,000,000 × 1000 exceeds the int maximum of
            // 2,147,483,647.
            holder.txvInsert.setText(sdf.format(new Date(arrData.get(intPosition).intInsert * 1000L)));

            // Both branches set every alpha and color because a recycled row may still carry the
            // other state's look.
            if (arrData.get(intPosition).bolActive) {

                // 有効なログは色を戻す
                holder.imvThumb.setImageAlpha(D.VAL.COMMON.IMAGE_NORMAL_ALPHA);
                holder.txvTitle.setTextColor(U.getTextColorPrimaryByThemeKey(strThemeKey));
                holder.txvBoard.setTextColor(U.getTextColorSecondaryByThemeKey(strThemeKey));
                holder.txvRes.setTextColor(0xFF00897B);
                holder.txvInsert.setTextColor(U.getTextColorSecondaryByThemeKey(strThemeKey));

            } else {

                // 落ちたスレは暗めで目立たなく
                holder.imvThumb.setImageAlpha(0x55);
                holder.txvTitle.setTextColor(0xFFCCCCCC);
                holder.txvBoard.setTextColor(0xFFCCCCCC);
                holder.txvRes.setTextColor(0xFFCCCCCC);
                holder.txvInsert.setTextColor(0xFFCCCCCC);

            }

            return convertView;
        }

        /**
         * Holds child views looked up once per inflated row.
         */
        private class ViewHolder {
            public LinearLayout llContainer;
            public ImageView imvThumb;
            public TextView txvTitle;
            public TextView txvBoard;
            public TextView txvRes;
            public TextView txvInsert;
        }

    }

    /**
     * Builds the dialog with the row key under "strKey" and this fragment as target with request
     * code 0, then shows it tagged with the dialog class's simple name.
     */
    public void showContextDialog(String strKey) {
        DialogFragment newFragment = new DrawerWatcherContextDialogFragment();

        // Pass the args to fragment
        Bundle args = new Bundle();
        args.putString("strKey", strKey);
        newFragment.setArguments(args);

        newFragment.setTargetFragment(this, 0);
        newFragment.show(getFragmentManager(), DrawerWatcherContextDialogFragment.class.getSimpleName());
    }

    // コンテキストダイアログで項目が選択された場合
    @Override
    public void onClickDrawerWatcherContextDialog(String strKey) {

        // Besides thread keys the dialog may send the commands "clear" and "intnet"; any other
        // value is taken as a key to delete, and the list is reloaded in every case, including the
        // launch.
        if (strKey.equals("clear")) {

            deleteAllWatcherLog();

        } else if (strKey.equals("intnet")) {

            createWatcherIntent();

        } else {

            deleteWatcherLog(strKey);

        }

        updateListView();
    }

    // 巡回アプリのログ情報をプロバイダから得る
    private ArrayList<DrawerWatcherThreadData> getWatcherDataList() {
        // Returns an empty list when the package was not found, when the query throws
        // SQLiteException, or when it yields a null cursor; the last two also set a header
        // message.
        ArrayList<DrawerWatcherThreadData> arrList = new ArrayList<>();

        if (bolInstall) {
            Cursor c;
            // DBを取得、個別例外ありうるので個々の判定を行う
            try {
                // Sorted by datInsert descending, so the newest logs come first.
                c = mActivity.getContentResolver().query(Uri.parse("content://jp.zallatro.futabawatcher.provider/crawl"), null, null, null, "datInsert desc");
            } catch (SQLiteException e) {
                txvHeader.setText("にじろぐ(仮) 初期化されていない");
                return arrList;
            }

            if (c != null) {

                while (c.moveToNext()) {
                    DrawerWatcherThreadData wData = new DrawerWatcherThreadData();
                    // Columns are matched by name, not position; a field whose column is absent
                    // keeps its Java default of false, 0 or null.
                    for (int i = 0; i < c.getColumnCount(); i++) {

                        if (c.getColumnName(i).equals("strKey")) {
                            wData.strKey = c.getString(i);
                        }
                        if (c.getColumnName(i).equals("intThreadActive")) {

                            // The value arrives as text and is parsed; only 1 counts as active,
                            // and non-numeric text throws NumberFormatException.
                            wData.bolActive = Integer.valueOf(c.getString(i)) == 1;
                        }
                        if (c.getColumnName(i).equals("strThreadTitle")) {
                            wData.strTitle = c.getString(i);
                        }
                        if (c.getColumnName(i).equals("strThreadRes")) {
                            wData.strRes = c.getString(i);
                        }
                        if (c.getColumnName(i).equals("strThreadUrl")) {
                            wData.strUrl = c.getString(i);
                        }
                        if (c.getColumnName(i).equals("strThreadImageCat")) {
                            wData.strCat = c.getString(i);
                        }
                        if (c.getColumnName(i).equals("strThreadImageThumb")) {
                            wData.strThumb = c.getString(i);
                        }
                        if (c.getColumnName(i).equals("strKeywordExtract")) {
                            wData.strExtract = c.getString(i);
                        }
                        if (c.getColumnName(i).equals("strBoardKey")) {
                            wData.strBoardKey = c.getString(i);
                        }
                        if (c.getColumnName(i).equals("strBoardName")) {
                            wData.strBoardName = c.getString(i);
                        }
                        if (c.getColumnName(i).equals("strBoardUrl")) {
                            wData.strBoardUrl = c.getString(i);
                        }
                        if (c.getColumnName(i).equals("datUpdate")) {
                            wData.intUpdate = Integer.valueOf(c.getString(i));
                        }
                        if (c.getColumnName(i).equals("datInsert")) {
                            wData.intInsert = Integer.valueOf(c.getString(i));
                        }

                        // Breaks after column index 51 has been handled, so at most 52 columns are
                        // examined per row.
                        if (i > 50) {
                            break;
                        }
                    }
                    arrList.add(wData);
                }
                // Closed once all rows are read; the exception path never holds a cursor.
                c.close();

            } else {

                txvHeader.setText("にじろぐ(仮) バージョンが古い？");
            }
        }
        return arrList;
    }

    // ログをひとつ削除
    public void deleteWatcherLog(String strKey) {
        // Deletes provider rows whose strKey equals the given key; the list is not refreshed here,
        // so both callers run updateListView afterwards.
        mActivity.getContentResolver()
                .delete(
                        Uri.parse("content://jp.zallatro.futabawatcher.provider/crawl")
                        , " strKey = ?"
                        , new String[]{strKey}
                );
    }

    // ログをすべて削除
    public void deleteAllWatcherLog() {
        // Uses the same provider URI with a not-equal selection on strKey; refreshing the list is
        // again left to the caller.
        mActivity.getContentResolver()
                .delete(
                        Uri.parse("content://jp.zallatro.futabawatcher.provider/crawl")
                        , " strKey != ?"
                        , new String[]{""}
                );
    }

    public void createWatcherIntent() {

        String strPackageName = "jp.zallatro.futabawatcher";

        try {
            PackageManager pm = mActivity.getPackageManager();
            // Serves only as an install check: NameNotFoundException for an absent package
            // switches to the store branch below.
            pm.getApplicationInfo(strPackageName, PackageManager.GET_META_DATA);
            // 直接起動
            Intent launchIntent = pm.getLaunchIntentForPackage(strPackageName);
            startActivity(launchIntent);
        } catch (PackageManager.NameNotFoundException e) {
            // アプリがインストールされてなかった場合、マーケットに飛ぶ
            U.toast("インストールされていません", mActivity);
            // After the toast, opens the package's store listing through a market URI.
            Uri uri = Uri.parse("market://details?id=" + strPackageName);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(marketIntent);
        }

    }

}
