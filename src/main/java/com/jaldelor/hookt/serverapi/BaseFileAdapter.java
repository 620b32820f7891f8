package com.jaldelor.hookt.serverapi;

import java.io.File;
import java.net.URI;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;

/**
 * Implements base support for REST PUT requests
 * 
 */
public abstract class BaseFileAdapter extends BasePutAdapter implements IFileAdapter {

    /**
     * get Request string representative of the REST call
     * 
     * @return HttpUriRequest initialized with the Uri and payload
     */
    @Override
    public HttpUriRequest getRequest() {
        HttpUriRequest req = null;
        URI uri = this.createRequestUri();
        if (uri == null) {
            // Without a URI the call is marked failed and null is returned instead of a request.
            setFailed();
        }
        else {
            req = new HttpPut(uri);
            File file = this.getFile();
            String contentType = this.getContentType();
            // The file becomes the PUT body with the adapter's content type. FileEntity reads the
            // file when the request is written, not here.
            FileEntity file_entity = new FileEntity(file, contentType);
            ((HttpPut) req).setEntity(file_entity);
        }

        return req;
    }
}
