/*
 * Builds Retrofit service proxies for a server endpoint and converts JSON through one shared Gson
 * that has an adapter for AccountStatus. create joins three pieces. A Client adds a User-Agent
 * header to each outgoing Apache request, plus the account's API key when one exists. A Converter
 * returns InputStream bodies unparsed and sends all other types through Gson. Requests run on
 * worker-thread executors with full logging. toJson and fromJson use the same Gson as the
 * converter.
 */
package com.jaldelor.hookt.server.util;

import android.net.Uri;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.async.Executors;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.auth.impl.AccountStatus;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

import retrofit.RestAdapter;
import retrofit.client.ApacheClient;
import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;

/**
 * Supports server related functionality
 */
public final class ServerHelpers {
	private static final String LOGTAG = "HttpClient";

	/**
	 * Shared by toJson, fromJson and every Converter, so an adapter registered here applies to all
	 * three.
	 */
	private static final Gson gson = new GsonBuilder().registerTypeAdapter(AccountStatus.class, new AccountStatus.Serializer())
			.create();

	public static <T> String toJson(final T object) {
		return gson.toJson(object);
	}

	public static <T> T fromJson(final String json, final Class<T> klazz) {
		return gson.fromJson(json, klazz);
	}

	private ServerHelpers() {
	}

	public static <T> T create(final Class<T> service, final Uri endpoint, final Bus bus) {
		final Client client = new Client(ServerAPI.sneakyTemporaryGetHttpClientTodoJaap(), bus);

		final Converter converter = new Converter();

		// The HTTP executor and the callback executor are both WORKER_THREAD, so callbacks run on
		// the same executor as requests; FULL logs the headers and bodies of each call.
		return new RestAdapter.Builder().setServer(endpoint.toString()).setClient(client).setConverter(converter)
				.setExecutors(Executors.WORKER_THREAD, Executors.WORKER_THREAD).setLogLevel(RestAdapter.LogLevel.FULL).build()
				.create(service);
	}

	private static final class Converter extends GsonConverter {
		public Converter() {
			super(gson);
		}

		@Override
		public Object fromBody(final TypedInput body, final Type type) throws ConversionException {
			// raw streams are handed through without conversion
			if (InputStream.class.equals(type)) {
				try {
					// An IOException while opening the stream becomes a ConversionException, the
					// only checked exception fromBody may throw.
					return body.in();
				} catch (final IOException e) {
					throw new ConversionException(e);
				}
			}

			return super.fromBody(body, type);
		}

	}

	private static final class Client extends ApacheClient {
		public Client(final HttpClient client, final Bus bus) {
			super(client);

			// Each create call builds a new Client and registers it with the bus it was given.
			bus.register(this);
		}

		@Override
		protected org.apache.http.HttpResponse execute(final HttpClient client, final HttpUriRequest request)
				throws IOException {
			request.addHeader("User-Agent", ServerAPI.get().USER_AGENT);
			// Read on every request, so a key set after create is still sent; a null or empty key
			// means no key header is added.
			final String key = AccountProvider.info().apiKey();

			if (StringUtils.isNotEmpty(key)) {
				request.addHeader("ak", key);
			}

			return super.execute(client, request);
		}

	}

	private static final class ApacheLogger {
		private static final DalvikLogHandler httpLogHandler = new DalvikLogHandler();

		public static void enable() {
		}

		private static final class DalvikLogHandler extends Handler {
			@Override
			public void publish(final LogRecord record) {
				final String name = record.getLoggerName();
				final String message = record.getMessage();

				// Records from other loggers are dropped; matching ones go to the verbose log
				// under the HttpClient tag.
				if (name.startsWith("org.apache")) {
					Log.v(LOGTAG, message);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}

		}
	}
}
