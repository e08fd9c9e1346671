/*
 * Restores app preferences and database rows from a Base64-encoded JSON backup that the user picks
 * by Uri. Callers must call setArgument before execute, because every later step reads the
 * activity, the Uri and the listener it stores. doInBackground runs start, which checks that the
 * file is readable, reads and decodes it through loadData, and then applies it through importData.
 * strMessage is the shared result: each stage overwrites it with an error or with the finish text,
 * and onPostExecute passes only that string to the listener, never the Boolean. Preferences are
 * committed before any database row is written.
 */
package common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;
import android.util.Base64;

import database.DatabaseQuery;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.zallatro.futabaviewer.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utility.D;
import utility.U;

public class AppSettingBackupSettingImportAsyncTask  extends AsyncTask<Void, Integer, Boolean> {

	private boolean bolDebug = false;
	private String strClassName = AppSettingBackupSettingImportAsyncTask.class.getSimpleName();
	/**
	 * Dereferenced in onPostExecute, so setArgument must have set it before the task finishes.
	 */
	private AppSettingBackupSettingImportAsyncTaskListener mCallback;
	private Activity mActivity;
	/**
	 * Assigned in start before importData runs; importData depends on that order, since it calls
	 * edit() on this field.
	 */
	SharedPreferences mPreference;
	private Uri uriConfig;
	/**
	 * Stays empty only if nothing reached a message. When loadData catches an exception, its
	 * message is replaced later in start, because loadData then returns an empty string.
	 */
	private String strMessage = "";
	
	public interface AppSettingBackupSettingImportAsyncTaskListener {
		public void onFinishBackupSettingImportAsyncTask(String strMessage);
	}
	
	/**
	 * The constructor stores nothing; all inputs arrive through setArgument.
	 */
	public AppSettingBackupSettingImportAsyncTask() {
	}
	
	public void setArgument(AppSettingBackupSettingImportAsyncTaskListener callback, Activity activity, Uri uri) {
		mCallback = callback;
		mActivity = activity;
		uriConfig = uri;
	}
	
	@Override
	protected Boolean doInBackground(Void... arg) {
		
		// The result is handed to onPostExecute, where it is ignored in favour of strMessage.
		return start();
		
	}
	
	@Override
	protected void onPostExecute(Boolean bolStatus) {
		
		// Runs on the UI thread after doInBackground, so the listener may touch views.
		mCallback.onFinishBackupSettingImportAsyncTask(strMessage);
		
	}	

	private boolean start() {
		U.log(strClassName, "start()", bolDebug);

		boolean bolStatus = false;
		
		// Uses the same "preferences" file that AppSettingFragment binds its screen to, so
		// restored values show there.
		mPreference = mActivity.getSharedPreferences("preferences", Activity.MODE_PRIVATE);
		
		DocumentFile documentFile = DocumentFile.fromSingleUri(mActivity, uriConfig);
		// An unreadable Uri skips loading entirely, and the method returns false with this
		// message.
		if (!documentFile.canRead()){
			strMessage = "ファイルの読み込みができません";
		}
		else{

			String strSetting = loadData();
			// An empty result covers several cases: an exception while reading, an empty file, or
			// content that decodes to nothing. All of them get the same message.
			if (strSetting.length() == 0){
				strMessage = "データの読み込みができませんでした";
			}
			else{
				if (!importData(strSetting)){
					strMessage = "復元に失敗しました";
				}
				else{
					bolStatus = true;
				}
			}
			
		}
		
		return bolStatus;
		
	}
	
	private String loadData() {
		
		InputStream in;
		// Lines are joined with no separators, so Base64 text wrapped over several lines decodes
		// as a single block.
		String strReadBuffer = "";
		String strLineBuffer;
		String strDecData = "";
		
		try {
			in = mActivity.getContentResolver().openInputStream(uriConfig);
			InputStreamReader inputStreamReader = new InputStreamReader(in, "UTF8");
			BufferedReader br = new BufferedReader(inputStreamReader);
			while((strLineBuffer = br.readLine()) != null) {
				strReadBuffer+= strLineBuffer;
			}
			
			// Reached only on the success path; an exception before it leaves the reader unclosed
			// and jumps to the catch.
			br.close();

			//デコード
			strDecData = new String(Base64.decode(strReadBuffer.getBytes(), Base64.DEFAULT)); 

		} catch (Exception e) {
			strMessage = e.getMessage();
		}
		
		return strDecData;
	}

