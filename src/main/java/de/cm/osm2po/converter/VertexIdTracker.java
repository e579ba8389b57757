/*
 * Issues vertex ids and counts node usage in two NodeMaps keyed by packed lat-lon: boundaryMap for
 * shared-way nodes, kept for the whole run, and currentMap for one tile. getVertex checks
 * currentMap first and flags boundaryMap hits, so overrideNode stores an updated node back in the
 * map it came from. The boundary vertices of this pid are finally written as merge data.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.converter.NodeMap.NodeMapEntry;
import de.cm.osm2po.model.BoundingBox;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.statics.Utils;

import java.io.OutputStream;
import java.util.Iterator;

public class VertexIdTracker {
	
	private int pid = 0;
	private int serialId = 0;
	private Node nodeHolder = new Node();
	
	private NodeMap boundaryMap;
	private NodeMap currentMap;
	
	public VertexIdTracker(int pid){
		// The pid must fit in the four top bits of an id, so it ranges from 0 to 15.
		if((pid < 0) || (pid > 0x0f)) throw new RuntimeException("BoundingBox-ID out of range");
		this.pid = pid;
		this.serialId = 0;
		
		// One capacity step per 50,000,000 bytes of memory available, plus one; for example,
		// 120,000,000 bytes gives 2 + 1 = 3.
		int capacityKey = (int) (Utils.getMemoryAvailable() / 50000000L) + 1;
		this.boundaryMap = new NodeMap(capacityKey);
		this.currentMap = new NodeMap(capacityKey);
	}

	public int getHashMapCapacity(){
		return currentMap.getHashMapCapacity();
	}
	
	private void checkOverflowId(){
		if(serialId > 0x0fffffff) throw new RuntimeException("Vertex Counter overflow");
	}
	
	public int getNextSerialId(){
		this.serialId++;
		checkOverflowId();
		// The pid occupies bits 28 to 31; for example, pid 3 with serial 5 gives 0x30000005. The
		// overflow check keeps the serial below those bits.
		return this.serialId | this.pid << 28;
	}
	
	public int getSerialIdWithoutPid(){
		return this.serialId;
	}
	
	public NodeMap getBoundaryMap() {
		return boundaryMap;
	}
	
	public NodeMap getCurrentMap() {
		return currentMap;
	}
	
	/**
	 * A new node starts with id 0 and counter 0; the increment makes its first registration count
	 * 1. The node is put again on every call.
	 */
	public Node registerBoundaryWayNode(Node n){
		long ll = n.getLatLon();
		Node bn = boundaryMap.get(ll);
		
		if(null == bn){
			bn = n.clone();
			bn.setId(0L);
			bn.setCounter((byte) 0);
		}
		
		bn.increaseCounter();
		boundaryMap.put(ll, bn);
		
		return bn;
	}
	
	/**
	 * A position already in boundaryMap is counted there, so tile passes raise the counts of
	 * boundary vertices instead of duplicating them in currentMap. A new tile node starts at
	 * counter 1.
	 */
	public Node registerTileWayNode(Node n){
		final long ll = n.getLatLon();
		Node bn = boundaryMap.get(ll);
		
		if(bn != null){
			boundaryMap.overrideNode(bn.increaseCounter());
			
		} else {
			bn = currentMap.get(ll);
			
			if(bn != null){
				currentMap.overrideNode(bn.increaseCounter());
				
			} else {
				bn = n.clone();
				bn.setId(0L);
				bn.setCounter((byte) 1);
				currentMap.put(ll, bn);
			}
		}
		
		return bn;
	}
	
	public void overrideNode(Node n){
		if(n.isBoundaryNode()){
			boundaryMap.overrideNode(n);
		} else {
			currentMap.overrideNode(n);
		}
	}
	
	public Node getVertex(long ll){
		Node v = currentMap.get(ll);
		if(v == null) {
			v = boundaryMap.get(ll);
			if(v != null) {
				v.setBoundaryNode(true);
			}
		}
		return v;
	}
	
	@Override
	public String toString(){
		String s = "vertexBoundaryMap: [\n";
		Iterator<NodeMapEntry> it = boundaryMap.iterator();
		NodeMapEntry mapEntry = null;
		while(it.hasNext()){
			mapEntry = it.next();
			s = s + "[" + mapEntry.getKey() + "=" + mapEntry.getNode().toString() + "]\n";
		}
		s = s + "] vertexCurrentMap: [\n";
		s = s + "Too large - Count:" + currentMap.getSize() + "\n";
		s = s + "]\n";
		return s;
	}
	
	
	public void writelnOsmXmlOuterVertices(OutputStream os, BoundingBox bb){
		try {
			String vs = "";
			Node n = null;
			NodeMapEntry e = null;
			long ll;
			
			Iterator<NodeMapEntry> ei = boundaryMap.iterator();
			
			while(ei.hasNext()){
				e = ei.next();
				n = e.getNode();
				// The id is cast to int and shifted unsigned, so 0x30000005 yields pid 3. Vertices
				// from other pids, vertices not on bb and vertices that never got an id are
				// skipped.
				if(((int) n.getId() >>> 28) != pid) continue;
				ll = e.getKey();
				nodeHolder.setLatLon(ll);
				if(!bb.borders(nodeHolder.getLon(), nodeHolder.getLat())){
					continue;
				}
				if(n.getId() == 0L){
					System.out.println("Merge-Info - Skipping Vertex : " +  n.toString() + " " + n.isCroppedHere());
					continue;
				}
				

				vs += "    <vertex id='" + n.getId() + "' counter='" + n.getCounter() + "' ref='" + ll + "'";
				
				if(n.hasRestrictions()){
					String str = "";
					for(Restriction res : n.getRestrictions()){
						str += "      <restriction type='" + res.getType() + "' "
								+ "verbose_type='" + Restriction.type2String(res.getType()) + "' "
								+ "from='" + res.getFromRef() + "' " 
								+ "to='" + res.getToRef() + "' "
								+ "/>" + "\n";
					}
					vs += ">\n";
					vs += str;
					vs += "    </vertex>\n";
				} else {
					vs += " />\n";
				}
			}
			
			String fs = "  <vertices>\n" + vs + "  </vertices>\n";
			
			os.write(fs.getBytes("UTF-8"));
			
		} catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
}
