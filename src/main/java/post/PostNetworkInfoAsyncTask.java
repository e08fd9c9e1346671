/*
 * Fetches network details for this device from a remote JSON API on a background thread and cuts
 * the returned host name down to at most its last three labels. setContext and setListener must be
 * called before execute. The result reaches the listener in onPostExecute, and any failure or
 * non-200 response yields an empty string rather than an error.
 */
package post;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import utility.U;

public class PostNetworkInfoAsyncTask extends AsyncTask<Void, Integer, String>{

	private boolean bolDebug = false;
	private String strClassName = PostNetworkInfoAsyncTask.class.getSimpleName();

	private PostNetworkInfoAsyncTaskListener mCallback;
	private Context mContext = null;

    @Override
    protected void onPreExecute(){}

	@Override
    protected String doInBackground(Void... params){
        return getHostName();
    }

    @Override
    protected void onPostExecute(String strHostName){
        // コールバック
    	mCallback.onPostNetworkInfoAsyncTaskFinish(strHostName);
    }

    @Override
    protected void onCancelled(){}


    public void setListener(PostNetworkInfoAsyncTaskListener callback){
    	mCallback = callback;
    }

    public void setContext(Context context){
    	mContext = context;
    }

    /**
     * Sends a GET with the URL-encoded user agent as a query parameter and the stored user id as a
     * cookie; with no id stored, the cookie value is empty.
     */
    private String getHostName(){
    	U.log(strClassName,"getHostName()",bolDebug);
    	SharedPreferences pref;
    	pref = mContext.getSharedPreferences("preferences",mContext.MODE_PRIVATE);
		String strUserId = pref.getString("commonUserId", "");
        String strHostName = "";

        try{
	        // Network情報JSONを取得するURL設定
    		String strTargetUrl = "http://api-host.example/api/network/";
			strTargetUrl = strTargetUrl + "?device=" + URLEncoder.encode(U.getUserAgent(mContext),"UTF-8");

			HttpGet httpGet = new HttpGet(strTargetUrl);

        	httpGet.setHeader("Connection","Keep-Alive");
        	httpGet.addHeader("Cache-Control","no-cache");

        	// useridトークン
        	httpGet.addHeader("Cookie","id="+strUserId+";");

        	// タイムアウトの設定
        	HttpClient httpClient = new DefaultHttpClient();
        	HttpParams httpParams = httpClient.getParams();
        	// 接続先とのコネクションがタイムアウトするまで待つ時間(msec)
        	HttpConnectionParams.setConnectionTimeout(httpParams,3000);
        	// 接続先とのデータ待ち受けにつかうソケットのタイムアウト設定
        	HttpConnectionParams.setSoTimeout(httpParams,10000);

        	// A 3 s connection timeout and a 10 s read timeout apply; a timeout or any other
        	// exception is printed and leaves the result empty.
        	HttpResponse httpResponse = httpClient.execute(httpGet);

        	// 成功時の処理
        	if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
        		// Only a 200 response body is parsed; any other status code returns the empty
        		// string.
        		String strHtml = EntityUtils.toString(httpResponse.getEntity(),HTTP.UTF_8);
        		strHostName = getHostNameByJson(strHtml);
        	}
        }catch(ConnectTimeoutException e){
        	e.printStackTrace();
        }catch(SocketTimeoutException e){
        	e.printStackTrace();
        }catch(Exception e){
        	e.printStackTrace();
        }

        return strHostName;
    }
    /**
     * Reads the fields "m" and "h"; a missing field throws JSONException and gives an empty
     * result.
     */
    private String getHostNameByJson(String strHtml){
    	String strResult = "";
    	try{
    		JSONObject json = new JSONObject(strHtml);
			String strIp = json.getString("m");
			String strHost = json.getString("h");
			// IPアドレスの場合
            if(strIp.equals(strHost)){
            	strResult = "";
            }else{
            	// Splits on literal dots; a single-label host gives an empty result.
            	String[] arrHostLabels = strHost.split("\\.");
            	if(arrHostLabels.length == 1){
            		strResult = "";
            	}else{
            		// 後ろから整形する用にループを回す
            		int intLastIndex = arrHostLabels.length-1;
            		int intAddCount = 0;
            		// Walks the labels from the end and stops after three, or before index 0, so
            		// the first label is never kept. Example: "host1.area.provider.ne.jp" becomes
            		// "provider.ne.jp", while "host.jp" becomes "jp".
            		for(int intCurrentindex = intLastIndex;intCurrentindex > 0;intCurrentindex--){
            			strResult = "." + arrHostLabels[intCurrentindex] + strResult;
            			intAddCount = intAddCount + 1;
            			// 末尾から3つとったところでループアウト
            			if(intAddCount == 3){
            				break;
            			}
            		}
            		// 先頭の「.」を削除
            		strResult = strResult.substring(1, strResult.length());
            	}
            }

    	}catch(JSONException e){
    		strResult = "";
    	}

    	return strResult;
    }

	//////////////////////////////////////////////////////////
	//						Listener
	//////////////////////////////////////////////////////////
	public interface PostNetworkInfoAsyncTaskListener{
		/**
		 * Called on the main thread with the shortened host name or an empty string.
		 */
		void onPostNetworkInfoAsyncTaskFinish(String strHostName);
	}
}
