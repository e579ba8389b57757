/*
 * Converts the preprocessed way files into graph edges and hands them to the configured writers. A
 * first pass over the shared-ways file caches the boundary vertices. Each grid tile's file is then
 * parsed twice: once to cache and count its vertices, and once to segmentize ways into edges with
 * serial ids and resolved end vertices. The shared ways are written last, the writers are
 * finalized, and the boundary vertices go to the merge info file. The bit flags in
 * currentParseMode, which run sets before each parse, steer both SAX callbacks, and currentWay and
 * currentNode are reused across elements.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.BoundingBox;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.Restrictions;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.statics.FileNames;
import de.cm.osm2po.statics.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Bounding Box the read nodes to create an edge per segment instead ways. 
 * Resolv and substitute the IDs.
 * Catch nodes that are on their way but outside the bounding box.
 * Write the outside nodes to the merge info file and segmentize
 * the ways on the boundary.
 */
public class P3Processor extends DefaultHandler {
	
	/**
	 * Each mode is a distinct power of two, so run can combine them with | or + and the handlers
	 * test one with & ... > 0.
	 */
	private static int PARSE_MODE_NONE                = 0;
	private static int PARSE_MODE_CACHE_VERTEX        = 1;
	private static int PARSE_MODE_WRITE               = 2;
	private static int PARSE_MODE_SHARED_WAYS_FILE    = 4;
	private static int PARSE_MODE_TILED_WAYS_FILE     = 8;

	/**
	 * Set by run before every parse; NONE matches no test, so nothing is cached or written.
	 */
	private int currentParseMode = PARSE_MODE_NONE;
	
	private SAXParser saxParser;
	
	/**
	 * True between a way's start and end tags; nd and restriction elements are only handled while
	 * it is set.
	 */
	private boolean isWay = false;
	
	/**
	 * Reused objects: currentWay is cleared at each way start and currentNode after each nd end,
	 * so anything kept must be a clone.
	 */
	private Way currentWay;
	private Node currentNode;

	/**
	 * bbCrop comes from the config; when that is null, run replaces it with parsedBoundingBox
	 * after the first pass.
	 */
	private BoundingBox bbCrop;
	private BoundingBox parsedBoundingBox;
	
	private int wayCounter;
	private int nodeCounter;
	
	private VertexIdTracker vertexIdTracker;
	private WayIdTracker wayIdTracker;
	
	private Config config;
	
	/**
	 * Called before each parse so the progress and total counts are per file.
	 */
	public void reset(){
		wayCounter = 0;
		nodeCounter = 0;
	}
	
