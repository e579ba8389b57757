/*
 * Resolves one way at a time from its tags. Per way the caller must call onReset, then onTag for
 * each tag, then onTagsComplete before isValid or any getter. A way is valid only if its type is
 * in the table; getSpeed, getFlags and getPriority read the table row, so they need a valid way.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * Built-in rules: a way is valid if its highway value (or route=shuttle_train, a car train) is in
 * the table below. A leading number of maxspeed overrides the table's km/h; a value in mph is converted.
 */
public class DefaultTagResolver implements TagResolver {

	/**
	 * Per type: priority (1 highest), km/h and flags (1 car, 2 bike, 4 foot).
	 */
	private static final Map<String, int[]> TYPES = new HashMap<>();

	static {
		type("motorway", 1, 120, 1); type("motorway_link", 1, 60, 1);
		type("trunk", 1, 100, 1); type("trunk_link", 1, 60, 1);
		type("primary", 2, 80, 7); type("primary_link", 2, 60, 7);
		type("secondary", 2, 70, 7); type("secondary_link", 2, 60, 7);
		type("tertiary", 3, 60, 7); type("tertiary_link", 3, 50, 7);
		type("residential", 3, 50, 7); type("unclassified", 3, 50, 7);
		type("living_street", 4, 10, 7); type("service", 4, 30, 7);
		type("track", 5, 20, 6); type("cycleway", 5, 15, 6); type("path", 5, 10, 6);
		type("footway", 5, 5, 4); type("pedestrian", 5, 5, 4); type("steps", 5, 5, 4);
		type("shuttle_train", 1, 50, 1);
	}

	private static void type(String type, int priority, int kmh, int flags) {
		TYPES.put(type, new int[] {priority, kmh, flags});
	}

	/**
	 * Per-way state, cleared by onReset except row and oneWay, which onTagsComplete overwrites.
	 */
	private String type;
	private String name;
	private String oneWayValue;
	private boolean roundabout;
	private int maxSpeed;
	private int[] row;
	private int oneWay;

	public void onInit(Config config) {}

	public void onReset() {
		type = null;
		name = null;
		oneWayValue = null;
		roundabout = false;
		maxSpeed = 0;
	}

	public void onTag(String key, String val) {
		// route sets the type only for shuttle_train. When several type tags appear, the last one
		// wins.
		if ("highway".equals(key) || "route".equals(key) && "shuttle_train".equals(val)) type = val;
		else if ("name".equals(key)) name = val;
		else if ("oneway".equals(key)) oneWayValue = val;
		else if ("junction".equals(key)) roundabout = "roundabout".equals(val);
		else if ("maxspeed".equals(key) && val.matches("\\d+.*")) maxSpeed = (int) Math.round(
				Integer.parseInt(val.replaceFirst("\\D.*", "")) * (val.endsWith("mph") ? 1.609344 : 1));
	}

	public void onTagsComplete() {
		row = TYPES.get(type);
		if (null == oneWayValue) {
			// Without a oneway tag, roundabouts, motorways and motorway links are one-way.
			oneWay = roundabout || "motorway".equals(type) || "motorway_link".equals(type) ? ONEWAY_YES : ONEWAY_NO;
		} else if (oneWayValue.matches("yes|true|1")) {
			oneWay = ONEWAY_YES;
		} else if (oneWayValue.matches("-1|reverse")) {
			oneWay = ONEWAY_YES_REVERTED;
		} else if (oneWayValue.matches("no|false|0")) {
			oneWay = ONEWAY_NO;
		} else {
			// Values not matched above, such as "alternating", are kept as unknown.
			oneWay = ONEWAY_YES_UNKNOWN;
		}
	}

	public boolean isValid() { return row != null; }

	public int getSpeed() { return maxSpeed > 0 ? maxSpeed : row[1]; }

	public String getName() { return name; }

	public String getType() { return type; }

	public int getFlags() { return row[2]; }

	public int getOneWay() { return oneWay; }

	public boolean isAutoZug() { return "shuttle_train".equals(type); }

	public int getPriority() { return row[0]; }
}
