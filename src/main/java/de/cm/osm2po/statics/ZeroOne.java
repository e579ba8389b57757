package de.cm.osm2po.statics;

/**
 * The packed int of a native way record: bit 0 oneway, bits 23-30 the way's flags (0-255) and
 * bit 31 the inverse flag, set when the record runs against its edge's direction.
 */
public class ZeroOne {

	private static final int ONEWAY_MASK = 0x00000001;
	private static final int FLAGS_SHIFT = 23;
	private static final int FLAGS_MASK = 0xff << FLAGS_SHIFT;
	private static final int INVERSE_MASK = 0x80000000;

	public static int setOneWayFlag(int zeroOne, boolean oneWay) {
		return oneWay ? zeroOne | ONEWAY_MASK : zeroOne & ~ONEWAY_MASK;
	}

	public static int setFlags(int zeroOne, int flags) {
		return (zeroOne & ~FLAGS_MASK) | ((flags << FLAGS_SHIFT) & FLAGS_MASK);
	}

	public static int setInverseOneWayFlag(int zeroOne, boolean inverse) {
		return inverse ? zeroOne | INVERSE_MASK : zeroOne & ~INVERSE_MASK;
	}
}
