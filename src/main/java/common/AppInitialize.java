/*
 * Prepares app state in two ordered steps and reports the result as a boolean, with a message left
 * in strErrMsg on failure. The first step fills in a default for each listed setting that is
 * missing from the "preferences" file. The second step asks DatabaseQuery to check its tables, and
 * it runs only when the first step succeeds. Defaults go through one editor and are committed
 * together. Existing values are kept, so repeated runs leave the user's choices unchanged.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

import database.DatabaseQuery;

import jp.zallatro.futabaviewer.R;

import utility.U;

/**
 * アプリの初期化処理
 */
public class AppInitialize {
    private Context mContext;
    private boolean bolDebug    = false;
    private String strClassName = AppInitialize.class.getSimpleName();
    /**
     * Left unset on success. On failure it holds either the preference-failure string resource or
     * DatabaseQuery's own strErrMsg, for the caller to read after run returns false.
     */
    public String strErrMsg;

    /**
     * コンストラクタ
     * @param context
     */
    public AppInitialize(Context context) {
        U.log(strClassName, "AppInitialize", bolDebug);
        mContext = context;
    }

    /**
     * 初期化処理
     * @return
     */
    public boolean run() {
        // Starts as success and is cleared by whichever step fails. checkPreference as written
        // returns true, so the result follows checkTableExists.
        boolean bolRet = true;

        // Preferenceの初期設定
        if (!checkPreference()) {
            bolRet      = false;
            strErrMsg   = mContext.getString(R.string.initialize_preference_failure);
        } else {
            // データベース初期化
            DatabaseQuery dbQuery = new DatabaseQuery(mContext);
            if (!dbQuery.checkTableExists()) {
                bolRet      = false;
                strErrMsg   = dbQuery.strErrMsg;
            }
            // close runs whether or not the check succeeded, and the error message has already
            // been copied before this point.
            dbQuery.close();
        }
        return bolRet;
    }

