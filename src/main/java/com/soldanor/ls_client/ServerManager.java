package com.soldanor.ls_client;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The engine that manages the actual session in all its phases.<BR>
 * This class handles the session creation/rebind and the update flow. It also
 * handles the basic operations, like activity checks and connection teardown.
 * Updates are dispatched to the proper TableManager through the ServerListener.
 */
class ServerManager {
	
	/**
	 * Interface for 
	 * callbacks to be notified of session events and updates.
	 */
	interface ServerListener {
	  /**
	   * Called after a connection is established, before the session is
	   * started on it.
	   */
		void onConnectionEstablished();
		/**
     * Called after the session is established.
	   * @param polling True if a polling connection is used.
	   */
		void onSessionStarted(boolean polling);
    /**
     * Called when an exception occurs while establishing the session.
     * @param exc The exception that occurs.
     */
    void onConnectException(final Exception exc);
		/**
		 * Called after a connection timeout during session starting.
		 */
		void onConnectTimeout();
		/**
		 * Called after an attempt to rebind an existing session times out.
		 * @return True if the session is to be terminated.
		 */
    boolean onReconnectTimeout();
    /**
		 * Called when the Server forcibly closes the connection.
		 * @param cause The cause code given by the Server.
		 */
    boolean onEnd(final int cause);
    /**
		 * Called when the connection is broken, due to an error or Server
		 * unavailability.
		 * @param exc The exception that occurred.
    */
    boolean onFailure(final PushConnException exc);
    /**
     * Called when the session fails because of a Server side, protocol or
     * activity error.
     * @param exc The exception that occurred.
     * @return True if the session is to be terminated.
     */
    boolean onFailure(final PushServerException exc);
    /**
     * Called in case of stalls on the connection and when activity is
     * detected again after a stall.
     * @param warningOn true if the stall is open, false if the stall is closed.
     */
    boolean onActivityWarning(boolean warningOn);
		/**
		 * Called every time some bytes are read from the Server.
		 * @param bytes the number of bytes read since the last call to this method
		 * (or since the beginning).
		 */
		boolean onNewBytes(long bytes);
		/**
     * Called when an update arrives for a specific Table.
     * @param info The Table interested by the event.
     * @param values The event holding the received values.
     */
    boolean onUpdate(TableManager info, ServerUpdateEvent values);
    
    /** 
     * Called when a streaming connection is confirmed to work.
     */
    public void onStreamingReturned();
    
    /**
     * Called on errors in the received data.
     * @param e the parsing exception
     */
    boolean onDataError(PushServerException e);
    /**
     * Called when the listening on the session is terminated.
     */
    boolean onClose();
	}

	/**
	 * Single-threaded executor for the listener notifications.
	 */
	private static final Executor notificationsSender = Executors.newSingleThreadExecutor( new ThreadFactory() {
      // Daemon thread, so a pending notification never keeps the JVM alive; a single thread
      // delivers listener callbacks one at a time, in submission order.
      public Thread newThread(Runnable r) {
          Thread t = new Thread(r, "Session events queue");
          t.setDaemon(true);
          return t;
      }
  });
	/**
	 * The stream part of the logger category
	 */
	private static Logger streamLogger = Logger.getLogger("com.soldanor.ls_client.stream");
	/**
	 * The session management part of the logger category
	 */
	private static Logger sessionLogger = Logger.getLogger("com.soldanor.ls_client.session");
	/**
	 * The part of the logger category that gathers action requests and information
	 */
	private static Logger actionsLogger = Logger.getLogger("com.soldanor.ls_client.actions");
	/**
	 * The part of the logger category that gathers protocol error details
	 */
	private static Logger protLogger = Logger.getLogger("com.soldanor.ls_client.protocol");
	
	/**
	 * Timer for activity checks.
	 */
	private static Timer activityTimer;
	
	/**
	 * Handlers of operations on single Tables, by table code.
	 */
	private final HashMap tables = new HashMap();
  /**
   * Handler of the optimization of the batched requests.
   */
	private final BatchMonitor batchMonitor = new BatchMonitor();
	/**
	 * Un-modifiable descriptor of connection details.
	 */
	private final ConnectionInfo connInfo;
	/**
	 * The proxy that performs the requests to the Server.
	 */
	private final PushServerProxy localPushServerProxy;
	/**
	 * The object that controls the activity/timeouts to clear dead connections.
	 */
	private final ActivityController activityController;
	/**
	 * The listener for event dispatching.
	 */
	private final ServerListener serverListener;
	
