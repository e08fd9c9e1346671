/*
 * Displays gallery entries as a thumbnail grid inside a GalleryActivity and routes the user's
 * actions on them. A tap opens the viewer or, in download mode, queues a download. A long tap
 * opens GalleryContextDialogFragment, whose choice comes back through onClickContext and is
 * dispatched to copy, share, browse, download or search handlers. The lifecycle order matters:
 * onAttach stores the activity, onCreate reads preferences and picks the column count, and
 * onActivityCreated builds the grid into the inflated root view. The inner adapter reads the
 * fragment's width, column, theme and privacy fields each time a cell is drawn, so changes made
 * through refreshView, setPrivacy or onConfigurationChanged show up when cells are redrawn.
 */
package gallery;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.Ascii2dRegisterDialogFragment;
import common.Ascii2dSearchAsyncTask;
import common.ImageShareAsyncTask;

import download.DownloadRequest;

import java.util.ArrayList;

import jp.zallatro.futabaviewer.GalleryActivity;
import jp.zallatro.futabaviewer.R;

import utility.D;
import utility.U;

public class GalleryFragment extends Fragment implements GalleryContextDialogFragment.GalleryContextDialogClickListener, ImageShareAsyncTask.ImageShareAsyncTaskListener{
    private boolean bolDebug = false;
    private String strClassName = GalleryFragment.class.getSimpleName();

    /**
     * When true, setDownloadManager skips the check for a configured download folder; it is loaded
     * from preferences in updateSetting.
     */
    private boolean bolDownloadSimple = false;
    /**
     * Changed only through setDownloadMode; it decides whether a grid tap opens the viewer or
     * starts a download.
     */
    private boolean bolDownloadMode = false;

    /**
     * The adapter holds this same list object, and every position from the grid or the context
     * menu indexes into it.
     */
    ArrayList<GalleryData> arrGalleryData;
    /**
     * The grid scrolls to this index once it is built; it stays 0 when the no-argument constructor
     * is used.
     */
    private int intRequestPosition;

    private GalleryActivity mGalleryActivity;
    private View mRootView;
    private GridView mGridView;

    /**
     * The column counts for each orientation come from preferences; intGridViewColumns holds the
     * one in use and is also the divisor for the thumbnail size.
     */
    public int intGridViewPortraitColumns;
    public int intGridViewLandscapeColumns;
    private int intGridViewColumns;
    private int intScreenWidthPx;
    private Typeface customFontTypeFace;

    SharedPreferences mPreference;
    private boolean bolPrivacy;
    /**
     * The privacy percentage converted to the 0–255 scale used by ImageView.setImageAlpha.
     */
    private int intPrivacyAlpha;

    private String strThemeKey;

    public GalleryFragment() {
        U.log(strClassName, "constructor()", bolDebug);
    }

    /**
     * Stores the caller's list by reference instead of copying it, so the grid shows the caller's
     * own entries.
     */
    public GalleryFragment(ArrayList<GalleryData> arrData, int intRequestPosition) {
        arrGalleryData = arrData;
        this.intRequestPosition = intRequestPosition;
    }

