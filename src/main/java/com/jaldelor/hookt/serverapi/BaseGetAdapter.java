/*
 * Builds an HTTP GET request for an adapter from the URI that createRequestUri returns. When that
 * URI is null, it marks the adapter failed and returns a null request instead of throwing.
 */
package com.jaldelor.hookt.serverapi;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Base Adapter Class that provides a GET method.
 *
 */
public abstract class BaseGetAdapter extends BaseServerAPIAdapter {

    /*
    (non-Javadoc)
    * @see com.jaldelor.hookt.serverapi.IServerAPIAdapter#getMethod()
    */
    @Override
    public HTTPMethod getMethod() {
        return HTTPMethod.GET;
    }

    /*
    (non-Javadoc)
    * @see com.jaldelor.hookt.serverapi.IServerAPIAdapter#getRequest()
    */
    @Override
    public HttpUriRequest getRequest() {
        HttpUriRequest req = null;
        URI uri = createRequestUri();
        if(uri == null) {
            setFailed();
        } else {
            req = new HttpGet(uri);
            // The JSON content type goes on as a plain request header, because a GET has no entity
            // to carry it.
            req.addHeader(HTTP_CONTENT_TYPE, CONTENT_TYPE_JSON);
        }
        return req;
    }
}
