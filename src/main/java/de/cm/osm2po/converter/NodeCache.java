package de.cm.osm2po.converter;

import de.cm.osm2po.model.Node;
import de.cm.osm2po.primitives.LongIntBag;
import de.cm.osm2po.primitives.MemoryCache;

/**
 * Stores the serialized nodes of one tile in a MemoryCache and maps each node id to the index
 * where its data starts.
 */
public class NodeCache {
	
	private LongIntBag nodesMap = new LongIntBag();
	private MemoryCache cache = new MemoryCache();
	
	public void clear(){
		nodesMap.clear();
		cache.clear();
	}
	
	/**
	 * Must follow the last add, since get uses a binary search from then on.
	 */
	public void sort(){
		nodesMap.sort();
	}
	
	public void add(long id, Node node){
		int nextIndex = cache.getWriteIndex();
		node.writeToCache(cache);
		nodesMap.add(id, nextIndex);
	}
	
	/**
	 * Each hit reads into a new Node, or null if the id is absent.
	 */
	public Node get(long id){
		int index = nodesMap.get(id);
		if(index == LongIntBag.NULLVALUE){
			return null;
		}
		cache.setReadIndex(index);
		Node n = new Node();
		n.readFromCache(cache);
		return n;
	}
	
}
