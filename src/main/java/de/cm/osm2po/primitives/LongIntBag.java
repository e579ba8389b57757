package de.cm.osm2po.primitives;

public class LongIntBag {

	private IntArray values = new IntArray();

	/**
	 * Keys notify values on swap, so sorting the keys moves each value along.
	 */
	private LongArray keys = new LongArray(values);

	public static final int NULLVALUE = Integer.MIN_VALUE;

	private int size;

	public int getSize(){
		return size;
	}

	public void clear(){
		keys.clear();
		values.clear();
		size = 0;
	}

	public void add(long key, int value) {
		keys.set(size, key);
		values.set(size, value);
		size++;
	}

	public int get(long key){
		int result = keys.search(key);
		// A missing key gives NULLVALUE. Binary search applies only when no add() came after
		// sort().
		if(LongArray.NOTFOUND == result){
			result = NULLVALUE;
		}else{
			result = values.get(result);
		}
		return result;
	}

	public void sort(){
		keys.sort();
	}

}
