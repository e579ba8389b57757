/*
 * Writes each routable way segment as one row of a PostGIS table named from the configured prefix
 * plus "_topo", using a single JDBC connection and one prepared insert. doInit opens the
 * connection with auto-commit off and prepares the table. doWrite binds and executes one row per
 * call, and doFinal adds the primary key and indexes, commits and closes. The calls must come in
 * that order, because the later ones use the connection and statement set by doInit. With
 * oneTransaction false, the DDL and each insert are committed as soon as they run; otherwise
 * everything is committed once in doFinal.
 */
package de.cm.osm2po.writers.db;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.TopoWriter;
import de.cm.osm2po.converter.VertexIdTracker;
import de.cm.osm2po.model.BoundingBox;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.statics.GeomConverter;
import de.cm.osm2po.statics.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class PostgisTopoWriter implements TopoWriter {

    /**
     * Set in doInit from the configured prefix, e.g. prefix "de" gives de_topo. It is used in
     * every generated statement and in every index and constraint name.
     */
    private String tableName;

    private Connection connection;

    private PreparedStatement pstm;

    private Config config;

    /**
     * Defaults to true when the property is absent; any value other than "true" (case-insensitive)
     * turns it off.
     */
    boolean oneTransaction;

    /** {@inheritDoc} */
    @Override
    public void doInit(BoundingBox bb, Config config) {
        try {
            this.config = config; 
            oneTransaction = Boolean.parseBoolean(config.getProps().getProperty("oneTransaction","true"));
            tableName = config.getPrefix() + "_topo";
            connection = Utils.openDbConnection(config);
            // With auto-commit disabled, work is committed only where this class calls commit
            // explicitly.
            connection.setAutoCommit(false);
            createTable();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void createTable() {

        String createSql;
        // pid 0 rebuilds the table from scratch. Any other pid reuses the existing table and drops
        // the key and indexes that doFinal recreates, so inserts run without maintaining them and
        // rows for several pids share one table.
        if (config.getPid() != 0) {
            createSql  = "ALTER TABLE " + tableName + " "
            + "DROP CONSTRAINT pkey_" + tableName + ";\n"
            + "DROP INDEX idx_" + tableName + "_priority;\n"
            + "DROP INDEX idx_" + tableName + "_source;\n"
            + "DROP INDEX idx_" + tableName + "_target;\n"
            + "DROP INDEX idx_" + tableName + "_geom_way;\n"
            + "DROP INDEX idx_" + tableName + "_geom_source;\n"
            + "DROP INDEX idx_" + tableName + "_geom_target;\n"
            + "DROP INDEX idx_" + tableName + "_type_name;\n"
            + "DROP INDEX idx_" + tableName + "_osm_name;\n";
        } else {

            // Creates the plain columns first, then adds three 2D geometry columns in SRID 4326
            // through AddGeometryColumn.
            createSql =

                "DROP TABLE IF EXISTS " + tableName + ";\n"

                + "CREATE TABLE " + tableName + "("
                + "id integer, pid integer, type_name character varying, type_flags integer, "
                + "osm_id integer, osm_name character varying, "
                + "osm_source_id bigint, osm_target_id bigint, "
                + "is_oneway boolean, priority integer, "
                + "source integer, target integer, "
                + "target_angle integer, "
                + "x1 double precision, y1 double precision, x2 double precision, y2 double precision, "
                + "km double precision, kmh double precision, cost double precision, reverse_cost double precision);\n"

                + "SELECT AddGeometryColumn('" + tableName + "', 'geom_way', 4326, 'MULTILINESTRING', 2);\n"
                + "SELECT AddGeometryColumn('" + tableName + "', 'geom_source', 4326, 'POINT', 2);\n"
                + "SELECT AddGeometryColumn('" + tableName + "', 'geom_target', 4326, 'POINT', 2);";
        }
        System.out.println(createSql);
        try {
            // The whole multi-statement string is sent in a single execute call.
            connection.createStatement().execute(createSql);
            if (!oneTransaction) {
                connection.commit();
            }
            String insertSql =
                
                "INSERT INTO " + tableName + " " +

                "(id, pid, type_name, type_flags, osm_id, osm_name, " +
                "osm_source_id, osm_target_id, priority, " +
                "source, target, target_angle, x1, y1, x2, y2, " +
                "is_oneway, km, kmh, cost, reverse_cost, " +
                "geom_way, geom_source, geom_target) VALUES " +

                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
            
            // Prepared once and reused by every doWrite call; its 24 placeholders follow the
            // column list in order.
            pstm = connection.prepareStatement(insertSql);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void doWrite(Way way, int serialId, Node source, Node target) {
        double kmh = way.getSpeed();
        double km = way.getLengthKm();

        // round to 6 decimals
        km = Math.round(km * 1000000) / 1000000.;

        // Cost is travel time in hours, e.g. 1.5 km at 50 kmh gives 0.03. A speed of zero or below
        // yields the fixed cost 1000000. Rounding keeps six decimals, e.g. 1.23456789 becomes
        // 1.234568.
        double cost = kmh <= 0 ? 1000000 : (km / kmh);
        // round to 6 decimals
        cost = Math.round(cost * 1000000) / 1000000.;

        // One-way segments get the same 1000000 value against their direction, while two-way
        // segments cost the same both ways.
        double reverseCost = way.isOneWay() ? 1000000 : cost;

        // osm_source_id and osm_target_id come from the first and last OSM nodes of the way,
        // whereas the source and target columns take the ids of the nodes passed in.
        Node sourceOsm = way.getNodeList().get(0);
        Node targetOsm = way.getNodeList().get(way.getNodeList().size() - 1);

        // The angle is computed from the second-to-last and the last node, so the node list must
        // hold at least two entries.
        int angleClockwise = Utils.angleClockwise(way.getNodeList().get(way.getNodeList().size() - 2), targetOsm);

        try {
            // The id column takes the serial id; the OSM way id goes to osm_id.
            pstm.setInt(1, serialId);
            pstm.setInt(2, config.getPid());
            pstm.setString(3, way.getType());
            pstm.setInt(4, way.getFlags());
            pstm.setInt(5, way.getId());
            pstm.setString(6, way.getName());
            pstm.setLong(7, sourceOsm.getId());
            pstm.setLong(8, targetOsm.getId());
            pstm.setInt(9, way.getPriority());
            // The vertex ids are narrowed to int here, while the OSM node ids above are bound as
            // long.
            pstm.setInt(10, (int) source.getId());
            pstm.setInt(11, (int) target.getId());
            pstm.setInt(12, angleClockwise); // target_angle
            // x columns hold longitude and y columns hold latitude.
            pstm.setDouble(13, source.getLon());
            pstm.setDouble(14, source.getLat());
            pstm.setDouble(15, target.getLon());
            pstm.setDouble(16, target.getLat());
            pstm.setBoolean(17, way.isOneWay());
            pstm.setDouble(18, km);
            pstm.setDouble(19, kmh);
            pstm.setDouble(20, cost);
            pstm.setDouble(21, reverseCost);

            pstm.setBytes(22, GeomConverter.way2Wkb(way, true));
            pstm.setBytes(23, GeomConverter.node2Wkb(source));
            pstm.setBytes(24, GeomConverter.node2Wkb(target));

            // When oneTransaction is true, rows stay uncommitted until doFinal.
            pstm.execute();
            if (!oneTransaction) {
                connection.commit();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void doFinal() {

        // Recreates exactly the key and the indexes that createTable drops for a non-zero pid.
        String indexSql =

            "ALTER TABLE " + tableName + " ADD CONSTRAINT pkey_" + tableName + " PRIMARY KEY(id);\n"

            + "CREATE INDEX idx_" + tableName + "_priority ON " + tableName + "(priority);\n"

            + "CREATE INDEX idx_" + tableName + "_source ON " + tableName + "(source);\n"
            + "CREATE INDEX idx_" + tableName + "_target ON " + tableName + "(target);\n"

            + "CREATE INDEX idx_" + tableName + "_geom_way  ON " + tableName + " " +
            "USING GIST (geom_way gist_geometry_ops_2d);\n"

            + "CREATE INDEX idx_" + tableName + "_geom_source  ON " + tableName + " " +
            "USING GIST (geom_source gist_geometry_ops_2d);\n"

            + "CREATE INDEX idx_" + tableName + "_geom_target  ON " + tableName + " " +
            "USING GIST (geom_target gist_geometry_ops_2d);\n"

            + "CREATE INDEX idx_" + tableName + "_type_name ON " + tableName + " (type_name);\n"
            + "CREATE INDEX idx_" + tableName + "_osm_name ON " + tableName + " (osm_name);";

        try {
            System.out.println(indexSql);
            connection.createStatement().execute(indexSql);
            // This commit covers the index DDL in every case and, when oneTransaction is true, all
            // pending inserts as well.
            connection.commit();
            connection.close();
        } catch (Exception e) {
            // The connection is closed on failure too, and any error from close is discarded so
            // that the original exception is the one rethrown.
            try { connection.close(); } catch (Exception ignored) { }
            throw new RuntimeException(e);
        }
    }

    /**
     * The tile and shared-write hooks do nothing here; rows are written only through doWrite.
     */
    @Override
    public void doBeforeWriteTile(BoundingBox bb) {
        // nothing to do
    }

    @Override
    public void doAfterWriteTile(VertexIdTracker vidTracker) {
        // nothing to do
    }

    @Override
    public void doBeforeWriteShared() {
        // nothing to do
    }

    @Override
    public void doAfterWriteShared(VertexIdTracker vidTracker) {
        // nothing to do
    }
}
