/*
 * Sends HTTP requests through one lazily built OkHttp client and turns their replies into
 * callbacks, optionally writing successful bodies to a cache file. fetch checks the URL and
 * method, then queues work with MainThread.execute. ResponseHandler callers receive the raw stream
 * from sendRequest, while ResponseListener callers go through sendCached, which reads the stream,
 * may write it to disk and passes on a sanitized string. The static gateway, set by
 * resolveGateway, is given to every built request and supplies the session token for latency
 * probes. setNetworkOptions drops the client so that getClient rebuilds it with new timeouts, and
 * download runs its request as a blocking call.
 */
package com.quadarix.core;

import android.os.Build;
import android.webkit.URLUtil;

import com.google.json.JsonSanitizer;
import com.quadarix.core.errors.MIError;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Handles raw network operations: sending {@link ApiRequest} objects
 * via OkHttp, managing the shared {@link OkHttpClient} instance, and
 * resolving the API gateway through {@link BackendSelector}.
 */
final class NetworkManager {

	/**
	 * Built on first use by getClient and reset to null by setNetworkOptions; all requests share
	 * it.
	 */
	private static OkHttpClient client;

	/**
	 * May stay null, in which case getClient falls back to 60-second timeouts.
	 */
	private static MPNetworkOptions networkOptions;

	/**
	 * Null until resolveGateway gets a parseable reply; it is passed to ApiRequest.buildRequest
	 * and read for the session token.
	 */
	private static Gateway gateway;

	private NetworkManager() {}

	static void setNetworkOptions(MPNetworkOptions networkOpts) {
		networkOptions = networkOpts;
		// Clearing the client makes the next getClient call apply the new timeouts; calls already
		// in flight keep the old client.
		client = null;
	}

	static MPNetworkOptions getNetworkOptions() {
		return networkOptions;
	}

	/**
	 * Execute the given {@link ApiRequest} asynchronously via OkHttp and deliver the result
	 * through the provided {@link ResponseListener} callback.
	 *
	 * @param apiRequest The request to execute.
	 * @param responseHandler handles the results of the execution
	 */
	static void fetch(final ApiRequest apiRequest, final ResponseListener responseHandler) {

		// An invalid URL, or a method other than GET, DELETE or POST, returns without calling the
		// handler at all.
		if (URLUtil.isValidUrl(apiRequest.getUrl())) {
			// GET and DELETE are sent directly, POST is scheduled
			if (apiRequest.getMethod() == RequestMethod.GET) {
				// On the ResponseListener path, sendAsync and scheduleSend both end in sendCached,
				// so the listener receives a sanitized string rather than a stream.
				sendAsync(apiRequest, responseHandler);
			} else if (apiRequest.getMethod() == RequestMethod.DELETE) {
				sendAsync(apiRequest, responseHandler);
			} else if (apiRequest.getMethod() == RequestMethod.POST) {
				scheduleSend(apiRequest, responseHandler);
			}
		}
	}

	/**
	 * Execute the given {@link ApiRequest} asynchronously and deliver the result
	 * through the provided {@link ResponseHandler} callback.
	 *
	 * @param apiRequest The request to execute.
	 * @param responseHandler handles the results of the execution
	 */
	static void fetch(final ApiRequest apiRequest, final ResponseHandler responseHandler) {

		// Same URL and method checks as the listener overload, but this path hands the handler the
		// raw response stream.
		if (URLUtil.isValidUrl(apiRequest.getUrl())) {
			// GET and DELETE are sent directly, POST is scheduled
			if (apiRequest.getMethod() == RequestMethod.GET) {
				sendAsync(apiRequest, responseHandler);
			} else if (apiRequest.getMethod() == RequestMethod.DELETE) {
				sendAsync(apiRequest, responseHandler);
			} else if (apiRequest.getMethod() == RequestMethod.POST) {
				scheduleSend(apiRequest, responseHandler);
			}
		}
	}

