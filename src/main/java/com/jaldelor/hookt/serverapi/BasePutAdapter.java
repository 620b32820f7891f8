/*
 * Builds an HTTP PUT request with the same steps as the POST base class: a URI from
 * createRequestUri, and a UTF-8 JSON body from getPayload. Any failure sets the failed flag and
 * leaves the returned request null.
 */
package com.jaldelor.hookt.serverapi;

import java.nio.charset.UnsupportedCharsetException;
import java.net.URI;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

/**
 * Base Adapter Class that provides a PUT method and direct payload to be sent to the server.
 *
 */
public abstract class BasePutAdapter extends BaseServerAPIAdapter {

    /*
    (non-Javadoc)
    * @see com.jaldelor.hookt.serverapi.IServerAPIAdapter#getMethod()
    */
    @Override
    public HTTPMethod getMethod() {
        return HTTPMethod.PUT;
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
            try {
                HttpPut put = new HttpPut(uri);
                // The body is exactly the string that getPayload returns;
                // ChangePhoneNumberAdapter, for example, returns a quoted JSON string, not an
                // object.
                StringEntity se = new StringEntity(getPayload(), "UTF-8");
                se.setContentType(new BasicHeader(HTTP_CONTENT_TYPE, CONTENT_TYPE_JSON));
                put.setEntity(se);
                req = put;
            } catch (UnsupportedCharsetException e) {
                // After this failure req stays null, even though the HttpPut was already built.
                setFailed();
            }
        }
        return req;
    }
}
