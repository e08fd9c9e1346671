/*
 * Holds the app's fixed identifiers and tuning values in static classes nested by topic. The
 * topics are database table and column names, preference keys with their choice values and
 * defaults, intent extras, request and result codes, cache-server URLs, JSON letters and
 * parameters, menu keys, backup keys, timeouts, colours and text patterns. Most members are
 * compile-time constants, so javac copies their values into every class that reads them, and a
 * changed value takes effect only once those classes are recompiled. USER_AGENT, the menu KEY
 * lists, SORT.LIST and getBoardList are built at run time. The KEY lists and SORT.LIST are mutable
 * objects shared through static fields.
 */
package utility;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serves only as a namespace: D and its nested classes declare no instance fields or instance
 * methods, and every member is reached through static paths such as D.DB.TABLE.BOARD.NAME.
 */
public final class D {

    // Database
    public static final class DB {
        /**
         * FILE_NAME names the database file. The stored data uses the literal strings below, not
         * the Java constant names, so renaming a Java name is harmless, but changing a string
         * changes the table or column the code addresses.
         */
        public static final String FILE_NAME = "database";
        /**
         * A plain int. Nothing in this class ties it to the table strings below, so editing a
         * table or column name leaves this number unchanged unless it is raised by hand.
         */
        public static final int VERSION = 18;
        /**
         * Each nested class gives one table's NAME and its CLM_ column strings. Column strings
         * repeat across tables (strKey, intInsert, strBoardKey, strUrl), which is allowed because
         * a column name only has to be unique within its own table.
         */
        public static final class TABLE {
            /**
             * Board rows carry a key, display name, URL, sort order, favourite flag and limit. The
             * str and int prefixes are part of the stored names and must be kept verbatim.
             */
            public static final class BOARD {
                public static final String NAME = "tBoard";
                public static final String CLM_KEY = "strKey";
                public static final String CLM_NAME = "strName";
                public static final String CLM_URL = "strUrl";
                public static final String CLM_ORDER = "intOrder";
                public static final String CLM_FAVORITE = "intFavorite";
                public static final String CLM_LIMIT = "intLimit";
            }
            /**
             * The four toolbar tables for catalog, thread, post and viewer use identical column
             * strings and differ only in NAME. A column added to one of them is not reflected in
             * the other three.
             */
            public static final class CATALOG_TOOLBAR {
                public static final String NAME = "tCatalogToolBar";
                public static final String CLM_KEY = "strKey";
                public static final String CLM_INSERT = "intInsert";
                public static final String CLM_ACTIVE = "intActive";
                public static final String CLM_ORDER = "intOrder";
            }
            public static final class THREAD_TOOLBAR {
                public static final String NAME = "tThreadToolBar";
                public static final String CLM_KEY = "strKey";
                public static final String CLM_INSERT = "intInsert";
                public static final String CLM_ACTIVE = "intActive";
                public static final String CLM_ORDER = "intOrder";
            }
            public static final class POST_TOOLBAR {
                public static final String NAME = "tPostToolBar";
                public static final String CLM_KEY = "strKey";
                public static final String CLM_INSERT = "intInsert";
                public static final String CLM_ACTIVE = "intActive";
                public static final String CLM_ORDER = "intOrder";
            }
            public static final class VIEWER_TOOLBAR {
                public static final String NAME = "tViewerToolBar";
                public static final String CLM_KEY = "strKey";
                public static final String CLM_INSERT = "intInsert";
                public static final String CLM_ACTIVE = "intActive";
                public static final String CLM_ORDER = "intOrder";
            }
            /**
             * CATALOG_EXTRACT and CATALOG_IGNORE have the same four column strings and differ only
             * in table name. VAL.CATALOG.EXTRACT and VAL.CATALOG.IGNORE give both the same limits
             * of 500 items and 10-character words.
             */
            public static final class CATALOG_EXTRACT {
                public static final String NAME = "tCatalogExtract";
                public static final String CLM_KEY = "strKey";
                public static final String CLM_INSERT = "intInsert";
                public static final String CLM_BOARD_KEY = "strBoardKey";
                public static final String CLM_WORD = "strWord";
            }
            public static final class CATALOG_IGNORE {
                public static final String NAME = "tCatalogIgnore";
                public static final String CLM_KEY = "strKey";
                public static final String CLM_INSERT = "intInsert";
                public static final String CLM_BOARD_KEY = "strBoardKey";
                public static final String CLM_WORD = "strWord";
            }
            /**
             * Unlike the extract and ignore tables, this one stores a URL and a title per row
             * instead of a word, alongside the board key.
             */
            public static final class CATALOG_REFUSE {
                public static final String NAME = "tCatalogRefuse";
                public static final String CLM_KEY = "strKey";
                public static final String CLM_INSERT = "intInsert";
                public static final String CLM_BOARD_KEY = "strBoardKey";
                public static final String CLM_URL = "strUrl";
                public static final String CLM_TITLE = "strTitle";
            }
            /**
             * The class is THREAD_HISTORY but the table string is tThreadLog. Any lookup by
             * literal table name must use tThreadLog, not tThreadHistory.
             */
            public static final class THREAD_HISTORY {
                public static final String NAME = "tThreadLog";
                public static final String CLM_URL = "strUrl";
                public static final String CLM_NO = "intNo";
                public static final String CLM_TITLE = "strTitle";
                public static final String CLM_THUMB = "strThumb";
                public static final String CLM_BOARD_NAME = "strBoardName";
                public static final String CLM_BOARD_KEY = "strBoardKey";
                public static final String CLM_INSERT = "intInsert";
                public static final String CLM_UPDATE = "intUpdate";
                public static final String CLM_RES = "intRes";
            }
            public static final class THREAD_TAB {
                /**
                 * The class is THREAD_TAB but the table string is tThreadHistory, the name one
                 * might expect for the class above. Code must go through the constants rather than
                 * guess a table name from a class name.
                 */
                public static final String NAME = "tThreadHistory";
                public static final String CLM_URL = "strUrl";
                public static final String CLM_NO = "intNo";
                public static final String CLM_TITLE = "strTitle";
                public static final String CLM_THUMB = "strThumb";
                public static final String CLM_BOARD_NAME = "strBoardName";
                public static final String CLM_BOARD_KEY = "strBoardKey";
                public static final String CLM_INSERT = "intInsert";
                public static final String CLM_UPDATE = "intUpdate";
                public static final String CLM_RES = "intRes";
                /**
                 * THREAD_TAB repeats THREAD_HISTORY's nine column strings and adds the check,
                 * active, old, delete, last-position and favourite columns. The nine shared
                 * strings are identical, so a query built from the shared constants reads the same
                 * fields in both tables.
                 */
                public static final String CLM_RES_CHECK = "intResCheck";
                public static final String CLM_ACTIVE = "intActive";
                public static final String CLM_OLD = "intOld";
                public static final String CLM_DELETE = "strDelete";
                public static final String CLM_LAST_POS = "intLastPos";
                public static final String CLM_LAST_POS_PX = "intLastPosPx";
                public static final String CLM_FAVORITE = "intFavorite";
            }
            /**
             * THREAD_REFUSE and THREAD_IGNORE have the same three columns, a key, insert value and
             * word, and differ only in table name.
             */
            public static final class THREAD_REFUSE {
                public static final String NAME = "tThreadRefuse";
                public static final String CLM_KEY = "strKey";
                public static final String CLM_INSERT = "intInsert";
                public static final String CLM_WORD = "strWord";
            }
            public static final class THREAD_IGNORE {
                public static final String NAME = "tThreadIgnore";
                public static final String CLM_KEY = "strKey";
                public static final String CLM_INSERT = "intInsert";
                public static final String CLM_WORD = "strWord";
            }
            /**
             * CLM_SUBJECT is "intSubject" and CLM_ATTACH_NOT is "intAttachNot". The stored column
             * names are these exact strings.
             */
            public static final class THREAD_POST {
                public static final String NAME = "tThreadPost";
                public static final String CLM_URL = "strUrl";
                public static final String CLM_BOARD_KEY = "strBoardKey";
                public static final String CLM_COMMENT = "strComment";
                public static final String CLM_NAME = "strName";
                public static final String CLM_EMAIL = "strEmail";
                public static final String CLM_ATTACH = "strAttach";
                public static final String CLM_ATTACH_NOT = "intAttachNot";
                public static final String CLM_SUBJECT = "intSubject";
            }
            /**
             * The post log stores position and quote integers with each comment, keyed by CLM_KEY
             * and tied to a thread by CLM_URL and a board by CLM_BOARD_KEY.
             */
            public static final class THREAD_POST_LOG {
                public static final String NAME = "tThreadPostLog";
                public static final String CLM_KEY = "strKey";
                public static final String CLM_URL = "strUrl";
                public static final String CLM_BOARD_KEY = "strBoardKey";
                public static final String CLM_POSITION = "intPosition";
                public static final String CLM_QUOTE = "intQuote";
                public static final String CLM_COMMENT = "strComment";
                public static final String CLM_INSERT = "intInsert";
            }
            /**
             * Each cache row pairs a thread URL and number with its HTML, an update value and a
             * size.
             */
            public static final class THREAD_CACHE {
                public static final String NAME = "tThreadCache";
                public static final String CLM_URL = "strUrl";
                public static final String CLM_NO = "intNo";
                public static final String CLM_HTML = "strHtml";
                public static final String CLM_UPDATE = "intUpdate";
                public static final String CLM_SIZE = "intSize";
            }
        }
    }