	/**
	 * Every getBoolean, getString and getInt below throws JSONException if its key is absent or
	 * has the wrong type. That happens before the first commit, so no preference from this backup
	 * is saved in that case.
	 */
	private boolean importData(String strSetting) {
		
		try {
			
			String strTmp;
			int intTmp;
			
			// Edits build up in this editor and reach the file only at the commit after the last
			// preference.
			SharedPreferences.Editor mEdit = mPreference.edit();
			JSONObject jsonObject= new JSONObject(strSetting);

			mEdit.putBoolean("commonPrivacy", jsonObject.getBoolean("commonPrivacy"));
			// Stored only if the backup value is one of the allowed entries in the resource array.
			// Otherwise the device's current value stays.
			putArrayValue(mEdit, "commonPrivacyAlpha", jsonObject.getString("commonPrivacyAlpha"), R.array.preference_privacy_alpha_val);
			putArrayValue(mEdit, "designTheme", jsonObject.getString("designTheme"), R.array.preference_theme_val);
			mEdit.putBoolean("designNavigationBar", jsonObject.getBoolean("designNavigationBar"));
			putArrayValue(mEdit, "designLoading", jsonObject.getString("designLoading"), R.array.preference_loading_val);
			putArrayValue(mEdit, "designTabSelectorLocation", jsonObject.getString("designTabSelectorLocation"), R.array.preference_tab_selector_location_val);
			mEdit.putBoolean("designTabSelectorOpened", jsonObject.getBoolean("designTabSelectorOpened"));
			mEdit.putBoolean("controlPostConfirm", jsonObject.getBoolean("controlPostConfirm"));
			mEdit.putBoolean("controlTouchOpenDrawer", jsonObject.getBoolean("controlTouchOpenDrawer"));
			putArrayValue(mEdit, "controlCatalogVolumeKey", jsonObject.getString("controlCatalogVolumeKey"), R.array.preference_catalog_volume_key_val);
			putArrayValue(mEdit, "controlCatalogLongTap", jsonObject.getString("controlCatalogLongTap"), R.array.preference_catalog_long_tap_val);
			putArrayValue(mEdit, "controlThreadVolumeKey", jsonObject.getString("controlThreadVolumeKey"), R.array.preference_thread_volume_key_val);
			mEdit.putBoolean("controlViewerSwipeClose", jsonObject.getBoolean("controlViewerSwipeClose"));
			putArrayValue(mEdit, "controlTabSelectorLongTap", jsonObject.getString("controlTabSelectorLongTap"), R.array.preference_tab_selector_long_tap_val);
			putArrayValue(mEdit, "commonImageCache", jsonObject.getString("commonImageCache"), R.array.preference_image_cache_val);
			putArrayValue(mEdit, "commonThreadCache", jsonObject.getString("commonThreadCache"), R.array.preference_thread_cache_val);		
			// The download directory is restored only when it is non-empty and exists as a
			// directory on this device.
			strTmp = jsonObject.getString("commonDownLoadDir");
			if (strTmp.length() > 0){
				File file = new File(strTmp);
				if (file.isDirectory()){
					mEdit.putString("commonDownLoadDir", strTmp);
				}
			}
			mEdit.putBoolean("commonAscii2dSearch", jsonObject.getBoolean("commonAscii2dSearch"));
			// An empty delete key in the backup keeps the current one rather than clearing it.
			strTmp = jsonObject.getString("commonPostDeleteKey");
			if (strTmp.length() > 0){
				mEdit.putString("commonPostDeleteKey", strTmp);
			}
			putArrayValue(mEdit, "backgroundThreadExistCheck", jsonObject.getString("backgroundThreadExistCheck"), R.array.preference_background_thread_exist_check_key_val);
			putArrayValue(mEdit, "backgroundThreadUpdateCheck", jsonObject.getString("backgroundThreadUpdateCheck"), R.array.preference_background_thread_update_check_key_val);
			// The backup's URL is never stored. If it contains the checked substring, the string
			// resource default is written instead; otherwise the preference is left alone.
			strTmp = jsonObject.getString("boardUpdateUrl");
			if (strTmp.indexOf("2chan") != -1){
				//2chanのURLの場合は初期値を設定
				mEdit.putString("boardUpdateUrl", mActivity.getString(R.string.board_dialog_update_url_top));
			}
			// Anything other than GRID_VIEW becomes LIST_VIEW, so an unknown mode such as 7 is
			// stored as the list view.
			intTmp = jsonObject.getInt("catalogViewMode");
			if (intTmp == D.VAL.CATALOG.VIEW_TYPE.GRID_VIEW){
				intTmp = D.VAL.CATALOG.VIEW_TYPE.GRID_VIEW;
			}
			else{
				intTmp = D.VAL.CATALOG.VIEW_TYPE.LIST_VIEW;
			}
			mEdit.putInt("catalogViewMode", intTmp);
			intTmp = jsonObject.getInt("catalogSort");
			// Clamped to 0..6, 6 being the highest sort the catalog offers; for example -3 is
			// stored as 0 and 9 as 6.
			if (intTmp < 0){
				intTmp = 0;
			}
			if (intTmp > D.VAL.CATALOG.SORT.LIVELY){
				intTmp = D.VAL.CATALOG.SORT.LIVELY;
			}
			mEdit.putInt("catalogSort", intTmp);
			mEdit.putBoolean("catalogPullToRefresh", jsonObject.getBoolean("catalogPullToRefresh"));
			mEdit.putBoolean("catalogFastScroll", jsonObject.getBoolean("catalogFastScroll"));
			mEdit.putBoolean("catalogThumbCrop", jsonObject.getBoolean("catalogThumbCrop"));
			mEdit.putBoolean("catalogEco", jsonObject.getBoolean("catalogEco"));
			mEdit.putBoolean("catalogMobileEco", jsonObject.getBoolean("catalogMobileEco"));
			mEdit.putBoolean("catalogGridViewResCountOnThumb", jsonObject.getBoolean("catalogGridViewResCountOnThumb"));
			putArrayValue(mEdit, "catalogGridViewTitleLength", jsonObject.getString("catalogGridViewTitleLength"), R.array.preference_catalog_gridview_title_length_val);
			putArrayValue(mEdit, "catalogGridViewTitleFontSize", jsonObject.getString("catalogGridViewTitleFontSize"), R.array.preference_catalog_gridview_title_fontsize_val);
			putArrayValue(mEdit, "catalogGridViewPortraitClmNum", jsonObject.getString("catalogGridViewPortraitClmNum"), R.array.preference_catalog_gridview_clm_num_val);
			putArrayValue(mEdit, "catalogGridViewLandscapeClmNum", jsonObject.getString("catalogGridViewLandscapeClmNum"), R.array.preference_catalog_gridview_clm_num_val);
			putArrayValue(mEdit, "catalogListViewTitleLength", jsonObject.getString("catalogListViewTitleLength"), R.array.preference_catalog_listview_title_length_val);
			putArrayValue(mEdit, "catalogListViewTitleFontSize", jsonObject.getString("catalogListViewTitleFontSize"), R.array.preference_catalog_listview_title_fontsize_val);
			putArrayValue(mEdit, "catalogListViewLineNum", jsonObject.getString("catalogListViewLineNum"), R.array.preference_catalog_listview_line_num_val);
			putArrayValue(mEdit, "catalogThreadSize", jsonObject.getString("catalogThreadSize"), R.array.preference_catalog_thread_size_val);
			putArrayValue(mEdit, "catalogTitleLength", jsonObject.getString("catalogTitleLength"), R.array.preference_catalog_title_length_val);
			mEdit.putBoolean("catalogNg", jsonObject.getBoolean("catalogNg"));
			mEdit.putBoolean("threadPullToRefresh", jsonObject.getBoolean("threadPullToRefresh"));
			mEdit.putBoolean("threadFastScroll", jsonObject.getBoolean("threadFastScroll"));
			putArrayValue(mEdit, "threadFontSize", jsonObject.getString("threadFontSize"), R.array.preference_thread_font_size_val);
			putArrayValue(mEdit, "threadThumbSize", jsonObject.getString("threadThumbSize"), R.array.preference_thread_thumb_size_val);
			mEdit.putBoolean("threadNg", jsonObject.getBoolean("threadNg"));
			mEdit.putBoolean("threadAdminDeleteShow", jsonObject.getBoolean("threadAdminDeleteShow"));
			putArrayValue(mEdit, "threadExtractSoudaneNum", jsonObject.getString("threadExtractSoudaneNum"), R.array.preference_thread_extract_soudane_num_val);
			putArrayValue(mEdit, "threadExtractQuoteNum", jsonObject.getString("threadExtractQuoteNum"), R.array.preference_thread_extract_quote_num_val);
			putArrayValue(mEdit, "galleryGridViewPortraitClmNum", jsonObject.getString("galleryGridViewPortraitClmNum"), R.array.preference_gallery_gridview_clm_num_val);
			putArrayValue(mEdit, "galleryGridViewLandscapeClmNum", jsonObject.getString("galleryGridViewLandscapeClmNum"), R.array.preference_gallery_gridview_clm_num_val);
			putArrayValue(mEdit, "viewerPreloadMode", jsonObject.getString("viewerPreloadMode"), R.array.preference_viewer_preload_key_val);
			mEdit.putBoolean("viewerWebMSwitchMp4", jsonObject.getBoolean("viewerWebMSwitchMp4"));
			mEdit.putBoolean("networkCacheServerBypass", jsonObject.getBoolean("networkCacheServerBypass"));

			// commit writes synchronously, so the preferences are saved before the database work
			// begins and stay saved even if a list below fails to parse.
			mEdit.commit();

			//データベース
			DatabaseQuery dbQuery = new DatabaseQuery(mActivity);
			
			// This is a plain text search. If the name appears anywhere in the JSON text, the
			// branch is entered, and getJSONArray then throws if the name is not a top-level array
			// key.
			if (strSetting.indexOf("arrBoardList") != -1){
				JSONArray jsonList = jsonObject.getJSONArray("arrBoardList");
				if (jsonList.length() != 0){

					String strName, strUrl;
					int intLimit, intFavorite, intOrder;
					
					// The index runs from 0 to length-1 inclusive. A row that is not an array
					// aborts the rest of the import.
					int intEndCount = jsonList.length() - 1;
					for (int intCount = 0; intCount <= intEndCount; intCount++) {
						// Each row must be a JSON array of at least five strings in the order
						// name, url, limit, favorite, order, or getJSONArray or getString throws
						// and ends the whole import.
						JSONArray jsonArrayRow = jsonList.getJSONArray(intCount); 
						strName = U.urldecodeString(jsonArrayRow.getString(0)); //urldecode
						strUrl = U.urldecodeString(jsonArrayRow.getString(1)); //urldecode
						intLimit = U.urldecodeInt(jsonArrayRow.getString(2)); //urldecode
						intFavorite = U.urldecodeInt(jsonArrayRow.getString(3)); //urldecode
						intOrder = U.urldecodeInt(jsonArrayRow.getString(4)); //urldecode
						
						//スペース削除
						strName = strName.replaceAll("( |　)", "");
						
						//半角スペースのみ削除
						strUrl = strUrl.replaceAll(" ", "");
						
						//httpsをhttpに変換
						strUrl = strUrl.replaceAll("https", "http");

						//名前とURLが必要
						if (strName.length() == 0 || strUrl.length() == 0){
							continue;
						}
						
						//板URLの場合のみ保存
						strUrl = U.getBoardUrl(strUrl);
						// Only URLs that U.getBoardUrl leaves matching this form are restored: a
						// host label of 1 to 5 lowercase letters or digits on the fixed domain,
						// then one path segment of 1 to 6, with a trailing slash.
						if (strUrl.matches("^http://[0-9a-z]{1,5}\\.2chan\\.net/[0-9a-z]{1,6}/$") != false){
							// Values above each bound are reset to 0 rather than clamped;
							// negatives pass unchanged. For example, a limit of 200000, favorite 2
							// and order 201 are all stored as 0.
							if (intLimit > 100000){
								intLimit = 0;
							}
							if (intFavorite > 1){
								intFavorite = 0;
							}
							if (intOrder > 200){
								intOrder = 0;
							}
							dbQuery.recoverBoradData(strName, strUrl, intLimit, intFavorite, intOrder);
						}
					}
					
				}
			}
			
			if (strSetting.indexOf("arrCatalogToolbarList") != -1){
				JSONArray jsonList = jsonObject.getJSONArray("arrCatalogToolbarList");
				if (jsonList.length() != 0){
					
					String strKey;
					int intActive, intOrder;

					int intEndCount = jsonList.length() - 1;
					for (int intCount = 0; intCount <= intEndCount; intCount++){
						// Rows are [key, active, order]; the same checks apply to all four
						// toolbar lists: active over 1 and order over 20 become 0.
						JSONArray jsonArrayRow = jsonList.getJSONArray(intCount); 
						strKey = U.urldecodeString(jsonArrayRow.getString(0)); //urldecode
						intActive = U.urldecodeInt(jsonArrayRow.getString(1)); //urldecode
						intOrder = U.urldecodeInt(jsonArrayRow.getString(2)); //urldecode

						if (intActive > 1){
							intActive = 0;
						}
						if (intOrder > 20){
							intOrder = 0;
						}
						
						dbQuery.recoverCatalogToolbar(strKey, intActive, intOrder);
						
					}

				}
			}
			
			// Same row layout as the catalog list, stored through recoverThreadToolbar.
			if (strSetting.indexOf("arrThreadToolbarList") != -1){
				JSONArray jsonList = jsonObject.getJSONArray("arrThreadToolbarList");
				if (jsonList.length() != 0){
					
					String strKey;
					int intActive, intOrder;

					int intEndCount = jsonList.length() - 1;
					for (int intCount = 0; intCount <= intEndCount; intCount++){
						JSONArray jsonArrayRow = jsonList.getJSONArray(intCount); 
						strKey = U.urldecodeString(jsonArrayRow.getString(0)); //urldecode
						intActive = U.urldecodeInt(jsonArrayRow.getString(1)); //urldecode
						intOrder = U.urldecodeInt(jsonArrayRow.getString(2)); //urldecode
						
						if (intActive > 1){
							intActive = 0;
						}
						if (intOrder > 20){
							intOrder = 0;
						}
						
						dbQuery.recoverThreadToolbar(strKey, intActive, intOrder);
						
					}

				}
			}
			
			// Same row layout again, stored through recoverViewerToolbar.
			if (strSetting.indexOf("arrViewerToolbarList") != -1){
				JSONArray jsonList = jsonObject.getJSONArray("arrViewerToolbarList");
				if (jsonList.length() != 0){
					
					String strKey;
					int intActive, intOrder;

					int intEndCount = jsonList.length() - 1;
					for (int intCount = 0; intCount <= intEndCount; intCount++){
						JSONArray jsonArrayRow = jsonList.getJSONArray(intCount); 
						strKey = U.urldecodeString(jsonArrayRow.getString(0)); //urldecode
						intActive = U.urldecodeInt(jsonArrayRow.getString(1)); //urldecode
						intOrder = U.urldecodeInt(jsonArrayRow.getString(2)); //urldecode
						
						if (intActive > 1){
							intActive = 0;
						}
						if (intOrder > 20){
							intOrder = 0;
						}
						
						dbQuery.recoverViewerToolbar(strKey, intActive, intOrder);
						
					}

				}
			}

			// Same row layout again, stored through recoverPostToolbar.
			if (strSetting.indexOf("arrPostToolbarList") != -1){
				JSONArray jsonList = jsonObject.getJSONArray("arrPostToolbarList");
				if (jsonList.length() != 0){
					
					String strKey;
					int intActive, intOrder;

					int intEndCount = jsonList.length() - 1;
					for (int intCount = 0; intCount <= intEndCount; intCount++){
						JSONArray jsonArrayRow = jsonList.getJSONArray(intCount); 
						strKey = U.urldecodeString(jsonArrayRow.getString(0)); //urldecode
						intActive = U.urldecodeInt(jsonArrayRow.getString(1)); //urldecode
						intOrder = U.urldecodeInt(jsonArrayRow.getString(2)); //urldecode
						
						if (intActive > 1){
							intActive = 0;
						}
						if (intOrder > 20){
							intOrder = 0;
						}
						
						dbQuery.recoverPostToolbar(strKey, intActive, intOrder);
						
					}

				}
			}

			// Reached only when no JSONException was thrown; the catch path returns without
			// reaching this close.
			dbQuery.close();
			
			//復元完了
			mEdit = mPreference.edit();
			mEdit.putString("backupSettingImportDate", U.getCurrentDate("yyyy/MM/dd HH:mm:ss"));
			mEdit.commit();
			
			strMessage = mActivity.getString(R.string.preference_backup_setting_import_finish);
			return true;
			
		} catch (JSONException e) {
			strMessage = mActivity.getString(R.string.preference_backup_import_error_parse_json_failure);
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * The comparison uses equals over the whole resource array and does not stop at the first
	 * match. If nothing matches, the editor is left untouched for that key.
	 */
	private void putArrayValue(SharedPreferences.Editor editor, String strPreferencesKey, String strJsonValue, int intArrayRscId){
		//指定した設定値が存在している場合のみ保存
		String[] arrValueList = mActivity.getResources().getStringArray(intArrayRscId);
		for (String strValue: arrValueList) {
			if (strValue.equals(strJsonValue)){
				editor.putString(strPreferencesKey, strJsonValue);
			}
		}		
	}

	
}