	private static void sendAsync(final ApiRequest apiRequest, final ResponseListener responseHandler) {
		// sendAsync and scheduleSend queue the same work on MainThread, so GET, DELETE and POST
		// differ only in which method name they pass through.
		MainThread.execute(() -> sendCached(apiRequest, responseHandler));
	}

	private static void sendAsync(final ApiRequest apiRequest, final ResponseHandler responseHandler) {
		MainThread.execute(() -> sendRequest(apiRequest, responseHandler));
	}

	private static void scheduleSend(final ApiRequest apiRequest, final ResponseListener responseHandler) {
		MainThread.execute(() -> sendCached(apiRequest, responseHandler));
	}

	private static void scheduleSend(final ApiRequest apiRequest, final ResponseHandler responseHandler) {
		MainThread.execute(() -> sendRequest(apiRequest, responseHandler));
	}

	/**
	 * Measure the round-trip latency (receivedResponseAtMillis - sentRequestAtMillis) to the given url.
	 * If the response cannot be measured (socket disconnect, timeout, thread interruption) the latency callback will not be called.
	 *
	 * @param measureLatencyUrl The URL of the resource to measure
	 * @param latencyListener Latency listener.
	 */
	static void measureLatency(final String measureLatencyUrl, final LatencyListener latencyListener) {
		MainThread.execute(() -> executeLatencyProbe(measureLatencyUrl, latencyListener));
	}

