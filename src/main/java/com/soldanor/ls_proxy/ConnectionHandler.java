/*
 * Manages one LSClient push connection at a time. prepareConnection opens a new client on a
 * background thread and waits up to connectionTimeoutMillis; giveupConnecting can cut that wait
 * short from another thread. startConnection then raises the phase and lets the listener forward
 * events. stopConnection raises the phase again, and destroyConnection closes the client
 * off-thread. Every forwarded event carries the phase it belongs to, so receivers can drop stale
 * ones. Subscription calls go to a SubscrHandler, which is rebuilt on each phase change.
 */
package com.soldanor.ls_proxy;

import com.soldanor.ls_client.ConnectionConstraints;
import com.soldanor.ls_client.ConnectionInfo;
import com.soldanor.ls_client.ConnectionListener;
import com.soldanor.ls_client.LSClient;
import com.soldanor.ls_client.PushConnException;
import com.soldanor.ls_client.PushServerException;
import com.soldanor.ls_client.PushUserException;
import com.soldanor.ls_client.SubscribedTableKey;

import java.util.logging.Logger;

class ConnectionHandler 
{
	private static Logger connLogger = Logger.getLogger("com.soldanor.ls_proxy.connection");

    // ---------------------------------------------------------------------------
	// -- PRIVATE

	private static class Outcome
	{
		/**
		 * Shared between the waiting caller, the opening thread and giveupConnecting, and guarded
		 * by its own monitor. consumed means the waiter no longer wants the result, completed
		 * means the open succeeded, and error is set on failure or give-up.
		 */
		public int refPhase;
		public boolean consumed = false;
		public boolean completed = false;
		public ConnectException error = null;
	}
	
	// private instance data

	private final PushListener eventsListener;
	private final long connectionTimeoutMillis;
	private ExtendedConnectionListener pushServerListener = null;
	private LSClient pushServerClient = null;
	private boolean connected = false;
	/**
	 * Set by giveupConnecting; it makes prepareConnection throw GIVEN_UP until stopConnection
	 * clears it.
	 */
	private boolean giveupPending = false;
	/**
	 * The attempt currently being waited on, so that giveupConnecting can reach it; null when
	 * there is none.
	 */
	private Outcome monitorPending = null;
	/**
	 * Raised by both startConnection and stopConnection, so each connect and each disconnect
	 * produces a new value.
	 */
	private int phase = 0;
	private SubscrHandler subscrHelper;
	/**
	 * The handler on which prepareBatch was called, kept so completeBatch ends that same batch
	 * even if a phase change has replaced subscrHelper in between.
	 */
	private SubscrHandler batchContext = null;
	
	// private instance methods

	private class ExtendedConnectionListener implements ConnectionListener
	{
		// for internal use
		private boolean checkForwarding()
		{
			// Holds a callback until this listener is either opened by startConnection or failed
			// by an abandoned attempt, and returns true only if it was opened. Callers are
			// synchronized, and wait releases the lock so open or fail can get in.
			while (!opened && !failed)
			{
				try {
					this.wait();
				} catch (InterruptedException ie) {}
			}
			return this.opened;
		}
		
		// ConnectionListener methods
		
		private int currPhase;
		
		public synchronized void open(int phase)
		{
			// open waits for onSessionStarted so isPolling is known before any event flows; fail
			// also releases this wait.
			while (!started && !failed)
			{
				try {
					this.wait();
				} 
				catch (InterruptedException ie) {}
			}
			this.opened = true;
			// Events from this client are tagged with the phase of the startConnection that opened
			// it.
			this.currPhase = phase;
			this.notifyAll();
		}
		
		public synchronized void fail()
		{
			this.failed = true;
			this.notifyAll();
		}
		
		private boolean established = false;
		
		public synchronized boolean isEstablished()
		{
			return established;
		}
		
		public synchronized void onConnectionEstablished()
		{
			established = true;
		}

		private boolean started = false;
		private boolean polling = true;
		
		public synchronized boolean isPolling()
		{
			return polling;
		}
		
		public synchronized void onSessionStarted(final boolean isPolling)
		{
			started = true;
			polling = isPolling;
			this.notifyAll();
		}
		
		private boolean opened = false;
		private boolean failed = false;

		/**
		 * Byte counts are passed straight through, without waiting in checkForwarding and without
		 * the listener lock.
		 */
		public void onNewBytes(final long bytes)
		{
			eventsListener.onNewBytes(bytes);
		}

