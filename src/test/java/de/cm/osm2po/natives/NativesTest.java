/*
 * Converts the sample map once into target/nat under the prefix nat, then checks native files
 * built from its nat_topo table: NativeBuilder way records, NativeZoBuilder vertex records in
 * Z-order, two tools that rewrite older way files, and a NativeFileCursor round trip of nodes with
 * restrictions. The read helper checks the header before reading to end of file. The write helper
 * takes the record class from its first record, so it needs at least one record. Tests that call
 * the builders rely on the tables converted in the class setup.
 */
package de.cm.osm2po.natives;

import static org.junit.Assert.*;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.Converter;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.primitives.Cachable;
import de.cm.osm2po.statics.Utils;
import de.cm.osm2po.tools.NativeUpgrade_2_4_to_2_5;
import de.cm.osm2po.tools.NativeUpgrade_2_5_to_2_6;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class NativesTest {

	private static final File DIR = new File("target/nat");
	private static Config config;

	@BeforeClass
	public static void convert() {
		config = new Config(new String[] {"src/test/resources/map.osm", "prefix=nat", "dir=" + DIR});
		Converter.convert(config);
	}

	/**
	 * Fails the test unless the stored header equals the expected one.
	 */
	private static List<Cachable> read(Class<? extends Cachable> c, File file, String header) throws Exception {
		NativeCursor in = new NativeFileCursor();
		in.open(c, file, false, 1);
		assertEquals(header, in.readHeader());
		List<Cachable> recs = new ArrayList<Cachable>();
		while (!in.isEof()) recs.add(in.read());
		in.close();
		return recs;
	}

	private static void write(File file, Cachable... recs) throws Exception {
		NativeCursor out = new NativeFileCursor();
		out.open(recs[0].getClass(), file, true, 1);
		out.writeHeader("v");
		for (Cachable rec : recs) out.write(rec);
		out.close();
	}

	/**
	 * Way record whose id and sourceId are equal, with a fixed 1.5 km.
	 */
	private static NativeWayRecord rec(int id, int zeroOne) {
		NativeWayRecord rec = new NativeWayRecord();
		rec.id = rec.sourceId = id;
		rec.zeroOne = zeroOne;
		rec.km = 1.5f;
		return rec;
	}

	@Test
	public void build() throws Exception {
		Map<Integer, int[]> rows = new HashMap<Integer, int[]>(); // id -> source, oneway, flags
		int twoWays = 0;
		try (Connection con = Utils.openDbConnection(config)) {
			ResultSet rs = con.createStatement().executeQuery("SELECT id, source, is_oneway, type_flags FROM nat_topo");
			while (rs.next()) {
				rows.put(rs.getInt(1), new int[] {rs.getInt(2), rs.getBoolean(3) ? 1 : 0, rs.getInt(4)});
				if (!rs.getBoolean(3)) twoWays++;
			}
		}
		// Both oneway and two-way rows are needed for the record count below to tell the two cases
		// apart.
		assertTrue(twoWays > 0 && twoWays < rows.size());
		NativeBuilder.build(config);
		List<Cachable> recs = read(NativeWayRecord.class, new File(DIR, "nat_ways.2po"), NativeBuilder.HEADER);
		// One record per row, one extra per two-way row for its other direction, and one final end
		// marker.
		assertEquals(rows.size() + twoWays + 1, recs.size());
		assertEquals(Integer.MAX_VALUE, ((NativeWayRecord) recs.get(recs.size() - 1)).sourceId);
		int last = 0;
		for (Cachable c : recs.subList(0, recs.size() - 1)) {
			NativeWayRecord rec = (NativeWayRecord) c;
			int[] row = rows.get(rec.id);
			// Records must be sorted by sourceId, which may repeat.
			assertTrue(last <= rec.sourceId);
			last = rec.sourceId;
			// Bit 0 holds oneway, bits 23 to 30 hold the type flags, and the sign bit is set only
			// on the copy whose sourceId differs from the row's source.
			assertEquals(row[1] == 1, ((rec.zeroOne & 1) == 1));
			assertEquals(row[2], rec.zeroOne >>> 23 & 0xff);
			assertEquals(row[0] != rec.sourceId, rec.zeroOne < 0);
		}
		// With directed=true no reverse copies are added, leaving the rows plus the end marker; no
		// input file is given because only the existing tables are read.
		NativeBuilder.build(new Config(new String[] {"prefix=nat", "dir=" + DIR, "directed=true"}));
		assertEquals(rows.size() + 1, read(NativeWayRecord.class, new File(DIR, "nat_ways.2po"), NativeBuilder.HEADER).size());
	}

	@Test
	public void buildzo() throws Exception {
		Set<String> vertices = new HashSet<String>();
		try (Connection con = Utils.openDbConnection(config)) {
			// UNION ALL yields every edge end; the set drops vertices seen more than once.
			ResultSet rs = con.createStatement().executeQuery("SELECT source, x1, y1 FROM nat_topo UNION ALL SELECT target, x2, y2 FROM nat_topo");
			while (rs.next()) vertices.add(rs.getInt(1) + " " + new Node(rs.getDouble(2), rs.getDouble(3)).getLatLon());
		}
		NativeZoBuilder.build(config);
		List<Cachable> nodes = read(Node.class, new File(DIR, "nat_vertices.2po"), NativeZoBuilder.HEADER);
		assertEquals(vertices.size(), nodes.size());
		long z = Long.MIN_VALUE;
		for (Cachable c : nodes) {
			Node node = (Node) c;
			// Removing each match shows that every record is a distinct vertex from the table.
			assertTrue(vertices.remove(node.getId() + " " + node.getLatLon()));
			// Java evaluates the left z before the assignment, so this compares the previous key
			// with the new one.
			assertTrue(z <= (z = NativeZoBuilder.zOrder(node.getLatLon())));
		}
		// lat on the higher bit; negative values before positive ones
		long[] q = new long[4];
		// For i = 0..3 this gives lon -1, 1, -1, 1 and lat -1, -1, 1, 1, so the keys must rise
		// with lon first and then with lat.
		for (int i = 0; i < 4; i++) q[i] = NativeZoBuilder.zOrder(new Node(i % 2 * 2 - 1.0, i / 2 * 2 - 1.0).getLatLon());
		assertTrue(q[0] < q[1] && q[1] < q[2] && q[2] < q[3]);
	}

	@Test
	public void upgrade24to25() throws Exception {
		// 2.4: flags in bits 27-31, so flags 31 sets what is now the inverse bit
		write(new File(DIR, "v24.2po"), rec(1, 5 << 27 | 1), rec(2, 31 << 27));
		// Record 1 has flags 5 and the oneway bit; record 2 has flags 31 and no oneway bit. The
		// upgrade writes a copy with the suffix _2.5_upgrade.2po.
		NativeUpgrade_2_4_to_2_5.main(new String[] {DIR + "/v24.2po"});
		List<Cachable> recs = read(NativeWayRecord.class, new File(DIR, "v24.2po_2.5_upgrade.2po"), "v");
		assertEquals(2, recs.size());
		// Per record: id, flags expected at bits 23 to 30, and the oneway bit.
		int[][] expected = {{1, 5, 1}, {2, 31, 0}};
		for (int i = 0; i < 2; i++) {
			NativeWayRecord rec = (NativeWayRecord) recs.get(i);
			assertEquals(expected[i][0], rec.id);
			assertEquals(1.5f, rec.km, 0);
			assertEquals(expected[i][1], rec.zeroOne >>> 23 & 0xff);
			assertEquals(expected[i][2] == 1, ((rec.zeroOne & 1) == 1));
			assertTrue(rec.zeroOne >= 0); // bit 31, the inverse flag
		}
		// A missing input file ends in a RuntimeException.
		assertThrows(RuntimeException.class, () -> NativeUpgrade_2_4_to_2_5.main(new String[] {DIR + "/missing.2po"}));
	}

	@Test
	public void upgrade25to26() throws Exception {
		write(new File(DIR, "v25.2po"), rec(1, 0), rec(2, 0));
		NativeUpgrade_2_5_to_2_6.main(new String[] {DIR + "/v25.2po"});
		List<Cachable> recs = read(NativeWayRecord.class, new File(DIR, "v25.2po_2.6_upgrade.2po"), "v");
		// The two records gain a final end marker whose sourceId is Integer.MAX_VALUE.
		assertEquals(3, recs.size());
		assertEquals(2, ((NativeWayRecord) recs.get(1)).sourceId);
		assertEquals(Integer.MAX_VALUE, ((NativeWayRecord) recs.get(2)).sourceId);
		assertThrows(RuntimeException.class, () -> NativeUpgrade_2_5_to_2_6.main(new String[] {DIR + "/missing.2po"}));
	}

	@Test
	public void cursorRewindsNodePeek() throws Exception {
		// Node 7 at lon 13, lat 52 carries one restriction and is written before a plain node, so
		// reading must continue correctly after the restriction data.
		Node restricted = new Node(7, 13, 52);
		Restriction r = new Restriction();
		r.setFromRef(3);
		restricted.getRestrictions().addOrMerge(r);
		write(new File(DIR, "nodes.2po"), restricted, new Node(8, 14, 53));
		List<Cachable> nodes = read(Node.class, new File(DIR, "nodes.2po"), "v");
		assertEquals(3, ((Node) nodes.get(0)).getRestrictions().iterator().next().getFromRef());
		assertEquals(8, ((Node) nodes.get(1)).getId());
		assertEquals(53, ((Node) nodes.get(1)).getLat(), 0);
	}
}
