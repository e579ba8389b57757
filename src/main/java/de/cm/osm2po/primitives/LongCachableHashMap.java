package de.cm.osm2po.primitives;

/**
 * One more very complex implementation of a HashMap to keep memory small.
 */
public class LongCachableHashMap<T extends Cachable> {

	/**
	 * Every value is serialized into this one byte store, and the map keeps only each key's
	 * offset.
	 */
	private MemoryCache cache = new MemoryCache();

	private LongIntHashMap map;

	private Class<? extends Cachable> clazz;

	/**
	 * @param millions a number between 0 and 999 to define the needed size of the Map.
	 */
	public LongCachableHashMap(int millions) {
		// This gives 1,000,000 * millions + 1 buckets, so 0 still gives one bucket.
		map = new LongIntHashMap(millions);
	}

	/**
	 * The key index: its keys in insertion order, its size and its capacity.
	 */
	public LongIntHashMap getMap() {
		return map;
	}

	/**
	 * Releases all keys and cached values.
	 */
	public void clear(){
		cache.clear();
		map.clear();
	}

	/**
	 * A trivial put() would write the value to a cache and sets its index/offset in the map by key.
	 * Such an implementation would have a poor performance with many collisions on the same index,
	 * because lot's of different indices with different offsets have to be overridden all the time.
	 *
	 * This replace is smarter, because if for a given key the position in the map and the
	 * value in the cache is optimal for overriding (that's up to the implementer),
	 * than the value itself is overridden by Cachable.writeToCache().
	 */
	public void put(long key, Cachable value) {

		int indexInMap = map.get(key);
		// Saved so the write cursor is the same after put() as before.
		int writeIndex = cache.getWriteIndex();

		//Set the clazz if necessary
		if(null == clazz){
			// The first value fixes the class. get() creates this class for every key, so all
			// values must share it and have a public no-arg constructor.
			clazz = value.getClass();
		}

		if (LongIntHashMap.NULLVALUE == indexInMap) {
			//NULLVALUE => This is the first value put for this key.
			cache.resetWriteIndex();
			map.put(key, cache.getWriteIndex());
			value.writeToCache(cache);
		} else {
			try {
				//Read the value at the stored index from the cache
				cache.setReadIndex(indexInMap);
				Cachable existingEntity = value.getClass().newInstance();
				existingEntity.readFromCache(cache);
				if (existingEntity.isOverridableBy(value)) {
					//This is the case if the index in the internal cache is optimal
					//(Cachable.isOverridableBy() allows to avoid to write
					//the same complex structure multiple times)
					cache.setWriteIndex(indexInMap);
					value.writeToCache(cache);
				} else {
					cache.resetWriteIndex();
					map.put(key, cache.getWriteIndex());
					value.writeToCache(cache);
				}
			} catch (Exception e) {
				// Reflection and read failures come out unchecked.
				throw new RuntimeException(e);
			}
		}
		cache.setWriteIndex(writeIndex);
	}

	/**
	 * @return A valid Cachable of type T or null if no result is matching the key or id respectively.
	 */
	@SuppressWarnings("unchecked")
	public T get(long key) {
		T result = null;
		int offset = map.get(key);
		if (offset != LongIntHashMap.NULLVALUE) {
			cache.setReadIndex(offset);
			try {
				result = (T)clazz.newInstance();
				result.readFromCache(cache);
				// Remembers the offset so override() can write back to it.
				if (result instanceof CacheOverridable) {
					((CacheOverridable) result).setCacheReadIndex(offset);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return result;
	}

	/**
	 * This override always overrides the current Cachable bahind the items index
	 * with its new values.
	 */
	public void override(CacheOverridable cacheOverridable) {
		int writeIndex = this.cache.getWriteIndex();
		// The same length rule as the in-place branch of put() applies here.
		this.cache.setWriteIndex(cacheOverridable.getCacheReadIndex());
		cacheOverridable.writeToCache(this.cache);
		this.cache.setWriteIndex(writeIndex);
	}

}
