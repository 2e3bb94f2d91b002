package com.elrenix.devsdk;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Make HTTP post request
 * 
 */
public class Request { 
	
	/**
	 * Do http post request
	 * 
	 * @param url url request to
	 * @param param param we send to server
	 * @return content received in form of string
	 */
	private String requestDo(String url, Map<String, String> param) {
		// Stays "" when any listed exception is caught, so a failed request looks the same to
		// callers as an empty response body.
		String returnString = "";
		
		HttpParams httpParameters = new BasicHttpParams();
		// Connect and read timeouts are both 15000 ms (15 s). The read timeout applies to each
		// wait for data, not to the request as a whole.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		HttpConnectionParams.setSoTimeout(httpParameters, 15000);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(url);

		try {
			
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			
			// Form fields follow the map's iteration order. A null map throws
			// NullPointerException, which none of the catch clauses handle.
			Iterator it = param.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry pairs = (Map.Entry)it.next();
		        String key = (String)pairs.getKey();
		        String value = (String)pairs.getValue();
		        data.add(new BasicNameValuePair(key, value));
		    }

			// The form body is URL-encoded as UTF-8.
			httppost.setEntity(new UrlEncodedFormEntity(data, HTTP.UTF_8));
			
			HttpResponse response = httpclient.execute(httppost);

			HttpEntity respEntity = response.getEntity();

			String content = "";

			if (respEntity != null) {
				// No charset is passed, so the charset declared by the response is used, falling
				// back to ISO-8859-1.
				content = EntityUtils.toString(respEntity);
			}
			
			Log.v("REQUEST Raw receive: " + content);
			
			returnString = content;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on both success and failure. Each call builds its own client and never reuses
			// it.
			httpclient.getConnectionManager().shutdown();
		}
		
		return returnString;
	}

	/**
	 * Request post, do it directly. It is running on current thread.
	 * 
	 * @param url post url
	 * @param param post parameters in form of string
	 * @return response string
	 */
	public String post(String url, Map<String, String> param) {
		// Blocks the caller for the whole request, so keep it off the UI thread.
		return requestDo(url, param);
	}
	
	/**
	 * Make post request and invoke callback when we receive response
	 * 
	 * @param url post url
	 * @param param post parameters in form of string
	 * @param callback object implemented Callback
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void post(final String url, final Map<String, String> param, final Callback callback) {
		class MyAsyncTask extends AsyncTask<Object, Integer, String> {
	        Callback callback;

	        public MyAsyncTask(Callback callback) {
	            this.callback = callback;
	        }

	        @Override
	        protected String doInBackground(Object... params) {
	        	String url = (String)params[0];
	        	Map<String, String> param = (Map<String, String>)params[1];
	        	
	            return requestDo(url, param);
	        }

	        @Override
	        protected void onPostExecute(String content) {
	            // Runs on the UI thread. The single element is the body, or "" if the request
	            // failed. A null callback throws here.
	            callback.onFinished(new Object[]{content});
	        }
	    }
		
		MyAsyncTask myAsyncTask = new MyAsyncTask(callback);
		
		// From Honeycomb on, the thread pool lets several posts run in parallel instead of one
		// after another.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    myAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, param);
		} else {
			myAsyncTask.execute(url, param);
		}
	}
}
