package de.cm.osm2po.converter;

import de.cm.osm2po.model.Node;
import de.cm.osm2po.primitives.LongCachableHashMap;
import de.cm.osm2po.primitives.LongArray;

import java.util.Iterator;

/**
 * Vertices keyed by latLon. get returns a new Node that remembers its offset, so overrideNode
 * writes a changed node back in place.
 */
public class NodeMap {
	
	private LongCachableHashMap<Node> store;
	
	public NodeMap(int capacityKey){
		store = new LongCachableHashMap<Node>(capacityKey);
	}
	
	public Node get(long key){
		return store.get(key);
	}
	
	public void put(long key, Node node){
		store.put(key, node);
	}
	
	/**
	 * The node must come from get, and its record must keep its length.
	 */
	public void overrideNode(Node node){
		store.override(node);
	}
	
	public int getSize(){
		return store.getMap().getSize();
	}
	
	public void clear(){
		store.clear();
	}
	
	public int getHashMapCapacity(){
		return store.getMap().getCapacity();
	}
	
	/**
	 * Walks the keys in insertion order.
	 */
	public Iterator<NodeMapEntry> iterator(){
		final LongArray keys = store.getMap().getKeys();
		final int size = getSize();
		return new Iterator<NodeMapEntry>(){
			private int i = 0;
			
			@Override
			public boolean hasNext(){
				return i < size;
			}
			
			@Override
			public NodeMapEntry next(){
				long key = keys.get(i++);
				return new NodeMapEntry(key, store.get(key));
			}
		};
	}
	
	public static class NodeMapEntry {
		private long key;
		private Node node;
		
		NodeMapEntry(long key, Node node){
			this.key = key;
			this.node = node;
		}
		
		public long getKey(){
			return key;
		}
		
		public Node getNode(){
			return node;
		}
	}
}
