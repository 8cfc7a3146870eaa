package com.calbeto.data.notification.api.client;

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
 * Stores one sequence number per client id in a Derby table, using a network server shared by all
 * instances in the JVM.
 */
public class DerbyNotificationSequencePersister implements NotificationSequencePersister {
    private static final String SYSTEM_PROPERTY_URL = System.getProperty("derby.notification.persister.url");
    private static final String DRIVER = "org.apache.derby.jdbc.ClientDriver";
    private static final String TABLE = "SEQUENCE";
    private static final String STOP = "jdbc:derby:" + TABLE + ";shutdown=true";
    private static final String CREATE = "create table " + TABLE + "(id varchar(1024), sequence bigint)";
    private static final String SELECT = "select sequence from " + TABLE + " where id=?";
    private static final String INSERT = "insert into " + TABLE + " values (?, ?)";
    private static final String UPDATE = "update " + TABLE + " set sequence=? where id=?";
    private static final String COUNT = "select count(id) from " + TABLE + " where id = ?";

    private static Integer globalUsage = new Integer(0);
    private static NetworkServerControl networkServerControl;

    /**
     * Uses local port 1527 unless the system property supplies a URL.
     */
    protected String connectionString = (SYSTEM_PROPERTY_URL == null) ? "jdbc:derby://localhost:1527/notification_client;create=true" : SYSTEM_PROPERTY_URL;
    protected Connection connection;
    protected int usageCount;

    public DerbyNotificationSequencePersister() {
    }

    public DerbyNotificationSequencePersister(String url) {
        connectionString = url;
    }

    @Override
    public void start() {
        // Counts start calls on this instance; only the first one opens a connection.
        usageCount++;
        if (connection != null) return;

        int hostIndex = connectionString.indexOf("://") + 3;
        if (hostIndex < 0) throw new InternalException("Bad Derby URL format:  " + connectionString);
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
            // The server is started and the driver loaded only while no instance is active; the
            // first instance to connect also creates the table.
            synchronized (globalUsage) {
                if (globalUsage.intValue() == 0) {
                    networkServerControl = new NetworkServerControl(InetAddress.getByName(host), port);
                    networkServerControl.start(null);
                    // wait up to five seconds for the server to answer
                    for (int ct = 0; ct < 5; ct++) {
                        try {
                            networkServerControl.ping();
                            break;
                        } catch (Exception e) {
                            Thread.sleep(1000);
                        }
                    }
                    Class.forName(DRIVER).newInstance();
                }
                connection = DriverManager.getConnection(connectionString);
                if (globalUsage++ == 0) createTable();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void stop() {
        // A stop only decrements while usageCount is positive; teardown runs on the call made once
        // it is zero, so one start needs two stops.
        if (usageCount > 0) {
            usageCount--;
            return;
        }
        synchronized (globalUsage) {
            // When the shared count is zero, the database and then the server are shut down;
            // otherwise the shared count is only decremented.
            if (globalUsage == 0) {
                try {
                    // Derby reports a successful shutdown by throwing SQLException.
                    DriverManager.getConnection(STOP);
                } catch (SQLException e) {
                    // expected result
                }
                try {
                    networkServerControl.shutdown();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            } else {
                globalUsage--;
            }
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            connection = null;
        }
    }

    @Override
    public Long getSequence(String clientId) {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(SELECT);
            ps.setString(1, clientId);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            long result = rs.getLong(1);
            // A stored 0 is reported as null, the same as a missing row.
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
            // An unknown client id gets a new row; a known one is updated. Both paths commit.
            if (!rowExists(clientId)) {
                createSequence(clientId, sequence);
                return;
            }

            ps = connection.prepareStatement(UPDATE);
            ps.setLong(1, sequence);
            ps.setString(2, clientId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                if (ps != null) ps.close();
                connection.commit();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Creates the table only if the metadata lists no table named SEQUENCE; returns whether it was
     * created.
     */
    protected boolean createTable() throws SQLException {
        DatabaseMetaData dbMetaData = connection.getMetaData();
        ResultSet rs = dbMetaData.getTables(null, null, TABLE, null);
        if (rs.next()) {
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
            if (!rs.next()) {
                return false;
            }
            // Only a count of exactly one counts as an existing row.
            return rs.getInt(1) == 1;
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
            // The commit in finally runs even when the insert fails.
            connection.commit();
        }
    }
}
