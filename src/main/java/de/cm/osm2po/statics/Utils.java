package de.cm.osm2po.statics;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.BoundingBox;
import de.cm.osm2po.model.Node;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.DecimalFormat;

public class Utils {

	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#,##0");

	/**
	 * The heap this JVM may still take: its maximum less what is used now.
	 */
	public static long getMemoryAvailable() {
		Runtime rt = Runtime.getRuntime();
		return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
	}

	public static String getMemoryInfo() {
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		return "Memory used " + DECIMAL_FORMAT.format(used / 1048576) + " MB, available "
				+ DECIMAL_FORMAT.format(getMemoryAvailable() / 1048576) + " MB";
	}

	/**
	 * The largest multiple of step not above value, e.g. 52.5 and 2 give 52, -0.5 and 1 give -1.
	 */
	public static double roundDown(double value, int step) {
		return Math.floor(value / step) * step;
	}

	/**
	 * The smallest multiple of step not below value, e.g. 52.5 and 2 give 54.
	 */
	public static double roundUp(double value, int step) {
		return Math.ceil(value / step) * step;
	}

	/**
	 * Escapes the five XML special characters, so the text fits in an attribute in either quotes.
	 */
	public static String escapeXml(String s) {
		if (null == s) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '\'': sb.append("&apos;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Bearing from one node to the next in whole degrees, 0 north, 90 east, clockwise up to 359.
	 */
	public static int angleClockwise(Node from, Node to) {
		double dx = (to.getLon() - from.getLon()) * Math.cos(Math.toRadians((from.getLat() + to.getLat()) / 2));
		double dy = to.getLat() - from.getLat();
		int angle = (int) Math.round(Math.toDegrees(Math.atan2(dx, dy)));
		return (angle + 360) % 360;
	}

	public static void writelnXmlHeader(OutputStream os, BoundingBox bbox) {
		try {
			os.write(("<?xml version='1.0' encoding='UTF-8'?>\n<osm>\n" + bbox.toOsmXmlElement() + "\n").getBytes("UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void writelnXmlFooter(OutputStream os) {
		try {
			os.write("</osm>\n".getBytes("UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Connects with the settings postgis.url, postgis.user and postgis.password.
	 */
	public static Connection openDbConnection(Config config) throws Exception {
		return DriverManager.getConnection(
				config.getProps().getProperty("postgis.url"),
				config.getProps().getProperty("postgis.user"),
				config.getProps().getProperty("postgis.password"));
	}
}
