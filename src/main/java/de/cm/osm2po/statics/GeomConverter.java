package de.cm.osm2po.statics;

import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Way;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Extended WKB (big-endian, SRID 4326, x = lon, y = lat) as PostGIS reads it from a bytea.
 */
public class GeomConverter {

	private static final int SRID = 4326;
	private static final int SRID_FLAG = 0x20000000;
	private static final int POINT = 1;
	private static final int LINESTRING = 2;
	private static final int MULTILINESTRING = 5;

	public static byte[] node2Wkb(Node node) {
		ByteBuffer bb = ByteBuffer.allocate(25);
		putHeader(bb, POINT);
		bb.putDouble(node.getLon());
		bb.putDouble(node.getLat());
		return bb.array();
	}

	/**
	 * @param multi true for a MULTILINESTRING holding the one line, false for a LINESTRING
	 */
	public static byte[] way2Wkb(Way way, boolean multi) {
		List<Node> nodes = way.getNodeList();
		int lineSize = 9 + 16 * nodes.size();
		ByteBuffer bb = ByteBuffer.allocate(multi ? 13 + lineSize : 4 + lineSize);
		if (multi) {
			putHeader(bb, MULTILINESTRING);
			bb.putInt(1);
			bb.put((byte) 0);
			bb.putInt(LINESTRING);
		} else {
			putHeader(bb, LINESTRING);
		}
		bb.putInt(nodes.size());
		for (Node n : nodes) {
			bb.putDouble(n.getLon());
			bb.putDouble(n.getLat());
		}
		return bb.array();
	}

	private static void putHeader(ByteBuffer bb, int type) {
		bb.put((byte) 0); // big-endian
		bb.putInt(type | SRID_FLAG);
		bb.putInt(SRID);
	}
}