    // Preperences
    public static final class PRF {
        /**
         * FILE_NAME names the preference store. Values already saved are found only under the
         * exact key strings below, so changing a key string leaves old values behind under the
         * former key.
         */
        public static final String FILE_NAME = "preferences";
        // Backup
        public static final String BACKUP_KEYWORD_EXPORT_DATE = "backupKeywordExportDate";
        /**
         * The four backup keys pair export and import for keyword and setting backups. The same
         * backup kinds appear as "keyword" and "setting" in Backup.Keyword.TYPE and
         * Backup.Setting.TYPE.
         */
        public static final String BACKUP_KEYWORD_IMPORT_DATE = "backupKeywordImportDate";
        public static final String BACKUP_SETTING_EXPORT_DATE = "backupSettingExportDate";
        public static final String BACKUP_SETTING_IMPORT_DATE = "backupSettingImportDate";
        // Cookie
        public static final String COOKIE_PTMT = "cookiePtmt";
        /**
         * These preference keys are distinct from the cookie names in CLIENT.COOKIE ("ptmt",
         * "posttime", "__cfduid"). The PRF strings name where a value is stored locally, while the
         * CLIENT.COOKIE strings are the cookie names themselves.
         */
        public static final String COOKIE_POST_TIME = "cookiePostTime";
        public static final String COOKIE_CLOUDFLARE_ID = "cookieCloudflareId";
        public static final String COOKIE_CLOUDFLARE_ID_EXPIRE = "cookieCloudflareIdExpire";
        // Common
        public static final String COMMON_THREAD_CACHE = "commonThreadCache";
        /**
         * The defaults for COMMON_IMAGE_CACHE, COMMON_PRIVACY_ALPHA and COMMON_THREAD_CACHE are
         * held as strings in VAL.PRF ("128", "20", "32"), so numeric use needs a parse.
         */
        public static final String COMMON_IMAGE_CACHE = "commonImageCache";
        public static final String COMMON_PRIVACY = "commonPrivacy";
        public static final String COMMON_PRIVACY_ALPHA = "commonPrivacyAlpha";
        public static final String COMMON_ASCII2D_SEARCH = "commonAscii2dSearch";
        public static final String COMMON_DOWNLOAD_DIR = "commonDownLoadDir";
        public static final String COMMON_DOWNLOAD_DIR_URI = "commonDownLoadDirUri";
        public static final String COMMON_DOWNLOAD_SIMPLE = "commonDownLoadSimple";
        public static final String COMMON_USED_VERSION = "commonUsedVersion";
        public static final String COMMON_USER_ID = "commonUserId";
        public static final String COMMON_POST_DELETE_KEY = "commonPostDeleteKey";
        public static final String COMMON_POST_TIME = "commonPostTime";
        public static final String COMMON_POST_BUILD_NO = "commonPostBuildNo";
        public static final String COMMON_POST_BUILD_TEXT = "commonPostBuildText";
        // Board
        public static final String BOARD_UPDATE_URL = "boardUpdateUrl";
        // Catalog
        public static final String CATALOG_SORT = "catalogSort";
        /**
         * The catalog view-mode and column keys hold values whose defaults live in VAL.PRF. For
         * example, CATALOG_THREAD_SIZE defaults to the string "300" and CATALOG_NG to the boolean
         * true.
         */
        public static final String CATALOG_THREAD_SIZE = "catalogThreadSize";
        public static final String CATALOG_TITLE_LENGTH = "catalogTitleLength";
        public static final String CATALOG_NG = "catalogNg";
        public static final String CATALOG_FAST_SCROLL = "catalogFastScroll";
        public static final String CATALOG_PULL_TO_REFRESH = "catalogPullToRefresh";
        public static final String CATALOG_ECO = "catalogEco";
        public static final String CATALOG_MOBILE_ECO = "catalogMobileEco";
        public static final String CATALOG_VIEW_MODE = "catalogViewMode";
        public static final String CATALOG_LISTVIEW_TITLE_FONT_SIZE = "catalogListViewTitleFontSize";
        public static final String CATALOG_GRIDVIEW_LANDSCAPE_CLM_NUM = "catalogGridViewLandscapeClmNum";
        public static final String CATALOG_GRIDVIEW_PORTRAIT_CLM_NUM = "catalogGridViewPortraitClmNum";
        public static final String CATALOG_GRIDVIEW_TITLE_FONT_SIZE = "catalogGridViewTitleFontSize";
        public static final String CATALOG_GRIDVIEW_TITLE_LENGTH = "catalogGridViewTitleLength";
        public static final String CATALOG_GRIDVIEW_RES_COUNT_ON_THUMB = "catalogGridViewResCountOnThumb";
        public static final String CATALOG_THUMB_CROP = "catalogThumbCrop";
        public static final String CATALOG_LISTVIEW_LINE_NUM = "catalogListViewLineNum";
        public static final String CATALOG_LISTVIEW_TITLE_LENGTH = "catalogListViewTitleLength";
        // Thread
        public static final String THREAD_FONT_SIZE = "threadFontSize";
        /**
         * Thread font and thumbnail sizes default to "14" and "250" in VAL.PRF. The extract
         * thresholds for quotes and soudane both default to "3".
         */
        public static final String THREAD_THUMB_SIZE = "threadThumbSize";
        public static final String THREAD_HEADER_QUOTE_SIMPLE = "threadHeaderQuoteSimple";
        public static final String THREAD_HEADER_SOUDANE_SIMPLE = "threadHeaderSoudaneSimple";
        public static final String THREAD_EXTRACT_QUOTE_NUM = "threadExtractQuoteNum";
        public static final String THREAD_EXTRACT_SOUDANE_NUM = "threadExtractSoudaneNum";
        public static final String THREAD_ADMIN_DELETE_SHOW = "threadAdminDeleteShow";
        public static final String THREAD_NG = "threadNg";
        public static final String THREAD_FAST_SCROLL = "threadFastScroll";
        public static final String THREAD_PULL_TO_REFRESH = "threadPullToRefresh";
        // Loading
        public static final String DESIGN_LOADING = "designLoading";
        // Background
        public static final String BACKGROUND_THREAD_EXIST_CHECK = "backgroundThreadExistCheck";
        /**
         * Each check has a mode key and a time key. The mode's valid values are "none", "usually"
         * and "wifi" from VAL.PRF.BACKGROUND_THREAD_*.
         */
        public static final String BACKGROUND_THREAD_EXIST_CHECK_TIME = "backgroundThreadExistCheckTime";
        public static final String BACKGROUND_THREAD_UPDATE_CHECK = "backgroundThreadUpdateCheck";
        public static final String BACKGROUND_THREAD_UPDATE_CHECK_TIME = "backgroundThreadUpdateCheckTime";
        // Network
        public static final String NETWORK_CACHE_SERVER_BYPASS = "networkCacheServerBypass";
        /**
         * The bypass switch defaults to false and the response threshold to the string "500" in
         * VAL.PRF. The check time, date, availability and message keys have no defaults in
         * VAL.PRF.
         */
        public static final String NETWORK_CACHE_SERVER_RES_THRESHOLD = "networkCacheServerResThreshold";
        public static final String NETWORK_CACHE_SERVER_CHECK_TIME = "networkCacheServerCheckTime";
        public static final String NETWORK_CACHE_SERVER_CHECK_DATE = "networkCacheServerCheckDate";
        public static final String NETWORK_CACHE_SERVER_AVAILABLE = "networkCacheServerAvailable";
        public static final String NETWORK_CACHE_SERVER_MESSAGE = "networkCacheServerMessage";
        // Design
        public static final String DESIGN_THEME = "designTheme";
        /**
         * DESIGN_THEME takes one of the six theme strings in VAL.PRF, with "default" among them.
         * DESIGN_TAB_SELECTOR_LOCATION takes "over" or "above".
         */
        public static final String DESIGN_CUSTOM_FONT_NAME = "designCustomFontName";
        public static final String DESIGN_CUSTOM_FONT_PATH = "designCustomFontPath";
        public static final String DESIGN_TAB_SELECTOR_OPENED = "designTabSelectorOpened";
        public static final String DESIGN_TAB_SELECTOR_LOCATION = "designTabSelectorLocation";
        public static final String DESIGN_NAVIGATION_BAR = "designNavigationBar";
        // Control
        public static final String CONTROL_POST_CONFIRM = "controlPostConfirm";
        public static final String CONTROL_THREAD_CLOSE_BACK = "controlThreadCloseBack";
        /**
         * The key string is "controlTouchOpenDrawer", which does not follow the constant's name.
         * The stored preference is found only under that literal.
         */
        public static final String CONTROL_THREAD_QUICK_DRAWER = "controlTouchOpenDrawer";
        public static final String CONTROL_THREAD_VOLUME_KEY = "controlThreadVolumeKey";
        public static final String CONTROL_VIEWER_SWIPE_CLOSE = "controlViewerSwipeClose";
        public static final String CONTROL_CATALOG_VOLUME_KEY = "controlCatalogVolumeKey";
        public static final String CONTROL_CATALOG_LONG_TAP = "controlCatalogLongTap";
        public static final String CONTROL_TAB_SELECTOR_LONG_TAP = "controlTabSelectorLongTap";
        // Viewer
        public static final String VIEWER_WEBM_SWITCH_MP4 = "viewerWebMSwitchMp4";
        /**
         * VIEWER_PRELOAD_MODE takes "none", "usually" or "wifi". VIEWER_WEBM_SWITCH_MP4 is a
         * boolean defaulting to false.
         */
        public static final String VIEWER_PRELOAD_MODE = "viewerPreloadMode";
        // Gallery
        public static final String GALLERY_GRIDVIEW_LANDSCAPE_CLM_NUM = "galleryGridViewLandscapeClmNum";
        public static final String GALLERY_GRIDVIEW_PORTRAIT_CLM_NUM = "galleryGridViewPortraitClmNum";
        // Limit
        public static final String POST_RESTRICT_DATE = "postRestrictDate";
        /**
         * Two keys for the post restriction: a date and a clear entry. VAL.PRF gives no default
         * for either.
         */
        public static final String POST_RESTRICT_CLEAR = "postRestrictClear";
    }
    
