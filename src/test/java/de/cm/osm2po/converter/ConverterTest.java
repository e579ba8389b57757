/*
 * Converts a small OSM map and checks the resulting _topo table in the database named by the
 * default configuration. convertOnce builds prefix cvt before any test runs. The other tests
 * convert under their own prefixes and compare row dumps against cvt through table, so the same
 * input taken by another route must give identical rows. The id-range, tile and restriction tests
 * also drive VertexIdTracker, P2TileCacheResolver and P3Processor directly.
 */
package de.cm.osm2po.converter;

import static org.junit.Assert.*;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.BoundingBox;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.statics.Utils;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConverterTest {

	private static final String MAP = "src/test/resources/map.osm";

	@BeforeClass
	public static void convertOnce() {
		convert("cvt", MAP);
	}

	private static Config convert(String prefix, String... args) {
		List<String> a = new ArrayList<String>(Arrays.asList(args));
		// prefix and dir are appended after the given arguments, so each prefix writes to its own
		// directory under target/cvt.
		a.add("prefix=" + prefix);
		a.add("dir=target/cvt/" + prefix);
		Config config = new Config(a.toArray(new String[0]));
		Converter.convert(config);
		return config;
	}

	/** Rows as "col col;" */
	private static String query(String sql) throws Exception {
		StringBuilder sb = new StringBuilder();
		// An empty argument list gives the default Config, whose postgis settings open the
		// connection.
		try (Connection c = Utils.openDbConnection(new Config(new String[0]))) {
			ResultSet rs = c.createStatement().executeQuery(sql);
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i > 1 ? " " : "").append(rs.getString(i));
				sb.append(";");
			}
		}
		return sb.toString();
	}

	private static String table(String prefix) throws Exception {
		// Dumps every listed column in id order, so two tables are equal only if ids, vertices,
		// costs and geometry all match.
		return query("SELECT id, pid, osm_id, osm_name, osm_source_id, osm_target_id, source, target, km, cost, reverse_cost, "
				+ "ST_AsText(geom_way) FROM " + prefix + "_topo ORDER BY id");
	}

	@Test
	public void testConvert() throws Exception {
		// Way 101 is split into three edges and 105 into two; every other way gives one.
		assertEquals("101 3;102 1;103 1;104 1;105 2;106 1;107 1;", query("SELECT osm_id, count(*) FROM cvt_topo GROUP BY osm_id ORDER BY osm_id"));
		// every OSM node at an edge end is one vertex, and no two nodes share one (107 crosses 106 apart)
		assertEquals("10 10 10;", query("SELECT count(*), count(DISTINCT n), count(DISTINCT v) FROM (SELECT osm_source_id n, source v "
				+ "FROM cvt_topo UNION SELECT osm_target_id, target FROM cvt_topo) s"));
		// Only ways 102, 104 and 105 carry a reverse_cost of 1000000.
		assertEquals("102,104,105;", query("SELECT string_agg(DISTINCT osm_id::text, ',') FROM cvt_topo WHERE reverse_cost = 1000000"));
		// For every edge, cost equals km/kmh. Way 103 has a reverse_cost equal to its cost: about
		// 0.8944 km at 50 km/h gives 0.017888.
		assertEquals("0.556 50 t 1000000;0.894 50 t 0.017888;", query("SELECT round(km::numeric, 3), kmh, abs(cost - km / kmh) < 1e-6, "
				+ "reverse_cost FROM cvt_topo WHERE osm_id IN (102, 103) ORDER BY osm_id"));
		// WKT lists lon before lat, and the line is stored as a MULTILINESTRING with SRID 4326.
		assertEquals("7 4 t 4326 MULTILINESTRING((13.01 52.505,13.01 52.5)) Rueckweg;", query("SELECT osm_source_id, osm_target_id, "
				+ "is_oneway, ST_SRID(geom_way), ST_AsText(geom_way), osm_name FROM cvt_topo WHERE osm_id = 104"));
		// A name holding & and a non-ASCII letter comes back unchanged after conversion.
		assertEquals("Haupt & Straße;", query("SELECT DISTINCT osm_name FROM cvt_topo WHERE osm_id = 101"));
	}

	@Test
	public void testHttpInputAndPhases() throws Exception {
		// Port 0 takes a free port, and the handler returns the map for any path.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", x -> {
			byte[] b = Files.readAllBytes(Paths.get(MAP));
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		try {
			convert("cvth", "http://localhost:" + server.getAddress().getPort() + "/map.osm");
		} finally {
			server.stop(0);
		}
		assertEquals(table("cvt"), table("cvth"));
		// Phases 1 to 3, run as three separate conversions under one prefix, must give the same
		// rows as a single run.
		for (int phase = 1; phase <= 3; phase++) convert("cvtp", MAP, "phase=" + phase);
		assertEquals(table("cvt"), table("cvtp"));
	}

	@Test
	public void testSeveralInputFiles() throws Exception {
		String head = "<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n";
		Files.createDirectories(Paths.get("target/cvt"));
		// Two files, about two degrees of latitude apart, feed one conversion.
		Files.writeString(Paths.get("target/cvt/north.osm"), head
				+ "<bounds minlat='53.4' minlon='13.4' maxlat='53.6' maxlon='13.6'/>\n"
				+ "<node id='1' lat='53.5' lon='13.45'/><node id='2' lat='53.5' lon='13.5'/><node id='3' lat='53.55' lon='13.5'/>\n"
				+ "<way id='101'><nd ref='1'/><nd ref='2'/><tag k='highway' v='primary'/></way>\n"
				+ "<way id='102'><nd ref='2'/><nd ref='3'/><tag k='highway' v='primary'/><tag k='oneway' v='alternating'/></way>\n"
				+ "<relation id='201'><member type='way' ref='101' role='from'/><member type='node' ref='2' role='via'/>"
				+ "<member type='way' ref='102' role='to'/><tag k='type' v='restriction'/><tag k='restriction' v='no_left_turn'/></relation>\n"
				+ "</osm>\n");
		Files.writeString(Paths.get("target/cvt/south.osm"), head
				+ "<bounds minlat='51.4' minlon='13.4' maxlat='51.6' maxlon='13.6'/>\n"
				+ "<node id='11' lat='51.5' lon='13.45'/><node id='12' lat='51.5' lon='13.5'/>\n"
				+ "<way id='111'><nd ref='11'/><nd ref='12'/><tag k='highway' v='primary'/></way>\n</osm>\n");
		convert("cvts", "target/cvt/north.osm", "target/cvt/south.osm");
		// the relations file's box covers both files; an unknown oneway value is still a oneway
		assertEquals("101 f;102 t;111 f;", query("SELECT osm_id, reverse_cost = 1000000 FROM cvts_topo ORDER BY osm_id"));
	}

	@Test
	public void testPartitionsMerge() throws Exception {
		// Phase 1 runs once for the whole map. Each pid then runs phases 2 and 3 on its own crop,
		// with the two crops meeting at lon 13, and pid 1 also passes merge=0.
		convert("cvtm", MAP, "phase=1");
		for (String p : new String[] {"phase=2", "phase=3"}) convert("cvtm", MAP, p, "pid=0", "crop=52,12,53,13");
		for (String p : new String[] {"phase=2", "phase=3"}) convert("cvtm", MAP, p, "pid=1", "crop=52,13,53,14", "merge=0");
		// pid 0 keeps 4 edges and pid 1 gets 7.
		assertEquals("0 4;1 7;", query("SELECT pid, count(*) FROM cvtm_topo GROUP BY pid ORDER BY pid"));
		// street 101 ends at lon 13 in pid 0 and starts there in pid 1, in one vertex of pid 0
		assertEquals("1 2 0;", query("SELECT count(DISTINCT v), count(DISTINCT pid), max(v) >> 28 FROM (SELECT pid, CASE WHEN x1 = 13 "
				+ "THEN source ELSE target END v FROM cvtm_topo WHERE osm_id = 101 AND 13 IN (x1, x2)) s"));
	}

	@Test
	public void testPidRange() {
		// pid 15 sets the sign bit of its ids, and its border vertices still go to the merge file
		VertexIdTracker tracker = new VertexIdTracker(15);
		// The node lies at lon 13, on the east edge of the box passed to
		// writelnOsmXmlOuterVertices below.
		Node n = tracker.registerBoundaryWayNode(new Node(13, 52.5));
		Node v = tracker.getVertex(n.getLatLon());
		v.setId(tracker.getNextSerialId());
		tracker.overrideNode(v);
		ByteArrayOutputStream merge = new ByteArrayOutputStream();
		tracker.writelnOsmXmlOuterVertices(merge, new BoundingBox(12, 52, 13, 53));
		// 1 | 15 << 28 reaches the sign bit, so the expected id is the negative int -268435455.
		assertTrue(merge.toString().contains("<vertex id='" + (1 | 15 << 28) + "'"));
		// pid 16 would shift out of the int and give the ids of pid 0
		assertThrows(RuntimeException.class, () -> new VertexIdTracker(16));
		assertThrows(RuntimeException.class, () -> new WayIdTracker(16));
	}

	@Test
	public void testBoxOffTheTileGrid() throws Exception {
		// A box whose edges are not whole numbers must still yield at least one tile.
		assertTrue(new P2TileCacheResolver(new Config(new String[] {"prefix=cvt", "dir=target/cvt/cvt"}),
				new BoundingBox(12.98, 52.49, 13.02, 52.51), null, null).hasMoreTiles());
		// Crop edges half a degree around the whole map must leave every row as it is in cvt.
		convert("cvtc", MAP, "crop=52,12.5,53,13.5");
		assertEquals(table("cvt"), table("cvtc"));
	}

	@Test
	public void testRestrictionIds() throws Exception {
		convert("cvtr", MAP, "phase=1");
		// Phases 1 and 2 run through convert; phase 3 runs on a fresh tracker so that its boundary
		// map can be inspected afterwards.
		Config config = convert("cvtr", MAP, "phase=2");
		VertexIdTracker tracker = new VertexIdTracker(0);
		new P3Processor(config, tracker, null).run();
		// The restriction is looked up at the vertex at lon 13.005, lat 52.5.
		Node v = tracker.getBoundaryMap().get(new Node(13.005, 52.5).getLatLon());
		Restriction r = v.getRestrictions().iterator().next();
		assertTrue(r.isResolved());
		String at = " FROM cvtr_topo WHERE " + v.getId() + " IN (source, target) AND osm_id = ";
		// The from ref only needs to be among the ids of way 101 at that vertex, while the to ref
		// must be the single edge of 106 there.
		assertTrue(query("SELECT id" + at + 101).contains(r.getFromRef() + ";"));
		assertEquals(r.getToRef() + ";", query("SELECT id" + at + 106));
	}

	@Test
	public void testNoInput() {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// System.out is captured, and restored in finally, because the errors are printed rather
		// than thrown.
		System.setOut(new PrintStream(bytes));
		try {
			convert("cvtn");
			convert("cvtn", "nope.osm");
			convert("cvtn", "file=nope2.osm");
		} finally {
			System.setOut(out);
		}
		// Each failed conversion prints exactly one ERROR line, in call order.
		assertEquals("ERROR no input file\nERROR file not found: nope.osm\nERROR file not found: nope2.osm\n", bytes.toString());
	}
}
