/*
 * Replacement for jsqlite, the Java binding of SpatiaLite (not served): the members that
 * SpatialiteDBUtil calls, handing on to org.xerial:sqlite-jdbc with Debian's mod_spatialite
 * (package libsqlite3-mod-spatialite) loaded, so its spatial SQL runs as written.
 */
package jsqlite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** A prepared statement; parameters and columns are numbered as in jsqlite (from 1 and 0). */
public class Stmt {
    private final PreparedStatement statement;
    private ResultSet rows;

    Stmt(PreparedStatement statement) {
        this.statement = statement;
    }

    public void bind(int index, String value) throws Exception {
        try {
            statement.setString(index, value);
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public void bind(int index, double value) throws Exception {
        try {
            statement.setDouble(index, value);
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    /** Moves to the next row, running the statement on the first call. */
    public boolean step() throws Exception {
        try {
            if (rows == null) {
                rows = statement.executeQuery();
            }
            return rows.next();
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public String column_string(int column) throws Exception {
        try {
            return rows.getString(column + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public double column_double(int column) throws Exception {
        try {
            return rows.getDouble(column + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public void close() throws Exception {
        try {
            statement.close();
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }
}
