/*
 * Replacement for jsqlite, the Java binding of SpatiaLite (not served): the members that
 * SpatialiteDBUtil calls, handing on to org.xerial:sqlite-jdbc with Debian's mod_spatialite
 * (package libsqlite3-mod-spatialite) loaded, so its spatial SQL runs as written.
 */
package jsqlite;

public class Exception extends java.lang.Exception {
    public Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
