/*
 * Posts a new thread to a board. setArgument stores the listener, context, board and post data,
 * and execute sends them as a Shift_JIS multipart POST to the board's futaba.php through Volley.
 * The inner MultipartRequest builds the form from the post data when it is constructed, adds
 * cookies from CookieManager to the headers and passes Set-Cookie back to CookieManager. The HTML
 * reply is then sorted into success or failure. On success the thread number, post time and
 * comment go to preferences and the post log database; on failure an error message is pulled from
 * the page, and the listener gets one onVolleyFinished call in either case.
 */
package post;

import android.content.Context;
import android.content.SharedPreferences;

import board.BoardData;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

import common.CookieManager;

import database.DatabaseQuery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import utility.D;
import utility.U;

public class PostBuildVolley
{
	private boolean bolDebug = false;
    private String strClassName = PostBuildVolley.class.getSimpleName();

    //! Context
    private Context mContext;
    //! リスナー
    private PostBuildVolleyListener mCallback;

    //! 共通 投稿完了時刻
    private String strPostTime;

    //! 板データ
    private BoardData mBoardData;
    //! 投稿データ
    private PostData mPostData;
    
	/**
	 * リスナー
	 */
	public interface PostBuildVolleyListener
	{
		/**
		 * strError is empty on success; on failure it holds the page's error text or the Volley
		 * error message, which may be null.
		 */
		public void onVolleyFinished(String strError, boolean bolSuccess);
	}
	
	/**
	 * 引数設定
	 */
	public void setArgument(PostBuildVolleyListener callback, Context context,
	BoardData boardData, PostData postData)
	{
		// Must run before execute, since execute and the request's constructor read these fields.
		mCallback = callback;
		mContext = context;
		mBoardData = boardData;
		mPostData = postData;
	}
	
	/**
	 * execute
	 */
	public void execute()
	{
		U.log(strClassName, "execute()", bolDebug);
		
		String strPostUrl = mBoardData.strUrl + "futaba.php";
		// A new queue using the custom stack is created on every call.
		RequestQueue requestQueue = Volley.newRequestQueue(mContext, new PostVolleyHurlStack());
		// The request's constructor already builds the form body from mPostData, so the post data
		// must be complete at this point.
		MultipartRequest multipartRequest = new MultipartRequest(strPostUrl, errorListener, mListener);
		// Zero retries means Volley does not resend a failed or timed-out POST.
		multipartRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(multipartRequest);
	}
	
	/** リスナーなど */
	private Response.Listener<String> mListener = new Response.Listener<String>()
	{
		// Volley delivers responses on the main thread, so the preference and database work in
		// callbackActivityResult runs there.
		@Override
		public void onResponse(String strResponse)
		{
        	//アクティビティへコールバック
    		callbackActivityResult(strResponse);
    	}
	};
	
	private Response.ErrorListener errorListener = new Response.ErrorListener()
	{
    	@Override
    	public void onErrorResponse(VolleyError error)
    	{
    		//アクティビティへコールバック
    		callbackActivityError(error.getMessage());
        }
    };
    