    /**
     * 設定の初期化
     * @return
     */
    private boolean checkPreference() {
        SharedPreferences preference = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Sentinel default: getString returns it only when the key is absent. This separates a
        // missing key from any stored value, including an empty string.
        String strNoData = "no_data";
        SharedPreferences.Editor editor = preference.edit();

        // CommonUserId（ランダムで40桁を作る）
        String strUserId = preference.getString("commonUserId", strNoData);
        // The user id is the only key that is also regenerated when stored as an empty string. On
        // a first launch it gets the result of U.getRandomString(40), and later launches keep that
        // value.
        if (strUserId.equals(strNoData) || (strUserId.length() == 0)) {
            editor.putString("commonUserId", U.getRandomString(40));
        }

        // CommonPrivacyAlpha
        String strPrivacyAlpha = preference.getString("commonPrivacyAlpha", strNoData);
        // Numeric settings such as this one are stored as text. Like the other sentinel checks,
        // the default is written only when the key is absent, so a value already chosen is not
        // overwritten.
        if (strPrivacyAlpha.equals(strNoData)) editor.putString("commonPrivacyAlpha", "20");

        // designTheme
        String commonTheme = preference.getString("designTheme", strNoData);
        if (commonTheme.equals(strNoData)) {
            editor.putString("designTheme", "default");
        }

        // designLoading
        String commonLoading = preference.getString("designLoading", strNoData);
        if (commonLoading.equals(strNoData)) {
            editor.putString("designLoading", "default");
        }

        // designTabSelectorMode
        String commonTabSelectorMode = preference.getString("designTabSelectorLocation", "above");
        // Unlike the sentinel checks, this key is read with its real default and always written
        // back. A missing key becomes "above", and an existing value is rewritten unchanged.
        editor.putString("designTabSelectorLocation", commonTabSelectorMode);

        // controlCatalogVolumeKey
        String strCatalogVolumeKeyMode = preference.getString("controlCatalogVolumeKey", strNoData);
        if (strCatalogVolumeKeyMode.equals(strNoData)) {
            editor.putString("controlCatalogVolumeKey", "none");
        }

        // controlCatalogLongTap
        String strCatalogLongTapMode = preference.getString("controlCatalogLongTap", strNoData);
        if (strCatalogLongTapMode.equals(strNoData)) {
            editor.putString("controlCatalogLongTap", "menu");
        }

        // controlThreadVolumeKey
        String strThreadVolumeKeyMode = preference.getString("controlThreadVolumeKey", strNoData);
        if (strThreadVolumeKeyMode.equals(strNoData)) {
            editor.putString("controlThreadVolumeKey", "none");
        }

        // controlTouchOpenDrawer
        boolean controlTouchOpenDrawer = preference.getBoolean("controlTouchOpenDrawer", false);
        // Booleans cannot use the string sentinel, so each one is read with its default and
        // written back. For example, a missing controlTouchOpenDrawer is stored as false, while a
        // stored true stays true.
        editor.putBoolean("controlTouchOpenDrawer", controlTouchOpenDrawer);

        // controlTabSelectorLongTap
        String strTabSelectorLongTapMode = preference.getString("controlTabSelectorLongTap", strNoData);
        if (strTabSelectorLongTapMode.equals(strNoData)) {
            editor.putString("controlTabSelectorLongTap", "menu");
        }

        // controlPostConfirm
        boolean controlPostConfirm = preference.getBoolean("controlPostConfirm", true);
        // The default here is true, so a fresh install stores true and a user who turned the
        // setting off keeps false.
        editor.putBoolean("controlPostConfirm", controlPostConfirm);

        // controlViewerSwipeClose
        boolean controlViewerSwipeClose = preference.getBoolean("controlViewerSwipeClose", true);
        editor.putBoolean("controlViewerSwipeClose", controlViewerSwipeClose);

        // commonImageCache
        String strImageCache = preference.getString("commonImageCache", strNoData);
        if (strImageCache.equals(strNoData)) editor.putString("commonImageCache", "128");

        // commonThreadCache
        String strThreadCache = preference.getString("commonThreadCache", strNoData);
        if (strThreadCache.equals(strNoData)) editor.putString("commonThreadCache", "32");

        // backgroundThreadExistCheck
        String strThreadExistCheck = preference.getString("backgroundThreadExistCheck", strNoData);
        if (strThreadExistCheck.equals(strNoData)) editor.putString("backgroundThreadExistCheck", "none");

        // backgroundThreadUpdateCheck
        String strThreadUpdateCheck = preference.getString("backgroundThreadUpdateCheck", strNoData);
        if (strThreadUpdateCheck.equals(strNoData)) editor.putString("backgroundThreadUpdateCheck", "none");

        // networkCacheServerResThreshold
        String strNetworkCacheServerResThreshold = preference.getString("networkCacheServerResThreshold", strNoData);
        if (strNetworkCacheServerResThreshold.equals(strNoData)) editor.putString("networkCacheServerResThreshold", "500");

        // catalogPullToRefresh
        boolean catalogPullToRefresh = preference.getBoolean("catalogPullToRefresh", true);
        editor.putBoolean("catalogPullToRefresh", catalogPullToRefresh);

        // catalogFastScroll
        boolean catalogFastScroll = preference.getBoolean("catalogFastScroll", false);
        editor.putBoolean("catalogFastScroll", catalogFastScroll);

        // catalogThumbCrop
        boolean catalogCrop = preference.getBoolean("catalogThumbCrop", false);
        editor.putBoolean("catalogThumbCrop", catalogCrop);

        // catalogEco
        boolean catalogEco = preference.getBoolean("catalogEco", false);
        editor.putBoolean("catalogEco",catalogEco);

        // catalogGridViewResCountOnThumb
        boolean catalogResCountOnThumb = preference.getBoolean("catalogGridViewResCountOnThumb",true);
        editor.putBoolean("catalogGridViewResCountOnThumb",catalogResCountOnThumb);

        // catalogGridViewTitleLength
        String catalogGridViewTitleLength = preference.getString("catalogGridViewTitleLength",strNoData);
        // Grid view and list view have separate title keys with the same defaults, so changing one
        // does not affect the other.
        if (catalogGridViewTitleLength.equals(strNoData)) {
            editor.putString("catalogGridViewTitleLength", "4");
        }

        // catalogGridViewTitleFontSize
        String catalogGridViewTitleFontSize = preference.getString("catalogGridViewTitleFontSize",strNoData);
        if (catalogGridViewTitleFontSize.equals(strNoData)) {
            editor.putString("catalogGridViewTitleFontSize", "14");
        }

        // catalogGridViewPortraitClmNum
        String catalogGridViewPortraitClmNum = preference.getString("catalogGridViewPortraitClmNum", strNoData);
        // Portrait and landscape column counts are separate keys, with defaults "5" and "7". The
        // gallery has its own pair of keys below with the same defaults.
        if (catalogGridViewPortraitClmNum.equals(strNoData)) editor.putString("catalogGridViewPortraitClmNum", "5");

        // catalogGridViewLandscapeClmNum
        String catalogGridViewLandscapeClmNum = preference.getString("catalogGridViewLandscapeClmNum", strNoData);
        if (catalogGridViewLandscapeClmNum.equals(strNoData)) editor.putString("catalogGridViewLandscapeClmNum", "7");

        // catalogListViewTitleLength
        String catalogListViewTitleLength = preference.getString("catalogListViewTitleLength",strNoData);
        if (catalogListViewTitleLength.equals(strNoData)) {
            editor.putString("catalogListViewTitleLength", "4");
        }

        // catalogListViewTitleFontSize
        String catalogListViewTitleFontSize = preference.getString("catalogListViewTitleFontSize",strNoData);
        if (catalogListViewTitleFontSize.equals(strNoData)) {
            editor.putString("catalogListViewTitleFontSize", "14");
        }

        // catalogListViewLineNum
        String catalogListViewLineNum = preference.getString("catalogListViewLineNum", strNoData);
        if (catalogListViewLineNum.equals(strNoData)) editor.putString("catalogListViewLineNum", "7");

        // catalogThreadSize
        String strCatalogThreadSize = preference.getString("catalogThreadSize", strNoData);
        if (strCatalogThreadSize.equals(strNoData)) editor.putString("catalogThreadSize", "300");

        // catalogTitleLength
        String strCatalogTitleLength = preference.getString("catalogTitleLength", strNoData);
        if (strCatalogTitleLength.equals(strNoData)) editor.putString("catalogTitleLength", "20");

        // catalogNg
        boolean catalogthreadNg = preference.getBoolean("catalogNg", true);
        editor.putBoolean("catalogNg", catalogthreadNg);

        // threadPullToRefresh
        boolean threadPullToRefresh = preference.getBoolean("threadPullToRefresh", true);
        editor.putBoolean("threadPullToRefresh", threadPullToRefresh);

        // threadFastScroll
        boolean threadFastScroll = preference.getBoolean("threadFastScroll", false);
        editor.putBoolean("threadFastScroll", threadFastScroll);

        // threadNg
        boolean threadNg = preference.getBoolean("threadNg", true);
        editor.putBoolean("threadNg", threadNg);

        // threadAdminDeleteShow
        boolean threadAdminDeleteShow = preference.getBoolean("threadAdminDeleteShow", false);
        editor.putBoolean("threadAdminDeleteShow", threadAdminDeleteShow);

        // threadFontSize
        String threadFontSize = preference.getString("threadFontSize", strNoData);
        if (threadFontSize.equals(strNoData)) editor.putString("threadFontSize", "14");

        // threadThumbSize
        String threadThumbSize = preference.getString("threadThumbSize", strNoData);
        if (threadThumbSize.equals(strNoData)) editor.putString("threadThumbSize", "250");

        // threadExtractSoudaneNum
        String threadExtractSoudane = preference.getString("threadExtractSoudaneNum", strNoData);
        if (threadExtractSoudane.equals(strNoData)) editor.putString("threadExtractSoudaneNum", "3");

        // threadExtractQuoteNum
        String threadExtractQuote = preference.getString("threadExtractQuoteNum", strNoData);
        if (threadExtractQuote.equals(strNoData)) editor.putString("threadExtractQuoteNum", "3");

        // galleryGridViewPortraitClmNum
        String galleryGridViewPortraitClmNum = preference.getString("galleryGridViewPortraitClmNum", strNoData);
        if (galleryGridViewPortraitClmNum.equals(strNoData)) editor.putString("galleryGridViewPortraitClmNum", "5");

        // galleryGridViewLandscapeClmNum
        String galleryGridViewLandscapeClmNum = preference.getString("galleryGridViewLandscapeClmNum", strNoData);
        if (galleryGridViewLandscapeClmNum.equals(strNoData)) editor.putString("galleryGridViewLandscapeClmNum", "7");

        // viewerPreloadMode
        String strPreloadMode = preference.getString("viewerPreloadMode", strNoData);
        if (strPreloadMode.equals(strNoData)) editor.putString("viewerPreloadMode", "usually");

        // viewerWebMSwitchMp4
        boolean bolWebMSwitchMp4 = preference.getBoolean("viewerWebMSwitchMp4", false);
        editor.putBoolean("viewerWebMSwitchMp4", bolWebMSwitchMp4);

        // commit writes every queued edit in one synchronous step, so the defaults are stored
        // before run moves on to the database check. Its boolean result is not checked.
        editor.commit();

        // Returns true whatever commit reported.
        return true;
    }
}
