// Stand-in for the XAM host engine (not the maker's code): the JDBC pools named in the settings, one
// open connection per pool, shared by every user of that pool.
package nl.veltetra.xam.engine.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Properties;

public class JdbcBase {
    private static final Map<String, Connection> iConnections = new HashMap<>();

    /** Opens the pool, settings xam.pool.NAME.url, .user and .password. */
    protected void initPool(String pPoolName) {
        try {
            getConnection(pPoolName);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open pool " + pPoolName, e);
        }
    }

    public static synchronized Connection getConnection(String pPoolName) throws SQLException {
        Connection lConnection = iConnections.get(pPoolName);
        if (lConnection == null || lConnection.isClosed()) {
            Properties lSettings = ConfigurationProperties.get();
            String lPrefix = "xam.pool." + pPoolName;
            lConnection = DriverManager.getConnection(lSettings.get(lPrefix + ".url"), lSettings.get(lPrefix + ".user"), lSettings.get(lPrefix + ".password"));
            iConnections.put(pPoolName, lConnection);
        }
        return lConnection;
    }
}
