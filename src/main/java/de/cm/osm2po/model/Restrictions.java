/*
 * Keeps a node's list of turn restrictions, merging entries that share a from/to key by ORing
 * their types. The cache form is a count byte followed by fixed-size records. Node peeks at that
 * count byte to decide whether this block is read at all.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.Cachable;
import de.cm.osm2po.primitives.Cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Restrictions implements Iterable<Restriction>, Cachable {

    private List<Restriction> restrictions  = new ArrayList<Restriction>();

    /**
     * ORs the new type into every entry with the same key, so no_left_turn merged into an existing
     * no_right_turn for the same ways gives type 3.
     */
    public void addOrMerge(final Restriction rItem) {
        boolean add = true;
        for (final Restriction restriction : restrictions) {
            if (rItem.getKey() == restriction.getKey()) {
                restriction.type |= rItem.type;
                add = false;
            }
        }
        // Stores a clone, so later changes to the caller's object do not reach this list.
        if (add) restrictions.add(rItem.clone());
    }

    public void addOrMerge(final Restrictions rSet) {
        for (final Restriction restriction : rSet.restrictions) {
            addOrMerge(restriction);
        }
    }

    @Override
    public Restrictions clone() {
        Restrictions clone = new Restrictions();
        for (Restriction restriction : restrictions) {
            clone.restrictions.add(restriction.clone());
        }
        return clone;
    }

    public void clear() {
        restrictions.clear();
    }

    public int getSize() {
        return restrictions.size();
    }

    public boolean hasRestrictions() {
        return restrictions.size() > 0;
    }

    @Override
    public String toString() {
        String result = "";
        for (Restriction restriction : restrictions) {
            if (result.length() > 0) result += ",";
            result += restriction.toString();
        }
        return result;
    }

    @Override
    public Iterator<Restriction> iterator() {
        return restrictions.iterator();
    }



    @Override
    public void writeToCache(final Cache cache) {
        // The count is stored in a single byte.
        int numRestrictions = restrictions.size();
        cache.writeByte((byte)numRestrictions);
        if (numRestrictions > 0) {
            for (Restriction restriction : restrictions) {
                cache.writeInt(restriction.getFromRef());
                cache.writeInt(restriction.getToRef());
                // Each record is three ints: from, to and type. viaRef is not written, so entries
                // read back have viaRef 0.
                cache.writeInt(restriction.getType());
            }
        }
    }

    @Override
    public void readFromCache(final Cache cache) {
        // Replaces any existing entries rather than appending to them.
        restrictions.clear();
        byte numRestrictions = cache.readByte();
        for (byte i = 0; i < numRestrictions; i++) {
            Restriction restriction = new Restriction();
            restriction.setFromRef(cache.readInt());
            restriction.setToRef(cache.readInt());
            restriction.setType(cache.readInt());
            restrictions.add(restriction);
        }
    }

    @Override
    public boolean isOverridableBy(final Cachable cachable) {
        // Always false, the opposite of Node.isOverridableBy.
        return false;
    }


}
