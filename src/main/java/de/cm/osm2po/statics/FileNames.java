package de.cm.osm2po.statics;

import java.io.File;

/**
 * The files of one run, all in dir and named from the prefix; tile files also carry the tile's
 * lower left corner x (lon) and y (lat), partition files the pid.
 */
public class FileNames {

	public static File getTiledNodesFile(int x, int y, String prefix, File dir) {
		return new File(dir, prefix + "_" + x + "_" + y + "_nodes.xml");
	}

	public static File getTiledWaysFile(int x, int y, String prefix, File dir) {
		return new File(dir, prefix + "_" + x + "_" + y + "_ways.xml");
	}

	public static File getSharedWaysFile(String prefix, File dir, int pid) {
		return new File(dir, prefix + "_" + pid + "_shared_ways.xml");
	}

	public static File getRelationsFile(File dir, String prefix, int pid) {
		return new File(dir, prefix + "_" + pid + "_relations.xml");
	}

	public static File getMergeInfoFile(File dir, String prefix, int pid) {
		return new File(dir, prefix + "_" + pid + "_merge.xml");
	}

	public static File getWaysFile(File dir, String prefix) {
		return new File(dir, prefix + "_ways.2po");
	}

	public static File getVerticesFile(File dir, String prefix) {
		return new File(dir, prefix + "_vertices.2po");
	}
}