	/**
	 * コールバック フラグメントへ
	 */
	private void callbackActivityResult(String strResponse)
	{
		// Newlines are removed first because '.' in the error pattern does not cross line breaks;
		// without this, a message split over lines would not match.
		String strHtml = strResponse.replace("\n", "");
		String strMsg = ""; //送信中メッセージに対するエラーメッセージ
		boolean bolStatus = true; //送信中メッセージに対するエラーかどうかの判断
		
		// Either marker in the reply counts as success; any other page is treated as a rejected
		// post.
		if(strHtml.indexOf("更新延期") != -1 || strHtml.indexOf("処理時間") != -1)
		{//成功
			strHtml = strHtml.replace("\n", "");
			String strNo = "";
			
			// Takes the digits before the first ".htm", so a link to res/12345.htm gives 12345;
			// with no match strNo stays empty and the logged URL ends in res/.htm.
			Pattern patternNo = Pattern.compile("(\\d+)\\.htm", Pattern.MULTILINE);
			Matcher matcherNo = patternNo.matcher(strHtml);
			if(matcherNo.find() == true)
			{
				strNo = matcherNo.group(1);
			}
			
			SharedPreferences mPreference = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mPreference.edit();
			// parseNetworkResponse has already fed this reply's Set-Cookie header to CookieManager
			// before delivery.
			strPostTime = CookieManager.getInstance().getPostTime();
			editor.putString("commonPostTime", strPostTime);
			editor.putString("commonPostBuildNo", strNo);
			// The comment was already changed by U.replaceKigou when the form was built, so the
			// text saved here is the text that was sent.
			editor.putString("commonPostBuildText", mPostData.strPostComment); //立て確認用にコメントも入れておく
			// commit writes synchronously before returning.
			editor.commit();
			
			//////////////////////////////////////////////////////////////
			//投稿履歴をDBへ記録
			//////////////////////////////////////////////////////////////
			DatabaseQuery dbQuery = new DatabaseQuery(mContext);
			dbQuery.insertThreadPostLogData(mBoardData.strUrl + "res/" + strNo + ".htm", mPostData.strPostComment, mBoardData.strKey);
			dbQuery.close();
		}
		else
		{//失敗の対応
			// Captures the red bold banner text up to the first double <br>, so '<b>Too
			// long<br>Try again<br><br>' yields 'Too long<br>Try again', which the next step turns
			// into two lines.
			Pattern pErrorMessage = Pattern.compile("<font color=red size=5><b>(.*?)<br><br>");
			Matcher mErrorMessage = pErrorMessage.matcher(strHtml);
			
			if(mErrorMessage.find() == true)
			{
				strMsg = mErrorMessage.group(1);
				strMsg = strMsg.replace("<br>", "\n");
			}
			
			//うまく取れない場合
			if(strMsg.length() == 0)
			{
				// Fallback: the body text of the unmodified response, minus the words リロード and
				// ホーム, becomes the message, so an unmatched page still yields some text, possibly
				// empty.
				Document document = Jsoup.parse(strResponse);
				Elements elements = document.getElementsByTag("body");
				strMsg = elements.text().replace("リロード", "").replace("ホーム", "");
			}
			
			bolStatus = false;
		}
		
		// Success reports an empty message with true; failure reports the extracted text with
		// false.
		mCallback.onVolleyFinished(strMsg, bolStatus);
	}
	
	/**
	 * コールバック フラグメントへ
	 */
	private void callbackActivityError(String strError)
	{
		mCallback.onVolleyFinished(strError, false);
	}
	
 	/**
 	 * MultipartRequest
 	 * @see com.android.volley.Request#Request(int, String, Response.ErrorListener)
 	 */
 	public class MultipartRequest extends Request<String>
 	{
 		/**
 		 * Filled once in the constructor. getBodyContentType and getBody both read this same
 		 * entity, so the boundary in the header matches the body.
 		 */
 		private MultipartEntity entity = new MultipartEntity();
 		private final Response.Listener<String> mListener;

 	    /**
 	     * This is an inner (non-static) class so that createMultipartEntity can read the enclosing
 	     * instance's mPostData.
 	     */
 	    public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener)
 	    {
 	        super(Method.POST, url, errorListener);
 	        mListener = listener;
 	        createMultipartEntity();
 	    }

 	    private void createMultipartEntity()
 	    {
 	        try
 	        {
 				// Every text part is encoded as Shift_JIS; no attachment part is added here, only
 				// the textonly flag.
 				Charset chars = Charset.forName("Shift_JIS");
 							
 				String strTextOnly = "";
			
				// textonly is "on" when the post has no attachment; otherwise it is sent empty.
				if(mPostData.bolAttachNot == true)
				{
					strTextOnly = "on";
				}
				
				//特殊文字処理
				mPostData.strPostComment = U.replaceKigou(mPostData.strPostComment);
			
				entity.addPart("mode",  new StringBody("regist", chars));
				entity.addPart("name", new StringBody(mPostData.strPostName, chars));
				entity.addPart("email", new StringBody(mPostData.strPostEmail, chars));
				entity.addPart("sub", new StringBody(mPostData.strPostSubject, chars));
				entity.addPart("com", new StringBody(mPostData.strPostComment, chars));
				entity.addPart("textonly", new StringBody(strTextOnly, chars));
				entity.addPart("pwd", new StringBody(mPostData.strPostDeleteKey, chars));
 	        }
 	        catch (UnsupportedEncodingException e)
 	        {
 	            // The exception is only logged; parts added before it remain and the request is
 	            // still sent with that partial form.
 	            VolleyLog.e("UnsupportedEncodingException");
 	        }
 	    }

