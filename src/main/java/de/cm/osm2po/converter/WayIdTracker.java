/*
 * Issues way serial ids with the same layout as vertex ids: a counter of up to 28 bits with the
 * pid in the four top bits.
 */
package de.cm.osm2po.converter;

public class WayIdTracker {
	
	private int serialId = 0;
	private int pid = 0;

	public WayIdTracker(int pid){
		this.pid = pid;
		if((pid < 0) || (pid > 0x0f)) throw new RuntimeException("BoundingBox-ID out of range");
		this.serialId = 0;
	}

	public int getNextSerialId(){
		this.serialId++;
		checkOverflowId();
		return this.serialId | this.pid << 28;
	}
	
	public int getSerialIdWithoutPid(){
		return this.serialId;
	}
	
	private void checkOverflowId(){
		if(serialId > 0x0fffffff) throw new RuntimeException("Vertex Counter overflow");
	}
}
