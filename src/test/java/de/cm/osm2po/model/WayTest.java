/*
 * Tests Way on its own, with a VertexIdTracker recording known vertices: splitting at shared or
 * already split points, opening closed loops, inserting border nodes for a crop box, classifying
 * against a box, moving level-crossing nodes, length in km and resolved XML output. Order matters
 * inside a test, since each way built with a tracker registers its nodes there and changes how
 * later ways split. For example, going from lon/lat (.5, .5) to (1.5, 3) reaches lat 1 at t = .2,
 * before lon 1, so the border node lies at lon .7.
 */
package de.cm.osm2po.model;

import static org.junit.Assert.*;

import de.cm.osm2po.converter.VertexIdTracker;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

public class WayTest {

	/**
	 * Each lon/lat pair becomes a node whose id is its array index plus one (1, 3, 5, ...). With a
	 * tracker, each kept node is registered as a tile way node; passing null keeps the tracker
	 * unaware of the way.
	 */
	private static Way way(VertexIdTracker t, double... lonLat) {
		Way w = new Way();
		w.setId(7);
		w.setName("a&b");
		w.setSpeed(50);
		for (int i = 0; i < lonLat.length; i += 2) {
			w.addNode(new Node(i + 1, lonLat[i], lonLat[i + 1]), false, true);
		}
		if (t != null) for (Node n : w.getNodeList()) t.registerTileWayNode(n);
		return w;
	}

	@Test
	public void segmentizesAtSharedVerticesAndDeNooses() throws Exception {
		VertexIdTracker t = new VertexIdTracker(0);
		BoundingBox crop = new BoundingBox(0, 0, 1, 1);
		// Five pairs are given, but the repeated (.2, .1) point is expected to leave four nodes.
		Way w = way(t, .1, .1, .2, .1, .2, .1, .3, .1, .4, .1);
		assertEquals(4, w.getNodeList().size());
		// No other way shares an inner node yet, so no cut is made.
		assertEquals(1, w.segmentize(t, crop).size());
		way(t, .3, .1, .3, .5); // shares node 3
		List<Way> ws = w.segmentize(t, crop);
		assertEquals(2, ws.size());
		// The same Node object ends the first piece and starts the second, and each piece copies
		// id, name and speed.
		assertSame(ws.get(0).getNodeList().get(2), ws.get(1).getNodeList().get(0));
		assertEquals("a&b", ws.get(1).getName());
		assertEquals(50, ws.get(1).getSpeed());
		assertEquals(7, ws.get(1).getId());

		// Closed loop whose first and last points are both (.5, .5); deNooseWays is expected to
		// cut it at the third node (.6, .6) into pieces of three and two nodes.
		Way noose = way(t, .5, .5, .6, .5, .6, .6, .5, .5);
		ws = noose.segmentize(t, crop);
		Way.deNooseWays(ws, t);
		assertEquals(2, ws.size());
		assertEquals(3, ws.get(0).getNodeList().size());
		assertEquals(2, ws.get(1).getNodeList().size());
		Node middle = noose.getNodeList().get(2);
		assertSame(middle, ws.get(1).getNodeList().get(0));
		assertTrue(t.getVertex(middle.getLatLon()).isSegmentizedHere());
		// now a vertex, so the next way through it is split there
		assertEquals(2, way(null, .6, .7, .6, .6, .7, .6).segmentize(t, crop).size());
	}

	private static Way cropped(BoundingBox crop, VertexIdTracker t, double... lonLat) {
		Way w = way(null, lonLat);
		for (Node n : w.getNodeList()) t.registerBoundaryWayNode(n);
		w.addBoundingNodes(crop, t);
		return w;
	}

