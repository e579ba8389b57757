/*
 * Holds one grid tile: its box, its node and way files, the way output stream, the in-memory node
 * cache, and the way being assembled for it. P2TileCacheResolver fills nodes and way and then
 * calls writeWayToOutputStream. The natural ordering ranks tiles from the largest estimated node
 * count down.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.model.BoundingBox;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.statics.Utils;

import java.io.File;
import java.io.OutputStream;
import java.util.Set;

public class P2TileResolver implements Comparable<P2TileResolver> {

	public NodeCache nodes = new NodeCache();
	public BoundingBox bbox;
	/**
	 * Set from the bound element of the tile's nodes file while it is parsed.
	 */
	public BoundingBox bboxParsed;
	public int estimatedNodeCount;
	public int nodeCounter;
	public Way way = new Way();
	public boolean wayNotResolvable;
	public File tiledNodesFile;
	public File tiledWaysFile;
	public OutputStream tiledWaysOutputStream;

	public P2TileResolver(BoundingBox bbox, File tiledNodesFile, File tiledWaysFile) {
		this.bbox = bbox;
		this.tiledNodesFile = tiledNodesFile;
		this.tiledWaysFile = tiledWaysFile;
		this.estimatedNodeCount = estimateNodeCount();
	}

	public void clear() {
		nodes.clear();
		way.clear();
		wayNotResolvable = false;
	}

	@Override
	public String toString() {
		String s = tiledNodesFile.getName() + " " + Utils.DECIMAL_FORMAT.format(nodeCounter);
		if (nodeCounter > 0)
			s += " of " + Utils.DECIMAL_FORMAT.format(estimatedNodeCount) + " (estimated)";
		return s;
	}

	private int estimateNodeCount() {
		// Assumes 59 file bytes per node; for example, a 59,000,000-byte file is estimated at
		// 1,000,000 nodes.
		return (int) (tiledNodesFile.length() / 59);
	}

	@Override
	public int compareTo(P2TileResolver o) { // Note that this class has a natural ordering that is inconsistent with equals.
		// Larger estimates sort first; equal estimates compare as 0.
		int ret = 0;
		if (estimatedNodeCount > o.estimatedNodeCount)
			ret = -1;
		else if (estimatedNodeCount < o.estimatedNodeCount)
			ret = 1;
		return ret;
	}

	public boolean writeWayToOutputStream(Set<Integer> sharedWayId, OutputStream sharedOutputStream) {

		boolean ret = false;

		if (way.isValid()) {

			// modifyLevelCrossings returns a way that replaces the field and is the one written.
			way = way.modifyLevelCrossings();

			// A result of 0 means outside the tile and 2 means shared with other tiles; any other
			// value writes to this tile's own stream.
			int i = way.resolveTargetBox(bbox);

			if (0 != i) { // not outside the box

				boolean isShared = 2 == i;
				boolean go = true;
				if (isShared) {
					// The shared id set makes only the first tile that handles a shared way write
					// it; later tiles return false.
					if (sharedWayId.contains(way.getId()))
						go = false;
					else
						sharedWayId.add(way.getId());
				}
				if (go) {
					ret = true;
					if (isShared)
						way.writelnOsmXmlWayResolved(sharedOutputStream);
					else
						way.writelnOsmXmlWayResolved(tiledWaysOutputStream);
				}
			}
		}
		return ret;
	}
}
