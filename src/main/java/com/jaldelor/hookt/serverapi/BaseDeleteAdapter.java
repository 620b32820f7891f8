package com.jaldelor.hookt.serverapi;

import java.net.URI;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Implements base support for REST DELETE requests NOTE: Does not support
 * payload
 * 
 */
public abstract class BaseDeleteAdapter extends BaseServerAPIAdapter {

    /**
     * Support declaring use of DELETE http method
     */
    @Override
    public IServerAPIAdapter.HTTPMethod getMethod() {
        return IServerAPIAdapter.HTTPMethod.DELETE;
    }

    /**
     * get Request string representative of the REST call
     * 
     * @return HttpUriRequest initialized with the Uri
     */
    @Override
    public HttpUriRequest getRequest() {

        HttpUriRequest req = null;
        URI uri = this.createRequestUri();
        // Without a URI the call is marked failed and null is returned, so callers must check for
        // null.
        if (uri == null) {
            setFailed();

        }
        else {
            // No entity is attached; the request carries only the URI and this header.
            req = new HttpDelete(uri);
            req.addHeader("Content-Type", "application/json");
        }

        return req;
    }

}
