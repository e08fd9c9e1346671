/*
 * Shows the license texts of bundled libraries as a list, one row per text file read from the
 * app's assets. onAttach stores the activity. onActivityCreated then reads each asset through
 * getStringAssets using that activity, wraps each text in a LicenseData and hands the list to
 * CustomAdapter. CustomAdapter inflates a row layout and puts the text in its TextView.
 */
package common;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.database.SQLException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class LicenseFragment extends ListFragment {
	private Activity mParentActivity;
	private boolean bolDebug = false;																		//!< デバッグフラグ
	private String strClassName = LicenseFragment.class.getSimpleName();									//!< クラス名(デバッグ用)

	public LicenseFragment() {
		U.log(strClassName,"constructor()", bolDebug);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Each entry is read synchronously on the UI thread; an asset that cannot be read yields
		// an empty string and therefore an empty row.
		String[] arrLicenseText = {
				this.getStringAssets("license_DragSortListView.txt"),
				this.getStringAssets("license_PullToRefresh.txt"),
				this.getStringAssets("license_Picasso.txt"),
				this.getStringAssets("license_TouchGallery.txt"),
				this.getStringAssets("licence_jsoup.txt"),
				this.getStringAssets("license_DevsmartLib.txt"),
				this.getStringAssets("license_DragSortListView.txt"),
				this.getStringAssets("license_Glide.txt"),
				this.getStringAssets("license_Volley.txt")
		};

		List<LicenseData> arrItems = new ArrayList<>();
		for(String strLicenseText:arrLicenseText) {
			LicenseData licenseData = new LicenseData();
			licenseData.setTextData(strLicenseText);
			arrItems.add(licenseData);
		}

		CustomAdapter customAdapter = new CustomAdapter(getActivity(), 0, arrItems);
		setListAdapter(customAdapter);
	}

	@Override
	public void onAttach(Activity activity) {
		// 呼び出し元ActivityをFragment内で保持
		mParentActivity = activity;
		// mParentActivity is set before onActivityCreated runs, and getStringAssets relies on it
		// to reach the assets.
		super.onAttach(activity);
	}

	/**
	 * Reads the whole asset line by line and returns it with every line ending in a newline, the
	 * last one included. Any exception is printed and the text read so far is discarded, so the
	 * method returns an empty string.
	 */
	private String getStringAssets(String strFileName) {
		String strText ="";
		InputStream inputStream = null;
		BufferedReader bufferedReader = null;

		try {
			inputStream = mParentActivity.getAssets().open(strFileName);
			if (inputStream != null) {
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				String line = "";
				StringBuilder stringBuilder = new StringBuilder();
				while( (line = bufferedReader.readLine()) != null ) {
					stringBuilder.append(line + "\n");
				}
				strText = stringBuilder.toString();
			}
		}catch (IOException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The reader and the stream are closed in the finally block, so they are released on
			// both success and failure.
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return strText;
	}

	/**
	 * Holds one license text for one list row.
	 */
	class LicenseData {
		private String mTextData;

		// ライセンスのテキストをセット
		public void setTextData(String text) {
			mTextData = text;
		}

		// ライセンスのテキストを取り出す
		public String getTextData() {
			return mTextData;
		}
	}

	public class CustomAdapter extends ArrayAdapter<LicenseData> {
		private LayoutInflater mLayoutInflater;
		/**
		 * resourceId 0 is passed because getView inflates its own row layout instead of using
		 * ArrayAdapter's default.
		 */
		public CustomAdapter(Context context, int resourceId, List<LicenseData> objects) {
			super(context, resourceId, objects);
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LicenseData item = getItem(position);

			// A recycled row is reused as it is; only a new row is inflated, and with no parent,
			// so no layout params from the list are applied.
			if (null == convertView) {
				convertView = mLayoutInflater.inflate(R.layout.license_listview_item, null);
			}

			TextView textView = (TextView) convertView.findViewById(R.id.idLicenseListViewItemText);
			textView.setText(item.getTextData());
			return convertView;
		}
	}
}
