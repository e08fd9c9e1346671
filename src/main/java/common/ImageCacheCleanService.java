/*
 * Trims the image caches. On each intent it totals the size of the regular files in picasso-cache
 * and image_manager_disk_cache and compares that total with a megabyte limit read from the
 * preferences. It deletes those files when the total exceeds the limit or the intent asks for a
 * forced clear. getCacheSize fills arrFilePath as a side effect and deleteCache only walks that
 * list, so the size check must run first. IntentService handles intents one at a time on a worker
 * thread.
 */
package common;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import utility.U;

//---------- 画像キャッシュ削除サービス ----------
public class ImageCacheCleanService extends IntentService{
	private boolean bolDebug=false;																			//!< デバッグフラグ
	private String strClassName=ImageCacheCleanService.class.getSimpleName();								//!< クラス名(デバッグ用)
	
	//コンストラクタ
	public ImageCacheCleanService(){
		super(ImageCacheCleanService.class.getSimpleName());
	}
	
	//コンストラクタ
	public ImageCacheCleanService(String name){
		super(name);
	}
	
	//削除対象ファイルのパス
	private ArrayList<String> arrFilePath;
	
	@Override
	protected void onHandleIntent(Intent intent){
		U.log(strClassName,"onHandleIntent()",bolDebug);
		
		//----- 渡し値を受け取り -----
		Bundle extras=intent.getExtras();
        // Bundle.getBoolean yields false when the extra is absent, so only an explicit true forces
        // the clear.
        boolean bolForceClear=extras.getBoolean("bolForceClear");
	
		long lngCacheCurrentSize=getCacheSize();
		
		//----- SharedPreferenceから取得 -----
		SharedPreferences mPreference=getSharedPreferences("preferences",MODE_PRIVATE);
        String strImageCache=mPreference.getString("commonImageCache","128");
		// The preference is stored as text, so a non-numeric value makes parseLong throw and no
		// deletion happens.
		long lngCacheLimitSize=Long.parseLong(strImageCache);
		
		final long BYTE=1000*1000;
		
		// For example the default 128 becomes 128,000,000 bytes; a current total of 130,000,000
		// then exceeds it and triggers deleteCache.
		lngCacheLimitSize=lngCacheLimitSize*BYTE;		//極限サイズbyte換算
		
		U.log(strClassName,String.valueOf(lngCacheCurrentSize)+" ["+lngCacheLimitSize+"]",bolDebug);
		
		//----- 強制実施、もしくはサイズ超過の場合キャッシュ削除 -----
		if(lngCacheCurrentSize>lngCacheLimitSize || bolForceClear){
			deleteCache();
		}
		
		//----- キャッシュディレクトリのcache.txtを削除 -----
		File file=new File(getCacheDir(),"cache.txt");
		// This runs on every intent, whether or not the caches were cleared.
		file.delete();
	}
	
	//-------------------- ファイルキャッシュサイズ取得 --------------------
	private long getCacheSize(){
		//----- 初期化 -----
		long lngSize=0;
		// Reset on each call so that paths collected for an earlier intent are not carried over
		// into this one.
		arrFilePath=new ArrayList<String>();
		
		//----- まず削除対象のFileをリストアップ -----
		File fileTarget;
		File files[];
		
		int i;
		
		//----- Picassoのキャッシュディレクトリ -----
		fileTarget=new File(getCacheDir().toString()+"/picasso-cache");
		files=fileTarget.listFiles();
		if(files!=null){
			for(i=0;i<files.length;i++){
				if(files[i].isFile()){
					lngSize+=files[i].length();
					arrFilePath.add(files[i].getPath());
				}
			}
		}
		
		//----- image_manager_disk_cacheディレクトリ -----
		fileTarget=new File(getCacheDir().toString()+"/image_manager_disk_cache");
		files=fileTarget.listFiles();
		if(files!=null){
			for(i=0;i<files.length;i++){
				if(files[i].isFile()){
					lngSize+=files[i].length();
					arrFilePath.add(files[i].getPath());
				}
			}
		}
		return lngSize;
	}
	
	//-------------------- ファイルキャッシュを削除 --------------------
	private void deleteCache(){
		U.log(strClassName,"deleteCache()",bolDebug);
	
		//----- リストアップしたファイルを削除 -----
		String strFilePath;
		for(Iterator<String> arrIt=arrFilePath.iterator();arrIt.hasNext();){
			strFilePath=arrIt.next().toString();
			File file=new File(strFilePath);
			file.delete();
		}
	}
}
