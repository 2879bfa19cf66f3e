/*
 * A connection state machine that moves OFF, then CONNECTING, then ON, for a single connection
 * shared by many requesters. connect starts a background thread that runs prepareConnection and
 * startConnection on the ConnectionHandler, while the caller waits on this monitor. Requests with
 * equal ConnectionInfo join the current attempt; a different one is refused. disconnect gives up
 * any pending attempt, then stops and destroys the connection. Each state change is reported to
 * PushStatusListener, and exceptions thrown by that listener are swallowed.
 */
package com.soldanor.ls_proxy;

import com.soldanor.ls_client.ConnectionConstraints;
import com.soldanor.ls_client.ConnectionInfo;

import java.util.logging.Logger;

class ConnectionStateManager
{
    private static Logger connLogger = Logger.getLogger("com.soldanor.ls_proxy.connection");
	
    // ---------------------------------------------------------------------------
	// -- PRIVATE
	
	private static class Mutex 
	{
		/**
		 * Unlike a Java monitor, this lock can be released by a thread other than the one that
		 * acquired it; connect acquires it and the background connecting thread releases it.
		 */
		private boolean used = false;
		public synchronized void acquire()
		{
			while (used)
			{
				try {this.wait();} catch (InterruptedException ie) {}
			}
			used = true;
		}
		public synchronized void release()
		{
			used = false;
			this.notifyAll();
		}
	}
	
	interface ConnectionListener
	{
		void onNewConnection();
	}
	
	private final ConnectionHandler connHandler;
	private final PushStatusListener statusListener;
	private ConnectionInfo currConnectionInfo;
	/**
	 * Thrown to every caller waiting in waitCurrentConnectionAttempt once the state drops back to
	 * OFF.
	 */
	private ConnectException lastConnectionException;
	//connection automaton states
	private final int OFF = -1, CONNECTING = 0, ON = 1;
	private final Mutex handlerMutex = new Mutex();
	private int state = OFF;
	
	
	// -- INTERNAL
	
	
	final boolean isConnected()
	{
		return connHandler.isConnected();
	}

	final boolean isPolling()
	{
		return connHandler.isPolling();
	}

	final boolean checkPhase(final int phase)
	{
		return phase == connHandler.getPhase();
	}
	
	final int getPhase()
	{
		return connHandler.getPhase();
	}
	
	synchronized final ConnectionInfo getCurrConnInfo()
	{
	    return currConnectionInfo;
	}
	
	synchronized boolean allowsConnection(final ConnectionInfo info) 
	{
	    // Whenever the state is not OFF, currConnectionInfo has already been set by connect, so
	    // the equals call has a target.
	    if (state == OFF || currConnectionInfo.equals(info))
		{
			return true;
		}
		connLogger.fine("Disconnection of previous connection needed for " + info);
		return false;
	}
	
	synchronized boolean connect(ConnectionInfo info, ConnectionListener listener) throws ConnectException
	{
		connLogger.fine("Connection attempt for " + info);
		if (state == OFF || currConnectionInfo.equals(info))
		{
			// Returns false when no new attempt was started; returns true only when this call
			// started the attempt and it succeeded, since a failure throws.
			if (state == ON)
			{
				//already connected
				connLogger.fine("Already connected for " + info);
				return false;
			}
			if (state == CONNECTING)
			{
				connLogger.fine("Joining current connection attempt for " +  currConnectionInfo);
				//connection request already arrived, a new connection request is not accepted until the
				//previous one is solved
				waitCurrentConnectionAttempt();
				return false;
			}
			// Held until startConnection ends, so disconnect cannot touch the handler while the
			// connection is still being opened.
			handlerMutex.acquire();
			final ConnectionInfo newInfo = (ConnectionInfo)info.clone(); //release memory reference
			//start new connection
			(new Thread()
			{
			    public void run() 
			    {
			    	try 
			    	{
			    		startConnection(newInfo, listener);
			    	} 
			    	finally 
			    	{
			    		handlerMutex.release();
				    }
			    }
			}).start();
			// Set while this lock is still held; the background thread's synchronized blocks run
			// only once the wait below releases the lock.
			state = CONNECTING;
			try
			{
				statusListener.onConnecting();
			}
    		catch (Throwable t)
    		{
    		    //can't do nothing against erratic client behaviour
    		}
			// A copy of its own, so a constraints change made while CONNECTING differs from the
			// constraints startConnection started with.
			this.currConnectionInfo = (ConnectionInfo)newInfo.clone();
			waitCurrentConnectionAttempt();
			return true;
		}
		else
		{
			ConnectionException exc = new ConnectionException(ConnectionException.INCOMPATIBLE_REQUEST);
			// A different ConnectionInfo while CONNECTING or ON is refused with
			// INCOMPATIBLE_REQUEST.
			throw new ConnectException(getPhase(), exc);
		}
	}
	
