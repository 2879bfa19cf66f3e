/*
 * Keeps at most one current Session, guarded by the client's own lock, and routes every user
 * request to that session's ServerManager, turning a PhaseException from a session disposed
 * mid-call into SubscrException. openConnection builds a Session, waits for it to connect, and
 * only then publishes it and starts its listener and manager. Each Session relays ServerManager
 * callbacks to an ExtConnectionListener while its active flag is set; discard clears that flag
 * once, detaches the session from the client and notifies the tables that the manager's close
 * returns.
 */
package com.soldanor.ls_client;

import java.util.ArrayList;

/**
 * The client of one push session at a time: it opens and closes the connection and subscribes
 * and unsubscribes tables. Requests block until the Server answers them; the listeners get
 * their events on other threads.
 */
public class LSClient {

  /**
   * The current session; null when not connected.
   */
  private Session session;

  /**
   * Opens a session, closing the current one if any. A streaming connection is tried first;
   * if its answer does not come within streamingTimeoutMillis, a polling connection is opened
   * instead, or, with enableStreamSense off, PushServerException 8 is thrown.
   */
  public void openConnection(ConnectionInfo info, ConnectionListener listener) throws PushConnException, PushServerException, PushUserException {
    // Closing first means the old session's tables get their unsubscription before the new session
    // is built.
    closeConnection();
    ConnectionInfo connInfo = (ConnectionInfo) info.clone();
    // At most two rounds in practice: a streaming round that times out with enableStreamSense on
    // sets isPolling, and a polling round never reports a timeout, so it either connects or
    // throws.
    while (true) {
      Session newSession = new Session(connInfo, listener);
      boolean timedOut = false;
      boolean ok = false;
      try {
        timedOut = newSession.connect();
        ok = true;
      } finally {
        // A failed or timed-out attempt is aborted and discarded here, also when connect threw,
        // before the exception leaves the method.
        if (!ok || timedOut) {
          newSession.ext.abort();
          newSession.discard();
        }
      }
      if (!timedOut) {
        // Published under the lock before ext and manager start, so code reaching getManager once
        // they run finds this session.
        synchronized (this) {
          session = newSession;
        }
        newSession.ext.flushAndStart();
        newSession.manager.start();
        return;
      } else if (!connInfo.enableStreamSense) {
        throw new PushServerException(8);
      }
      // Set on connInfo, the clone, not on the caller's info.
      connInfo.isPolling = true;
    }
  }

  /**
   * Closes the current session, if any; its tables get their unsubscription notified.
   */
  public void closeConnection() {
    // The field is read under the lock but discard runs outside it; discard takes the lock itself
    // to clear the field.
    Session current;
    synchronized (this) {
      current = session;
    }
    if (current != null) {
      current.discard();
    }
  }

  public SubscribedTableKey subscribeTable(SimpleTableInfo table, SimpleTableListener listener) throws SubscrException, PushServerException, PushUserException, PushConnException {
    // Group and schema are split on single spaces, e.g. "a b" gives {"a","b"}, which
    // ExtendedTableInfo joins back; only the data adapter is carried over, and an unknown mode
    // throws SubscrException here.
    ExtendedTableInfo info = new ExtendedTableInfo(table.group.split(" "), table.mode, table.schema.split(" "), table.snapshot);
    info.setDataAdapter(table.dataAdapter);
    try {
      return getManager().subscrTable(new SimpleTableManager(info, listener), true);
    } catch (PhaseException e) {
      throw new SubscrException("Connection closed");
    }
  }

  /**
   * Subscribes each item of the table as a table of its own, all in one request.
   * @return the keys of the items' tables, in the order of the items.
   */
  public SubscribedTableKey[] subscribeItems(ExtendedTableInfo table, FastItemsListener listener) throws SubscrException, PushServerException, PushUserException, PushConnException {
    try {
      return getManager().subscrItems(new VirtualTableManager(table, listener), true);
    } catch (PhaseException e) {
      throw new SubscrException("Connection closed");
    }
  }

  public void unsubscribeTable(SubscribedTableKey subscrKey) throws SubscrException, PushServerException, PushConnException {
    unsubscribeTables(new SubscribedTableKey[] {subscrKey});
  }

  /**
   * Detaches the tables, notifies their unsubscription and asks the Server to delete them, in
   * one request. Tables no longer attached are left out.
   */
  public void unsubscribeTables(SubscribedTableKey[] subscrKeys) throws SubscrException, PushServerException, PushConnException {
    ServerManager manager = getManager();
    // detachTables answers position by position, with null for a key no longer attached: keys
    // {k1,k2,k3} and tables {t1,null,t3} notify t1 and t3 and send only k1 and k3, the notices
    // going out before the request.
    TableManager[] tables = manager.detachTables(subscrKeys);
    ArrayList found = new ArrayList();
    for (int i=0; i<tables.length; i++) {
      if (tables[i] != null) {
        tables[i].notifyUnsub();
        found.add(subscrKeys[i]);
      }
    }
    try {
      manager.unsubscrTables((SubscribedTableKey[]) found.toArray(new SubscribedTableKey[0]), true);
    } catch (PhaseException e) {
      throw new SubscrException("Connection closed");
    }
  }

  /**
   * Asks the Server to delete the table in a request of its own, whether or not the table is
   * still attached here; a recovery after a refused unsubscribeTables.
   */
  public void forceUnsubscribeTable(SubscribedTableKey subscrKey) throws SubscrException, PushServerException, PushConnException {
    ServerManager manager = getManager();
    SubscribedTableKey[] keys = new SubscribedTableKey[] {subscrKey};
    TableManager[] tables = manager.detachTables(keys);
    if (tables[0] != null) {
      tables[0].notifyUnsub();
    }
    try {
      // Unlike unsubscribeTables, the key is sent even when nothing was detached.
      manager.unsubscrTables(keys, false);
    } catch (PhaseException e) {
      throw new SubscrException("Connection closed");
    }
  }