    @Override
    public void onAttach(Activity activity) {
        // Requires the host to be a GalleryActivity (otherwise a ClassCastException is thrown);
        // onCreate and every action handler depend on this field.
        mGalleryActivity = (GalleryActivity)activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Relies on mGalleryActivity, which onAttach has already set.
        mPreference = mGalleryActivity.getSharedPreferences("preferences", Activity.MODE_PRIVATE);
        strThemeKey = mPreference.getString("designTheme", "default");

        customFontTypeFace = U.getCustomFontTypeface(mGalleryActivity);
        // The list is null when the fragment was built with the no-argument constructor, so an
        // empty grid is shown instead.
        if (null == arrGalleryData) arrGalleryData = new ArrayList<GalleryData>();

        // updateSetting must come first, because initGridViewPrms chooses between the column
        // counts that it reads.
        updateSetting();
        initGridViewPrms();

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.gallery_fragment, container, false);
        return mRootView;
    }

    /**
     * アクティビティにアタッチされた後に呼び出されます.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onCreateView because createGridView looks up its container in
        // mRootView.
        createGridView();
    }

    /**
     * グリッドビューの画面幅とカラム数を求めます.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        initGridViewPrms();
    }

    /**
     * preferenceの設定値を取得します.
     */
    private void updateSetting() {
        // Converts the stored percentage with integer math: the default "20" gives 20 * 255 / 100
        // = 51, and "100" gives 255. A value that is not a number throws NumberFormatException.
        intPrivacyAlpha = Integer.parseInt(mPreference.getString("commonPrivacyAlpha", "20")) * 255 / 100;
        // The defaults are 5 columns in portrait and 7 in landscape.
        intGridViewPortraitColumns  = Integer.parseInt(mPreference.getString("galleryGridViewPortraitClmNum",  "5"));
        intGridViewLandscapeColumns = Integer.parseInt(mPreference.getString("galleryGridViewLandscapeClmNum", "7"));

        bolDownloadSimple = mPreference.getBoolean("commonDownLoadSimple", false);
    }

    /**
     * グリッドビューの幅とカラム数を初期化します.
     */
    private void initGridViewPrms() {
        intScreenWidthPx = U.getDisplayWidthPx(mGalleryActivity);

        // Undefined or unknown orientations fall back to the portrait count.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:   //縦
                intGridViewColumns = intGridViewPortraitColumns;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:  //横
                intGridViewColumns = intGridViewLandscapeColumns;
                break;
            case Configuration.ORIENTATION_UNDEFINED:
            default:
                intGridViewColumns = intGridViewPortraitColumns;
                break;
        }

        // The first call comes from onCreate, before the grid exists, so only the field is set
        // then and createGridView applies it later.
        if (null != mGridView) {
            mGridView.setNumColumns(intGridViewColumns);
        }
    }

    /**
     * GridViewの表示設定をして表示します.
     */
    public void createGridView() {
        mGridView = new GridView(mGalleryActivity);
        // The adapter receives the same list object, so changes to the entries affect both the
        // adapter and the action handlers.
        mGridView.setAdapter(new GalleryAdapter(mGalleryActivity, arrGalleryData));
        mGridView.setNumColumns(intGridViewColumns);
        mGridView.setVerticalSpacing(0);
        mGridView.setHorizontalSpacing(U.dpi2px(mGalleryActivity, 5));
        mGridView.setSelector(U.getBackgroundSelectorByThemeKey(strThemeKey));
        mGridView.setDrawSelectorOnTop(true);  //選択時の色を上に描画(デフォルトは下)
        mGridView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int intPosition, long id) {
                // The same tap either opens the viewer at this index or queues this item's
                // download, depending on bolDownloadMode.
                if (!bolDownloadMode) {
                    mGalleryActivity.createViewerIntent(intPosition);
                } else {
                    setDownloadManager(intPosition);
                }
            }
        });
        mGridView.setOnItemLongClickListener(new GridView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int intPosition, long id) {
                // The position travels in the dialog's arguments, and the target fragment lets the
                // dialog call onClickContext back. Returning true consumes the long press, so no
                // ordinary click follows.
                DialogFragment fragment = new GalleryContextDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putInt(GalleryContextDialogFragment.BUNDLE_POSITION, intPosition);
                fragment.setArguments(bundle);
                fragment.setTargetFragment(GalleryFragment.this, 0);
                fragment.show(getFragmentManager(), GalleryContextDialogFragment.class.getSimpleName());
                return true;
            }
        });

        FrameLayout layout = (FrameLayout) mRootView.findViewById(R.id.idGalleryFragmentFrameLayoutRoot);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // setMargins takes pixels, so the grid is inset by 15 px on the left and right.
        lp.setMargins(15, 0, 15, 0);
        layout.addView(mGridView, lp);

        // Runs after the adapter and column count are set, so the requested index can be scrolled
        // into view.
        mGridView.setSelection(intRequestPosition);
    }

    /**
     * 設定を読み直して一覧を更新します.
     */
    public void refreshView() {
        updateSetting();
        initGridViewPrms();

        // Must run only after onActivityCreated has built mGridView. invalidateViews redraws every
        // visible cell, which makes the adapter read the reloaded settings.
        mGridView.invalidateViews();
    }

    /**
     * 一覧にプライバシーのアルファを適用します.
     */
    public void setPrivacy(boolean bolPrivacyEnable) {
        // Only stores the flag; thumbnails change when cells are next drawn, for example after
        // refreshView.
        bolPrivacy = bolPrivacyEnable;
    }

    /**
     * ダウンロードモードのセットを行います.
     */
    public void setDownloadMode(boolean bolDownloadModeEnable) {
        // Only stores the flag; it is read on the next grid tap.
        bolDownloadMode = bolDownloadModeEnable;
    }

    /**
     * コンテキストメニューをクリックした.
     */
    @Override
    public void onClickContext(int intPosition, int intMenu) {
        // The case numbers follow the order of the items array in GalleryContextDialogFragment;
        // any other value does nothing.
        switch (intMenu) {
            case 0: //元レスに移動
                backImgResponsePostion(intPosition);
                break;
            case 1: //ダウンロード
                setDownloadManager(intPosition);
                break;
            case 2: //リンクをコピー
                setClipImageUrl(intPosition);
                break;
            case 3: //ブラウザーで開く
                createBrowserIntent(intPosition);
                break;
            case 4: //URLの共有
                createImageUrlShareIntent(intPosition);
                break;
            case 5: //画像の共有
                createImageFileShareAsyncTask(intPosition);
                break;
            case 6: //google画像検索
                createGoogleImageSearchIntent(intPosition);
                break;
            case 7: //画像詳細検索
                createAscii2dImageSearchIntent(intPosition);
                break;
        }
    }

    /**
     * ギャラリーを閉じて元レスの位置に戻す
     */
    private void backImgResponsePostion(int intPosition) {
        // Passes the entry's own response position, not its grid index, so the activity can return
        // to the matching response.
        mGalleryActivity.finishAndBackImgResponse(arrGalleryData.get(intPosition).intPosition);
    }

    /**
     * ダウンロード設定をします.
     */
    private void setDownloadManager(int intPosition) {
        U.log(strClassName, "setDownloadManger()", bolDebug);

        String strUrl = arrGalleryData.get(intPosition).strSrcUrl;
        // The saved file name is taken from the last part of the source URL.
        String strFileName = U.getFileNameByPath(arrGalleryData.get(intPosition).strSrcUrl);

        // Checks run in order: storage permission first, then a download folder unless simple
        // download is on, and only then is the request queued.
        if (!U.hasStoragePermission(getActivity())) {
            U.createStoragePermissionDialog(getActivity());
        } else if (!bolDownloadSimple && !U.hasDownloadDirUri(getActivity())) {
            //ダウンロードフォルダが設定されていない
            mGalleryActivity.createRequireDownloadSettingDialog();
        } else {
            DownloadRequest downloadRequest = new DownloadRequest(mGalleryActivity);
            downloadRequest.setQueue(strUrl, strFileName);
        }
    }

    /**
     * リンクをコピーする.
     */
    private void setClipImageUrl(int intPosition) {
        ClipboardManager clipboardManager = (ClipboardManager)mGalleryActivity.getSystemService(mGalleryActivity.CLIPBOARD_SERVICE);
        // The whole source URL becomes plain-text clip data labelled "image url" and is then shown
        // as a toast.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("image url", arrGalleryData.get(intPosition).strSrcUrl));

        U.toast(arrGalleryData.get(intPosition).strSrcUrl, mGalleryActivity);
    }

    /**
     * ブラウザーで開く.
     */
    private void createBrowserIntent(int intPosition) {
        Uri uri = Uri.parse(arrGalleryData.get(intPosition).strSrcUrl);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    /**
     * 画像URLを共有する.
     */
    public void createImageUrlShareIntent(int intPosition) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, arrGalleryData.get(intPosition).strSrcUrl);
        startActivity(intent);
    }

    /**
     * 画像を共有する.
     */
    private void createImageFileShareAsyncTask(int intPosition) {
        ImageShareAsyncTask task = new ImageShareAsyncTask();
        // Passing this as the listener makes the task report back through recieveSharePath on
        // success or recieveShareAlert on failure.
        task.setArgument(this, getActivity(), mGalleryActivity, arrGalleryData.get(intPosition).strSrcUrl);
        task.execute();
    }

    /**
     * 共有する画像ファイルが取得できた場合
     */
    @Override
    public void recieveSharePath(String strImagePath) {
        U.createFileSendIntent(strImagePath, mGalleryActivity);
    }

    /**
     * 共有する画像ファイルが取得できなかった場合
     */
    @Override
    public void recieveShareAlert(String strMesssage) {
        U.toast(strMesssage, mGalleryActivity);
    }

    /**
     * google画像検索.
     */
    private void createGoogleImageSearchIntent(int intPosition) {
        String strFileName = U.getFileNameByPath(arrGalleryData.get(intPosition).strSrcUrl);
        String strExt = U.getExtByFileName(strFileName);
        // The extension comparison is case-sensitive, so only lowercase "webm" and "mp4" are
        // rejected here.
        if (strExt.equals("webm") || strExt.equals("mp4")) {
            U.toastAtCenter("WebM･MP4は検索できません", mGalleryActivity);
        } else {
            // The source URL is appended to the query string exactly as stored.
            Uri uri = Uri.parse("https://www.google.co.jp/searchbyimage?hl=ja&safe=off&site=search&image_url=" + arrGalleryData.get(intPosition).strSrcUrl);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
    }

    /**
     * ascii2d画像検索.
     */
    private void createAscii2dImageSearchIntent(int intPosition) {
        // Searching needs the commonAscii2dSearch preference; without it a registration dialog is
        // shown instead. GIF files are rejected here as well as WebM and MP4.
        if (mPreference.getBoolean("commonAscii2dSearch", false)) {
            String strFileName = U.getFileNameByPath(arrGalleryData.get(intPosition).strSrcUrl);
            String strExt = U.getExtByFileName(strFileName);
            if (strExt.equals("gif") || strExt.equals("webm") || strExt.equals("mp4")) {
                U.toastAtCenter("GIF･WebM･MP4は検索できません", mGalleryActivity);
            } else {
                U.toastAtCenter("検索中", mGalleryActivity);

                Ascii2dSearchAsyncTask ascii2dSearchAsyncTask = new Ascii2dSearchAsyncTask();
                ascii2dSearchAsyncTask.setArgument(mGalleryActivity, arrGalleryData.get(intPosition).strSrcUrl);
                ascii2dSearchAsyncTask.execute();
            }
        } else {
            Ascii2dRegisterDialogFragment dialogFragment = new Ascii2dRegisterDialogFragment();
            dialogFragment.show(getFragmentManager(), Ascii2dRegisterDialogFragment.class.getSimpleName());
        }
    }

    /**
     * アダプタクラス.
     */
    public class GalleryAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<GalleryData> arrData;
        private LayoutInflater mLayoutInflater;

        /**
         * Keeps its own reference to the fragment's list. As an inner class it also reads the
         * fragment's width, columns, font, theme and privacy fields whenever a cell is drawn.
         */
        public GalleryAdapter(Context context, ArrayList<GalleryData> arrData) {
            mContext = context;
            this.arrData = arrData;
            mLayoutInflater = LayoutInflater.from(context);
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
            // The position doubles as the item id, since the entries carry no separate key.
            return position;
        }

        @Override
        public View getView(int intPosition, View convertView, ViewGroup viewGruop) {
            ViewHolder holder;

            // Views are inflated and looked up only for new cells; recycled cells get their
            // ViewHolder back from the view's tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.gallery_gridview_item, null);

                holder = new ViewHolder();
                holder.imvThumb   = (ImageView)convertView.findViewById(R.id.idGalleryListItemThumb);
                // Each thumbnail is a square of screen width divided by the column count, for
                // example 1080 px / 5 = 216 px. The size is set only when a cell is first
                // inflated.
                holder.imvThumb.setLayoutParams(new RelativeLayout.LayoutParams(intScreenWidthPx / intGridViewColumns, intScreenWidthPx / intGridViewColumns));

                holder.txvNo      = (TextView)  convertView.findViewById(R.id.idGalleryListItemNo);
                holder.txvExt     = (TextView)  convertView.findViewById(R.id.idGalleryListItemExt);
                holder.txvRes     = (TextView)  convertView.findViewById(R.id.idGalleryListItemRes);

                if (customFontTypeFace != null) {
                    holder.txvNo.setTypeface(customFontTypeFace);
                    holder.txvExt.setTypeface(customFontTypeFace);
                    holder.txvRes.setTypeface(customFontTypeFace);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            //サムネの背景色を設定
            int intBgColor;
            // Only the "black" theme key gives a black background; every other theme uses white.
            if (strThemeKey.equals("black")) {
                intBgColor = Color.BLACK;
            } else {
                intBgColor = Color.WHITE;
            }
            holder.imvThumb.setBackgroundColor(intBgColor);

            holder.txvNo.setBackgroundColor(intBgColor);
            holder.txvExt.setBackgroundColor(intBgColor);
            holder.txvRes.setBackgroundColor(intBgColor);

            //サムネを表示
            if (arrData.get(intPosition).strThumbUrl.indexOf("data/") == -1) {
                //ネット画像のパスだった場合
                arrData.get(intPosition).strThumbUrl = U.getImageCachePath(mContext, arrData.get(intPosition).strThumbUrl);
            }

            // Before this line, strThumbUrl is overwritten in the shared list when it lacks
            // "data/", so later draws of the same entry pass the stored path straight to
            // U.setImageLoader.
            U.setImageLoader(mContext, arrData.get(intPosition).strThumbUrl, holder.imvThumb);

            //プライバシー保護設定
            if (bolPrivacy) {
                //プライバシーアルファを適用
                holder.imvThumb.setImageAlpha(intPrivacyAlpha);
            } else {
                //プライバシーアルファを適用をやめる
                holder.imvThumb.setImageAlpha(D.VAL.COMMON.IMAGE_NORMAL_ALPHA);
            }

            //レス番号を表示
            String strNo = String.valueOf(arrData.get(intPosition).intPosition);
            // Shows the response position stored in the entry, not the grid index.
            holder.txvNo.setText(strNo);

            //拡張子を表示
            String strFileName = U.getFileNameByPath(arrData.get(intPosition).strSrcUrl);
            String strExt = U.getExtByFileName(strFileName);
            // Only the exact lowercase extensions gif, webm and mp4 get a label; any other
            // extension becomes an empty string and is hidden below.
            if (strExt.equals("gif")) {
                strExt = "GIF";
            } else if (strExt.equals("webm")) {
                strExt = "WebM";
            } else if (strExt.equals("mp4")) {
                strExt = "MP4";
            } else {
                strExt = "";
            }
            holder.txvExt.setText(strExt);
            // Applied after the shared background colour, so the extension label uses the theme's
            // toolbar colour instead of black or white.
            holder.txvExt.setBackgroundColor(U.getBackgroundColorToolbarByThemeKey(strThemeKey));      //背景色を設定

            //拡張子が0文字の場合は非表示
            if (strExt.length() > 0) {
                holder.txvExt.setVisibility(View.VISIBLE);
            } else {
                holder.txvExt.setVisibility(View.GONE);
            }

            //レスの代わりのテキストを作成・表示
            String strTitle = "";

            // Uses the first line that is not blank and does not start with any of the listed
            // notices. For example, the lines " ", "消滅：x" and "abc" give "abc". If no line
            // qualifies, the label stays empty.
            String[] arrRes = arrData.get(intPosition).strResponseText.split("\n");
            for (String strLine : arrRes) {
                // Half-width and full-width spaces are removed only to test for blank lines; the
                // label shows the line unchanged.
                String strBlank = strLine.replaceAll(" |　", "");
                if (strBlank.length() > 0) {
                    //空行は除外
                    if (strLine.indexOf("このスレは古いので、もうすぐ消えます。") != 0) {
                        //古いスレの告知でないテキスト
                        if (strLine.indexOf("このスレの書き込みはＩＰアドレスが表示されます。") != 0) {
                            //IPアドレス表示の告知でないテキスト
                            if (strLine.indexOf("スレッドを立てた人によって削除されました") != 0 && strLine.indexOf("書き込みをした人によって削除されました") != 0) {
                                //スレ主・本人削除
                                if (strLine.indexOf("削除依頼によって隔離されました") != 0 && strLine.indexOf("消滅：") != 0) {
                                    //削除依頼・消滅
                                    if (strLine.indexOf("削除された記事が") != 0) {
                                        strTitle = strLine;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            holder.txvRes.setText(strTitle);

            return convertView;
        }

        /**
         * Stored as the cell's tag so that recycled cells skip the findViewById lookups.
         */
        private class ViewHolder {
            public ImageView imvThumb;
            public TextView txvNo;
            public TextView txvExt;
            public TextView txvRes;
        }
    }
}
