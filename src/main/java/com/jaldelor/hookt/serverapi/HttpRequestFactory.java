package com.jaldelor.hookt.serverapi;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.jaldelor.android.core.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicHeader;

/**
 * Static factories for Apache HTTP requests used by the server API jobs.
 */
public final class HttpRequestFactory {
	private static final boolean VERBOSE = false;

	/**
	 * Simple constructor of an {@link HttpUriRequest} object with a
	 * {@link APIConstants.Method}
	 * 
	 * @param method
	 *            which {@link APIConstants.Method}
	 * @param uri
	 *            target URI
	 * @return an {@link HttpUriRequest} object
	 * @throws IllegalArgumentException
	 *             if <tt>method</tt> is invalid
	 */
	public static HttpUriRequest simpleRequest(APIConstants.Method method, URI uri)
			throws IllegalArgumentException {
		HttpUriRequest request;

		switch (method) {
		case GET:
			request = new HttpGet(uri);
			// GET is the only method given a JSON Content-Type header here. POST and PUT bodies
			// get their type from the entity.
			request.addHeader("Content-Type", "application/json");
			break;
		case POST:
			request = new HttpPost(uri);
			break;
		case PUT:
			request = new HttpPut(uri);
			break;
		case DELETE:
			request = new HttpDelete(uri);
			break;
		default:
			// A null method throws NullPointerException from the switch, not this exception.
			throw new IllegalArgumentException(String.format(
					"Invalid method: %s", method));
		}
		return request;
	}

	/**
	 * Create a request with the designated payload.
	 * 
	 * @param method
	 *            which {@link APIConstants.Method}
	 * @param uri
	 *            target URI
	 * @param payload
	 *            a {@link File} or {@link Object}. Objects have <tt>toString</tt>
	 *            called. If <tt>null</tt> then no payload is attached.
	 * @return an {@link HttpUriRequest} object or <tt>null</tt> upon failure
	 * @throws IllegalArgumentException
	 *             if <tt>method</tt> is invalid
	 */
	public static HttpUriRequest withPayload(APIConstants.Method method, URI uri,
			Object payload) {
		HttpUriRequest request = HttpRequestFactory.simpleRequest(method, uri);

		// A non-null payload requires POST or PUT. HttpGet and HttpDelete do not enclose an
		// entity, so the cast throws ClassCastException.
		if (null == payload) {
			// no payload
		} else {
			try {
				if (payload instanceof File) {
					final File file = (File) payload;
					((HttpEntityEnclosingRequestBase) request)
							.setEntity(getFileEntity(file));
				} else {
					((HttpEntityEnclosingRequestBase) request)
					.setEntity(getJSONEntity(payload.toString()));
				}
			} catch (UnsupportedEncodingException e) {
				Log.e("ServerAPI", e);
				// A null result here makes BaseServerApiJob report onFailure(-100, 0) when it
				// comes from createRequest.
				request = null;
			}
		}
		return request;
	}

	/**
	 * id is the multipart part name. data is either a File or any object sent as its toString.
	 */
	public static class MultipartPayload {
		public final String id;
		public final Object data;
		public MultipartPayload(final String id, final Object data) {
			this.id = id;
			this.data = data;
		}
	}

	/**
	 * Parts are attached through an HttpPost cast, so any other method with parts throws
	 * ClassCastException.
	 */
	public static HttpUriRequest withMultipartPayload(APIConstants.Method method, URI uri,
			MultipartPayload... data) {
		HttpUriRequest request = HttpRequestFactory.simpleRequest(method, uri);

		if (null == data || data.length == 0) {
			// no payload
		} else {
			try {
				final MultipartEntity body = new MultipartEntity();
				for (final MultipartPayload d : data) {
					if (d.data instanceof File) {
						final File file = (File) d.data;
						// The part type comes from the file extension; when the extension is
						// unknown FileBody's default type is used.
						final String type = getMimeType(Uri.fromFile(file));
						body.addPart(d.id, type != null ? new FileBody(file, type)
								: new FileBody(file));
					} else {
						body.addPart(
								d.id,
								new StringBody(d.data.toString(),
										"application/json", Charset
												.forName("UTF-8")));
					}
				}
				((HttpPost) request).setEntity(body);
			} catch (UnsupportedEncodingException e) {
				Log.e("ServerAPI", e);
				request = null;
			}
		}
		return request;
	}

	private static String getMimeType(Uri uri) {
		String mimeType = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		if (extension != null) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					extension);
		}
		return mimeType;
	}

	private static FileEntity getFileEntity(File file) {
		// Whole-file payloads are always sent as application/binary, whatever the file's
		// extension.
		return new FileEntity(file, "application/binary"); //$NON-NLS-1$
	}

	public static StringEntity getJSONEntity(String json)
			throws UnsupportedEncodingException {
		StringEntity entity = new StringEntity(json, "UTF-8");
		entity.setContentType(new BasicHeader("Content-Type",
				"application/json"));
		return entity;
	}

}
