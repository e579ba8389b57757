package de.cm.osm2po.natives;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.statics.FileNames;
import de.cm.osm2po.statics.Utils;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * cmd=buildzo: writes every vertex of <prefix>_topo once as a Node, sorted by zOrder.
 */
public class NativeZoBuilder {

	public static final String HEADER = "vertices 2.6";

	public static void build(Config config) throws Exception {
		List<Node> nodes = new ArrayList<Node>();
		String table = config.getPrefix() + "_topo";
		Connection con = Utils.openDbConnection(config);
		ResultSet rs = con.createStatement().executeQuery("SELECT source, x1, y1 FROM " + table
				+ " UNION SELECT target, x2, y2 FROM " + table);
		while (rs.next()) {
			nodes.add(new Node(rs.getInt(1), rs.getDouble(2), rs.getDouble(3)));
		}
		con.close();
		nodes.sort(Comparator.comparingLong(n -> zOrder(n.getLatLon())));

		File dir = config.getDir();
		dir.mkdirs();
		File file = FileNames.getVerticesFile(dir, config.getPrefix());
		NativeCursor out = new NativeFileCursor();
		out.open(Node.class, file, true, 64);
		out.writeHeader(HEADER);
		for (Node node : nodes) {
			out.write(node);
		}
		out.close();
		System.out.println(nodes.size() + " vertices written to " + file);
	}

	/**
	 * The Z-order key of a Node's latLon: the bits of latitude and longitude interleaved, latitude
	 * on the higher bit of each pair. Both are made unsigned first (sign bit flipped), so negative
	 * coordinates come first; the top bit is flipped back so that signed comparison keeps the order.
	 */
	public static long zOrder(long latLon) {
		long lat = (latLon >>> 32) ^ 0x80000000L;
		long lon = (latLon & 0xffffffffL) ^ 0x80000000L;
		long z = 0;
		for (int i = 0; i < 32; i++) {
			z |= ((lat >>> i & 1) << (2 * i + 1)) | ((lon >>> i & 1) << (2 * i));
		}
		return z ^ Long.MIN_VALUE;
	}
}
