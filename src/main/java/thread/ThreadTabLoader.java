/*
 * Loads one thread's responses on the loader's worker thread and turns them into a list of
 * ThreadResponseData for the thread tab screen. Each load runs init, setupConfig, getHtml and
 * checkErrorMessage in that order. getHtml picks one of three sources: the locally stored cache,
 * the JSON cache server, or the thread URL itself. It then hands the text to the JSON parser or
 * the HTML parser. Both parsers filter NG words, fill the shared ThreadData from the first
 * response, save tab, history and page text through updateDataAndSaveHtml, and mark the user's own
 * posts and replies to them. The raw text in strHtml and the summary in mThreadData are shared
 * across these steps, and a failed network fetch falls back to the local cache. Progress, error
 * toasts, reply toasts and the download dialog reach the activity only through runOnUiThread.
 */
package thread;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.SharedPreferences;

import board.BoardData;

import common.CookieManager;

import database.DatabaseQuery;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zallatro.futabaviewer.ThreadTabActivity;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import post.PostLogData;

import utility.D;
import utility.U;

/**
 * The context given to the constructor must be a ThreadTabActivity, because it is cast and then
 * used for preferences, database access and runOnUiThread. The thread URL, board key and both
 * Boolean request flags must be set through the setters before the loader starts, since the load
 * path unboxes and dereferences them.
 */
public class ThreadTabLoader extends AsyncTaskLoader<ArrayList<ThreadResponseData>> {

    /**
     * Passed to U.log as the switch for the execute trace line.
     */
    private boolean bolDebug = false;
    private String strClassName = ThreadTabLoader.class.getSimpleName();
    /**
     * Stored response count at which a known thread is routed to the cache server. The default of
     * 500 is replaced in setupConfig by the networkCacheServerResThreshold preference, which goes
     * through Integer.parseInt, so a non-numeric preference string throws during the load.
     */
    private int intServerResThreshold = 500;
    /**
     * Sent to the cache server as the id cookie; setupConfig reads it from commonUserId and uses
     * an empty string when the preference is unset.
     */
    private String strUserId = "";

    private ThreadTabActivity mThreadTabActivity;
    private Context mContext;
    SharedPreferences mPreferences;
    /**
     * Boxed flags written by setLoadCache and setServerUpdate. getHtml and getHtmlByCacheServer
     * unbox them, so an unset flag throws. getHtmlByLocalCacheOnNetworkFailure also forces
     * bolRequestLoadCache to true, and from then on saving and the reply toast are skipped for
     * that load.
     */
    private Boolean bolRequestCacheServerUpdate;
    private Boolean bolRequestLoadCache;

    /**
     * NG filter switch. When it is false, the refuse and ignore lists are still read from the
     * database but neither is applied.
     */
    private boolean bolCfgNgEnable;
    private boolean bolCfgCacheServerAvailable;
    /**
     * Holds the bypass preference at first. getHtml then overwrites it with the answer from
     * checkCacheServerPermission, so from that point it means that this load uses the cache
     * server.
     */
    private boolean bolCfgCacheServerBypass;

    /**
     * Raw body of the current load: cache server JSON, page HTML decoded as Shift_JIS, or the
     * stored cache text. The HTML parser rewrites it in place, and updateDataAndSaveHtml stores
     * that rewritten text as the new cache.
     */
    private String strHtml = "";
    /**
     * Response count stored for this tab, sent as the res query parameter to the cache server. It
     * stays 0 unless checkCacheServerPermission finds a positive stored count.
     */
    private int intCurrentResCount = 0;

    /**
     * Thread summary that the parsers fill from the first response and updateDataAndSaveHtml
     * writes as the tab and history rows.
     */
    private ThreadData mThreadData;
    /**
     * Result handed back by loadInBackground. init replaces it with an empty list on every load,
     * so any early return or failure yields an empty list rather than the previous result.
     */
    private ArrayList<ThreadResponseData> arrThreadResponseList;
    private String strThreadUrl;
    private String strBoardKey;

    /**
     * Board row for strBoardKey. Its name goes into the thread data, its URL is used to make image
     * links absolute, and its response limit may be learned from the page.
     */
    private BoardData mBoardData;

    private ThreadTabLoaderListener mCallback = null;
    /**
     * Error text collected during a load; init clears it, and checkErrorMessage shows it as a
     * toast when it is non-empty.
     */
    public String strErrMsg;
    public String strMessage;

    // call back
    public interface ThreadTabLoaderListener {
        /**
         * Called on the UI thread when the cache server answers with S 404 and a parseable N of 0
         * or more; the argument is that N value.
         */
        public void prepareThreadDownloadCacheConfirmDialog(int newerResCount);
        /**
         * Receives the combined reply notice built by checkNewArrivalAndReply. It is never called
         * for loads that end up reading the local cache.
         */
        public void prepareQuoteAddToast(String toastText);
        /**
         * Receives a whole percent from 0 to 100. It is called only for threads with more than 300
         * entries, and only when the value differs from the previous report.
         */
        public void onLoaderUpdateProgress(int percent);
    }

    /**
     * Keeps the same context twice: once typed as the activity for preferences, UI posting and
     * some database access, and once as a plain Context for the rest.
     */
    public ThreadTabLoader (ThreadTabLoaderListener threadTabLoaderListener, Context context) {
        super(context);
        mCallback = threadTabLoaderListener;
        mThreadTabActivity = (ThreadTabActivity) context;
        mContext = context;
    }

    /* setter */
    public void setThreadUrl(String threadUrl) {
        // The cache server route rejects a URL that does not contain htm. The HTML route reads the
        // thread number from a /digits.htm segment of this URL.
        strThreadUrl = threadUrl;
    }
    public void setBoardKey(String boardKey) {strBoardKey = boardKey;}
    public void setLoadCache(Boolean loadOfflineCache) { bolRequestLoadCache = loadOfflineCache; }
    public void setServerUpdate(Boolean serverUpdate) { bolRequestCacheServerUpdate = serverUpdate; }

    /**
     * Runs the whole fetch-and-parse sequence synchronously on the loader's worker thread. It
     * returns whatever execute left in arrThreadResponseList, which is an empty list when every
     * source failed.
     */
    @Override
    public ArrayList<ThreadResponseData> loadInBackground() {
        execute();
        return arrThreadResponseList;
    }

