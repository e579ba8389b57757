/*
 * Declares callbacks that take a way's tags: init with the config, reset, one call per key/value
 * pair, and a completion signal. Getters then return the derived way attributes.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

public interface TagResolver {
	
	/**
	 * Oneway is an int so that no, yes, reversed direction and unknown can be told apart.
	 */
	public static int ONEWAY_NO = 0;
	public static int ONEWAY_YES = 1;
	public static int ONEWAY_YES_REVERTED = -1;
	public static int ONEWAY_YES_UNKNOWN = -2;
	
	public void onInit(Config config);
		
	public void onReset();
	
	public void onTag(String key, String val);
	
	public void onTagsComplete();

	public boolean isValid();
	
	public int getSpeed();
	
	public String getName();

	public String getType();
	
	public int getFlags();
	
	public int getOneWay();
	
	public boolean isAutoZug();
	
	public int getPriority();
	
}
