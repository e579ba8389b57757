/*
 * Converts OSM XML input in three phases, each run on a fresh instance that acts as its own SAX
 * handler. Phase 1 parses the input once, writes every node into the tile files whose buffered box
 * holds it, and keeps the relevant relations. Phase 2 reads restrictions, then parses the whole
 * input again for each batch of tiles the resolver caches, handing every valid way to
 * P2TileCacheResolver. Phase 3 loads vertices from the merge files into the tracker's boundary map
 * and runs P3Processor. parseMode, set before each parse, picks which branch of startElement and
 * endElement handles the events.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.BoundingBox;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Relation;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.statics.FileNames;
import de.cm.osm2po.statics.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs the phases of a convert. Phase 1 sorts the input's nodes into tile files and keeps the
 * relevant relations, phase 2 resolves the ways tile by tile, phase 3 writes the topology.
 */
public class Converter extends DefaultHandler {

	/**
	 * What the handler parses: the input's nodes and relations, the input's ways, or a merge file.
	 */
	private static final int PARSE_NODES = 1;
	private static final int PARSE_WAYS = 2;
	private static final int PARSE_MERGE = 3;

	/**
	 * Set by each runPhase method before it parses. Any value other than PARSE_WAYS or PARSE_MERGE
	 * falls through to the phase 1 branches.
	 */
	private int parseMode;
	private SAXParser saxParser;
	private Config config;

	/**
	 * Union of all bounds elements, preferred for the relations header. bbNodes, the union of
	 * every node's position, is used only when the input has no bounds element.
	 */
	private BoundingBox bbParsed;
	private BoundingBox bbNodes;
	/**
	 * The node being parsed in phase 1. It is null between node elements, so a tag outside a node
	 * never marks a level crossing. In merge mode it is the vertex that later restriction elements
	 * attach to.
	 */
	private Node currentNode;
	/**
	 * Reused for every relation and cleared when each relation starts.
	 */
	private Relation currentRelation = new Relation();
	/**
	 * While set, member and tag elements go to currentRelation. It is checked before the node and
	 * tag branches, so relation tags never reach a node.
	 */
	private boolean isRelation;
	private boolean isWay;
	/**
	 * One stream per tile file, opened lazily on the tile's first node. All of them get a footer
	 * and are closed at the end of phase 1.
	 */
	private Map<File, OutputStream> tileOutputStreams = new HashMap<>();
	private OutputStream relationsOutputStream;
	/** The relevant relations until the box of all input is known for the relations file's header. */
	private ByteArrayOutputStream relationsBuffer = new ByteArrayOutputStream();

	private TagResolver tagResolver;
	private P2TileCacheResolver tileCacheResolver;
	private int wayId;
	/**
	 * Node refs of the open way, cleared at each way start.
	 */
	private List<Long> wayRefs = new ArrayList<>();

	/**
	 * Taken from the tracker in phase 3 and filled by vertex elements, keyed by latLon.
	 */
	private NodeMap boundaryMap;

	private int nodeCounter;
	private int wayCounter;
	private int relationCounter;

