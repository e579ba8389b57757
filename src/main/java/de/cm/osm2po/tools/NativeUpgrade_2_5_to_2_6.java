/*
 * Copies the header and every record of a way file unchanged into a sibling file named with
 * "_2.6_upgrade.2po" appended. It then adds one extra record after the last copied one.
 */
package de.cm.osm2po.tools;

import de.cm.osm2po.natives.NativeCursor;
import de.cm.osm2po.natives.NativeFileCursor;
import de.cm.osm2po.natives.NativeWayRecord;

import java.io.File;

public class NativeUpgrade_2_5_to_2_6 {

    public static void main(String[] args) {
        // The source path is the first argument, e.g. ways.2po yields ways.2po_2.6_upgrade.2po in
        // the same directory.
        File src = new File(args[0]);
        File srcDir = src.getParentFile();
        String srcName = src.getName();
        String tgtName = srcName + "_2.6_upgrade.2po";
        File tgt = new File(srcDir, tgtName);

        upgrade(src, tgt);
    }

    private static void upgrade(File src, File tgt)  {
        try (NativeCursor in = new NativeFileCursor(); NativeCursor out = new NativeFileCursor()) {
            in.open(NativeWayRecord.class, src, false, 64);
            out.open(NativeWayRecord.class, tgt, true, 64);

            out.writeHeader(in.readHeader());

            while (!in.isEof()) {
                NativeWayRecord rec = (NativeWayRecord) in.read();
                // Records pass through untouched, so only the trailing record differs from the
                // source.
                out.write(rec);
            }
            // append a closing record with sourceId Integer.MAX_VALUE
            NativeWayRecord rec = new NativeWayRecord();
            // All other fields of the appended record keep the values set by NativeWayRecord's
            // no-argument constructor.
            rec.sourceId = Integer.MAX_VALUE;
            out.write(rec);

            in.close();
            out.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
