package de.cm.osm2po.model;

import de.cm.osm2po.converter.VertexIdTracker;
import de.cm.osm2po.statics.Utils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Way {

    private static final double EARTH_RADIUS_KM = 6371;

    private int id;
    private String name;
    private String type;
    private int flags;
    private int speed; // km/h
    private int priority;
    private boolean oneWay;
    private boolean autoZug; // car train
    private List<Node> nodeList = new ArrayList<Node>();

    public void setId(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setFlags(final int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public void setSpeed(final int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    public void setPriority(final int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public void setOneWay(final boolean oneWay) {
        this.oneWay = oneWay;
    }

    public boolean isOneWay() {
        return oneWay;
    }

    public void setAutoZug(final boolean autoZug) {
        this.autoZug = autoZug;
    }

    public boolean isAutoZug() {
        return autoZug;
    }

    public List<Node> getNodeList() {
        return nodeList;
    }

    public void clear() {
        id = 0;
        name = null;
        type = null;
        flags = 0;
        speed = 0;
        priority = 0;
        oneWay = false;
        autoZug = false;
        nodeList.clear();
    }

    /**
     * A new way with the same attributes and no nodes.
     */
    private Way cloneAttributes() {
        Way way = new Way();
        way.id = id;
        way.name = name;
        way.type = type;
        way.flags = flags;
        way.speed = speed;
        way.priority = priority;
        way.oneWay = oneWay;
        way.autoZug = autoZug;
        return way;
    }

    /**
     * With skipRepeated a node at the same position as the last one is dropped.
     */
    public void addNode(final Node node, final boolean clone, final boolean skipRepeated) {
        if (skipRepeated && !nodeList.isEmpty() && nodeList.get(nodeList.size() - 1).spatiallyEquals(node)) return;
        nodeList.add(clone ? node.clone() : node);
    }

    public boolean isValid() {
        return nodeList.size() > 1;
    }

    /**
     * A car train shifts its inner level crossings by alienate, so it does not join the road it
     * crosses there. Its first and last nodes stay, since the train is boarded at them.
     */
    public Way modifyLevelCrossings() {
        if (autoZug) {
            for (int i = 1; i < nodeList.size() - 1; i++) {
                if (nodeList.get(i).isLevelCrossing()) nodeList.get(i).alienate();
            }
        }
        return this;
    }

    /**
     * @return 0 if no node lies in the box, 1 if all do, 2 if only some do.
     */
    public int resolveTargetBox(final BoundingBox box) {
        int inside = 0;
        for (Node node : nodeList) {
            if (box.contains(node)) inside++;
        }
        return inside == 0 ? 0 : inside == nodeList.size() ? 1 : 2;
    }

    /**
     * Writes the way with every node's position; restrictions are nested inside their nd element.
     */
    public void writelnOsmXmlWayResolved(final OutputStream os) {
        StringBuilder xml = new StringBuilder();
        xml.append("  <way id='").append(id)
                .append("' flags='").append(flags)
                .append("' priority='").append(priority)
                .append("' speed='").append(speed)
                .append("' oneway='").append(oneWay ? "yes" : "no")
                .append("' autozug='").append(autoZug ? "yes" : "no").append("' ");
        if (name != null) xml.append("name='").append(Utils.escapeXml(name)).append("' ");
        xml.append("type='").append(Utils.escapeXml(type)).append("'>\n");
        for (Node node : nodeList) {
            xml.append("    <nd ref='").append(node.getId())
                    .append("' lon='").append(node.getLon())
                    .append("' lat='").append(node.getLat()).append("'")
                    .append(node.isLevelCrossing() ? " level_crossing='yes'" : "");
            if (node.hasRestrictions()) {
                xml.append(">\n");
                for (Restriction r : node.getRestrictions()) {
                    xml.append("      <restriction type='").append(r.getType())
                            .append("' from='").append(r.getFromRef())
                            .append("' to='").append(r.getToRef()).append("'/>\n");
                }
                xml.append("    </nd>\n");
            } else {
                xml.append("/>\n");
            }
        }
        xml.append("  </way>\n");
        try {
            os.write(xml.toString().getBytes("UTF-8"));
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Inserts a node where a segment crosses the crop border, marks it croppedHere and registers
     * it as a boundary node. The crossing is always interpolated from the segment's first node to
     * its second, so neighbouring partitions compute the same position for it.
     */
    public void addBoundingNodes(final BoundingBox crop, final VertexIdTracker tracker) {
        for (int i = 0; i < nodeList.size() - 1; i++) {
            Node p = nodeList.get(i);
            Node q = nodeList.get(i + 1);
            boolean pInside = crop.contains(p);
            if (pInside == crop.contains(q)) continue;
            Node n = crossing(p, q, pInside, crop);
            if (n.spatiallyEquals(p)) {
                n = p;
            } else if (n.spatiallyEquals(q)) {
                n = q;
            } else {
                // Skips the two new segments, both of which touch the border at n.
                nodeList.add(++i, n);
            }
            tracker.registerBoundaryWayNode(n.setCroppedHere(true));
        }
    }

    /**
     * Of the borders the outside node lies beyond, the crossing nearest the inside node.
     */
    private static Node crossing(final Node p, final Node q, final boolean pInside, final BoundingBox crop) {
        Node out = pInside ? q : p;
        double[] borders = {crop.getLon1(), crop.getLat1(), crop.getLon2(), crop.getLat2()};
        boolean[] beyond = {out.getLon() < crop.getLon1(), out.getLat() < crop.getLat1(),
                out.getLon() > crop.getLon2(), out.getLat() > crop.getLat2()};
        Node result = null;
        double nearest = Double.MAX_VALUE;
        for (int k = 0; k < 4; k++) {
            if (!beyond[k]) continue;
            double b = borders[k];
            boolean isLon = k % 2 == 0;
            double t = isLon ? (b - p.getLon()) / (q.getLon() - p.getLon()) : (b - p.getLat()) / (q.getLat() - p.getLat());
            double distance = pInside ? t : 1 - t;
            if (distance < nearest) {
                nearest = distance;
                result = isLon ? new Node(b, p.getLat() + t * (q.getLat() - p.getLat()))
                        : new Node(p.getLon() + t * (q.getLon() - p.getLon()), b);
            }
        }
        return result;
    }

    /**
     * Splits at inner nodes that are croppedHere or whose vertex is segmentizedHere or
     * croppedHere. Pieces without a segment midpoint in the crop are dropped.
     */
    public List<Way> segmentize(final VertexIdTracker tracker, final BoundingBox crop) {
        List<Way> ways = new ArrayList<Way>();
        Way piece = cloneAttributes();
        int last = nodeList.size() - 1;
        for (int i = 0; i <= last; i++) {
            Node node = nodeList.get(i);
            piece.nodeList.add(node);
            if (i == 0 || i == last) continue;
            Node vertex = tracker.getVertex(node.getLatLon());
            if (node.isCroppedHere() || vertex.isSegmentizedHere() || vertex.isCroppedHere()) {
                if (piece.touches(crop)) ways.add(piece);
                piece = cloneAttributes();
                piece.nodeList.add(node);
            }
        }
        if (piece.touches(crop)) ways.add(piece);
        return ways;
    }

    private boolean touches(final BoundingBox crop) {
        for (int i = 0; i < nodeList.size() - 1; i++) {
            Node p = nodeList.get(i);
            Node q = nodeList.get(i + 1);
            if (crop.contains((p.getLon() + q.getLon()) / 2, (p.getLat() + q.getLat()) / 2)) return true;
        }
        return false;
    }

    /**
     * Replaces each way whose ends meet by two ways split at its middle node, which becomes a
     * vertex.
     */
    public static void deNooseWays(final List<Way> ways, final VertexIdTracker tracker) {
        for (int i = 0; i < ways.size(); i++) {
            List<Node> nodes = ways.get(i).nodeList;
            int size = nodes.size();
            if (size < 3 || !nodes.get(0).spatiallyEquals(nodes.get(size - 1))) continue;
            int middle = size / 2;
            Node vertex = tracker.getVertex(nodes.get(middle).getLatLon());
            tracker.overrideNode(vertex.setSegmentizedHere(true));
            Way second = ways.get(i).cloneAttributes();
            second.nodeList.addAll(nodes.subList(middle, size));
            nodes.subList(middle + 1, size).clear();
            ways.add(++i, second);
        }
    }

    public void reverse() {
        Collections.reverse(nodeList);
    }

    /**
     * Great-circle length by the haversine formula.
     */
    public double getLengthKm() {
        double km = 0;
        for (int i = 0; i < nodeList.size() - 1; i++) {
            Node p = nodeList.get(i);
            Node q = nodeList.get(i + 1);
            double dLat = Math.toRadians(q.getLat() - p.getLat());
            double dLon = Math.toRadians(q.getLon() - p.getLon());
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(p.getLat()))
                    * Math.cos(Math.toRadians(q.getLat())) * Math.pow(Math.sin(dLon / 2), 2);
            km += 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
        }
        return km;
    }
}
