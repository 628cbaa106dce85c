/*
 * HTTP verbs for requests; POST_NORMAL is sent exactly like POST.
 */
package com.lordenia.bluelion.reader.network;

public enum RequestMethod {	
	POST_NORMAL, POST, GET, DELETE, PUT
}
