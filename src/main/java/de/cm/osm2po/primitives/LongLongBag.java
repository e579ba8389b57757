/*
 * Keeps pairs at matching positions in two LongArrays. Keys are built with values as their swap
 * listener, so sorting keys moves each value along.
 */
package de.cm.osm2po.primitives;

public class LongLongBag {

	private LongArray values = new LongArray();

	private LongArray keys = new LongArray(values);

	public static final long NULLVALUE = Long.MIN_VALUE;

	private int size;

	public int getSize(){
		return size;
	}

	public void clear(){
		keys.clear();
		values.clear();
		size = 0;
	}

	public void add(long key, long value) {
		keys.set(size, key);
		values.set(size, value);
		size++;
	}

	/**
	 * Scans linearly until sort(), then binary searches until the next add; a missing key gives
	 * NULLVALUE.
	 */
	public long get(long key){
		int idx = keys.search(key);
		if(LongArray.NOTFOUND == idx){
			return NULLVALUE;
		}else{
			return values.get(idx);
		}
	}

	public void sort(){
		keys.sort();
	}

}
