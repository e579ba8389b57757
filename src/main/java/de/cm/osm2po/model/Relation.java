/*
 * Collects an OSM relation's members and key/value tags, turning a turn-restriction relation into
 * a Restriction or writing it back as an XML relation element. toRestriction reads the from and to
 * way refs and the via node ref from the members and ORs each recognized restriction tag value
 * into one type bitmask. clear resets the id and empties both lists in place, so one instance can
 * be reused.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.statics.Utils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Relation {

    private int id;
    private List<Member> members = new ArrayList<Member>();
    private List<Tag> tags = new ArrayList<Tag>();

    public void setId(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public List<Member> getMembers() {
        return members;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void addMember(final String type, final String ref, final String role) {
        Member member = new Member();
        member.setType(type);
        member.setRef(ref);
        member.setRole(role);
        members.add(member);
    }

    public void addTag(final String k, final String v) {
        tags.add(new Tag(k, v));
    }

    public void clear() {
        id = 0;
        members.clear();
        tags.clear();
    }

    public Restriction toRestriction() {
        int fromRef = 0;
        int toRef = 0;
        long viaRef = 0;
        int type = 0;

        // When a role appears more than once, the last member wins; members of other types or
        // roles are ignored.
        for (Member member : members) {
            String memberType = member.getType();
            String role = member.getRole();
            String refStr = member.getRef();
            if ("way".equals(memberType)) {
                if ("from".equals(role)) {
                    // Way refs are parsed as int, so a ref outside the int range or a non-numeric
                    // one throws NumberFormatException.
                    fromRef = Integer.parseInt(refStr);
                }
                else if ("to".equals(role)) {
                    toRef = Integer.parseInt(refStr);
                }
            }
            else if ("node".equals(memberType)) {
                if ("via".equals(role)) {
                    viaRef = Long.parseLong(refStr);
                }
            }
        }

        int numRestrictions = 0;
        // Tag values are ORed together, so restriction=no_left_turn plus restriction=no_right_turn
        // gives type 3; unknown values leave the type unchanged but still count toward the
        // warning.
        for (Tag tag : tags) {
            if ("restriction".equals(tag.getK())) {
                numRestrictions++;
                int previousType = type;
                String v = tag.getV();
                if ("no_left_turn".equals(v)) {
                    type |= Restriction.NO_LEFT_TURN;
                }
                else if ("no_right_turn".equals(v)) {
                    type |= Restriction.NO_RIGHT_TURN;
                }
                else if ("no_straight_on".equals(v)) {
                    type |= Restriction.NO_STRAIGHT_ON;
                }
                else if ("only_left_turn".equals(v)) {
                    type |= Restriction.ONLY_LEFT_TURN;
                }
                else if ("only_right_turn".equals(v)) {
                    type |= Restriction.ONLY_RIGHT_TURN;
                }
                else if ("only_straight_on".equals(v)) {
                    type |= Restriction.ONLY_STRAIGHT_ON;
                }
                else if ("no_u_turn".equals(v)) {
                    type |= Restriction.NO_U_TURN;
                }

                // Reported from the second restriction tag on, e.g. "Changing type from NLT to
                // NLT+NRT".
                if (numRestrictions > 1) {
                    System.out.println("WARNING Multiple restrictions detected in Relation ID:"
                            + id +"\n        Changing type from "
                            + Restriction.type2String(previousType) + " to " + Restriction.type2String(type));
                }
            }
        }

        // A ref of 0 means the member was never found, so a relation missing any of the three
        // yields null rather than a partial restriction.
        if (viaRef != 0 && fromRef != 0 && toRef != 0) {
            Restriction result = new Restriction();
            result.setFromRef(fromRef);
            result.setViaRef(viaRef);
            result.setToRef(toRef);
            result.setType(type);
            return result;
        }
        else {
            return null;
        }
    }

    /**
     * Builds the whole element in one string and writes it at once as UTF-8; roles and tag text
     * pass through Utils.escapeXml, and failures are rethrown unchecked.
     */
    public void writelnOsmXmlRelation(final OutputStream fos) {
        try {
            String xml = "  <relation id='" + id + "'>\n";
            for (Member member : members) {
                xml +=
                        "    <member " +
                                "type='" + member.getType() + "' " +
                                "ref='" + member.getRef() + "' " +
                                "role='" + Utils.escapeXml(member.getRole()) + "' " +
                                "/>\n";
            }
            for (Tag tag : tags) {
                xml += "    <tag k='" + Utils.escapeXml(tag.getK()) + "' v='" + Utils.escapeXml(tag.getV()) + "'/>\n";
            }
            xml += "  </relation>\n";

            fos.write(xml.getBytes("UTF-8"));
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

}