		public synchronized void onDataError(final PushServerException e)
		{
			if (checkForwarding())
			{
				eventsListener.onPushFailure(this.currPhase, new PushException(e)); 
			}
		}

		public synchronized void onEnd(final int cause)
		{
			if (checkForwarding())
			{
				eventsListener.onPushEnd(this.currPhase, cause);
			}
		}

		public synchronized void onActivityWarning(final boolean warningOn)
		{
			if (checkForwarding())
			{
				eventsListener.onActivityWarning(this.currPhase, warningOn);
			}
		}

		public void onClose()
		{
		}
		
		public synchronized void onFailure(final PushServerException e)
		{
			if (checkForwarding())
			{
				eventsListener.onPushFailure(this.currPhase, new PushException(e));
			}
		}

		public synchronized void onFailure(final PushConnException e)
		{
			if (checkForwarding())
			{
				eventsListener.onPushFailure(this.currPhase, new PushException(e));
			}
		}
	}
	
	// ---------------------------------------------------------------------------
	// -- INTERNAL

	ConnectionHandler(final PushListener eventsListener, final long connectionTimeoutMillis)
	{
	    this.eventsListener = eventsListener;
	    this.connectionTimeoutMillis = connectionTimeoutMillis;
	    // The initial helper has no client and belongs to phase 0.
	    this.subscrHelper = new SubscrHandler(this.phase, null, this.eventsListener);
	}
	
	final synchronized boolean isConnected()
	{
		return connected;
	}
	
	final boolean isPolling()
	{
		// pushServerListener is null until prepareConnection has succeeded once.
		return pushServerListener.isPolling();
	}

	final synchronized int getPhase()
	{
		return this.phase;
	}
	
	// --
	
	void prepareConnection(final ConnectionInfo info) throws ConnectException
	{
		// Each attempt gets a fresh client and listener, so an abandoned attempt that finishes
		// late cannot touch the ones in use.
		final Outcome outcome = new Outcome();
		final LSClient newPushServerClient = new LSClient();
		final ExtendedConnectionListener newPushServerListener = new ExtendedConnectionListener();
		synchronized (this) 
		{
			// The give-up check and the publishing of monitorPending happen under one lock, so
			// giveupConnecting either sees this outcome or makes this call throw.
			if (giveupPending)
			{
				ConnectionException exc = new ConnectionException(ConnectionException.GIVEN_UP);
				throw new ConnectException(this.phase, exc);
			}
			outcome.refPhase = this.phase;
			monitorPending = outcome;
		}
		new Thread("Background connection opening")
		{
			public void run()
			{
				try
				{
					connLogger.finer("Opening new connection");
					// openConnection blocks, so it runs on a background thread and the caller's
					// wait can time out.
					newPushServerClient.openConnection(info, newPushServerListener);
					synchronized (outcome)
					{
						// If the waiter has already timed out or given up, nobody will use this
						// client, so the opening thread closes it itself.
						if (outcome.consumed)
						{
							connLogger.finer("Connection no longer required; closing");
							// a new push server client is created when a new
							// connection is required: a deallocation is so needed
							// even if no leak would result.
							newPushServerClient.closeConnection(); 
						}
						outcome.completed = true;
						outcome.notify();
					}
				}
				catch (PushConnException e)
				{
					synchronized (outcome)
					{
						outcome.error = new ConnectException(outcome.refPhase, e);
						outcome.notify();
					}
				}
				catch (PushServerException e)
				{
					synchronized (outcome)
					{
						outcome.error = new ConnectException(outcome.refPhase, e);
						outcome.notify();
					}
				}
				catch (PushUserException e)
				{
					synchronized (outcome)
					{
						outcome.error = new ConnectException(outcome.refPhase, e);
						outcome.notify();
					}
				}
			}
		}.start();
		synchronized (outcome)
		{
			long now = System.currentTimeMillis();
			long limit = now + this.connectionTimeoutMillis;
			// Recomputes the remaining time after every wakeup or interrupt. With a 5000 ms
			// timeout and a wakeup after 1200 ms, the next wait is 3800 ms.
			while (!outcome.completed && outcome.error == null && now < limit)
			{
				long delta = limit - now;
				try
				{
					outcome.wait(delta);
				}
				catch (InterruptedException ie)
				{
				}
				now = System.currentTimeMillis();
			}
			synchronized (this)
			{
				monitorPending = null;
			}
			// Set under the outcome lock, so an opening thread that finishes later sees it and
			// closes its client.
			outcome.consumed = true;
			if (outcome.completed)
			{
				connLogger.finer("Opened new connection");
				this.pushServerClient = newPushServerClient;
				this.pushServerListener = newPushServerListener;
			}
			else
			{
				//new connection must not be used
				newPushServerListener.fail();
				if (outcome.error != null)
				{
					connLogger.finer("Failed to open new connection");
					throw outcome.error;
				}
				else if (newPushServerListener.isEstablished()) 
				{
					//incorrect peer behaviour
					connLogger.finer("Timeout while listening to the new connection");
					ConnectionException exc = new ConnectionException(ConnectionException.ANSWER_TIMEOUT);
					throw new ConnectException(outcome.refPhase, exc);
				}
				else 
				{
					connLogger.finer("Timeout while opening new connection");
					ConnectionException exc = new ConnectionException(ConnectionException.SERVER_TIMEOUT);
					throw new ConnectException(outcome.refPhase, exc);
				}
			}
		}
	}
	
