/*
 * Wraps another HttpClient and, while a diagnostics flag is on, writes each executed request and
 * its result to a trace log. Every execute overload calls the delegate first and then passes the
 * request and result through log. For an HttpResponse it prints the request line, filtered headers
 * and body, then the status line, headers and body. Results of ResponseHandler overloads are
 * printed with String.valueOf. Bodies are replaced by buffered copies before they are read, so the
 * caller can still read the response entity. The flag is static and shared by all instances;
 * constructors reset it from preferences and setIsDiagnosticsEnabled changes it at runtime.
 */
package com.jaldelor.hookt.serverapi;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.MissingFormatArgumentException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP client that delegates to another client and traces requests and
 * responses when diagnostics are enabled.
 */
public class HttpTraceClient implements HttpClient {
	private final Log.Tagged traceLog = Log.tag("HttpTrace");
	/**
	 * Used by prettyJson to re-indent JSON bodies.
	 */
	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * Request lines start with "--> " and request headers are indented four spaces. Response lines
	 * start with "    <-- " and response headers are indented eight spaces.
	 */
	private static final String requestPrefix = "--> ";
	private static final String requestIndent = "    ";
	private static final String responsePrefix = "<-- ";
	private static final String responseIndent = "    ";

	private static boolean isDiagnosticsEnabled;

	/** The delegate to call through to */
	private final HttpClient httpClient;

	/**
	 * Constructor
	 *
	 * @param client
	 *            delegate {@link HttpClient}
	 * @param context
	 *            the {@link Context}, needed to know whether to trace
	 */
	public HttpTraceClient(final HttpClient client, final Context context) {
		httpClient = client;
		// Each new instance overwrites the shared flag, so the most recent construction decides
		// tracing for every instance.
		isDiagnosticsEnabled = PreferenceStore
				.isDiagnosticsReportEnabled(context);
	}

	public static synchronized void setIsDiagnosticsEnabled(
			final boolean isEnabled) {
		isDiagnosticsEnabled = isEnabled;
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request,
			HttpContext context) throws IOException, ClientProtocolException {
		// The delegate runs before any logging. If it throws, nothing is traced for that call.
		return log(request, httpClient.execute(target, request, context));
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		// With a ResponseHandler the result is whatever the handler returned. The generic log is
		// therefore chosen, and it prints the request and String.valueOf of the result.
		return log(request, httpClient.execute(target, request,
				responseHandler, context));
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		return log(request,
				httpClient.execute(target, request, responseHandler));
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request)
			throws IOException, ClientProtocolException {
		return log(request, httpClient.execute(target, request));
	}

	@Override
	public HttpResponse execute(HttpUriRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		return log(request, httpClient.execute(request, context));
	}

