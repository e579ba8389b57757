/*
 * Checks the primitive containers one at a time: LongIntHashMap with colliding keys, LongIntBag
 * lookups after sorting, NodeMap replacement and insertion-order iteration, NodeCache storage of
 * node extras, and MemoryCache round trips of negative numbers.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.*;

import de.cm.osm2po.converter.NodeCache;
import de.cm.osm2po.converter.NodeMap;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Restriction;

import java.util.Iterator;

import org.junit.Test;

public class PrimitivesTest {

	@Test
	public void hashMapAndBag() {
		LongIntHashMap m = new LongIntHashMap(0); // one bucket: every key collides
		m.put(5, 1);
		m.put(-5, 2);
		m.put(9, 3);
		// Putting -5 again replaces its value, so the size stays 3.
		m.put(-5, 4);
		assertEquals(3, m.getSize());
		assertEquals(1, m.get(5));
		assertEquals(4, m.get(-5));
		assertEquals(LongIntHashMap.NULLVALUE, m.get(6));

		LongIntBag b = new LongIntBag();
		b.add(30, 3);
		b.add(-10, 1);
		b.add(20, 2);
		// Entries are added unsorted, and get is called only after sort.
		b.sort();
		assertEquals(1, b.get(-10));
		assertEquals(3, b.get(30));
		assertEquals(LongIntBag.NULLVALUE, b.get(25));
	}

	@Test
	public void nodeMapAndNodeCache() {
		NodeMap map = new NodeMap(0);
		for (long k = 3; k > 0; k--) map.put(k, new Node(k, k, k));
		Node n = map.get(2);
		// Two counter increases are expected to mark the node as segmentized.
		map.overrideNode(n.increaseCounter().increaseCounter());
		assertTrue(map.get(2).isSegmentizedHere());
		assertEquals(2, map.get(2).getCounter());
		assertNull(map.get(4));
		Iterator<NodeMap.NodeMapEntry> it = map.iterator();
		// Iteration must return the keys in insertion order: 3, 2, 1.
		for (long k = 3; k > 0; k--) assertEquals(k, it.next().getNode().getId());
		assertFalse(it.hasNext());

		NodeCache c = new NodeCache();
		Node r = new Node(-8, -1.5, -2.5);
		r.setLevelCrossing(true);
		Restriction x = new Restriction();
		x.setFromRef(-1);
		x.setToRef(2);
		x.setType(Restriction.NO_LEFT_TURN);
		r.getRestrictions().addOrMerge(x);
		// Keys 9 and -8 are added out of order before sort.
		c.add(9, new Node(1., 1.));
		c.add(-8, r);
		c.sort();
		Node g = c.get(-8);
		assertEquals(r.getLatLon(), g.getLatLon());
		assertTrue(g.isLevelCrossing());
		assertEquals("ERROR_-1-ERROR_2=NLT", g.getRestrictions().toString());
		assertEquals(1.0, c.get(9).getLon(), 0);
		assertNull(c.get(1));
	}

	@Test
	public void cacheKeepsNegativeValues() {
		MemoryCache c = new MemoryCache();
		c.writeInt(-7);
		c.writeLong(Long.MIN_VALUE + 1);
		c.writeInt(Integer.MIN_VALUE);
		// Values come back in the order they were written, including the extremes.
		assertEquals(-7, c.readInt());
		assertEquals(Long.MIN_VALUE + 1, c.readLong());
		assertEquals(Integer.MIN_VALUE, c.readInt());
	}
}