  /**
   * Does nothing when not connected.
   */
  public void changeConstraints(ConnectionConstraints constraints) throws PushServerException, PushConnException {
    // A PhaseException, from a session disposed during the call, is ignored as well.
    try {
      getManager().changeConstraints(constraints);
    } catch (SubscrException e) {
    } catch (PhaseException e) {
    }
  }

  /**
   * Declares that the next length subscription and unsubscription requests (0 or less: all
   * until unbatchRequest fills the batch) go to the Server together.
   */
  public void batchRequests(int length) throws SubscrException {
    try {
      getManager().batchRequests(length);
    } catch (PhaseException e) {
      throw new SubscrException("Connection closed");
    }
  }

  /**
   * Declares that one of the batched requests will not be made.
   */
  public void unbatchRequest() {
    try {
      getManager().unbatchRequest();
    } catch (SubscrException e) {
    }
  }

  /**
   * Synchronized on the client, the same lock under which session is set and cleared.
   */
  private synchronized ServerManager getManager() throws SubscrException {
    if (session == null) {
      throw new SubscrException("Connection closed");
    }
    return session.manager;
  }

  /**
   * A session and its listener: it forwards the session events to the user's listener, through
   * an ExtConnectionListener, while the session is active.
   */
  private class Session implements ServerManager.ServerListener {

    final ExtConnectionListener ext;

    final ServerManager manager;

    private final boolean polling;

    /**
     * Set to false once, by discard; read through isActive under the Session's own lock.
     */
    private boolean active = true;

    Session(ConnectionInfo info, ConnectionListener listener) throws PushConnException {
      this.ext = new ExtConnectionListener(listener);
      this.polling = info.isPolling;
      this.manager = new ServerManager(info, this);
    }

    /**
     * Creates the session, while the caller waits for the streaming answer.
     * @return true if the streaming answer did not come in time.
     */
    boolean connect() throws PushConnException, PushServerException, PushUserException {
      // A polling attempt connects on the caller's thread and never reports a timeout; its
      // exceptions reach openConnection directly.
      if (polling) {
        manager.connect();
        return false;
      }
      // A streaming attempt connects on a separate thread while the caller waits on ext; a
      // RuntimeException there is wrapped and reported to ext, since no caller would see it.
      new Thread("Soldanor connection opening") {
        public void run() {
          try {
            manager.connect();
          } catch (RuntimeException e) {
            ext.onConnectException(new Exception(e));
          } catch (Exception e) {
            // already reported to ext
          }
        }
      }.start();
      return ext.waitStreamingTimeoutAnswer();
    }

    /**
     * Ends the session: only onClose still reaches the listener, and the tables get their
     * unsubscription notified.
     */
    void discard() {
      // The flag check makes discard run once, whether called by closeConnection, openConnection
      // or onClose.
      synchronized (this) {
        if (!active) {
          return;
        }
        active = false;
      }
      synchronized (LSClient.this) {
        // Cleared only if still current, so a session that replaced this one is kept.
        if (session == this) {
          session = null;
        }
      }
      TableManager[] tables = manager.close();
      for (int i=0; i<tables.length; i++) {
        tables[i].notifyUnsub();
      }
    }

    private synchronized boolean isActive() {
      return active;
    }

    public void onConnectionEstablished() {
      ext.onConnectionEstablished();
    }

    public void onSessionStarted(boolean polling) {
      ext.onSessionStarted(polling);
    }

    public void onConnectException(Exception exc) {
      ext.onConnectException(exc);
    }

    public void onConnectTimeout() {
      ext.onConnectTimeout(new PushServerException(8));
    }

    public boolean onReconnectTimeout() {
      return onFailure(new PushServerException(9));
    }

    /**
     * Returns isActive read again after the listener call, so a discard made during that call
     * shows in the result; the other relays follow this pattern.
     */
    public boolean onEnd(int cause) {
      if (isActive()) {
        ext.onEnd(cause);
      }
      return isActive();
    }

    public boolean onFailure(PushConnException exc) {
      if (isActive()) {
        ext.onFailure(exc);
      }
      return isActive();
    }

    public boolean onFailure(PushServerException exc) {
      if (isActive()) {
        ext.onFailure(exc);
      }
      return isActive();
    }

    public boolean onActivityWarning(boolean warningOn) {
      if (isActive()) {
        ext.onActivityWarning(warningOn);
      }
      return isActive();
    }

    public boolean onNewBytes(long bytes) {
      if (isActive()) {
        ext.onNewBytes(bytes);
      }
      return isActive();
    }

    /**
     * The update goes to the table whatever the active flag; a PushServerException from it is
     * reported as a data error.
     */
    public boolean onUpdate(TableManager table, ServerUpdateEvent values) {
      try {
        table.doUpdate(values);
      } catch (PushServerException e) {
        return onDataError(e);
      }
      return isActive();
    }

    public void onStreamingReturned() {
      ext.onStreamingReturned();
    }

    public boolean onDataError(PushServerException e) {
      if (isActive()) {
        ext.onDataError(e);
      }
      return isActive();
    }

    /**
     * onClose is forwarded even after discard, then discard ends the session if it is still
     * active; the result is always true.
     */
    public boolean onClose() {
      ext.onClose();
      discard();
      return true;
    }

  }

}
