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
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class Osm2poServiceTest {

	private static int port;
	private static Map<String, double[]> edges = new HashMap<String, double[]>(); // id -> osm_id, source, target, km, kmh

	@BeforeClass
	public static void serve() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Config config = new Config(new String[] {"src/test/resources/map.osm", "prefix=natsp", "dir=target/natsp",
				"service.port=" + port});
		Converter.convert(config);
		NativeBuilder.build(config);
		NativeZoBuilder.build(config);
		new Osm2poService().startService(config);
		try (Connection con = Utils.openDbConnection(config)) {
			ResultSet rs = con.createStatement().executeQuery("SELECT id, osm_id, source, target, km, kmh FROM natsp_topo");
			while (rs.next()) {
				edges.put(rs.getString(1), new double[] {rs.getInt(2), rs.getInt(3), rs.getInt(4), rs.getDouble(5), rs.getDouble(6)});
			}
		}
	}

	private static String get(String query) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/route?" + query).openConnection();
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		return con.getResponseCode() + " " + new String(in.readAllBytes(), "UTF-8");
	}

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
		double[] e = edges.values().stream().filter(v -> v[0] == 102).findFirst().get();
		assertTrue(response, response.startsWith("200 {\"source\":" + (int) e[1] + ",\"target\":" + (int) e[2] + ","));
		assertEquals("102", osmIds(response));
		Matcher m = Pattern.compile("\"km\":(.*),\"hours\":(.*),").matcher(response);
		assertTrue(m.find());
		assertEquals(e[3], Double.parseDouble(m.group(1)), 1e-6);
		assertEquals(e[3] / e[4], Double.parseDouble(m.group(2)), 1e-6);
	}

	@Test
	public void onewayDetourAndErrors() throws Exception {
		assertEquals("103 101", osmIds(get("source=52.505,12.995&target=52.5,12.995")));
		assertTrue(get("source=52.505,12.995").startsWith("400 "));
		assertTrue(get("source=52.505,12.995&target=52.5;12.995").startsWith("400 "));
		// the car train 107 is an island
		assertTrue(get("source=52.4975,13.002&target=52.5,12.99").startsWith("404 "));
	}
}