    // SYSTEM
    public static final class SYS {
        /**
         * For thread tabs the cap is 100, a listing fetches 50, and the deletion figure 90 sits 10
         * below the cap.
         */
        public static final class THREAD_TAB {
            public static final int LOG_LIMIT_NUM = 100;
            public static final int GET_LIST_NUM = 50;
            public static final int LOG_DEL_NUM = 90;
        }
        public static final class THREAD_HISTORY {
            /**
             * THREAD_HISTORY doubles the tab figures for cap and fetch (200 and 100) and keeps the
             * same 10-row gap between cap and deletion figure (190).
             */
            public static final int LOG_LIMIT_NUM = 200;
            public static final int GET_LIST_NUM = 100;
            public static final int LOG_DEL_NUM = 190;
        }
    }

    public static final class ENCODE {
        /**
         * The charset name as a string, usable wherever Java takes a charset by name, such as
         * String.getBytes(String). Such methods throw UnsupportedEncodingException for an unknown
         * name, although UTF-8 is always present on the Java platform.
         */
        public static final String UTF8 = "UTF-8";
    }

    // Client
    public static final class CLIENT {
        /**
         * Not a compile-time constant, because Build.VERSION.RELEASE and Build.MODEL are read at
         * run time. The string is assembled once, when CLIENT is first initialised, and then never
         * changes. For release "10" and model "X" it becomes "Mozilla/5.0 (Linux; U; Android 10;
         * ja-jp; X)".
         */
        public static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; ja-jp; " + Build.MODEL + ")";