	/**
	 * One parser per instance; any setup failure is rethrown unchecked.
	 */
	private Converter(Config config) {
		this.config = config;
		this.tagResolver = config.getTagResolver();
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

	/**
	 * Phase 0 runs phases 1, 2 and 3 in order; any other value runs only the named phase. Only
	 * phases below 3 read input, so only they check that every listed file exists, or that a
	 * remote file is given when the list is empty.
	 */
	public static void convert(Config config) {
		int phase = config.getPhase();
		if (phase < 3) {
			for (File f : config.getFiles()) {
				if (!f.isFile()) {
					System.out.println("ERROR file not found: " + f);
					return;
				}
			}
			if (config.getFiles().isEmpty() && null == config.getRemoteFile()) {
				// arg1 tells apart the case where no argument was given from one naming a missing
				// file.
				String arg1 = config.getProps().getProperty("arg1");
				System.out.println(null == arg1 ? "ERROR no input file" : "ERROR file not found: " + arg1);
				return;
			}
		}
		// The output directory must exist before any phase writes into it.
		config.getDir().mkdirs();
		try {
			if (phase == 0 || phase == 1) new Converter(config).runPhase1();
			if (phase == 0 || phase == 2) new Converter(config).runPhase2();
			if (phase == 0 || phase == 3) new Converter(config).runPhase3();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parses every input file, or the remote file when there is none.
	 */
	private void parseInput() throws Exception {
		// Reset lets the same parser run again, since phase 2 calls this once per tile batch. A
		// remote input is fetched again on every call.
		saxParser.reset();
		if (config.getFiles().isEmpty()) {
			System.out.println("Reading " + config.getRemoteFile());
			InputStream is = new URL(config.getRemoteFile()).openStream();
			saxParser.parse(is, this);
			is.close();
		} else {
			for (File f : config.getFiles()) {
				System.out.println("Reading " + f.getPath());
				saxParser.parse(f, this);
			}
		}
	}

	private void runPhase1() throws Exception {
		System.out.println("Starting Phase 1 - sorting nodes into tiles");
		parseMode = PARSE_NODES;
		parseInput();
		// The relations file is opened only after parsing, because its header needs a box that is
		// known only once all nodes and bounds are seen. The buffered relations are copied in
		// after the header.
		openRelationsOutputStream();
		relationsBuffer.writeTo(relationsOutputStream);
		Utils.writelnXmlFooter(relationsOutputStream);
		relationsOutputStream.close();
		for (OutputStream os : tileOutputStreams.values()) {
			Utils.writelnXmlFooter(os);
			os.close();
		}
		System.out.println("\r" + Utils.DECIMAL_FORMAT.format(nodeCounter) + " nodes in " + tileOutputStreams.size() + " tiles, "
				+ Utils.DECIMAL_FORMAT.format(relationCounter) + " relations written.");
	}

	private void openRelationsOutputStream() throws Exception {
		relationsOutputStream = new BufferedOutputStream(new FileOutputStream(
				FileNames.getRelationsFile(config.getDir(), config.getPrefix(), config.getPid())));
		Utils.writelnXmlHeader(relationsOutputStream, null != bbParsed ? bbParsed : bbNodes);
	}

	/**
	 * Writes the node into every tile whose box, grown by the sort buffer, holds it.
	 */
	private void writeNode(Node n) throws Exception {
		// The loops start one grid step below the rounded-down buffered position and stop past
		// position plus buffer. Each candidate tile is then tested against its box grown by b.
		// With gy 1 and b 0.1, a node at lat 10.95 lies in the tile from 10 and in the tile from
		// 11 grown to 10.9, so it is written to both.
		double b = config.getSortBuffer();
		int gx = config.getSnapTileGridX();
		int gy = config.getSnapTileGridY();
		for (int y = (int) Utils.roundDown(n.getLat() - b, gy) - gy; y <= n.getLat() + b; y += gy) {
			for (int x = (int) Utils.roundDown(n.getLon() - b, gx) - gx; x <= n.getLon() + b; x += gx) {
				BoundingBox tileBox = new BoundingBox(x, y, x + gx, y + gy);
				if (!tileBox.clone().grow(b, false).contains(n)) continue;
				File f = FileNames.getTiledNodesFile(x, y, config.getPrefix(), config.getDir());
				OutputStream os = tileOutputStreams.get(f);
				if (null == os) {
					// The header takes the ungrown tileBox, not the buffered one.
					os = new BufferedOutputStream(new FileOutputStream(f), 64 * 1024);
					Utils.writelnXmlHeader(os, tileBox);
					tileOutputStreams.put(f, os);
				}
				n.writelnOsmXmlElement(os);
			}
		}
	}

	private void runPhase2() throws Exception {
		System.out.println("Starting Phase 2 - resolving ways");
		// Restrictions must be read before any way is parsed, since their cache goes into the
		// resolver.
		P2RestrictionsReader restrictionsReader = new P2RestrictionsReader(config);
		restrictionsReader.readRestrictions();
		RestrictionCache restrictionCache = restrictionsReader.getAsCache();
		// A configured crop wins over the box parsed with the restrictions, and either is snapped
		// to the tile grid.
		BoundingBox box = config.getCrop();
		if (null == box) box = restrictionsReader.getParsedBoundingBox();
		box.snapToTilesGrid(config.getSnapTileGridX(), config.getSnapTileGridY());
		// The shared ways file spans all batches and is closed only after the last one.
		OutputStream sharedOutputStream = new BufferedOutputStream(new FileOutputStream(
				FileNames.getSharedWaysFile(config.getPrefix(), config.getDir(), config.getPid())), 64 * 1024);
		Utils.writelnXmlHeader(sharedOutputStream, box);
		tileCacheResolver = new P2TileCacheResolver(config, box, restrictionCache, sharedOutputStream);
		parseMode = PARSE_WAYS;
		// Each round caches a batch of tiles and re-parses the whole input. Way streams are opened
		// before the parse and closed after it.
		while (tileCacheResolver.hasMoreTiles()) {
			tileCacheResolver.cacheTiles();
			tileCacheResolver.openWayOutputStreams(true);
			parseInput();
			tileCacheResolver.closeWayOutputStreams();
			System.out.println("\r" + Utils.DECIMAL_FORMAT.format(tileCacheResolver.getWayCounter()) + " ways written.");
		}
		Utils.writelnXmlFooter(sharedOutputStream);
		sharedOutputStream.close();
	}

	private void runPhase3() throws Exception {
		// Every listed pid's merge file is parsed into the tracker's boundary map before
		// P3Processor runs with that tracker.
		VertexIdTracker tracker = new VertexIdTracker(config.getPid());
		boundaryMap = tracker.getBoundaryMap();
		parseMode = PARSE_MERGE;
		for (int pid : config.getMergeCsvIntArray()) {
			File mergeFile = FileNames.getMergeInfoFile(config.getMergeDir(), config.getPrefix(), pid);
			System.out.println("Reading merge data from " + mergeFile.getPath());
			saxParser.reset();
			saxParser.parse(mergeFile, this);
		}
		new P3Processor(config, tracker, null).run();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes a) throws SAXException {

		if (PARSE_WAYS == parseMode) {
			if ("way".equals(qName)) {
				isWay = true;
				// A new way resets refs and resolver, so nothing carries over from the previous
				// way.
				wayId = Integer.parseInt(a.getValue("id"));
				wayRefs.clear();
				tagResolver.onReset();
			} else if (isWay && "nd".equals(qName)) {
				wayRefs.add(Long.parseLong(a.getValue("ref")));
			} else if (isWay && "tag".equals(qName)) {
				tagResolver.onTag(a.getValue("k"), a.getValue("v"));
			}

		} else if (PARSE_MERGE == parseMode) {
			if ("vertex".equals(qName)) {
				// Restrictions that follow are merged into this vertex until the next vertex
				// element.
				currentNode = new Node(Long.parseLong(a.getValue("id")), Long.parseLong(a.getValue("ref")));
				currentNode.setCounter(Byte.parseByte(a.getValue("counter")));
			} else if ("restriction".equals(qName)) {
				Restriction r = new Restriction();
				r.setType(Integer.parseInt(a.getValue("type")));
				r.setFromRef(Integer.parseInt(a.getValue("from")));
				r.setToRef(Integer.parseInt(a.getValue("to")));
				currentNode.getRestrictions().addOrMerge(r);
			}

		} else if (isRelation) {
			if ("member".equals(qName)) {
				currentRelation.addMember(a.getValue("type"), a.getValue("ref"), a.getValue("role"));
			} else if ("tag".equals(qName)) {
				currentRelation.addTag(a.getValue("k"), a.getValue("v"));
			}
		} else if ("node".equals(qName)) {
			// Node takes lon before lat. Each node widens bbNodes, which starts as the first
			// node's point box.
			currentNode = new Node(Long.parseLong(a.getValue("id")),
					Double.parseDouble(a.getValue("lon")), Double.parseDouble(a.getValue("lat")));
			BoundingBox bb = new BoundingBox(currentNode, currentNode);
			if (null == bbNodes) bbNodes = bb;
			else bbNodes.combine(bb);
		} else if ("tag".equals(qName)) {
			if (null != currentNode && "railway".equals(a.getValue("k")) && "level_crossing".equals(a.getValue("v"))) {
				currentNode.setLevelCrossing(true);
			}
		} else if ("relation".equals(qName)) {
			isRelation = true;
			currentRelation.clear();
			currentRelation.setId(Integer.parseInt(a.getValue("id")));
		} else if ("bounds".equals(qName)) {
			// Bounds from several files are combined into one box.
			BoundingBox bb = new BoundingBox(
					Double.parseDouble(a.getValue("minlon")), Double.parseDouble(a.getValue("minlat")),
					Double.parseDouble(a.getValue("maxlon")), Double.parseDouble(a.getValue("maxlat")));
			if (null == bbParsed) bbParsed = bb;
			else bbParsed.combine(bb);
			System.out.println("Parsed BoundingBox : " + bbParsed.toString());
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		try {
			if (PARSE_WAYS == parseMode) {
				if ("way".equals(qName)) {
					isWay = false;
					// Tags are finished first; a way the resolver rejects is dropped without
					// reaching the tile resolver.
					tagResolver.onTagsComplete();
					if (!tagResolver.isValid()) return;
					int oneWay = tagResolver.getOneWay();
					// A reverse oneway is turned into a forward one by reversing the refs. Every
					// oneway value other than ONEWAY_NO, including unknown ones, is passed as
					// one-way.
					if (TagResolver.ONEWAY_YES_REVERTED == oneWay) Collections.reverse(wayRefs);
					tileCacheResolver.onParseWayNew(wayId, tagResolver.getName(), tagResolver.getType(),
							tagResolver.getFlags(), tagResolver.getSpeed(), tagResolver.getPriority(),
							TagResolver.ONEWAY_NO != oneWay,
							tagResolver.isAutoZug());
					// Stops at the first ref the resolver declines; the way is still completed and
					// written.
					for (long ref : wayRefs) {
						if (!tileCacheResolver.onParseWayNdRef(ref)) break;
					}
					tileCacheResolver.onParseWayCompleteWrite();
					if (++wayCounter % 10000 == 0) System.out.print("\rProcessing way " + Utils.DECIMAL_FORMAT.format(wayCounter));
				}

			} else if (PARSE_MERGE == parseMode) {
				if ("vertex".equals(qName)) {
					boundaryMap.put(currentNode.getLatLon(), currentNode);
				}

			} else if ("node".equals(qName)) {
				// Cleared after writing, so tags after this node are not applied to it.
				writeNode(currentNode);
				currentNode = null;
				if (++nodeCounter % 100000 == 0) System.out.print("\rSorting node " + Utils.DECIMAL_FORMAT.format(nodeCounter));
			} else if ("relation".equals(qName)) {
				isRelation = false;
				// Only relations that Config deems relevant are buffered and counted.
				if (config.isRelevantRelation(currentRelation)) {
					currentRelation.writelnOsmXmlRelation(relationsBuffer);
					relationCounter++;
				}
			}
		} catch (Exception e) {
			// SAX callbacks cannot throw checked exceptions other than SAXException, so failures
			// are wrapped unchecked.
			throw new RuntimeException(e);
		}
	}
}
