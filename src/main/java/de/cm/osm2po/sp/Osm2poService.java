/*
 * Serves shortest-time routes over HTTP, using the ways and vertex files written for dir and
 * prefix. startService first loads the way records into an adjacency map keyed by source vertex
 * and all vertices into a list, and only then starts the server, so handle reads both and loads
 * nothing itself. For each request, snap maps the two points to their nearest vertices, and route
 * runs Dijkstra over the adjacency map and builds the JSON answer.
 */
package de.cm.osm2po.sp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import de.cm.osm2po.Config;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.natives.NativeCursor;
import de.cm.osm2po.natives.NativeFileCursor;
import de.cm.osm2po.natives.NativeWayRecord;
import de.cm.osm2po.statics.FileNames;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * cmd=serve: loads the ways and vertex files of dir/prefix and answers
 * GET /route?source=LAT,LON&amp;target=LAT,LON on service.port with the fastest path (km/kmh).
 */
public class Osm2poService {

	/**
	 * Records are directed, so a path can only use a record from its sourceId to its targetId.
	 */
	private Map<Integer, List<NativeWayRecord>> adjacency = new HashMap<Integer, List<NativeWayRecord>>();
	private List<Node> vertices = new ArrayList<Node>();

	public void startService(Config config) throws Exception {
		NativeCursor in = new NativeFileCursor();
		in.open(NativeWayRecord.class, FileNames.getWaysFile(config.getDir(), config.getPrefix()), false, 64);
		in.readHeader();
		while (!in.isEof()) {
			NativeWayRecord rec = (NativeWayRecord) in.read();
			// Records whose sourceId is Integer.MAX_VALUE are read but never added, so no route
			// leaves along them.
			if (rec.sourceId != Integer.MAX_VALUE) {
				adjacency.computeIfAbsent(rec.sourceId, k -> new ArrayList<NativeWayRecord>()).add(rec);
			}
		}
		in.close();
		// The same cursor is reopened for the vertex file once the ways file is closed; the
		// vertices keep file order, which for buildzo output is zOrder.
		in.open(Node.class, FileNames.getVerticesFile(config.getDir(), config.getPrefix()), false, 64);
		in.readHeader();
		while (!in.isEof()) {
			vertices.add((Node) in.read());
		}
		in.close();

		// The port defaults to 8888; a backlog of 0 lets the system choose the queue length.
		int port = Integer.parseInt(config.getProps().getProperty("service.port", "8888"));
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/route", this::handle);
		server.start();
		System.out.println("Service listening on http://localhost:" + port + "/route?source=LAT,LON&target=LAT,LON");
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		// The raw query is split on & and on the first =, so values stay URL-encoded until snap
		// decodes them. A repeated key keeps its last value, and a key without = maps to an empty
		// string.
		for (String param : null == query ? new String[0] : query.split("&")) {
			String[] kv = param.split("=", 2);
			params.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		Node source = snap(params.get("source"));
		Node target = snap(params.get("target"));
		int status = 200;
		String body;
		if (null == source || null == target) {
			status = 400;
			body = "{\"error\":\"source and target must be given as LAT,LON\"}";
		} else {
			// Vertex ids are narrowed to int to match the adjacency keys and the record ids.
			body = route((int) source.getId(), (int) target.getId());
			if (null == body) {
				status = 404;
				body = "{\"error\":\"no path\"}";
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	/**
	 * The vertex nearest to the URL-encoded "LAT,LON", null if the point is missing or malformed.
	 */
	private Node snap(String latLon) {
		Node point;
		try {
			String[] parts = URLDecoder.decode(latLon, StandardCharsets.UTF_8).split(",");
			// The input is LAT,LON but Node takes longitude first. A missing value, a single part
			// or a non-number throws here and yields null.
			point = new Node(Double.parseDouble(parts[1]), Double.parseDouble(parts[0]));
		} catch (Exception e) {
			return null;
		}
		Node best = null;
		double bestDist = Double.MAX_VALUE;
		// Longitude differences are scaled by the cosine of the query latitude so that squared
		// distances compare in similar units; at latitude 52.5 one degree of longitude counts as
		// about 0.61 degrees of latitude.
		double cos = Math.cos(Math.toRadians(point.getLat()));
		// This is a linear scan over every vertex; an empty list leaves best null, which handle
		// answers with 400.
		for (Node v : vertices) {
			double dLat = v.getLat() - point.getLat();
			double dLon = (v.getLon() - point.getLon()) * cos;
			double dist = dLat * dLat + dLon * dLon;
			if (dist < bestDist) {
				bestDist = dist;
				best = v;
			}
		}
		return best;
	}

	/**
	 * Dijkstra with cost km/kmh; the JSON answer, or null when target cannot be reached.
	 */
	private String route(int source, int target) {
		Map<Integer, Double> hours = new HashMap<Integer, Double>();
		Map<Integer, NativeWayRecord> via = new HashMap<Integer, NativeWayRecord>();
		// Entries are {hours, vertex} pairs ordered by hours; a vertex may be queued several
		// times.
		PriorityQueue<double[]> queue = new PriorityQueue<double[]>((a, b) -> Double.compare(a[0], b[0]));
		hours.put(source, 0.0);
		queue.add(new double[] {0, source});
		while (!queue.isEmpty()) {
			double[] entry = queue.poll();
			int vertex = (int) entry[1];
			// Skips stale entries that were queued before a shorter time to the same vertex was
			// found.
			if (entry[0] > hours.get(vertex)) continue;
			// Stopping when target is polled is enough, because its time can no longer drop.
			if (vertex == target) break;
			for (NativeWayRecord rec : adjacency.getOrDefault(vertex, Collections.emptyList())) {
				// The cost is travel time, e.g. 0.556 km at 50 km/h adds 0.01112 hours.
				double h = entry[0] + rec.km / rec.kmh;
				Double old = hours.get(rec.targetId);
				if (null == old || h < old) {
					hours.put(rec.targetId, h);
					via.put(rec.targetId, rec);
					queue.add(new double[] {h, rec.targetId});
				}
			}
		}
		// Target was never given a time, so no path exists.
		if (!hours.containsKey(target)) return null;
		List<Integer> edges = new ArrayList<Integer>();
		double km = 0;
		// Walks the via records back from target to source, inserting at the front so that edges
		// run in travel order. When source equals target the loop is skipped, giving km 0, hours
		// 0.0 and no edges.
		for (int v = target; v != source; v = via.get(v).sourceId) {
			edges.add(0, via.get(v).id);
			km += via.get(v).km;
		}
		// Spaces are removed from the list text, so the edges print as [3,7] instead of [3, 7].
		return "{\"source\":" + source + ",\"target\":" + target + ",\"km\":" + km
				+ ",\"hours\":" + hours.get(target) + ",\"edges\":" + edges.toString().replace(" ", "") + "}";
	}
}
