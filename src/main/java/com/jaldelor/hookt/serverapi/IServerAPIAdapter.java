package com.jaldelor.hookt.serverapi;

import java.util.HashMap;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * An interface for API adapters. 
 * Subclasses provide information on how to create the request, and 
 * then use the response to provide callers with request specific
 * information.
 *
 */
public interface IServerAPIAdapter {

    public enum HTTPMethod {
        GET,
        POST,
        PUT,
        DELETE
    };

    /**
     * setFailed marks a call failed even after a reply arrived, for example when the body cannot
     * be parsed.
     */
    public boolean isSuccess();
    public void setFailed();

    public HTTPMethod getMethod();
    public String getPath();
    public String getPayload();
    public HashMap<String, String> getCGIParams();
    public HttpUriRequest getRequest() ;

    public String getUrl();
    public String getProtocol();
    public String getHost();
    public int getPort();
    public String getUri();
    public String getApiVersion();

    public Exception getSendException();
}
