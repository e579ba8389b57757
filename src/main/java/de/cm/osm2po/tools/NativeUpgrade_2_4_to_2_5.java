/*
 * Copies a way file record by record into a sibling file named after it with "_2.5_upgrade.2po"
 * appended, keeping the header unchanged. In each record, the top five bits of zeroOne are moved
 * into its flags field and the inverse one-way flag is cleared.
 */
package de.cm.osm2po.tools;

import de.cm.osm2po.natives.NativeCursor;
import de.cm.osm2po.natives.NativeFileCursor;
import de.cm.osm2po.natives.NativeWayRecord;
import de.cm.osm2po.statics.ZeroOne;

import java.io.File;

public class NativeUpgrade_2_4_to_2_5 {

    public static void main(String[] args) {
        // Expects the source path as the first argument. The target lands in the same directory,
        // e.g. ways.2po becomes ways.2po_2.5_upgrade.2po.
        File src = new File(args[0]);
        File srcDir = src.getParentFile();
        String srcName = src.getName();
        String tgtName = srcName + "_2.5_upgrade.2po";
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

                // carry the top bits of zeroOne over into the flags field
                int flags = (rec.zeroOne >>> 27);
                // flags is read before either setter runs, so the bits written back are the
                // original ones. The unsigned shift yields 0 to 31 even when zeroOne is negative.
                rec.zeroOne = ZeroOne.setInverseOneWayFlag(rec.zeroOne, false);
                rec.zeroOne = ZeroOne.setFlags(rec.zeroOne, flags);

                out.write(rec);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
