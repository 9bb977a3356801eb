package com.lanveria.boyaaad.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A plain stand-in for the SDK's ad server, for tests and the example; it is not the real service.
 * It answers the SDK's requests (wire format in README.md) from a JSON data file, checks their
 * app key and signature, serves the files in the data file's www/ folder, and records what it got.
 * Settings: system properties {@code adserver.port} (default 0: any free port) and
 * {@code adserver.data} (default {@code stubs/ads.json}). The text {@code {base}} in the data file
 * stands for this server's base url.
 */
public class AdServerStub {

	private static final List<String> API = Arrays.asList("app/get", "ad/get", "ad/commend/get", "ad/get/hybrid",
			"ad/get/special", "ad/get/inspired", "ad/event/receive", "ad/device/install", "ad/inspired/receive");

	private final ServerSocket socket;
	private final String base;
	private final File www;
	private final Map<String, Object> data;
	private volatile int goldStatus;
	private final List<String> paths = new ArrayList<String>();
	private final Map<String, List<Map<String, String>>> received = new LinkedHashMap<String, List<Map<String, String>>>();

	/** Starts a server with the settings from the system properties. */
	public static AdServerStub start() throws IOException {
		return start(System.getProperty("adserver.data", "stubs/ads.json"),
				Integer.parseInt(System.getProperty("adserver.port", "0")));
	}

	/** Starts a server on 127.0.0.1:port (0: any free port) answering from the data file. */
	public static AdServerStub start(String dataPath, int port) throws IOException {
		return new AdServerStub(new File(dataPath), port);
	}

	@SuppressWarnings("unchecked")
	private AdServerStub(File dataFile, int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		base = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		www = new File(dataFile.getAbsoluteFile().getParentFile(), "www");
		String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
		data = (Map<String, Object>) new Json(text.replace("{base}", base)).value();
		goldStatus = ((Number) data.get("gold_status")).intValue();
		Thread t = new Thread(this::acceptLoop, "AdServerStub");
		t.setDaemon(true);
		t.start();
	}

	/** http://127.0.0.1:PORT/ */
	public String baseUrl() {
		return base;
	}

	public void stop() throws IOException {
		socket.close();
	}

	/** What POST ad/inspired/receive answers: 1 granted, 0 refused, 9 server failure. */
	public void setGoldStatus(int status) {
		goldStatus = status;
	}

	/** The paths requested so far, in order, without leading or doubled slashes ("ad/get", "www/a.png"). */
	public synchronized List<String> paths() {
		return new ArrayList<String>(paths);
	}

	/** The decoded parameters of each request received on the path ("ad/event/receive", …). */
	public synchronized List<Map<String, String>> received(String path) {
		List<Map<String, String>> list = received.get(path);
		return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
	}

