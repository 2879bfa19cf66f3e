/*
 * Measures throughput on the push connection. addBytes adds up traffic, and a daemon timer started
 * by ensureRunning calls signalBW once per period. signalBW turns the bytes counted since the last
 * sample into a rate and sends a BandwidthEvent to each registered listener; the event also says
 * whether the connection handler reports connected. Listeners are reference-counted, so every add
 * needs a matching remove. The byte counter and timestamps are guarded by this object's lock, and
 * the listener map is guarded by its own lock.
 */
package com.soldanor.ls_proxy;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

class BWMonitor
{
	// ------------------------------------------------------------------------------
	// PRIVATE
	
	// instance data
	
	private double lastBW = 0D;	
	/**
	 * Keyed by the listener itself; the value counts how many times that listener is registered.
	 */
	private final MiniMap listeners = new MiniMap(); // BandwidthListener -> BWListenerData
	private Timer monitor = null;
	private final ConnectionHandler subscrHandler;
	private final long monitorPeriodMillis;
	
	// inner classes
	static private class BWListenerData
	{
		public BWListenerData(final BandwidthListener l)
		{
			super();
			this.listener = l;
			// A first registration counts as one; addListener increments the count for each
			// repeat.
			this.count = 1;
		}
		public BandwidthListener listener;
		public int count;
	} 
	
	//bw monitor data

	private long lastCheck;
	/**
	 * Bytes added since the last sample; reset by computeBW and whenever ensureRunning starts a
	 * new timer.
	 */
	private long newBytes;
	
	// instance methods
	
	static private boolean checkTimer(final Timer timer)
	{
		boolean result = false;
		if (timer != null)
		{
			//check that the timer has not been stopped meanwhile
			TimerTask empty = new TimerTask() {public void run() {}};
			try
			{
				timer.schedule(empty,1000L);
				result = true;
			}
			catch (IllegalStateException e)
			{
				result = false;
			}
		}
		return result;
	}
	
	synchronized void ensureRunning()
	{
		// A period of zero or less turns monitoring off; a new timer is created only when there is
		// none or the old one is dead, so repeated calls do not stack timers.
		if (monitorPeriodMillis > 0L && !checkTimer(monitor))
		{
			//daemon timer thread: it does not keep the virtual machine alive
			monitor = new Timer(true);
			TimerTask t = new TimerTask()
			{
				public void run() 
				{
					// An exception escaping a TimerTask would end the Timer thread and cancel
					// every later sample, so exceptions are swallowed here.
					try {signalBW();} catch (Exception e) {} /*refuse abnormal termination*/ 
				}
			};
			// Starts the first sample window now, so counts gathered while no timer ran are not
			// charged to it.
			lastCheck = System.currentTimeMillis();
			newBytes = 0L;
			monitor.scheduleAtFixedRate(t, monitorPeriodMillis, monitorPeriodMillis);
		}
	}
	
    //to be called to register the bandwidth listeners
	void addListener(final BandwidthListener bwListener)
	{
		synchronized (listeners) 
		{
			BWListenerData existing = (BWListenerData)listeners.get(bwListener);
			if (existing != null) 
			{
				existing.count++;
			}
			else
			{
				listeners.put(bwListener, new BWListenerData(bwListener));
			}
		}
	}
	
	//to be called to unregister the bandwidth listeners
	void removeListener(final BandwidthListener bwListener)
	{
		synchronized (listeners) 
		{
			BWListenerData existing = (BWListenerData)listeners.get(bwListener);
			// The entry is removed only when its count reaches zero, so a listener added twice
			// stays until it is removed twice.
			existing.count--;
			if (existing.count == 0)
			{
				listeners.remove(bwListener);
			}
		}
	}
	
	private void signalBW()
	{
		double bw = computeBW();
		final boolean pushing;
		if (subscrHandler != null) {
			// A null handler is reported as not pushing.
			pushing = subscrHandler.isConnected();
		} else {
			pushing = false;
		}
		final BandwidthEvent evt = new BandwidthEvent(pushing, bw);
		synchronized (listeners) 
		{
			for (Iterator i = listeners.values().iterator(); i.hasNext() ; ) 
			{
			    final BWListenerData data = (BWListenerData)i.next();
			    // Each listener is isolated: a Throwable from one does not stop delivery to the
			    // rest.
			    try
			    {
			    	data.listener.bwUpdate(evt);
			    } 
				catch (Throwable e)
				{
					//can't do nothing against erratic behaviour client-side
				}
			}
		}
	}
	
	private synchronized double computeBW()
	{
		long bytes = newBytes;
		newBytes = 0L;
		long checkTime = lastCheck;
		lastCheck = System.currentTimeMillis();
		double secs = (lastCheck - checkTime) / 1000D;
	    // Gives kilobits per second: 125000 bytes over 2000 ms gives secs = 2.0, then 125000 × 8 /
	    // 1000 = 1000, and 1000 / 2.0 = 500.
	    lastBW = ((bytes * 8L) / 1000D) / secs;
	    return lastBW;
	}
	
	// ------------------------------------------------------------------------------
	// PACKAGE-LEVEL PART
	
	BWMonitor(final long monitorPeriodMillis, final ConnectionHandler subscrHandler)
	{
		super();
		this.subscrHandler = subscrHandler;
		this.monitorPeriodMillis = monitorPeriodMillis;
	}
	
	synchronized void addBytes(final long bytes)
	{
		// Synchronized so additions from traffic threads don't race with computeBW's
		// read-and-reset.
		newBytes += bytes;
	}
}
