/*
 * Clears the database-held thread cache when its size exceeds a limit from the preferences or the
 * intent requests a forced clear. The size comes from DatabaseQuery.getThreadCacheSize, and the
 * limit is the commonThreadCache preference multiplied by 1,000,000. Each helper opens its own
 * DatabaseQuery on the application context.
 */
package common;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import database.DatabaseQuery;

import utility.U;

//---------- スレッドキャッシュ削除サービス ----------
public class ThreadCacheCleanService extends IntentService{
	private boolean bolDebug=false;																			//!< デバッグフラグ
	private String strClassName=ThreadCacheCleanService.class.getSimpleName();								//!< クラス名(デバッグ用)
	
	//コンストラクタ
	public ThreadCacheCleanService(){
		super("ThreadCacheCleanService");
	}
	
	//コンストラクタ
	public ThreadCacheCleanService(String name){
		super(name);
	}
	
	//スレッドキャッシュ削除
	@Override
	protected void onHandleIntent(Intent intent){
		U.log(strClassName,"onHandleIntent()",bolDebug);
		
		//----- 渡し値を受け取り -----
		Bundle extras=intent.getExtras();
        // A missing extra reads as false, leaving only the size check.
        boolean bolForceClear=extras.getBoolean("bolForceClear");
	
		long lngCacheCurrentSize=getCacheSize();
		
		//----- SharedPreferenceから取得 -----
		SharedPreferences mPreference=getSharedPreferences("preferences",MODE_PRIVATE);
        String strThreadCache=mPreference.getString("commonThreadCache","32");
		long lngCacheLimitSize=Long.parseLong(strThreadCache);
		
		final long BYTE=1000*1000;
		
		// For example the default 32 becomes 32,000,000, the number the cache size is compared
		// with.
		lngCacheLimitSize=lngCacheLimitSize*BYTE;		//極限サイズbyte換算
		
		U.log(strClassName,String.valueOf(lngCacheCurrentSize)+" ["+lngCacheLimitSize+"]",bolDebug);
		
		//----- 強制実施、もしくはサイズ超過の場合キャッシュ削除 -----
		if(lngCacheCurrentSize>lngCacheLimitSize || bolForceClear){
			deleteCache();
		}
	}
	
	//-------------------- スレッドキャッシュサイズ取得 --------------------
	private long getCacheSize(){
		DatabaseQuery dbQuery=new DatabaseQuery(this.getApplicationContext());
		// The value is cast to long so it can be compared with the scaled limit.
		long lngSize=(long)dbQuery.getThreadCacheSize();
		return lngSize;
	}
	
	//-------------------- スレッドキャッシュを削除 --------------------
	private void deleteCache(){
		DatabaseQuery dbQuery=new DatabaseQuery(this.getApplicationContext());
		dbQuery.clearThreadCache();
	}
}
