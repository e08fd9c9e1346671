/*
 * Prepares a local copy of an image for sharing. It makes sure a save directory exists and reuses
 * the file if it is already there; otherwise it copies the image from Picasso's disk cache or
 * downloads it from the URL. It then hands the saved path or an error message to the listener. The
 * helpers pass data through fields and must run in order: isSaveDirReady sets strSaveDir,
 * isFileExist builds strImagePath from it, isCacheExist sets strCachePath for copy, and
 * onPostExecute reads strImagePath or strSysMsg. setArgument must be called before execute.
 */
package common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;

import utility.U;

//---------- 画像保存タスク ----------
public class ImageShareAsyncTask extends AsyncTask<Void,Integer,Boolean>{
	private boolean bolDebug=false;																			//!< デバッグフラグ
	private String strClassName=ImageShareAsyncTask.class.getSimpleName();									//!< クラス名(デバッグ用)
	private ImageShareAsyncTaskListener mCallback=null;														//!< コールバック
	private Activity mActivity;																				//!< Activity
	private Context mContext;																				//!< Context
	
	//---------- メッセージ ----------
	private String strSysMsg="";																			//!< システムメッセージ
	
	//---------- 保存ファイル ----------
	private String strImageUrl="";																			//!< 画像URL
	private String strFileName="";																			//!< ファイル名
	private String strSaveDir="";																			//!< 保存先ディレクトリ
	private String strCachePath="";																			//!< Picassoのキャッシュパス
	private String strImagePath="";																			//!< ファイルパス
	
	//---------- 画像保存 ----------
	private URL url;
	private URLConnection urlConnection;
	private InputStream inputStream;
	private BufferedInputStream inputStreamBuffered;
	/**
	 * Timeouts are in milliseconds: 5 seconds between reads and 30 seconds to connect.
	 */
	private final int TIMEOUT_READ=5000;
	private final int TIMEOUT_CONNECT=30000;
	private final int BUFFER_SIZE=1024;
	/**
	 * Reused for every read in writeImage, holding up to BUFFER_SIZE bytes per chunk.
	 */
	private byte[] byteBuffer=new byte[BUFFER_SIZE];
	private File fileOutput;
	private FileOutputStream fileOutputStream;
	
	//---------- コールバック ----------
	public interface ImageShareAsyncTaskListener{
		public void recieveShareAlert(String strAlertMessage);
		public void recieveSharePath(String strSharePath);
	}
	
	//---------- Constructor ----------
	public ImageShareAsyncTask(){
		;
	}
	
	//---------- 引数セット ----------
	public void setArgument(ImageShareAsyncTaskListener callback, Activity activity, Context context, String strUrl){
		mCallback=callback;
        mActivity=activity;
        mContext=context;
        
		strImageUrl=strUrl;
	}
	
	//---------- 開始前の準備 ----------
	@Override
    protected void onPreExecute(){
		U.log(strClassName,"onPreExecute()",bolDebug);
    }
	
	//---------- バックグラウンド処理 ----------
	@Override
    protected Boolean doInBackground(final Void... unused){
		//----- 保存先ディレクトリ取得(なければ作成) -----
		if(!isSaveDirReady()){
			// A failure here sets the message later passed to recieveShareAlert and skips every
			// other step.
			strSysMsg="一時保存先が利用できませんでした";
			return false;
		}
	
		//----- PicassoのCacheにあるか判断 -----
		if(isCacheExist()){
			//----- 保存先にファイルが既にあれば処理中断 -----
			if(!isFileExist()){
				if(!copy()){
					strSysMsg="ファイルのコピーに失敗しました";
					return false;
				}
			}
		}else{
			//----- 保存先にファイルが既にあれば処理中断 -----
			if(!isFileExist()){
				if(!save()){
					strSysMsg="ファイルの取得に失敗しました";
					return false;
				}
			}
		}
		return true;
    }
	
	//---------- 処理のキャンセル ----------
	@Override
    protected void onCancelled(){
		U.log(strClassName,"onCancelled()",bolDebug);
    }
	
	//---------- 終了後にコールバック ----------
	@Override
    protected void onPostExecute(Boolean bolResult){
		U.log(strClassName,"onPostExecute()",bolDebug);
		
		//----- 成功ならshareする -----
		if(bolResult){
			// strImagePath was filled in by isFileExist during doInBackground.
			mCallback.recieveSharePath(strImagePath);
		}else{
			mCallback.recieveShareAlert(strSysMsg);
		}
    
    }
	
	//---------- PicassoのCacheにあるか判断 --------- 
	private boolean isCacheExist(){
		// U computes the cache location from the activity and the URL; the path is kept in a field
		// for copy.
		strCachePath=U.getPicassoCachePath(mActivity,strImageUrl);		//キャッシュ格納先のパスを取得
		
		File file=new File(strCachePath);
		if(file.isFile()){
			return true;
		}
		return false;
	}
	
