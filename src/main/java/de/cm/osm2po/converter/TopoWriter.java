package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.BoundingBox;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Way;

/**
 * P3Processor calls doInit once. Then, per existing tile file, it calls doBeforeWriteTile, doWrite
 * per edge and doAfterWriteTile. The same sequence follows for shared ways, and doFinal comes
 * last.
 */
public interface TopoWriter {
	
	public void doInit(BoundingBox boundingBox, Config config);

	/**
	 * called each time before the ways of a tile are written
	 */
	public void doBeforeWriteTile(BoundingBox boundingBox);
	
	public void doBeforeWriteShared();

	/**
	 * called once for each edge
	 * @param serialId serial id of the edge
	 */
	public void doWrite(Way edge, int serialId, Node v0, Node v1);
	
	public void doAfterWriteTile(VertexIdTracker vertexIdTracker);
	
	public void doAfterWriteShared(VertexIdTracker vertexIdTracker);
	
	public void doFinal();
	
}
