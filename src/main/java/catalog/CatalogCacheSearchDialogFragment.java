/*
 * Shows a full-screen dialog where the user types a keyword, runs CatalogCacheSearchAsyncTask
 * against the URL of the board named in the arguments, and lists the threads it returns.
 * onCreateDialog builds the views and listeners. The submit click locks the input and shows a
 * spinner; onCatalogCacheSearchAsyncTaskFinished unlocks it and refills arrThreadList, the same
 * list the inner adapter renders. Tapping a row hands that row's data to
 * CatalogActivity.createThreadIntent. Display settings come from setSetting(), and the theme key
 * falls back to the stored preference when it was not set.
 */
package catalog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import board.BoardData;

import database.DatabaseQuery;

import java.util.ArrayList;

import jp.zallatro.futabaviewer.CatalogActivity;
import jp.zallatro.futabaviewer.R;

import utility.D;
import utility.U;

/**
 * Implements the search task's listener so the task can report back here. The hosting activity
 * must be a CatalogActivity, because onCreateDialog casts to it.
 */
public class CatalogCacheSearchDialogFragment extends DialogFragment implements
CatalogCacheSearchAsyncTask.CatalogCacheSearchAsyncTaskListener{
	/**
	 * onCreateDialog reads this key from getArguments(), so the fragment must be given an
	 * arguments bundle that contains it.
	 */
	public final static String BOARD_KEY = "strBoardKey";

	private boolean bolDebug = false;
	private String strClassName = CatalogCacheSearchDialogFragment.class.getSimpleName();

	private ListViewAdapter mAdapter;
	/**
	 * Shared by reference with mAdapter and read by the item click listener. It is only cleared
	 * and refilled, never replaced, so both always see the current results.
	 */
	private ArrayList<CatalogCacheThreadData> arrThreadList;

	private String strThemeKey;
	private Typeface typeFace;
	private boolean bolPrivacy;
	private int intPrivacyAlpha;
	private boolean bolThumbCrop;
	private CatalogActivity mCatalogActivity;

	private String strBoardKey;
	private EditText edtKeyword;
	private ImageButton btnSubmit;
	private ProgressBar prgWaiting;
	private ListView lstResult;

	public CatalogCacheSearchDialogFragment(){
		U.log(strClassName, "constructor()", bolDebug);
	}

	/**
	 * Stores the settings ListViewAdapter.getView reads. Fields left unset keep Java defaults: no
	 * custom typeface, privacy off, alpha 0 and fit-center thumbnails.
	 */
	public void setSetting(String strThemeKey, Typeface typeFace,
			boolean bolPrivacy, int intPrivacyAlpha, boolean bolThumbCrop){
		this.strThemeKey = strThemeKey;
		this.typeFace = typeFace;
		this.bolPrivacy = bolPrivacy;
		this.intPrivacyAlpha = intPrivacyAlpha;
		this.bolThumbCrop = bolThumbCrop;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		arrThreadList = new ArrayList<CatalogCacheThreadData>();
		mCatalogActivity = (CatalogActivity)getActivity();
		strBoardKey = getArguments().getString(BOARD_KEY);
		DatabaseQuery dbQuery = new DatabaseQuery(getActivity());
		// The board row is looked up once here and captured by the submit listener, which sends
		// its strUrl to the search task.
		final BoardData boardData = dbQuery.getBoardDataByKey(strBoardKey);
		dbQuery.close();

		SharedPreferences mPreference = getActivity()
				.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// This local theme key picks the window background. The rows use the field passed to
		// setSetting(), and fall back to this key when setSetting() was not called.
		String strThemeKey = mPreference.getString("designTheme", "default");
		if(this.strThemeKey == null) this.strThemeKey = strThemeKey;

		LayoutInflater factory = getActivity().getLayoutInflater();
		View view = factory.inflate(R.layout.catalog_cache_search_dialog, null, false);

		LinearLayout llWindow = (LinearLayout)view.findViewById(R.id.idCatalogCacheSearchDialogWindow);
		llWindow.setBackgroundResource(U.getBackgroundThreadContextRscIdByThemeKey(strThemeKey));
		edtKeyword = (EditText)view.findViewById(R.id.idCatalogCacheSearchEditText);
		btnSubmit = (ImageButton)view.findViewById(R.id.idCatalogCacheSearchSubmitButton);
		// The listener uses prgWaiting, which is assigned below. That is fine because a click
		// cannot happen before onCreateDialog returns.
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String strKeyword = edtKeyword.getEditableText().toString();
				// Trims ASCII whitespace first, then turns full-width spaces into ASCII ones. For
				// example, two full-width spaces become two spaces, and the next check returns
				// because nothing is left once spaces are removed.
				strKeyword = strKeyword.trim().replace("　", " ");
				if(strKeyword.replace(" ", "").length() == 0) return;

				// Locks the input and swaps the button for the spinner so a second search cannot
				// start until onCatalogCacheSearchAsyncTaskFinished reverses all three.
				edtKeyword.setEnabled(false);
				btnSubmit.setVisibility(View.GONE);
				prgWaiting.setVisibility(View.VISIBLE);

				CatalogCacheSearchAsyncTask task = new CatalogCacheSearchAsyncTask();
				task.setArgument(CatalogCacheSearchDialogFragment.this,
						getActivity(), boardData.strUrl, strKeyword);
				task.execute();
			}
		});

		prgWaiting = (ProgressBar)view.findViewById(R.id.idCatalogCacheSearchWaitingProgressbar);
		lstResult = (ListView)view.findViewById(R.id.idCatalogCacheSearchResultListView);
		lstResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int intPosition, long longId) {
				// The position indexes arrThreadList directly, which matches the adapter because
				// the adapter renders that same list. The reply count is passed as a string.
				mCatalogActivity.createThreadIntent(
						arrThreadList.get(intPosition).strUrl,
						arrThreadList.get(intPosition).strTitle,
						String.valueOf(arrThreadList.get(intPosition).intRes),
						arrThreadList.get(intPosition).strThumbUrl);
			}
		});
		lstResult.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int intPosition, long longId) {

				// Returning true consumes the long press, so it does nothing and no click follows.
				return true;
			}
		});
		// カスタムアダプターの生成と登録
		mAdapter = new ListViewAdapter(getActivity(), arrThreadList);
		lstResult.setAdapter(mAdapter);

		// Create the dialog
		Dialog dialog = new Dialog(getActivity());
		// requestFeature has to come before setContentView, since Android rejects window features
		// requested after content is set.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
									WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.setContentView(view);
		// A transparent window background and match-parent layout let the inflated layout's own
		// themed background fill the screen.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable
														(Color.TRANSPARENT));
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
									 WindowManager.LayoutParams.MATCH_PARENT);
		return dialog;

	}

	/**
	 * An inner class, so getView can read the outer fragment's theme key, typeface, privacy and
	 * crop settings.
	 */
	public class ListViewAdapter extends BaseAdapter{
		private Context mContext;
		private LayoutInflater mLayoutInflater = null;
		private ArrayList<CatalogCacheThreadData> arrList;

		public ListViewAdapter(Context context, ArrayList<CatalogCacheThreadData> arrResultList){
			mContext = context;
			arrList = arrResultList;
			this.mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return arrList.size();
		}

		@Override
		public Object getItem(int intPosition) {
			return arrList.get(intPosition);
		}

		@Override
		public long getItemId(int intPosition) {
			return intPosition;
		}

		@Override
		public View getView(int intPosition, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A row is inflated and its children cached in a ViewHolder tag only when no recycled
			// view is given. Scale type and typeface are applied only here, so changes made after
			// rows exist reach only newly inflated rows.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.catalog_cache_search_listview_item, null);

				holder = new ViewHolder();
				holder.txvCalender = (TextView)convertView.findViewById(R.id.idCatalogCacheSearchListItemCalender);
				holder.imvThumb = (ImageView)convertView.findViewById(R.id.idCatalogCacheSearchListItemThumb);
				holder.txvTitle = (TextView)convertView.findViewById(R.id.idCatalogCacheSearchListItemTitle);
				holder.txvRes = (TextView)convertView.findViewById(R.id.idCatalogCacheSearchListItemRes);
				holder.txvDate = (TextView)convertView.findViewById(R.id.idCatalogCacheSearchListItemDate);

				holder.imvThumb.setScaleType(bolThumbCrop?ImageView.ScaleType.CENTER_CROP:ImageView.ScaleType.FIT_CENTER);
				if(typeFace != null){
					holder.txvCalender.setTypeface(typeFace);
					holder.txvTitle.setTypeface(typeFace);
					holder.txvRes.setTypeface(typeFace);
					holder.txvDate.setTypeface(typeFace);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// TextViewにテキストを設定する
			holder.txvCalender.setText(arrList.get(intPosition).strCalender);
			holder.txvCalender.setTextColor(bolPrivacy? U.getTextColorPrivacyByThemeKey(strThemeKey) : U.getTextColorPrimaryByThemeKey(strThemeKey));
			holder.txvCalender.setBackgroundColor(U.getBackgroundColorCatalogResVisitByThemeKey(strThemeKey));
			// strCalender must be non-null. An empty value hides the label with GONE so it takes
			// no space.
			if(arrList.get(intPosition).strCalender.length() > 0)
				holder.txvCalender.setVisibility(View.VISIBLE);
			else holder.txvCalender.setVisibility(View.GONE);

			// An empty thumbnail URL loads the bundled no-thumbnail drawable instead. strThumbUrl
			// must be non-null.
			if(arrList.get(intPosition).strThumbUrl.length() > 0)
				U.setImageLoader(mContext, arrList.get(intPosition).strThumbUrl, holder.imvThumb);
			else U.setImageLoader(mContext, R.drawable.cmn_no_thumb, holder.imvThumb);

			// Alpha is set on every bind, not only when privacy is on, so a recycled view never
			// keeps a dimmed value from an earlier row.
			if(bolPrivacy) holder.imvThumb.setImageAlpha(intPrivacyAlpha);
			else holder.imvThumb.setImageAlpha(D.VAL.COMMON.IMAGE_NORMAL_ALPHA);

			// Only the theme key "black" gets a transparent thumbnail background; every other key,
			// including "default", gets white.
			holder.imvThumb.setBackgroundColor(strThemeKey.equals("black") ? Color.TRANSPARENT : Color.WHITE);

			holder.txvTitle.setText(arrList.get(intPosition).strTitle);
			holder.txvTitle.setTextColor(bolPrivacy? U.getTextColorPrivacyByThemeKey(strThemeKey) : U.getTextColorPrimaryByThemeKey(strThemeKey));
			// Appends a fixed suffix to the count, so 12 shows as "12" followed by that suffix.
			holder.txvRes.setText(arrList.get(intPosition).intRes + "レス");
			holder.txvRes.setTextColor(bolPrivacy? U.getTextColorPrivacyByThemeKey(strThemeKey) : U.getTextColorPrimaryByThemeKey(strThemeKey));
			holder.txvDate.setText(arrList.get(intPosition).strDate);
			holder.txvDate.setTextColor(bolPrivacy? U.getTextColorPrivacyByThemeKey(strThemeKey) : U.getTextColorPrimaryByThemeKey(strThemeKey));

			return convertView;
		}

		private class ViewHolder {
			public TextView txvCalender;
			public ImageView imvThumb;
			public TextView txvTitle;
			public TextView txvRes;
			public TextView txvDate;
		}

	}

	@Override
	public void onCatalogCacheSearchAsyncTaskFinished(
			ArrayList<CatalogCacheThreadData> arrThreadData, String strErrMsg) {
		// strErrMsg and arrThreadData must be non-null. An error is toasted, but the list is still
		// replaced with whatever arrThreadData holds, so an empty result clears the old rows.
		if(strErrMsg.length() > 0) U.toast(strErrMsg, getActivity());
		edtKeyword.setEnabled(true);
		btnSubmit.setVisibility(View.VISIBLE);
		prgWaiting.setVisibility(View.GONE);
		// Clearing and refilling in place, then notifying, keeps mAdapter and the click listener
		// on the same list object.
		arrThreadList.clear();
		arrThreadList.addAll(arrThreadData);
		mAdapter.notifyDataSetChanged();
	}

}