	/**
	 * Null trackers are replaced by new ones built with the config's pid. Passing existing
	 * trackers lets the id counters and vertex maps be shared. Parser setup failures are rethrown
	 * unchecked.
	 */
	public P3Processor(Config config, VertexIdTracker vertexTracker, WayIdTracker wayTracker) {
		this.currentWay = new Way();
		this.currentNode = new Node();
		this.config = config;
		this.bbCrop = config.getCrop();
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setValidating(false);
			this.saxParser = parserFactory.newSAXParser();
			this.vertexIdTracker = (null == vertexTracker) ? new VertexIdTracker(config.getPid()) : vertexTracker;
			this.wayIdTracker = (null == wayTracker) ? new WayIdTracker(config.getPid()) : wayTracker;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attribs) throws SAXException {
		if(isWay) {
			// An nd element carries its own ref, lon, lat and level_crossing values, so no node
			// lookup is needed here.
			if("nd".equals(qName)) {
				nodeCounter++;
				currentNode.setId(Long.parseLong(attribs.getValue("ref")));
				currentNode.setLon(Double.parseDouble(attribs.getValue("lon")));
				currentNode.setLat(Double.parseDouble(attribs.getValue("lat")));
				currentNode.setLevelCrossing("yes".equals(attribs.getValue("level_crossing")));
				
			} else if("restriction".equals(qName)) {
				// Restrictions are recorded only in cache passes. They are merged into
				// currentNode, which endElement registers in the tracker at the next nd end.
				if((PARSE_MODE_CACHE_VERTEX & currentParseMode) > 0) {
					Restriction r =	new Restriction();
					r.setType(Integer.parseInt(attribs.getValue("type")));
					r.setFromRef(Integer.parseInt(attribs.getValue("from")));
					r.setToRef(Integer.parseInt(attribs.getValue("to")));
					currentNode.getRestrictions().addOrMerge(r);
				}
			}
		} else if("way".equals(qName)) {
			isWay = true;
			currentWay.clear();
			wayCounter++;
			// In cache passes a way only bumps wayCounter; its attributes are read only when
			// writing. Progress prints every 1000 ways, and \r overwrites the line.
			if((PARSE_MODE_WRITE & currentParseMode) > 0){
				if((wayCounter % 1000) == 0) System.out.print("\rProcessing way " + Utils.DECIMAL_FORMAT.format(wayCounter));
				
				int id =       Integer.parseInt      (attribs.getValue("id"));
				int flags =    Integer.parseInt      (attribs.getValue("flags"));
				int priority = Integer.parseInt      (attribs.getValue("priority"));
				int speed =    Integer.parseInt      (attribs.getValue("speed"));
				boolean oneway = "yes".equals        (attribs.getValue("oneway"));
				boolean autozug = "yes".equals       (attribs.getValue("autozug"));
				String name =                         (attribs.getValue("name"));
				String type =                         (attribs.getValue("type"));
				
				currentWay.setId(id);
				currentWay.setOneWay(oneway);
				currentWay.setAutoZug(autozug);
				currentWay.setPriority(priority);
				currentWay.setSpeed(speed);
				currentWay.setFlags(flags);
				currentWay.setName(name);
				currentWay.setType(type);
			}
		} else if("bound".equals(qName)){
			// The box attribute of a bound element becomes the fallback crop box when the config
			// gives none.
			parsedBoundingBox = new BoundingBox(attribs.getValue("box"));
			System.out.println("Parsed BoundingBox : " + parsedBoundingBox.toString());
		}
	}

	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			if("nd".equals(qName)){
				// Tiled files go through registerTileWayNode, which updates a boundary entry if
				// one exists and otherwise counts in currentMap; shared files fill boundaryMap. In
				// write passes a clone is appended, because currentNode is cleared right after.
				if((PARSE_MODE_CACHE_VERTEX & currentParseMode) > 0) {
					if((PARSE_MODE_TILED_WAYS_FILE & currentParseMode) > 0) {
						vertexIdTracker.registerTileWayNode(currentNode);
					} else {
						vertexIdTracker.registerBoundaryWayNode(currentNode);
					}
				} else {
					currentWay.addNode(currentNode.clone(), false, false);
				}
				currentNode.clear();
					
			} else if("way".equals(qName)){
				isWay = false;
				
				if((PARSE_MODE_WRITE & currentParseMode) > 0) {
					// Only shared-file ways get nodes added on the crop box boundary before the
					// way is cut into edges.
					boolean borderCase = ((PARSE_MODE_SHARED_WAYS_FILE & currentParseMode) > 0);
					if(borderCase) currentWay.addBoundingNodes(bbCrop, vertexIdTracker);
	
					List<Way> ways = currentWay.segmentize(vertexIdTracker, bbCrop);
					Way.deNooseWays(ways, vertexIdTracker);
					
					Node v0 = null;
					Node v1 = null;
					
					for(Way w : ways){
						
						// Each edge gets a fresh id before any writer runs, so every writer sees
						// the same id for it.
						int serialId = wayIdTracker.getNextSerialId();
						
						for(TopoWriter writer : config.getWriters()){
							// resolveVertex runs once per writer; repeat calls leave the vertex id
							// and already resolved restriction refs unchanged.
							v0 = resolveVertex(w, serialId, false);
							v1 = resolveVertex(w, serialId, true);
							writer.doWrite(w, serialId, v0, v1);
						}
						
						if(config.isDirectedGraph()){
							
							// The reverse edge's id is drawn before the oneway check, so a skipped
							// reverse edge still uses up an id.
							serialId = wayIdTracker.getNextSerialId();
							
							// skip to write ways in reversed order that are marked
							// as oneway=yes in the regular OSM file
							if(w.isOneWay() && config.isIgnoreOneWays()) continue; 
							
							w.reverse();
							
							Node tmp = v0;
							v0 = v1;
							v1 = tmp;
							// The reversed edge uses both end vertices again, so their counters
							// are raised and written back to the maps they came from.
							vertexIdTracker.overrideNode(v0.increaseCounter());
							vertexIdTracker.overrideNode(v1.increaseCounter());
							
							for(TopoWriter writer : config.getWriters()){
								v0 = resolveVertex(w, serialId, false);
								v1 = resolveVertex(w, serialId, true);
								writer.doWrite(w, serialId, v0, v1);
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	

	
	/**
	 * The pass order matters. Boundary vertices must be cached before any tile is parsed, the
	 * writers are initialized only once the crop box is known, and each tile is cached before it
	 * is written.
	 */
	public void run(){
		try {
			
			System.out.println("\nStarting Phase 3 at " + new Date().toString());
			System.out.println("Map Capacity is " + Utils.DECIMAL_FORMAT.format(vertexIdTracker.getHashMapCapacity()));
			
			File wayFile;
			
			/*
			 * prepare
			 */
			currentParseMode = PARSE_MODE_CACHE_VERTEX | PARSE_MODE_SHARED_WAYS_FILE;
			File sharedWaysFile = FileNames.getSharedWaysFile(config.getPrefix(), config.getDir(), config.getPid());
			System.out.println("Resolving vertex ids for nodes from " + sharedWaysFile.getName());
			saxParser.parse(sharedWaysFile, this);
			System.out.println(Utils.DECIMAL_FORMAT.format(wayCounter) + " ways processed " + Utils.DECIMAL_FORMAT.format(vertexIdTracker.getBoundaryMap().getSize()) + " Vertices cached.");
			
			/*
			 * crop bounding box
			 */
			if(null == bbCrop){
				System.out.println("Using parsed bounding box for subsequent calls.");
				// This relies on the shared file containing a bound element; otherwise
				// parsedBoundingBox is still null here.
				bbCrop = parsedBoundingBox.clone();
			} else {
				System.out.println("Using BoundingBox " + bbCrop.toString());
			}

			/*
			 * init writer 
			 */
			for(TopoWriter writer : config.getWriters()){
				System.out.println("Initializing " + writer.getClass().getName());
				writer.doInit(bbCrop, config);
			}
			
			/*
			 * tiles
			 */
			
			int fileCount = 0;
			
			// Tiles form a grid over the box rounded out to the grid. For example, lat 47.6 to
			// 55.1 with grid 1 visits sy 47 to 55. The grid step must be positive, or the loop
			// never ends.
			for(int sy = (int) Utils.roundDown(bbCrop.getLat1(), config.getSnapTileGridY()); 
				sy < Utils.roundUp(bbCrop.getLat2(), config.getSnapTileGridY()); 
				sy += config.getSnapTileGridY())
			{
				for(int sx = (int) Utils.roundDown(bbCrop.getLon1(), config.getSnapTileGridX()); 
					sx < Utils.roundUp(bbCrop.getLon2(), config.getSnapTileGridX()); 
					sx += config.getSnapTileGridX())
				{
					// fileCount also counts grid cells whose file is missing.
					System.out.println("File No." + (++fileCount));
					wayFile = FileNames.getTiledWaysFile(sx, sy, config.getPrefix(), config.getDir());
					// currentMap holds only one tile's vertices at a time; boundaryMap persists
					// across all tiles.
					vertexIdTracker.getCurrentMap().clear();
					
					if(!wayFile.exists()){
						System.out.println("INFO " + wayFile.getName() + " does not exist.");
						
					} else {
						/*
						 * 1. parse file to resolve boundary-vertices within. (CURRENT_MAP)
						 */
						System.out.println("Resolving vertex ids for nodes from " + wayFile.getName());
						currentParseMode = PARSE_MODE_CACHE_VERTEX + PARSE_MODE_TILED_WAYS_FILE;
						reset();
						saxParser.reset();
						saxParser.parse(wayFile, this);
						System.out.println("\r" + Utils.DECIMAL_FORMAT.format(wayCounter) + " ways processed " + Utils.DECIMAL_FORMAT.format(vertexIdTracker.getCurrentMap().getSize()) + " Vertices cached.");
						System.out.println(Utils.getMemoryInfo());
						
						/*
						 * 2. parse file again and hand the ways to the writers.
						 */	
						for(TopoWriter writer : config.getWriters()){
							// Writers receive the bounding box parsed from the shared file, not
							// the tile's own cell.
							writer.doBeforeWriteTile(parsedBoundingBox);
						}
						
						System.out.println("Writing result from " + wayFile.getName());
						currentParseMode = PARSE_MODE_WRITE + PARSE_MODE_TILED_WAYS_FILE;
						reset();
						saxParser.reset();
						System.gc();
						saxParser.parse(wayFile, this);
						System.out.println("\r" + Utils.DECIMAL_FORMAT.format(wayCounter) + " ways processed ");
						System.out.println(Utils.getMemoryInfo());
						
						for(TopoWriter writer : config.getWriters()){
							writer.doAfterWriteTile(this.vertexIdTracker);
						}
					}
				}
			}
			
			/*
			 * Same for shared ways, but hand over the boundaryMap ...
			 */
			
			for(TopoWriter writer : config.getWriters()){
				// Shared ways are written after all tiles, so boundary vertices have collected
				// their counts from every tile.
				writer.doBeforeWriteShared();
			}
			
			System.out.println("File No." + (++fileCount));
			System.out.println("Writing result from " + sharedWaysFile.getName());
			currentParseMode = PARSE_MODE_WRITE | PARSE_MODE_SHARED_WAYS_FILE;
			reset();
			saxParser.reset();
			System.gc();
			saxParser.parse(sharedWaysFile, this);
			System.out.println("\r" + Utils.DECIMAL_FORMAT.format(wayCounter) + " shared ways processed ");
			System.out.println(Utils.getMemoryInfo());
			
			for(TopoWriter writer : config.getWriters()){
				writer.doAfterWriteShared(this.vertexIdTracker);
			}
			
			/*
			 * cleanup and finalize
			 */
			clearButBoundaryMap();
			
			System.out.println("Calling finalize for each writer");
			for(TopoWriter writer : config.getWriters()){
				System.out.println("---------------------------------------------------");
				System.out.println("Finalizing " + writer.getClass().getName() + " at " + new Date().toString());
				writer.doFinal();
			}
			System.out.println("---------------------------------------------------");
			
			/*
			 * write vertexes in boundary to file
			 */
			File mergeFile = FileNames.getMergeInfoFile(config.getDir(), config.getPrefix(), config.getPid());
			System.out.println("Writing merge data to " + mergeFile.getPath());
			FileOutputStream outStream = new FileOutputStream(mergeFile);
			Utils.writelnXmlHeader(outStream, bbCrop);
			vertexIdTracker.writelnOsmXmlOuterVertices(outStream, bbCrop);
			Utils.writelnXmlFooter(outStream);
			outStream.close();
			System.out.println("Phase 3 finished at " + new Date().toString());
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private void clearButBoundaryMap(){
		vertexIdTracker.getCurrentMap().clear();
		saxParser.reset();
		saxParser = null;
		currentNode.clear();
		currentNode = null;
		currentWay.clear();
		currentWay = null;
		System.gc();
	}
	
	/**
	 * Takes the edge's first node, or its last when reverse is true, and finds its vertex by
	 * packed lat-lon, checking currentMap before boundaryMap. An id is assigned the first time the
	 * vertex is used. Returns null when neither map has the position.
	 */
	private Node resolveVertex(Way w, int wayId, boolean reverse){
		Node n;
		if(reverse){
			n = w.getNodeList().get(w.getNodeList().size() - 1);
		} else {
			n = w.getNodeList().get(0);
		}
		
		Node vertex = vertexIdTracker.getVertex(n.getLatLon());
		
		if(null == vertex) return vertex;

		if(vertex.getId() == 0L) 
			vertex.setId(vertexIdTracker.getNextSerialId());
		
		if(vertex.hasRestrictions()) {
			Boolean forward = null;
			// In a directed graph, the start vertex (reverse false) resolves only to-refs, because
			// the edge leaves it, and the end vertex resolves only from-refs. An undirected graph
			// passes null and resolves both.
			if(config.isDirectedGraph()) forward = Boolean.valueOf(reverse);
			updateRestrictionIds(vertex.getRestrictions(), w.getId(), wayId, forward);
		}

		/*
		 * stores the updated vertex back in the map it belongs to.
		 */
		vertexIdTracker.overrideNode(vertex);
		
		return vertex;
	}
	

	/**
	 * Replaces the source way id search with the edge serial id replace; each ref is rewritten at
	 * most once. For example, a restriction from=42 at the end vertex of an edge cut from way 42
	 * with serial 7 becomes from=7 and is marked resolved, so later edges of way 42 leave it
	 * alone.
	 */
	private void updateRestrictionIds(Restrictions res, int search, int replace, Boolean forward){
		for(Restriction r : res){
			if((null == forward || Boolean.TRUE.equals(forward)) 
				 && (r.getFromRef() == search) 
				 && (!r.isResolvedFrom()))
			{
				r.setFromRef(replace);
				r.setResolvedFrom();
			}
			
			if((null == forward || Boolean.FALSE.equals(forward)) 
				 && (r.getToRef() == search) 
				 && (!r.isResolvedTo()))
			{
				r.setToRef(replace);
				r.setResolvedTo();
			}
		}
	}
}
