package com.jaldelor.hookt.serverapi;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGNet;

import java.io.IOException;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Helper to dispatch server API adapters through HTTP
 *
 */
public class Dispatcher {

	/**
	 * recommended server encoding
	 */
	public static final String ENCODE_UTF_8 = "UTF-8";
	
	/**
	 * Header that carries the API token; setHeader replaces any earlier header of this name, so
	 * each request carries at most one token.
	 */
	private static final String API_TOKEN_KEY = "API-KEY";
	/**
	 * Socket read timeout in milliseconds for ordinary requests; logout and sign-out get the
	 * shorter TIME_OUT_LOGOUT.
	 */
	private final static int TIME_OUT_REGULAR_REQUEST = 20000;
	private final static int TIME_OUT_LOGOUT = 10000;
	/**
	 * Connect timeout in milliseconds, the same for every request.
	 */
	private final static int TIME_OUT_CONNECTION = 10000;
	
	public final static int ENFORCE_TIME_OUT = 30000;
	
	/**
	 * Status codes passed on to the adapter's own handlers. Only the keys matter; every value is
	 * true.
	 */
	private static HashMap<Integer,Boolean> sHandledResponseStatus;

	
	static {
		sHandledResponseStatus = new HashMap<Integer, Boolean>();
		
		// success
		sHandledResponseStatus.put(HttpStatus.SC_OK, true);
		
		// client error HTTP 4xx
		sHandledResponseStatus.put(HttpStatus.SC_BAD_REQUEST, true);
		sHandledResponseStatus.put(HttpStatus.SC_UNAUTHORIZED, true);
		sHandledResponseStatus.put(HttpStatus.SC_FORBIDDEN, true);
		sHandledResponseStatus.put(HttpStatus.SC_NOT_FOUND, true);
		sHandledResponseStatus.put(HttpStatus.SC_METHOD_NOT_ALLOWED, true);
		sHandledResponseStatus.put(HttpStatus.SC_CONFLICT, true);
		sHandledResponseStatus.put(HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE, true);
		sHandledResponseStatus.put(HttpStatus.SC_GONE, true);
	}

	/**
	 * {@link HttpClient} used to dispatch HTTP requests
	 */
	private HttpClient mClient;
	
	/**
	 * connectivity manager to extract network information when required
	 */
	private ConnectivityManager mConnectivityMgr;
	
	private String mUserAgent;
	
	/**
	 * Create new {@link Dispatcher} instance
	 * @param client to use for server requests
	 * @param connectivityMgr Android {@link ConnectivityManager} instance for the running process
	 */
	public Dispatcher(HttpClient client, ConnectivityManager connectivityMgr, String userAgent) {
		mClient = client;
		mConnectivityMgr = connectivityMgr;
		mUserAgent = userAgent;
	}
	
	/**
	 * Shutdown  the {@link Dispatcher} by shutting down the {@link HttpClient}
	 */
	public void shutDown() {
		// Close all open connections
		mClient.getConnectionManager().shutdown();
	}
	
	/**
	 * Set up the connection parameters and return the {@link HttpUriRequest} of the given {@link BaseServerAPIAdapter}
	 * @param adapter
	 * @param apiToken
	 * @param parameters
	 * @return {@link BaseServerAPIAdapter#getRequest()} 
	 */
	public HttpUriRequest prepareRequestParams(BaseServerAPIAdapter adapter, String apiToken, HttpParams parameters) {

		// Only the read timeout differs between the branches: 10 s here, 20 s otherwise. The
		// caller's parameters are changed in place and only take effect once passed to
		// sendAdapterWithRequestParams.
		if (adapter instanceof LogoutAdapter || 
		    adapter instanceof SignOutAdapter) {
			// less socket timeout for logout
			HttpConnectionParams.setConnectionTimeout(parameters, TIME_OUT_CONNECTION); 
			HttpConnectionParams.setSoTimeout(parameters, TIME_OUT_LOGOUT);
			HttpConnectionParams.setStaleCheckingEnabled(parameters, true);
			HttpConnectionParams.setTcpNoDelay(parameters, true);
		}
		else {
			// 10s connection timeout, 20s socket timeout
			HttpConnectionParams.setConnectionTimeout(parameters, TIME_OUT_CONNECTION); 
			HttpConnectionParams.setSoTimeout(parameters, TIME_OUT_REGULAR_REQUEST);
			HttpConnectionParams.setStaleCheckingEnabled(parameters, true);
			HttpConnectionParams.setTcpNoDelay(parameters, true);
		}
		
		// The API token is not applied here; it is added to the request at send time.
		return adapter.getRequest();
	}
	
