/*
 * Posts form requests to an SSO service on an AsyncTask and delivers results on the main thread.
 * postTGT sends the account and session ids to the fixed tickets endpoint and reports the Location
 * header as the ticket, along with the "bsid" cookie. postST posts a service name to the ticket
 * URL itself and reports the returned body. sendSSORequest maps the status code into an HttpsRes
 * or null, and SsoAsyncTask turns exceptions into null, so any failure reaches the listener as a
 * null result.
 */
package com.tortetro.sdkcore.util;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class SsoUtil {

	public static void postTGT(String aid,String sessionid, String uuid,String gameid, final SnailGetSSOListener l){
		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
		paramPairs.add(new BasicNameValuePair("aid", aid));
		paramPairs.add(new BasicNameValuePair("bSessionId", sessionid));
		paramPairs.add(new BasicNameValuePair("uuid", uuid));
		paramPairs.add(new BasicNameValuePair("gameId", gameid));
		// The "" passed to execute is ignored by doInBackground, which uses the url and pairs
		// given to the constructor.
		new SsoAsyncTask("https://sso.company.example/v1/tickets", paramPairs, new OnHttpsResListener() {
			@Override
			public void onHttpsResListener(HttpsRes res) {

				// A null result (an exception, or an unhandled status) or an empty ticket becomes
				// onFail.
				if(res != null && !TextUtils.isEmpty(res.response)){
					l.onGetTGTSuccess(res.response,res.sessionid);
				}else{
					l.onFail("获取失败", new Exception());
				}
			}
		}).execute("");
	}
	
	public static void postST(String service,String tgt, final SnailGetSSOListener l){
		// With no listener no request is sent.
		if(l==null) return;
		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
		paramPairs.add(new BasicNameValuePair("service", service));
		// The tgt argument is used as the request URL, which matches the Location value that
		// postTGT reports as the ticket.
		new SsoAsyncTask(tgt, paramPairs, new OnHttpsResListener() {
			@Override
			public void onHttpsResListener(HttpsRes res) {
				// Failure is not routed to onFail: it arrives as onGetStSuccess(null).
				l.onGetStSuccess(res!=null?res.response:null);
			}
		}).execute("");
	}

	/**
	 * doInBackground runs off the main thread. onPostExecute calls the listener back on the main
	 * thread.
	 */
	public static class SsoAsyncTask extends AsyncTask<String, Void, HttpsRes>{

		private String url;
		private List<NameValuePair> paramPairs;
		private OnHttpsResListener onHttpsResListener;
		public SsoAsyncTask(String url,List<NameValuePair> paramPairs, OnHttpsResListener onHttpsResListener){
			this.url = url;
			this.paramPairs = paramPairs;
			this.onHttpsResListener = onHttpsResListener;
			
		}

		@Override
		protected HttpsRes doInBackground(String... params) {
			// Network errors and the 400/415 exceptions are printed here and become a null result.
			try {
				return sendSSORequest(url, paramPairs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(HttpsRes result) {
			super.onPostExecute(result);
			if(onHttpsResListener != null){
				onHttpsResListener.onHttpsResListener(result);
			}
		}
		
	}

	public static class HttpsRes{
		/**
		 * Holds the Location header on a 201 response or the body on a 200 response. sessionid is
		 * set only from a "bsid" cookie on a 201 response.
		 */
		String response;
		String sessionid;
	}
	public interface OnHttpsResListener{
		void onHttpsResListener(HttpsRes res);
	}

	public static HttpsRes sendSSORequest(String url,List<NameValuePair> paramPairs) throws Exception{
		HttpClient httpClient = getNewHttpClient();
		HttpPost httpReq = new HttpPost(url);

		// The timeouts are 15 seconds to connect and 20 seconds to wait for data.
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);

		httpReq.setHeader("Content-Type", "application/x-www-form-urlencoded");
		// With a null or empty parameter list, the POST is sent with no body.
		if (paramPairs != null && paramPairs.size() > 0) {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramPairs,
					HTTP.UTF_8);
			httpReq.setEntity(entity);
		}
		HttpResponse httpRes = httpClient.execute(httpReq);

		final int statusCode = httpRes.getStatusLine().getStatusCode();

		LogUtil.d("TAG", "sso statusCode = " + statusCode);
		// On 201 the bsid cookie is read from this request's own client, and the method returns at
		// the first Location header. A 201 without Location falls through to the body read and
		// ends in null.
		if(statusCode==201){
			HttpsRes response = new HttpsRes();

			CookieStore cookieStore = ((DefaultHttpClient)httpClient).getCookieStore();
			List<Cookie> cookies = cookieStore.getCookies();
			for (Cookie cookie : cookies) {
				if("bsid".equals(cookie.getName())) {
					response.sessionid =cookie.getValue();
					LogUtil.d("TAG", cookie.getName() + " received");
					break;
				}
			}
			
			
			for(Header header:httpRes.getAllHeaders()){
				if("Location".equals(header.getName())){
					response.response = header.getValue();
					LogUtil.d("TAG", header.getName() + " received");
					return response;
				}
			}
		}
		
		// The body is read for every status other than a 201 that carried Location.
		String response = EntityUtils.toString(httpRes.getEntity(), "UTF-8");
		if(statusCode==200){
			HttpsRes httpres = new HttpsRes();
			httpres.response=response;
			return httpres;
		}else{

            // Only 400 and 415 throw. Any other status that is not 200 returns null.
            switch(statusCode){
                case 400:
                case 415:
                    throw new Exception("账号验证失败！statues="+statusCode);
            }
		}
		return null;
	}
	
	/**
	 * A new client is built for each request, so cookies are not carried between requests. If
	 * building the configured client (http on port 80, https on port 443, thread-safe manager)
	 * throws, a default client is returned instead.
	 */
	public static HttpClient getNewHttpClient() {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}


	  public interface SnailGetSSOListener {
		  void onGetTGTSuccess(String tgt, String sessionid);
		  void onGetStSuccess(String st);

          void onFail(String msg, Throwable e);
	  }


}
