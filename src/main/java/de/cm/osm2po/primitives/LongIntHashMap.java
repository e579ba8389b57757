package de.cm.osm2po.primitives;

/**
 * A HashMap especially for keys of type long and values of type integer,
 * backed by primitive arrays to keep memory small.
 */
public class LongIntHashMap {

	public static final int NULLVALUE = Integer.MIN_VALUE;

	/**
	 * Holds all keys in insertion order.
	 */
	private LongArray keys;

	/**
	 * The values, parallel to keys.
	 */
	private IntArray values;

	/**
	 * The next-pointers, parallel to keys,
	 * which are needed if and only if a collision has been detected.
	 */
	private IntArray nexts;

	/**
	 * Maps a hash to the index of the first entry in its chain.
	 */
	private IntArray map;

	/**
	 * The number of hash buckets of the map
	 */
	private int capacity;

	/**
	 * The size of all elements by
	 * including those ones with collisions.
	 */
	private int size;

	/**
	 * The longest collision chain walked by put so far.
	 */
	private int maxCollisions;

	/**
	 * @param millions Up to 999 for high performance and lower max-collision.<br>
	 * The capacity of the map is this times 1 million.
	 */
	public LongIntHashMap(int millions) {
		keys = new LongArray();
		values = new IntArray();
		nexts = new IntArray();
		map = new IntArray();
		// For example, millions 5 gives 5,000,001 buckets. The +1 keeps capacity above zero.
		capacity = 1000000 * millions + 1;
	}

	public final IntArray getValues(){
		return values;
	}

	public final LongArray getKeys(){
		return keys;
	}

	/**
	 * Releases all keys and values.
	 */
	public void clear(){
		keys.clear();
		values.clear();
		nexts.clear();
		map.clear();
		maxCollisions = 0;
		size = 0;
	}

	public int getSize() {
		return size;
	}

	public int getCapacity(){
		return capacity;
	}

	/**
	 * Bring any key to an acceptable index in the map
	 */
	private int calcHash(final long key) {
		// With capacity 5,000,001, key -12 hashes to bucket 12, the same as key 12.
		return (int)(Math.abs(key) % capacity);
	}

	/**
	 * This method is not thread safe and to be called only from put method.
	 *
	 * @param previousIndex This is the index of the previous collision or NULLVALUE if none has been before.
	 * @return the index of the new entry
	 */
	private int addNewKeyValue(final int previousIndex, final long key, final int value) {
		size++;
		// Keys are filled without gaps, so keys.size() is the next free slot and entry indices
		// follow insertion order.
		int index = keys.size();
		keys.set(index, key);
		values.set(index, value);
		// Links the old chain tail to the new entry. The new entry's next stays unset, which marks
		// the end of the chain.
		if(previousIndex != NULLVALUE) nexts.set(previousIndex, index);
		return index;
	}

	public void put(final long key, final int value) {
		final int indexInMap = calcHash(key);
		int currMapEntry = map.get(indexInMap);
		int collisions = 0;
		// An untouched bucket reads as NULLVALUE, meaning an empty chain.
		if (NULLVALUE == currMapEntry) {
			//There is no collision for the current key
			int iNew = addNewKeyValue(NULLVALUE, key, value);
			map.set(indexInMap, iNew);
		} else {
			int prevIdx = NULLVALUE;
			while (currMapEntry != NULLVALUE) {
				collisions++;

				if (keys.get(currMapEntry) == key) {
					//Key is already defined. Override the value.
					values.set(currMapEntry, value);
					return;
				}

				prevIdx = currMapEntry;
				currMapEntry = nexts.get(currMapEntry);
			}
			addNewKeyValue(prevIdx, key, value);
			// Only a walk that ends in an append updates this count.
			if (collisions > maxCollisions) maxCollisions = collisions;
		}
	}

	/**
	 * @return the value at the given key or NULLVALUE if no such key exists.
	 */
	public int get(final long key) {
		// A stored value equal to NULLVALUE can't be told apart from a missing key.
		int value = NULLVALUE;
		final int indexInMap = calcHash(key);
		int currMapEntry = map.get(indexInMap);
		while (currMapEntry != NULLVALUE) {
			if (keys.get(currMapEntry) == key) {
				//Key found.
				value = values.get(currMapEntry);
				break;
			}
			currMapEntry = nexts.get(currMapEntry);
		}
		return value;
	}

}
