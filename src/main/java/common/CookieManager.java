/*
 * Holds posting-related cookie values and the posting restriction state. Each value is cached in a
 * field and persisted in the private "preferences" SharedPreferences. One eagerly created instance
 * is shared through getInstance. setupPreference must be called before any other method, because
 * every getter and setter uses mPreference. parseCookie pulls values out of a cookie header string
 * and routes them through the setters, which update the field and the stored copy together.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utility.U;

/**
 * Cookie 管理
 */
public class CookieManager {
	
	private boolean bolDebug = false;
	private String strClassName = CookieManager.class.getSimpleName();
	
	private static CookieManager singleton = new CookieManager();
	SharedPreferences mPreference;
	
	/**
	 * Cookieの内容
	 */
	private String strCloudflareId = "";
	private String strPtmt = "";
	private String strPostTime = "";
	private int intCloudflareIdExpire = 0;
	
	private CookieManager(){}
	
	public static CookieManager getInstance(){
		return singleton;
	}

	/**
	 * SharedPreferences を取得
	 */
	public void setupPreference(Context context) {
		U.log(strClassName, "setupPreference()", bolDebug);
		mPreference = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}
	
	public String getRestrictDate() {
		return mPreference.getString("postRestrictDate", "");
	}
	
	/**
	 * Stamps the current time, to the second, as text. setPtmt and updateRestrictStatus call it.
	 */
	public void setRestrictDate() {
		String strRestrictDate = U.getCurrentDate("yyyy/MM/dd HH:mm:ss");
		
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putString("postRestrictDate", strRestrictDate);
		editor.commit();
	}
	
	public boolean getRestrictClear() {
		return mPreference.getBoolean("postRestrictClear", false);
	}
	
	public void setRestrictClear(boolean bolValue) {
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putBoolean("postRestrictClear", bolValue);
		editor.commit();
	}
	
	/**
	 * Only non-Wi-Fi posts change state. A success marks the restriction cleared once. A failure
	 * whose message contains the fixed IP-rejection text records the time and resets the cleared
	 * flag. Wi-Fi posts and other failures leave everything unchanged.
	 */
	public void updateRestrictStatus(boolean bolWiFiConnection, boolean bolPostSuccess, String strErrMsg) {
		if (! bolWiFiConnection) {
			if (bolPostSuccess) {
				if (! getRestrictClear()) {
					setRestrictClear(true); // クリア
				}
			} else {
				if (strErrMsg.indexOf("あなたのipアドレスからは投稿できません") != -1) {
					setRestrictDate();
					setRestrictClear(false);
				}
			}
		}
	}
	
	public String getCloudflareId() {
		// The first call with an empty cache loads the stored ID without an expiry check. The
		// check runs on later calls, once the field is non-empty.
		if (strCloudflareId.length() == 0) {
			strCloudflareId = mPreference.getString("cookieCloudflareId", "");
		} else {
			if (intCloudflareIdExpire == 0) {
				intCloudflareIdExpire = mPreference.getInt("cookieCloudflareIdExpire", 0);
			}

			int intCurrentTime = (int)(System.currentTimeMillis()/1000);
			// Expiry is in epoch seconds. A stored expiry of 0 counts as expired and clears the ID
			// both in memory and in storage.
			if (intCloudflareIdExpire < intCurrentTime) {
				strCloudflareId = "";
				SharedPreferences.Editor editor = mPreference.edit();
				editor.putString("cookieCloudflareId", strCloudflareId);
				editor.commit();
			}
		}
		return strCloudflareId;
	}
	
	public void setCloudflareId(String strId) {
		strCloudflareId = strId;
		
		// 86400 * 100 is 8640000 seconds, so the ID is kept for 100 days from when it is set.
		int intExpireTime = (int)(System.currentTimeMillis() / 1000) + 86400 * 100;
		intCloudflareIdExpire = intExpireTime;
		
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putString("cookieCloudflareId", strId);
		editor.putInt("cookieCloudflareIdExpire", intExpireTime);
		editor.commit();
	}
	
	public void checkCloudflareIdExpire() {
		strCloudflareId = mPreference.getString("cookieCloudflareId", "");
	}
	
	public String getPtmt() {
		if (strPtmt.length() == 0) {
			strPtmt = mPreference.getString("cookiePtmt", "");
		}
		return strPtmt;
	}

	public void setPtmt(String strKey) {
		strPtmt = strKey;
		
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putString("cookiePtmt", strKey);
		editor.commit();
		
		setRestrictDate();
	}
	
	public String getPostTime() {
		
		if (strPostTime.length() == 0) {
			strPostTime = mPreference.getString("cookiePostTime", "");
			
			if (strPostTime.length() == 0) {
				// 保存されていなければ５分前に投稿したものとする
				String strTime = String.valueOf(System.currentTimeMillis() - 300000L);
				// setPostTime stores epoch milliseconds as text and also fills strPostTime. For
				// example, a current time of 1000000 ms stores "700000".
				setPostTime(strTime);
			}
		}
		
		return strPostTime;
	}
	
	public void setPostTime(String strTime) {
		strPostTime = strTime;
		
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putString("cookiePostTime", strTime);
		editor.commit();
	}
	
	
	/**
	 * Cookie を探してセット
	 * @param strValue
	 */
	public void parseCookie(String strValue) {
		if (strValue.indexOf("__cfduid") != -1) {
			// Each pattern needs a trailing semicolon, so a value at the very end of the header
			// without one is not picked up. The __cfduid value must be 32 to 50 lowercase hex
			// characters.
			final String strRegex = "__cfduid=([0-9a-f]{32,50});";
			final Pattern pattern = Pattern.compile(strRegex);
			final Matcher matcher = pattern.matcher(strValue);
			if (matcher.find()) {
				final String strCfduid = matcher.group(1);
				CookieManager.getInstance().setCloudflareId(strCfduid);
			}
		}
		
		if (strValue.indexOf("ptmt") != -1) {
			// The lazy .*? stops at the first semicolon, so "ptmt=abc; path=/" yields abc.
			final String strRegex = "ptmt=(.*?);";
			final Pattern pattern = Pattern.compile(strRegex);
			final Matcher matcher = pattern.matcher(strValue);
			if (matcher.find()) {
				final String strPtmt = matcher.group(1);
				CookieManager.getInstance().setPtmt(strPtmt);
			}
		}
		
		if (strValue.indexOf("posttime") != -1) {
			final String strRegex = "posttime=(.*?);";
			final Pattern pattern = Pattern.compile(strRegex);
			final Matcher matcher = pattern.matcher(strValue);
			if (matcher.find()) {
				final String strPostTime = matcher.group(1);
				CookieManager.getInstance().setPostTime(strPostTime);
			}
		}
		
	}
}
