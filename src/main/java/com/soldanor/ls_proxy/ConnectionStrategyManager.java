package com.soldanor.ls_proxy;

import com.soldanor.ls_client.ConnectionInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reacts to push failures and forced ends, reporting or reconnecting as ProxyInfo dictates, and
 * runs the retry loop.
 */
class ConnectionStrategyManager 
{
    private static Logger connLogger = Logger.getLogger("com.soldanor.ls_proxy.connection");
	
    
	// ---------------------------------------------------------------------------
	// -- PRIVATE
	
	 
	// instance data
	
	private final LSProxy performer;
	private final ConnectionStateManager connManager;
	private final ProxyInfo strategyInfo;
	private final PushErrorListener errorListener; 

	
	// -- INTERNAL
	
	
	void onPushFailure(final int phase, final PushException e)
	{
		int reconnPhase;
		synchronized(connManager)
		{ 
			// An event tagged with another phase comes from a connection already stopped or
			// replaced, and is ignored.
			if (!connManager.checkPhase(phase))
			{
				return;
			}
			//connection failure
			//may happen when trying to reconnect...
				connLogger.warning("Streaming failure");
				connLogger.log(Level.FINER, "Streaming failure", e);
			performer.stopPushConnection();
			if (strategyInfo.onFailedConnectionRetry)
			{
			    connLogger.info("Retry on streaming failure");
		        errorListener.onConnectionRetry(e);
				// Recorded before the attempt, which changes no phase when it fails, as the attempt
				// lets go of the lock while it waits; any connect or disconnect by another thread,
				// even meanwhile, changes the phase and ends the loop.
				reconnPhase = this.connManager.getPhase();
                try 
				{
					ConnectionInfo connInfo = this.connManager.getCurrConnInfo();
					retryConnection(connInfo);
	                errorListener.onReconnection();
	    	    	connLogger.info("Reconnection successful");
	    	    	return;
				} 
				catch (PushException pe)
				{
					connLogger.warning("Reconnection failure"); //could be better detailed
					connLogger.log(Level.FINER, "Reconnection failure", pe);
					// A retry timeout of zero or less allows only the single immediate
					// reconnection attempt.
					final boolean timeout = (strategyInfo.connectionRetryTimeoutMillis > 0); //if zero, no connection retry
					if (!timeout)
					{
					    connLogger.info("Give up on reconnection failure");
		                errorListener.onFailedReconnection(pe);
		                return;
					}
				} //end of catch of reconnection failure
			} //end of if of should not retry after failure
			else //else of if should retry
			{
			    connLogger.info("Give up on connection failure");
                errorListener.onFailedConnection(e);
                return;
			} 
		} //end of synch
		//retry loop, sleeping outside of the lock
		do
		{
			try
			{
				Thread.sleep(strategyInfo.connectionRetryTimeoutMillis);
			}
			catch (InterruptedException ie)
			{
				//ignore
			}
			synchronized(connManager)
			{ 
				if (!this.connManager.checkPhase(reconnPhase))
				{
				    connLogger.info("Leaving reconnection loop");
					errorListener.onReconnectionAbandoned();
					break;
				}
				
	            try 
				{
		            connLogger.info("Retry after reconnection failure");
					ConnectionInfo connInfo = this.connManager.getCurrConnInfo();
					retryConnection(connInfo);
                    errorListener.onReconnection();
	    	    	connLogger.info("Reconnection successful");
					break;
				} 
				catch (PushException pe1) 
				{
					connLogger.warning("Reconnection attempt failure");
					connLogger.log(Level.FINER, "Reconnection attempt failure", pe1);
				}
			}
		}
		while (true);
	}

	void onPushEnd(final int phase, final int cause)
	{
		synchronized(connManager)
		{ 
			if (!connManager.checkPhase(phase))
			{
				return;
			}
			connLogger.warning("Streaming forcibly terminated by the Server");
			connLogger.log(Level.FINER, "Streaming terminated: " + cause);
			performer.stopPushConnection();
            connLogger.info("Closing on connection forcibly terminated by the Server");
            errorListener.onClosedConnection(cause);
		} //end of synch
	}

	/**
	 * Always rethrows the given exception unchanged.
	 */
	void onConnectionFailure(final ConnectException ce, final ConnectionInfo connInfo) throws PushException
	{
		throw ce;
	}
	
	
	//throws only internal exceptions
	private void retryConnection(final ConnectionInfo info) throws PushException
	{
		try
		{
			performer.internalStartPushConnection(info);
		}
		catch (PushException pe)
		{
			// A PushException propagates as is; anything else is wrapped as UNEXPECTED_ERROR, so
			// callers only have to catch PushException.
			throw pe;
		}
		catch (Throwable t)
		{
			connLogger.warning("Unexpected error while reconnecting");
			connLogger.log(Level.FINER, "Unexpected error while reconnecting", t);
			ConnectionException exc = new ConnectionException(ConnectionException.UNEXPECTED_ERROR, t.getMessage());
			throw new PushException(exc);
		}
	}
	
	private boolean isAnswerTimeout(final PushException pe)
	{
		try
		{
			pe.rethrow();
		}
		catch (ConnectionException ce)
		{
			if (ce.getErrorCode() == ConnectionException.ANSWER_TIMEOUT)
			{
				return true;
			}
		}
		catch (Exception e)
		{
			//not an answer timeout
			return false;
		}
		return false;
	}
	
	// ---------------------------------------------------------------------------
	// -- PACKAGE-LEVEL
	
	ConnectionStrategyManager(
			final LSProxy performer,
			final ProxyInfo strategyInfo,
			final PushErrorListener errorListener,
			final ConnectionStateManager connManager)
	{
		this.performer = performer;
		this.strategyInfo = (ProxyInfo)strategyInfo.clone();
		this.errorListener = errorListener;
		this.connManager = connManager;
	}	

}
