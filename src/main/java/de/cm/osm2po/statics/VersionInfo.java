package de.cm.osm2po.statics;

/**
 * Name, version and licence of this build. The version is part of the licence confirmation file.
 */
public class VersionInfo {

	public static String getName() {
		return "osm2po";
	}

	public static String getVersion() {
		return "3.1";
	}

	public static String getLicence() {
		return "free";
	}
}
