/*
 * Stores Restrictions serialized in a MemoryCache and maps each long key to the offset where its
 * record starts. Lookups deserialize the record into a new Restrictions object.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.model.Restrictions;
import de.cm.osm2po.primitives.LongIntBag;
import de.cm.osm2po.primitives.MemoryCache;

public class RestrictionCache {
	
	private LongIntBag restrictionsMap;
	private MemoryCache cache;
	
	public RestrictionCache(){
		restrictionsMap = new LongIntBag();
		cache = new MemoryCache();
	}
	
	public int getSize(){
		return restrictionsMap.getSize();
	}
	
	public void clear(){
		restrictionsMap.clear();
		cache.clear();
	}
	
	public void sort(){
		restrictionsMap.sort();
	}
	
	public void put(long key, Restrictions value){
		// The write index is taken before serializing, so it points at the start of this value's
		// record.
		int nextIndex = cache.getWriteIndex();
		value.writeToCache(cache);
		restrictionsMap.add(key, nextIndex);
	}
	
	public Restrictions get(long key){
		int index = restrictionsMap.get(key);
		
		// NULLVALUE from the bag means the key is absent. Each hit reads into a new
		// Restrictions object.
		if(index == LongIntBag.NULLVALUE){
			return null;
		}
		
		cache.setReadIndex(index);
		Restrictions r = new Restrictions();
		r.readFromCache(cache);
		return r;
	}
	
}
