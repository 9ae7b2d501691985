package com.cylara.geosword.common;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HTTPGet {
	private static final String TAG = "com.cylara.geosword.HTTPGet";
	
	/**
	 * Returns the trimmed response body, or the literal "fail" after any protocol, read or close
	 * error, so callers must check for that string.
	 */
	public static String GetURL(String URL) {
		String result = "";
		HttpParams httpParams = new BasicHttpParams();
		// Connecting and each socket read time out separately after 10000 ms.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);

		// Create a new HttpClient with the parameters
		HttpClient client = new DefaultHttpClient(httpParams);
		HttpPost request = new HttpPost(URL);
		InputStream instream = null;

		try {
			HttpResponse response = client.execute(request);

			HttpEntity entity = response.getEntity();
			// Get the entity's content as a InputStream
			instream = entity.getContent();

			// Create a BufferedReader to parse through the InputStream
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					instream, "UTF8"), 8192);

			// String to keep track of each line in the buffered reader
			String line;

			// StringBuilder to store the string returned from the
			// InputStream
			StringBuilder sb = new StringBuilder();

			// While there are more lines in the BufferedReader
			while ((line = reader.readLine()) != null) {
				// append that line to the StringBuilder
				sb.append(line);
			}

			// save the string representation of the response
			result = sb.toString();
			// readLine drops line breaks, so a multi-line body comes back joined into one line
			// before trimming.
			result = result.trim();
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException in HTTPGet");
			result = "fail";
		} catch (IOException e) {
			Log.e(TAG, "IOException in HTTPGet:" + URL + " response:" + result);
			result = "fail";
		} finally {
			// close the InputStream
			if (instream != null) {
				try {
					instream.close();
				} catch (IOException e) {
					Log.e(TAG, "IOException closing stream in HTTPGet");
					// A close failure turns even a fully read body into "fail".
					result = "fail";
				}
			}
		}
		// return the result
		return result;
	}
}