	synchronized void changeConnectionConstraints(final ConnectionConstraints request)
	{
		connLogger.fine("Changing constraints for " + currConnectionInfo + " to " + request);
		if (currConnectionInfo == null) {
			//not yet connected
			connLogger.fine("Connection not initialized; no constraints changes applied");
		}
		else if (currConnectionInfo.constraints.equals(request)) {
			connLogger.fine("No constraints changes needed");
		}
		else 
		{
		    // Applied at once only when ON. While CONNECTING, startConnection compares this stored
		    // copy with its own when it finishes, and applies the difference then.
		    this.currConnectionInfo.constraints = (ConnectionConstraints)request.clone();
			if (state == ON) 
			{	   
				connLogger.fine("Constraints change needed");
				connHandler.doConstrain(currConnectionInfo.constraints);
			}
		}
	}
	
	synchronized void disconnect()
	{
		connLogger.fine("Disconnection attempt for " + currConnectionInfo);
		// Each giveupConnecting wakes a pending prepareConnection, and the wait lasts until
		// startConnection sets OFF or ON and notifies. An attempt that still ends ON is then
		// stopped below.
		while (state == CONNECTING)
		{
			connHandler.giveupConnecting();
			try {this.wait();} catch (InterruptedException ie) {};
		}
		// Waits for the background thread to release the mutex, which it does only after leaving
		// startConnection.
		handlerMutex.acquire();
		try 
		{
			connHandler.stopConnection();
			connHandler.destroyConnection();
		}
		finally 
		{
			handlerMutex.release();
		}
		state = OFF;
		try
		{
			statusListener.onDisconnected();
		}
		catch (Throwable t)
		{
		    //ignore client errors
		}
		ConnectionException exc = new ConnectionException(ConnectionException.OBSOLETE_REQUEST);
		// getPhase here already reflects the increment made by stopConnection.
		lastConnectionException = new ConnectException(getPhase(), exc);
		this.notifyAll();
	}

	private void startConnection(final ConnectionInfo info, final ConnectionListener listener) 
	{
		try
		{
			connHandler.prepareConnection(info);			
			// Runs under this lock, so connect, disconnect and constraint changes from other
			// threads are held off until the state is ON.
			synchronized (this) //to exchange data after onNewConnection
			{
				listener.onNewConnection();
				connHandler.startConnection();
				//set connected status
				state = ON;
				try
				{
					if (this.isPolling()) {
						statusListener.onPolling();
					} else {
						statusListener.onStreaming();
					}
				}
	    		catch (Throwable t)
	    		{
	    		    //can't do nothing against erratic client behaviour
	    		}
				// Applies constraints that were changed while the attempt was CONNECTING.
				if (!this.currConnectionInfo.constraints.equals(info.constraints))
				{
					connLogger.fine("Constraints update needed");
					connHandler.doConstrain(currConnectionInfo.constraints);
				}
				this.notifyAll(); //notify that the other connection/subscription attempts can be served
			}
		}
		catch (ConnectException e)
		{
			synchronized (this)
			{
				state = OFF;
				try
				{
					statusListener.onDisconnected();
				}
	    		catch (Throwable t)
	    		{
	    		    //can't do nothing against erratic client behaviour
	    		}
				// Timeouts, give-ups and open failures from prepareConnection arrive here and are
				// handed to the waiting callers.
				lastConnectionException = e;
				this.notifyAll(); //notify that the other connection/subscription attempts can be served
			}
		}
		catch (Throwable e)
		{
			synchronized (this)
			{
				state = OFF;
				try
				{
					statusListener.onDisconnected();
				}
				catch (Throwable t)
				{
				    //don't do nothing against client errors
				}
				// Any other Throwable is wrapped as UNEXPECTED_ERROR, keeping its message.
				ConnectionException exc = new ConnectionException(ConnectionException.UNEXPECTED_ERROR, e.getMessage());
				lastConnectionException = new ConnectException(getPhase(), exc);
				this.notifyAll(); //notify that the other connection/subscription attempts can be served
			}			
		}
	}
	
	private void waitCurrentConnectionAttempt() throws ConnectException
	{
		//waiting for response, whether positive or negative
		while (state == CONNECTING)
		{
			try {this.wait();} catch (InterruptedException ie) {};
		}
		if (state == ON)
		{
			connLogger.fine("Connection attempt successful for " + currConnectionInfo);
		}
		// Reached after the background thread has set OFF; the stored failure is rethrown to this
		// caller.
		if (state == OFF)
		{
			connLogger.fine("Connection attempt unsuccessful for " + currConnectionInfo);
			throw this.lastConnectionException;
		}
	}

    ConnectionStateManager(final ConnectionHandler connHandler, PushStatusListener statusListener) {
        this.connHandler = connHandler;
        this.statusListener = statusListener;
    }
	
}