 	    @Override
 	    public Map<String, String> getHeaders() throws AuthFailureError
 	    {
 	        Map<String, String> customHeaders = super.getHeaders();
 	        // The headers from super are copied into a new HashMap so entries can be added
 	        // whatever map type super returns.
 	        Map<String, String> newHeaders = new HashMap<String, String>();
 	       
 	        newHeaders.putAll(customHeaders);
 			
 	        //クッキー追加処理
 	        String strCookieCloudflareId = CookieManager.getInstance().getCloudflareId();
 	        String strCookiePtmt = CookieManager.getInstance().getPtmt();
 	        String strCookiePostTime = CookieManager.getInstance().getPostTime();
 			
 	        // Each cookie is added only when non-empty and ends with "; ". For example, ptmt "a"
 	        // and posttime "9" with no id give "ptmt=a; posttime=9; ". With all three empty, the
 	        // header is sent as an empty string.
 	        String strCookie = (strCookieCloudflareId.length() > 0 ? "__cfduid=" + strCookieCloudflareId + "; " : "") +
 					       (strCookiePtmt.length() > 0 ? "ptmt=" + strCookiePtmt + "; " : "") +
 					       (strCookiePostTime.length() > 0 ? "posttime=" + strCookiePostTime + "; " : "");
 	        
 	        newHeaders.put("cookie", strCookie);
 	        newHeaders.put("User-Agent", D.CLIENT.USER_AGENT);
 			
 	        return newHeaders;
 	    }

 	    @Override
 	    public String getBodyContentType()
 	    {
 	        // Includes the multipart boundary, which must come from the same entity that getBody
 	        // writes.
 	        return entity.getContentType().getValue();
 	    }

 	    @Override
 	    public byte[] getBody() throws AuthFailureError
 	    {
 	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
 	        try
 	        {
 	            entity.writeTo(bos);
 	        }
 	        catch (IOException e)
 	        {
 	            // On IOException, whatever was written so far is returned as the body.
 	            VolleyLog.e("IOException writing to ByteArrayOutputStream");
 	        }
 	        return bos.toByteArray();
 	    }

 	    @Override
 	    protected Response<String> parseNetworkResponse(NetworkResponse response)
 	    {
 			// PostVolleyHurlStack joins every Set-Cookie header into this one value; every cookie is
 			// handed to CookieManager so later posts send it back.
 			String strHeader = "Set-Cookie";
 			Map<String,String> headers = response.headers;
 			
 			//クッキー処理としてCookieManagerへクッキーを追加
 			if(headers.containsKey(strHeader) == true)
 			{
 				// This runs on a Volley worker thread before delivery, so CookieManager is updated
 				// before callbackActivityResult reads the post time.
 				String strSetCookie = headers.get(strHeader);
 				CookieManager.getInstance().parseCookie(strSetCookie);
 			}
 			
 			String parsed;
 			
 			try 
 			{
 				// The charset comes from the Content-Type header, with Volley's default when none
 				// is given; if that name is unsupported, the platform default is used.
 				parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
 			}
 			catch (UnsupportedEncodingException e)
 			{
 				parsed = new String(response.data);
 			}
 			
 			return Response.success(parsed, getCacheEntry());
 	    }

 	    @Override
 	    protected void deliverResponse(String response)
 	    {
 	        // Forwards the decoded page to the enclosing class's listener.
 	        mListener.onResponse(response);
 	    }
     }
}
