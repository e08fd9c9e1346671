/*
 * Deletes the regular files directly inside the picasso-cache and image_manager_disk_cache folders
 * of the app cache directory on a background thread, then notifies the listener on the UI thread.
 * setArgument must supply the listener and Context before execute, because doInBackground reads
 * mContext and onPostExecute calls mCallback. Deletion here is unconditional, unlike the
 * size-checked ImageCacheCleanService.
 */
package common;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import utility.U;

//---------- 画像キャッシュ削除タスク ----------
public class ImageCacheCleanAsyncTask extends AsyncTask<Void,Integer,String>{
	private boolean bolDebug=false;																			//!< デバッグフラグ
	private String strClassName=ImageCacheCleanAsyncTask.class.getSimpleName();								//!< クラス名(デバッグ用)
	private ImageCacheCleanAsyncTaskListener mCallback;														//!< コールバック
	private Context mContext;																				//!< Context
	
	//---------- コールバック ----------
	public interface ImageCacheCleanAsyncTaskListener{
		public void onFinishImageCacheCleanAsyncTask();
	}
	
	//---------- 引数セット ----------
	public void setArgument(ImageCacheCleanAsyncTaskListener callback, Context context){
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
		// Runs on the worker thread, so the file I/O stays off the UI thread; the empty string
		// returned is not used by onPostExecute.
		deleteCache();		//現在のキャッシュを削除
		
		 //----- 処理終了 -----
        return "";
	}
	
	//---------- 終了後にコールバック ----------
	@Override
    protected void onPostExecute(String strResultMsg){
		// Runs on the UI thread after doInBackground, even when some deletions failed, because
		// delete results are ignored.
		mCallback.onFinishImageCacheCleanAsyncTask();
    }
	
	//-------------------- ファイルキャッシュを削除 --------------------
	private void deleteCache(){
		//----- まず削除対象のFIleをリストアップ -----
		ArrayList<String> arrFilePath=new ArrayList<String>();	//削除対象
		
		File fileTarget;
		File files[];
		
		int i;
		
		//----- Picassoのキャッシュディレクトリ -----
		fileTarget=new File(mContext.getCacheDir().toString()+"/picasso-cache");
		// listFiles returns null when the folder does not exist or cannot be read, so a missing
		// cache folder is simply skipped.
		files=fileTarget.listFiles();
		if(files!=null){
			for(i=0;i<files.length;i++){
				// Only files are collected; subfolders and their contents are left in place.
				if(files[i].isFile()){
					arrFilePath.add(files[i].getPath());
				}
			}
		}
		
		//----- image_manager_disk_cacheディレクトリ -----
		fileTarget=new File(mContext.getCacheDir().toString()+"/image_manager_disk_cache");
		files=fileTarget.listFiles();
		if(files!=null){
			for(i=0;i<files.length;i++){
				if(files[i].isFile()){
					arrFilePath.add(files[i].getPath());
				}
			}
		}
		
		//----- ファイル削除 -----
		String strFilePath;
		for(Iterator<String> arrIt=arrFilePath.iterator();arrIt.hasNext();){
			strFilePath=arrIt.next().toString();
			File file=new File(strFilePath);
			// The boolean result is ignored, so a file that cannot be deleted stays without any
			// report.
			file.delete();
		}
	}
}
