/*
 * Builds the native ways file from the rows of the topo table. Each row becomes a record whose
 * zeroOne packs its oneway flag and type flags. For an undirected graph each two-way row also gets
 * a reversed twin. The records are sorted by source and written after the header, and a sentinel
 * closes the file.
 */
package de.cm.osm2po.natives;

import de.cm.osm2po.Config;
import de.cm.osm2po.statics.FileNames;
import de.cm.osm2po.statics.Utils;
import de.cm.osm2po.statics.ZeroOne;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * cmd=build: writes the rows of <prefix>_topo as NativeWayRecords sorted by sourceId. An
 * undirected graph gets a reverse record (inverse flag set) for each two-way row. A record with
 * sourceId Integer.MAX_VALUE closes the file (format 2.6).
 */
public class NativeBuilder {

	public static final String HEADER = "ways 2.6";

	public static void build(Config config) throws Exception {
		List<NativeWayRecord> recs = new ArrayList<NativeWayRecord>();
		Connection con = Utils.openDbConnection(config);
		ResultSet rs = con.createStatement().executeQuery("SELECT id, source, target, km, kmh, is_oneway, type_flags FROM "
				+ config.getPrefix() + "_topo");
		while (rs.next()) {
			NativeWayRecord rec = new NativeWayRecord();
			rec.id = rs.getInt(1);
			rec.sourceId = rs.getInt(2);
			rec.targetId = rs.getInt(3);
			rec.km = rs.getFloat(4);
			rec.kmh = rs.getFloat(5);
			rec.zeroOne = ZeroOne.setFlags(ZeroOne.setOneWayFlag(0, rs.getBoolean(6)), rs.getInt(7));
			recs.add(rec);
			// The twin swaps source and target and keeps id, km and kmh.
			if (!rs.getBoolean(6) && !config.isDirectedGraph()) {
				NativeWayRecord rev = new NativeWayRecord();
				rev.id = rec.id;
				rev.sourceId = rec.targetId;
				rev.targetId = rec.sourceId;
				rev.km = rec.km;
				rev.kmh = rec.kmh;
				rev.zeroOne = ZeroOne.setInverseOneWayFlag(rec.zeroOne, true);
				recs.add(rev);
			}
		}
		con.close();
		// List.sort is stable, so records with equal source keep query order.
		recs.sort(Comparator.comparingInt(r -> r.sourceId));

		File dir = config.getDir();
		dir.mkdirs();
		File file = FileNames.getWaysFile(dir, config.getPrefix());
		NativeCursor out = new NativeFileCursor();
		out.open(NativeWayRecord.class, file, true, 64);
		out.writeHeader(HEADER);
		for (NativeWayRecord rec : recs) {
			out.write(rec);
		}
		// The sentinel's other fields keep their zero defaults.
		NativeWayRecord last = new NativeWayRecord();
		last.sourceId = Integer.MAX_VALUE;
		out.write(last);
		out.close();
		System.out.println(recs.size() + " records written to " + file);
	}
}
