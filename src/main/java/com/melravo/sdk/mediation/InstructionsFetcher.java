/*
 * Fetches the mediation instructions text from the server over HTTP and keeps the last good body,
 * its expiry and its ETag in two files under the cache directory. fetch reads both files first: an
 * unexpired cache is returned with no network call, and an expired one supplies an ETag for a
 * conditional GET. A 200 body is read with a buffer of the configured size, a 304 reuses the
 * cached body, and either one is written back through cacheResponse with a new expiry taken from
 * max-age. A network failure falls back to any cached body and otherwise rethrows the IOException
 * unchecked.
 */
package com.melravo.sdk.mediation;

import android.content.Context;
import android.os.Build;

import androidx.annotation.WorkerThread;

import com.melravo.sdk.common.AdvertisingIdHelper;
import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.CacheInfo;
import com.melravo.sdk.common.ConnectionCloser;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.FileUtils;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.StringSplitter;
import com.melravo.sdk.common.Strings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class InstructionsFetcher {
	private final String cacheDir;
	private final String bodyCacheKey;
	private final String headerCacheKey;

	private final int readBufferSize;

	/**
	 * Both cache file paths are fixed here, so every instance built with the same cacheDir shares
	 * one body file and one header file.
	 */
	InstructionsFetcher(String cacheDir, int readBufferSize) {
		this.readBufferSize = readBufferSize;
		bodyCacheKey = FileUtils.joinPath(cacheDir, "F9");
		headerCacheKey = FileUtils.joinPath(cacheDir, "C9");
		this.cacheDir = cacheDir;
	}

	/**
	 * Returns max-age in seconds from a Cache-Control style header, or 0 when the header is empty,
	 * has no max-age entry, or that entry is malformed. For example, "public, max-age=300" splits
	 * on commas into two trimmed parts, and the second splits on "=" into [max-age, 300], giving
	 * 300. Only the first max-age entry is read.
	 */
	private int parseMaxAge(String header) {
		if (Strings.isEmpty(header)) {
			return 0;
		}
		final List<String> splitCfg = StringSplitter.of(",").trim().skipEmpty().split(header);
		for (String cfg: splitCfg) {
			if (cfg.startsWith("max-age=")) {
				final List<String> kv = StringSplitter.of("=").trim().skipEmpty().split(cfg);
				// A value such as "max-age=1=2" gives three parts and counts as malformed.
				if (kv.size() != 2) {
					Logger.logWarning("wrong cache format: " + cfg);
					return 0;
				}
				try {
					return Integer.valueOf(kv.get(1));
				} catch (NumberFormatException e) {
					Logger.logWarning("wrong cache format: " + cfg);
					return 0;
				}
			}
		}
		return 0;
	}

	/**
	 * Both files must exist, so a body without its header file, or a header file without its body,
	 * counts as no cache.
	 */
	private boolean hasCache() {
		return FileUtils.fileExists(bodyCacheKey) && FileUtils.fileExists(headerCacheKey);
	}

	@WorkerThread
	public FetchResponse fetch(Context context) {
		// Query values are inserted as they are; only the external user id goes through urlEncode.
		final String mediationServiceUrl = String.format(
				"%s/mi?appId=%s&mivc=%s&avc=%s&pid=%s&p=android&idfa=%s&pv=%s&dpv=%s&lat=%s&pc=%s&u=%s&arch=%s",
				SdkInfoProvider.getInstance().getServerUrl(context),
				Pam.getAppId(),
				"9",
				AppUtils.getVersionCode(context),
				AppUtils.getPackageName(context),
				AdvertisingIdHelper.getAdvertisingId(),
				Pam.getPamSdkVersion(),
				Build.VERSION.SDK_INT,// api level
				AdvertisingIdHelper.isLimitAdTrackingEnabled(),
				Pam.getPrivacyConsent().name(),
				urlEncode(Pam.getExternalUserId()),
				AppUtils.abi
		);


		// read cached response
		CacheInfo info = null;
		String body = null;
		if (hasCache()) {
			try {
				info = new CacheInfo(headerCacheKey);
				info.load();
				body = FileUtils.readFileToString(bodyCacheKey);
			} catch (Exception e) {
				Logger.logError("Could not read from cache, or cache is invalid. deleting cache.");
				deleteCache();
				info = null;
				body = null;
			}
		}
		if (info != null) {
			if (!info.isExpired()) {
				// not expired yet, just return the response.
				return new FetchResponse(null, body, HttpURLConnection.HTTP_OK);
			}
			// expired, send a conditional get to the network
			Logger.isTraceEnabled();
		}

		String etag = null;
		if (info != null) {
			// The ETag is sent only when the cache loaded, so a 304 is only expected when there is
			// a cached body to reuse.
			etag = info.hasEtag() ? info.getEtag() : null;
		}
		HttpURLConnection connection = null;
		try {
			final URL requestUrl = new URL(mediationServiceUrl);
			connection = (HttpURLConnection)requestUrl.openConnection();
			// Both timeouts are 15000 milliseconds, which bounds each blocking step of this
			// worker-thread call.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (etag != null) {
				connection.setRequestProperty("If-None-Match", etag);
			}
			int code = connection.getResponseCode();
			String response;
			// Any status other than 200 or 304 becomes an IOException, so it takes the same cache
			// fallback path as a connection failure.
			if (code != HttpURLConnection.HTTP_NOT_MODIFIED && code != HttpURLConnection.HTTP_OK) {
				throw new IOException("Got error response: " + code);
			}
			byte buff[];
			// On a 304 the cached body is written again together with a fresh header file built
			// from the 304's own headers, which renews the expiry. If that response has no ETag,
			// the stored ETag becomes null.
			if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
				// use cached version
				response = body;
			} else {
				Logger.assertTrue(code == HttpURLConnection.HTTP_OK);
				// read response
				buff = new byte[this.readBufferSize];
				response = FileUtils.readStreamToString(connection.getInputStream(), buff);
			}
			// cache response
			cacheResponse(connection, response);
			// return result
			return new FetchResponse(connection.getHeaderFields(), response, code);
		} catch (IOException e) {
			Logger.logError("Error fetching from the network: " + e.getMessage(), e);
			// in case we got an error trying to fetch from the network fallback to cache
			if (body == null) {
				// With no cached body there is nothing to fall back to, so the caller gets the
				// IOException, thrown unchecked through rethrow even though fetch declares no
				// exceptions.
				final String description = "Failed fetching from the network, and local cache does not exist. :" + e.getMessage();
				Logger.logError("No cached version, Re-throwing the error");
				throw rethrow(new IOException(description, e));
			}

			// The body here may be past its expiry; it is returned as a 200 with no headers.
			Logger.logDebug("Returning a stale, valid, cached response.");
			return new FetchResponse(null, body, HttpURLConnection.HTTP_OK);
		} finally {
			// Runs after both the success return and the fallback return; connection is still null
			// if the URL could not be built.
			ConnectionCloser.disconnectQuietly(connection);
		}
	}

	private void deleteCache() {
		Logger.logDebug("deleting cache ");
		FileUtils.deleteFiles(new String[]{bodyCacheKey, headerCacheKey});
	}

	/**
	 * Writes the header file first and the body second, and deletes both if either write fails.
	 * Cache-Control is preferred over the custom header, and a missing or unparsable max-age
	 * stores an expiry equal to the current time.
	 */
	private void cacheResponse(HttpURLConnection connection, String body) {
		if (body == null || connection == null) {
			return ;
		}
		FileUtils.makeDirectory(cacheDir, true);

		String eTag = null;
		String cacheControl = null;

		eTag = connection.getHeaderField("ETag");

		cacheControl = connection.getHeaderField("Cache-Control");
		if (cacheControl == null) {
			cacheControl = connection.getHeaderField("X-piq-cache-control");
		}

		final int cacheAgeSeconds = parseMaxAge(cacheControl);

		CacheInfo info;
		info = new CacheInfo(headerCacheKey);
		// Multiplying by 1000L keeps the product in long, so a large max-age cannot overflow int.
		// For example, max-age=600 stores now plus 600000 ms.
		info.setExpirationTs(System.currentTimeMillis() +  cacheAgeSeconds * 1000L);
		info.setEtag(eTag);
		try {
			info.save();
			if(body != null) {
				FileUtils.writeFile(bodyCacheKey, body);
			}
		} catch (Exception e) {
			Logger.logError("Error writing cache", e);
			deleteCache();
		}
	}

	public void clearCache() {
		deleteCache();
	}

	/**
	 * Holds the body and, only for responses from the network, the header map; cached responses
	 * carry null headers.
	 */
	public static class FetchResponse {
		private final Map<String, List<String>> headers;
		private final String body;

		FetchResponse(Map<String, List<String>> headers, String body, int responseCode) {
			this.headers = headers;
			this.body = body;
		}

		List<String> getHeader(String header){
			// With no header map an empty list is returned; with a map, an absent name gives
			// whatever headers.get returns for it.
			return headers == null ? new LinkedList<String>() :headers.get(header);
		}

		boolean hasHeaders() {
			return headers != null;
		}

		public String getBody() {
			return body;
		}
	}
	
	/**
	 * Returns "N/A" only if UTF-8 encoding is unsupported, after reporting the exception.
	 */
	private String urlEncode(String data) {
		try {
			return URLEncoder.encode(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
			return "N/A";
		}
	}

	// Throws the given throwable unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
