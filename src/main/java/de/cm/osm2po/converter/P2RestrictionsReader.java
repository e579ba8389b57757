/*
 * Reads an OSM relations XML file with SAX, turns each relation into a restriction, and groups the
 * results by their via reference. readRestrictions picks the file from the config and starts the
 * parse. startElement and endElement share the isRelation flag and a single reused Relation
 * buffer. After parsing, getAsCache copies the map into a sorted RestrictionCache, and clear lets
 * the same reader be used again.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.BoundingBox;
import de.cm.osm2po.model.Relation;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.Restrictions;
import de.cm.osm2po.statics.FileNames;
import de.cm.osm2po.statics.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and caches limits, like 'You must not enter this road through this
 * intersection from a certain road.'
 */
public class P2RestrictionsReader extends DefaultHandler {

	private SAXParser saxParser;
	/**
	 * Keyed by the via reference, so several relations through the same via element end up merged
	 * into one Restrictions entry.
	 */
	private Map<Long, Restrictions> restrictionMap = new HashMap<>();
	/**
	 * Reused for every relation: cleared when a relation starts, filled by its member and tag
	 * children, and converted when it ends.
	 */
	private Relation currentRelation = new Relation();
	private BoundingBox bbParsed;
	/**
	 * True between a relation's start and end tags; member and tag elements are only recorded
	 * while it is set.
	 */
	private boolean isRelation;
	private int relationCounter;
	private Config config;

	public P2RestrictionsReader(Config config) {
		this.config = config;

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

	public BoundingBox getParsedBoundingBox() {
		return bbParsed;
	}

	public Map<Long, Restrictions> getRestrictionMap() {
		return restrictionMap;
	}

	/**
	 * Copies every map entry into a new cache and sorts it once after all entries are added.
	 */
	public RestrictionCache getAsCache() {
		RestrictionCache restrictionCache = new RestrictionCache();
		for (Map.Entry<Long, Restrictions> e : restrictionMap.entrySet()) {
			restrictionCache.put(e.getKey(), e.getValue());
		}
		restrictionCache.sort();
		return restrictionCache;
	}

	/**
	 * Resets the collected data so another relations file can be read into a fresh result.
	 */
	public void clear() {
		restrictionMap.clear();
		bbParsed = null;
		currentRelation.clear();
		relationCounter = 0;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes a) throws SAXException {

		// Inside a relation only member and tag children matter; any other start tag, including
		// another relation, is passed over.
		if (isRelation) {
			if ("member".equals(qName)) {
				String type = a.getValue("type");
				String ref = a.getValue("ref");
				String role = a.getValue("role");
				currentRelation.addMember(type, ref, role);
			} else if ("tag".equals(qName)) {
				String key = a.getValue("k");
				String val = a.getValue("v");
				currentRelation.addTag(key, val);
			}

		} else if ("relation".equals(qName)) {
			isRelation = true;
			currentRelation.clear();
			// The id attribute is parsed as an int, so an id outside the int range throws and
			// aborts the whole parse.
			currentRelation.setId(Integer.parseInt(a.getValue("id")));
			relationCounter++;
		} else if ("bound".equals(qName)) {
			// The box attribute of a bound element gives the extent; getParsedBoundingBox stays
			// null if no such element appears.
			bbParsed = new BoundingBox(a.getValue("box"));
			System.out.println("Parsed BoundingBox : " + bbParsed.toString());
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		try {
			if ("relation".equals(qName)) {
				// A null result means the relation forms no restriction; it still counts in
				// relationCounter but nothing is stored.
				Restriction re = currentRelation.toRestriction();
				if (re != null) {
					Long viaRefId = re.getViaRef();
					Restrictions rs = restrictionMap.get(viaRefId);
					// The first restriction for a via id creates its container; later ones go
					// through addOrMerge on the existing one.
					if (rs != null) {
						rs.addOrMerge(re);
					} else {
						rs = new Restrictions();
						rs.addOrMerge(re);
						restrictionMap.put(viaRefId, rs);
					}
				}
				isRelation = false;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void readRestrictions() {

		try {
			File relDataFile = FileNames.getRelationsFile(this.config.getDir(), this.config.getPrefix(), this.config.getPid());

			// With a positive pid and no relations file for it, the pid 0 file is read instead.
			if (this.config.getPid() > 0 && !relDataFile.exists()) {
				System.out.println("WARNING " + relDataFile.getName() + " not found!");
				relDataFile = FileNames.getRelationsFile(this.config.getDir(), this.config.getPrefix(), 0);
				System.out.println("        Falling back to " + relDataFile.getName());
			}

			System.out.println("Caching relations from " + relDataFile.getName());

			// The parser is reset before and after the parse so no state is carried between runs.
			saxParser.reset();
			System.gc();

			saxParser.parse(relDataFile, this);

			System.out.println(Utils.DECIMAL_FORMAT.format(relationCounter) + " relations processed. - " + Utils.DECIMAL_FORMAT.format(restrictionMap.size()) + " restrictions cached.");

			saxParser.reset();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