	/**
	 * Terminate an {@link HttpUriRequest} - in practice this means call {@link HttpUriRequest#abort()}
	 * @param request can be null
	 */
	public static void abortRequest(HttpUriRequest request) {
		if(request != null)
		{
			// Abort failures are logged and swallowed, so this can be called from cleanup paths.
			try {
				request.abort();
			}catch (Exception ex) {
				airGLogger.e(ex.toString());
			}
		}
	}
	/**
	 * Process an adapter's execution result
	 * @param adapter to process
	 * @param responseCode of the response received
	 * @param responseData as a String body presumably in JSON format
	 * @param contentType of the data - based on the HTTP result header
	 * @return true if the request was successful, false otherwise
	 */
	public static boolean processAdapterResult(BaseServerAPIAdapter adapter, int responseCode, String responseData, String contentType) {
		boolean ret = false;
		int statusCode = responseCode;
		String adapterName = adapter.getClass().getName();
		// Codes outside the handled set never reach an adapter handler; the body and content type
		// are ignored and the result is always false.
		if(!sHandledResponseStatus.containsKey(statusCode)) {
			// invalid status code or server error
			switch(statusCode) {
			case HttpStatus.SC_BAD_GATEWAY:
				airGLogger.e(adapter.getName() + ": Unable to connect to server with " + adapterName, null);
				break;
			case HttpStatus.SC_SERVICE_UNAVAILABLE:
				airGLogger.e(adapter.getName() + ": Server cannot service the request of " + adapterName, null);
				break;
			case HttpStatus.SC_GATEWAY_TIMEOUT:
				// This usually only mean the request did not make it to the server, not that it was not handled
				airGLogger.w(adapter.getName() + ": Server connection timeout on " + adapterName, null);
				break;
			case HttpStatus.SC_GONE:
				airGLogger.e(adapter.getName() + ": Gone, baby! Gone!", null);
				break;
			default:
				airGLogger.e(adapter.getName() + ": Unhandled HTTP " + statusCode + " error on " + adapterName, null);
				break;
			}
			adapter.setFailed();
			ret = adapter.isSuccess(); // which is false
		}
		else {			
			// the server answered with a handled status code
			if(contentType != null) {
				if(HttpStatus.SC_OK == statusCode) {
					// A substring match, so a type such as "application/json; charset=utf-8" is
					// accepted.
					if(contentType.contains("application/json")) {
						adapter.handleSuccess(responseData);
					}
					else {
						// but isn't JSON - sorry to say it is an error so we can't accept it
						airGLogger.e(adapter.getName() + ": Content type is not JSON: " + contentType, null);
						adapter.setFailed();
					}
				}
				else {	
					// successfully back from server, but bad code
					switch(statusCode) {
					case HttpStatus.SC_BAD_REQUEST:
						adapter.handleBadRequestError(responseData);
						break;
					case HttpStatus.SC_UNAUTHORIZED:
						// unauthorized does not mean failure always - 
						if(!adapter.handleAuthenticationError(responseData)) {
							// failure
							throw new InvalidUserException();
						}
						break;
					case HttpStatus.SC_FORBIDDEN:
						adapter.handleForbiddenError(responseData);
						break;
					case HttpStatus.SC_NOT_FOUND:
						adapter.handleNotFoundError(responseData);
						break;
					
					case HttpStatus.SC_CONFLICT:
						adapter.handleConflict(responseData);
						break;
					case HttpStatus.SC_GONE:
						adapter.handleDeprecationError(responseData);
						break;
					case HttpStatus.SC_METHOD_NOT_ALLOWED:
						adapter.handleOverCapacity(responseData);
						break;
					case HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE:
						adapter.handleUnsupportedMediaTypeError(responseData);
						break;
					default:
						break;					
					}
					
					// Every handled non-200 code marks the adapter failed, whatever its handler
					// did or returned. Handlers can only record details.
					airGLogger.e(adapter.getName() + ": HTTP " + statusCode + " error", null);
					adapter.setFailed();
				}
			}
			else {
				// no content type at all!
				airGLogger.e(adapter.getName() + ": Content type is NULL", null);
				adapter.setFailed();
			}
			
			// For a 200, the result depends on whether handleSuccess called setFailed.
			ret = adapter.isSuccess();
		}
		
		return ret;
	}
	
