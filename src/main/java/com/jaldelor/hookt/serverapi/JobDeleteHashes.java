/*
 * Deletes phonebook hash entries on the server, then removes the matching local contacts through
 * Unfriender.deleteByHashes.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.syncadapter.Unfriender;

import org.apache.http.client.methods.HttpUriRequest;

public final class JobDeleteHashes extends BaseServerApiJob {
    private final String[] hashes;

    protected JobDeleteHashes(final IServerAPICallback cb, final ServerAPI serverApi, final String... hashes) {
        super(cb, serverApi);

        this.hashes = hashes;
    }

    @Override
    protected HttpUriRequest createRequest() {
        // An empty hash list sends no request.
        if (this.hashes.length == 0) {
            return null;
        }

        final StringBuilder sb = new StringBuilder();
        for (final String hash : this.hashes) {
            sb.append(',');
            sb.append(hash);
        }

        // Example: hashes "h1" and "h2" give contact/phonebook/h1,h2 once the leading comma is
        // dropped.
        final String uri = "contact/phonebook/" + sb.substring(1);
        return HttpRequestFactory.withPayload(APIConstants.Method.DELETE, ServerAPIConfig.getServerUrl(uri, null), null);
    }

    @Override
    protected Object processSuccessObject(final Object result) throws APIResultProcessException {
        // Local contacts are removed only after the server reports success, using the same hashes
        // that were sent.
        Unfriender.deleteByHashes(getContext().getContentResolver(), this.hashes);
        
        return null;
    }
}
