package post;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * 投稿用 HurlStack
 * Volley keeps only one value of each response header, so a reply that sets its cookies in
 * separate Set-Cookie headers would lose all but one. This stack joins them into the one
 * Set-Cookie value that the post requests hand to CookieManager.parseCookie.
 */
public class PostVolleyHurlStack extends HurlStack
{
	//! 最後に開いた接続
	private HttpURLConnection mConnection;

	@Override
	protected HttpURLConnection createConnection(URL url) throws IOException
	{
		mConnection = super.createConnection(url);
		return mConnection;
	}

	@Override
	public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError
	{
		HttpResponse response = super.performRequest(request, additionalHeaders);
		List<String> arrSetCookie = mConnection.getHeaderFields().get("Set-Cookie");
		if (arrSetCookie != null)
		{
			response.setHeader("Set-Cookie", TextUtils.join("; ", arrSetCookie));
		}
		return response;
	}
}
