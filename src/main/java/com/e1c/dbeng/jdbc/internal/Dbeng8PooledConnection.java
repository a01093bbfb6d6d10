/*
 * Hands out connection handles over one physical Dbeng8Connection, on the pooling side of JDBC.
 * getConnection builds a dynamic proxy handle, silently retires any earlier handle and tells the
 * physical connection which handle is current. Closing a handle resets the physical connection for
 * reuse, then sends listeners connectionClosed, or connectionErrorOccurred if the reset threw.
 * close shuts the current handle without events, then the physical connection; after that
 * physicalConn is null and getConnection fails.
 */
package com.e1c.dbeng.jdbc.internal;

import com.e1c.dbeng.jdbc.IDbeng8Connection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class Dbeng8PooledConnection
    implements PooledConnection {
    
    /**
     * Null once close has run; the outer checkOpen treats null as the closed state of this pooled
     * connection.
     */
    private Dbeng8Connection physicalConn;

    /**
     * The handle most recently returned by getConnection, or null before the first call and after
     * close.
     */
    private IDbeng8ConnectionProxy proxyConn;

    /**
     * Copied on write, so a listener may remove itself or close this pooled connection from its
     * callback while the list is being walked.
     */
    private List<ConnectionEventListener> listeners =
        new CopyOnWriteArrayList<ConnectionEventListener>();

    public Dbeng8PooledConnection(Dbeng8Connection physicalConn) {
        this.physicalConn = physicalConn;
    }

    @Override
    public synchronized Connection getConnection() throws SQLException {
        checkOpen();
        // Only one handle is live at a time: the old one is marked closed without firing events,
        // so listeners hear nothing of it and any later call through it fails with "Database
        // connection closed."
        if (proxyConn != null) {
            proxyConn.closeWithoutNotification();
        }
        proxyConn = createProxy();
        // The physical connection is told which handle is current before the handle is returned.
        physicalConn.setProxy(proxyConn);
        return proxyConn;
    }

    @Override
    public synchronized void close() throws SQLException {
        if (physicalConn == null) {
            return;
        }
        if (proxyConn != null) {
            // Listeners are cleared first, so the handle close below, which would otherwise
            // notify, reaches no listener when the whole pooled connection ends.
            listeners.clear();
            proxyConn.close();
            proxyConn = null;
        }
        // physicalConn is nulled in finally, so this object counts as closed even if the physical
        // close throws, and a second close returns at once.
        try {
            physicalConn.close();
        } finally {
            physicalConn = null;
        }
    }

    @Override
    public synchronized void addConnectionEventListener(
            ConnectionEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void removeConnectionEventListener(
            ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener) {
        throw new UnsupportedOperationException(
            "PooledConnection.addStatementEventListener() not supported.");
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
        throw new UnsupportedOperationException(
            "PooledConnection.removeStatementEventListener() not supported.");
    }

    /**
     * Called by a handle's close: a non-null exception from the reset becomes an error event
     * carrying it, otherwise a plain closed event is sent, one event object shared by all
     * listeners.
     */
    private synchronized void notifyClosed(SQLException e) {
        if (e != null) {
            ConnectionEvent errEvent = new ConnectionEvent(this, e);
            for (ConnectionEventListener listener : listeners) {
                listener.connectionErrorOccurred(errEvent);
            }
        } else {
            ConnectionEvent event = new ConnectionEvent(this);
            for (ConnectionEventListener listener : listeners) {
                listener.connectionClosed(event);
            }
        }
    }

    /**
     * Each handle has its own closed flag, so a retired handle stays closed while a newer one
     * works over the same physical connection.
     */
    private IDbeng8ConnectionProxy createProxy() {
        return (IDbeng8ConnectionProxy) Proxy.newProxyInstance(
            getClass().getClassLoader(),
            new Class[] {IDbeng8ConnectionProxy.class},
            new InvocationHandler() {

                private boolean closed = false;

                @Override
                public Object invoke(Object proxy, Method method, Object[] args)
                        throws Throwable {
                    // Dispatch is by method name; equals and hashCode use identity, so two handles
                    // never compare equal even over the same physical connection.
                    switch (method.getName()) {
                    case "unwrap":
                        return unwrap(proxy, (Class<?>) args[0]);
                    case "isWrapperFor":
                        return isWrapperFor(proxy, (Class<?>) args[0]);
                    case "close":
                        close();
                        return null;
                    case "isClosed":
                        return isClosed();
                    case "closeWithoutNotification":
                        closeWithoutNotification();
                        return null;
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    }
                    // This checkOpen is the handler's own and tests the handle's closed flag, not
                    // the pooled connection; a handle is closed before physicalConn is nulled.
                    checkOpen();
                    try {
                        return method.invoke(physicalConn, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapping InvocationTargetException lets callers see the exception the
                        // physical connection threw, not the reflection wrapper.
                        throw e.getCause();
                    }
                }

                // Only types the proxy itself implements can be unwrapped; asking for
                // Dbeng8Connection fails the cast and surfaces as SQLException.
                private Object unwrap(Object proxy, Class<?> iface)
                        throws SQLException {
                    try {
                        return iface.cast(proxy);
                    } catch (ClassCastException e) {
                        throw new SQLException(e.getMessage(), e);
                    }
                }

                private boolean isWrapperFor(Object proxy, Class<?> iface) {
                    return iface.isInstance(proxy);
                }

                // A repeated close is a no-op, so listeners hear of each handle at most once.
                private void close() {
                    if (closed) {
                        return;
                    }

                    SQLException e = null;
                    try {
                        closeWithoutNotification();
                    } catch (SQLException ex) {
                        e = ex;
                    }
                    notifyClosed(e);
                }

                private boolean isClosed() throws SQLException {
                    return closed;
                }

                private void closeWithoutNotification() throws SQLException {
                    if (closed) {
                        return;
                    }
                    // closed is set in finally, so a handle whose reset failed still counts as
                    // closed and a second close does not retry the reset.
                    try {
                        physicalConn.resetPooled();
                    } finally {
                        closed = true;
                    }
                }

                private void checkOpen() throws SQLException {
                    if (closed) {
                        throw new SQLException("Database connection closed.");
                    }
                }
            }

        );
    }

    /**
     * Guards the pooled connection itself, unlike the handle's check of the same name.
     */
    private void checkOpen() throws SQLException {
        if (physicalConn == null) {
            throw new SQLException("PooledConnection is closed.");
        }
    }

    /**
     * The extra method lets getConnection retire an old handle through the proxy without firing
     * listener events.
     */
    private static interface IDbeng8ConnectionProxy
        extends IDbeng8Connection {

        void closeWithoutNotification() throws SQLException;

    }

}
