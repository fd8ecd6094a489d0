// Stands in for the rewards game server: POST /widgetData?appKey= answers the user's widget data
// (the app's config, exchange rate and promotions with the user's status) from rewards-user.json,
// times relative to now, config.trUrl and config.cdnWebsiteUrl pointing back at this server;
// POST /tr/getUserInfo answers an account's balances (resultCode 0, or 1 for an unknown account);
// POST /instrument keeps each data-warehouse event; GET /widget/ serves the popup's page.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardsBackend {
	public static final String DATA_RESOURCE = "backend/rewards-user.json";
	public static final String PAGE_RESOURCE = "backend/rewards-widget.html";
	private static final List<String> TIME_KEYS = Arrays.asList("timestamp", "expiration", "startTime", "endTime",
			"statusExpiration", "statusPointsExpiration", "lastStatusChangeTime");

	/** One request as received. */
	public static final class Request {
		public final String method, path, query, body;

		Request(String method, String path, String query, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final String baseUrl;
	private final JSONObject data;
	private final String page;
	private final List<Request> requests = new CopyOnWriteArrayList<>();
	private final List<JSONObject> events = new CopyOnWriteArrayList<>();
	private final AtomicInteger widgetDataCount = new AtomicInteger();
	private volatile int statusChangeAfter = Integer.MAX_VALUE;
	private volatile boolean withoutStatus;

	private RewardsBackend() throws IOException, JSONException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		data = new JSONObject(MediationBackend.readResource(DATA_RESOURCE));
		page = MediationBackend.readResource(PAGE_RESOURCE);
		server.createContext("/widgetData", this::handleWidgetData);
		server.createContext("/tr/getUserInfo", this::handleGetUserInfo);
		server.createContext("/instrument", this::handleInstrument);
		server.createContext("/widget/", this::handlePage);
	}

	/** Starts a backend on a free port of 127.0.0.1. Stop it to have a backend that is down. */
	public static RewardsBackend start() throws IOException, JSONException {
		RewardsBackend backend = new RewardsBackend();
		backend.server.start();
		return backend;
	}

	public void stop() {
		server.stop(0);
	}

	/** The base URL, without a trailing slash (the SDK's oneRewardUrl). */
	public String getUrl() {
		return baseUrl;
	}

	/** The user's record carries its statusChangeEvent from widgetData request n + 1 on. */
	public void setStatusChangeAfter(int n) {
		statusChangeAfter = n;
	}

	/** Answers widgetData without the required "status". */
	public void setWithoutStatus(boolean without) {
		withoutStatus = without;
	}

	/** Every request in arrival order. */
	public List<Request> getRequests() {
		return new ArrayList<>(requests);
	}

	/** The requests to one path, e.g. "/widgetData". */
	public List<Request> getRequests(String path) {
		List<Request> list = new ArrayList<>();
		for (Request request : requests) {
			if (request.path.equals(path)) {
				list.add(request);
			}
		}
		return list;
	}

	/** The body of each /instrument POST. */
	public List<JSONObject> getEvents() {
		return new ArrayList<>(events);
	}

	private Request receive(HttpExchange exchange) throws IOException {
		String body;
		try (java.io.InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
				exchange.getRequestURI().getRawQuery(), body);
		requests.add(request);
		return request;
	}

	private void handleWidgetData(HttpExchange exchange) throws IOException {
		Request request = receive(exchange);
		int count = widgetDataCount.incrementAndGet();
		try {
			JSONObject user = data.getJSONObject("users").optJSONObject(new JSONObject(request.body).optString("userId"));
			if (user == null) {
				respond(exchange, 404, "");
				return;
			}
			JSONObject answer = new JSONObject(data.getJSONObject("app").toString());
			for (Iterator<String> it = user.keys(); it.hasNext(); ) {
				String key = it.next();
				if (!key.equals("statusChangeEvent") || count > statusChangeAfter) {
					answer.put(key, user.get(key));
				}
			}
			answer.getJSONObject("config").put("trUrl", baseUrl + "/tr").put("cdnWebsiteUrl", baseUrl + "/widget/");
			if (withoutStatus) {
				answer.remove("status");
			}
			respond(exchange, 200, fromNow(new JSONObject(answer.toString()), System.currentTimeMillis() / 1000).toString());
		} catch (JSONException e) {
			respond(exchange, 400, String.valueOf(e.getMessage()));
		}
	}

	private void handleGetUserInfo(HttpExchange exchange) throws IOException {
		Request request = receive(exchange);
		try {
			String accountId = new JSONObject(request.body).getJSONObject("body").getString("accountId");
			JSONObject account = data.getJSONObject("accounts").optJSONObject(accountId);
			JSONObject header = new JSONObject().put("resultCode", account == null ? 1 : 0)
					.put("resultMessage", account == null ? "Unknown account " + accountId : "OK");
			JSONObject answer = new JSONObject().put("header", header);
			if (account != null) {
				answer.put("body", account);
			}
			respond(exchange, 200, answer.toString());
		} catch (JSONException e) {
			respond(exchange, 400, String.valueOf(e.getMessage()));
		}
	}

	private void handleInstrument(HttpExchange exchange) throws IOException {
		Request request = receive(exchange);
		try {
			events.add(new JSONObject(request.body));
			respond(exchange, 200, "{}");
		} catch (JSONException e) {
			respond(exchange, 400, String.valueOf(e.getMessage()));
		}
	}

	private void handlePage(HttpExchange exchange) throws IOException {
		Request request = receive(exchange);
		boolean found = "GET".equals(request.method)
				&& (request.path.equals("/widget/") || request.path.equals("/widget/index.html"));
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		respond(exchange, found ? 200 : 404, found ? page : "");
	}

	/** Adds now to every time key, at any depth. */
	private static JSONObject fromNow(JSONObject object, long now) throws JSONException {
		for (Iterator<String> it = object.keys(); it.hasNext(); ) {
			String key = it.next();
			Object value = object.get(key);
			if (TIME_KEYS.contains(key) && value instanceof Number) {
				object.put(key, now + ((Number) value).longValue());
			} else if (value instanceof JSONObject) {
				fromNow((JSONObject) value, now);
			} else if (value instanceof JSONArray) {
				for (int i = 0; i < ((JSONArray) value).length(); i++) {
					fromNow(((JSONArray) value).getJSONObject(i), now);
				}
			}
		}
		return object;
	}

	private static void respond(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Runs the backend alone: prints its URL and serves until killed. */
	public static void main(String[] args) throws Exception {
		RewardsBackend backend = start();
		System.out.println(backend.getUrl());
		System.out.flush();
		Thread.currentThread().join();
	}
}
