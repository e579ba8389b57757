package de.cm.osm2po.model;

/**
 * One member of a relation: its element type (node, way, relation), the referenced id and its
 * role.
 */
public class Member {

    private String type;
    private String ref;
    private String role;

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(final String ref) {
        this.ref = ref;
    }

    public String getRole() {
        return role;
    }

    public void setRole(final String role) {
        this.role = role;
    }
}
