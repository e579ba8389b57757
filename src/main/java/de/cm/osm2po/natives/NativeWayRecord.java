package de.cm.osm2po.natives;

import de.cm.osm2po.primitives.Cachable;
import de.cm.osm2po.primitives.Cache;

/**
 * One direction of a topo edge: id is the topo id, zeroOne the packed bits of statics.ZeroOne.
 */
public class NativeWayRecord implements Cachable {
	public int id;
	public int sourceId;
	public int targetId;
	public int zeroOne;
	public float km;
	public float kmh;

	public void writeToCache(Cache c) {
		c.writeInt(id);
		c.writeInt(sourceId);
		c.writeInt(targetId);
		c.writeInt(zeroOne);
		c.writeInt(Float.floatToIntBits(km));
		c.writeInt(Float.floatToIntBits(kmh));
	}

	public void readFromCache(Cache c) {
		id = c.readInt();
		sourceId = c.readInt();
		targetId = c.readInt();
		zeroOne = c.readInt();
		km = Float.intBitsToFloat(c.readInt());
		kmh = Float.intBitsToFloat(c.readInt());
	}

	public boolean isOverridableBy(Cachable newerEntity) {
		return false;
	}
}