	void giveupConnecting()
	{
		Outcome currOutcome;
		synchronized (this)
		{
			giveupPending = true;
			currOutcome = monitorPending;
		}
		if (currOutcome != null)
		{
			synchronized (currOutcome)
			{
				// Logs only if the waiter is still waiting.
				if (!currOutcome.consumed)
				{
					connLogger.finer("Give up opening a new connection");
				}
				//the monitorer thread is close to ask to delete this
				//connection for obsolescence
				currOutcome.consumed = true;
				ConnectionException exc = new ConnectionException(ConnectionException.GIVEN_UP);
				// The error ends the waiter's loop, which then throws GIVEN_UP; consumed makes the
				// opening thread close a connection that completes late.
				currOutcome.error = new ConnectException(currOutcome.refPhase, exc);
				currOutcome.notify(); //enable the monitorer thread to exit
				//now, even if the connection would be completed, monitorer knows that
				//it should acknowledge to the connector thread to destroy it
			}
		}
	}
	
	synchronized void startConnection()
	{
		// The phase is raised before the helper is built and the listener opened, so subscriptions
		// and events both belong to the new phase.
		phase++;
		connected = true;
		this.subscrHelper = new SubscrHandler(this.phase, this.pushServerClient, this.eventsListener);
		// May block, while still holding this lock, until the session has started.
		this.pushServerListener.open(this.phase);
	}
	
	synchronized void stopConnection()
	{
		connected = false;
		phase++;
		this.subscrHelper = new SubscrHandler(this.phase, null, this.eventsListener);
		// Clearing the flag here lets the next prepareConnection proceed.
		this.giveupPending = false;
	}
	
	void destroyConnection()
	{
		// Not synchronized; the close runs on its own thread so the caller does not wait on
		// network teardown.
		if (pushServerClient != null)
		{
			final LSClient oldPushServerClient = pushServerClient;
			pushServerClient = null;
			new Thread("Background connection close")
			{
				public void run()
				{
					connLogger.finer("Closing connection");
					oldPushServerClient.closeConnection();
				}
			}.start();
		}
	}
	
	synchronized void prepareBatch()
	{
        this.subscrHelper.prepareBatch();
		this.batchContext = this.subscrHelper;
	}
	
	synchronized void doSubscr(
	        final Item[] items,
	        final String[] fields)
	{
        this.subscrHelper.doSubscr(items, fields);
	}
	
	synchronized void doResubscr(
		 final Item[] goodItems,
		 final SubscribedTableKey[] goodKeys,
		 final String[] fields)
	 		throws SubscrHandler.TableKeyException
	{
        this.subscrHelper.doResubscr(goodItems, goodKeys, fields);
	}
	
	synchronized void doDelete(
	        final Item[] goodItems,
	        final SubscribedTableKey[] goodKeys)
	    throws SubscrHandler.TableKeyException
	{
        this.subscrHelper.doDelete(goodItems, goodKeys);
	}
	
	synchronized void doConstrain(final ConnectionConstraints constraints)
	{
        this.subscrHelper.doConstrain(constraints);
	}
	
	synchronized void completeBatch()
	{
        // Needs a prior prepareBatch; batchContext is null otherwise.
        this.batchContext.completeBatch();
		this.batchContext = null;
	}

}