	/**
	 * execute() blocks, so this runs as a MainThread task. On an IOException the listener is
	 * never called.
	 */
	private static void executeLatencyProbe(final String measureLatencyUrl, final LatencyListener latencyListener) {
		final Headers.Builder headersBuilder = new Headers.Builder();
		headersBuilder.set("Accept-Encoding","gzip");
		headersBuilder.set("QuadaRix-SDK-Version", "Android/4.1.10");

		// The session token is sent only once a gateway has been resolved and carries a token.
		if ( gateway != null && (gateway.getSessionToken() != null) ) {
			headersBuilder.set("X-Session-Token", gateway.getSessionToken());
		}
		Headers headers = headersBuilder.build();

		Request request = new Request.Builder()
				.url(measureLatencyUrl)
				.headers(headers)
				.get()
				.build();

		new Request.Builder(request).build();
		Response response;
		try
		{
			response = getClient().newCall(request).execute();

			// Latency is the gap between OkHttp's send and receive timestamps; for example, a
			// request sent at 1000 and answered at 1150 gives 150 ms. The body is never read; the
			// response is only closed.
			final int latency = (int) (response.receivedResponseAtMillis() - response.sentRequestAtMillis());
			response.close();
			latencyListener.onLatencyMeasured(latency);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps sendRequest with a ResponseHandler that runs inside OkHttp's onResponse, so it must
	 * finish reading responseStream before sendRequest closes the body after it returns.
	 */
	private static void sendCached(final ApiRequest apiRequest, final ResponseListener responseHandler) {

		sendRequest(apiRequest, (request, responseStream, responseCode, lastModified) -> {
			// Records whether the body went to the cache file, which decides whether the string is
			// read back from disk or straight from the stream.
			boolean didWrite = false;

			if (StatusCodeClassifier.classify(responseCode) == 2) {

				boolean canCache = true;

				// For this host, a URL carrying the appUserRoleIds parameter is not written to the
				// cache file, though its body is still returned.
				if (apiRequest.getHost().equals("https://api.quadarix.com")) {
					if (apiRequest.getUrl().contains("&appUserRoleIds=")) {
						canCache = false;
					}
				}

				if ((apiRequest.getCacheFile() != null) && responseStream != null && canCache) {
					final File cacheFile = apiRequest.getCacheFile();
					// Creates missing parent directories so that copyStreamToFile has somewhere to
					// write.
					if (cacheFile.getParentFile() != null) {
						if (!cacheFile.getParentFile().exists()) {
							cacheFile.getParentFile().mkdirs();
						}
					}

					File result;

					// Holding lock here and in readStream keeps a cache write and a stream read
					// from running at the same time.
					synchronized (lock) {
						result = FileUtils.copyStreamToFile(cacheFile, responseStream);

						if (result != null && lastModified != null) {
							if (result.exists()) {

								Date lmFromHeader = HttpDateUtils.parseHttpDate(lastModified);
								// The file's modification time mirrors the server's Last-Modified
								// date; an unparseable date or a value of zero or less sets it to
								// 0.
								long lastModFromServer = (null != lmFromHeader) ? lmFromHeader.getTime() : 0;

								if (lastModFromServer > 0) {
									result.setLastModified(lastModFromServer);
								} else {
									result.setLastModified(0);
								}
							}
						}
					}
					// After a cache write the code is replaced, whatever the server sent: 200 if
					// copyStreamToFile returned a file, 404 if it returned null.
					responseCode = (result != null) ? 200 : 404;
					didWrite = true;
				}

				String result = null;
				if (!didWrite) {
					// On the uncached path, a stream that cannot be read gives a null result and
					// turns the code into 400; a null stream leaves the code unchanged.
					result = readStream(responseStream);
					if (result == null && responseStream != null) {
						responseCode = 400;
					}
				} else {
					try {
						// The copy consumed the stream, so the body is read back from the cache
						// file; if the file is missing, result stays null.
						result = readStream(new FileInputStream(apiRequest.getCacheFile()));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}

				if (responseHandler != null) {
					// The sanitized string and a final copy of the code are captured because the
					// lambda runs later and responseCode was reassigned above.
					String sanitized = JsonSanitizer.sanitize(result);
					int responseCodeFinal = responseCode;
					// The handler is dispatched through MainThread.execute rather than called
					// inline.
					MainThread.execute(() -> responseHandler.onResult(apiRequest, sanitized, responseCodeFinal, lastModified));
				}

			} else {
				// Codes outside class 2 skip caching and reading, so the listener gets a null body
				// with the server's code.
				if (responseHandler != null) {
					int responseCodeFinal = responseCode;
					MainThread.execute(() -> responseHandler.onResult(apiRequest, null, responseCodeFinal, lastModified));
				}
			}

			// Runs for both branches and logs the final, possibly rewritten code.
			MPDebugLog.LogI("x4", "Response from: " + apiRequest.getUrl() + " ResponseCode : " + responseCode + " WrittenToDisk: " + didWrite);
		});
	}

	/**
	 * Shared by the cache writes in sendCached and by readStream across all requests.
	 */
	private static final Object lock = new Object();

	/**
	 * Joins lines without separators, so line breaks in the body are dropped. It closes the stream
	 * on success and returns null for a null stream or an IOException.
	 */
	private static String readStream(InputStream responseStream) {
		String result = null;
		synchronized (lock) {
			if (responseStream != null) {

				StringBuilder responseStrBuilder = new StringBuilder();
				String inputStr;
				BufferedReader streamReader;

				try {
					streamReader = new BufferedReader(new InputStreamReader(responseStream));
					while ((inputStr = streamReader.readLine()) != null) {
						responseStrBuilder.append(inputStr);
					}
					responseStream.close();
					result = responseStrBuilder.toString();
				} catch (IOException ignored) {
				}
			}
		}
		return result;
	}

	/**
	 * Only the first X509 trust manager the factory returns is used. Any failure while setting up
	 * the SSLContext is rethrown as a RuntimeException, which getClient lets propagate.
	 */
	private static OkHttpClient.Builder createTrustAllBuilder() {
		try {

			// Use the platform's default trust manager to validate certificate chains
			final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);

			X509TrustManager trustManager = null;
			for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					trustManager = (X509TrustManager) tm;
					break;
				}
			}
			if (trustManager == null) {
				throw new IllegalStateException("No X509TrustManager available");
			}

			// Install the default trust manager
			final SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, new TrustManager[] {trustManager}, new SecureRandom());
			// Create an ssl socket factory with the default trust manager
			final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

			final OkHttpClient.Builder builder = new OkHttpClient.Builder();
			builder.sslSocketFactory(sslSocketFactory, trustManager);

			return builder;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void sendRequest(final ApiRequest apiRequest, final ResponseHandler responseHandler) {

		// The gateway is read at send time, so requests sent before resolveGateway stores one pass
		// null to buildRequest.
		final Request request = apiRequest.buildRequest(gateway);

		Call call;
		try
		{
			call = getClient().newCall(request);
			call.enqueue(new Callback() {

				@Override
				public void onFailure(Call call, IOException e) {
					String errorMessage;
					int responseCode;

					// The class check is exact, so subclasses of UnknownHostException fall to the
					// last branch. Unknown host maps to 404, an exception whose message is exactly
					// "timeout" maps to 408, and anything else maps to 400; the handler always
					// gets a null stream.
					if (e.getClass() == UnknownHostException.class) {
						errorMessage = "UnknownHostException for " + apiRequest.getUrl();
						responseCode = 404;
					}
					else if("timeout".equals(e.getMessage())){
						errorMessage = "Connection timed out : " +  apiRequest.getUrl();
						responseCode = 408;
					}
					else {
						errorMessage = "Unknown error: " + e.getMessage();
						responseCode = 400;
					}

					MPDebugLog.LogE("x4", errorMessage);

					if (responseHandler != null) {
						responseHandler.onResponse(apiRequest, null, responseCode, null);
					}
				}

				@Override
				public void onResponse(Call call, Response response)  throws IOException {
					// Only codes in class 2 get a body stream and Last-Modified; other codes reach
					// the handler with a null stream and their real value.
					int responseCode = response.code();
					InputStream streamToReturn = null;
					String lastModified = null;

					if (StatusCodeClassifier.classify(responseCode) == 2) {
						final String contentEncoding = response.header("Content-Encoding");
						if (response.body() != null) {
							streamToReturn = new BufferedInputStream(response.body().source().inputStream());
						}
						// The body is unwrapped with GZIPInputStream when Content-Encoding
						// mentions gzip in any letter case, e.g. "GZIP" or "x-gzip".
						if (contentEncoding != null && contentEncoding.toLowerCase(Locale.ROOT).contains("gzip")) {
							streamToReturn = new GZIPInputStream(streamToReturn);
						}

						String lmFromHeader = response.header("Last-Modified");
						// Last-Modified is forwarded only if it parses as an HTTP date, so the
						// value passed on is either a valid date or null.
						lastModified = (null != HttpDateUtils.parseHttpDate(lmFromHeader)) ?
								lmFromHeader : null;

						MPDebugLog.LogI("x4", "Response from: " + apiRequest.getUrl() + " ResponseCode : " + responseCode);
					}

					if (responseHandler != null) {
						responseHandler.onResponse(apiRequest, streamToReturn, responseCode, lastModified);
					}
					// The body is closed after the handler returns, so a handler must read the
					// stream synchronously inside onResponse.
					if (response.body() != null) {
						response.body().close();
					}
				}
			});

		} catch (Exception ee) {
			// Exceptions from building or enqueueing the call reach the handler as code 503, on
			// the calling thread.
			MPDebugLog.LogE("x4", ee.getMessage());
			if (responseHandler != null) {
				responseHandler.onResponse(apiRequest, null, 503, null);
			}
		}
	}

	static OkHttpClient getClient() {
		// The first call after a reset fixes the timeouts for every later request until the next
		// reset.
		if (client == null) {

			final OkHttpClient.Builder builder;

			// On API level 21 and below the builder gets the SSLContext set up by
			// createTrustAllBuilder; newer levels use OkHttp's defaults.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
				builder = createTrustAllBuilder();
			} else {
				builder = new OkHttpClient.Builder();
			}

			if (networkOptions != null) {
				// Timeouts from the options are applied in milliseconds; with no options, both
				// default to 60 seconds.
				builder.connectTimeout(networkOptions.getConnectTimeoutMillis(), TimeUnit.MILLISECONDS);
				builder.readTimeout(networkOptions.getReadTimeoutMillis(), TimeUnit.MILLISECONDS);
			} else {
				builder.connectTimeout(60, TimeUnit.SECONDS);
				builder.readTimeout(60, TimeUnit.SECONDS);
			}
			client = builder.build();

			//Increase the number of requests OkHttp is allowed to make.
			client.dispatcher().setMaxRequests(50);
			// At most 50 requests run at once overall and 10 per host; further requests wait in
			// OkHttp's queue.
			client.dispatcher().setMaxRequestsPerHost(10);
		}
		return client;
	}

