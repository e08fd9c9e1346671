/*
 * Loads an image from a content URI on a background thread, scales it down to fit within 1920x1920
 * if either side is larger, and saves it as a new file in a user-chosen document tree folder.
 * setArgument must be called before execute. doInBackground runs load, resize and write in that
 * order and stops at the first failure. On failure onPostExecute passes strErrMsg to the listener;
 * on success it passes the new file's URI.
 */
package post;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import utility.U;

public class PostImageCompressAsyncTask extends AsyncTask<Void,Integer,Boolean>{

	private boolean bolDebug = false;
	private String strClassName = getClass().getSimpleName();
	/**
	 * Filled by whichever step fails and reported through the listener.
	 */
	private String strErrMsg = "";
	private PostImageCompressAsyncTasklistener mCallback;

	// Variables for Image Compress.
	private Context mContext;
	SharedPreferences mPreference;

	private Uri uriOriginalFile;
	private Uri uriResizeFile;

	Bitmap bmpOriginal = null;
	BitmapFactory.Options option = null;
	Bitmap bmpResized = null;
	/**
	 * Longest allowed side, in pixels, of the saved image.
	 */
	private final int MAX_LENGTH = 1920;

	public PostImageCompressAsyncTask(){}

	public void setArgument(PostImageCompressAsyncTasklistener callback,Context context,String strImageUri){
		mCallback = callback;

		mContext = context;
		uriOriginalFile = Uri.parse(strImageUri);
	}

	@Override
	protected void onPreExecute(){
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		 U.log(strClassName,"doInBackground()",bolDebug);

		// Load image file.
		if(!load()){
			return false;
		}
		if(!resize()){
			return false;
		}
		if(!write()){
			return false;
		}

		return true;
	}
	@Override
	protected void onCancelled(){
		// Cancellation is reported through the same error callback, with whatever message has been
		// set so far.
		mCallback.onImageCompressAsyncTaskCancelled(strErrMsg);
	}
	@Override
	protected void onPostExecute(Boolean bolResult){
		if(bolResult){
			mCallback.onImageCompressAsyncTaskFinished(uriResizeFile);
		}else{
			mCallback.onImageCompressAsyncTaskCancelled(strErrMsg);
		}
	}

	//	画像ファイルの読み込み
	public boolean load(){

		// Returns false with a message when the URI cannot be opened or decoded; decoding yields
		// null for data that is not an image.
		boolean bolLoaded = false;
		try{
			bmpOriginal = getBitmapFromUri(uriOriginalFile);
	        if(bmpOriginal == null){
	        	strErrMsg = "元画像が読み込みません";
	        }
	        else{
	        	bolLoaded = true;
	        }
		}catch(FileNotFoundException e){
        	e.printStackTrace();
        	strErrMsg = e.getMessage();
        }catch(IOException e){
		    e.printStackTrace();
		    strErrMsg = e.getMessage();
		}

		return bolLoaded;
	}

	// URIのファイルディスクリプタからBitmapを読み込む
	private Bitmap getBitmapFromUri(Uri uri) throws IOException {

	        // Opened read-only through the ContentResolver, and closed once decoding has read the
	        // image.
	        ParcelFileDescriptor parcelFileDescriptor =
	                mContext.getContentResolver().openFileDescriptor(uri, "r");
	        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

	        Bitmap bmp = BitmapFactory.decodeFileDescriptor(fileDescriptor);
	        parcelFileDescriptor.close();

	        return bmp;
	}


	/**
	 * Example: a 4000x3000 image exceeds 1920, so createBitmap scales both sides by min(1920/4000,
	 * 1920/3000) = 0.48, giving 1920x1440. A 1200x800 image is kept as the same object. Always
	 * returns true.
	 */
	public boolean resize(){
		// 縦横最大サイズ指定Ver.
        if(bmpOriginal.getWidth() > MAX_LENGTH || bmpOriginal.getHeight() > MAX_LENGTH){
        	bmpResized = createBitmap(bmpOriginal, MAX_LENGTH, MAX_LENGTH);
        }else{
        	bmpResized = bmpOriginal;
        }

		return true;
	}