	private void acceptLoop() {
		while (!socket.isClosed()) {
			try {
				final Socket s = socket.accept();
				Thread t = new Thread(() -> serve(s), "AdServerStub-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket s) {
		try (Socket c = s) {
			if (socket.isClosed()) {
				return; // accepted while stop() was closing: answered by nobody
			}
			c.setSoTimeout(10000);
			InputStream in = c.getInputStream();
			String requestLine = readLine(in);
			int contentLength = 0;
			for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
				if (h.toLowerCase().startsWith("content-length:")) {
					contentLength = Integer.parseInt(h.substring(15).trim());
				}
			}
			byte[] body = in.readNBytes(contentLength);
			String[] parts = requestLine.split(" ");
			String target = parts[1];
			int q = target.indexOf('?');
			String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/+", "/").replaceFirst("^/", "");
			Map<String, String> params = new LinkedHashMap<String, String>();
			if (q >= 0) {
				parseForm(target.substring(q + 1), params);
			}
			parseForm(new String(body, StandardCharsets.UTF_8), params);
			synchronized (this) {
				paths.add(path);
				received.computeIfAbsent(path, k -> new ArrayList<Map<String, String>>()).add(params);
			}
			if (path.startsWith("www/")) {
				serveFile(c.getOutputStream(), path.substring(4));
			} else {
				Object answer = answer(path, params);
				if (answer == null) {
					write(c.getOutputStream(), 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					write(c.getOutputStream(), 200, "application/json; charset=utf-8",
							Json.write(answer).getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (Exception e) {
			// a broken request: drop the connection
		}
	}

	@SuppressWarnings("unchecked")
	private Object answer(String path, Map<String, String> params) throws Exception {
		if (!API.contains(path)) {
			return null;
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		if (!signed(params)) {
			answer.put("status", 0);
			return answer;
		}
		answer.put("status", 1);
		switch (path) {
		case "app/get":
			Map<String, Object> init = new LinkedHashMap<String, Object>((Map<String, Object>) data.get("init"));
			init.put("server_time", System.currentTimeMillis());
			answer.put("data", init);
			break;
		case "ad/get":
			Map<String, Object> ads = (Map<String, Object>) data.get("ads");
			Map<String, Object> asked = new LinkedHashMap<String, Object>();
			for (Object code : (List<Object>) new Json(params.get("ad_type")).value()) {
				if (ads.containsKey(code)) {
					asked.put((String) code, ads.get(code));
				}
			}
			answer.put("data", asked);
			break;
		case "ad/commend/get":
			answer.put("data", data.get("commend"));
			break;
		case "ad/get/hybrid":
			answer.put("data", data.get("hybrid"));
			break;
		case "ad/get/special":
			answer.put("data", data.get("special"));
			break;
		case "ad/get/inspired":
			answer.put("data", data.get("inspired"));
			break;
		case "ad/event/receive":
		case "ad/device/install":
			break;
		case "ad/inspired/receive":
			answer.put("status", goldStatus);
			break;
		}
		return answer;
	}

	/** The app key and sn as RequestConfig.createApi / createPostApi make them. */
	private boolean signed(Map<String, String> params) throws Exception {
		if (!data.get("app_key").equals(params.get("app_key")) || params.get("sn") == null) {
			return false;
		}
		StringBuilder plain = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			if (!e.getKey().equals("sn")) {
				plain.append(plain.length() == 0 ? "" : "&").append(e.getKey()).append("=").append(e.getValue());
			}
		}
		String signed = URLEncoder.encode(plain.toString(), "UTF-8") + "," + data.get("app_secret");
		StringBuilder sn = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8))) {
			sn.append(String.format("%02x", b & 0xff));
		}
		return sn.toString().equalsIgnoreCase(params.get("sn"));
	}

	private void serveFile(OutputStream out, String name) throws IOException {
		File f = new File(www, name);
		if (name.contains("/") || name.contains("..") || !f.isFile()) {
			write(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = name.endsWith(".png") ? "image/png"
				: name.endsWith(".html") ? "text/html; charset=utf-8"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		write(out, 200, type, Files.readAllBytes(f.toPath()));
	}

	private static void write(OutputStream out, int code, String type, byte[] body) throws IOException {
		String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	/** Adds the decoded pairs of "k=v&k=v"; a value that does not decode is kept raw. */
	private static void parseForm(String form, Map<String, String> params) {
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		return b == -1 && line.size() == 0 ? null : new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	/** A minimal JSON reader (to Map, List, String, Long, Double, Boolean, null) and writer. */
	static class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				i++;
				for (skip(); s.charAt(i) != '}'; skip()) {
					String key = string();
					skip();
					i++; // ':'
					map.put(key, value());
					skip();
					if (s.charAt(i) == ',') {
						i++;
					}
				}
				i++;
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<Object>();
				i++;
				for (skip(); s.charAt(i) != ']'; skip()) {
					list.add(value());
					skip();
					if (s.charAt(i) == ',') {
						i++;
					}
				}
				i++;
				return list;
			}
			if (c == '"') {
				return string();
			}
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			String word = s.substring(start, i);
			if (word.equals("true") || word.equals("false")) {
				return Boolean.valueOf(word);
			}
			if (word.equals("null")) {
				return null;
			}
			return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
		}

		private String string() {
			StringBuilder b = new StringBuilder();
			i++; // opening quote
			for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
					case 'n': b.append('\n'); break;
					case 't': b.append('\t'); break;
					case 'r': b.append('\r'); break;
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: b.append(e);
					}
				} else {
					b.append(c);
				}
			}
			return b.toString();
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		@SuppressWarnings("unchecked")
		static String write(Object v) {
			StringBuilder b = new StringBuilder();
			if (v instanceof Map) {
				b.append('{');
				for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
					b.append(b.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
				}
				b.append('}');
			} else if (v instanceof List) {
				b.append('[');
				for (Object o : (List<Object>) v) {
					b.append(b.length() > 1 ? "," : "").append(write(o));
				}
				b.append(']');
			} else if (v instanceof String) {
				b.append('"');
				for (char c : ((String) v).toCharArray()) {
					if (c == '"' || c == '\\') {
						b.append('\\').append(c);
					} else if (c < 0x20) {
						b.append(String.format("\\u%04x", (int) c));
					} else {
						b.append(c);
					}
				}
				b.append('"');
			} else {
				b.append(v);
			}
			return b.toString();
		}
	}
}
