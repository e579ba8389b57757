package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * A bounded long array without 'illegalIndexException' on get().
 * <br>Instead of get(idx) the null value NULLVALUE is returned.
 */
public final class LongArray implements SwapListener {

	/**
	 * Max block size to be allocated.
	 */
	private static final int BLOCKSIZE = 131072;

	/**
	 * The number of block allocation slots.
	 * So you can grow with <code>BLOCKSIZE * SLOTSIZE</code> at max.
	 */
	private static final int SLOTSIZE = 8192;

	/**
	 * Indices are never negative, so Integer.MIN_VALUE can't be confused with a found position.
	 */
	public static final int NOTFOUND = Integer.MIN_VALUE;

	public static final long NULLVALUE = Long.MIN_VALUE;

	/**
	 * Highest index ever set; size() is this plus one, with unset gaps counted.
	 */
	private int maxIdx = -1;

	private Object[] slots;

	private boolean isSorted;

	private SwapListener swapListener;

	public LongArray(SwapListener swapListener) {
		this();
		this.swapListener = swapListener;
	}

	public LongArray() {
		slots = new Object[SLOTSIZE];
		isSorted = false;
	}

	/**
	 * Releases ALL data but leaves the array ready to use.
	 */
	public void clear() {
		for (int i = 0; i < SLOTSIZE; i++) {
			slots[i] = null;
		}
		maxIdx = -1;
		isSorted = false;
	}

	public void set(final int idx, final long value) {
		// Rejects negative indices before the unsigned shift turns them into large slot numbers.
		if (idx < 0) throw new ArrayIndexOutOfBoundsException(idx);
		if (idx > maxIdx) maxIdx = idx;
		// Upper bits pick the block and the low 17 bits the offset, so 300000 goes to slot 2 at
		// 37856. Indices from 8192 * 131072 = 1073741824 up land past the last slot and throw.
		final int slot = idx >>> 17; // 128 * 1024
		long[] arr = (long[]) slots[slot];
		if (null == arr) {
			arr = new long[BLOCKSIZE];
			// A fresh block reads as NULLVALUE, the same as a block that was never allocated.
			Arrays.fill(arr, LongArray.NULLVALUE);
			slots[slot] = arr;
		}
		arr[idx & 0x1FFFF] = value;
		// Any write may break the order, so binary search is off until the next sort().
		isSorted = false;
	}

	/**
	 * @return returns the value at idx or LongArray.NULLVALUE if not set.
	 */
	public long get(final int idx) {
		if (idx < 0) throw new ArrayIndexOutOfBoundsException(idx);
		final long[] arr = (long[]) slots[idx >>> 17];
		if (null == arr) return NULLVALUE;
		return arr[idx & 0x1FFFF];
	}

	public int size() {
		return maxIdx + 1;
	}

	public synchronized void sort() {
		// Unset cells up to maxIdx are sorted as NULLVALUE. On an empty array quicksort(0, -1)
		// does nothing.
		quicksort(0, maxIdx);
		// This is set only after sorting, because each swap goes through set() and clears the
		// flag.
		isSorted = true;
	}

	private void quicksort(final int low, final int high) {
		int i = low, j = high;
		// Get the pivot element from the middle of the list
		final long pivot = get(low + (high - low) / 2);
		// Divide into two lists
		while (i <= j) {
			// If the current value from the left list is smaller then the pivot
			// element then get the next element from the left list
			while (get(i) < pivot) {
				i++;
			}
			// If the current value from the right list is larger then the pivot
			// element then get the next element from the right list
			while (get(j) > pivot) {
				j--;
			}

			// If we have found a values in the left list which is smaller then
			// the pivot element and if we have found a value in the right list
			// which is larger then the pivot element then we exchange the
			// values.
			// As we are done we can increase i and j
			if (i <= j) {
				swap(i, j);
				i++;
				j--;
			}
		}
		// Recursion
		if (low < j) quicksort(low, j);
		if (i < high) quicksort(i, high);
	}

	@Override
	public void swap(int i, int j) {
		// The same indices go to the listener so a parallel array stays aligned with this one.
		long tmp = get(i);
		set(i, get(j));
		set(j, tmp);
		if (null != swapListener) {
			swapListener.swap(i, j);
		}
	}

	public final int search(final long v) {
		// Binary search returns any matching index among duplicates, while the linear scan returns
		// the first.
		if (isSorted) return binarySearch(v, 0, maxIdx);
		for (int i = 0; i <= maxIdx; i++) {
			if (get(i) == v) return i;
		}
		return NOTFOUND;
	}

	private final int binarySearch(final long v, final int l, final int r) {
		if (r < l) return NOTFOUND;
		final int m = (l + r) >>> 1;
		if (v > get(m)) return binarySearch(v, m + 1, r);
		else if (v < get(m)) return binarySearch(v, l, m - 1);
		else return m;
	}

}
