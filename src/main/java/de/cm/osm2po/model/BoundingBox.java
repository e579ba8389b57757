/*
 * Holds a longitude/latitude rectangle whose lower corner is (lon1, lat1) and upper corner (lon2,
 * lat2) once directed. The coordinate and node constructors order the corners through
 * setBoxDirected, while the string constructor and the setters store values as given until
 * directBox is called. combine, grow and snapToTilesGrid change the box in place. toString and the
 * string constructor share the lat1,lon1,lat2,lon2 order, so a box survives a trip through text.
 * bbox2Way turns the rectangle into a closed Way of corner nodes.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.statics.Utils;

public class BoundingBox {

    /**
     * Only the minimum corner after setBoxDirected; values stored by the setters or the string
     * constructor are not reordered.
     */
    private double lon1;
    private double lat1;

    private double lon2;
    private double lat2;


    public BoundingBox() {

    }

    /**
     * Expects four comma-separated numbers, latitude first, as toString writes them; fewer parts
     * throw ArrayIndexOutOfBoundsException and non-numbers throw NumberFormatException.
     */
    public BoundingBox(final String bbox) {
        final String[] strCoords = bbox.split(",");
        setLat1(Double.parseDouble(strCoords[0]));
        setLon1(Double.parseDouble(strCoords[1]));
        setLat2(Double.parseDouble(strCoords[2]));
        setLon2(Double.parseDouble(strCoords[3]));
    }

    public BoundingBox(final double coord1x, final double coord1y, final double coord2x, final double coord2y) {
        setBoxDirected(coord1x, coord1y, coord2x, coord2y);
    }

    public BoundingBox(final Node node1, final Node node2) {
        setBoxDirected(node1.getLon(), node1.getLat(), node2.getLon(), node2.getLat());
    }

    /**
     * Sorts each axis separately, so the corners (10, 5) and (2, 8) give lon 2..10 and lat 5..8.
     */
    protected void setBoxDirected(final double coord1x, final double coord1y, final double coord2x, final double coord2y) {
        lon1 = (coord1x < coord2x ? coord1x : coord2x);
        lat1 = (coord1y < coord2y ? coord1y : coord2y);
        lon2 = (coord2x > coord1x ? coord2x : coord1x);
        lat2 = (coord2y > coord1y ? coord2y : coord1y);
    }

    /**
     * Grows this box to the union of both; the min/max tests are only correct when both boxes are
     * directed.
     */
    public void combine(final BoundingBox box) {
        if (box.lon1 < lon1) lon1 = box.lon1;
        if (box.lat1 < lat1) lat1 = box.lat1;
        if (box.lon2 > lon2) lon2 = box.lon2;
        if (box.lat2 > lat2) lat2 = box.lat2;
    }

    public void directBox() {
        setBoxDirected(lon1, lat1, lon2, lat2);
    }

    public double getLon1() {
        return lon1;
    }

    public void setLon1(final double lon1) {
        this.lon1 = lon1;
    }

    public double getLat1() {
        return lat1;
    }

    public void setLat1(final double lat1) {
        this.lat1 = lat1;
    }

    public double getLon2() {
        return lon2;
    }

    public void setLon2(final double lon2) {
        this.lon2 = lon2;
    }

    public double getLat2() {
        return lat2;
    }

    public void setLat2(final double lat2) {
        this.lat2 = lat2;
    }

    /**
     * Exact double comparison against the four edge values, so a point far outside the box still
     * matches if one coordinate equals an edge value.
     */
    public boolean borders(final double coordx, final double coordy) {
        return coordx == lon1 || coordx == lon2 || coordy == lat1 || coordy == lat2;
    }

    /**
     * Bounds are inclusive, so a point lying exactly on an edge counts as inside.
     */
    public boolean contains(final double x, final double y) {
        if (x < lon1) return false;
        if (y < lat1) return false;
        if (x > lon2) return false;
        if (y > lat2) return false;
        return true;
    }

    public boolean contains(final Node node) {
        return contains(node.getLon(), node.getLat());
    }

    /**
     * True only when the other box lies fully inside this one, edges included.
     */
    public boolean contains(final BoundingBox box) {
        if (box.lon1 < lon1) return false;
        if (box.lon2 > lon2) return false;
        if (box.lat1 < lat1) return false;
        if (box.lat2 > lat2) return false;
        return true;
    }

    // Widens the longitude offset by the latitude so the growth is roughly even in distance
    public BoundingBox grow(double distance, boolean autoRegionalFixture) {
        double offset = distance;
        double offsetlat = distance;
        if (autoRegionalFixture) {
            // With distance 0.01 and lat2 60, cos is 0.5 and the longitude offset becomes 0.02;
            // the int cast truncates it to seven decimal places, the precision Node stores.
            offset = (int) (offset / Math.cos(Math.toRadians(lat2)) * 10000000) / 10000000.0;
        }
        lat1 -= offsetlat;
        lon1 -= offset;
        lon2 += offset;
        lat2 += offsetlat;
        return this;
    }

    @Override
    public BoundingBox clone() {
        // Passes longitude first, matching the coordinate constructor, so the copy is also
        // directed.
        return new BoundingBox(lon1, lat1, lon2, lat2);
    }

    /**
     * The lower corner is rounded down and the upper corner up, each axis with its own tile size,
     * which expects a directed box.
     */
    public void snapToTilesGrid(final int tilesizeLon, final int tilesizeLat) {
        lat1 = Utils.roundDown(lat1, tilesizeLat);
        lon1 = Utils.roundDown(lon1, tilesizeLon);

        lat2 = Utils.roundUp(lat2, tilesizeLat);
        lon2 = Utils.roundUp(lon2, tilesizeLon);
    }

    @Override
    public String toString() {
        return lat1 + "," + lon1 + "," + lat2 + "," + lon2;
    }

    public String toOsmXmlElement() {
        return "<bound box='" + lat1 + "," + lon1 + "," + lat2 + "," + lon2 + "' />";
    }

    public Way bbox2Way() {
        Way way = new Way();

        way.setId(0);
        way.setOneWay(false);
        way.setName(toString());
        way.setType("boundary");

        // Corners run counter-clockwise starting at the lower-left one.
        way.addNode(new Node(getLon1(), getLat1()), false, false);
        way.addNode(new Node(getLon2(), getLat1()), false, false);
        way.addNode(new Node(getLon2(), getLat2()), false, false);
        way.addNode(new Node(getLon1(), getLat2()), false, false);
        // The closing node sits one fixed-point step (1e-7 degrees) above the first, so
        // spatiallyEquals does not see the two as the same point.
        way.addNode(new Node(getLon1(), getLat1() + .0000001), false, false);

        return way;
    }

}
