package de.cm.osm2po.model;

/**
 * One key/value pair of an OSM element.
 */
public class Tag {

    private String k;
    private String v;

    public Tag(final String k, final String v) {
        this.k = k;
        this.v = v;
    }

    public String getK() {
        return k;
    }

    public String getV() {
        return v;
    }
}
