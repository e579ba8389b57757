/*
 * Loads the node tiles of a grid into memory in batches and assembles ways against the loaded
 * nodes. The constructor lays the grid over the parsed bounding box and keeps a P2TileResolver for
 * each cell that has a nodes file. Each cacheTiles call takes the largest remaining tiles that fit
 * an estimated RAM budget and parses their node files with this handler. It also sets aside tiles
 * with too few nodes. Between openWayOutputStreams and closeWayOutputStreams, each way is fed
 * through onParseWayNew, onParseWayNdRef per node reference, and onParseWayCompleteWrite.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.BoundingBox;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Restrictions;
import de.cm.osm2po.statics.FileNames;
import de.cm.osm2po.statics.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class P2TileCacheResolver extends DefaultHandler {

	private SAXParser saxParser;
	/**
	 * Tiles not loaded yet; each cacheTiles call moves one batch out of this list.
	 */
	private List<P2TileResolver> remainingTiles;
	/**
	 * The batch currently in memory, minus tiles dropped for having too few nodes.
	 */
	private List<P2TileResolver> cachedTiles;
	/**
	 * Tiles of the current batch with fewer nodes than the configured minimum.
	 */
	private List<P2TileResolver> ignoredTiles;
	private P2TileResolver currentTile;

	private Config config;
	private RestrictionCache restrictionCache;

	private OutputStream sharedWaysOutputStream;
	/**
	 * Ids of ways already written to the shared stream; it is never cleared, so a way spanning
	 * tiles is written there once across all batches.
	 */
	private Set<Integer> sharedWaysIdSet;

	private int wayCounter;
	/**
	 * How many cached tiles can still resolve the current way; it is reset by onParseWayNew and
	 * decremented by onParseWayNdRef.
	 */
	private int wayResolvableCounter;

	public P2TileCacheResolver(Config config, BoundingBox bboxParsed, RestrictionCache restrictionCache, OutputStream sharedWaysOutputStream) {
		this.restrictionCache = restrictionCache;
		// An empty cache replaces null so startElement can look up every node without a null
		// check.
		if (null == this.restrictionCache)
			this.restrictionCache = new RestrictionCache();
		this.config = config;
		this.sharedWaysOutputStream = sharedWaysOutputStream;
		this.sharedWaysIdSet = new HashSet<>();

		this.remainingTiles = new ArrayList<>();
		this.cachedTiles = new ArrayList<>();
		this.ignoredTiles = new ArrayList<>();

		// Bounding box coordinates are rounded out to the tile grid. For example, lat1 47.3, lat2
		// 55.1 and grid 1 give rows 47 to 55. Tiles without a nodes file are skipped.
		for (int y = (int) Utils.roundDown(bboxParsed.getLat1(), this.config.getSnapTileGridY());
				y < Utils.roundUp(bboxParsed.getLat2(), this.config.getSnapTileGridY()); y += this.config.getSnapTileGridY()) {
			for (int x = (int) Utils.roundDown(bboxParsed.getLon1(), this.config.getSnapTileGridX());
					x < Utils.roundUp(bboxParsed.getLon2(), this.config.getSnapTileGridX()); x += this.config.getSnapTileGridX()) {
				File tiledNodesFile = FileNames.getTiledNodesFile(x, y, this.config.getPrefix(), this.config.getDir());
				File tiledWaysFile = FileNames.getTiledWaysFile(x, y, this.config.getPrefix(), this.config.getDir());
				BoundingBox bbox = new BoundingBox(x, y, x + this.config.getSnapTileGridX(), y + this.config.getSnapTileGridY());
				// Only the nodes file must exist; the ways file is created later by
				// openWayOutputStreams.
				if (tiledNodesFile.exists()) {
					remainingTiles.add(new P2TileResolver(bbox, tiledNodesFile, tiledWaysFile));
				} else {
					System.out.println("INFO " + tiledNodesFile.getName() + " does not exist.");
				}
			}
		}
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setValidating(false);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			this.saxParser = spf.newSAXParser();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes a) throws SAXException {

		if ("node".equals(qName)) { // NODE
			double lon = Double.parseDouble(a.getValue("lon"));
			double lat = Double.parseDouble(a.getValue("lat"));
			long nodeId = Long.parseLong(a.getValue("id"));
			boolean isLevelCrossing = "yes".equals(a.getValue("level_crossing"));

			// currentTile must be set before parsing; cacheTiles assigns it for each tile.
			currentTile.nodeCounter++;
			if (currentTile.nodeCounter % 100000 == 0)
				System.out.print("\rCaching " + currentTile.toString());

			Restrictions r = restrictionCache.get(nodeId);
			// Nodes with restrictions or a level crossing keep their id and extra data; all others
			// are stored with coordinates only.
			if (isLevelCrossing || r != null) {
				Node node = new Node(nodeId, lon, lat);
				node.setRestrictions(r);
				if (isLevelCrossing)
					node.setLevelCrossing(true);
				currentTile.nodes.add(nodeId, node);
			} else {
				Node node = new Node(lon, lat);
				currentTile.nodes.add(nodeId, node);
			}
		} else if ("bound".equals(qName)) {
			currentTile.bboxParsed = new BoundingBox(a.getValue("box"));
		}
	}

	public boolean hasMoreTiles() {
		return remainingTiles.size() > 0;
	}

	/**
	 * Empties the node caches of the previous batch but leaves the tile lists unchanged.
	 */
	public void clear() {
		wayCounter = 0;
		if (cachedTiles != null)
			for (P2TileResolver rb : cachedTiles)
				rb.clear();
	}

	public void cacheTiles() {

		try {
			// The previous batch is released first so its nodes no longer occupy memory when the
			// budget is estimated.
			clear();
			System.gc();

			int estimateCountNodesInRam = estimateCountNodesInRam();
			System.out.println("TILESET Estimated maximum number of nodes in RAM : " + Utils.DECIMAL_FORMAT.format(estimateCountNodesInRam));

			cacheGreedy(estimateCountNodesInRam);

			System.out.println("        " + cachedTiles.size() + " tiles to cache, " + remainingTiles.size() + " tiles remaining");

			for (P2TileResolver tc : cachedTiles) {

				System.out.print("\rCaching " + tc.toString());

				currentTile = tc;

				saxParser.reset();
				saxParser.parse(tc.tiledNodesFile, this);

				// Tiles below the minimum are not sorted and are removed from cachedTiles after
				// the loop.
				int mCount = config.getMinNodeCount();
				if (tc.nodeCounter < mCount) {
					ignoredTiles.add(tc);
					System.out.println("\rSKIPPED " + tc.toString() + " - Less than " + mCount + " nodes.");
				} else {
					System.out.print("\rSORTING " + tc.toString());
					currentTile.nodes.sort();
					System.out.println("\rOK      " + tc.toString());
				}
			}

			// Remove ignored tiles.
			cachedTiles.removeAll(ignoredTiles);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private int estimateCountNodesInRam() {
		// Assumes about 20 bytes of available memory per cached node.
		return (int) ((Utils.getMemoryAvailable() / 20) * config.getCacheFactor());
	}

	/**
	 * A greedy algorithm to load as many tiles as possible in RAM.
	 */
	private void cacheGreedy(int maxNodeCount) {

		cachedTiles.clear();
		ignoredTiles.clear();
		// compareTo orders tiles by estimated node count from largest to smallest, so big tiles
		// are considered first.
		Collections.sort(remainingTiles);

		int taken = 0;

		for (P2TileResolver tile : remainingTiles) {
			// The first tile is always taken, even over budget, so each call loads at least one
			// tile. With budget 100 and tiles 80, 40, 15: 80 is taken, 40 is skipped (120 is not <
			// 100), and 15 is taken (95). Skipped tiles stay in remainingTiles.
			if (cachedTiles.size() == 0 || taken + tile.estimatedNodeCount < maxNodeCount) {
				taken += tile.estimatedNodeCount;
				cachedTiles.add(tile);
			}
		}

		remainingTiles.removeAll(cachedTiles);
	}

	/**
	 * When ignored tiles are excluded, the list is emptied so closeWayOutputStreams only touches
	 * tiles that have an open stream.
	 */
	public void openWayOutputStreams(boolean includeIgnoredTiles) {
		try {
			for (P2TileResolver tc : cachedTiles) {
				tc.tiledWaysOutputStream = new BufferedOutputStream(new FileOutputStream(tc.tiledWaysFile), 64 * 1024);
				Utils.writelnXmlHeader(tc.tiledWaysOutputStream, tc.bbox);
			}

			if (includeIgnoredTiles) {
				for (P2TileResolver tc : ignoredTiles) {
					tc.tiledWaysOutputStream = new BufferedOutputStream(new FileOutputStream(tc.tiledWaysFile), 64 * 1024);
					Utils.writelnXmlHeader(tc.tiledWaysOutputStream, tc.bbox);
				}
			} else {
				ignoredTiles.clear();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Requires openWayOutputStreams first; writes the XML footer and closes each stream.
	 */
	public void closeWayOutputStreams() {
		try {
			for (P2TileResolver tc : cachedTiles) {
				Utils.writelnXmlFooter(tc.tiledWaysOutputStream);
				tc.tiledWaysOutputStream.close();
			}
			for (P2TileResolver tc : ignoredTiles) {
				Utils.writelnXmlFooter(tc.tiledWaysOutputStream);
				tc.tiledWaysOutputStream.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void onParseWayNew(int wayId, String name, String type, int flags, int kmh, int prio, boolean oneway, boolean autoZug) {

		// Every cached tile starts the new way as resolvable.
		wayResolvableCounter = cachedTiles.size();

		for (P2TileResolver t : cachedTiles) {
			t.wayNotResolvable = false;
			t.way.clear();
			t.way.setId(wayId);
			t.way.setOneWay(oneway);
			t.way.setPriority(prio);
			t.way.setSpeed(kmh);
			t.way.setFlags(flags);
			t.way.setName(name);
			t.way.setType(type);
			t.way.setAutoZug(autoZug);
		}
	}

	public void onParseWayCompleteWrite() {

		// Only tiles that found every node of the way write it; wayCounter also counts writes to
		// the shared stream.
		for (P2TileResolver t : cachedTiles)
			if (!t.wayNotResolvable && t.writeWayToOutputStream(sharedWaysIdSet, sharedWaysOutputStream))
				wayCounter++;
	}

	public boolean onParseWayNdRef(long id) {

		for (P2TileResolver t : cachedTiles) {
			if (!t.wayNotResolvable) {
				Node n = t.nodes.get(id);
				if (n != null) {
					// The id is set here because most cached nodes were stored without one.
					n.setId(id);
					t.way.addNode(n, false, true);
				} else {
					// One missing node rules this tile out for the rest of the way; its later refs
					// are skipped.
					t.wayNotResolvable = true;
					wayResolvableCounter--;
				}
			}
		}

		// False once no cached tile can still resolve the current way.
		return wayResolvableCounter > 0;
	}

	public int getWayCounter() {
		return wayCounter;
	}
}
