/*
 * Checks how DefaultTagResolver classifies a way from its tags: type, flags, speed, priority,
 * oneway and autozug, and which tag sets it rejects. resolve drives one shared resolver through
 * onReset, onTag and onTagsComplete in that order. The tests therefore also show that no state
 * from one way leaks into the next.
 */
package de.cm.osm2po.converter;

import static de.cm.osm2po.converter.TagResolver.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class DefaultTagResolverTest {

	/** One resolver for all ways, as the converter reuses it. */
	private TagResolver tr = new DefaultTagResolver();

	/** "type flags km/h priority oneway autozug" of a way with these key/value pairs, or "invalid". */
	private String resolve(String... kv) {
		tr.onReset();
		// The arguments alternate between key and value.
		for (int i = 0; i < kv.length; i += 2) tr.onTag(kv[i], kv[i + 1]);
		tr.onTagsComplete();
		if (!tr.isValid()) return "invalid";
		return tr.getType() + " " + tr.getFlags() + " " + tr.getSpeed() + " " + tr.getPriority() + " " + tr.getOneWay() + " " + tr.isAutoZug();
	}

	@Test
	public void testTypes() {
		assertEquals("motorway 1 120 1 1 false", resolve("highway", "motorway"));
		assertEquals("motorway_link 1 60 1 0 false", resolve("highway", "motorway_link", "oneway", "no"));
		assertEquals("residential 7 50 3 0 false", resolve("highway", "residential"));
		assertEquals("residential 7 30 3 0 false", resolve("highway", "residential", "maxspeed", "30"));
		// 30 mph becomes 48 km/h (30 × 1.609 ≈ 48.3), while maxspeed none keeps the residential
		// default of 50.
		assertEquals("residential 7 48 3 0 false", resolve("highway", "residential", "maxspeed", "30 mph"));
		assertEquals("residential 7 50 3 0 false", resolve("highway", "residential", "maxspeed", "none"));
		assertEquals("track 6 20 5 0 false", resolve("highway", "track"));
		assertEquals("path 6 10 5 0 false", resolve("highway", "path"));
		assertEquals("steps 4 5 5 0 false", resolve("highway", "steps"));
		assertEquals("shuttle_train 1 50 1 0 true", resolve("route", "shuttle_train"));
		assertEquals("invalid", resolve("route", "bus"));
		assertEquals("invalid", resolve("building", "yes", "name", "x"));
		assertEquals("invalid", resolve("highway", "proposed"));
		// A name set for one way must not survive the reset for the next way.
		resolve("highway", "service", "name", "Hof");
		assertEquals("Hof", tr.getName());
		resolve("highway", "service");
		assertNull(tr.getName());
	}

	@Test
	public void testOneWay() {
		String[][] cases = {{"yes", "true", "1"}, {"-1", "reverse"}, {"no", "false", "0"}, {"alternating"}};
		int[] expected = {ONEWAY_YES, ONEWAY_YES_REVERTED, ONEWAY_NO, ONEWAY_YES_UNKNOWN};
		for (int i = 0; i < cases.length; i++) {
			for (String v : cases[i]) {
				resolve("highway", "primary", "oneway", v);
				// The value is passed as the assertion message, so a failure names the tag value
				// that caused it.
				assertEquals(v, expected[i], tr.getOneWay());
			}
		}
		resolve("highway", "tertiary", "junction", "roundabout");
		assertEquals(ONEWAY_YES, tr.getOneWay());
		// An explicit oneway=no outweighs the oneway implied by a roundabout.
		resolve("highway", "tertiary", "junction", "roundabout", "oneway", "no");
		assertEquals(ONEWAY_NO, tr.getOneWay());
		resolve("highway", "tertiary");
		assertEquals(ONEWAY_NO, tr.getOneWay());
	}
}
