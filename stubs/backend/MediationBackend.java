// Stands in for the ad-mediation backend (an ad service): serves the mediation instructions on
// GET /mi (ETag, Cache-Control max-age, 304 for a matching If-None-Match), takes event batches on
// POST /events (answers {"result":"OK"}) and reward callbacks on POST /reward (answers PAM-OK), and
// keeps what it received. The instructions come from instructions.json next to this file, with
// ${baseUrl} replaced by the server's own base URL.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediationBackend {
	public static final String INSTRUCTIONS_RESOURCE = "backend/instructions.json";

	private final HttpServer server;
	private final String baseUrl;
	private volatile String instructions;
	private volatile int maxAgeSeconds = 600;
	private final List<Map<String, String>> miQueries = new CopyOnWriteArrayList<>();
	private final List<Integer> miStatuses = new CopyOnWriteArrayList<>();
	private final List<String> eventBatches = new CopyOnWriteArrayList<>();
	private final List<Map<String, String>> rewardForms = new CopyOnWriteArrayList<>();

	private MediationBackend() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/mi", this::handleMi);
		server.createContext("/events", this::handleEvents);
		server.createContext("/reward", this::handleReward);
		serve(readResource(INSTRUCTIONS_RESOURCE));
	}

	/** Starts a backend on a free port of 127.0.0.1, serving instructions.json. */
	public static MediationBackend start() throws IOException {
		MediationBackend backend = new MediationBackend();
		backend.server.start();
		return backend;
	}

	public void stop() {
		server.stop(0);
	}

	/** The base URL, without a trailing slash (the SDK's override URL). */
	public String getUrl() {
		return baseUrl;
	}

	/** Serves these instructions from now on (${baseUrl} replaced); null answers /mi with 503, as a backend that is down. */
	public void serve(String json) {
		instructions = json == null ? null : json.replace("${baseUrl}", baseUrl);
	}

	public void setMaxAgeSeconds(int seconds) {
		maxAgeSeconds = seconds;
	}

	/** The query of each /mi request, decoded, in arrival order. */
	public List<Map<String, String>> getMiQueries() {
		return new ArrayList<>(miQueries);
	}

	/** The status answered to each /mi request (200, 304 or 503). */
	public List<Integer> getMiStatuses() {
		return new ArrayList<>(miStatuses);
	}

	/** The body of each event POST: a JSON array of events. */
	public List<String> getEventBatches() {
		return new ArrayList<>(eventBatches);
	}

	/** The decoded form of each reward POST. */
	public List<Map<String, String>> getRewardForms() {
		return new ArrayList<>(rewardForms);
	}

	private void handleMi(HttpExchange exchange) throws IOException {
		miQueries.add(parseForm(exchange.getRequestURI().getRawQuery()));
		String body = instructions;
		if (body == null) {
			miStatuses.add(503);
			respond(exchange, 503, "down");
			return;
		}
		String etag = "\"" + Integer.toHexString(body.hashCode()) + "\"";
		exchange.getResponseHeaders().set("ETag", etag);
		exchange.getResponseHeaders().set("Cache-Control", "public, max-age=" + maxAgeSeconds);
		int status = etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200;
		// kept before answering, so a client that has its answer finds the status here
		miStatuses.add(status);
		respond(exchange, status, status == 304 ? null : body);
	}

	private void handleEvents(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			respond(exchange, 405, "");
			return;
		}
		eventBatches.add(readBody(exchange));
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		respond(exchange, 200, "{\"result\":\"OK\"}");
	}

	private void handleReward(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			respond(exchange, 405, "");
			return;
		}
		rewardForms.add(parseForm(readBody(exchange)));
		respond(exchange, 200, "PAM-OK");
	}

	private static void respond(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		// -1: no body (304)
		exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Decodes "a=1&b=x%20y" into {a=1, b=x y}; a null or empty text gives an empty map. */
	public static Map<String, String> parseForm(String text) throws UnsupportedEncodingException {
		Map<String, String> form = new LinkedHashMap<>();
		if (text == null || text.isEmpty()) {
			return form;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return form;
	}

	/** A class-path resource as UTF-8 text. */
	public static String readResource(String name) throws IOException {
		try (InputStream in = MediationBackend.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null) {
				throw new IOException("missing resource " + name);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}

	/** Runs the backend alone: prints its URL and serves until killed. */
	public static void main(String[] args) throws Exception {
		MediationBackend backend = start();
		System.out.println(backend.getUrl());
		System.out.flush();
		Thread.currentThread().join();
	}
}
