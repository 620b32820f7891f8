/*
 * Holds the server endpoints and builds the HTTP stack used by ServerAPI. Server pairs an API base
 * URI with an image base URI, and Config.API_SERVER selects which pair both the URL helpers and
 * the scheme registry use. createHttpClient combines connection limits, timeouts, and a scheme
 * registry into a thread-safe pooled DefaultHttpClient, wrapped in HttpTraceClient. HTTPS schemes
 * get an SSL socket factory built by reflection around Android's SSLCertificateSocketFactory, so
 * it has a handshake timeout and a session cache.
 */
package com.jaldelor.hookt.serverapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.net.Uri;
import android.os.Build;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The Server configuration class
 */
public final class ServerAPIConfig
{
    public static final String API_VERSION = "3";

    /**
     * Each environment gives explicit ports in both URIs, so getPort never returns -1 when the
     * scheme registry is built from them.
     */
    public static enum Server {
        Mock        ("http://testenv.example:7000", "http://images-stage.example:80/im/"),
        Development ("http://testenv.example:8000", "http://images-stage.example:80/im/"),
        Staging     ("https://api-stage.example:443", "http://images-stage.example:80/im/"),
        Production  ("https://api.example:443", "https://images.example:443/im/");

        public final Uri ServerUri;
        public final Uri ImageUri;
        private Server(String server, String imageServer) {
            this.ServerUri = Uri.parse(server);
            this.ImageUri = Uri.parse(imageServer);
        }
    }

    private static final int MAX_CONNECTIONS_PER_ROUTE = 20;
    private static final int MAX_TOTAL_CONNECTIONS = 50;
    private static final int SOCKET_BUFFER_SIZE = 8192;

    /**
     * The hookt server api endpoint base address
     */
    public static final Uri BASE_SERVER_URI = 
            Config.API_SERVER.ServerUri.buildUpon()
                                       .appendEncodedPath(ServerAPIConfig.API_VERSION).build();

    
    /**
     * Get the server url
     * @param path the resource path (e.g. "account/authenticate")
     * @param query the query string to use or null
     * @return a fully qualified URI to the server
     */
    public static URI getServerUrl(final String path, final String query) {
        try {
            final Uri.Builder uri = 
                    BASE_SERVER_URI.buildUpon().appendEncodedPath(path).encodedQuery(query);

            return new URI(uri.build().toString());
        }
        catch (final URISyntaxException e) {
            Log.e(ServerAPI.LOGTAG, e);
        }
        // Reached only when the built string is not a valid java.net.URI; the error is logged and
        // callers receive null.
        return null;
    }

    public static Uri getImageUrl(final String path) {
        return Uri.withAppendedPath(Config.API_SERVER.ImageUri, path);
    }

    /**
     * Provides the server scheme and port
     * @param scheme the scheme
     * @param port the port
     * @return The server scheme
     */
    @SuppressLint("NewApi")
    private static Scheme getServerScheme(Context context, final String scheme, final int port) {
        // The scheme name is compared case-insensitively; any scheme other than https gets plain
        // sockets.
        if(scheme.equalsIgnoreCase("https")) {
        	
        	SSLSocketFactory sslSocketFactory = null;
        	// From API 8 the factory gets the handshake timeout and a session cache kept with the
        	// given context; older releases fall back to the library's default SSL factory.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
		        SSLSessionCache sessionCache = new SSLSessionCache(context);
	        	sslSocketFactory = getHttpSocketFactory(APIConstants.TIMEOUT.HANDSHAKE, sessionCache);
		    }
        	else {
        		sslSocketFactory = SSLSocketFactory.getSocketFactory();
            }

        	android.util.Log.d( ServerAPIConfig.class.getSimpleName() , "sslSocketFactory: " + sslSocketFactory);

            return new Scheme(scheme, sslSocketFactory, port); // use Android's SSL implementation
        }
        