    /**
     * Starts a load only while no list exists. Because init always assigns a list, a loader that
     * has loaded once does not load again by itself when it is restarted.
     */
    @Override
    protected void onStartLoading() {
        if (arrThreadResponseList == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * A result that arrives after the loader was reset is dropped instead of being delivered to
     * the screen.
     */
    @Override
    public void deliverResult (ArrayList<ThreadResponseData> data) {
        if (isReset()) {
            // nop
        } else {
            super.deliverResult(data);
        }
    }

    /**
     * Stopping after the base reset cancels any load still running in the background.
     */
    @Override
    protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();
    }

    /**
     * The order matters. init must run first because the later steps use mBoardData, mThreadData
     * and the fresh list. checkErrorMessage must run last so that it sees every message set during
     * fetching and parsing.
     */
    private void execute(){

        U.log(strClassName, "execute()", bolDebug);

        init();
        setupConfig();
        getHtml();
        checkErrorMessage();
    }

    /**
     * Looks up the board by its key. The board name is copied into the thread data now, and the
     * board URL is used later by the HTML parser, so the key must match a stored board.
     */
    private void init(){
        strErrMsg = "";
        DatabaseQuery dbQuery = new DatabaseQuery(mContext);
        mBoardData = dbQuery.getBoardDataByKey(strBoardKey);
        dbQuery.close();
        mThreadData = new ThreadData();
        mThreadData.strBoardKey = strBoardKey;
        mThreadData.strBoardName = mBoardData.strName;
        arrThreadResponseList = new ArrayList<>();
    }

    /**
     * Reads all load settings at once from the private preferences file. The NG filter is on by
     * default, and both cache server switches are off by default.
     */
    private void setupConfig(){
        mPreferences = mThreadTabActivity.getSharedPreferences("preferences", ThreadTabActivity.MODE_PRIVATE);
        strUserId = mPreferences.getString("commonUserId", "");
        bolCfgNgEnable = mPreferences.getBoolean("threadNg", true);
        bolCfgCacheServerAvailable = mPreferences.getBoolean("networkCacheServerAvailable", false);
        bolCfgCacheServerBypass = mPreferences.getBoolean("networkCacheServerBypass", false);
        intServerResThreshold = Integer.parseInt(mPreferences.getString("networkCacheServerResThreshold", "500"));
    }

    private void getHtml(){

        // The bypass preference alone does not choose the cache server. It is kept only when
        // checkCacheServerPermission also agrees, and its new value then picks the route below.
        if(bolCfgCacheServerBypass){
            bolCfgCacheServerBypass = checkCacheServerPermission();
        }

        // An explicit cache request takes precedence over both network routes.
        if(bolRequestLoadCache){
            getHtmlByLocalCache();
        } else if(bolCfgCacheServerBypass){
            getHtmlByCacheServer();
        } else {
            getHtmlByFutabaServer();
        }
    }

    /**
     * Allows the cache server only when this is a network load, the server is enabled, and
     * U.isNijiura accepts the URL. A thread with no stored tab row is always allowed. A stored
     * thread is allowed only when its response count is 0 or less, or has reached the threshold.
     * With the default of 500, a stored count of 320 returns false and the page is fetched
     * directly, while 650 returns true. As a side effect, a positive stored count is copied into
     * intCurrentResCount for the res query parameter.
     */
    private boolean checkCacheServerPermission(){

        boolean result = false;

        if(!bolRequestLoadCache && bolCfgCacheServerAvailable && U.isNijiura(strThreadUrl)){
            DatabaseQuery dbQuery = new DatabaseQuery(mContext);
            ThreadData threadData = dbQuery.getThreadTabByUrl(strThreadUrl);
            dbQuery.close();

            if(threadData.intRes > 0){
                intCurrentResCount = threadData.intRes;
            }
            if(threadData.strUrl == null){
                result = true;
            } else {
                if (threadData.intRes <= 0 || threadData.intRes >= intServerResThreshold) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Reads the stored text for this URL and hands it to the parser that fits its format. No
     * network is used, and because bolRequestLoadCache is true, nothing is saved and no reply
     * toast is shown.
     */
    private void getHtmlByLocalCache() {

        DatabaseQuery dbQuery = new DatabaseQuery(mContext);
        strHtml = dbQuery.getThreadCacheByUrl(strThreadUrl);
        dbQuery.close();

        getResponseListByTypeCheck();
    }

    /**
     * Text that starts with {" is treated as the cache server JSON format. Anything else goes to
     * the HTML parser, including an empty string, for which that parser finds no blocks and
     * returns an empty list.
     */
    private void getResponseListByTypeCheck() {
        if (strHtml.indexOf("{\"") == 0) {
            createResponseListByJsonParse();
        } else {
            createResponseListByHtmlParse();
        }
    }

    /**
     * Fallback after a failed network fetch. bolRequestLoadCache is set before parsing so the
     * parsers treat the data as cached, skipping saving and the reply toast. Only when a non-empty
     * cache exists are the tab and history update times touched and the text parsed. Otherwise the
     * list stays empty, and the error text set by the caller is what the user sees.
     */
    private void getHtmlByLocalCacheOnNetworkFailure() {

        bolRequestLoadCache = true;
        DatabaseQuery dbQuery = new DatabaseQuery(mContext);
        strHtml = dbQuery.getThreadCacheByUrl(strThreadUrl);
        dbQuery.close();

        if (strHtml.length() > 0){
            DatabaseQuery dbQuery2 = new DatabaseQuery(mContext);
            dbQuery2.updateThreadTabUpdateTime(strThreadUrl);
            dbQuery2.updateThreadHistoryUpdateTime(strThreadUrl);
            dbQuery2.close();

            getResponseListByTypeCheck();
        }
    }

    /**
     * Requests the thread as JSON from the cache server. The query carries the URL-encoded thread
     * URL, the stored response count, the update flag as 1 or 0, and the encoded user agent, and
     * the user id is sent as a cookie. Only an HTTP 200 whose JSON has no E member and whose S is
     * 200 is parsed here. Every other outcome, including every caught exception, ends in the local
     * cache fallback.
     */
    private void getHtmlByCacheServer() {
        boolean bolGetJsonStatus = false;
        try {
            String strTargetUrl ="http://viewer-cache.example/api/thread/";

            // A URL without htm is rejected before any request is made. The catch for
            // IllegalArgumentException below turns this into the invalid address message.
            if (strThreadUrl.indexOf("htm") != -1) {
                strTargetUrl += "?url=" + URLEncoder.encode(strThreadUrl, "UTF-8");
                strTargetUrl += "&res=" + intCurrentResCount;
                strTargetUrl += "&update=" + (bolRequestCacheServerUpdate ? 1 : 0);
                strTargetUrl += "&device=" + URLEncoder.encode(U.getUserAgent(mContext), "UTF-8");
            } else {
                throw new IllegalArgumentException("Thread Url does not contain htm " + strThreadUrl);
            }

            HttpGet httpGet = new HttpGet(strTargetUrl);
            httpGet.setHeader("Connection", "Keep-Alive");
            httpGet.addHeader("Cache-Control", "no-cache");
            httpGet.addHeader("Cookie", "id=" + strUserId + ";");

            HttpClient httpclient = new DefaultHttpClient();
            HttpParams params = httpclient.getParams();
            // Connect and read timeouts come from D, and each has its own catch below with a
            // separate message.
            HttpConnectionParams.setConnectionTimeout(params, D.VAL.HTTP.CLIENT.THREAD.CONNECTION_TIME_OUT);
            HttpConnectionParams.setSoTimeout(params, D.VAL.HTTP.CLIENT.THREAD.SOCKET_TIME_OUT);
            HttpResponse response = httpclient.execute(httpGet);

            int intStatus = response.getStatusLine().getStatusCode();

            if(intStatus == 200) {
                // The cache server body is decoded as UTF-8, unlike the page route, which uses
                // Shift_JIS.
                strHtml = EntityUtils.toString(response.getEntity(), "UTF-8" );
                String strErrMsg = getErrorMessageByJsonParse();

                // A non-empty E member sends the load to the local cache instead of parsing the
                // server data.
                if(strErrMsg.length() > 0){
                    bolGetJsonStatus = false;
                } else {
                    int intThreadStatusCode = getStatusCodeByJsonParse();

                    // S is the thread status inside the JSON. For 404, the activity is asked on
                    // the UI thread to offer a download when N is 0 or more, and the tab is marked
                    // inactive. Any other S value leaves the status false, so the local cache is
                    // used.
                    switch(intThreadStatusCode){
                        case 200:
                            bolGetJsonStatus = true;
                            break;
                        case 404:
                            final int intNewerResCount = getServerNewerByJsonParse();
                            if(intNewerResCount > -1){
                                mThreadTabActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCallback.prepareThreadDownloadCacheConfirmDialog(intNewerResCount);
                                    }
                                });
                            }
                            updateThreadTabActiveOffByUrl();
                          break;
                        default:
                            break;
                    }
                }

            } else if (intStatus == 404) {
                strErrMsg = "キャッシュサーバー\n" + "HTTP " + intStatus + " Error";
            } else {
                strErrMsg = "キャッシュサーバー\n" + "HTTP " + intStatus + " Error";
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            strErrMsg = "キャッシュサーバー\n接続タイムアウト";

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            strErrMsg = "キャッシュサーバー\n通信タイムアウト";

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            strErrMsg = "アドレスが不正です";

        } catch (Exception e) {
            e.printStackTrace();
            strErrMsg = "キャッシュサーバー\n通信エラー";
        }

        if (!bolGetJsonStatus){
            getHtmlByLocalCacheOnNetworkFailure();
        } else {
            createResponseListByJsonParse();
        }
    }

    /**
     * Returns the E member as text. It returns an empty string when the body is not JSON or has no
     * E member, because getString throws JSONException for a missing key.
     */
    private String getErrorMessageByJsonParse(){
        String result = "";
        try {
            JSONObject json = new JSONObject(strHtml);
            result = json.getString("E");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the N member as an int, or -1 when the body is not JSON or N is missing. A
     * non-numeric N throws NumberFormatException, which is not caught here and ends in the general
     * catch of getHtmlByCacheServer.
     */
    private int getServerNewerByJsonParse(){
        int result = -1;
        try{
            JSONObject json = new JSONObject(strHtml);
            result = Integer.valueOf(json.getString("N"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same lookup for the S member, but without logging: JSON problems simply leave -1, which the
     * caller's switch treats as neither 200 nor 404.
     */
    private int getStatusCodeByJsonParse(){
        int result = -1;
        try{
            JSONObject json = new JSONObject(strHtml);
            result = Integer.valueOf(json.getString("S"));
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Builds the list from the cache server format. The top-level R array holds one object per
     * response, keyed a to y with string values. D holds the deletion time text, O the old flag,
     * and P the viewer count. Numeric members go through Integer.parseInt, so a malformed number
     * throws NumberFormatException, which this method does not catch. A JSONException sets the
     * parse error message and leaves the empty list from init.
     */
    private void createResponseListByJsonParse(){
        ArrayList<ThreadResponseData> arrList = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(strHtml);
            JSONArray arrResList = json.getJSONArray("R");

            // An empty R array returns before any database read or write, leaving the empty list
            // from init.
            if(arrResList.length() == 0){
                return;
            }

            // Refuse words are matched against each header line and ignore words against each body
            // text below. An empty word list turns its check off without looping.
            DatabaseQuery dbQuery = new DatabaseQuery(mThreadTabActivity);
            ArrayList<ThreadRefuseData> arrThreadRefuseList = dbQuery.getThreadRefuseList();
            boolean bolCheckRefuse = (arrThreadRefuseList.size() > 0) ? true : false;
            ArrayList<ThreadIgnoreData> arrThreadIgnoreList = dbQuery.getThreadIgnoreList();
            boolean bolCheckIgnore = (arrThreadIgnoreList.size() > 0) ? true : false;

            if(! bolCfgNgEnable){
                bolCheckRefuse = false;
                bolCheckIgnore = false;
            }

            int intRecentPercent = 0;
            int intLastIndex = arrResList.length() - 1;

            for (int intResPosition = 0; intResPosition <= intLastIndex; intResPosition++) {

                JSONObject data = arrResList.getJSONObject(intResPosition);
                ThreadResponseData threadResponseData = new ThreadResponseData();
                threadResponseData.intPosition = Integer.parseInt(data.getString("a"));
                threadResponseData.strFileName = data.getString("b");
                threadResponseData.strThumbUrl = data.getString("c");
                threadResponseData.strSrcUrl = data.getString("d");
                threadResponseData.intThumbWidth = Integer.parseInt(data.getString("e"));
                threadResponseData.intThumbHeight = Integer.parseInt(data.getString("f"));
                threadResponseData.strSubject = data.getString("g");
                threadResponseData.strName = data.getString("h");
                threadResponseData.strDate = data.getString("i");
                threadResponseData.strId = data.getString("j");
                threadResponseData.intIdCount = Integer.parseInt(data.getString("k"));
                threadResponseData.intIdTotalCount = Integer.parseInt(data.getString("l"));
                threadResponseData.strIp = data.getString("m");
                threadResponseData.intIpCount = Integer.parseInt(data.getString("n"));
                threadResponseData.intIpTotalCount = Integer.parseInt(data.getString("o"));
                threadResponseData.intNo = Integer.parseInt(data.getString("p"));
                threadResponseData.strMail = data.getString("q");
                threadResponseData.intSoudane = Integer.parseInt(data.getString("r"));
                threadResponseData.intQuote = Integer.parseInt(data.getString("s"));
                threadResponseData.intQuoteAdd = Integer.parseInt(data.getString("t"));
                threadResponseData.arrQuotePositionList = new ArrayList<>();
                String csvQuote = data.getString("u");

                // u lists, comma-separated, the positions of responses quoting this one; for
                // example "3,7" gives [3, 7], and an empty string gives an empty list.
                if(csvQuote.length() > 0){
                    String[] arrPosList = csvQuote.split(",");
                    for(String strPos : arrPosList ){
                        threadResponseData.arrQuotePositionList.add(Integer.parseInt(strPos));
                    }
                }

                // v and y use 1 for true; any other number gives false.
                threadResponseData.bolAdminDelete = (Integer.parseInt(data.getString("v")) == 1) ? true : false;

                threadResponseData.bolIsolated = (Integer.parseInt(data.getString("y")) == 1) ? true: false;

                // The header joins subject, name, date, mail and number, and adds the ID and IP
                // parts only when they are non-empty. Refuse words are matched against this text.
                threadResponseData.strHeaderText = threadResponseData.strSubject + " "
                        + threadResponseData.strName + " "
                        + threadResponseData.strDate + " "
                        + threadResponseData.strMail + " "
                        + "No." + threadResponseData.intNo + " "
                        + (threadResponseData.strId.length() > 0 ? "ID:" + threadResponseData.strId + " " : " ")
                        + (threadResponseData.strIp.length() > 0 ? "IP:" + threadResponseData.strIp + " " : " " );

                threadResponseData.strResponseHtml = data.getString("x");
                String strResponseHtml = threadResponseData.strResponseHtml;
                // Body text is made by unescaping entities, turning <br> into a newline and
                // removing the remaining tags; for example "x<br><b>y</b>" becomes "x" and "y" on
                // two lines.
                strResponseHtml = StringEscapeUtils.unescapeHtml4(strResponseHtml);
                strResponseHtml = strResponseHtml.replace("<br>", "\n");
                threadResponseData.strResponseText = strResponseHtml.replaceAll("<.+?>","");

                // NG
                threadResponseData.bolDisplay = true;
                // The opener at index 0 is exempt from both checks. A hidden response stays in the
                // list so that positions keep matching list indices, but its URLs and texts are
                // blanked.
                if(bolCheckRefuse && intResPosition != 0){
                    for(ThreadRefuseData threadRefuseData : arrThreadRefuseList){
                        if(threadResponseData.strHeaderText.indexOf(threadRefuseData.strWord) != -1){
                            threadResponseData.bolDisplay = false;
                            break;
                        }
                    }
                }
                if(bolCheckIgnore && intResPosition != 0){
                    for(ThreadIgnoreData threadIgnoreData : arrThreadIgnoreList) {
                        if (threadResponseData.strResponseText.indexOf(threadIgnoreData.strWord) != -1) {
                            threadResponseData.bolDisplay = false;
                            break;
                        }
                    }
                }
                if(! threadResponseData.bolDisplay){
                    threadResponseData.strThumbUrl = "";
                    threadResponseData.strSrcUrl = "";
                    threadResponseData.strHeaderText = "";
                    threadResponseData.strResponseHtml = "";
                    threadResponseData.strResponseText = "";
                }

                // Both flags start false here and are set only by checkNewArrivalAndReply after
                // saving.
                threadResponseData.bolSelfPost = false;
                threadResponseData.bolSelfQuote = false;

                // thread data from the first response
                if (intResPosition == 0) {
                    mThreadData.strUrl = strThreadUrl;
                    mThreadData.intNo = U.getThreadNo(strThreadUrl);

                    String strTitle = "";
                    String[] arrLine = threadResponseData.strResponseText.split("\n");
                    for(String strLine : arrLine){
                        if(strLine.replace(" |\u3000", "").length() > 0
                                && strLine.indexOf("このスレは古いので、もうすぐ消えます。") != 0
                                && strLine.indexOf("このスレの書き込みはＩＰアドレスが表示されます。") != 0
                                && strLine.indexOf("スレッドを立てた人によって削除されました") != 0
                                && strLine.indexOf("書き込みをした人によって削除されました") != 0
                                && strLine.indexOf("削除依頼によって隔離されました") != 0
                                && strLine.indexOf("ｷﾀ━━━(ﾟ∀ﾟ)━━━!!") != 0
                                && strLine.indexOf("消滅：") != 0
                                && strLine.indexOf("削除された記事が") != 0
                                && strLine.indexOf("[") != 0
                                ) {
                            strTitle += strLine + "\n";
                        }
                    }
                    mThreadData.strTitle = strTitle;
                    mThreadData.strThumb = threadResponseData.strThumbUrl;
                    // The marker word is appended here and removed again when the announcement is
                    // built, so the stored delete text always ends with it.
                    mThreadData.strDelete = json.getString("D") + "消えます";
                    mThreadData.intLastPos = 0;
                    mThreadData.intLastPosPx = 0;
                    mThreadData.intOld = 0;
                    mThreadData.intActive = 1;
                    mThreadData.intFavorite = 0;
                    // Both times are whole seconds since the epoch, truncated to int.
                    mThreadData.intUpdate = (int) (System.currentTimeMillis() / 1000L);
                    mThreadData.intInsert = (int) (System.currentTimeMillis() / 1000L);

                }
                // Progress is reported only when the last index exceeds 300. The percent is
                // position times 100 divided by the last index, so with a last index of 400,
                // position 4 gives 1 and position 400 gives 100. A UI post happens only when the
                // whole percent changes.
                if(intLastIndex > 300){
                    int intCurrentPercent = intResPosition * 100 / intLastIndex;

                    if(intRecentPercent != intCurrentPercent){
                        intRecentPercent = intCurrentPercent;
                        mThreadTabActivity.runOnUiThread(new Runnable() { @Override public void run() { mCallback.onLoaderUpdateProgress(intCurrentPercent);}});
                    }
                }

                arrList.add(threadResponseData);
            }

            if(arrList.size() == 0){
                arrThreadResponseList = arrList;
                return;
            }

            // Both counts exclude the opener; for example, 51 entries give 50.
            mThreadData.intRes = arrList.size() - 1;
            mThreadData.intResCheck = arrList.size() - 1;
            mThreadData.intOld = Integer.parseInt(json.getString("O"));

            String strDelete = json.getString("D").replace("消えます", "");
            String strPeople = json.getString("P");

            // When D has text left after the marker word is removed, the remaining-time
            // announcement is appended to the last response's HTML, followed by the viewer count
            // with 人 when P is non-empty.
            if(strDelete.length() > 0){
                String strRemainAnnounce = getThreadRemainAnnounce(strDelete);

                if(strRemainAnnounce.length() > 0){
                    ThreadResponseData data = arrList.get(arrList.size() - 1);
                    data.strResponseHtml = data.strResponseHtml
                            + "<br>\n"
                            + "<br>\n"
                            + strRemainAnnounce
                            + (strPeople.length() > 0 ? strPeople + "人" : "");
                }
            }

            // Saving comes before the reply check, and the list is published only after both have
            // finished.
            updateDataAndSaveHtml();
            checkNewArrivalAndReply(arrList);

            arrThreadResponseList = arrList;

        } catch (JSONException e) {
            e.printStackTrace();
            strErrMsg = "JSONパースエラー";
        }
    }

    /**
     * Fetches the thread page itself. Cookies held by CookieManager are sent when they are
     * non-empty, and Set-Cookie headers from a 200 reply are handed back to it. The body is
     * decoded as Shift_JIS. A 404 marks the tab inactive without an error message. Every outcome
     * other than 200 ends in the local cache fallback, and a 200 goes to the HTML parser.
     */
    private void getHtmlByFutabaServer() {
        boolean bolGetHtmlSuccess = false;

        try {
            HttpGet httpGet = new HttpGet(strThreadUrl);
            httpGet.setHeader("Connection", "Keep-Alive");
            httpGet.addHeader("Cache-Control", "no-cache");
            httpGet.addHeader("User-Agent", utility.D.CLIENT.USER_AGENT) ;

            String strCloudflareId = CookieManager.getInstance().getCloudflareId();
            String strPtmt = CookieManager.getInstance().getPtmt();
            String strPostTime = CookieManager.getInstance().getPostTime();

            String strCookie = "";
            // Each cookie is included only when it has a value; for example, if only ptmt holds
            // "abc", the header is "ptmt=abc; ".
            strCookie += (strCloudflareId.length() > 0) ? "__cfduid=" + strCloudflareId + "; " : "";
            strCookie += (strPtmt.length() > 0) ? "ptmt=" + strPtmt + "; " : "";
            strCookie += (strPostTime.length() > 0) ? "posttime=" + strPostTime + "; " : "";
            httpGet.addHeader("Cookie",  strCookie);

            HttpClient httpclient = new DefaultHttpClient();
            HttpParams params = httpclient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, D.VAL.HTTP.CLIENT.THREAD.CONNECTION_TIME_OUT);
            HttpConnectionParams.setSoTimeout(params, D.VAL.HTTP.CLIENT.THREAD.SOCKET_TIME_OUT);
            HttpResponse response = httpclient.execute(httpGet);

            int intStatus = response.getStatusLine().getStatusCode();
            switch(intStatus){
                case 200:
                    Header[] arrHeaders = response.getAllHeaders();
                    for(Header header : arrHeaders){
                        // Any header whose name contains Set-Cookie (the match is case-sensitive)
                        // is passed to CookieManager.
                        if(header.getName().indexOf("Set-Cookie") != -1){
                            CookieManager.getInstance().parseCookie(header.getValue());
                        }
                    }
                    bolGetHtmlSuccess = true;
                    strHtml = getConvertString(response);
                    break;
                case 404 :
                    updateThreadTabActiveOffByUrl();
                    break;
                default:
                    strErrMsg = "HTTP " + intStatus + " Error";
                break;
            }

        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            strErrMsg = "接続タイムアウト";

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            strErrMsg = "通信タイムアウト";

        } catch (Exception e) {
            e.printStackTrace();
            // Uses the exception's own message when it has one, and a generic communication error
            // text otherwise.
            strErrMsg = (e.getMessage() != null) ? e.getMessage() : "通信エラー";
        }

        if(!bolGetHtmlSuccess){
            getHtmlByLocalCacheOnNetworkFailure();
        } else {
            createResponseListByHtmlParse();
        }
    }

    /**
     * Parses board HTML into responses. The page is first rewritten so that the opener and every
     * reply each sit in a table border=0 block. Each block that contains "No." then becomes one
     * ThreadResponseData, and its position is its index among the kept blocks. A new layout is
     * detected by class="cno", the older one is handled otherwise, and a short server variant
     * without a Name label takes its header from the date-to-number text. Quote links, ID and IP
     * counts and the thread summary are all gathered in the same pass.
     */
    private void createResponseListByHtmlParse(){

        ArrayList<ThreadResponseData> arrList = new ArrayList<>();

        boolean bolNewLayout = (strHtml.indexOf("class=\"cno\"") != -1) ? true : false;

        // The opener is not wrapped in a table on the page. A table start is therefore inserted
        // before its first marker (the file name label, the old checkbox, or the new delcheck
        // span) and closed after the first blockquote. Without this, the opener would not be
        // matched as the first block.
        if(strHtml.indexOf("画像ファイル名：") > 0){
            strHtml = strHtml.replaceFirst("画像ファイル名", "<table border=0><tr><td nowrap align=right valign=top>…</td><td bgcolor='#F0E0D6' class=rtd>画像ファイル名");
        } else if(! bolNewLayout){
            strHtml = strHtml.replaceFirst("<input type=checkbox name=\"\\d{1}", "<table border=0><tr><td nowrap align=right valign=top>…</td><td bgcolor='#F0E0D6' class=rtd><input type=checkbox name=");
        } else {
            strHtml = strHtml.replaceFirst("<span id=\"delcheck", "<table border=0><tr><td class=rts>…</td><td class=rtd><span id=\"delcheck");
        }

        strHtml = strHtml.replaceFirst("</blockquote>", "</blockquote></td></tr></table>");
        // Newlines are removed so that the .*? patterns below, which do not match newlines, can
        // span a whole block. The other replacements unify the reply table markup and drop markers
        // that would break the patterns.
        strHtml = strHtml.replace("\n", "");
        strHtml = strHtml.replace("<table class=\"res\">", "<table border=0>");
        strHtml = strHtml.replace(" class=deleted", "");
        strHtml = strHtml.replace("<!--AnimationGIF-->", "");
        strHtml = strHtml.replace("&#160;", "");

        DatabaseQuery dbQuery = new DatabaseQuery(mThreadTabActivity);
        ArrayList<ThreadRefuseData> arrThreadRefuseList = dbQuery.getThreadRefuseList();
        boolean bolCheckRefuse = (arrThreadRefuseList.size() > 0) ? true : false;
        ArrayList<ThreadIgnoreData> arrThreadIgnoreList = dbQuery.getThreadIgnoreList();
        boolean bolCheckIgnore = (arrThreadIgnoreList.size() > 0) ? true : false;

        if(! bolCfgNgEnable){
            bolCheckRefuse = false;
            bolCheckIgnore = false;
        }

        boolean bolShortServer = false;
        // A page without any Name label is treated as the short server variant, which changes how
        // headers and mail are read.
        if(strHtml.indexOf("Name <") == -1 && strHtml.indexOf("Name<") == -1){
            bolShortServer = true;
        }

        Pattern patternTableMatch = Pattern.compile("<table border=0>(.*?)</table>", Pattern.MULTILINE);
        Matcher matcherTableMatch = patternTableMatch.matcher(strHtml);

        String strPeople = "";
        // The viewer count is tried first with a leading li tag, then with a trailing .</li>. It
        // stays empty when neither form appears.
        Pattern patternPeople = Pattern.compile("<li>現在(\\d+)人くらいが見てます");
        Matcher matcherPeople = patternPeople.matcher(strHtml);

        if(matcherPeople.find() && matcherPeople.group(1) != null){
            strPeople = matcherPeople.group(1);
        }

        if(strPeople.length() == 0){
            patternPeople = Pattern.compile("現在(\\d+)人くらいが見てます.</li>");
            matcherPeople = patternPeople.matcher(strHtml);
            if(matcherPeople.find() && matcherPeople.group(1) != null){
                strPeople = matcherPeople.group(1);
            }
        }

        String strErace="";
        // Reads the number of deleted posts shown on the page, from one to three digits; it stays
        // empty when the notice is absent.
        Pattern patternErace = Pattern.compile("<span id=ddel>削除された記事が<span id=ddnum>(\\d{1,3})</span>件あります\\.");
        Matcher matcherErace = patternErace.matcher(strHtml);

        if(matcherErace.find()){
            strErace=matcherErace.group(1);
        }

        Pattern patternWidthAndHeight = Pattern.compile("width=(\\d{1,3}) height=(\\d{1,3})");
        Pattern patternSrc = Pattern.compile("href=\"(.*?)\"");
        Pattern patternMail = Pattern.compile("\"mailto:(.*?)\"");
        String strHeaderRegex = "<font color='#cc1105'>(.*?)<blockquote";
        Pattern patternHeader = Pattern.compile(strHeaderRegex, Pattern.MULTILINE);
        Pattern patternImgHeader = Pattern.compile("\\d{2}/\\d{2}/\\d{2}(.*?)No\\.\\d{1,10}");
        Pattern patternImgWithMailHeader = Pattern.compile("<a href=\"mailto:.+\\d{2}/\\d{2}/\\d{2}.+No\\.\\d{1,10}");
        String strNewLayoutHeaderRegex = "<span class=\"csb\">(.*?)<blockquote";
        Pattern patternNewLayoutHeader = Pattern.compile(strNewLayoutHeaderRegex, Pattern.MULTILINE);
        String strNewLayoutImgHeaderRegex = "<span class=\"cnw\">(.*?)<blockquote";
        Pattern patternNewLayoutImgHeader = Pattern.compile(strNewLayoutImgHeaderRegex, Pattern.MULTILINE);

        Pattern patternSubjectAndName = Pattern.compile("<font color='#cc1105'><b>(.*?)</b></font> Name <font color='#117743'><b>(.*?)</b></font>");
        Pattern patternNewLayoutSubject = Pattern.compile("<span class=\"csb\">(.*?)</span>");
        Pattern patternNewLayoutName = Pattern.compile("<span class=\"cnm\">(.*?)</span>");
        Pattern patternHeaderMulti = Pattern.compile("(\\d{2}/\\d{2}/\\d{2}\\(.\\)\\d{2}:\\d{2}:\\d{2}) (ID:.{8} )?(IP:.+\\(.+\\) )?No\\.(\\d{1,20})");
        String strCnw = "";
        Pattern patternNewLayoutDateIdIp = Pattern.compile("<span class=\"cnw\">(.*?)</span>");
        Pattern patternNewLayoutDate = Pattern.compile("(\\d{2}/\\d{2}/\\d{2}\\(.\\)\\d{2}:\\d{2}:\\d{2})");
        Pattern patternNewLayoutId = Pattern.compile("ID:([0-9a-zA-Z./]{8})");
        Pattern patternNewLayoutIp = Pattern.compile("IP:(.*?)\\)");
        Pattern patternNewLayoutNo = Pattern.compile("<span class=\"cno\">No\\.(.*?)</span>");

        Pattern patternSoudane = Pattern.compile(">そうだねx(\\d+)</a>");
        String strDelete = "";
        Pattern patternDelete = Pattern.compile("<span class=\"cntd\">(\\d{1,2})(.*?)消えます</span>");
        Pattern patternBlock = Pattern.compile("<blockquote(.*?)</blockquote>");

        Pattern patternAdminDelete = Pattern.compile("<font color=\"#ff0000\">スレッドを立てた人によって削除されました</font>");
        Pattern patternIsolated = Pattern.compile("<font color=\"#ff0000\">削除依頼によって隔離されました</font>");

        String strQuoteRegex = ">(.*?)$";
        Pattern patternQuote = Pattern.compile(strQuoteRegex, Pattern.MULTILINE);

        String[] arrUrlParse = mBoardData.strUrl.split("/");
        String strBoardReplaceFrom = "";
        String strBoardReplaceTo = "";
        if(arrUrlParse.length > 3){
            strBoardReplaceFrom = "/" + arrUrlParse[3] + "/";
            strBoardReplaceTo = arrUrlParse[0] + "/" + arrUrlParse[1] + "/" + arrUrlParse[2] + "/" + arrUrlParse[3] + "/";
        }

        boolean bolIdThread = false;
        boolean bolIpThread = false;
        // These maps hold a running count per ID and per IP; the running value is stored on each
        // entry, and totals are copied onto every entry after the loop.
        HashMap<String, Integer> arrIdTotalCountList = new HashMap<>();
        HashMap<String, Integer> arrIpTotalCountList = new HashMap<>();

        int intResPosition = 0;
        // An approximate entry count for progress, taken as the number of blockquote openings in
        // the page.
        int intPosMax = strHtml.split("<blockquote").length - 1;
        int intRecentPercent = 0; // 該当メソッド内の１つ前の進捗率

        Matcher matcher;

        while(matcherTableMatch.find()) {

            // A reset loader stops parsing at once. Nothing is saved, and the empty list from init
            // stays as the result.
            if(isReset()) return;

            String strTableHtml = matcherTableMatch.group(0);

            // A block without "No." is skipped and does not use up a position.
            if(strTableHtml.indexOf("No.") == -1){
                continue;
            }

            ThreadResponseData threadResponseData = new ThreadResponseData();
            threadResponseData.intPosition = intResPosition;
            threadResponseData.intThumbWidth = 0;
            threadResponseData.intThumbHeight = 0;

            // image url, thumbnail url and file name from the first src/ link
            String strSrc = "";
            String strThumb = "";
            String strFileName = "";
            matcher = patternSrc.matcher(strTableHtml);

            // Only the first href containing src/ is used. A protocol-relative link gets http: in
            // front of it, and any other link not starting with http is rewritten with the board
            // base.
            while(matcher.find()) {

                if(matcher.group(1).indexOf("src/") == -1) continue;

                strSrc = matcher.group(1);

                if(strSrc.indexOf("//") == 0){
                    strSrc = "http:" + strSrc;
                }else if (strSrc.indexOf("http") != 0) {
                    strSrc = strSrc.replace(strBoardReplaceFrom, strBoardReplaceTo);
                }

                if(strSrc.length() > 0){

                    // The thumbnail URL drops the extension (five characters for .webm or .webp,
                    // four otherwise), appends s.jpg, and swaps src/ for thumb/, so
                    // ".../src/123.jpg" becomes ".../thumb/123s.jpg".
                    if(strSrc.indexOf(".webm") != -1 || strSrc.indexOf(".webp") != -1){
                        strThumb = strSrc.substring(0, strSrc.length() - 5) + "s.jpg";    
                    }else{
                        strThumb = strSrc.substring(0, strSrc.length() - 4) + "s.jpg";    
                    }
                    
                    strThumb = strThumb.replace("src/", "thumb/");

                    String[] strFileNameArr = strSrc.split("/");
                    strFileName = strFileNameArr[strFileNameArr.length - 1];

                    matcher = patternWidthAndHeight.matcher(strTableHtml);
                    // When a block has several width and height pairs, the last one wins; each
                    // value is limited to three digits.
                    while(matcher.find()) {
                        threadResponseData.intThumbWidth = Integer.parseInt(matcher.group(1));
                        threadResponseData.intThumbHeight = Integer.parseInt(matcher.group(2));
                    }
                    break;
                }
            }

            // drop the image when no thumbnail size was found
            if(strSrc.length() > 0 && (threadResponseData.intThumbWidth == 0 || threadResponseData.intThumbHeight== 0) ){
                strSrc = "";
                strThumb = "";
                strFileName = "";
            }

            threadResponseData.strSrcUrl = strSrc;
            threadResponseData.strThumbUrl = strThumb;
            threadResponseData.strFileName = strFileName;

            String strHeaderHtml = "";

            // Header HTML is chosen by layout. The short server variant in the old layout takes
            // the date-to-number span, with or without a mailto link. The other cases take
            // everything from the subject markup up to the blockquote. Each result is prefixed
            // with the position, in brackets for the old short server case.
            if(bolShortServer){
                if(bolNewLayout){
                    matcher = patternNewLayoutImgHeader.matcher(strTableHtml);
                    if(matcher.find()) {
                        strHeaderHtml = intResPosition + " " + matcher.group(0).replace("<blockquote", "");
                    }
                } else if(strTableHtml.indexOf("href=\"mailto:") == -1){
                    matcher = patternImgHeader.matcher(strTableHtml);
                    if(matcher.find()) {
                        strHeaderHtml = "[" + intResPosition + "] " + matcher.group(0);
                    }
                } else {
                    matcher = patternImgWithMailHeader.matcher(strTableHtml);
                    if(matcher.find()) {
                        strHeaderHtml = "[" + intResPosition + "] " + matcher.group(0).replace("</a>", "");
                    }
                }
            } else {
                if(bolNewLayout){
                    matcher = patternNewLayoutHeader.matcher(strTableHtml);
                    if(matcher.find()) {
                        strHeaderHtml = intResPosition + " " +  matcher.group(0).replace("<blockquote", "");
                    }
                } else {
                    matcher = patternHeader.matcher(strTableHtml);
                    if(matcher.find()) {
                        strHeaderHtml = intResPosition  + " " + matcher.group(0).replace("<blockquote", "");
                    }
                }
            }

            // The header text without tags is what refuse words and the quote search below match
            // against.
            threadResponseData.strHeaderText = strHeaderHtml.replaceAll("<.+?>","");

            String strSubject = "";
            String strName = "";

            if(bolNewLayout){
                matcher = patternNewLayoutSubject.matcher(strHeaderHtml);
                if (matcher.find()) {
                    strSubject = matcher.group(1);
                }
                threadResponseData.strSubject = strSubject;

                matcher = patternNewLayoutName.matcher(strHeaderHtml);
                if (matcher.find()) {
                    strName = matcher.group(1);
                }

                threadResponseData.strName = strName;

            } else {
                matcher = patternSubjectAndName.matcher(strHeaderHtml);
                if (matcher.find()) {
                    strSubject = matcher.group(1);
                    strName = matcher.group(2);
                }

                threadResponseData.strSubject = strSubject;
                threadResponseData.strName = strName;
            }

            // Mail comes from a mailto link anywhere in the header for the short server variant,
            // and otherwise only from a mailto link inside the name.
            String strMail = "";
            if(bolShortServer){
                if(strHeaderHtml.indexOf("href=\"mailto:") != -1){
                    matcher = patternMail.matcher(strHeaderHtml);
                    if(matcher.find()) {
                        strMail = matcher.group(1);
                    }
                }
            } else {
                if(strName.indexOf("href=\"mailto:") != -1){
                    matcher = patternMail.matcher(strName);
                    if(matcher.find()) {
                        strMail = matcher.group(1);
                    }
                }
            }
            threadResponseData.strMail = strMail;

            String strDate = "";
            String strNo = "0";
            String strId = "";
            String strIp = "";

            // In the new layout, the number comes from the cno span and the date, ID and IP come
            // from the cnw span. An ID is eight characters from letters, digits, dot and slash.
            // The IP is read up to the first closing parenthesis, which is then added back.
            if(bolNewLayout){
                matcher = patternNewLayoutNo.matcher(strHeaderHtml);
                if(matcher.find()) {
                    strNo = matcher.group(1);
                }

                matcher = patternNewLayoutDateIdIp.matcher(strHeaderHtml);
                if(matcher.find()) {
                    strCnw = matcher.group(1);
                }

                matcher = patternNewLayoutDate.matcher(strCnw);
                if(matcher.find()) {
                    strDate = matcher.group(1);
                }
                matcher = patternNewLayoutId.matcher(strCnw);
                if(matcher.find()) {
                    strId = matcher.group(1);
                    bolIdThread = true;
                    // For example, an ID seen in entries 2, 5 and 9 gets running counts 1, 2 and
                    // 3, and after the loop all three entries get a total of 3.
                    if(arrIdTotalCountList.get(strId) != null){
                        arrIdTotalCountList.put(strId, arrIdTotalCountList.get(strId) + 1);
                        threadResponseData.intIdCount = arrIdTotalCountList.get(strId);
                    } else {
                        arrIdTotalCountList.put(strId, 1);
                        threadResponseData.intIdCount = 1;
                    }
                }

                matcher = patternNewLayoutIp.matcher(strCnw);
                if(matcher.find()) {
                    strIp = matcher.group(1) + ")";
                    bolIpThread = true;
                    if(arrIpTotalCountList.get(strIp) != null){
                        arrIpTotalCountList.put(strIp, arrIpTotalCountList.get(strIp) + 1);
                        threadResponseData.intIpCount = arrIpTotalCountList.get(strIp);
                    } else {
                        arrIpTotalCountList.put(strIp, 1);
                        threadResponseData.intIpCount = 1;
                    }
                }

            } else {
                // In the old layout, one pattern yields the date, an optional ID part, an optional
                // IP part, and the number; the ID: and IP: prefixes and the spaces are removed.
                matcher = patternHeaderMulti.matcher(strHeaderHtml);
                if(matcher.find()) {
                    strDate = matcher.group(1);
                    if(matcher.group(2) != null){
                        strId = matcher.group(2).replace("ID:", "").replace(" ", "");
                        bolIdThread = true;
                        if(arrIdTotalCountList.get(strId) != null){
                            arrIdTotalCountList.put(strId, arrIdTotalCountList.get(strId) + 1);
                            threadResponseData.intIdCount = arrIdTotalCountList.get(strId);
                        } else {
                            arrIdTotalCountList.put(strId, 1);
                            threadResponseData.intIdCount = 1;
                        }
                    }
                    if(matcher.group(3) != null){
                        strIp = matcher.group(3).replace("IP:", "").replace(" ", "");
                        bolIpThread = true;
                        if(arrIpTotalCountList.get(strIp) != null){
                            arrIpTotalCountList.put(strIp, arrIpTotalCountList.get(strIp) + 1);
                            threadResponseData.intIpCount = arrIpTotalCountList.get(strIp);
                        } else {
                            arrIpTotalCountList.put(strIp, 1);
                            threadResponseData.intIpCount = 1;
                        }
                    }
                    strNo = matcher.group(4);
                }
            }
            
            threadResponseData.strDate = strDate;
            // When no number was found, the default "0" gives 0.
            threadResponseData.intNo = Integer.parseInt(strNo);
            threadResponseData.strId = strId;
            threadResponseData.strIp = strIp;

            String strSoudane = "0";
            matcher = patternSoudane.matcher(strTableHtml);
            if(matcher.find()) {
                strSoudane = matcher.group(1);
            }
            threadResponseData.intSoudane = Integer.parseInt(strSoudane);

            String strBlock = "";
            matcher = patternBlock.matcher(strTableHtml);
            if(matcher.find()) {
                strBlock = matcher.group(0);
            }

            // When the first blockquote contains the attachment URL, the image fields are cleared.
            // With no attachment, the empty URL is contained in any string, so the fields are
            // simply set to empty again.
            if(strBlock.contains(threadResponseData.strSrcUrl)){
                threadResponseData.strSrcUrl = "";
                threadResponseData.strThumbUrl = "";
                threadResponseData.strFileName = "";
            }

            // The HTML keeps the raw blockquote, while the text is unescaped, has <br> turned into
            // newlines, and has its tags removed, in the same way as in the JSON path.
            threadResponseData.strResponseHtml = strBlock;
            strBlock = StringEscapeUtils.unescapeHtml4(strBlock);
            strBlock = strBlock.replace("<br>", "\n");
            threadResponseData.strResponseText = strBlock.replaceAll("<.+?>","");

            // NG
            threadResponseData.bolDisplay = true;
            // The NG rules are the same as in the JSON path: the opener is exempt, and a hidden
            // entry keeps its position but loses its URLs and texts.
            if(bolCheckRefuse && intResPosition != 0){
                for(ThreadRefuseData threadRefuseData : arrThreadRefuseList){
                    if(threadResponseData.strHeaderText.indexOf(threadRefuseData.strWord) != -1){
                        threadResponseData.bolDisplay = false;
                        break;
                    }
                }
            }
            if(bolCheckIgnore && intResPosition != 0){
                for(ThreadIgnoreData threadIgnoreData : arrThreadIgnoreList) {
                    if (threadResponseData.strResponseText.indexOf(threadIgnoreData.strWord) != -1) {
                        threadResponseData.bolDisplay = false;
                        break;
                    }
                }
            }
            if(! threadResponseData.bolDisplay){
                threadResponseData.strThumbUrl = "";
                threadResponseData.strSrcUrl = "";
                threadResponseData.strHeaderText = "";
                threadResponseData.strResponseHtml = "";
                threadResponseData.strResponseText = "";
            }

            threadResponseData.bolSelfPost = false;
            threadResponseData.bolSelfQuote = false;

            // Each flag is set when its red notice appears anywhere in the block.
            boolean bolAdminDelete = false;
            matcher = patternAdminDelete.matcher(strTableHtml);
            while (matcher.find()) {
                bolAdminDelete = true;
            }
            threadResponseData.bolAdminDelete = bolAdminDelete;

            boolean bolIsolated = false;
            matcher = patternIsolated.matcher(strTableHtml);
            while (matcher.find()) {
                bolIsolated = true;
            }
            threadResponseData.bolIsolated = bolIsolated;

            // Each line of the body text yields what follows its first ">", with one trailing
            // space dropped; for example, ">hello " gives "hello". The search runs backward from
            // the newest earlier entry. The first entry whose header, text, mail or file name
            // contains the quote, not directly after a ">", gets this position added once and its
            // intQuote raised by one. A quote found nowhere is ignored.
            threadResponseData.arrQuotePositionList = new ArrayList<>();
            matcher = patternQuote.matcher(threadResponseData.strResponseText);
            while(matcher.find()){
                String strQuote = matcher.group(1);
                if(strQuote.length() == 0){
                    continue;
                }

                if(strQuote.substring(strQuote.length() - 1, strQuote.length()).equals(" ")){
                    strQuote = strQuote.substring(0, strQuote.length() - 1);
                }

                // 該当レスから遡って引用をチェック
                int intLastIndex = arrList.size() - 1;
                boolean bolHit = false;
                for(int i = intLastIndex; i >= 0; i--){
                    if(arrList.get(i).strHeaderText.indexOf(strQuote) != -1){
                        if(arrList.get(i).strHeaderText.indexOf(">" + strQuote) == -1){
                            bolHit = true;
                        }
                    }
                    if(arrList.get(i).strResponseText.indexOf(strQuote) != -1){
                        if(arrList.get(i).strResponseText.indexOf(">" + strQuote) == -1){
                            bolHit = true;
                        }
                    }
                    if(arrList.get(i).strMail.indexOf(strQuote) != -1){
                        if(arrList.get(i).strMail.indexOf(">" + strQuote) == -1){
                            bolHit = true;
                        }
                    }
                    if(arrList.get(i).strFileName.indexOf(strQuote) != -1){
                        if(arrList.get(i).strFileName.indexOf(">" + strQuote) == -1){
                            bolHit = true;
                        }
                    }
                    if(bolHit){
                        // 被参照
                        if(arrList.get(i).arrQuotePositionList.indexOf(threadResponseData.intPosition) == -1){
                            arrList.get(i).arrQuotePositionList.add(threadResponseData.intPosition);
                            arrList.get(i).intQuote++;
                        }
                        break ;
                    }
                }
            }

            // thread data from the first response
            if(intResPosition == 0){

                mThreadData.strUrl = strThreadUrl;
                
                int intThreadNo = 0;
                Pattern patternThreadNo = Pattern.compile("/(\\d{1,20})\\.htm");
                matcher = patternThreadNo.matcher(strThreadUrl);
                if(matcher.find()){
                    intThreadNo = Integer.parseInt(matcher.group(1));
                }
                mThreadData.intNo = intThreadNo;

                matcher = patternDelete.matcher(strTableHtml);
                if(matcher.find()) {
                    strDelete =  matcher.group(1) + matcher.group(2);
                }

                String strTitle = "";

                String[] arrLine = threadResponseData.strResponseText.split("\n");
                for(String strLine : arrLine){
                    if(strLine.replace(" |\u3000", "").length() > 0
                            && strLine.indexOf("このスレは古いので、もうすぐ消えます。") != 0
                            && strLine.indexOf("このスレの書き込みはＩＰアドレスが表示されます。") != 0
                            && strLine.indexOf("スレッドを立てた人によって削除されました") != 0
                            && strLine.indexOf("書き込みをした人によって削除されました") != 0
                            && strLine.indexOf("削除依頼によって隔離されました") != 0
                            && strLine.indexOf("ｷﾀ━━━(ﾟ∀ﾟ)━━━!!") != 0
                            && strLine.indexOf("消滅：") != 0
                            && strLine.indexOf("削除された記事が") != 0
                            && strLine.indexOf("[") != 0
                            ) {
                        strTitle += strLine + "\n";
                    }
                }

                mThreadData.strTitle = strTitle;
                mThreadData.strThumb = strThumb;
                mThreadData.strDelete = strDelete + "消えます";
                mThreadData.intLastPos = 0;
                mThreadData.intLastPosPx = 0;
                mThreadData.intOld = 0;
                mThreadData.intActive = 1;
                mThreadData.intFavorite = 0;
                mThreadData.intUpdate = (int) (System.currentTimeMillis() / 1000L);
                mThreadData.intInsert = (int) (System.currentTimeMillis() / 1000L);
            }

            arrList.add(threadResponseData);

            
            // progress report for large threads
            if(intPosMax > 300){
                final int intCurrentPercent = intResPosition * 100 / intPosMax;
                if(intRecentPercent != intCurrentPercent){
                    intRecentPercent = intCurrentPercent;
                    mThreadTabActivity.runOnUiThread(new Runnable() { @Override public void run() { mCallback.onLoaderUpdateProgress(intCurrentPercent);}});
                }
            }

            // The position is advanced only for kept blocks, so positions stay equal to list
            // indices.
            intResPosition++;
        }

        if(arrList.size() == 0){
            arrThreadResponseList = arrList;
            return;
        }

        // Both counts exclude the opener, as in the JSON path.
        mThreadData.intRes = arrList.size() - 1;
        mThreadData.intResCheck = arrList.size() - 1;

        String strOld;
        // When the page carries the old-thread notice, it is appended to both the first and the
        // last entry and the thread is flagged as old. The IP notice is appended to the first
        // entry, with one line break fewer when the old notice was already added there.
        strOld = "<b>このスレは古いので、もうすぐ消えます。</b>";
        if(strHtml.indexOf(strOld) != -1){
            ThreadResponseData data = arrList.get(0);
            data.strResponseHtml = data.strResponseHtml
                    + "<br>\n"
                    + "<br>\n"
                    + "このスレは古いので、もうすぐ消えます。"
                    + "\n";
            data = arrList.get(mThreadData.intRes);
            data.strResponseHtml = data.strResponseHtml
                    + "<br>\n"
                    + "<br>\n"
                    + "このスレは古いので、もうすぐ消えます。"
                    + "\n";
            mThreadData.intOld = 1;
        }

        strOld = "<b>このスレの書き込みはＩＰアドレスが表示されます。</b>";
        if(strHtml.indexOf(strOld) != -1){
            ThreadResponseData data = arrList.get(0);
            data.strResponseHtml = data.strResponseHtml
                    + "<br>\n"
                    + (mThreadData.intOld == 1 ? "" : "<br>\n")
                    + "このスレの書き込みはＩＰアドレスが表示されます。"
                    + "\n";
        }

        // The deleted-post count from the page is appended as a note to the opener.
        if(strErace.length() > 0){
            ThreadResponseData data = arrList.get(0);
            data.strResponseHtml = data.strResponseHtml +
                    "<br>\n"
                    + "削除された記事が"
                    + strErace
                    + "件あります."
                    + "\n";
        }

        // The announcement uses the delete text without the marker word; an empty text, from a
        // page without a cntd span, adds nothing.
        strDelete = mThreadData.strDelete.replace("消えます","");
        if(strDelete.length() > 0){
            String strRemainAnnounce = getThreadRemainAnnounce(strDelete);

            if(strRemainAnnounce.length() > 0){
                ThreadResponseData data = arrList.get(mThreadData.intRes);
                data.strResponseHtml = data.strResponseHtml
                        + "<br>\n"
                        + "<br>\n"
                        + strRemainAnnounce
                        + (strPeople.length() > 0 ? strPeople + "人" : "");
            }
        }

        // Saving happens before the ID and IP totals are filled in. Those totals live only on the
        // entries and are not part of the thread data being saved.
        updateDataAndSaveHtml();

        // Every entry with a non-empty ID or IP gets the final count from its map.
        if(bolIdThread || bolIpThread){
            for(ThreadResponseData data : arrList){
                if(data.strId.length() > 0){
                    data.intIdTotalCount = arrIdTotalCountList.get(data.strId);
                }
                if(data.strIp.length() > 0){
                    data.intIpTotalCount = arrIpTotalCountList.get(data.strIp);
                }
            }
        }

        checkNewArrivalAndReply(arrList);

        arrThreadResponseList = arrList;
    }

    /**
     * Does nothing for cache loads, including the network-failure fallback. The board limit is
     * taken from the first four-to-six-digit number followed by 件 in the page, and only while the
     * stored limit is 0, so it is learned once per board. Then the tab row is upserted, a history
     * row is inserted, and strHtml (JSON or rewritten HTML) is stored by a background task under
     * the thread number, URL and update time. getResponseListByTypeCheck later tells the two
     * formats apart by the leading {".
     */
    private void updateDataAndSaveHtml(){

        if(!bolRequestLoadCache){
            // board response limit, read once from the page
            String strRegex = "(\\d{4,6})件";
            Pattern patternLimit = Pattern.compile(strRegex);
            if (mBoardData.intLimit == 0) {
                Matcher matcher = patternLimit.matcher(strHtml);
                if(matcher.find()) {
                    int intLimit = Integer.valueOf(matcher.group(1));
                    if (intLimit > 0) {
                        if (mBoardData.intLimit != intLimit) {
                            mBoardData.intLimit = intLimit;
                            DatabaseQuery dbQuery = new DatabaseQuery(mContext);
                            dbQuery.updateBoardDataLimit(mBoardData);
                            dbQuery.close();
                        }
                    }
                }
            }

            DatabaseQuery dbQuery = new DatabaseQuery(mContext);
            dbQuery.insertOrUpdateThreadTab(mThreadData);
            dbQuery.insertThreadHistory(mThreadData);
            dbQuery.close();

            if(strHtml.length() > 0){
                ThreadTabSaveCacheAsyncTask mThreadTabSaveCacheAsyncTask = new ThreadTabSaveCacheAsyncTask();
                mThreadTabSaveCacheAsyncTask.setArgument(mContext, mThreadData.intNo, mThreadData.strUrl, mThreadData.intUpdate, strHtml);
                mThreadTabSaveCacheAsyncTask.execute();
            }
        }
    }

    /**
     * Marks the user's own posts using the post log for this URL. A log entry with a known
     * position marks that entry, works out the new replies since the last load, and marks the
     * entries quoting it. An entry whose position is unknown is matched by text against the newest
     * entries, and the position found is written back. Logged positions are used directly as list
     * indices.
     */
    private void checkNewArrivalAndReply(final ArrayList<ThreadResponseData> arrList){

        ArrayList<PostLogData> arrPostLogList = new ArrayList<>();
        DatabaseQuery dbQuery = new DatabaseQuery(mContext);
        arrPostLogList = dbQuery.getThreadPostLogListByUrl(mThreadData.strUrl);
        dbQuery.close();

        String strQuoteAddMsg = "";

        for(PostLogData data : arrPostLogList) {
            if(data.intPosition != -1){

                arrList.get(data.intPosition).bolSelfPost = true;

                // For example, a logged quote count of 2 and a current count of 5 give 3 new
                // replies, which go into the toast text together with the post's body.
                int intQuoteAdd = arrList.get(data.intPosition).intQuote - data.intQuote;
                if(intQuoteAdd > 0){
                    arrList.get(data.intPosition).intQuoteAdd = intQuoteAdd;
                    strQuoteAddMsg
                            += arrList.get(data.intPosition).strResponseText + "\n"
                            + "\n"
                            + "返信あり " + intQuoteAdd + "レス"
                            + "\n";
                }

                // The log's quote count is brought up to date on every load, so the next
                // difference counts only replies that are new since this one.
                DatabaseQuery dbQuery2 = new DatabaseQuery(mContext);
                dbQuery2.updateThreadPostLogQuoteCountByKey(data.strKey, arrList.get(data.intPosition).intQuote);
                dbQuery2.close();

                for(int intPosition : arrList.get(data.intPosition).arrQuotePositionList){
                    arrList.get(intPosition).bolSelfQuote = true;
                }

            } else { // position unknown: match the comment against recent responses

               // The comment is compared by its first four characters, with newlines removed and
               // whitespace trimmed; an empty comment is replaced by a fixed placeholder. For
               // example, "hello world" gives "hell", which matches a response starting "hello
               // there", because the response's first four characters must appear inside the
               // comment's first four.
               String strComment = data.strComment.trim().replace("\n", "");
               if(strComment.length() > 0){
                    if(strComment.length() > 4){
                        strComment = strComment.substring(0, 4);
                    }
                } else {
                    strComment = "ｷﾀ━━";
                }

                // check at most the last 10 responses
               int intLimit = 0;
                for(int intArrKey = arrList.size() - 1; intArrKey >= 0; intArrKey--){

                    String strResponse = arrList.get(intArrKey).strResponseText.trim().replace("\n", "");
                    if(strResponse.length() > 4){
                        strResponse = strResponse.substring(0, 4) ;
                    }

                    if(strComment.indexOf(strResponse) != -1){
                        arrList.get(intArrKey).bolSelfPost = true ;
                        DatabaseQuery dbQuery2 = new DatabaseQuery(mContext);
                        dbQuery2.updateThreadPostLogPositionByKey(data.strKey, intArrKey);
                        dbQuery2.close();
                        break ;
                    }

                    intLimit++;
                    if(intLimit >= 10){
                        break ;
                    }

                }
            }
        }

        // The reply toast is shown only for network loads that found new replies.
        if(strQuoteAddMsg.length() > 0 && bolRequestLoadCache == false){
            final String strToastText = strQuoteAddMsg.trim();
            mThreadTabActivity.runOnUiThread(new Runnable() { @Override public void run() { mCallback.prepareQuoteAddToast(strToastText);}});
        }
    }

    /**
     * Used for a 404 from either server, so that the tab is stored as inactive.
     */
    private void updateThreadTabActiveOffByUrl() {
        DatabaseQuery dbQuery = new DatabaseQuery(mContext);
        dbQuery.updateThreadTabActiveOffByUrl(strThreadUrl);
        dbQuery.close();
    }

    /**
     * Decodes the page as Shift_JIS. On a parse or read error it returns an empty string, which
     * the caller still treats as a successful fetch, so the HTML parser yields an empty list and
     * nothing is saved.
     */
    private String getConvertString(HttpResponse response){
        String strHtml = "";

        try {
            strHtml = EntityUtils.toString(response.getEntity(),"Shift_JIS");
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return strHtml;
    }

    /**
     * The toast is posted to the UI thread because this runs on the loader's worker thread.
     */
    private void checkErrorMessage(){
        if(strErrMsg.length() != 0){
            mThreadTabActivity.runOnUiThread(new Runnable() {@Override public void run() {U.toast(strErrMsg, mContext);} });
        }
    }

    /**
     * Builds the remaining-time line from a deletion time text such as a month, day and hh:mm.
     * Missing month or day default to today, and hour and minute default to 0. It returns an empty
     * string when the stored tab is not active or when a date fails to parse.
     */
    private String getThreadRemainAnnounce(String strDelete){
        String strDeleteRemain = "";
        Calendar cal = Calendar.getInstance();
        int intYear = cal.get(Calendar.YEAR);
        int intMonth = cal.get(Calendar.MONTH) + 1; // Calendar.MONTH is 0-based
        int intDay = cal.get(Calendar.DAY_OF_MONTH);
        int intHour = cal.get(Calendar.HOUR_OF_DAY);
        int intMin = cal.get(Calendar.MINUTE);
        int intSec = cal.get(Calendar.SECOND);

        String strYear = String.valueOf(intYear);
        String strMonth = String.format(Locale.JAPAN,"%1$02d", intMonth);
        String strDay = String.format(Locale.JAPAN,"%1$02d", intDay);
        String strHour = String.format(Locale.JAPAN,"%1$02d", intHour);
        String strMin = String.format(Locale.JAPAN,"%1$02d",  intMin);
        String strSec = String.format(Locale.JAPAN,"%1$02d",  intSec);

        int intDeleteYear = intYear;
        int intDeleteMonth = intMonth;
        int intDeleteDay = intDay;
        int intDeleteHour = 0;
        int intDeleteMin = 0;
        int intDeleteSec = 0;

        String strDeleteMonthRegex = "(\\d{1,2})月";
        Pattern patternDeleteMonth = Pattern.compile(strDeleteMonthRegex);
        Matcher matcher = patternDeleteMonth.matcher(strDelete);
        if(matcher.find()) {
            intDeleteMonth = Integer.parseInt(matcher.group(1));
        }

        String strDeleteDayRegex = "(\\d{1,2})日";
        Pattern patternDeleteDay = Pattern.compile(strDeleteDayRegex);
        matcher = patternDeleteDay.matcher(strDelete);
        if(matcher.find()) {
            intDeleteDay = Integer.parseInt(matcher.group(1));
        }

        // The hour is the first two digits before a colon, and the minute is the first two digits
        // after one.
        String strDeleteHourRegex = "(\\d{2}):";
        Pattern patternDeleteHour = Pattern.compile(strDeleteHourRegex);
        matcher = patternDeleteHour.matcher(strDelete);
        if(matcher.find()) {
            intDeleteHour = Integer.parseInt(matcher.group(1));
        }

        String strDeleteMinRegex = ":(\\d{2})";
        Pattern patternDeleteMin = Pattern.compile(strDeleteMinRegex);
        matcher = patternDeleteMin.matcher(strDelete);
        if(matcher.find()) {
            intDeleteMin = Integer.parseInt(matcher.group(1));
        }

        // same month but earlier day: the delete date is in the next month
        if(intDeleteMonth == intMonth){
            if(intDeleteDay < intDay){
                intDeleteMonth++;
            }
            if(intDeleteMonth == 13){
                intDeleteMonth = 1;
                intDeleteYear++;
            }
        }

        // earlier month: the delete date is in the next year
        if(intDeleteMonth < intMonth){
            intDeleteYear++;
        }

        String strDeleteYear = String.valueOf(intDeleteYear);
        String strDeleteMonth = String.format(Locale.JAPAN,"%1$02d", intDeleteMonth);
        String strDeleteDay = String.format(Locale.JAPAN,"%1$02d", intDeleteDay);
        String strDeleteHour = String.format(Locale.JAPAN,"%1$02d", intDeleteHour);
        String strDeleteMin = String.format(Locale.JAPAN,"%1$02d", intDeleteMin);
        String strDeleteSec = String.format(Locale.JAPAN,"%1$02d", intDeleteSec);

        // Both dates are written as "dd MM yyyy HH:mm:ss" and parsed with the same format, so
        // their difference is in milliseconds; the delete seconds are always 0.
        SimpleDateFormat format = new SimpleDateFormat("dd MM yyyy HH:mm:ss", Locale.JAPAN); // this is used for format Date-String
        String strDateCurrent = strDay + " " + strMonth + " " + strYear + " " + strHour + ":" + strMin + ":" + strSec;
        String strDateDelete = strDeleteDay + " " + strDeleteMonth + " " + strDeleteYear + " " + strDeleteHour + ":" + strDeleteMin + ":" + strDeleteSec;
        Date dateCurrent;
        Date dateDelete;

        // announce only for active threads
        try {
            DatabaseQuery dbQuery = new DatabaseQuery(mContext);
            ThreadData threadDataTemp = dbQuery.getThreadTabByUrl(mThreadData.strUrl);
            dbQuery.close();

            if(threadDataTemp.intActive == 1){
                dateCurrent = format.parse(strDateCurrent);
                dateDelete = format.parse(strDateDelete);

                long longDiffMilliSec = dateDelete.getTime() - dateCurrent.getTime();
                long longRemainSec = TimeUnit.SECONDS.convert(longDiffMilliSec, TimeUnit.MILLISECONDS);

                // For example, at 16:00 a delete time of 15:30 today gives a negative difference
                // and the passed-time text; otherwise the text from getRemainTime is used.
                if(longRemainSec <= 0){
                    strDeleteRemain =  "消滅：" + strDelete + "（時間を過ぎました）";
                } else {
                    strDeleteRemain =  "消滅：" + strDelete + "（" + getRemainTime(longRemainSec) + "）";
                }
            } else {
                strDeleteRemain = "";
            }

        } catch (java.text.ParseException e) {
             // NOP
        }

        return strDeleteRemain;
    }

    /**
     * Whole days come from dividing by 86400. The rest is read from a calendar set to midnight and
     * advanced by the seconds, so 90061 seconds gives one day and 1 hour, 1 minute, 1 second.
     * Under 86400 seconds, the day part is left out.
     */
    private String getRemainTime(long longRemainSec){
        String strRemainDay = "";
        if((86400) <= longRemainSec) {
            strRemainDay = (longRemainSec / 86400) + "日と";
        }

        Calendar cal = Calendar.getInstance();
        int intYear = cal.get(Calendar.YEAR);
        int intMonth = cal.get(Calendar.MONTH) + 1; // Calendar.MONTH is 0-based
        int intDay = cal.get(Calendar.DAY_OF_MONTH);

        cal.set(intYear, intMonth, intDay, 0, 0, 0);
        cal.add(Calendar.SECOND, (int) longRemainSec);

        String strRemainHour =  String.valueOf(cal.get(Calendar.HOUR_OF_DAY)) + "時間";
        String strRemainMin = String.valueOf(cal.get(Calendar.MINUTE)) + "分";
        String strRemainSec = String.valueOf(cal.get(Calendar.SECOND)) + "秒";

        return  "あと" + strRemainDay + strRemainHour + strRemainMin + strRemainSec;
    }


    /**
     * Lap timer measured from creation. Each getRapTime call reports total milliseconds since
     * creation and milliseconds since the previous call, both zero-padded, and starts a new lap.
     * The do-while always adds at least one leading zero, so 12 becomes "000012" and 1234567
     * becomes "01234567".
     */
    public class TimeWatch {

        long longStartNanoTime = 0;
        long longLastNanoTime = 0;
        long longTotalNanoTime = 0;

        public TimeWatch(){
            this.longStartNanoTime = System.nanoTime();
            this.longLastNanoTime = this.longStartNanoTime;
        }

        public String getRapTime(String strMessage){
            long longCurrentNanoTime =  System.nanoTime();
            long total = longCurrentNanoTime - this.longStartNanoTime;
            long current = longCurrentNanoTime - this.longLastNanoTime;

            String strTotal = String.valueOf(total / 1000 /1000);
            do{
                strTotal = "0" + strTotal;
            } while(strTotal.length() < 6);

            String strCurrent = String.valueOf(current / 1000 /1000);
            do{
                strCurrent = "0" + strCurrent;
            } while(strCurrent.length() < 6);

            String strResult = "[TimeWatch] " + strTotal + " (" + strCurrent + ") " + strMessage;

            this.longLastNanoTime = longCurrentNanoTime;

            return strResult;
        }
    }
}
