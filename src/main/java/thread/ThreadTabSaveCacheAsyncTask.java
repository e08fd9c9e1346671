/*
 * Writes one thread's raw HTML into the local database cache on a background thread. The caller
 * passes the context, number, URL, update value and HTML through setArgument before execute;
 * doInBackground opens a DatabaseQuery, inserts the row, closes the query and returns true
 * whenever the insert returns normally.
 */
package thread;

import android.content.Context;
import android.os.AsyncTask;

import database.DatabaseQuery;

import utility.U;

public class ThreadTabSaveCacheAsyncTask extends AsyncTask<Void, Integer, Boolean> {
	private boolean bolDebug = false;
	private String strClassName = ThreadTabSaveCacheAsyncTask.class.getSimpleName();

	private Context mContext;

	private int intNo;
	private String strUrl;
	private int intUpdate;
	private String strRawHtml;

	public void setArgument(Context context, int intNo, String strUrl, int intUpdate, String strRawHtml) {
		mContext = context;
		this.intNo = intNo;
		this.strUrl = strUrl;
		this.intUpdate = intUpdate;
		this.strRawHtml = strRawHtml;
	}

	@Override
    protected void onPreExecute() {
    }

	@Override
	protected Boolean doInBackground(Void... arg) {
		U.log(strClassName, "doInBackground()", bolDebug);

		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		dbQuery.insertThreadCache(intNo, strUrl, intUpdate, strRawHtml);
		dbQuery.close();

		return true;
	}

	@Override
    protected void onPostExecute(Boolean bolResult) {
    }

	@Override
	protected void onCancelled() {
	}
}
