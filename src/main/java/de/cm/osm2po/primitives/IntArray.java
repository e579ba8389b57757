package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * A bounded int array without 'illegalIndexException' on get().
 * <br>Instead of get(idx) the null value NULLVALUE is returned.
 */
public final class IntArray implements SwapListener {

	/**
	 * Max block size to be allocated.
	 */
	private static final int BLOCKSIZE = 262144;

	/**
	 * The number of block allocation slots.
	 * So you can grow with <code>BLOCKSIZE * SLOTSIZE</code> at max.
	 */
	private static final int SLOTSIZE = 8192;

	public static final int NULLVALUE = Integer.MIN_VALUE;

	private Object[] slots = new Object[SLOTSIZE];

	/**
	 * Releases ALL data but leaves the array ready to use.
	 */
	public void clear() {
		Arrays.fill(slots, null);
	}

	public void set(final int idx, final int value) {
		if (idx < 0) throw new ArrayIndexOutOfBoundsException(idx);
		// Upper bits pick the block and the low 18 bits the offset.
		final int slot = idx >>> 18; // 256 * 1024
		int[] arr = (int[]) slots[slot];
		if (null == arr) {
			arr = new int[BLOCKSIZE];
			// A fresh block reads as NULLVALUE, the same as a block that was never allocated.
			Arrays.fill(arr, IntArray.NULLVALUE);
			slots[slot] = arr;
		}
		arr[idx & 0x3FFFF] = value;
	}

	/**
	 * @return returns the value at idx or IntArray.NULLVALUE if not set.
	 */
	public int get(final int idx) {
		if (idx < 0) throw new ArrayIndexOutOfBoundsException(idx);
		final int[] arr = (int[]) slots[idx >>> 18];
		if (null == arr) return NULLVALUE;
		return arr[idx & 0x3FFFF];
	}

	@Override
	public void swap(int i, int j) {
		int tmp = get(i);
		set(i, get(j));
		set(j, tmp);
	}

}