        PlainSocketFactory schemeFactory = new PlainSocketFactory();
        return new Scheme(scheme, schemeFactory, port);
    }
    
    
    /** Returns an SSL socket factory appropriate for HTTP connections */
    public static SSLSocketFactory getHttpSocketFactory(int handshakeTimeoutMillis, SSLSessionCache cache) {
    	javax.net.ssl.SSLSocketFactory wrapped = SSLCertificateSocketFactory.getDefault(handshakeTimeoutMillis, cache);

    	// The wrapping constructor is not public, so it is reached through reflection.
        @SuppressWarnings("rawtypes")
		Class sslSocketFactory = null;
        try {
        	sslSocketFactory =
        	Class.forName("org.apache.http.conn.ssl.SSLSocketFactory");
        } catch (ClassNotFoundException e) {
			e.printStackTrace();
		}  
        		
        
        	SSLSocketFactory actual = null;
        	// Every declared constructor is tried with the wrapped factory; those that reject the
        	// argument type only print a stack trace, and actual keeps the last instance that was
        	// built successfully.
        	Constructor[] cons = (sslSocketFactory).getDeclaredConstructors();
        	for(Constructor con : cons)
        	{
        		con.setAccessible(true);
        		try {
					actual = (SSLSocketFactory)con.newInstance(wrapped);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
            
        	}
    	
    	android.util.Log.d(ServerAPIConfig.class.getSimpleName(), "sslSocket: " + actual);
    	// Returns null if no constructor accepted the wrapped factory.
    	return actual;
    }

    /**
     * Sets up the scheme registry for the http client
     * @param context the context used for the SSL session cache
     * @return the scheme registry for network communication
     */
    public static SchemeRegistry getSchemeRegistry(Context context) {
        // One scheme is registered for each configured URI; the registry is keyed by scheme name,
        // so when both share a scheme (as with Production) the image registration replaces the API
        // one.
        final SchemeRegistry registry = new SchemeRegistry();

        registry.register(getServerScheme(context, Config.API_SERVER.ServerUri.getScheme(), Config.API_SERVER.ServerUri.getPort()));
        registry.register(getServerScheme(context, Config.API_SERVER.ImageUri.getScheme(), Config.API_SERVER.ImageUri.getPort()));

        return registry;
    }
    
    public static HttpTraceClient createHttpClient(Context context) {
        final BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // Expect-continue makes the client send request headers and wait for the server's go-ahead
        // before sending a body.
        HttpProtocolParams.setUseExpectContinue(params, true); 
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        HttpConnectionParams.setConnectionTimeout(params, APIConstants.TIMEOUT.CONNECTION); // 20s
        HttpConnectionParams.setSoTimeout(params, APIConstants.TIMEOUT.REQUEST); // 1minute
        HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
        // Up to 20 pooled connections per host and 50 overall are shared by all worker threads
        // through the thread-safe manager.
        ConnManagerParams.setMaxConnectionsPerRoute(params, getMaxPerRoute());
        ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);               
        
        // No proxy
        params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(ConnRouteParams.NO_HOST)); 
        
        // Create and initialize the default HTTP client
        final ClientConnectionManager mgr = new ThreadSafeClientConnManager (params, ServerAPIConfig.getSchemeRegistry(context));
        final DefaultHttpClient client = new DefaultHttpClient(mgr, params);
        
        // Logs which retry handler the client ended up with.
        Log.i(ServerAPI.LOGTAG, client.getHttpRequestRetryHandler().toString());

        return new HttpTraceClient(client, context);
    }
    
    /**
     * Gives every route the same limit, MAX_CONNECTIONS_PER_ROUTE, regardless of host.
     */
    private static final ConnPerRoute getMaxPerRoute() {
        return new ConnPerRoute() {
            @Override
            public int getMaxForRoute(HttpRoute route) {
                return MAX_CONNECTIONS_PER_ROUTE;
            }
        };
    }
    
}
