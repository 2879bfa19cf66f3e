/*
 * Routes each control request either into a shared batch or onto its own connection. getAnswer
 * checks a BatchMonitor, which counts how many more calls the caller expects to batch, and appends
 * the call to the current BatchingHttpProvider. When the monitor reports the batch filled, or the
 * provider refuses a call it cannot take, that provider is handed to a background thread that
 * posts it. startBatch opens a new provider, closeBatch posts it, and abortBatch fails every call
 * waiting on it. Locks are always taken with the monitor first and this manager second.
 */
package com.soldanor.ls_client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

class BatchManager {
   
  private static Logger protLogger = Logger.getLogger("com.soldanor.ls_client.protocol");

  private BatchingHttpProvider batchingProvider;
  
  /**
   * Request limit given to every BatchingHttpProvider created from now on; it stays 0 until
   * setLimit is called, and providers already open keep the limit they were built with.
   */
  private int limit = 0;
  
  public void setLimit(int limit){
    this.limit = limit;
  }
  
  BufferedReader getAnswer(String controlUrl, HashMap params, BatchMonitor batch) throws IOException, SubscrException {
    BatchingHttpProvider batchToClose=null;
    BatchingHttpProvider.BufferedReaderMonitor answerMonitor=null;
    boolean retry=false;
    
    // Both locks are held so that the monitor count and the current provider change together; the
    // post and the wait for the answer happen only after both are released.
    synchronized (batch) {
      synchronized (this) {
        if (!batch.isFilled()) { 
          // The count is used up before addCall, so isFilled right after it tells whether this was
          // the last expected call: after expand(2), the second call drops the count to 0 and the
          // provider is detached for posting.
          batch.useOne();
          if (batchingProvider != null) {
            protLogger.fine("Batching control request");
            if (protLogger.isLoggable(Level.FINER)) {
              protLogger.finer("Control params: " + params);
            }
            answerMonitor=batchingProvider.addCall(params);
            if (answerMonitor != null) {
              if (batch.isFilled()) {
                batchToClose=batchingProvider;
                batchingProvider=null;
              }
            }
            else {
              // A refused call on an empty provider goes unbatched, and the provider is kept for
              // later calls unless the batch is already filled.
              if (batchingProvider.isEmpty()) {
                protLogger.fine("Batching failed; trying without batch");
                if (batch.isFilled()) {
                  batchingProvider=null;
                }
              }
              else {
                // A refused call on a non-empty provider closes that provider and opens a new one;
                // expand(1) gives back the count just used, so the recursive retry can spend it
                // again on the new provider.
                protLogger.fine("Batching failed; trying a new batch");
                batchToClose=batchingProvider;
                batch.expand(1);
                batchingProvider= new BatchingHttpProvider(controlUrl,limit);
                retry = true;
              }
            }
          }
        } else {
          if (batchingProvider != null) {
            batchingProvider.abort(new SubscrException("wrong requests batch"));
            batchingProvider=null;
          }
        }
      }
    }
    // The batch is posted on another thread, while getReader below blocks until that post delivers
    // the response or the batch fails.
    if (batchToClose != null) {
      doAsyncPost(batchToClose);
    }
    return answerMonitor != null?
      answerMonitor.getReader()
      :
      (retry
        ?
        getAnswer(controlUrl, params, batch)
        :
        getNotBatchedAnswer(controlUrl, params)
      );
  }

  /**
   * Opens one HttpProvider for this call alone and wraps the response stream of its post.
   */
  BufferedReader getNotBatchedAnswer(String controlUrl, HashMap params) throws IOException {
    HttpProvider pendingCall= new HttpProvider(controlUrl);
    protLogger.fine("Opening control connection");
    if (protLogger.isLoggable(Level.FINER)) {
      protLogger.finer("Control params: " + params);
    }
    InputStream input = pendingCall.doPost(params,false);
    return new BufferedReader(new InputStreamReader(input));
  }

  /**
   * Replacing an open provider aborts it first, so callers still waiting on it get an error and do
   * not block forever.
   */
  synchronized void startBatch(String controlUrl) {
    if (batchingProvider != null) {
      batchingProvider.abort(new SubscrException("requests batch discarded"));
    }
    batchingProvider =  new BatchingHttpProvider(controlUrl,limit); 
  }

  void closeBatch() {
    BatchingHttpProvider batchToClose;
    synchronized (this) {
      batchToClose=batchingProvider;
      batchingProvider=null;
    }
    if (batchToClose !=null) {
    	doAsyncPost(batchToClose);
    }
  }
  
	/**
	 * Any Throwable from the post, runtime errors included, aborts the batch, so every reader
	 * waiting in getReader wakes with that error.
	 */
	private static void doAsyncPost(final BatchingHttpProvider batchToClose) {
		new Thread("Batch closing activity") {
			public void run() {
		    try {
		      protLogger.fine("Opening control connection to send batched requests");
					batchToClose.doPosts();
				}
				catch (Throwable t) {
					protLogger.severe("Error in batch operation: " + t.getMessage());
					batchToClose.abort(t);
				}
			}
		}.start();
	}


  synchronized void abortBatch() {
    if (batchingProvider != null) {
      batchingProvider.abort(new SubscrException("requests batch aborted"));
      batchingProvider=null;
    }
  }

}