	/**
	 * Basic constructor.
	 * @param info Descriptor of connection details.
	 * @param asyncListener The listener for event dispatching.
	 */
	ServerManager(ConnectionInfo info, ServerListener asyncListener) throws PushConnException {
		this.connInfo = info;
		localPushServerProxy = new PushServerProxy(info);
		activityController = new ActivityController(); 
		this.serverListener = asyncListener;
		
		// The activity timer is static and shared by all instances; each constructor only
		// recreates it when the current one can no longer accept tasks.
		prepareTimers();
	}

	/**
	 * Tries to connect to the server and creates a session. The call is
	 * synchronous. Session failures are reported later through
	 * the listener.<BR>
	 */
	void connect() throws PushConnException, PushServerException, PushUserException {
		// The connection timeout is armed before the blocking connect, so a hung connect is
		// reported through onConnectTimeout while this call is still waiting.
		activityController.startConnection(true);
		try {
			InputStream stream = localPushServerProxy.connectForSession();
			// onConnectionEstablished always comes before startSession, and onSessionStarted only
			// after startSession returns normally.
			serverListener.onConnectionEstablished();
			localPushServerProxy.startSession(stream);
			serverListener.onSessionStarted(connInfo.isPolling);
		} catch (PhaseException e) {
		} catch (PushConnException exc) {
			actionsLogger.finer("Notifying an exception on the current connection");
			// The listener gets a wrapped copy, while the caller still receives the original
			// exception through the rethrow.
			serverListener.onConnectException(new Exception(exc));
			throw exc;
		} catch (PushServerException exc) {
			actionsLogger.finer("Notifying an exception on the current connection");
			serverListener.onConnectException(new Exception(exc));
			throw exc;
		} catch (PushUserException exc) {
			actionsLogger.finer("Notifying an exception on the current connection");
			serverListener.onConnectException(new Exception(exc));
			throw exc;
		} finally {
			// Runs on every exit path; the phase bump in stopConnection makes any connection
			// timeout still queued on the timer a no-op.
			activityController.stopConnection();
		}
	}
	
	/**
	 * Activates the management of the session phase, with keepalives,
	 * and starts the listening thread.
	 */
	void start() {
    SessionActivityManager myActivity = new SessionActivityManager();
    myActivity.start();
	}
	
	/**
	 * Closes the session from the PushClient side.<BR>
	 * Tables will be detached and the current batch executed.<BR>
	 * @return The TableManagers of the Tables that belonged to this session.
	 * They should be considered dead. 
	 */
	TableManager[] close() {
		TableManager[] zombieTables;
    // The snapshot and the clear happen under one lock, so a concurrent getUpdatedTable sees
    // either the full map or an empty one.
    synchronized (tables) {
    	zombieTables = (TableManager[]) tables.values().toArray(new TableManager[0]);
			tables.clear();
		}
		sessionLogger.fine("Terminating session "+localPushServerProxy.getSessionId());
		localPushServerProxy.dispose(true);
    closeBatch();
    if (actionsLogger.isLoggable(Level.FINE)) {
    	for (int i=0; i<zombieTables.length; i++) {
    		actionsLogger.fine("Discarded "+zombieTables[i]+" from session "+localPushServerProxy.getSessionId());
    	}
    }
    return zombieTables;
	}
	
	/**
	 * Sends a message on the session.
	 * @param message The message to send.
	 */
	void sendMessage(String message) throws PhaseException, PushConnException, PushServerException, PushUserException {
	  localPushServerProxy.sendMessage(message);
	}

	/**
	 * Dynamically change the constraints of the connection.
	 * The connection must be already started.
	 */
	void changeConstraints(ConnectionConstraints constraints) throws PhaseException, PushConnException, PushServerException {
	  localPushServerProxy.requestNewConstraints(constraints);
	}
	