	/**
	 * Dispatch an {@link HttpUriRequest} from the given adapter
	 * @param adapter from which request originated
	 * @param apiToken
	 * @param request to dispatch (HttpUriRequest found in {@link BaseServerAPIAdapter#getRequest()})
	 * @param parameters of the request (found in {@link Dispatcher#prepareRequestParams}
	 * @return true if the request was successful, false otherwise
	 * @throws Exception of varying degree depending on the failure mode detected
	 */
	public boolean sendAdapterWithRequestParams(BaseServerAPIAdapter adapter, String apiToken, HttpUriRequest request, HttpParams parameters) throws NetworkServiceException, InvalidUserException, SSLException {
		// An adapter that has already failed is never sent; this returns false.
		if(!adapter.isSuccess()) {
			airGLogger.e(adapter.getName() + "failed to initialize");
			return adapter.isSuccess();
		}
		
		// This must be the same params object that prepareRequestParams filled, or its timeouts do
		// not apply.
		request.setParams(parameters);
		
		// ask server to produce gzip-compressed output
		request.addHeader("Accept-Encoding", "gzip");
		
		request.addHeader("User-Agent", mUserAgent);
		if(apiToken != null) {			
		    request.setHeader(new BasicHeader(API_TOKEN_KEY, apiToken));		
		}
		
		// dispatch the request and handle problems according to the level of detail in the
		// thrown system level Exception
		airGLogger.e(request.getURI().toString() + " - summary - ");

		HttpEntity entity = null;

		try {
			HttpResponse resp = null;
			
			try {
				// SSLException is rethrown unchanged, so callers can tell TLS failures apart from
				// connectivity failures.
				resp = mClient.execute(request);
			}  catch(SSLException e) {
				throw e;
			}
			catch (Exception e) {
				// With a connected network, the failure is recorded on the adapter and false is
				// returned. Without one, NetworkServiceException is thrown carrying the network
				// info, which may be null.
				NetworkInfo net = mConnectivityMgr.getActiveNetworkInfo();
				if (net != null && net.isConnected()) {
					adapter.setSendException(e);
					adapter.setFailed();
					// abort the request - since it didn't come back well
					abortRequest(request);
					airGLogger.e(adapter.getName() + ": " + e.toString() );
					return adapter.isSuccess();
				}
				else {
					throw new NetworkServiceException(net, e);
				}
			}

			// Held outside the try so the finally block can release it.
			entity = resp.getEntity();
			
			int statusCode = resp.getStatusLine().getStatusCode();

			byte [] data = null;
			
			try {
				// If reading fails, the failure is recorded on the adapter and false is returned.
				data = EntityUtils.toByteArray(entity);
			}
			catch (IOException e) {
				airGLogger.e(e);
				adapter.setSendException(e);
				adapter.setFailed();
				abortRequest(request);
				return adapter.isSuccess();
			}

			String responseData = airGNet.getResponsePayloadString(resp, data);

			// find out if there's a content type issue; the header may be missing
			Header contentHeader = entity.getContentType();
			String type = (contentHeader != null) ? contentHeader.getValue() : null;
			
			// now do individual status code processing
			processAdapterResult(adapter, statusCode, responseData, type);
		} 
		finally {
			if (entity != null) {
				try {
					// Runs even when processing throws, such as InvalidUserException on a 401, so
					// the connection is always released.
					entity.consumeContent();
				} catch (Exception e) {
					// nothing to recover here, just log it
					airGLogger.e(e);
				}
			}}
		return adapter.isSuccess();
	}
	
	/**
	 * Dispatch an {@link HttpUriRequest} from the given adapter - wraps {@link Dispatcher#prepareRequestParams} and {@link Dispatcher#sendAdapterWithRequestParams} for ease of use
	 * @param adapter to dispatch
	 * @param apiToken
	 * @return true if the dispatch was successful, false otherwise
	 * @throws Exception of varying degree depending on the nature of the failure
	 */
	public boolean sendAdapter(BaseServerAPIAdapter adapter, String apiToken) throws SSLException, NetworkServiceException, InvalidUserException {
		// Fresh params on every call keep one adapter's timeouts from carrying over to the next.
		HttpParams params = new BasicHttpParams();
		HttpUriRequest request = prepareRequestParams(adapter, apiToken, params);
		return sendAdapterWithRequestParams(adapter, apiToken, request, params);
	}

}
