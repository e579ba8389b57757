/*
 * Runs the route service end to end: each serve call converts an OSM file, builds the way and
 * vertex native files, and starts Osm2poService on a free port. Tests then send /route requests
 * over HTTP and check the JSON against the topo table. The class setup serves the sample map and
 * loads its edges for lookups; the grid test serves a generated map of its own on another port.
 */
package de.cm.osm2po.sp;

import static org.junit.Assert.*;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.Converter;
import de.cm.osm2po.natives.NativeBuilder;
import de.cm.osm2po.natives.NativeZoBuilder;
import de.cm.osm2po.statics.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.Connection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class Osm2poServiceTest {

	/**
	 * Port of the sample-map service.
	 */
	private static int port;
	private static Map<String, double[]> edges = new HashMap<String, double[]>(); // id -> osm_id, source, target, km, kmh

	/** Converts the file, builds both native files and serves them on a free port; the run's config. */
	private static Config serve(String file, String prefix) throws Exception {
		int free;
		// Port 0 lets the system pick a free port, which is released before the service binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			free = s.getLocalPort();
		}
		Config config = new Config(new String[] {file, "prefix=" + prefix, "dir=target/" + prefix, "service.port=" + free});
		Converter.convert(config);
		NativeBuilder.build(config);
		NativeZoBuilder.build(config);
		new Osm2poService().startService(config);
		return config;
	}

	@BeforeClass
	public static void serve() throws Exception {
		Config config = serve("src/test/resources/map.osm", "natsp");
		port = Integer.parseInt(config.getProps().getProperty("service.port"));
		try (Connection con = Utils.openDbConnection(config)) {
			ResultSet rs = con.createStatement().executeQuery("SELECT id, osm_id, source, target, km, kmh FROM natsp_topo");
			while (rs.next()) {
				edges.put(rs.getString(1), new double[] {rs.getInt(2), rs.getInt(3), rs.getInt(4), rs.getDouble(5), rs.getDouble(6)});
			}
		}
	}

	/**
	 * Returns the status code, a space and the body, read from the error stream for codes of 400
	 * and above.
	 */
	private static String get(String query) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/route?" + query).openConnection();
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		return con.getResponseCode() + " " + new String(in.readAllBytes(), "UTF-8");
	}

	/**
	 * Maps each edge id in the response's edges array to its osm_id and joins them with spaces.
	 */
	private static String osmIds(String response) {
		Matcher m = Pattern.compile("\"edges\":\\[(.*)\\]").matcher(response);
		assertTrue(response, m.find());
		String ids = "";
		for (String id : m.group(1).split(",")) ids += " " + (int) edges.get(id)[0];
		return ids.trim();
	}

	@Test
	public void routeSnapsToNearestVertices() throws Exception {
		// beside n2 and n5, the ends of the oneway 102
		String response = get("source=52.5001%2C12.9952&target=52.5048,12.9949");
		// Topo row of the way whose osm_id is 102.
		double[] e = edges.values().stream().filter(v -> v[0] == 102).findFirst().get();
		assertTrue(response, response.startsWith("200 {\"source\":" + (int) e[1] + ",\"target\":" + (int) e[2] + ","));
		assertEquals("102", osmIds(response));
		Matcher m = Pattern.compile("\"km\":(.*),\"hours\":(.*),").matcher(response);
		assertTrue(m.find());
		// Hours are expected to equal km divided by km/h.
		assertEquals(e[3], Double.parseDouble(m.group(1)), 1e-6);
		assertEquals(e[3] / e[4], Double.parseDouble(m.group(2)), 1e-6);
	}

	@Test
	public void snapsToNearestVertexAcrossZOrderJump() throws Exception {
		// a 30x30 grid of streets 0.001 degrees apart across lon 13.4217728 (2^27 in 1e-7), where the Z-order jumps
		StringBuilder osm = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n");
		// Node i+1 sits at row i / 30 and column i % 30, spaced 0.001 degrees from lat 52.485 and
		// lon 13.407.
		for (int i = 0; i < 900; i++) {
			osm.append("<node id='" + (i + 1) + "' lat='" + (52485 + i / 30) / 1000.0 + "' lon='" + (13407 + i % 30) / 1000.0 + "'/>\n");
		}
		// Way 1000+k runs along row k and way 2000+k along column k, so rows and columns share a
		// node at every crossing.
		for (int k = 0; k < 30; k++) {
			String row = "", column = "";
			for (int j = 0; j < 30; j++) {
				row += "<nd ref='" + (k * 30 + j + 1) + "'/>";
				column += "<nd ref='" + (j * 30 + k + 1) + "'/>";
			}
			osm.append("<way id='" + (1000 + k) + "'>" + row + "<tag k='highway' v='residential'/></way>\n");
			osm.append("<way id='" + (2000 + k) + "'>" + column + "<tag k='highway' v='residential'/></way>\n");
		}
		Files.createDirectories(Paths.get("target/natgrid"));
		Files.writeString(Paths.get("target/natgrid/grid.osm"), osm + "</osm>\n");
		Config config = serve("target/natgrid/grid.osm", "natgrid");
		String route = "http://localhost:" + config.getProps().getProperty("service.port") + "/route?source=";
		List<double[]> vertices = new ArrayList<double[]>(); // id, lat, lon
		try (Connection con = Utils.openDbConnection(config)) {
			ResultSet rs = con.createStatement().executeQuery("SELECT source, y1, x1 FROM natgrid_topo UNION SELECT target, y2, x2 FROM natgrid_topo");
			while (rs.next()) vertices.add(new double[] {rs.getInt(1), rs.getDouble(2), rs.getDouble(3)});
		}
		// The fixed seed keeps the 300 sample points the same on each run.
		Random random = new Random(1);
		for (int i = 0; i < 300; i++) {
			// Points fall inside the grid's 0.029 degree span.
			double lat = 52.485 + random.nextDouble() * 0.029, lon = 13.407 + random.nextDouble() * 0.029;
			// Scaling lon differences by cos(lat) approximates ground distance; the vertex nearest
			// by this measure is the expected snap.
			double cos = Math.cos(Math.toRadians(lat));
			double[] nearest = vertices.stream().min(Comparator.comparingDouble(
					v -> (v[1] - lat) * (v[1] - lat) + (v[2] - lon) * cos * (v[2] - lon) * cos)).get();
			String point = lat + "," + lon;
			// Source and target are the same point, so only the snapped source id is checked.
			HttpURLConnection con = (HttpURLConnection) new URL(route + point + "&target=" + point).openConnection();
			con.setRequestProperty("Connection", "close"); // a kept-alive connection took some 40 ms a request here
			String response = new String(con.getInputStream().readAllBytes(), "UTF-8");
			assertTrue(point + " " + response, response.startsWith("{\"source\":" + (int) nearest[0] + ","));
		}
	}

	@Test
	public void onewayDetourAndErrors() throws Exception {
		// Going from the north end back south, the route is expected to avoid the oneway 102 and
		// run over 103, then 101.
		assertEquals("103 101", osmIds(get("source=52.505,12.995&target=52.5,12.995")));
		// A request without a target gives status 400.
		assertTrue(get("source=52.505,12.995").startsWith("400 "));
		// A semicolon instead of a comma inside a point gives status 400.
		assertTrue(get("source=52.505,12.995&target=52.5;12.995").startsWith("400 "));
		// the car train 107 is an island
		assertTrue(get("source=52.4975,13.002&target=52.5,12.99").startsWith("404 "));
	}
}
