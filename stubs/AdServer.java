/*
 * Stand-in for the Mobile159 ad server. The real server is an ad service and is not rebuilt:
 * this plain program on the JDK's own com.sun.net.httpserver, bound to 127.0.0.1 only, answers
 * the form posts of Utils.doPost (getMID, getAllAppPage, getAd, clickAd) as the library reads
 * them, and serves the default-ad image and the pages of URL ads.
 *
 * Run on its own: java stubs/AdServer.java [port [refreshSeconds [closeSeconds [slots]]]]
 * (defaults 8159, 5, 5, banner1,list1,full1,urlbanner1); point the library at it with the
 * system property mobile159.url=http://127.0.0.1:<port>/ads/
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class AdServer {
	/** One request as it came in: its endpoint, its form fields and the answer it got. */
	public record Request(String endpoint, Map<String, String> fields, String answer) {
		public String get(String key) {
			return fields.get(key);
		}
	}

	private final HttpServer server;
	private final String base;
	private final int refreshSeconds;
	private final int closeSeconds;
	private final List<String> slots;
	private final byte[] defaultJpeg;
	private final Map<String, Integer> midOfDid = new HashMap<String, Integer>();
	private final Map<Integer, String> slotOfAd = new HashMap<Integer, String>();
	private final List<Request> requests = new ArrayList<Request>();

	public AdServer(int port, int refreshSeconds, int closeSeconds, String slots) throws IOException {
		this.refreshSeconds = refreshSeconds;
		this.closeSeconds = closeSeconds;
		this.slots = Arrays.asList(slots.split(","));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(32, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		defaultJpeg = jpeg.toByteArray();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/ads/";
		server.createContext("/ads/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		AdServer s = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8159,
				args.length > 1 ? Integer.parseInt(args[1]) : 5,
				args.length > 2 ? Integer.parseInt(args[2]) : 5,
				args.length > 3 ? args[3] : "banner1,list1,full1,urlbanner1");
		System.out.println("stand-in ad server at " + s.url());
	}

	/** The address for the mobile159.url setting. */
	public String url() {
		return base;
	}

	public void stop() {
		server.stop(0);
	}

	/** The requests made so far to an endpoint, oldest first. */
	public synchronized List<Request> requests(String endpoint) {
		List<Request> list = new ArrayList<Request>();
		for (Request r : requests)
			if (r.endpoint.equals(endpoint))
				list.add(r);
		return list;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String endpoint = ex.getRequestURI().getPath().substring("/ads/".length());
		byte[] body = ex.getRequestBody().readAllBytes();
		if (endpoint.equals("default.jpg")) {
			send(ex, 200, "image/jpeg", defaultJpeg);
			return;
		}
		if (endpoint.equals("ad")) { // the page of a URL ad, ad?id=N
			String id = String.valueOf(ex.getRequestURI().getQuery()).replace("id=", "");
			send(ex, 200, "text/html", html("ad " + id + " slot=" + slotOfAd.get(parseInt(id))).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> f = new LinkedHashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				f.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		String answer;
		switch (endpoint) {
		case "getMID":
			answer = getMID(f);
			break;
		case "getAllAppPage":
			answer = knownMid(f) ? refreshSeconds + ",3,1,320,50,2,300,250,3,320,50" : "-1";
			break;
		case "getAd":
			answer = getAd(f);
			break;
		case "clickAd":
			answer = slotOfAd.containsKey(parseInt(f.get("adid"))) ? "1" : "-1";
			break;
		default:
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		requests.add(new Request(endpoint, f, answer));
		System.out.println("[AdServer] " + endpoint + " " + f + " -> " + answer);
		send(ex, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
	}

	private String getMID(Map<String, String> f) {
		String app = f.get("app");
		if (app == null || app.isEmpty())
			return "-2";
		Integer mid = midOfDid.get(f.get("did"));
		if (mid == null) {
			mid = midOfDid.size() + 1;
			midOfDid.put(f.get("did"), mid);
		}
		return mid + "," + base + "default.jpg";
	}

	private boolean knownMid(Map<String, String> f) {
		return midOfDid.containsValue(parseInt(f.get("mid")));
	}

	private String getAd(Map<String, String> f) {
		String pid = f.get("pid");
		if (!knownMid(f))
			return "-1";
		if (pid == null || pid.isEmpty())
			return "-2";
		if (!slots.contains(pid))
			return "-3";
		int id = slotOfAd.size() + 1;
		slotOfAd.put(id, pid);
		boolean url = pid.startsWith("url");
		String c = url ? base + "ad?id=" + id
				: html("ad " + id + " slot=" + pid + " pt=" + f.get("pt") + " demo=" + f.get("demo") + " lat=" + f.get("lat") + " lng=" + f.get("lng"));
		return "{\"id\":\"" + id + "\",\"t\":\"" + (url ? "u" : "c") + "\",\"c\":\"" + c + "\",\"s\":\"" + closeSeconds + "\"}";
	}

	/** HTML that names the ad; no double quotes, so it sits in a JSON string as it is. */
	private static String html(String text) {
		return "<html><body>" + text + "</body></html>";
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