	//---------- 一時保存ディレクトリを確認、無ければ作成 --------- 
	private boolean isSaveDirReady(){
		SharedPreferences mPreference=mContext.getSharedPreferences("preferences",Context.MODE_PRIVATE);
		// Falls back to U's download folder path when no directory has been chosen in the
		// preferences.
		strSaveDir=mPreference.getString("commonDownLoadDir",U.getDownloadDirPath());
		
		File filePath=new File(strSaveDir);
		// mkdir creates only the last folder level, so this returns false if the parent folder
		// does not exist.
		if(filePath.isDirectory() || filePath.mkdir()){
			return true;	//あればそのまま、無ければ作成して、成功失敗を返す
		}
		return false;
	}
	
	//---------- 保存予定パスに既に存在するか確認 --------- 
	private boolean isFileExist(){
		strFileName=U.getFileNameByPath(strImageUrl);
		// For example a save directory of /sdcard/Pictures and a file name of a.jpg give
		// /sdcard/Pictures/a.jpg.
		strImagePath=strSaveDir+"/"+strFileName;		//子ディレクトリファイル名をスラッシュで連結
	
		File file=new File(strImagePath);
		if(file.exists()){
			return true;
		}
		return false;
	}
	
	//---------- ローカルコピー --------- 
	private boolean copy(){
		boolean value=true;					//戻り値
		
		//----- UI thread干渉 -----
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				mCallback.recieveShareAlert("ファイルを保存しています");
			}
		});
		
		//----- ファイルコピー -----
		try{
			File fileFromFile=new File(strCachePath);							//コピー元ファイル
			File fileToFile=new File(strImagePath);								//コピー先ファイル
			// On failure the IOException is caught below, and returning false makes doInBackground
			// report a copy error.
			FileUtils.copyFile(fileFromFile,fileToFile);						//commons-ioで簡単に移行
		}catch(IOException e){
			  e.printStackTrace();
			  return false;
		}
		
		//----- ローカルファイルをmedia scanner登録 -----
		MediaScannerConnection.scanFile(
			mContext.getApplicationContext(),
			new String[]{strImagePath},
			null,
			new MediaScannerConnection.OnScanCompletedListener(){
				@Override
				public void onScanCompleted(String strPath, Uri uri){
					U.log(strClassName,"strPath = "+strPath,bolDebug);
					// uri can be null when the scan fails, and then it is logged as null.
					U.log(strClassName,"uri = "+uri,bolDebug);
				}
			}
		);
		
		// The scan runs asynchronously and its outcome does not affect this result.
		return value;
	}
	
	//---------- インターネットから取得 --------- 
	private boolean save(){
		//----- UI thread干渉 -----
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				mCallback.recieveShareAlert("ファイルを取得しています");
			}
		});
		
		//----- ファイルを書き出し -----
		return writeImage();
	}
	
	//-------------------- 画像ファイルをインターネットから取得して保存 -------------------- 
	private boolean writeImage(){
		boolean value=false;
		
		// The File object is created first so the error path below can delete a partial download.
		fileOutput=new File(strImagePath);
		try {
			//----- URLからデータをよみとる -----
			url=null;
			url=new URL(strImageUrl);
			
			urlConnection=null;
			urlConnection=url.openConnection();
			urlConnection.setReadTimeout(TIMEOUT_READ);					//Timeout設定
			urlConnection.setConnectTimeout(TIMEOUT_CONNECT);			//Timeout設定
			
			inputStream=null;
			// The connect and read timeouts apply from here on; any failure before the output
			// stream opens returns false.
			inputStream=urlConnection.getInputStream();
			
			inputStreamBuffered=null;
			inputStreamBuffered=new BufferedInputStream(inputStream,BUFFER_SIZE);
			
			fileOutputStream=null;
			fileOutputStream=new FileOutputStream(fileOutput);
		} catch (IOException e) {
			return value;
		}
		
		//----- ファイルに書き込む -----
		if (inputStreamBuffered != null){
			try {
				while (true){
					// read returns up to 1024 bytes per call and -1 at end of stream, which ends
					// the loop.
					int intBufferLength = inputStreamBuffered.read(byteBuffer);
					if (intBufferLength == -1) break;
					fileOutputStream.write(byteBuffer, 0, intBufferLength);
				}
				// Registers the downloaded file with the media scanner without waiting for or
				// checking the result.
				MediaScannerConnection.scanFile(mContext.getApplicationContext(), new String[]{strImagePath},null, null);
			} catch (IOException e) {
				try {
					fileOutputStream.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				// Removing the partial file stops a later run's isFileExist from treating a
				// truncated download as a finished one.
				fileOutput.delete();
				return value;
			}
		}
		try {
			fileOutputStream.flush();
			fileOutputStream.close();
			// Errors while closing are only printed; the download still counts as successful.
			inputStreamBuffered.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		value=true;
		return value;
	}
}
