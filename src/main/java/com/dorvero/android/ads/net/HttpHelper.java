/*
 * Runs one HTTP request per WebRequestTask and hands the outcome to callbacks. Before the main
 * request starts, the task replays each stored pending conversion as its own POST and deletes that
 * entry once its POST returns 200. The main request goes through fetch, which sets headers, method
 * and body, follows one 301/302/303 hop, unwraps gzip, and decodes the body either as a Bitmap or
 * as text in the charset named by Content-Type. onPostExecute then calls the success listener only
 * for status 200 and passes any other status to the error listener.
 */
package com.dorvero.android.ads.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.dorvero.android.ads.util.AsyncTask;
import com.dorvero.android.ads.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class HttpHelper {
	/**
	 * Called with the decoded body, which is a String or, for image tasks, a Bitmap, and may be
	 * null, together with the response headers reduced to one value per name.
	 */
	public interface ParsedResultListener<T> {
		public void onParsed(T data, Map<String, String> headers);
	}

	/**
	 * Receives the HTTP status as a boxed Integer; 0 means no status was read before the request
	 * failed.
	 */
	public interface ResultListener {
		public void onResult(Object data);
	}

	/**
	 * url, method, body and headers are fixed at construction, while responseCode and
	 * responseHeaders are filled in by fetch and read later by onPostExecute.
	 */
	public class WebRequestTask extends AsyncTask<String, Void, Object> {
		/**
		 * Connect and read timeout in milliseconds, applied to both phases; a 0 passed to a
		 * constructor becomes 30000.
		 */
		final int timeout;
		private final int method;
		private final String url;
		private Map<String, List<String>> responseHeaders;
		private String body = null;
		Map<String, String> headers;
		private final ParsedResultListener listener;
		private final ResultListener errorListener;
		private int responseCode;
		private Context context;
		private SharedPreferences pendingPrefs;
		private boolean conversionSucceeded = false;
		private boolean decodeImage = false;

		/**
		 * Request without a body, so no output stream is opened whatever the method is.
		 */
		public WebRequestTask(int method, String url, ParsedResultListener listener,
				ResultListener errorListener, Map<String, String> headers, int timeout,
				Context context) {
			this.method = method;
			this.url = url;
			this.listener = listener;
			this.errorListener = errorListener;
			this.headers = headers;
			this.context = context;
			if (timeout == 0) {
				timeout = 30000;
			}
			this.timeout = timeout;
		}

		/**
		 * Same as the first constructor, but a non-null body is written as the request entity,
		 * which turns on output for whichever method is chosen.
		 */
		public WebRequestTask(int method, String url, String body,
				ParsedResultListener listener, ResultListener errorListener,
				Map<String, String> headers, int timeout, Context context) {
			this.method = method;
			this.url = url;
			this.body = body;
			this.listener = listener;
			this.errorListener = errorListener;
			this.headers = headers;
			this.context = context;
			if (timeout == 0) {
				timeout = 30000;
			}
			this.timeout = timeout;
		}

		/**
		 * Image request with no custom headers and no body and a fixed 30000 ms timeout; when
		 * decodeImage is true the response becomes a Bitmap instead of a String.
		 */
		public WebRequestTask(int method, String url,
				ParsedResultListener<Bitmap> listener,
				ResultListener errorListener, boolean decodeImage, Context context) {
			this.method = method;
			this.url = url;
			this.listener = listener;
			this.errorListener = errorListener;
			this.timeout = 30000;
			this.decodeImage = decodeImage;
			this.context = context;
		}

		/**
		 * Returns the decoded body, or null when any step inside the try throws, including
		 * getMethodName rejecting the method code and getInputStream failing on an error status;
		 * in that last case responseCode is already set, so a 404 still reaches the error listener
		 * as 404.
		 */
		private Object fetch(String urlString) throws IOException {
			HttpURLConnection connection = null;
			InputStream in = null;
			try {
				connection = (HttpURLConnection) new URL(urlString)
						.openConnection();
				connection.setReadTimeout(timeout); // milliseconds timeout
				connection.setConnectTimeout(timeout); // milliseconds timeout

				connection.setInstanceFollowRedirects(true);
				if (this.headers != null) {
					for (Map.Entry<String, String> entry : this.headers
							.entrySet()) {
						connection.setRequestProperty(entry.getKey(),
								entry.getValue());
					}
				}
				// An unknown method code throws IllegalStateException here, which the catch below
				// turns into a null result.
				connection.setRequestMethod(getMethodName(method));
				connection.setDoInput(true); // for receiving data
				// The writer is flushed but not closed; getResponseCode below completes the
				// request with what was written.
				if (body != null) {
					connection.setDoOutput(true);
					OutputStreamWriter out = new OutputStreamWriter(
							connection.getOutputStream());
					out.write(body); // posting data
					out.flush();
				}
				int statusCode = connection.getResponseCode();
				// Only 301, 302 and 303 are handled, for a single hop: the connection is replaced
				// by one opened on the Location URL, and the later status, body and headers all
				// come from that one.
				if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP
						|| statusCode == HttpURLConnection.HTTP_MOVED_PERM
						|| statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
					// normally, 3xx is redirect
					String location = connection.getHeaderField("Location");
					Utility.showDebugLog("vmax", "Redirected ... " + location);
					connection = (HttpURLConnection) new URL(location).openConnection();
				}
				connection.connect();
				responseCode = connection.getResponseCode();
				Utility.showDebugLog("vmax", "Requested URL HTTP statusCode = " + responseCode);
				in = connection.getInputStream();
				// Headers must be captured before the body is decoded, because decodeString reads
				// the charset from them.
				responseHeaders = connection.getHeaderFields();
				if (connection.getContentEncoding() != null) {
					if (connection.getContentEncoding().equalsIgnoreCase("gzip")) {
						in = new GZIPInputStream(in);
					}
				}
				// BitmapFactory returns null for bytes it cannot decode, which still counts as a
				// result for a 200 response.
				return decodeImage ? BitmapFactory.decodeStream(in) : decodeString(in);
			} catch (Exception e) {
				return null;
			} finally {
				// close can throw IOException out of fetch, which doInBackground then turns into
				// its message string.
				if (in != null) {
					in.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		/**
		 * Only exceptions escaping fetch's finally block reach this catch; failures inside its try
		 * already come back as null.
		 */
		@Override
		protected Object doInBackground(String... params) {
			try {
				return fetch(url);
			} catch (Exception e) {
				return "Unable to retrieve web page. URL may be invalid.";
			}
		}

		/**
		 * Reads the whole stream into memory and decodes it with the Content-Type charset, falling
		 * back to ISO-8859-1.
		 */
		public String decodeString(InputStream in) throws IOException, UnsupportedEncodingException {
			byte[] raw = readBytes(in);
			String content = new String(raw, getCharset(toSingleValueMap(responseHeaders)));
			return content;
		}
	    
		/**
		 * Before the main request, replays each entry of the pending_conversion preferences; any
		 * exception, such as malformed JSON or a missing field, silently stops the loop for all
		 * remaining entries.
		 */
		@Override
		protected void onPreExecute() {
			try {
				if (context != null) {
					// android 3.0 + -- support for multi-process preferences
					if(Build.VERSION.SDK_INT >= 11){
						pendingPrefs = context.getSharedPreferences("pending_conversion", Context.MODE_MULTI_PROCESS);
					}else{
						pendingPrefs = context.getSharedPreferences("pending_conversion", Context.MODE_PRIVATE);
					}
					Map<String, ?> entries = pendingPrefs.getAll();
					if(entries.size() < 1){
						Utility.showDebugLog("vmax", "No pending request for Rewarded Conversion");
					}
					for (Map.Entry<String, ?> entry : entries.entrySet()) {
						conversionSucceeded = false;
						final String key = entry.getKey();
						// Each stored value must be a JSON object string holding requestData and
						// conversionURL fields.
						String value = entry.getValue().toString();
						JSONObject jsonData = new JSONObject(value);
						final String requestData = jsonData.getString("requestData");
						final String conversionUrl = jsonData.getString("conversionURL");

						// Each entry gets its own task, which later uses the captured key and
						// pendingPrefs to remove that entry.
						AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>(){
							@Override
							protected Void doInBackground(Void... params) {
								HttpURLConnection connection = null;
								try {
									connection = (HttpURLConnection) new URL(
											conversionUrl).openConnection();
									// no timeout for the conversion request
									connection.setReadTimeout(0); 
									connection.setConnectTimeout(0);

									connection.setInstanceFollowRedirects(true);

									connection.setRequestMethod("POST");
									connection.setDoInput(true); // for receiving data
									if (requestData != null) {
										connection.setDoOutput(true);
										OutputStreamWriter out = new OutputStreamWriter(
												connection.getOutputStream());
										out.write(requestData); // posting data
										out.flush();
									}
									connection.connect();
									int conversionResponseCode = connection.getResponseCode();
									Utility.showDebugLog("vmax", "Converion Requested URL HTTP statusCode = " + conversionResponseCode);
									// Only exactly 200 counts; another success code such as 204
									// leaves the entry stored.
									if(conversionResponseCode == 200){
										conversionSucceeded = true;
									}
								} catch (Exception e) {
									return null;
								} finally {
									if (connection != null) {
										connection.disconnect();
									}
								}
								return null;
							}
							@Override
							protected void onPostExecute(Void result) {
								// apply writes the removal asynchronously; a failed POST keeps the
								// entry so a later task sends it again.
								if(conversionSucceeded){
									SharedPreferences.Editor editor = pendingPrefs.edit();
									editor.remove(key);
									editor.apply();
								}else{
									Utility.showDebugLog("vmax", "Conversion request failed");
								}
							}
						};
						asyncTask.execute();
					}
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// A 200 with a null result still goes to listener; every other code, including 0 when
			// no response was read, goes to errorListener.
			if (listener != null && responseCode == 200) {
				listener.onParsed(result, toSingleValueMap(responseHeaders));
			} else {
				if (errorListener != null) {
					errorListener.onResult(responseCode);
				}
			}
		}
	}

	/**
	 * Keeps only the first value of each header name; a null map yields an empty map, which
	 * getCharset then treats as having no Content-Type.
	 */
	private Map<String, String> toSingleValueMap(
			Map<String, List<String>> responseHeaders2) {
		Map<String, String> map = new HashMap<String, String>();
		if (responseHeaders2 != null) {
			for (String key : responseHeaders2.keySet()) {
				map.put(key, responseHeaders2.get(key).get(0));
			}
		}
		return map;
	}

	/**
	 * The lookup is case-sensitive on the exact name Content-Type. For text/html; charset=UTF-8
	 * the split gives a second part charset=UTF-8, which trims and splits into charset and UTF-8,
	 * so UTF-8 is returned; a parameter without = or a missing charset falls through to
	 * ISO-8859-1.
	 */
	public static String getCharset(Map<String, String> headers) {
		String contentType = headers.get("Content-Type");
		if (contentType != null) {
			String[] params = contentType.split(";");
			for (int i = 1; i < params.length; i++) {
				String[] pair = params[i].trim().split("=");
				if (pair.length == 2) {
					if (pair[0].equals("charset")) {
						return pair[1];
					}
				}
			}
		}
		return "ISO-8859-1";
	}

	/**
	 * Maps method codes 0 to 7 to verbs; -1 is also treated as POST, and any other code throws.
	 */
	public String getMethodName(int i) {
		switch (i) {
		case 0:
			return "GET";
		case 3:
			return "DELETE";
		case 1:
			return "POST";
		case 2:
			return "PUT";
		case 4:
			return "HEAD";
		case 5:
			return "OPTIONS";
		case 6:
			return "TRACE";
		case 7:
			return "PATCH";
		case -1:
			return "POST";
		default:
			throw new IllegalStateException("Unknown method type.");
		}
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1; the caller stays responsible
	 * for closing the stream.
	 */
	public byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int br;
		while ((br = in.read(buf)) != -1) {
			bos.write(buf, 0, br);
		}
		byte[] result = bos.toByteArray();
		return result;
	}
}
