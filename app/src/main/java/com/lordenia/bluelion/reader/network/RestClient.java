/*
 * Builds one HTTP request from a URL, name-value parameters and headers, and sends it through the
 * shared client from HttpClientFactory. It keeps the status code, the reason phrase and, when no
 * handler is given, the body as a string. A caller adds parameters and headers, then calls execute
 * with a RequestMethod or executePostFile with a multipart body; both go through executeRequest,
 * and results are read afterwards through the getters. A 401 becomes
 * BluelionAuthenticationException, and transport failures become BluelionNetworkException, with
 * one retry for timeout and socket-type errors.
 */
package com.lordenia.bluelion.reader.network;

import android.os.Build;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.NoHttpResponseException;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.conn.ConnectTimeoutException;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.protocol.HTTP;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.lordenia.bluelion.reader.api.BluelionApiException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RestClient {

    /**
     * Used as the query string for GET and as the form body for POST; for PUT only the last
     * entry's value becomes the body, and DELETE ignores them.
     */
    private List<NameValuePair> params;
    /**
     * Every request gets each of these headers, starting with the User-Agent added by the
     * constructors.
     */
    private ArrayList<NameValuePair> headers;
    
	private String url;
	/**
	 * Filled only when executeRequest runs without a handler; otherwise it keeps whatever an
	 * earlier call left.
	 */
	private String response;
	/**
	 * Set before the 401 check, so a caller that catches the authentication exception still reads
	 * 401 here.
	 */
	private int responseCode;
	private String message;
    
    /**
     * Retry counter shared by the recursive executeRequest calls of one request; each entry point
     * resets it to 0, so every request gets at most one retry.
     */
    private int tryTimes = 0;
    
    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return message;
    }
    
    public int getResponseCode() {
    	return responseCode;
    }

    public RestClient(String url, List<NameValuePair> params) {
        this.url = url;
        // A null list is replaced with an empty one so the later isEmpty check and the loops over
        // params work.
        if (params == null)
        	this.params = new ArrayList<NameValuePair>();
        else
        	this.params = params;
        headers = new ArrayList<NameValuePair>();
        setDefaultUserAgent();
    }
    
    public RestClient(String url, ArrayList<NameValuePair> params, File uploadFile) {
        this.url = url;
        if (params == null)
        	this.params = new ArrayList<NameValuePair>();
        else
        	this.params = params;
        headers = new ArrayList<NameValuePair>();
        setDefaultUserAgent();
    }
    
    /*
     * Add a parameter to the http request 
     * 
     * */
    public void addParam(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
    }

    /*
     * Add a header to the http request 
     * 
     * */
    public void addHeader(String name, String value) {
        headers.add(new BasicNameValuePair(name, value));
    }

    /*
     * Set the parameters of the http request to a list of parameters passed in
     * 
     * */    
    public void setParams(ArrayList<NameValuePair> params) {
        // Unlike the constructors, this stores the list as given, so a null here makes a later
        // execute fail on params.
        this.params = params;
    }
    
	public void executePostFile(ResponseHandler handler, MultipartEntity multipartEntity) throws BluelionAuthenticationException, BluelionApiException, UnsupportedEncodingException {
		tryTimes = 0;		
		HttpPost request = new HttpPost(url);
		
	    //add headers
        for (NameValuePair h : headers) {
            request.addHeader(h.getName(), h.getValue());
        }
        // The multipart entity is the whole body; the params list is not sent by this method.
        request.setEntity(multipartEntity);		
		
		executeRequest(request, handler);		
	}
    
	public void execute(RequestMethod method, ResponseHandler handler) throws BluelionAuthenticationException, BluelionApiException {
		// A fresh count gives this call its own single retry, even after an earlier call on this
		// instance used one.
		tryTimes = 0;		

		try {			
	        String combinedParams = "";
	        
	        switch (method) {
	            case GET: {
	                //add parameters
	                if(!params.isEmpty()){
	                    // The question mark is added only when there is at least one parameter, so
	                    // a GET with no params uses the bare URL.
	                    combinedParams += "?";
	                    for(NameValuePair p : params) {
	                    	String paramString;
	                    	String value;
	                    	// The "query" parameter is passed without url encoding
	                    	if (!"query".equals(p.getName()))
	                    		value = URLEncoder.encode(p.getValue(), "UTF-8");
	                    	else
	                    		value = p.getValue();
	                    	paramString = p.getName() + "=" + value;
	                        // A length of 1 means only the question mark is present. For example,
	                        // a="x y" then query="b c" gives "?a=x+y" and then "?a=x+y&query=b c".
	                        if(combinedParams.length() > 1)  {
	                            combinedParams += "&"  + paramString;
	                        }
	                        else {
	                            combinedParams += paramString;
	                        }
	                    }
	                }
	                                        
	                HttpGet request = new HttpGet(url + combinedParams);
	                
	                //add headers
	                for (NameValuePair h : headers) {
	                    request.addHeader(h.getName(), h.getValue());
	                }
	                
	                executeRequest(request, handler);
	                
	                break;
	            }
	            case POST_NORMAL:
	                // No break to fall through. This is normal post operation.
	            case POST: {
	                HttpPost request = new HttpPost(url);
	                
	                //add headers
	                for (NameValuePair h : headers) {
	                    request.addHeader(h.getName(), h.getValue());
	                }
	                
	                // The params become a form-encoded UTF-8 body, e.g. a=1 and b="x y" give
	                // "a=1&b=x+y".
	                HttpEntity reqEntity = new UrlEncodedFormEntity(params, "UTF-8");
	                request.setEntity(reqEntity);
	                
	                executeRequest(request, handler);
	                 
	                break;
	            }
	            case PUT: {
	                HttpPut request = new HttpPut(url);
	                
	                //add headers
	                for (NameValuePair h : headers) {
	                    request.addHeader(h.getName(), h.getValue());
	                }
	                
	                for (NameValuePair p : params) {
	                	// Each pass replaces the previous entity, so with two params only the
	                	// second value is sent as the plain-text body.
	                	HttpEntity reqEntity = new StringEntity(p.getValue(), "UTF-8");
	                	request.setEntity(reqEntity);
                	}
	                
	                executeRequest(request, handler);
	                break;
	            }
	            case DELETE: {
	                // No body and no query string; the params are not sent with a DELETE.
	                HttpDelete request = new HttpDelete(url);
	                
	                //add headers
	                for (NameValuePair h : headers) {
	                    request.addHeader(h.getName(), h.getValue());
	                }
	                
	                executeRequest(request, handler);
	               
	                break;
	            }
	        }
		} catch(UnsupportedEncodingException e) {
			// URLEncoder and the entity constructors can throw this for the charset; it is wrapped
			// so callers see only the API exception types.
			throw new BluelionApiException(e.getMessage(), e);
		}
    }
	
	public void execute(RequestMethod method) throws Exception {
		// A null handler makes executeRequest read the body into the string returned by
		// getResponse.
		execute(method, null);
	}

    /**
     * A 401 frees the connection and throws, leaving response as it was. Connect timeouts, missing responses, socket errors and
     * socket timeouts retry the same request once by recursion. A second such failure shuts down
     * the manager, drops the shared client and throws BluelionNetworkException.
     */
    private void executeRequest(HttpUriRequest request, ResponseHandler handler) throws BluelionNetworkException, BluelionAuthenticationException {
        // If an earlier failure reset the factory, this call builds a new client with a new
        // connection manager.
        HttpClient client = HttpClientFactory.getThreadSafeClient();
        HttpResponse httpResponse;
        HttpEntity entity = null;
        
        try {
            httpResponse = client.execute(request);
            responseCode = httpResponse.getStatusLine().getStatusCode();
            if (responseCode ==  401) {
            	// The body is read out so the pooled connection is released before the exception
            	// leaves; entity stays null, so the finally block does nothing more.
            	EntityUtils.consume(httpResponse.getEntity());
            	throw new BluelionAuthenticationException("Un-Authorized");
            }
            // Only responses other than 401 reach this, so after an authentication failure message
            // still holds the previous value.
            message = httpResponse.getStatusLine().getReasonPhrase();
            
            entity = httpResponse.getEntity();

            if (entity != null) {
            	if (handler == null)
            		response = EntityUtils.toString(entity, HTTP.UTF_8);
            	else {
            	    // The handler reads from the live stream; the HTTP library reports a content
            	    // length of -1 when it is unknown, and the cast passes that value on
            	    // unchanged.
            	    InputStream stream = entity.getContent();
            	    try {
            	    	Header contentType = entity.getContentType();
            	    	if (request != null)
            	    		handler.handleStream(stream, (int) entity.getContentLength(), contentType == null ? null : contentType.getValue());
            	    	
            	    } finally {
            	        if (stream != null) {
            	        	// Closing here happens even when the handler throws, before the
            	        	// finally below consumes the entity.
            	        	stream.close();
            	        }
            	    }            	            	
            	}
            }
        } catch (ConnectTimeoutException e) {
        	// Retry once; on the second failure reset the client
			if (tryTimes != 0) {
	            client.getConnectionManager().shutdown();
	            HttpClientFactory.resetClient();
				throw new BluelionNetworkException(e.getMessage());
			}
			// On the first failure this recurses with the same request. Any exception from the
			// nested call propagates out of this catch to the caller, so a second timeout ends in
			// the reset above.
			tryTimes++;
			executeRequest(request, handler);
        }catch(NoHttpResponseException e) {
        	// Retry once; on the second failure reset the client
			if (tryTimes != 0) {
	            client.getConnectionManager().shutdown();
	            HttpClientFactory.resetClient();
				throw new BluelionNetworkException(e.getMessage());
			}
        	
        	tryTimes++;
        	
        	executeRequest(request, handler);
         
        } catch(SocketException e) {
        	// Retry once; on the second failure reset the client
			if (tryTimes != 0) {
				client.getConnectionManager().shutdown();
        		HttpClientFactory.resetClient();
				throw new BluelionNetworkException(e.getMessage(), e);
			}        	
        	
    	   tryTimes = tryTimes + 1;
    	   
    	   executeRequest(request, handler);
        } catch (SocketTimeoutException e) {
        	// Retry once; on the second failure reset the client
			if (tryTimes != 0) {
				client.getConnectionManager().shutdown();
        		HttpClientFactory.resetClient();
				throw new BluelionNetworkException(e.getMessage(), e);
			}    
        	
		    tryTimes = tryTimes + 1;
		    executeRequest(request, handler);		       	
        } catch(ClientProtocolException e)  {
        	// This catch must stay above the IOException catch because ClientProtocolException is
        	// an IOException and would otherwise be caught there.
        	client.getConnectionManager().shutdown();
        	throw new BluelionNetworkException(e.getMessage(), e);
        } catch(IOException e)      {
        	client.getConnectionManager().shutdown();
			throw new BluelionNetworkException(e.getMessage(), e);
        } catch(IllegalStateException e) {
        	// The manager is shut down and the factory cleared, so the next request gets a new
        	// client.
        	client.getConnectionManager().shutdown();
        	HttpClientFactory.resetClient();
			throw new BluelionNetworkException(e.getMessage(), e);
        } catch(BluelionAuthenticationException e) {
        	// Rethrown as is so the generic Exception catch below does not wrap an authentication
        	// failure as a network error.
        	throw e;        		
        }catch(Exception e) {
        	client.getConnectionManager().shutdown();
        	HttpClientFactory.resetClient();
			throw new BluelionNetworkException("http request failed!", e);
        } finally {			
            if (entity != null) {
                try {
                	// Reading out what remains of the body returns the connection to the pool
                	// after either toString or the handler has run.
                	EntityUtils.consume(entity);
                } catch (IOException e) {
                    // Ignore
                }            	
            }
        }        
    }
    
    private void setDefaultUserAgent() {
    	String deviceInfo; 
    	
    	// The User-Agent consists of the device's SDK level and its incremental build string.
    	deviceInfo =	"Android API - " + Build.VERSION.SDK_INT + 
						" OS " + Build.VERSION.INCREMENTAL +
						"";    	

    	addHeader("User-Agent", deviceInfo);
	}    
}
