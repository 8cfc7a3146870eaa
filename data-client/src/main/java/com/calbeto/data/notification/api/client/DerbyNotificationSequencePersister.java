/*
 * Keeps one sequence number per client id in a SEQUENCE table of a Derby database, reached through
 * the network client driver. start parses the host and port from the JDBC URL. The first start in
 * the JVM launches the shared network server, loads the driver and creates the table if it is
 * absent, while each instance opens its own connection. A per-instance usageCount and a class-wide
 * globalUsage, changed under the class lock, pair starts with stops, and the last stop shuts down
 * the database and the server. getSequence and setSequence use the connection directly, so they
 * need a started instance.
 */
package com.calbeto.data.notification.api.client;

import com.calbeto.data.api.client.derby.EmbeddedNetworkServerControl;
import com.calbeto.data.api.exception.InternalException;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.derby.drda.NetworkServerControl;

/**
 * Stores one sequence number per client id in a Derby table, using the network server that
 * EmbeddedNetworkServerControl shares in the JVM.
 */
public class DerbyNotificationSequencePersister implements NotificationSequencePersister {
    /**
     * Read once at class load; when set, it replaces the default URL for instances made with the
     * no-argument constructor.
     */
    private static final String SYSTEM_PROPERTY_URL = System.getProperty("derby.notification.persister.url");
    private static final String DRIVER = "org.apache.derby.jdbc.ClientDriver";
    private static final String TABLE = "SEQUENCE";
    private static final String STOP = ";shutdown=true";
    private static final String CREATE = "create table " + TABLE + "(id varchar(1024), sequence bigint)";
    private static final String SELECT = "select sequence from " + TABLE + " where id=?";
    private static final String INSERT = "insert into " + TABLE + " values (?, ?)";
    private static final String UPDATE = "update " + TABLE + " set sequence=? where id=?";
    private static final String COUNT = "select count(id) from " + TABLE + " where id = ?";

    /**
     * Number of open connections across all instances in the JVM; it is read and changed only
     * while holding the class lock.
     */
    private static Integer globalUsage = new Integer(0);

    protected String connectionString = (SYSTEM_PROPERTY_URL == null) ? "jdbc:derby://localhost:1527/notification_client;create=true" : SYSTEM_PROPERTY_URL;
    protected Connection connection;
    /**
     * Starts on this instance that no stop has matched yet; only the first of them opens a
     * connection.
     */
    protected int usageCount;

    public DerbyNotificationSequencePersister() {
    }

    public DerbyNotificationSequencePersister(String url) {
        connectionString = url;
    }

    @Override
    public void start() {
        // The start is counted even when the instance is already connected, so nested starts need
        // matching stops.
        usageCount++;
        if (connection != null) return;

        // Without "://" indexOf returns -1, which gives 2 here, and the check below rejects it.
        int hostIndex = connectionString.indexOf("://") + 3;
        if (hostIndex < 3) throw new InternalException("Bad Derby URL format:  " + connectionString);
        int endIndex = connectionString.indexOf('/', hostIndex);
        if (endIndex < 0) throw new InternalException("Bad Derby URL format:  " + connectionString);
        int port, portIndex = connectionString.indexOf(':', hostIndex);
        if (portIndex < 0 || portIndex >= endIndex) {
            portIndex = endIndex;
            port = NetworkServerControl.DEFAULT_PORTNUMBER;
        } else {
            port = Integer.parseInt(connectionString.substring(portIndex+1, endIndex));
        }
        String host = connectionString.substring(hostIndex, portIndex);

        try {
            synchronized (DerbyNotificationSequencePersister.class) {
                // The server is started and the driver loaded only when no connection is open
                // anywhere in the JVM.
                if (globalUsage.intValue() == 0) {
                    EmbeddedNetworkServerControl.start(InetAddress.getByName(host), port);
                    Class.forName(DRIVER).newInstance();
                }
                connection = DriverManager.getConnection(connectionString);
                // The post-increment tests the old count, so only the first connection calls
                // createTable, and createTable still skips a table that already exists.
                if (globalUsage++ == 0) createTable();
            }
        } catch (Exception e) {
            // A failed start is not counted, so the stop after a later start tears down.
            usageCount--;
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void stop() {
        // A stop only decrements while more than one start is open; the stop matching the first
        // start tears down, and a stop with no start open is ignored.
        if (usageCount == 0) return;
        if (usageCount > 1) {
            usageCount--;
            return;
        }
        usageCount = 0;
        synchronized (DerbyNotificationSequencePersister.class) {
            // When the last connection goes, the database and then the server are shut down;
            // otherwise the shared count is only decremented.
            if (--globalUsage == 0) {
                try {
                    // Derby reports a successful shutdown by throwing SQLException. The database
                    // is the one connected to, without the URL's attributes.
                    DriverManager.getConnection(connectionString.split(";")[0] + STOP);
                } catch (SQLException e) {
                    // expected result
                }
                try {
                    // If the server shutdown fails, the exception leaves before this instance's
                    // connection below is closed and set to null.
                    EmbeddedNetworkServerControl.shutdown();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            // Cleared on every path so that a later start opens a fresh connection.
            connection = null;
        }
    }

    @Override
    public Long getSequence(String clientId) {
        PreparedStatement ps = null;
        try {
            // connection is null before start and after stop, so a call at those times fails here.
            ps = connection.prepareStatement(SELECT);
            ps.setString(1, clientId);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            long result = rs.getLong(1);
            // A missing row and a stored 0 both give null.
            return result == 0 ? null : result;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                if (ps != null) ps.close();
            } catch (SQLException ignore) {
            }
        }
    }

    @Override
    public void setSequence(String clientId, Long sequence) {
        PreparedStatement ps = null;
        try {
            // The first write for an id inserts a row, and later writes update it.
            if (!rowExists(clientId)) {
                createSequence(clientId, sequence);
                return;
            }

            ps = connection.prepareStatement(UPDATE);
            // setLong unboxes sequence, so a null sequence throws NullPointerException, not the
            // wrapped SQLException.
            ps.setLong(1, sequence);
            ps.setString(2, clientId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                if (ps != null) ps.close();
                // The commit runs on every exit, including after the early return from the insert
                // branch, which has already committed.
                connection.commit();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns false when SEQUENCE already exists and true after creating it.
     */
    protected boolean createTable() throws SQLException {
        DatabaseMetaData dbMetaData = connection.getMetaData();
        ResultSet rs = dbMetaData.getTables(null, null, TABLE, null);
        if (rs.next()) {
            // Column 3 of getTables is TABLE_NAME, and it is compared exactly with the unquoted
            // table name.
            if (rs.getString(3).equals(TABLE)) return false;
        }

        Statement s = connection.createStatement();
        try {
            s.execute(CREATE);
        } finally {
            if (s != null) s.close();
            connection.commit();
        }
        return true;
    }

    protected boolean rowExists(String clientId) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(COUNT);
        try {
            ps.setString(1, clientId);
            ResultSet rs = ps.executeQuery();
            // A count query without grouping yields one row, so this branch only guards an empty
            // result.
            if (!rs.next()) {
                return false;
            }
            // Any row counts, so an id with several rows is updated rather than given another.
            return rs.getInt(1) > 0;
        } finally {
            if (ps != null) ps.close();
        }
    }

    protected void createSequence(String clientId, Long sequence) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(INSERT);
        try {
            ps.setString(1, clientId);
            ps.setLong(2, sequence);
            ps.executeUpdate();
        } finally {
            if (ps != null) ps.close();
            // The commit runs even when the insert throws.
            connection.commit();
        }
    }
}