	@Test
	public void insertsBorderNodesAlikeInNeighbours() throws Exception {
		BoundingBox west = new BoundingBox(0, 0, 1, 1), east = new BoundingBox(1, 0, 2, 1);
		VertexIdTracker tw = new VertexIdTracker(0), te = new VertexIdTracker(1);
		// From (.888, .01) to (1.4, .73), the border lon 1 is reached at t = .112 / .512 = .21875,
		// so lat = .01 + .21875 * .72 = .1675.
		double[] ll = {.888, .01, 1.4, .73, 1.7, 1.9};
		Way w = cropped(west, tw, ll), e = cropped(east, te, ll);
		Node bw = w.getNodeList().get(1), be = e.getNodeList().get(1);
		assertEquals(1.0, bw.getLon(), 0);
		assertEquals(.1675, bw.getLat(), 1e-7);
		// Both trackers compute the same border point, so the two halves meet at one coordinate.
		assertEquals(bw.getLatLon(), be.getLatLon());
		assertTrue(bw.isCroppedHere() && tw.getVertex(bw.getLatLon()).isCroppedHere());
		// east also crosses the top border nearer its inside node
		assertEquals(5, e.getNodeList().size());
		assertEquals(1.0, e.getNodeList().get(3).getLat(), 0);

		// Only the inside node and its border node survive the west crop.
		List<Way> ws = w.segmentize(tw, west);
		assertEquals(1, ws.size());
		assertEquals(2, ws.get(0).getNodeList().size());
		assertEquals(1, e.segmentize(te, east).size());

		// a node on the border is marked, not doubled
		w = cropped(west, tw, .5, .5, 1, .5, 1.5, .5);
		assertEquals(3, w.getNodeList().size());
		assertTrue(w.getNodeList().get(1).isCroppedHere());
		assertEquals(1, w.segmentize(tw, west).size());
		// of two borders crossed, the one nearer the inside node
		assertEquals(.7, cropped(west, tw, .5, .5, 1.5, 3).getNodeList().get(1).getLon(), 1e-7);
		// a piece straddling the crop is kept
		assertEquals(1, way(null, -.5, .5, 1.5, .5).segmentize(tw, west).size());
	}

	@Test
	public void boxLevelCrossingsLengthAndXml() throws Exception {
		BoundingBox box = new BoundingBox(0, 0, 1, 1);
		// Expected results are 0 for a way fully outside, 1 for one inside including the box
		// corners, and 2 for one that crosses the border.
		assertEquals(0, way(null, 2, 2, 3, 3).resolveTargetBox(box));
		assertEquals(1, way(null, 0, 0, 1, 1).resolveTargetBox(box));
		assertEquals(2, way(null, .5, .5, 3, 3).resolveTargetBox(box));

		Way w = way(null, 0, 0, 0, 1, 0, 2);
		for (Node n : w.getNodeList()) n.setLevelCrossing(true);
		long inner = w.getNodeList().get(1).getLatLon();
		// Without the car-train flag, inner level crossings keep their position; after
		// setAutoZug(true) the inner node moves while the first node stays put.
		assertEquals(inner, w.modifyLevelCrossings().getNodeList().get(1).getLatLon());
		w.setAutoZug(true);
		w.modifyLevelCrossings();
		assertNotEquals(inner, w.getNodeList().get(1).getLatLon());
		assertEquals(0, w.getNodeList().get(0).getLatLon());
		// Two degrees of latitude at about 111.19493 km each on a 6371 km sphere.
		assertEquals(2 * 111.19493, way(null, 0, 0, 0, 1, 0, 2).getLengthKm(), 1e-4);

		Restriction r = new Restriction();
		r.setType(Restriction.NO_U_TURN);
		r.setFromRef(3);
		r.setToRef(4);
		// A no-U-turn restriction on the last node must be written nested inside that node's nd
		// element, with its numeric type.
		w.getNodeList().get(2).getRestrictions().addOrMerge(r);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		w.writelnOsmXmlWayResolved(os);
		String xml = os.toString("UTF-8");
		// The ampersand in the name is escaped as an XML entity.
		assertTrue(xml.contains("autozug='yes' name='a&amp;b'"));
		assertTrue(xml.contains("level_crossing='yes'>\n      <restriction type='64' from='3' to='4'/>\n    </nd>"));
	}
}