	static Gateway getGateway() {
		return gateway;
	}

	/**
	 * Stores the gateway again once BackendSelector has finished sorting its backend URLs.
	 */
	private static void setGateway(final Gateway gateway, final MIError error) {
		MPDebugLog.LogD("x4", "Setting new MPGateway for UrlClient");
		NetworkManager.gateway = gateway;
	}

	//Download a file and return it as byte array, returns NULL on request failure
	static byte[] download( ApiRequest apiRequest){

		// Runs the request synchronously; only a 200 reply yields bytes, and any other code or an
		// IOException gives null.
		ByteArrayOutputStream output = null;
		BufferedInputStream input = null;
		byte[] out = null;
		InputStream stream = null;
		Response response = null;

		try {
			Request request = apiRequest.buildRequest(gateway);
			response = getClient().newCall(request).execute();
			if (response.code() == 200){
				String contentEncoding = response.header("Content-Encoding");

				if (response.body() != null) {
					stream = new BufferedInputStream(response.body().source().inputStream());
				}

				if (contentEncoding != null && contentEncoding.toLowerCase(Locale.ROOT).contains("gzip")) {
					stream = new GZIPInputStream(stream);
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (stream != null) {
			try {
				output = new ByteArrayOutputStream();

				// Copies in 4096-byte chunks until read returns -1; a read error after partial
				// data returns null, not the partial bytes.
				input = new BufferedInputStream(stream, 4096);
				byte[] buffer = new byte[4096];
				int n;

				while (-1 != (n = input.read(buffer))) {
					output.write(buffer, 0, n);
				}
				output.flush();
				output.close();
				input.close();

				out = output.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The body is closed even when reading failed, which releases the connection.
		if (response != null && response.body() != null) {
			response.body().close();
		}

		return out;
	}

	/**
	 * Builds the gateway URL from the solution id and fetches it as a ResponseListener, so the
	 * reply goes through sendCached. The listener fires only if fetch accepts the URL.
	 */
	static void resolveGateway(final String solutionId, final OnResultReadyListener onResultReadyListener) {
		HashMap<String, String> map = new HashMap<>(1);
		map.put("solutionId", solutionId);
		final MPUriTemplate uri = new MPUriTemplate();
		uri.setTemplate("https://api.quadarix.com/{solutionId}/api");

		final String url = uri.generate(map);
		final ApiRequest rqst = new ApiRequest.ApiRequestBuilder(url)
				.setTag(url)
				.build();

		NetworkManager.fetch(rqst, (ResponseListener) (request, response, responseCode, lastModified) -> onGatewayResponse(onResultReadyListener, request, response, responseCode, lastModified));
	}

	private static void onGatewayResponse(OnResultReadyListener onResultReadyListener, ApiRequest request, String response, int responseCode, String lastModified) {
		if (response != null) {
			// A parsed gateway is stored at once and stored again after BackendSelector sorts its
			// backends, so requests made in between already use it.
			final Gateway gateway = MPJsonParser.parse(response, Gateway.class);
			if (gateway != null) {
				MPDebugLog.LogD("x4", "Setting new MPGateway for UrlClient");
				NetworkManager.gateway = gateway;
				BackendSelector.sortBackendUrls(gateway, error -> setGateway(gateway, error));
			} else {
				MPDebugLog.LogW("x4", "Error in gateway resolving");
			}
			// A non-null body reports success even if parsing failed; only a null body yields
			// MIError 8001.
			onResultReadyListener.onResultReady(null);
		}
		else {
			onResultReadyListener.onResultReady(new MIError(8001));
		}
	}
	public static final int NO_FLAGS = 0;

}