        /**
         * SET_COOKIE is the HTTP response header name. The other three are cookie names, and
         * header names are case-insensitive in HTTP while these cookie names are compared as
         * written.
         */
        public static final class COOKIE {
            public static final String SET_COOKIE = "Set-Cookie";
            public static final String PTMT = "ptmt";
            public static final String POSTTIME = "posttime";
            public static final String CFDUID = "__cfduid";
        }
    }

    // Directory
    public static final class DIR {
        /**
         * The name of the app's own directory.
         */
        public static final String APP = "FutabaApp";
    }

    // Server
    public static final class Server {
        public static final class Cache {
            // キャッシュサーバのトップURL
            public static final String TOP = "http://cacheserver.example";
            // キャッシュサーバのAPI
            public static final class Api {
                /**
                 * Every endpoint is TOP plus a path ending in "/". Because TOP is itself a
                 * constant, each concatenation is folded at compile time; CACHE, for example,
                 * becomes TOP followed by "/api/cache/". A caller appends further path or query
                 * text after the trailing slash.
                 */
                public static final String CACHE = TOP + "/api/cache/";
                public static final String CATALOG = TOP + "/api/catalog/";
                public static final String THREAD = TOP + "/api/thread/";
                public static final String EXIST = TOP + "/api/exist/";
                public static final String NETWORK = TOP + "/api/network/";
                public static final String SEARCH = TOP + "/api/search/";
                public static final String STATUS = TOP + "/api/status/";
            }
            // キャッシュサーバからのJsonデータの項目名
            public static final class Json {
                /**
                 * JSON keys are case-sensitive, so pairs such as "s" (Quote) and "S" (Status), or
                 * "c" and "C", are separate fields.
                 */
                public static final String Message = "M";
                public static final String Limit = "L";
                public static final String ShortServer = "I";
                public static final String FileName = "b";
                public static final String Host = "h";
                public static final String ThumbUrl = "c";
                public static final String ThumbWidth = "e";
                public static final String ThumbHeight = "f";
                public static final String SrcUrl = "d";
                public static final String ResCount = "C";
                public static final String Delete = "D";
                public static final String Status = "S";
                public static final String Time = "T";
                public static final String ResponseHtml = "x";
                public static final String People = "P";
                public static final String Quote = "s";
                public static final String QuoteList = "u";
                public static final String Soudane = "r";
                public static final String ResList = "R";
                public static final String Display = "w";
                public static final String Isolated = "y";
                public static final String AdminDelete = "v";
                public static final String Error = "E";
                public static final String Newer = "N";
                public static final String Old = "O";
                public static final String Position = "a";
                public static final String Title = "t";
                /**
                 * Url and QuoteList are both "u", so the key alone does not say which is meant;
                 * its meaning depends on the JSON object it is read from.
                 */
                public static final String Url = "u";
                public static final String IpCount = "n";
                public static final String IpTotalCount = "o";
                public static final String IdCount = "k";
                public static final String IdTotalCount = "l";
                public static final String Date = "i";
                public static final String Id = "j";
                public static final String Ip = "m";
                /**
                 * Calender and IpCount are both "n". A map from letter back to constant name would
                 * keep only one of them.
                 */
                public static final String Calender = "n";
                public static final String No = "p";
                public static final String Mail = "q";
                public static final String Subject = "g";
                /**
                 * Name and Host are both "h", and QuoteAdd below shares "t" with Title. Each pair
                 * is told apart only by the object being parsed.
                 */
                public static final String Name = "h";
                public static final String QuoteAdd = "t";
                public static final String Available = "A";
                /**
                 * DataList and IdTotalCount are both "l", while Limit is upper-case "L" and
                 * therefore a different key.
                 */
                public static final String DataList = "l";
            }
            // キャッシュサーバへのリクエストパラメータ名
            public static final class Prm {
                /**
                 * Request parameter names for the cache server. These are query or form names, not
                 * JSON keys, so QUERY's "q" is unrelated to Json.Mail's "q".
                 */
                public static final String QUERY = "q";
                public static final String SERVER = "server";
                public static final String RES = "res";
                public static final String DEVICE = "device";
                public static final String UPDATE = "update";
                public static final String KEYWORD = "keyword";
                public static final String URL = "url";
            }
        }

        public static final class Futaba {}
    }

    /**
     * Each screen's LIST gives its menu item keys as strings, and its KEY gathers them into one
     * list. The same string, such as "post" or "reload", appears under several screens and is told
     * apart by which LIST it belongs to.
     */
    public static final class MENU {
        public static final class CATALOG {
            public static final class LIST {
                public static final String POST = "post";
                public static final String RELOAD = "reload";
                public static final String SEARCH = "search";
                public static final String SORT = "sort";
                public static final String BOARD = "board";
                public static final String TAB = "tab";
                public static final String PRIVACY = "privacy";
                public static final String BYPASS = "bypass";
                public static final String CHECK = "check";
                /**
                 * KEY holds all nine catalog values in declaration order. It is a modifiable
                 * ArrayList in a static field, so any add, remove or reorder through it is seen by
                 * every reader for the rest of the process.
                 */
                public static final ArrayList<String> KEY = new ArrayList<>(Arrays.asList(
                        POST, RELOAD, SEARCH, SORT, BOARD, TAB, PRIVACY, BYPASS, CHECK
                ));
            }
        }
        public static final class THREAD {
            public static final class LIST {
                public static final String POST = "post";
                public static final String RELOAD = "reload";
                public static final String SEARCH = "search";
                public static final String TOP = "top";
                public static final String BOTTOM = "bottom";
                public static final String GALLERY = "gallery";
                public static final String TAB = "tab";
                public static final String PRIVACY = "privacy";
                public static final String EXTRACT = "extract";
                public static final String BYPASS = "bypass";
                public static final String SCROLL = "scroll";
                public static final String CHECK = "check";
                public static final String CLOSE = "close";
                /**
                 * Holds all thirteen thread values in declaration order. It is modifiable and
                 * shared in the same way as the catalog list.
                 */
                public static final ArrayList<String> KEY = new ArrayList<>(Arrays.asList(
                        POST, RELOAD, SEARCH, TOP, BOTTOM, GALLERY, TAB, PRIVACY, EXTRACT, BYPASS, SCROLL, CHECK, CLOSE
                ));
            }
        }
        public static final class VIEWER {
            public static final class LIST {
                public static final String DOWNLOAD = "download";
                public static final String SEARCH = "search";
                public static final String BACK = "back";
                public static final String GALLERY = "gallery";
                public static final String LEFT = "left";
                public static final String RIGHT = "right";
                public static final String SHARE = "share";
                public static final String INFO = "info";
                public static final String SCREEN = "screen";
                /**
                 * Holds the nine viewer values in declaration order. Any item declared above but
                 * not listed here would be missing from KEY.
                 */
                public static final ArrayList<String> KEY = new ArrayList<>(Arrays.asList(
                        DOWNLOAD, SEARCH, BACK, GALLERY, LEFT, RIGHT, SHARE, INFO, SCREEN
                ));
            }
        }
        public static final class POST {
            public static final class LIST {
                public static final String ATTACH = "attach";
                public static final String SEND = "send";
                public static final String PALLETE = "pallete";
                public static final String DISCARD = "discard";
                /**
                 * The constant is UPS but its stored value is "sio". Code comparing menu keys must
                 * use the string.
                 */
                public static final String UPS = "sio";
                public static final String VOICE_INPUT = "voice_input";
                public static final String NETWORK_INFO = "network_info";
                public static final String MODEL_INFO = "model_info";
                public static final String RESET = "reset";
                /**
                 * The order here differs from the declarations above: SEND comes before ATTACH,
                 * and DISCARD moves from fourth to last. All nine post values appear exactly once.
                 */
                public static final ArrayList<String> KEY = new ArrayList<>(Arrays.asList(
                        SEND, ATTACH, PALLETE, UPS, VOICE_INPUT, NETWORK_INFO, MODEL_INFO, RESET, DISCARD
                ));
            }
        }
    }

    /**
     * Each Setting and Keyword class pairs a TYPE word with a .cfg file name. The nine KEY classes
     * each hold one distinct key string, one per stored list.
     */
    public static final class Backup {
        /**
         * The key string "strFileType". The two TYPE values, "setting" and "keyword", are separate
         * constants in Setting and Keyword.
         */
        public static final String FILE_TYPE = "strFileType";
        public static final class Setting {
            public static final String TYPE = "setting";
            public static final String FILE_NAME = "setting.cfg";
        }
        public static final class Keyword {
            public static final String TYPE = "keyword";
            public static final String FILE_NAME = "keyword.cfg";
        }
        public static final class Board {
            public static final String KEY = "arrBoardList";
        }
        public static final class CatalogToolbar {
            public static final String KEY = "arrCatalogToolbarList";
        }
        public static final class ThreadToolbar {
            public static final String KEY = "arrThreadToolbarList";
        }
        public static final class PostToolbar {
            public static final String KEY = "arrPostToolbarList";
        }
        public static final class ViewerToolbar {
            public static final String KEY = "arrViewerToolbarList";
        }
        public static final class CatalogExtract {
            public static final String KEY = "arrCatalogExtractList";
        }
        public static final class CatalogIgnore {
            public static final String KEY = "arrCatalogIgnoreList";
        }
        public static final class ThreadRefuse {
            public static final String KEY = "arrThreadRefuseList";
        }
        public static final class ThreadIgnore {
            public static final String KEY = "arrThreadIgnoreList";
        }
    }

    // Values
    public static final class VAL {
        public static final class BOARD {
            // 初期の板一覧（空）
            public static ArrayList<String[]> getBoardList() {
                // A new ArrayList is created on every call. A caller can add to the list it
                // receives without changing what the next call returns.
                ArrayList<String[]> boardList = new ArrayList<>();
                return boardList;
            }
        }

        public static final class CATALOG {
            public static final class EXTRACT {
                /**
                 * Up to 500 extract words of at most 10 characters each. IGNORE uses the same
                 * pair, while THREAD.NG allows 20-character words.
                 */
                public static final int MAX_ITEM_SIZE = 500;
                public static final int MAX_WORD_LENGTH = 10;
            }
            public static final class GRID_VIEW {
                public static final class COLUMN_LENGTH {
                    public static final class LANDSCAPE {
                        /**
                         * Column counts per device class. A phone gets 7 in landscape and 4 in
                         * portrait, a 10-inch tablet 12 and 8, a 7-inch tablet 8 and 6. These ints
                         * are separate from the string defaults "7" and "5" in VAL.PRF.
                         */
                        public static final int PHONE = 7;
                        public static final int TABLET10 = 12;
                        public static final int TABLET7 = 8;
                    }
                    public static final class PORTRAIT {
                        public static final int PHONE = 4;
                        public static final int TABLET10 = 8;
                        public static final int TABLET7 = 6;
                    }
                }
            }
            public static final class IGNORE {
                public static final int MAX_ITEM_SIZE = 500;
                public static final int MAX_WORD_LENGTH = 10;
            }
            public static final class SORT {
                public static final int DEFAULT = 0;
                public static final int NEW = 1;
                public static final int OLD = 2;
                public static final int MANY = 3;
                public static final int FEW = 4;
                /**
                 * The sort codes run 0 to 4 and then 6, skipping 5, while LIST has six entries at
                 * indices 0 to 5. LIVELY's code therefore cannot index LIST directly, and any
                 * mapping between a code and a LIST entry has to handle that gap. LIST is a plain
                 * array in a static field, so its elements can be reassigned at run time.
                 */
                public static final int LIVELY = 6;
                // ソート種別の表示名
                public static final String[] LIST = {"\u30ab\u30bf\u30ed\u30b0", "\u65b0\u9806", "\u53e4\u9806",
                        "\u591a\u9806", "\u5c11\u9806", "\u52e2\u9806"};
            }
            public static final class VIEW_TYPE {
                /**
                 * The two catalog layouts, as ints: 0 for grid and 1 for list.
                 */
                public static final int GRID_VIEW = 0;
                public static final int LIST_VIEW = 1;
            }
        }

        // ARGB値
        public static final class COLOR {
            /**
             * Each value is a packed 32-bit colour int written as a signed decimal. Any fully
             * opaque colour has its top bit set and so is negative. BLACK is -2^24, which leaves
             * only the top byte set.
             */
            public static final int BLACK = -16777216;
            public static final int BLACK_11 = -15658735;
            public static final int BLACK_22 = -14540254;
            public static final int BLACK_44 = -12303292;
            public static final int BLACK_4C = -11776948;
            public static final int BLACK_55 = -11184811;
            public static final int BLUE = -16537100;
            public static final int BLUE_DARK = -16611119;
            public static final int BLUE_LIGHT = -2824208;
            public static final int FUTABA = -11260636;
            public static final int FUTABA_BEIGE = -18;
            public static final int FUTABA_BROWN_DARK = -11190979;
            public static final int FUTABA_DARK = -12442596;
            public static final int FUTABA_LIGHT = -1130333;
            public static final int FUTABA_RED_80 = -8388608;
            public static final int GRAY_75 = -9079435;
            public static final int GRAY_AA = -5592406;
            public static final int GREEN = -16738680;
            public static final int GREEN_DARK = -16742789;
            public static final int GREEN_LIGHT = -2034959;
            public static final int ORANGE_LIGHT = -1067367;
            public static final int PINK = -1499549;
            public static final int PINK_DARK = -2614432;
            public static final int PINK_LIGHT = -859927;
            /**
             * -1 has all 32 bits set, which makes every channel of WHITE the maximum value.
             */
            public static final int WHITE = -1;
            public static final int WHITE_DD = -2236963;
            public static final int WHITE_E6 = -1644826;
            public static final int WHITE_FA = -328966;
            public static final int WHITE_FB = -263173;
        }

        public static final class COMMON {
            /**
             * The alpha values use the 0 to 255 range, where 255 is fully opaque. The delete alpha
             * of 80 gives about 31 percent opacity (80/255).
             */
            public static final int IMAGE_NORMAL_ALPHA = 255;
            public static final int TAB_SELECTOR_THUMB_ACTIVE_ALPHA = 255;
            public static final int TAB_SELECTOR_THUMB_DELETE_ALPHA = 80;
            public static final class URL {
                /**
                 * The two ascii2d strings and the Google string are address prefixes:
                 * ASCII2D_IMG_RESULT ends in "/" and GOOGLE_IMG_SEARCH ends in "image_url=", so a
                 * further value is appended to each.
                 */
                public static final String ASCII2D_IMG_RESULT = "https://ascii2d.net/search/color/";
                public static final String ASCII2D_IMG_SEARCH = "https://ascii2d.net/search/uri";
                public static final String GOOGLE_IMG_SEARCH = "https://www.google.co.jp/searchbyimage?hl=ja&safe=off&site=search&image_url=";
            }
        }

        // タイムアウト（ミリ秒）
        public static final class HTTP {
            public static final class CLIENT {
                public static final class CATALOG {
                    /**
                     * All timeouts are ints in milliseconds. Every connection timeout is 3000, and
                     * the socket timeout varies by request kind: 5000 for catalog and common,
                     * 10000 for thread, 15000 for post.
                     */
                    public static final int CONNECTION_TIME_OUT = 3000;
                    public static final int SOCKET_TIME_OUT = 5000;
                }
                public static final class COMMON {
                    public static final int CONNECTION_TIME_OUT = 3000;
                    public static final int SOCKET_TIME_OUT = 5000;
                }
                public static final class POST {
                    public static final int CONNECTION_TIME_OUT = 3000;
                    public static final int SOCKET_TIME_OUT = 15000;
                }
                public static final class THREAD {
                    public static final int CONNECTION_TIME_OUT = 3000;
                    public static final int SOCKET_TIME_OUT = 10000;
                }
            }
            public static final class URL_CON {
                /**
                 * This class uses READ_TIME_OUT rather than SOCKET_TIME_OUT naming, with the same
                 * 3000 and 5000 millisecond figures as COMMON.
                 */
                public static final int CONNECTION_TIME_OUT = 3000;
                public static final int READ_TIME_OUT = 5000;
            }
        }

        public static final class INTENT {
            public static final class EXTRA {
                /**
                 * The twelve extra keys are all distinct, so they can share one Intent.
                 * BOARD_KEY's value "strBoardKey" also appears as LOADER.BUNDLE.BOARD_KEY and as a
                 * DB column name.
                 */
                public static final String BOARD_KEY = "strBoardKey";
                public static final String FORCE_CLEAR = "bolForceClear";
                public static final String FROM_ACTIVITY_NAME = "fromActivity";
                public static final String GALLERY_DATA_LIST = "arrGalleryData";
                public static final String POST_DATA = "objPostData";
                public static final String POST_DRAWING_FILE_URI = "strPostDrawingFilePath";
                public static final String REQUEST_POSITION = "intRequestPosition";
                /**
                 * The stored key is exactly "objTheadData". Anything reading this extra by literal
                 * must use that spelling, not the constant's name.
                 */
                public static final String THREAD_DATA = "objTheadData";
                public static final String THREAD_RES = "strThreadRes";
                public static final String THREAD_THUMB = "strThreadThumb";
                public static final String THREAD_TITLE = "strThreadTitle";
                public static final String THREAD_URL = "strThreadUrl";
            }
            public static final class REQUEST_CODE {
                /**
                 * The eleven request codes are distinct, ranging from 100 to 703, so a result
                 * handler can switch on them without overlap. A new code must avoid these values.
                 */
                public static final int DRAWING = 703;
                public static final int FROM_APP_SETTING = 600;
                public static final int FROM_BOARD = 100;
                public static final int FROM_CATALOG = 200;
                public static final int FROM_GALLERY = 400;
                public static final int FROM_POST = 550;
                public static final int FROM_THREAD = 300;
                public static final int FROM_VIEWER = 500;
                public static final int SELECT_FILE = 700;
                public static final int UPS_UPLOAD = 701;
                public static final int VOICE_INPUT = 702;
            }
            public static final class RESULT_CODE {
                /**
                 * The fourteen result codes are distinct from one another. They range from 1
                 * (CATALOG_BUILD_THREAD_COMPLETE) to 710 (POST_DRAWING_COMPLETE).
                 */
                public static final int APP_SETTING_COMPLETE = 601;
                public static final int CATALOG_ACTIVITY = 101;
                public static final int CATALOG_BUILD_THREAD_COMPLETE = 1;
                public static final int CATALOG_SETTING_COMPLETE = 201;
                public static final int GALLERY_ACTIVITY = 103;
                public static final int POST_DRAWING_COMPLETE = 710;
                public static final int THREAD_ACTIVITY = 102;
                public static final int THREAD_BACK_IMG_ATTACH_SELECTION = 301;
                public static final int THREAD_POST_RESPONSE_BACK_DATA = 302;
                public static final int THREAD_POST_RESPONSE_COMPLETE = 303;
                public static final int THREAD_REQUEST_GALLERY = 304;
                public static final int THREAD_SETTING_COMPLETE = 202;
                public static final int VIEWER_ACTIVITY = 104;
                public static final int VIEWER_SETTING_COMPLETE = 203;
            }
        }

        public static final class LOADER {
            public static final class BUNDLE {
                /**
                 * These bundle keys share strings with INTENT.EXTRA: BOARD_KEY and THREAD_URL have
                 * the same values in both classes. That causes no clash as long as each set goes
                 * into its own Bundle.
                 */
                public static final String BOARD_KEY = "strBoardKey";
                public static final String REQUEST_LOAD_CACHE = "strLoadCache";
                public static final String REQUEST_SERVER_UPDATE = "strServerUpdate";
                public static final String THREAD_URL = "strThreadUrl";
            }
        }

        // 設定の選択値と既定値
        public static final class PRF {
            /**
             * Choice values are matched as strings. "none", "usually" and "wifi" are shared by the
             * exist check, the update check and viewer preload, so equals against one group's
             * constant also accepts the equal string of another group.
             */
            public static final String BACKGROUND_THREAD_EXIST_CHECK_NONE = "none";
            public static final String BACKGROUND_THREAD_EXIST_CHECK_USUALLY = "usually";
            public static final String BACKGROUND_THREAD_EXIST_CHECK_WIFI = "wifi";
            public static final String BACKGROUND_THREAD_UPDATE_CHECK_NONE = "none";
            public static final String BACKGROUND_THREAD_UPDATE_CHECK_USUALLY = "usually";
            public static final String BACKGROUND_THREAD_UPDATE_CHECK_WIFI = "wifi";
            public static final boolean CATALOG_ECO_DEFAULT = false;
            public static final boolean CATALOG_FAST_SCROLL_DEFAULT = false;
            /**
             * Numeric defaults are stored as strings, so a numeric reader needs a parse:
             * Integer.parseInt("7") gives 7. A non-numeric string would throw
             * NumberFormatException.
             */
            public static final String CATALOG_GRIDVIEW_LANDSCAPE_CLM_NUM_DEFAULT = "7";
            public static final String CATALOG_GRIDVIEW_PORTRAIT_CLM_NUM_DEFAULT = "5";
            public static final boolean CATALOG_GRIDVIEW_RES_COUNT_ON_THUMB_DEFAULT = true;
            public static final String CATALOG_GRIDVIEW_TITLE_FONT_SIZE_DEFAULT = "14";
            public static final String CATALOG_GRIDVIEW_TITLE_LENGTH_DEFAULT = "4";
            public static final String CATALOG_LISTVIEW_LINE_NUM_DEFAULT = "7";
            public static final String CATALOG_LISTVIEW_TITLE_FONT_SIZE_DEFAULT = "14";
            public static final String CATALOG_LISTVIEW_TITLE_LENGTH_DEFAULT = "4";
            public static final boolean CATALOG_MOBILE_ECO_DEFAULT = false;
            public static final boolean CATALOG_NG_DEFAULT = true;
            public static final boolean CATALOG_PULL_TO_REFRESH_DEFAULT = true;
            /**
             * "300" is a string like the other numeric defaults, while the on/off defaults in this
             * class are real booleans.
             */
            public static final String CATALOG_THREAD_SIZE_DEFAULT = "300";
            public static final boolean CATALOG_THUMB_CROP_DEFAULT = false;
            public static final String CATALOG_TITLE_LENGTH_DEFAULT = "20";
            public static final String COMMON_IMAGE_CACHE_DEFAULT = "128";
            public static final String COMMON_PRIVACY_ALPHA_DEFAULT = "20";
            public static final String COMMON_THREAD_CACHE_DEFAULT = "32";
            public static final String CONTROL_CATALOG_LONG_TAP_ADD = "add";
            public static final String CONTROL_CATALOG_LONG_TAP_DEL = "del";
            public static final String CONTROL_CATALOG_LONG_TAP_MENU = "menu";
            public static final String CONTROL_CATALOG_LONG_TAP_NG = "ng";
            public static final String CONTROL_CATALOG_LONG_TAP_NONE = "none";
            public static final String CONTROL_CATALOG_VOLUME_SCROLL_NONE = "none";
            public static final String CONTROL_CATALOG_VOLUME_SCROLL_SCREEN = "screen";
            public static final boolean CONTROL_POST_CONFIRM_DEFAULT = true;
            public static final String CONTROL_TAB_SELECTOR_LONG_TAP_CHECK = "check";
            public static final String CONTROL_TAB_SELECTOR_LONG_TAP_CLOSE = "close";
            public static final String CONTROL_TAB_SELECTOR_LONG_TAP_MENU = "menu";
            public static final String CONTROL_TAB_SELECTOR_LONG_TAP_NONE = "none";
            public static final String CONTROL_TAB_SELECTOR_LONG_TAP_POST = "post";
            public static final String CONTROL_TAB_SELECTOR_LONG_TAP_RELOAD = "reload";
            public static final boolean CONTROL_THREAD_QUICK_DRAWER_DEFAULT = false;
            public static final String CONTROL_THREAD_VOLUME_SCROLL_NONE = "none";
            public static final String CONTROL_THREAD_VOLUME_SCROLL_RESPONSE = "response";
            public static final String CONTROL_THREAD_VOLUME_SCROLL_SCREEN = "screen";
            public static final String CONTROL_THREAD_VOLUME_SCROLL_THREAD = "thread";
            public static final boolean CONTROL_VIEWER_SWIPE_CLOSE_DEFAULT = true;
            public static final String DESIGN_LOADING_DEFAULT = "default";
            public static final String DESIGN_LOADING_ICON = "icon";
            public static final boolean DESIGN_NAVIGATION_BAR_DEFAULT = false;
            /**
             * The constant is named LOCATIONI_OVER and holds "over". With LOCATION_ABOVE's
             * "above", it gives the two values for DESIGN_TAB_SELECTOR_LOCATION.
             */
            public static final String DESIGN_TAB_SELECTOR_LOCATIONI_OVER = "over";
            public static final String DESIGN_TAB_SELECTOR_LOCATION_ABOVE = "above";
            public static final boolean DESIGN_TAB_SELECTOR_OPENED_DEFAULT = false;
            public static final String DESIGN_THEME_BLACK = "black";
            public static final String DESIGN_THEME_BLUE = "blue";
            public static final String DESIGN_THEME_DEFAULT = "default";
            public static final String DESIGN_THEME_FUTABA = "futaba";
            public static final String DESIGN_THEME_MONO = "mono";
            public static final String DESIGN_THEME_PINK = "pink";
            public static final String GALLERY_GRIDVIEW_LANDSCAPE_CLM_NUM_DEFAULT = "7";
            public static final String GALLERY_GRIDVIEW_PORTRAIT_CLM_NUM_DEFAULT = "5";
            public static final boolean NETWORK_CACHE_SERVER_BYPASS_DEFAULT = false;
            /**
             * The response threshold default is the string "500" and must be parsed before any
             * comparison with a count.
             */
            public static final String NETWORK_CACHE_SERVER_RES_THRESHOLD_DEFAULT = "500";
            public static final boolean THREAD_ADMIN_DELETE_SHOW_DEFAULT = false;
            public static final String THREAD_EXTRACT_QUOTE_NUM_DEFAULT = "3";
            public static final String THREAD_EXTRACT_SOUDANE_NUM_DEFAULT = "3";
            public static final boolean THREAD_FAST_SCROLL_DEFAULT = false;
            public static final String THREAD_FONT_SIZE_DEFAULT = "14";
            public static final boolean THREAD_NG_DEFAULT = true;
            public static final boolean THREAD_PULL_TO_REFRESH_DEFAULT = true;
            public static final String THREAD_THUMB_SIZE_DEFAULT = "250";
            public static final String VIEWER_PRELOAD_MODE_NONE = "none";
            public static final String VIEWER_PRELOAD_MODE_USUALLY = "usually";
            public static final String VIEWER_PRELOAD_MODE_WIFI = "wifi";
            public static final boolean VIEWER_WEBM_SWITCH_MP4_DEFAULT = false;
        }

        // 本文判定用の文字列と正規表現
        public static final class TEXT {
            /**
             * These texts are written as Unicode escapes, which Java turns into single characters
             * before compiling. The runtime String therefore holds the characters themselves, and
             * comparison against page text works on that decoded form, not on the backslash
             * sequences.
             */
            public static final String DELETE_BY_ADMIN = "\u30b9\u30ec\u30c3\u30c9\u3092\u7acb\u3066\u305f\u4eba\u306b\u3088\u3063\u3066\u524a\u9664\u3055\u308c\u307e\u3057\u305f";
            public static final String DELETE_BY_USER = "\u66f8\u304d\u8fbc\u307f\u3092\u3057\u305f\u4eba\u306b\u3088\u3063\u3066\u524a\u9664\u3055\u308c\u307e\u3057\u305f";
            public static final String DROP_SOON = "\u3053\u306e\u30b9\u30ec\u306f\u53e4\u3044\u306e\u3067\u3001\u3082\u3046\u3059\u3050\u6d88\u3048\u307e\u3059\u3002";
            /**
             * The doubled backslashes in the source become \d and \. in the regex. Group 1
             * captures one to three digits that must be followed at once by the closing span tag,
             * so "12" matches as "12", while a four-digit count like 1000 fails because a fourth
             * digit stands where the tag must begin.
             */
            public static final String ERACE_HTML_REGEX = "<span id=ddel>\u524a\u9664\u3055\u308c\u305f\u8a18\u4e8b\u304c<span id=ddnum>(\\d{1,3})</span>\u4ef6\u3042\u308a\u307e\u3059\\.";
            public static final String ERACE_IS_A = "\u524a\u9664\u3055\u308c\u305f\u8a18\u4e8b\u304c";
            public static final String ERACE_IS_B = "\u4ef6\u3042\u308a\u307e\u3059.";
            /**
             * The same pattern as ERACE_HTML_REGEX for text already stripped of the span tags.
             * Group 1 again captures a count of one to three digits, and the escaped dot matches
             * only a literal period.
             */
            public static final String ERACE_TEXT_REGEX = "\u524a\u9664\u3055\u308c\u305f\u8a18\u4e8b\u304c(\\d{1,3})\u4ef6\u3042\u308a\u307e\u3059\\.";
            public static final String IP_THREAD = "\u3053\u306e\u30b9\u30ec\u306e\u66f8\u304d\u8fbc\u307f\u306f\uff29\uff30\u30a2\u30c9\u30ec\u30b9\u304c\u8868\u793a\u3055\u308c\u307e\u3059\u3002";
            public static final String ISOLATED = "\u524a\u9664\u4f9d\u983c\u306b\u3088\u3063\u3066\u9694\u96e2\u3055\u308c\u307e\u3057\u305f";
            public static final String KITA = "\uff77\uff80\u2501\u2501\u2501(\uff9f\u2200\uff9f)\u2501\u2501\u2501!!";
            /**
             * Captures the text after a '>' up to the end. With default flags the match must reach
             * the end of the input or a final line terminator, so ">ab" gives "ab", but in
             * "x>a\ny" the first line's quote does not match unless MULTILINE is set.
             */
            public static final String QUOTE = ">(.*?)$";
            public static final String REMAIN_TIME = "\u6d88\u6ec5\uff1a";
            public static final String RESTRICTED_BY_COOKIE = "cookie\u304c\u7121\u3044\u306e\u3067\u6295\u7a3f\u3067\u304d\u307e\u305b\u3093";
            public static final String RESTRICTED_BY_IP = "\u3042\u306a\u305f\u306eip\u30a2\u30c9\u30ec\u30b9\u304b\u3089\u306f\u6295\u7a3f\u3067\u304d\u307e\u305b\u3093";
            /**
             * Matches 's', one of a, p, u, s, q or z, then 5 to 10 digits, with an optional
             * lower-case extension of 2 to 4 characters. "sa12345" and "sa12345.jpg" both match,
             * while a capital 'S' or a 4-digit number does not.
             */
            public static final String SIO_FILE = "s[apusqz]\\d{5,10}(\\.[0-9a-z]{2,4})?";
            /**
             * Matches 'f', an optional 'u', then 4 to 6 digits, and a required extension.
             * "f1234.png" and "fu123456.gif" match, but "f1234" without an extension does not.
             */
            public static final String UPLOADER = "f[u]{0,1}\\d{4,6}\\.[0-9a-z]{2,4}";
            public static final String URL = "http(s)?://([0-9a-zA-Z-_]+\\.)+[0-9a-zA-Z-_:]+(/[0-9a-zA-Z-_\\./?%&=!#~:;]*)?";
            /**
             * Matches "vo", 1 to 6 digits, and one of five lower-case extensions. "vo123.mp3"
             * matches, while "vo123.ogg" and "VO123.mp3" do not.
             */
            public static final String VOIRODA = "vo\\d{1,6}\\.(mp3|wav|webm|mp4|ccs)";
        }

        public static final class THREAD {
            public static final class NG {
                /**
                 * Thread NG entries allow up to 500 items and 20-character words, twice the word
                 * length of the catalog extract and ignore lists.
                 */
                public static final int MAX_ITEM_SIZE = 500;
                public static final int MAX_WORD_LENGTH = 20;
            }
        }
    }
}
