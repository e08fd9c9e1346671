/*
 * Shows a board's thread catalog as either a pull-to-refresh grid or a pull-to-refresh list, with
 * the inner adapter binding each CatalogThreadData row to a thumbnail, title, extract text and
 * reply count. onAttach stores the host activity, onCreate reads preferences into fields and
 * derives the screen-dependent sizes, and onCreateView inflates the root frame that later holds
 * whichever view is built. The activity sets the view type and board, then calls createCatalogView
 * with fresh data. That call remembers old reply counts by URL and rebuilds the view around one
 * shared list, which the adapter reads directly. Taps and long taps are routed back to
 * CatalogActivity, either directly or through the context dialog's listener callbacks.
 */
package catalog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import board.BoardData;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import database.DatabaseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.zallatro.futabaviewer.CatalogActivity;
import jp.zallatro.futabaviewer.R;

import utility.D;
import utility.U;

/**
 * Acts as the dialog's target fragment, so the context dialog opened in actionLongTap reports its
 * choice through the three onClickContext methods below.
 */
public class CatalogFragment extends Fragment implements
		CatalogContextDialogFragment.CatalogFragmentContextDialogClickListener {

	private boolean bolDebug = false;
	private String strClassName = CatalogFragment.class.getSimpleName();
	private CatalogActivity mCatalogActivity;
	private BoardData mBoardData;
	/**
	 * Set only through setSwitchPrivacyMode; when true, getView dims thumbnails to
	 * intCatalogPrivacyAlpha and uses the theme's privacy text color for titles.
	 */
	private boolean bolCatalogPrivacy;
	private boolean bolCatalogThumbCrop;
	/**
	 * Set only through setViewModeSwitch and compared with the D.VAL.CATALOG.VIEW_TYPE constants;
	 * if it matches neither, createCatalogView removes the old views and builds nothing.
	 */
	private int intCatalogViewType;
	/**
	 * Compared in actionLongTap against "none", "menu", "ng", "del" and "add"; any other value
	 * makes a long tap do nothing.
	 */
	private String strCatalogLongTapMode;
	/**
	 * Opacity on a 0-255 scale, converted from a percentage preference in updateSetting.
	 */
	private int intCatalogPrivacyAlpha;
	private boolean bolCatalogPullToRefresh;

	private boolean bolCatalogFastScroll;
	private String strThemeKey;

	private Typeface customFontTypeFace;

	// カタログの等しいリンク元から送られてきた各スレッドのレス数を保持するハッシュテーブル
	private HashMap<String, Integer> arrUrl2ResCount;

	/**
	 * Display size in pixels, refreshed by initCatalogViewPrms on creation and on configuration
	 * changes, and used to size thumbnails in getView.
	 */
	private int intScreenWidthPx;
	private int intScreenHeightPx;

	/**
	 * Column count actually applied to the grid; initCatalogViewPrms copies it from the portrait
	 * or landscape setting according to the current orientation.
	 */
	public int intGridViewColumns;
	public boolean bolGridViewResCountOnThumb;
	public int intGridViewTitleLength;
	public int intGridViewTitleFontSize;
	public int intGridViewPortraitColumns;
	public int intGridViewLandscapeColumns;

	/**
	 * List thumbnails are squares of side screen height / (this + 4), so a larger value gives
	 * smaller rows.
	 */
	public int intListViewLineNum;
	public int intListViewTitleLength;
	public int intListViewTitleFontSize;

	/**
	 * Height of the action bar in pixels, or 0 when the theme attribute cannot be resolved; used
	 * only when paging the list backwards.
	 */
	private int intActionBarHeightPx;

	// カタログのリスト閲覧でのレス数などの表示用構造体
	public class CatalogAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		/**
		 * The fragment's own arrCatalogThreadList object, not a copy, so filling that list in
		 * place and calling notifyDataSetChanged is enough to refresh the rows.
		 */
		private ArrayList<CatalogThreadData> arrReferedList;
		private Context mContext;

		/**
		 * Caches the row's child views in the row's tag so recycled rows skip the findViewById
		 * lookups.
		 */
		private class ViewHolder {
			public TextView txvTitle;
			public TextView txvRes;
			public ImageView imvThumb;
			public TextView txvExtract;
		}

		public CatalogAdapter(Context context,
				ArrayList<CatalogThreadData> arrData) {
			mContext = context;
			arrReferedList = arrData;
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return arrReferedList.size();
		}

		@Override
		public Object getItem(int position) {
			return arrReferedList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id; rows carry no stable id of their own.
			return position;
		}

		/**
		 * Inflates and sizes a row only when no recycled view is supplied, then rebinds every
		 * field each call, so each branch below sets both states to clear what a recycled row
		 * carried.
		 */
		@Override
		public View getView(int intPosition, View convertView,
				ViewGroup viewGruop) {

			ViewHolder holder;

			// The layout is chosen at inflation time: grid rows use a single-line or multi-line
			// item depending on whether the reply count sits on the thumbnail, and list rows use
			// the list item.
			if (convertView == null) {

				int intLayoutId;

				if (intCatalogViewType == D.VAL.CATALOG.VIEW_TYPE.GRID_VIEW) {
					if (bolGridViewResCountOnThumb) {
						intLayoutId = R.layout.catalog_gridview_item;
					} else {
						intLayoutId = R.layout.catalog_gridview_item_multi_line;
					}
				} else {
					intLayoutId = R.layout.catalog_listview_item;
				}
				convertView = mLayoutInflater.inflate(intLayoutId, null);

				holder = new ViewHolder();
				
				holder.imvThumb = (ImageView) convertView
						.findViewById(R.id.idCatalogListItemThumb);

				if (intCatalogViewType == D.VAL.CATALOG.VIEW_TYPE.GRID_VIEW) {
					// Grid thumbnails are squares one column wide, e.g. 1080 px / 5 columns = 216
					// px per side.
					holder.imvThumb.setLayoutParams(new RelativeLayout.LayoutParams(intScreenWidthPx / intGridViewColumns,
							intScreenWidthPx / intGridViewColumns));
				} else {
					// List thumbnails are squares sized from screen height, e.g. 1920 px / (7 + 4)
					// = 174 px per side.
					holder.imvThumb.setLayoutParams(new LinearLayout.LayoutParams(intScreenHeightPx / (intListViewLineNum + 4),
							intScreenHeightPx / (intListViewLineNum + 4)));
				}
				// Crop fills the square and cuts the edges; fit-center shows the whole image with
				// margins.
				holder.imvThumb
						.setScaleType(bolCatalogThumbCrop ? ImageView.ScaleType.CENTER_CROP
								: ImageView.ScaleType.FIT_CENTER);

				holder.txvTitle = (TextView) convertView
						.findViewById(R.id.idCatalogListItemTitle);
				holder.txvRes = (TextView) convertView
						.findViewById(R.id.idCatalogListItemRes);
				holder.txvExtract = (TextView) convertView
						.findViewById(R.id.idCatalogListItemExtract);

				// カスタムフォント
				if (customFontTypeFace != null) {
					holder.txvTitle.setTypeface(customFontTypeFace);
					holder.txvRes.setTypeface(customFontTypeFace);
					holder.txvExtract.setTypeface(customFontTypeFace);
				}

				// Stores the holder so the else branch can recover it when this view is recycled.
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// サムネイル
			if (arrReferedList.get(intPosition).strSrc.length() > 0) {
				// サムネイルあり
				U.setImageLoader(mContext,
						arrReferedList.get(intPosition).strSrc, holder.imvThumb);
			} else {
				// サムネイルなし
				U.setImageLoader(mContext, R.drawable.cmn_no_thumb,
						holder.imvThumb);
			}
			// サムネイルを透明化
			if (bolCatalogPrivacy) {
				// Both branches set the alpha because a recycled thumbnail may still carry the
				// other mode's value.
				holder.imvThumb.setImageAlpha(intCatalogPrivacyAlpha);
			} else {
				holder.imvThumb.setImageAlpha(D.VAL.COMMON.IMAGE_NORMAL_ALPHA);
			}
			// The "black" theme leaves the thumbnail background transparent; every other theme key
			// gives it a white backdrop.
			holder.imvThumb.setBackgroundColor(strThemeKey
					.equals("black") ? Color.TRANSPARENT : Color.WHITE);

			// タイトル
			if (arrReferedList.get(intPosition).strTitle.length() > (intCatalogViewType == D.VAL.CATALOG.VIEW_TYPE.GRID_VIEW ? intGridViewTitleLength
					: intListViewTitleLength)) {
				// Cuts the title to the length configured for the current view type, e.g. a limit
				// of 4 turns a 10-character title into its first 4 characters; shorter titles are
				// shown whole.
				holder.txvTitle.setText(arrReferedList
						.get(intPosition)
						.strTitle
						.substring(
								0,
								intCatalogViewType == D.VAL.CATALOG.VIEW_TYPE.GRID_VIEW ? intGridViewTitleLength
										: intListViewTitleLength));
			} else {
				holder.txvTitle
						.setText(arrReferedList.get(intPosition).strTitle);
			}
			// The stored size is a number from preferences, which TextView.setTextSize treats as
			// scaled pixels.
			holder.txvTitle
					.setTextSize(intCatalogViewType == D.VAL.CATALOG.VIEW_TYPE.GRID_VIEW ? intGridViewTitleFontSize
							: intListViewTitleFontSize);
			// A grid title length of 0 is treated as "no title", so the view is hidden rather than
			// showing an empty string.
			if (intCatalogViewType == D.VAL.CATALOG.VIEW_TYPE.GRID_VIEW
					&& intGridViewTitleLength == 0) {
				holder.txvTitle.setVisibility(View.GONE);
			}
			// Privacy mode uses a separate theme text color so titles fade along with the
			// thumbnails.
			holder.txvTitle
					.setTextColor(bolCatalogPrivacy ? U
							.getTextColorPrivacyByThemeKey(strThemeKey) : U
							.getTextColorPrimaryByThemeKey(strThemeKey));
			if (intCatalogViewType == D.VAL.CATALOG.VIEW_TYPE.GRID_VIEW) {
				holder.txvTitle
						.setBackgroundColor(U
								.getBackgroundColorCatalogDefaultByThemeKey(strThemeKey));
			}
			// 抽出ワード
if (intCatalogViewType == D.VAL.CATALOG.VIEW_TYPE.GRID_VIEW) {
			// Only grid rows get the extract-word background; list rows keep the layout's own.
			holder.txvExtract
					.setBackgroundColor(U
							.getBackgroundColorCatalogExtractWordByThemeKey(strThemeKey));
}
			holder.txvExtract
					.setTextSize(intCatalogViewType == D.VAL.CATALOG.VIEW_TYPE.GRID_VIEW ? intGridViewTitleFontSize
							: intListViewTitleFontSize);
			// The extract line appears only for threads flagged as matching an extract word;
			// otherwise it is cleared and hidden so recycled rows do not show stale text.
			if (arrReferedList.get(intPosition).bolExtract) {
				holder.txvExtract.setText(arrReferedList.get(intPosition).strExtract);
				holder.txvExtract.setVisibility(View.VISIBLE);
			} else {
				holder.txvExtract.setText("");
				holder.txvExtract.setVisibility(View.GONE);
			}

			// レス数
			int intAdd = 0;
			// The increase is the current reply count minus the count remembered for this URL,
			// e.g. remembered 10 and now 15 gives +5; threads with no remembered count show no
			// increase.
			if (arrUrl2ResCount.get(arrReferedList.get(intPosition).strUrl) != null) {
				intAdd = Integer.parseInt(arrReferedList.get(intPosition).strRes)
						- arrUrl2ResCount.get(arrReferedList.get(intPosition).strUrl);
			}
			// Builds small HTML: a red marker prefix for threads flagged old, the reply count, and
			// a red "+n" only when the increase is positive.
			holder.txvRes
					.setText(U.fromHtml((arrReferedList.get(intPosition).bolOld ? "<font color=\"red\">落</font>"
							: "")
							+ arrReferedList.get(intPosition).strRes
							+ (intAdd > 0 ? "<font color=\"red\"><small>+"
									+ intAdd + "</small></font>"
									: "")));
			// In the grid, visited threads get the theme's visit color behind the count; unvisited
			// ones get the default catalog color.
			if (intCatalogViewType == D.VAL.CATALOG.VIEW_TYPE.GRID_VIEW) {
				holder.txvRes.setBackgroundColor(arrReferedList.get(intPosition).bolVisit ? U
						.getBackgroundColorCatalogResVisitByThemeKey(strThemeKey) : U
						.getBackgroundColorCatalogDefaultByThemeKey(strThemeKey));
			}
			// In the list, visited threads get the visit color and unvisited ones a transparent
			// background.
			if (intCatalogViewType == D.VAL.CATALOG.VIEW_TYPE.LIST_VIEW) {
				holder.txvRes.setBackgroundColor(arrReferedList.get(intPosition).bolVisit ? U
						.getBackgroundColorCatalogResVisitByThemeKey(strThemeKey) : Color.TRANSPARENT);
			}

			return convertView;
		}

	}

	public CatalogFragment() {
		U.log(strClassName, "constructor()", bolDebug);
	}

	/**
	 * Backing list shared with the adapter; null until the first createCatalogView, and afterwards
	 * always refilled in place so the adapter's reference stays valid.
	 */
	ArrayList<CatalogThreadData> arrCatalogThreadList;

	@Override
	public void onAttach(Activity activity) {
		// The host must be a CatalogActivity or this cast fails; the reference is kept before
		// onCreate, which needs it to read preferences.
		mCatalogActivity = (CatalogActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// mPreference must be assigned before updateSetting, which reads every setting from it.
		mPreference = mCatalogActivity.getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		strThemeKey = mPreference.getString("designTheme",
				"default");

		customFontTypeFace = U.getCustomFontTypeface(mCatalogActivity);

		// Settings are read first because initCatalogViewPrms picks the grid column count from the
		// portrait and landscape values loaded here.
		updateSetting();
		initCatalogViewPrms();

		// The reply-count map is created once and kept across catalog reloads so increases can be
		// measured against earlier loads.
		if (arrUrl2ResCount == null) {
			arrUrl2ResCount = new HashMap<String, Integer>();
		}

		super.onCreate(savedInstanceState);
	}

	private View mRootView;
	private CatalogAdapter mCatalogAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Not attached here; the grid or list is added into this layout's frame later by
		// createGridView or createListView.
		mRootView = inflater.inflate(R.layout.catalog_fragment, container,
				false);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Tells the activity the fragment is ready; mRootView exists by now, so catalog views can
		// be added to it.
		mCatalogActivity.onFragmentCreated();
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

	/**
	 * Preference store opened in onCreate and reread by updateSetting.
	 */
	SharedPreferences mPreference;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Rotation changes screen size and the column setting to use, so both are recomputed and
		// an existing grid gets the new column count.
		initCatalogViewPrms();
	}

	/**
	 * Used only by createCatalogView to fetch saved thread-tab reply counts; when null, that
	 * lookup is skipped.
	 */
	public void setBoardData(BoardData boardData) {
		mBoardData = boardData;
	}

	/**
	 * Numeric settings are stored as strings and parsed, so a non-numeric value throws
	 * NumberFormatException. The privacy alpha converts a percentage with integer math, e.g. the
	 * default 20 gives 20 * 255 / 100 = 51.
	 */
	public void updateSetting() {

		// 透過率 (パーセントを0-255に換算)
		intCatalogPrivacyAlpha = Integer.parseInt(mPreference.getString(
				"commonPrivacyAlpha", "20")) * 255 / 100;
		strCatalogLongTapMode = mPreference.getString("controlCatalogLongTap",
				"menu");
		bolCatalogPullToRefresh = mPreference.getBoolean(
				"catalogPullToRefresh", true);
		bolCatalogFastScroll = mPreference
				.getBoolean("catalogFastScroll", false);
		bolCatalogThumbCrop = mPreference.getBoolean("catalogThumbCrop", true);
		bolGridViewResCountOnThumb = mPreference.getBoolean(
				"catalogGridViewResCountOnThumb", true);
		intGridViewTitleLength = Integer.parseInt(mPreference.getString(
				"catalogGridViewTitleLength", "4"));
		intGridViewTitleFontSize = Integer.parseInt(mPreference.getString(
				"catalogGridViewTitleFontSize", "14"));
		intGridViewPortraitColumns = Integer.parseInt(mPreference.getString(
				"catalogGridViewPortraitClmNum", "5"));
		intGridViewLandscapeColumns = Integer.parseInt(mPreference.getString(
				"catalogGridViewLandscapeClmNum", "7"));

		intListViewLineNum = Integer.parseInt(mPreference.getString(
				"catalogListViewLineNum", "7"));
		intListViewTitleLength = Integer.parseInt(mPreference.getString(
				"catalogListViewTitleLength", "4"));
		intListViewTitleFontSize = Integer.parseInt(mPreference.getString(
				"catalogListViewTitleFontSize", "14"));

	}

	/**
	 * Recomputes the action bar height, screen size and grid column count, and applies the column
	 * count to the grid if one exists.
	 */
	private void initCatalogViewPrms() {

		TypedValue tv = new TypedValue();

		// Reset first so a theme without the attribute yields 0 rather than a stale height.
		intActionBarHeightPx = 0;
		if (mCatalogActivity.getTheme().resolveAttribute(
				android.R.attr.actionBarSize, tv, true)) {
			intActionBarHeightPx = TypedValue.complexToDimensionPixelSize(
					tv.data, getResources().getDisplayMetrics());
		}

		intScreenWidthPx = U.getDisplayWidthPx(mCatalogActivity);
		intScreenHeightPx = U.getDisplayHeightPx(mCatalogActivity);

		// Orientations other than landscape, including undefined, fall back to the portrait column
		// count.
		int intConfigOrientation = getResources().getConfiguration().orientation;
		switch (intConfigOrientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			intGridViewColumns = intGridViewPortraitColumns;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			intGridViewColumns = intGridViewLandscapeColumns;
			break;
		default:
			intGridViewColumns = intGridViewPortraitColumns;
			break;
		}

		// The grid exists only after createGridView, so this is skipped on the first call from
		// onCreate.
		if (mGridView != null) {
			mGridView.setNumColumns(intGridViewColumns);
		}
	}

	/**
	 * Before replacing the data, each thread in the previous list records its reply count by URL,
	 * so the new rows can show how many replies were added. Counts saved for thread tabs of this
	 * board are written afterwards and win for the same URL. For example, a thread shown with 10
	 * replies that now has 15 displays +5.
	 */
	public void createCatalogView(ArrayList<CatalogThreadData> arrData) {

		// まず等しいカタログリンクから届いたレス数反映
		if (arrCatalogThreadList != null) {
			if (arrCatalogThreadList.size() > 0) {
				for (CatalogThreadData catalogThreadData : arrCatalogThreadList) {
					arrUrl2ResCount.put(catalogThreadData.strUrl,
							Integer.parseInt(catalogThreadData.strRes));
				}
			}
		} else {
			arrCatalogThreadList = new ArrayList<CatalogThreadData>();
		}

		// スレッドタブのレス数を反映
		if (mBoardData != null) {
			// The query object is closed right after the lookup; only the returned map is used.
			DatabaseQuery dbQuery = new DatabaseQuery(mCatalogActivity);
			HashMap<String, Integer> arrThreadTabUrl2ResList = dbQuery
					.getThreadTabUrl2ResListByBoardKey(mBoardData.strKey);
			dbQuery.close();
			for (Map.Entry<String, Integer> data : arrThreadTabUrl2ResList
					.entrySet()) {
				arrUrl2ResCount.put(data.getKey(), data.getValue());
			}
		}

		// Refilled in place rather than replaced, since the adapter holds this same list object.
		arrCatalogThreadList.clear();
		arrCatalogThreadList.addAll(arrData);

		// Both are removed because the previous view may have been of either type.
		removeGridView();
		removeListView();

		switch (intCatalogViewType) {
		// グリッドビュー
		case D.VAL.CATALOG.VIEW_TYPE.GRID_VIEW:
			createGridView();
			break;
		// リストビュー
		case D.VAL.CATALOG.VIEW_TYPE.LIST_VIEW:
			createListView();
			break;
		default:
			break;

		}
	}

	/**
	 * Swaps the rows without recording reply counts or rebuilding the view, so it relies on
	 * createCatalogView having already created the adapter.
	 */
	public void updateCatalogView(ArrayList<CatalogThreadData> arrData) {
		if (arrCatalogThreadList != null) {
			arrCatalogThreadList.clear();
			arrCatalogThreadList.addAll(arrData);
			mCatalogAdapter.notifyDataSetChanged();
		}
	}

	public PullToRefreshGridView mPullToRefreshGridView;

	private GridView mGridView;

	/**
	 * Builds a new adapter and pull-to-refresh grid around the shared list and adds it to the root
	 * frame; the caller removes any previous grid first.
	 */
	public void createGridView() {

		mCatalogAdapter = new CatalogAdapter(mCatalogActivity,
				arrCatalogThreadList);

		mPullToRefreshGridView = new PullToRefreshGridView(mCatalogActivity);
		// Pull-to-refresh is enabled at both ends or disabled entirely, according to the
		// preference.
		mPullToRefreshGridView
				.setMode(bolCatalogPullToRefresh ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.DISABLED);
		mPullToRefreshGridView.setShowIndicator(false);
		mPullToRefreshGridView.setAdapter(mCatalogAdapter);

		mPullToRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

					@Override
					public void onRefresh(PullToRefreshBase<GridView> refreshView) {

						// Clears the last-updated label and asks the activity to reload the
						// catalog; the spinner keeps showing until onRefreshComplete is called.
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel("");

						mCatalogActivity.getCatalogData(false);

					}

				});

		// The wrapper's inner GridView, which receives the layout and listener settings below.
		mGridView = mPullToRefreshGridView.getRefreshableView();

		mGridView.setNumColumns(intGridViewColumns);
		mGridView.setVerticalSpacing(0);
		// No vertical gap between rows and a 5 dp gap between columns.
		mGridView.setHorizontalSpacing(U.dpi2px(mCatalogActivity, 5));


		mGridView.setDrawSelectorOnTop(true);
		
		mGridView.setSelector(U.getBackgroundSelectorByThemeKey(strThemeKey));

		mGridView.setFastScrollEnabled(bolCatalogFastScroll);
		mGridView.setFastScrollAlwaysVisible(false);
		// Grid positions match list indices directly, since the grid has no header row.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int intPosition, long id) {

				mCatalogActivity.createThreadIntent(
						arrCatalogThreadList.get(intPosition).strUrl,
						arrCatalogThreadList.get(intPosition).strTitle,
						arrCatalogThreadList.get(intPosition).strRes,
						arrCatalogThreadList.get(intPosition).strSrc);

			}

		});
		// Returning true consumes the long press so no normal click follows.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int intPosition, long id) {
				actionLongTap(intPosition);
				return true;
			}

		});

		FrameLayout layout = (FrameLayout) mRootView
				.findViewById(R.id.idCatalogFragmentFrameLayoutRoot);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// Adds 15 px of horizontal margin on each side of the grid; the list gets none.
		lp.setMargins(15, 0, 15, 0);
		layout.addView(mPullToRefreshGridView, lp);

	}

	@Override
	public void onClickContextRefuse(int intItemPosition) {
		mCatalogActivity
				.refuseThreadData(arrCatalogThreadList.get(intItemPosition));
	}

	@Override
	public void onClickContextDel(int intItemPosition) {
		mCatalogActivity.createDelDialog(arrCatalogThreadList.get(intItemPosition));
	}

	@Override
	public void onClickContextAddTab(int intItemPosition) {
		mCatalogActivity.addTabThreadData(arrCatalogThreadList.get(intItemPosition));
	}

	/**
	 * Detaches the grid from the layout but keeps the field references, so later calls such as
	 * refreshView still reach the detached grid.
	 */
	public void removeGridView() {
		if (mPullToRefreshGridView != null) {
			FrameLayout layout = (FrameLayout) mRootView
					.findViewById(R.id.idCatalogFragmentFrameLayoutRoot);
			layout.removeView(mPullToRefreshGridView);
		}
	}

	public PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;

	// リストビュー
	public void createListView() {

		// Same construction as the grid, but the inner view is a ListView with no custom spacing
		// or margins.
		mCatalogAdapter = new CatalogAdapter(mCatalogActivity,
				arrCatalogThreadList);

		mPullToRefreshListView = new PullToRefreshListView(mCatalogActivity);

		// プルトゥリフレッシュ
		mPullToRefreshListView
				.setMode(bolCatalogPullToRefresh ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.DISABLED);
		mPullToRefreshListView.setShowIndicator(false);
		mPullToRefreshListView.setAdapter(mCatalogAdapter);

		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
						// Asks the activity to reload and clears the last-updated label; the order
						// differs from the grid version but both steps run.
						mCatalogActivity.getCatalogData(false);

						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel("");
						
					}

				});
		// The inner ListView that receives the selector, fast-scroll and listener settings below.
		mListView = mPullToRefreshListView.getRefreshableView();

		mListView.setSelector(U.getBackgroundSelectorByThemeKey(strThemeKey));
		
		mListView.setDrawSelectorOnTop(true);

		mListView.setFastScrollEnabled(bolCatalogFastScroll);
		mListView.setFastScrollAlwaysVisible(false);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int intPosition, long id) {

				// The pull-to-refresh list puts a header row at position 0, so one is subtracted
				// to get the list index.
				mCatalogActivity.createThreadIntent(
						arrCatalogThreadList.get(intPosition - 1).strUrl,
						arrCatalogThreadList.get(intPosition - 1).strTitle,
						arrCatalogThreadList.get(intPosition - 1).strRes,
						arrCatalogThreadList.get(intPosition - 1).strSrc);

			}

		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int intPosition, long id) {
				// Same one-row header offset as the click handler above.
				actionLongTap(intPosition - 1);
				return true;
			}

		});

		FrameLayout layout = (FrameLayout) mRootView
				.findViewById(R.id.idCatalogFragmentFrameLayoutRoot);
		layout.addView(mPullToRefreshListView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

	}

	/**
	 * Detaches the list but, like removeGridView, keeps the field references.
	 */
	public void removeListView() {
		if (mPullToRefreshListView != null) {
			FrameLayout layout = (FrameLayout) mRootView
					.findViewById(R.id.idCatalogFragmentFrameLayoutRoot);
			layout.removeView(mPullToRefreshListView);
		}
	}

	/**
	 * Each mode is tested separately and "none" does nothing. "menu" opens the context dialog with
	 * the position under "intItemPosition" and this fragment as target. The other modes pass the
	 * thread straight to the activity.
	 */
	private void actionLongTap(int intPosition) {

		if (strCatalogLongTapMode.equals("none")) {
		}
		if (strCatalogLongTapMode.equals("menu")) {
			DialogFragment fragment = new CatalogContextDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("intItemPosition", intPosition);
			fragment.setArguments(bundle);
			fragment.setTargetFragment(this, 0);
			fragment.show(getFragmentManager(),
					CatalogContextDialogFragment.class.getSimpleName());
		}
		if (strCatalogLongTapMode.equals("ng")) {
			mCatalogActivity
					.refuseThreadData(arrCatalogThreadList.get(intPosition));
		}
		if (strCatalogLongTapMode.equals("del")) {
			mCatalogActivity.createDelDialog(arrCatalogThreadList
					.get(intPosition));
		}
		if (strCatalogLongTapMode.equals("add")) {
			mCatalogActivity.addTabThreadData(arrCatalogThreadList
					.get(intPosition));
		}

	}

	/**
	 * Rereads the settings, recomputes sizes and applies refresh mode and fast scroll to whichever
	 * views exist; invalidateViews makes visible rows rebind with the new values. The theme key
	 * and font are read only in onCreate, so they are not refreshed here.
	 */
	public void refreshView() {

		updateSetting();
		initCatalogViewPrms();

		if (mPullToRefreshGridView != null) {
			mPullToRefreshGridView.setMode(bolCatalogPullToRefresh ? PullToRefreshBase.Mode.BOTH
					: PullToRefreshBase.Mode.DISABLED);
		}
		if (mGridView != null) {
			mGridView.invalidateViews();
			mGridView.setFastScrollEnabled(bolCatalogFastScroll);
		}
		if (mPullToRefreshListView != null) {
			mPullToRefreshListView.setMode(bolCatalogPullToRefresh ? PullToRefreshBase.Mode.BOTH
					: PullToRefreshBase.Mode.DISABLED);
		}
		if (mListView != null) {
			mListView.invalidateViews();
			mListView.setFastScrollEnabled(bolCatalogFastScroll);
		}
	}

	/**
	 * Takes effect at the next createCatalogView; the current view is not rebuilt.
	 */
	public void setViewModeSwitch(int intViewType) {
		intCatalogViewType = intViewType;
	}

	/**
	 * Ends the refreshing state on whichever pull-to-refresh wrapper has been built.
	 */
	public void onRefreshComplete() {
		if (mPullToRefreshGridView != null) {
			mPullToRefreshGridView.onRefreshComplete();
		}
		if (mPullToRefreshListView != null) {
			mPullToRefreshListView.onRefreshComplete();

		}
	}

	/**
	 * Rebinds visible rows so the new alpha and text color show at once.
	 */
	public void setSwitchPrivacyMode(boolean bolPrivacy) {
		bolCatalogPrivacy = bolPrivacy;
		if (mGridView != null) {
			mGridView.invalidateViews();
		}
		if (mListView != null) {
			mListView.invalidateViews();
		}
	}

	// カタログビューを先頭に移動
	public void setSelectionFirst() {
		// Jumps both views to the first item; a view that was never built is skipped.
		if (mGridView != null) {
			mGridView.setSelection(0);
		}
		if (mListView != null) {
			mListView.setSelection(0);
		}
	}

	// カタログビューを前の画面表示分に移動
	public void setSelectionPrevAtScreen() {
		// Moves back about one screen but keeps one row of overlap: first - (last - first) +
		// columns, e.g. first 40, last 74, 5 columns gives 40 - 34 + 5 = 11.
		if (mGridView != null) {
			int intFirstVisiblePosition = mGridView.getFirstVisiblePosition();
			int intLastVisiblePosition = mGridView.getLastVisiblePosition();
			int intBetweenVisiblePosition = intLastVisiblePosition
					- intFirstVisiblePosition;
			int intMoveSelection = (intFirstVisiblePosition - intBetweenVisiblePosition)
					+ intGridViewColumns;
			mGridView.setSelection(intMoveSelection);
		}
		if (mListView != null) {
			// Keeps the current first row but places it near the bottom, offset by the display
			// height minus that row, the action bar and 40 dp, which pulls the previous screen
			// into view.
			mListView.setSelectionFromTop(
					mListView.getFirstVisiblePosition(),
					U.getDisplayHeightPx(mCatalogActivity)
							- mListView.getChildAt(0).getHeight()
							- intActionBarHeightPx - U.dpi2px(mCatalogActivity, 40));
		}
	}

	// カタログビューを次の画面表示分に移動
	public void setSelectionNextAtScreen() {
		// The last visible item becomes the top of the view, so paging forward keeps one row in
		// common.
		if (mGridView != null) {
			int intMoveSelection = mGridView.getLastVisiblePosition();
			mGridView.setSelection(intMoveSelection);
		}
		if (mListView != null) {
			int intMoveSelection = mListView.getLastVisiblePosition();
			mListView.setSelection(intMoveSelection);
		}
	}

}