	/**
	 * Registers the table before sending the request, so an update arriving right after the Server
	 * accepts it finds its TableManager. Any failure, including unchecked ones, removes the entry
	 * again.
	 */
	SubscribedTableKey subscrTable(TableManager table, boolean batchable) throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
		actionsLogger.fine("Adding "+table+" to session "+localPushServerProxy.getSessionId());
		boolean ok = false;
		SubscribedTableKey subscrKey;
    synchronized (tables) {
  		subscrKey = localPushServerProxy.getTableCode();
			tables.put(subscrKey.getKeyValue(), table);
		}
		try {
		  localPushServerProxy.requestSubscr(table, subscrKey, batchable ? batchMonitor : null);
			ok = true;
		} finally {
			if (!ok) {
				actionsLogger.fine("Undoing add of "+table+" to session "+localPushServerProxy.getSessionId());
		    synchronized (tables) {
					tables.remove(subscrKey.getKeyValue());
				}
			}
		}
		
		return subscrKey;
	}

  SubscribedTableKey[] subscrItems(VirtualTableManager table, boolean batchable) throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    SubscribedTableKey[] subscrKeys;
	  // With no items no request is sent, but a batch slot may have been reserved for this call;
	  // it is released so the batch can still complete.
	  if (table.getNumItems() == 0) {
      if (batchable) unbatchRequest();
      subscrKeys = new SubscribedTableKey[0];
    } else {
      subscrKeys = new SubscribedTableKey[table.getNumItems()];
  		actionsLogger.fine("Adding "+table+" to session "+localPushServerProxy.getSessionId());
  		int i;
  		boolean ok = false;
  		synchronized (tables) {
    	  // One table code per item, each mapped to that item's own manager; the key array is
    	  // index-aligned with the items.
    	  for (i=0; i<table.getNumItems(); i++) {
    	    subscrKeys[i] = localPushServerProxy.getTableCode();
      		tables.put(subscrKeys[i].getKeyValue(), table.getItemManager(i));
    	  }
  		}
  		try {
        localPushServerProxy.requestItemsSubscr(table, subscrKeys, batchable ? batchMonitor : null);
  			ok = true;
  		} finally {
  			if (!ok) {
  				actionsLogger.fine("Undoing add of "+table+" to session "+localPushServerProxy.getSessionId());
  		    synchronized (tables) {
    	      // All keys were registered before the request, so all of them are removed on
    	      // failure.
    	      for (i=0; i<subscrKeys.length; i++) {
      			  tables.remove(subscrKeys[i].getKeyValue());
    	      }
  				}
  			}
  		}
    }
    return subscrKeys;
  }
	
	/**
	 * Detaches the TableManagers from the internal structure, allowing
	 * them to be actually deleted.
	 * @param subscrKeys The table identifiers
	 * @return The TableManager objects of the deleted Tables.
	 */
	TableManager[] detachTables(SubscribedTableKey[] subscrKeys) {
		// The result is index-aligned with subscrKeys; a key without a value yields a null entry
		// instead of a lookup.
		TableManager[] infos = new TableManager[subscrKeys.length];
    synchronized (tables) {
    	for (int i=0; i<subscrKeys.length; i++) {
    		Integer key = subscrKeys[i].getKeyValue();
    		if (key != null) {
    			infos[i] = (TableManager) tables.remove(subscrKeys[i].getKeyValue());
    		} else {
    			infos[i] = null;
    		}
    	}
		}
    if (actionsLogger.isLoggable(Level.FINE)) {
    	for (int i=0; i<subscrKeys.length; i++) {
    		actionsLogger.fine("Removed "+infos[i]+" from session "+localPushServerProxy.getSessionId());
    	}
    }
    return infos;
	}
	
	/**
	 * Unsubscribes the selected tables from the session represented by this engine.
	 * @param subscrKeys The Tables to be unsubscribed.
	 */
	void unsubscrTables(SubscribedTableKey[] subscrKeys, boolean batchable) throws PhaseException, PushConnException, PushServerException, SubscrException {
		// As in subscrItems, an empty request only releases its reserved batch slot.
		if (subscrKeys.length == 0) {
      if (batchable) unbatchRequest();
		} else {
      localPushServerProxy.delSubscrs(subscrKeys, batchable ? batchMonitor : null);
    }
	}
	
	/**
	 * Accepts the declaration that the following operations (table requests)
	 * should be considered as a whole. A new batch is started if none is open,
	 * otherwise the current batch is extended.
	 * @param length The number of batched requests. 0 or less means unlimited.
	 */
  void batchRequests(int length) throws PhaseException {
    synchronized (batchMonitor) {
      // A filled monitor means no batch is open, so a new one is started on the proxy before the
      // count is expanded.
      if (batchMonitor.isFilled()) {
        localPushServerProxy.startBatch();
        if (length <= 0) {
          actionsLogger.finer("Starting a new batch for unlimited requests in session "+localPushServerProxy.getSessionId());
        } else {
          actionsLogger.finer("Starting a new batch for "+length+" requests in session "+localPushServerProxy.getSessionId());
        }
      } else {
        if (length <= 0) {
          actionsLogger.finer("Extending the current batch with unlimited requests in session "+localPushServerProxy.getSessionId());
        } else {
          actionsLogger.finer("Extending the current batch with "+length+" requests in session "+localPushServerProxy.getSessionId());
        }
      }
      batchMonitor.expand(length);
    }
  }
	
  /**
   * Accepts the declaration that one of the batched requests will not be
   * issued. If the batch gets filled, it is executed.
   */
  void unbatchRequest() {
    synchronized (batchMonitor) {
      // Only acts while a batch is open; when this release fills the batch, the batch is sent at
      // once.
      if (!batchMonitor.isFilled()) {
        batchMonitor.useOne();
        if (batchMonitor.isFilled()) {
          actionsLogger.finer("Shrinking and executing the current batch in session "+localPushServerProxy.getSessionId());
          localPushServerProxy.closeBatch();
        } else {
          actionsLogger.finer("Shrinking the current batch in session "+localPushServerProxy.getSessionId());
        }
      }
    }
  }

  /**
   * Forces clearing of the eventually open cache for batch requests, as a
   * close operation.<BR>
   */
  void closeBatch() {
    synchronized (batchMonitor) {
    	actionsLogger.finer("Executing the current batch in session "+localPushServerProxy.getSessionId());
      localPushServerProxy.closeBatch();
      // The monitor is reset after sending, so the next batchRequests starts a fresh batch.
      batchMonitor.clear();
    }
  }
  
  /**
   * Finds the Table associated to an update event.<BR>
   * @param values The current update event.
   */
  private TableManager getUpdatedTable (ServerUpdateEvent values) {
		synchronized (tables) {
		  return (TableManager) tables.get(values.getTableCode());
		}
  }
	
	/**
	 * Static synchronized, so concurrent constructors never create two timers. Timer(true) runs on
	 * a daemon thread.
	 */
	private static synchronized void prepareTimers() {
		if (!checkTimer(activityTimer)) {
			activityTimer = new Timer(true);
		}
	}
	
	/**
	 * Checks whether the timer can still accept tasks, by scheduling a
	 * dummy task on it.
	 */
	private static boolean checkTimer(Timer timer) {
		if (timer == null) return false;
		
		// java.util.Timer.schedule throws IllegalStateException once the timer is cancelled or its
		// thread has died; the probe does nothing when it fires.
		TimerTask probeTask = new TimerTask() {
			public void run() {
			}
		};
		try {
			timer.schedule(probeTask, 1000);
		} catch (IllegalStateException exc) {
			return false;
		}
		return true;		
	}
	
	/**
	 * Returns true to keep listening and false to stop. PushLengthException is left to the caller,
	 * which uses it to rebind.
	 */
	boolean waitEvent(ActivityController activityController) throws PushLengthException {
    try {
      ServerUpdateEvent values;
      try {
        values = localPushServerProxy.waitUpdate(activityController);
      } catch (PushServerException e) {
        protLogger.log(Level.FINER, "Error in received data", e);
        sessionLogger.severe("Error while listening for data in session "+localPushServerProxy.getSessionId());
        serverListener.onDataError(e);
        // Malformed data is reported, but the loop keeps listening.
        return true;
      }
      if (values != null) {
        TableManager table = getUpdatedTable(values);
        if (table == null) {
          // An unknown code is an error only if the proxy never issued it; updates for tables
          // already detached are dropped silently.
          if (!localPushServerProxy.isTableCodeConsumed(values.getTableCode())) {
            serverListener.onDataError(new PushServerException(1));
          }
        } else {
          serverListener.onUpdate(table, values);
        }
        long letti = localPushServerProxy.getTotalBytes();
        // Reports the delta since the last update, e.g. a total of 5000 with 3800 already counted
        // gives onNewBytes(1200).
        serverListener.onNewBytes(letti - activityController.giaLetti);
        activityController.giaLetti = letti;
      }
    } catch (PushConnException e) {
      streamLogger.log(Level.FINER, "Error in connection", e);
      sessionLogger.severe("Error while listening for data in session "+localPushServerProxy.getSessionId());
      serverListener.onFailure(e);
      return false;
    } catch (PushEndException e) {
      streamLogger.log(Level.FINER, "Forced connection end", e);
      sessionLogger.severe("Connection forcibly closed by the Server in session "+localPushServerProxy.getSessionId());
      serverListener.onEnd(e.getEndCause());
      return false;
    } catch (PhaseException e) {
      sessionLogger.fine("Listening loop closed for session "+localPushServerProxy.getSessionId());
      return false;
    }
    return true;
	}
	
	boolean rebind(ActivityController activityController) {
		// Arms the reconnection timeout for the duration of resyncSession; the finally block
		// disarms it whatever the outcome.
		activityController.startConnection(false);
		
		try {
      localPushServerProxy.resyncSession();
			return true;
		} catch (PushEndException e) {
			streamLogger.log(Level.FINER, "Forced connection end", e);
			sessionLogger.severe("Connection forcibly closed by the Server while trying to rebind to session "+localPushServerProxy.getSessionId());
			serverListener.onEnd(e.getEndCause());
		} catch (PushServerException e) {
			protLogger.log(Level.FINER, "Error in rebinding to the session", e);
			sessionLogger.severe("Error while trying to rebind to session "+localPushServerProxy.getSessionId());
			serverListener.onFailure(e);
		} catch (PushConnException e) {
			streamLogger.log(Level.FINER, "Error in connection", e);
			sessionLogger.severe("Error while trying to rebind to session "+localPushServerProxy.getSessionId());
			serverListener.onFailure(e);
		} catch (PhaseException e) {
		  sessionLogger.fine("Listening loop closed for session "+localPushServerProxy.getSessionId());
		} finally {
			activityController.stopConnection();
		}
		// Every failure has already been reported to the listener; a PhaseException stops quietly.
		return false;
	}

	/**
	 * Timer tasks are never cancelled. Each one carries the phase it was scheduled for, and
	 * incrementing phase turns every outstanding task into a no-op.
	 */
	class ActivityController {

		/**
		 * Counter identifying the currently scheduled check; timeouts
		 * scheduled for an older phase are ignored.
		 */
		private int phase = 1;
		/**
		 * If true, the current timeout operation is about a connection attempt.
		 */
	  private boolean connectionCheck;
	  /**
	   * If true, the current timeout operation is about the first initial
	   * connection. False when a rebind is being attempted instead.
	   */
	  private boolean isFirstConn;
	  /**
	   * If true, a stall alarm has been fired.
	   */
	  private boolean warningPending;
	  /**
	   * If !=0, indicates when the last activity was received.
	   */
	  private long lastActivity;
	  /**
	   * A counter of already transferred bytes.
	   */
    private long giaLetti;
    /**
     * If true, a streaming connection is known to work (or polling is used).
     */
    private boolean streamingConfirmed;
	  
		public ActivityController() {
      this.giaLetti = 0;
      this.streamingConfirmed = connInfo.isPolling;
		}
		
		public synchronized void startKeepalives() {
		  this.warningPending = false;
		  this.connectionCheck = false;
      this.lastActivity = 0;

		  phase++;
		  // E.g. a 5000 ms keepalive plus a 2000 ms warning margin gives a first check after 7000
		  // ms.
		  long checkTime = localPushServerProxy.getKeepaliveMillis() + connInfo.probeWarningMillis;
		  launch(checkTime, phase);
		}
		
		public synchronized void onActivity() {
		  if (warningPending) {
			  // An open stall is closed here and a full check period restarts. Otherwise only the
			  // time is recorded, and onTimeout reschedules lazily.
			  onActivityWarning(false);
		    this.warningPending = false;
		    this.lastActivity = 0;

		    phase++;
		    long checkTime = localPushServerProxy.getKeepaliveMillis() + connInfo.probeWarningMillis;
		    launch(checkTime, phase);
		  } else {
        this.lastActivity = System.currentTimeMillis();
		  }
		}
		
		public synchronized void stopKeepalives() {
			// Closes an open stall warning before invalidating all pending checks.
			onActivity();
		  phase++;
		}
		
    public synchronized void startConnection(boolean isFirstConnect) {
      this.connectionCheck = true;
      this.isFirstConn = isFirstConnect;

      phase++;
      long checkTime;
		  if (isFirstConnect) {
		    // No timeout is scheduled in this case, but phase has already been bumped, so older
		    // checks are still cancelled.
		    if (connInfo.isPolling || streamingConfirmed) return;
        checkTime = connInfo.streamingTimeoutMillis;
		  } else {
        checkTime = connInfo.reconnectionTimeoutMillis;
        if (connInfo.isPolling) {
          // Polling adds the idle wait to the rebind budget, e.g. 3000 + 19000 = 22000 ms.
          // Unconfirmed streaming uses the streaming timeout instead.
          checkTime += connInfo.pollingIdleMillis;
        } else {
          if (!streamingConfirmed) checkTime = connInfo.streamingTimeoutMillis;
        }
		  }
      launch(checkTime, phase);
    }
    
    /**
     * Indicate that the connection opening has succeeded
     */
    public synchronized void stopConnection() {
      if (isFirstConn) {
        if (!connInfo.isPolling && !streamingConfirmed) {
          // Streaming is confirmed once, on the first completed non-polling connection, and
          // onStreamingReturned fires only that time.
          streamingConfirmed = true;
          onStreamingResponse();
        }
      } else {
        if (!connInfo.isPolling && !streamingConfirmed) {
          streamingConfirmed = true;
          onStreamingResponse();
        }
      }
      phase++;
    }
		
		public synchronized void onTimeout(final int refPhase) {
			// Evaluation order matters: connection timeout first, then an expired stall probe,
			// then opening a stall, then lazy rescheduling after recent activity.
			if (refPhase == phase) {
			  if (connectionCheck) {
			    onConnectionTimeout(isFirstConn);
			    phase++;
			  } else if (warningPending) {
			    onNoActivity();
			    phase++;
			  } else if (lastActivity == 0) {
  			  onActivityWarning(true);
          this.warningPending = true;
  			  long checkTime = connInfo.probeTimeoutMillis;
          launch(checkTime, phase);
			  } else {
			    long checkTime = localPushServerProxy.getKeepaliveMillis() + connInfo.probeWarningMillis;
			    // E.g. activity at t=10000 with a 7000 ms check period gives limit 17000. At
			    // t=15500 the check is rescheduled 1500 ms later under the same phase.
			    long limit = lastActivity + checkTime;
			    long left = limit - System.currentTimeMillis();
			    // Cleared so that a check period with no new activity falls into the stall branch.
			    this.lastActivity = 0;
			    if (left > 0) {
            launch(left, refPhase);
			    } else {
			      // lastActivity is now 0, so this recursion goes straight to the stall branch and
			      // never recurses further.
			      onTimeout(refPhase);
			    }
			  }
			}
		}
		
		private void launch(long millis, final int currPhase) {
			activityTimer.schedule(new TimerTask() {
				public void run() {
					// Runs on the timer thread and goes through the synchronized onTimeout, so it
					// serializes with the session thread's calls.
					onTimeout(currPhase);
				}
			}, millis);
		}
		
		private void onStreamingResponse() {
			// Listener calls are handed to the notification thread, so they never run on the timer
			// thread or while this controller's lock is held.
			notificationsSender.execute(new Runnable() {
				public void run() {
					actionsLogger.finer("Notifying return on the current connection");
					serverListener.onStreamingReturned();
				}
			});
		}
		private void onNoActivity() {
		  notificationsSender.execute(new Runnable() {
		    public void run() {
		      PushServerException exc = new PushServerException(10);
		      // The session is disposed only when the listener returns true.
		      boolean notLate = serverListener.onFailure(exc);
		      if (notLate) {
		        sessionLogger.fine("Terminating session "+localPushServerProxy.getSessionId()+" because of an activity timeout");
		        localPushServerProxy.dispose(true);
		      }
		    }
		  });
		}
		
		private void onConnectionTimeout(final boolean isFirstConn) {
			notificationsSender.execute(new Runnable() {
				public void run() {
				  if (isFirstConn) {
  					actionsLogger.finer("Notifying a timeout check on the current connection");
              serverListener.onConnectTimeout();
				  } else {
              // A first-connection timeout is only reported; for a rebind timeout the listener's
              // return value decides whether the session is disposed.
              boolean notLate = serverListener.onReconnectTimeout();
              if (notLate) {
      		      sessionLogger.fine("Terminating session "+localPushServerProxy.getSessionId()+" because of a reconnection timeout");
  		            localPushServerProxy.dispose(true);
              }
          }
				}
			});
		}
		
		private void onActivityWarning(final boolean warningOn) {
      notificationsSender.execute(new Runnable() {
        public void run() {
          boolean notLate = serverListener.onActivityWarning(warningOn);
          if (notLate) {
            if (warningOn) {
              sessionLogger.fine("Session "+localPushServerProxy.getSessionId()+" stalled");
            } else {
              sessionLogger.fine("Session "+localPushServerProxy.getSessionId()+" no longer stalled");
            }
          }
        }
      });
    }
	}
	
  class SessionActivityManager {
    /**
     * Once set, runEvent and resumeSession return before their try blocks, so onClose is reached
     * only by the call that sets it.
     */
    private boolean terminated = false;

    void start() {
      activityController.startKeepalives();
      sessionLogger.fine("Listening for updates on session "+localPushServerProxy.getSessionId());
      new Thread("Soldanor listening thread") {
        public void run() {
          runSession();
        }
      }.start();
    }
    
    private boolean runEvent() throws PushLengthException {
      if (terminated) return false;
      
      try {
        if (!waitEvent(activityController)) {
          terminated = true;
          return false;
        }
      } catch (PushLengthException e) {
        // Rethrown before the Throwable catch so it triggers a rebind instead of being treated as
        // an unrecoverable failure.
        throw e;
      } catch (Throwable e) {
        terminated = true;
        PushServerException exc = new PushServerException(12, e);
        protLogger.log(Level.FINER, "Error in received data", e);
        sessionLogger.severe("Unrecoverable error while listening to data in session "+localPushServerProxy.getSessionId());
        serverListener.onFailure(exc);
        return false;
      } finally {
        if (terminated) {
          serverListener.onClose();
        }
      }
      return true;
    }
    
    private boolean resumeSession(long holdingMillis) {
      if (terminated) return false;
      
      // An interrupted wait is ignored and the rebind proceeds early.
      if (holdingMillis > 0) {
        try {
          Thread.sleep(holdingMillis);
        } catch (InterruptedException ignore) {
        }
      }
      try {
        if (!rebind(activityController)) {
          terminated = true;
          return false;
        }
        // Keepalive checks restart only after a successful rebind; during the rebind, the
        // connection timeout armed by rebind applies.
        activityController.startKeepalives();
      } catch (Throwable e) {
        terminated = true;
        PushServerException exc = new PushServerException(12, e);
        protLogger.log(Level.FINER, "Error in received data", e);
        sessionLogger.severe("Unrecoverable error while trying to rebind to session "+localPushServerProxy.getSessionId());
        serverListener.onFailure(exc);
        return false;
      } finally {
        if (terminated) {
          serverListener.onClose();
        }
      }
      return true;
    }
    
    private void runSession() {
      MyAsyncConnection.AsyncStream asyncStream = localPushServerProxy.getAsyncStream();
      if (asyncStream == null) {
        while (true) {
          try {
            while (runEvent()) {
            }
          } catch (PushLengthException e) {
            // A successful resume re-enters the read loop on the same thread; a failed one leaves
            // it.
            if (!resumeSession(e.getHoldingMillis())) {
              break;
            }
            continue;
          }
          break;
        }
      } else {
        MyAsyncConnection.LineConsumer consumer = new MyAsyncConnection.LineConsumer() {
          public boolean consume() {
            try {
              return runEvent();
            } catch (PushLengthException e) {
              // consume runs on the stream's own thread, so the rebind and the new runSession move
              // to a fresh thread, and returning false stops the old stream.
              new Thread("Soldanor rebinding thread") {
                public void run() {
                  if (resumeSession(e.getHoldingMillis())) {
                    runSession();
                  }
                }
              }.start();
              return false;
            }
          }
        };
        asyncStream.startAsync(consumer);
      }
    }
  }

}
