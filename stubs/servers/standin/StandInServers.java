/*
 * Stand-in for the app's five servers (traffic, probe listener, route, search, tiles), all on
 * 127.0.0.1 at a port that its caller chooses. Every answer is computed from the request and the
 * small data files beside this one (roads.txt, places.txt); tiles are plain PNGs, no map is drawn.
 * Run from the project root: java stubs/servers/standin/StandInServers.java 8089
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class StandInServers {

	static final String DATA = "stubs/servers/standin/";
	static final Locale TR = new Locale("tr", "TR");

	/** Every GPSData the listener got, field name to value, in arrival order. */
	public final List<Map<String, String>> probes = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final HttpServer server;
	private final List<String[]> roads = read("roads.txt");
	private final List<String[]> places = read("places.txt");
	private int routeID;

	public static void main(String[] args) throws IOException {
		StandInServers s = new StandInServers(Integer.parseInt(args[0]));
		System.out.println("stand-in servers on http://127.0.0.1:" + s.port() + " (set -Dtrafik.server to it)");
	}

	public StandInServers(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/trafficApi/getTrafficAuto.ashx", e -> answer(e, "application/json", traffic(form(body(e)))));
		server.createContext("/TrafficListener/trafficListenerService.asmx", e -> answer(e, "text/xml; charset=utf-8", listener(e)));
		server.createContext("/mapserver/yb5.ashx", e -> answer(e, "application/json", route(form(e.getRequestURI().getRawQuery()))));
		server.createContext("/yb5.ashx", e -> answer(e, "application/json", search(form(e.getRequestURI().getRawQuery()))));
		server.createContext("/wmsbase/tile21.ashx", e -> answer(e, "image/png", tile(new Color(238, 232, 220), new Color(200, 192, 180))));
		server.createContext("/wmsLabel/tile21.ashx", e -> answer(e, "image/png", tile(new Color(0, 0, 0, 0), new Color(120, 120, 120, 160))));
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Roads with a point in the box X1..X2, Y1..Y2 (longitude, latitude). */
	String traffic(Map<String, String> q) {
		double x1 = num(q, "X1"), x2 = num(q, "X2"), y1 = num(q, "Y1"), y2 = num(q, "Y2");
		StringBuilder sb = new StringBuilder("{\"Features\":{\"Feature\":[");
		for (String[] r : roads) {
			boolean in = false;
			for (String p : r[4].split(", ")) {
				String[] ll = p.split(" ");
				double lng = Double.parseDouble(ll[0]), lat = Double.parseDouble(ll[1]);
				in |= lng >= Math.min(x1, x2) && lng <= Math.max(x1, x2) && lat >= Math.min(y1, y2) && lat <= Math.max(y1, y2);
			}
			if (in) {
				sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"G\":\"LINESTRING (").append(r[4])
						.append(")\",\"H\":\"").append(r[3]).append("\",\"L\":\"").append(r[2]).append("\",\"FC\":\"").append(r[1]).append("\"}");
			}
		}
		return sb.append("]}}").toString();
	}

	/** Keeps the GPSData's fields and answers with how many it holds. */
	String listener(HttpExchange e) throws IOException {
		Map<String, String> probe = new LinkedHashMap<String, String>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Node call = dbf.newDocumentBuilder().parse(e.getRequestBody()).getElementsByTagNameNS("*", "GPSData").item(0);
			for (Node c = call.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c.getNodeType() == Node.ELEMENT_NODE) {
					probe.put(c.getLocalName(), c.getTextContent());
				}
			}
		} catch (Exception ex) {
			throw new IOException(ex);
		}
		probes.add(probe);
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<GPSDataResponse xmlns=\"http://tempuri.org/\"><GPSDataResult>" + probes.size()
				+ "</GPSDataResult></GPSDataResponse></soap:Body></soap:Envelope>";
	}

	/** A path from (x1, y1) to (x2, y2): along the start's latitude, then the target's longitude. */
	synchronized String route(Map<String, String> q) {
		double x1 = num(q, "x1"), y1 = num(q, "y1"), x2 = num(q, "x2"), y2 = num(q, "y2");
		StringBuilder sb = new StringBuilder("{\"routeID\":\"" + (++routeID) + "\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[");
		for (int i = 0; i <= 10; i++) {
			double[] p = i <= 5 ? new double[] { x1 + (x2 - x1) * i / 5, y1 } : new double[] { x2, y1 + (y2 - y1) * (i - 5) / 5 };
			sb.append(i == 0 ? "" : ",").append('[').append(p[0]).append(',').append(p[1]).append(']');
		}
		return sb.append("]}}").toString();
	}

	/** Places whose name holds q, nearest to (x, y) first, at most n. */
	String search(Map<String, String> q) {
		final double x = num(q, "x"), y = num(q, "y");
		String text = q.get("q").toLowerCase(TR);
		List<String[]> found = new ArrayList<String[]>();
		for (String[] p : places) {
			if (p[2].toLowerCase(TR).contains(text)) {
				found.add(p);
			}
		}
		found.sort(Comparator.comparingDouble(p -> Math.hypot(Double.parseDouble(p[4]) - x, Double.parseDouble(p[5]) - y)));
		StringBuilder sb = new StringBuilder("[");
		for (String[] p : found.subList(0, Math.min(found.size(), (int) num(q, "n")))) {
			sb.append(sb.length() == 1 ? "" : ",").append(String.format(Locale.ROOT,
					"{\"AdminID\":\"%s\",\"F\":\"%s\",\"Name\":\"%s\",\"ObjectID\":\"%s\",\"Long\":%s,\"Lat\":%s,\"O1Name\":\"%s\",\"O8Name\":\"%s\",\"O9Name\":\"%s\"}",
					(Object[]) p));
		}
		return sb.append(']').toString();
	}

	/** A 256 px tile in one colour with a frame, so tiles show where they join. */
	static byte[] tile(Color fill, Color frame) throws IOException {
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setBackground(fill);
		g.clearRect(0, 0, 256, 256);
		g.setColor(frame);
		g.drawRect(0, 0, 255, 255);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void answer(HttpExchange e, String type, Object body) throws IOException {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		e.getResponseHeaders().set("Content-Type", type);
		e.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = e.getResponseBody()) {
			os.write(bytes);
		}
	}

	static String body(HttpExchange e) throws IOException {
		return new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : s == null ? new String[0] : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	static double num(Map<String, String> q, String key) {
		return Double.parseDouble(q.get(key));
	}

	static List<String[]> read(String file) {
		List<String[]> rows = new ArrayList<String[]>();
		try {
			for (String line : Files.readAllLines(Paths.get(DATA + file), StandardCharsets.UTF_8)) {
				if (!line.startsWith("#") && !line.isEmpty()) {
					rows.add(line.split(";"));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return rows;
	}
}