	@Override
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		return log(request,
				httpClient.execute(request, responseHandler, context));
	}

	@Override
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		return log(request, httpClient.execute(request, responseHandler));
	}

	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException,
			ClientProtocolException {
		return log(request, httpClient.execute(request));
	}

	// ********************************************************************
	// Trace log for request specific stuff
	// ********************************************************************

	private synchronized HttpResponse log(final HttpRequest request,
			final HttpResponse response) {
		// Being synchronized keeps one call's request and response lines together when several
		// threads use the same instance.
		if (isDiagnosticsEnabled) {
			logRequest(request);
			logResponse(response);
		}
		return response;
	}

	private synchronized <T> T log(final HttpRequest request, final T response) {
		if (isDiagnosticsEnabled) {
			logRequest(request);
			logResponse(response);
		}
		return response;
	}

	private void logRequest(final HttpRequest request) {
		if (request instanceof HttpUriRequest) {
			logUriRequest((HttpUriRequest) request);
		} else {
			// Method and URI are read only from HttpUriRequest, so other requests get just this
			// placeholder line.
			log("%sHTTP that's not a HttpUriRequest", requestPrefix);
		}
		logHeaders(request.getAllHeaders(), requestIndent);
		// The request is traced after the delegate has already sent it. If its body cannot be
		// buffered by then, the IOException message is logged instead.
		if (request instanceof HttpEntityEnclosingRequest) {
			final HttpEntityEnclosingRequest enclosingRequest = (HttpEntityEnclosingRequest) request;
			final HttpEntity entity = enclosingRequest.getEntity();
			if (null != entity) {
				try {
					// The multipart test is done before wrapping, because the buffered copy no
					// longer has the original entity type.
					final boolean isMultipart = entity instanceof MultipartEntity;
					final BufferedHttpEntity buffered = new BufferedHttpEntity(
							entity);
					enclosingRequest.setEntity(buffered);

					logEntity(buffered, requestIndent, isMultipart);
				} catch (IOException e) {
					log("%s%s", requestIndent, e.getMessage());
				}
			}
		}
	}

	/**
	 * Only a missing argument is swallowed, for example "%s%s" given one value. Other format
	 * errors propagate to the caller.
	 */
	private void log(final String format, final Object... args) {
		String str;
		try {
			str = String.format(format, args);
		} catch (MissingFormatArgumentException e) {
			e.printStackTrace();
			return;
		}
		traceLog.trace(str);
	}

	private <T> void logResponse(final T response) {
		// A null result prints as "null".
		log("%s%s%s", responseIndent, responsePrefix, String.valueOf(response));
	}

	private void logResponse(final HttpResponse response) {
		log("%s%s%s", responseIndent, responsePrefix, response.getStatusLine()
				.toString());
		logHeaders(response.getAllHeaders(), responseIndent + responseIndent);
		final HttpEntity entity = response.getEntity();
		if (null != entity) {
			try {
				final boolean isMultipart = entity instanceof MultipartEntity;
				final BufferedHttpEntity buffered = new BufferedHttpEntity(
						entity);
				// Putting the buffered copy back lets the caller read the body after the trace has
				// read it.
				response.setEntity(buffered);

				logEntity(buffered, responseIndent + responseIndent,
						isMultipart);
			} catch (IOException e) {
				log("%s%s", responseIndent + responseIndent, e.getMessage());
			}
		}
	}

	private void logHeaders(final Header[] headers, final String indent) {
		for (final Header header : headers) {
			// Names are matched by case-sensitive prefix. "Content-Type" is skipped but
			// "content-type" is logged, and any name starting with "Date" is skipped.
			if (header.getName().startsWith("Connection")
					|| header.getName().startsWith("Date")
					|| header.getName().startsWith("Content-Type")
					|| header.getName().startsWith("Content-Length")
					|| header.getName().startsWith("Content-Encoding")
					|| header.getName().startsWith("Server")
					|| header.getName().startsWith("Transfer-Encoding")
					|| header.getName().startsWith("User-Agent")
					|| header.getName().startsWith("X-Powered-By")) {
				// skipme
			} else {
				log("%s%s: %s", indent, header.getName(), header.getValue());
			}
		}
	}

	private void logUriRequest(final HttpUriRequest uriRequest) {
		log("%s%s %s", requestPrefix, uriRequest.getMethod(),
				uriRequest.getURI());
	}

	private void logEntity(final HttpEntity entity, final String indent,
			final boolean isMultipart) {
		if (entity.isRepeatable()) {
			String content;
			try {
				// A multipart body is written out raw and decoded as UTF-8 without JSON
				// formatting. Other bodies are unzipped when the entity says gzip, then pretty
				// printed.
				if (isMultipart) {
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					entity.writeTo(outputStream);
					content = outputStream.toString("UTF-8"); //$NON-NLS-1$
				} else {
					content = prettyJson(IOUtils.toString(
							AndroidHttpClient.getUngzippedContent(entity),
							"UTF-8")); //$NON-NLS-1$
				}
				// StringUtils.split drops empty pieces, so blank lines are not logged.
				for (final String line : StringUtils.split(content, '\n')) {
					log("%s%s", indent, line);
				}
			} catch (Exception e) {
				log("%s%s", indent, e.getMessage());
			}
		} else {
			log("%snon repeatable entity", indent);
		}
	}

	/**
	 * On a parse failure the raw text is logged as BAD JSON, and the returned string is the error
	 * message followed by the raw text.
	 */
	private String prettyJson(String json) {
		try {
			JsonParser parser = new JsonParser();
			JsonElement element = parser.parse(json);
			json = gson.toJson(element);
		} catch (Exception e) {
			log("BAD JSON: %s", json);
			json = String.format("%s: %s", e.getMessage(), json);
		}
		return json;
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return httpClient.getConnectionManager();
	}

	@Override
	public HttpParams getParams() {
		return httpClient.getParams();
	}
}
