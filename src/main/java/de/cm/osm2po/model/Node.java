/*
 * Represents one map point with its coordinates packed into a single long as two signed
 * fixed-point ints at seven decimal places, plus an id, a flag byte, a count of ways and optional
 * turn restrictions. The flag byte carries the segmentize, crop and level-crossing bits through
 * masked setters, and increaseCounter sets the segmentize bit once the counter passes one.
 * writeToCache and readFromCache must agree on a fixed field order; the restriction block is
 * handled by Restrictions, and a lone zero byte stands for none. cacheIndex and isBoundaryNode
 * stay in memory only and are not part of that layout.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.Cachable;
import de.cm.osm2po.primitives.Cache;
import de.cm.osm2po.primitives.CacheOverridable;

import java.io.OutputStream;

public final class Node implements CacheOverridable {

    private long id;
    /**
     * Latitude times 10^7 in the high 32 bits and longitude times 10^7 in the low 32 bits; an int
     * reaches about ±214.7 degrees, which covers every valid coordinate.
     */
    private long latLon;
    private byte attribs; // bitmask of the MASK_* flags
    private byte counter; // number of associated ways
    private Restrictions restrictions;

    private static final long LONG_LOW_INT_MASK  = 0xffffffffL;
    private static final long LONG_HIGH_INT_MASK = 0xffffffff00000000L;
    private static final long LONG_ALIEN_MASK    = 0x0000000100000001L;

    private static final byte MASK_SEGMENTIZE     = (byte) 0x01; // 0001;
    private static final byte MASK_CROPBOX        = (byte) 0x02; // 0010;
    private static final byte MASK_LEVELCROSSING  = (byte) 0x04; // 0100;

    /**
     * Not written by writeToCache; starts at Integer.MIN_VALUE until setCacheReadIndex is called.
     */
    private transient int cacheIndex = Integer.MIN_VALUE;

    private transient boolean isBoundaryNode;

    public Node() {}

    /**
     * Expects longitude first, then latitude.
     *
     * @param lon
     * @param lat
     */
    public Node(final double lon, final double lat) {
        setLon(lon);
        setLat(lat);
    }

    public Node(final long id, final double lon, final double lat) {
        this.id = id;
        setLon(lon);
        setLat(lat);
    }

    public Node(final long id, final long latLon) {
        this.id = id;
        this.latLon = latLon;
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public long getLatLon() {
        return latLon;
    }

    public void setLatLon(final long latLon) {
        this.latLon = latLon;
    }

    public void setLat(final double lat) {
        // Clears the old latitude bits first, because OR alone would merge the old and new values.
        latLon &= LONG_LOW_INT_MASK;
        // The int cast truncates toward zero, e.g. 52.123456789 becomes 521234567; the left shift
        // pushes the sign into the top bit.
        latLon |= ((long) (int) (lat * 10000000)) << 32;
    }

    public double getLat() {
        // The arithmetic shift followed by the int cast restores negative latitudes with their
        // sign.
        return ((int) (latLon >> 32)) / 10000000.0;
    }

    public void setLon(final double lon) {
        latLon &= LONG_HIGH_INT_MASK;
        // The mask stops a negative int from sign-extending into the high half, which would
        // overwrite the latitude with all ones.
        latLon |= (((int) (lon * 10000000)) & LONG_LOW_INT_MASK);
    }

    public double getLon() {
        return ((int) (latLon & LONG_LOW_INT_MASK)) / 10000000.0;
    }

    public Restrictions getRestrictions() {
        // Created lazily, so this getter never returns null, while hasRestrictions does not
        // allocate.
        if (null == restrictions) {
            restrictions = new Restrictions();
        }
        return restrictions;
    }

    public void setRestrictions(final Restrictions restrictions) {
        this.restrictions = restrictions;
    }

    public void alienate() {
        // Flips the lowest bit of both the latitude and the longitude int, moving the point by
        // 1e-7 degrees on each axis; a second call restores the original value.
        latLon = latLon ^ LONG_ALIEN_MASK;
    }

    public boolean hasRestrictions() {
        return restrictions != null && restrictions.getSize() > 0;
    }

    public void clear() {
        id = 0;
        latLon = 0;
        attribs = 0;
        counter = 0;
        restrictions = null;
    }

    public byte getAttribs() {
        return attribs;
    }

    public void setAttribs(byte attribs) {
        this.attribs = attribs;
    }

    @Override
    public Node clone() {
        // Counter, cacheIndex and the boundary flag are left at their defaults, and restrictions
        // are deep-copied only when non-empty.
        Node clone = new Node();
        clone.id = id;
        clone.latLon = latLon;
        clone.attribs = attribs;
        if (hasRestrictions()) {
            clone.restrictions = restrictions.clone();
        }
        return clone;
    }

    public boolean isLevelCrossing() {
        return (attribs & MASK_LEVELCROSSING) > 0;
    }

    public void setLevelCrossing(final boolean flag) {
        // MASK ^ 0xff keeps every bit except this flag, so the other flags survive.
        attribs &= MASK_LEVELCROSSING ^ 0xff;
        if (flag) {
            attribs |= MASK_LEVELCROSSING;
        }
    }


    @Override
    public String toString() {
        String result = "ID:" + id;
        if (latLon != 0) result += " LatLon: " + getLat() + ", " + getLon();
        if (counter > 0) result += " Counter: " + counter;
        if (hasRestrictions()) result += " Restrictions: [" + restrictions.toString() + "]";

        return result;
    }

    public void writelnOsmXmlElement(final OutputStream stream) {
        String xml =
                "<node " +
                        "id='" + id + "' " +
                        "lat='" + getLat() + "' " +
                        "lon='" + getLon() + "' " +
                        (isLevelCrossing() ? "level_crossing='yes' " : "") +
                        "/>\n";
        try {
            // Uses the platform default charset, and any I/O failure is rethrown unchecked.
            stream.write(xml.getBytes());
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    public boolean spatiallyEquals(final Node node) {
        return latLon == node.latLon;
    }

    public boolean isSegmentizedHere() {
        return (attribs & MASK_SEGMENTIZE) > 0;
    }

    public Node setSegmentizedHere(final boolean flag) {
        attribs &= MASK_SEGMENTIZE ^ 0xff;
        if (flag) {
            attribs |= MASK_SEGMENTIZE;
        }
        return this;
    }

    public boolean isCroppedHere() {
        return (attribs & MASK_CROPBOX) > 0;
    }

    public Node setCroppedHere(final boolean flag) {
        attribs &= MASK_CROPBOX ^ 0xff;
        if (flag) {
            attribs |= MASK_CROPBOX;
        }
        return this;
    }

    public Node increaseCounter() {
        // The byte wraps to negative after 127, but the segmentize bit set on the second increment
        // is never cleared here.
        if (++counter > 1) {
            setSegmentizedHere(true);
        }
        return this;
    }

    public byte getCounter() {
        return counter;
    }

    public Node setCounter(final byte counter) {
        this.counter = counter;
        return this;
    }

    @Override
    public void writeToCache(final Cache cache) {
        // Layout: latLon, id, counter, attribs, then a restriction block whose first byte is its
        // count.
        cache.writeLong(latLon);
        cache.writeLong(id);
        cache.writeByte(counter);
        cache.writeByte(attribs);
        if (hasRestrictions()) {
            restrictions.writeToCache(cache);
        }
        else {
            // An empty but non-null Restrictions is written the same way and therefore reads back
            // as null.
            cache.writeByte((byte)0);
        }
    }

    @Override
    public void readFromCache(final Cache cache) {
        latLon = cache.readLong();
        id = cache.readLong();
        counter = cache.readByte();
        attribs = cache.readByte();
        // Peeks at the count byte and rewinds, because Restrictions.readFromCache reads that count
        // itself.
        int readIndex = cache.getReadIndex();
        byte numRestrictions = cache.readByte();
        if (numRestrictions > 0) {
            cache.setReadIndex(readIndex);
            restrictions = new Restrictions();
            restrictions.readFromCache(cache);
        } else {
            restrictions = null;
        }
    }

    @Override
    public boolean isOverridableBy(final Cachable cachable) {
        return true;
    }

    public int getCacheReadIndex() {
        return cacheIndex;
    }

    public void setCacheReadIndex(final int cacheIndex) {
        this.cacheIndex = cacheIndex;
    }

    public boolean isLatLonOnly() {
        // True only when every field besides latLon still holds its default.
        return id == 0 && attribs == 0 && counter == 0 && restrictions == null;
    }

    public boolean isBoundaryNode() {
        return isBoundaryNode;
    }

    public void setBoundaryNode(final boolean boundaryNode) {
        isBoundaryNode = boundaryNode;
    }
}
