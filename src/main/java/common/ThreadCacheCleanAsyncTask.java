/*
 * Clears the thread cache held in the database on a background thread and then tells the listener
 * on the UI thread. setArgument must provide the listener and Context before execute, since
 * doInBackground and onPostExecute use them.
 */
package common;

import android.content.Context;
import android.os.AsyncTask;

import database.DatabaseQuery;

import utility.U;

//---------- スレッドキャッシュ削除タスク ----------
public class ThreadCacheCleanAsyncTask extends AsyncTask<Void,Integer,String>{
	private boolean bolDebug=false;																			//!< デバッグフラグ
	private String strClassName=ThreadCacheCleanAsyncTask.class.getSimpleName();							//!< クラス名(デバッグ用)
	private ThreadCacheCleanAsyncTaskListener mCallback;													//!< コールバック
	private Context mContext;																				//!< Context
	
	//---------- コールバック ----------
	public interface ThreadCacheCleanAsyncTaskListener{
		public void onFinishThreadCacheCleanAsyncTask();
	}
	
	//---------- 引数セット ----------
	public void setArgument(ThreadCacheCleanAsyncTaskListener callback, Context context){
		mCallback=callback;
        mContext=context;
	}
	
	//---------- 開始前の準備 ----------
	@Override
    protected void onPreExecute(){
		U.log(strClassName,"onPreExecute()",bolDebug);
    }
	
	//---------- 処理のキャンセル ----------
	@Override
    protected void onCancelled(){
        ;
    }
	
	//---------- バックグラウンド処理 ----------
	@Override
	protected String doInBackground(Void... params){
		// A new DatabaseQuery is created on the worker thread for each run, which keeps the
		// database work off the UI thread.
		DatabaseQuery dbQuery=new DatabaseQuery(mContext);
		dbQuery.clearThreadCache();
		 //----- 処理終了 -----
        return "";
	}
	
	//---------- 終了後にコールバック ----------
	@Override
    protected void onPostExecute(String strResultMsg){
		// Called only when the task completes; a cancelled task goes to onCancelled instead, which
		// does nothing, so the listener is not notified.
		mCallback.onFinishThreadCacheCleanAsyncTask();
    }
}
