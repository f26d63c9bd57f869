/*
 * Replacement for jsqlite, the Java binding of SpatiaLite (not served): the members that
 * SpatialiteDBUtil calls, handing on to org.xerial:sqlite-jdbc with Debian's mod_spatialite
 * (package libsqlite3-mod-spatialite) loaded, so its spatial SQL runs as written.
 */
package jsqlite;

import org.sqlite.SQLiteConfig;

import java.sql.Connection;
import java.sql.SQLException;

public class Database {
    /** Open flags as in SQLite: 6 is read-write and create. */
    public static final int OPEN_READONLY = 1;

    private Connection connection;

    public void open(String filename, int mode) throws Exception {
        SQLiteConfig config = new SQLiteConfig();
        config.enableLoadExtension(true);
        config.setReadOnly(mode == OPEN_READONLY);
        try {
            connection = config.createConnection("jdbc:sqlite:" + filename);
            try (java.sql.Statement statement = connection.createStatement()) {
                statement.execute("SELECT load_extension('mod_spatialite')");
            }
        } catch (SQLException e) {
            throw new Exception("Cannot open " + filename, e);
        }
    }

    public Stmt prepare(String sql) throws Exception {
        try {
            return new Stmt(connection.prepareStatement(sql));
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public void close() throws Exception {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new Exception(e.getMessage(), e);
        }
    }
}
