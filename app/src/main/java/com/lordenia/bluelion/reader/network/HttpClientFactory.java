/*
 * Holds one lazily built HTTP client that every caller shares. It uses a thread-safe pooled
 * connection manager with 20-second connect and read timeouts, and resetClient drops it so the
 * next request builds a fresh one.
 */
package com.lordenia.bluelion.reader.network;

import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.tsccm.ThreadSafeClientConnManager;
import ch.boye.httpclientandroidlib.params.CoreConnectionPNames;
import ch.boye.httpclientandroidlib.params.CoreProtocolPNames;
import ch.boye.httpclientandroidlib.params.HttpParams;

public class HttpClientFactory {
	
	private static DefaultHttpClient client;
	
	 public synchronized static DefaultHttpClient getThreadSafeClient() {
		 
		if (client != null)
			 return client;
		 
		 // A throwaway default client supplies the default parameters and scheme registry for the
		 // real client built below, which replaces it.
		 client = new DefaultHttpClient();
		 ClientConnectionManager mgr = client.getConnectionManager();
		 HttpParams httpParameters = client.getParams();
		 httpParameters.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false); //move to online api constants class
		 httpParameters.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000); //move to online api constants class
		 httpParameters.setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000); //move to online api constants class
		 
		 client = new DefaultHttpClient( new ThreadSafeClientConnManager(mgr.getSchemeRegistry()), httpParameters);
		 		 
	     return client;
	 }
	 
	 public synchronized static void resetClient() {
		 // In RestClient the old client's manager is shut down before this, and the next
		 // getThreadSafeClient call builds a new client.
		 client = null;
	 }
}
