package de.cm.osm2po.statics;

/**
 * Big-endian put/get of int and long values in a byte array at an offset.
 */
public class Bits {

	public static void putInt(byte[] b, int off, int val) {
		for (int i = 3; i >= 0; i--) {
			b[off + i] = (byte) val;
			val >>>= 8;
		}
	}

	public static int getInt(byte[] b, int off) {
		int val = 0;
		for (int i = 0; i < 4; i++) {
			val = (val << 8) | (b[off + i] & 0xff);
		}
		return val;
	}

	public static void putLong(byte[] b, int off, long val) {
		for (int i = 7; i >= 0; i--) {
			b[off + i] = (byte) val;
			val >>>= 8;
		}
	}

	public static long getLong(byte[] b, int off) {
		long val = 0;
		for (int i = 0; i < 8; i++) {
			val = (val << 8) | (b[off + i] & 0xff);
		}
		return val;
	}
}
