package com.ralnovio.seabattleworld.network;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.ssl.SSLContexts;

/**
 * HTTPS socket factory for the HttpClient scheme registry: the platform's default SSL context
 * and the default host name checks.
 */
public class HttpsSocketFactory extends SSLSocketFactory {

	public HttpsSocketFactory() {
		super(SSLContexts.createDefault());
	}
}
