package com.ralnovio.seabattleworld.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import com.ralnovio.seabattleworld.AppConstants;

/**
 * Posts to the back end scripts and returns their replies. The game scripts are on the server
 * set with setServerIp; statistics, apps, user countries and account pictures are on the utils
 * host. When the system property backend.url is set (e.g. http://127.0.0.1:8080), every request
 * goes to its scheme, host and port instead, with the same path.
 */
public class WebServiceBase {
	private static final String TAG = WebServiceBase.class.getSimpleName();

	private String serverIp = "";

	protected WebServiceBase() {
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	private static String scriptUrl(String host, String script) {
		return "https://" + host + ApiConstants.BW_PATH + script;
	}

	/** Puts the scheme, host and port of the backend.url property, if set, in place of the URL's own. */
	private static String toBackendUrl(String url) {
		String backendUrl = System.getProperty("backend.url");

		if (backendUrl == null || backendUrl.length() == 0) {
			return url;
		}

		URI backend = URI.create(backendUrl);

		return backend.getScheme() + "://" + backend.getRawAuthority() + url.substring(url.indexOf('/', url.indexOf("://") + 3));
	}

	protected HttpPost createPostRequest(String url) {
		return new HttpPost(toBackendUrl(url));
	}

	private static DefaultHttpClient newHttpClient() {
		BasicHttpParams params = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(params, ApiConstants.TIMEOUT_MS_O);
		HttpConnectionParams.setSoTimeout(params, ApiConstants.TIMEOUT_MS_P);

		return new DefaultHttpClient(params);
	}

	/** Returns the reply body, or "-1" for a reply other than 200; a failed connection throws. */
	protected String executePost(HttpPost request) throws ServerException {
		DefaultHttpClient httpClient = newHttpClient();

		try {
			HttpResponse response = httpClient.execute(request);

			if (AppConstants.debugEnabled) {
				Log.d(TAG, request.getURI() + " response: " + response.getStatusLine());
			}

			if (response.getStatusLine().getStatusCode() != 200) {
				return ApiConstants.VALUE_MINUS_ONE;
			}

			return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			if (AppConstants.debugEnabled) {
				e.printStackTrace();
			}

			throw new ServerException(ApiConstants.SERVER_BAD_CONNECTION_MSG);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/** Decodes an encrypted reply, as getFrontEndServerIp does; "-1" is never encoded. */
	private String executeAndDecode(HttpPost request, boolean useEncryption, int padStart, int padEnd) throws ServerException {
		String str = executePost(request);

		if (!str.equals(ApiConstants.VALUE_MINUS_ONE) && useEncryption) {
			str = StringCodec.decodeString(str, padStart, padEnd);
		}

		return str;
	}

	private String postForm(String url, List<NameValuePair> paramList, boolean useEncryption, int padStart, int padEnd) throws ServerException {
		HttpPost request = createPostRequest(url);

		try {
			request.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return ApiConstants.VALUE_MINUS_ONE;
		}

		return executeAndDecode(request, useEncryption, padStart, padEnd);
	}

	/** forceRefresh is taken as the callers pass it; replies are never cached. */
	protected String callWebService(String script, List<NameValuePair> paramList, boolean forceRefresh, boolean useEncryption, int padStart, int padEnd) throws ServerException {
		return postForm(scriptUrl(serverIp, script), paramList, useEncryption, padStart, padEnd);
	}

	protected String callStatisticsWebService(String script, List<NameValuePair> paramList, boolean forceRefresh, boolean useEncryption, int padStart, int padEnd) throws ServerException {
		return postForm(scriptUrl(ApiConstants.UTILS_HOST, script), paramList, useEncryption, padStart, padEnd);
	}

	protected String callAppsWebService(String script, List<NameValuePair> paramList, boolean forceRefresh, boolean useEncryption, int padStart, int padEnd) throws ServerException {
		return postForm(scriptUrl(ApiConstants.UTILS_HOST, script), paramList, useEncryption, padStart, padEnd);
	}

	protected String callUserCountriesWebService(String script, List<NameValuePair> paramList, boolean forceRefresh, boolean useEncryption, int padStart, int padEnd) throws ServerException {
		return postForm(scriptUrl(ApiConstants.UTILS_HOST, script), paramList, useEncryption, padStart, padEnd);
	}

	protected String postMultipartEntity(MultipartEntity entity, boolean useEncryption, int padStart, int padEnd) throws ServerException {
		HttpPost request = createPostRequest(scriptUrl(ApiConstants.UTILS_HOST, ApiConstants.SET_ACCOUNT_PICTURE_PHP));

		request.setEntity(entity);

		return executeAndDecode(request, useEncryption, padStart, padEnd);
	}

	/** Returns the picture in the reply body, or null when there is none or the request fails. */
	protected Bitmap fetchBitmap(String script, List<NameValuePair> paramList, boolean useEncryption, int padStart, int padEnd) {
		DefaultHttpClient httpClient = newHttpClient();

		try {
			HttpPost request = createPostRequest(scriptUrl(ApiConstants.UTILS_HOST, script));

			request.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

			HttpResponse response = httpClient.execute(request);

			if (response.getStatusLine().getStatusCode() != 200 || response.getEntity() == null) {
				return null;
			}

			byte[] bytes = EntityUtils.toByteArray(response.getEntity());

			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IOException e) {
			if (AppConstants.debugEnabled) {
				e.printStackTrace();
			}

			return null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