	public boolean write(){

		// 保存先を取得
		boolean bolSuccess = false;

		boolean bolStatus = false;
		SharedPreferences mPreference;
		// The target folder is a tree URI stored in shared preferences; read and write access are
		// both checked before any file is created.
		mPreference = mContext.getSharedPreferences("preferences",mContext.MODE_PRIVATE);
		String strSaveDirUri = mPreference.getString("commonDownLoadDirUri", "");
		DocumentFile fileSaveDir = DocumentFile.fromTreeUri(mContext,Uri.parse(strSaveDirUri));
		// 読み書きが可能かチェック
		if((!fileSaveDir.canRead())||(!fileSaveDir.canWrite())){
			strErrMsg = "保存先が利用できません";
			bmpOriginal.recycle();
			return bolSuccess;
		}

        try{
        	// ファイル名の生成
            // 日付を取得
        	String strFileName = "compressed_"+U.getCurrentDate("yyyyMMdd_HHmmss")+".png";

        	// ファイルを新規作成
            String strMimeType = U.getMimeType(strFileName);
            DocumentFile file = fileSaveDir.createFile(strMimeType,U.getStrictFileName(strFileName));
            // The created document's URI is kept so onPostExecute can report it on success.
            uriResizeFile = file.getUri();

            OutputStream out = mContext.getContentResolver().openOutputStream(uriResizeFile);
            // Encoded as JPEG at quality 90; compress returns false if encoding fails, and that
            // case is reported below after the bitmaps are freed.
            bolStatus = bmpResized.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        }catch(FileNotFoundException e){
        	strErrMsg = e.getMessage();
        	bmpOriginal.recycle();
        	bmpResized.recycle();
            return bolSuccess;
        }catch(Exception e){
        	strErrMsg = e.getMessage();
        	bmpOriginal.recycle();
        	bmpResized.recycle();
        	return bolSuccess;
        }

        // The bitmaps are freed before the result is decided, so no pixel memory is held once
        // write returns.
        bmpOriginal.recycle();
        bmpResized.recycle();

    	if(!bolStatus){
    		strErrMsg = "書き出しに失敗しました";
    	}else{
    		bolSuccess = true;
    	}

		return bolSuccess;
	}

	// アスペクト比を損なうことなくリサイズをする
	public Bitmap createBitmap(Bitmap bitmap, int width, int height) {
	      // 引数のbitmapがnullの場合はそのまま返す
	      if (bitmap == null) {
	            return null;
	      }
	        // オリジナルの画像サイズを取得
	        int originalWidth = bitmap.getWidth();
	          int originalHeight = bitmap.getHeight();
	          // Returns the input itself when it is smaller than the box in both dimensions.
	          // Otherwise the smaller of the two ratios keeps the aspect ratio and makes the image
	          // fit, and the input bitmap is recycled.
	          if (originalWidth < width && originalHeight < height) {
	            return bitmap;
	          }
	          // 幅、高さの縮小率を計算してどちらか小さい方を拡大縮小時の倍率とする
	          float scaleWidth = (float) width / originalWidth;
	          float scaleHeight = (float) height / originalHeight;
	          float scaleFactory = Math.min(scaleWidth, scaleHeight);
	          // リサイズ後のbitmapを作成
	          Matrix scale = new Matrix();
	          scale.postScale(scaleFactory, scaleFactory);
	          Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, originalWidth, originalHeight, scale, false);
	          bitmap.recycle();
	          return resizedBitmap;
	        }

	//////////////////////////////////////////////////////////////////
	//						AsyncTask Callback
	//////////////////////////////////////////////////////////////////
	public interface PostImageCompressAsyncTasklistener{
		/**
		 * Called on the main thread with the URI of the saved file.
		 */
		void onImageCompressAsyncTaskFinished(Uri uriResizeimage);
		/**
		 * Receives the failure or cancellation message, which may be empty, or null when it comes
		 * from an exception.
		 */
		void onImageCompressAsyncTaskCancelled(String strErrMsg);
	}

}
